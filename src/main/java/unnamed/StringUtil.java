/*
 * Small text helpers: a literal, non-regex substring replace, and a conversion of text to an
 * in-memory byte stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class StringUtil {

	/**
	 * Replaces every occurrence of from, left to right; replaced text is not scanned again.
	 */
	public static String replace(String text, String from, String to) {
		StringBuffer out = new StringBuffer();
		int start = 0;
		int at;
		while ((at = text.indexOf(from, start)) >= 0) {
			out.append(text.substring(start, at)).append(to);
			// The search resumes after the match, so matches never overlap: replacing "aa" with
			// "b" in "aaa" gives "ba".
			start = at + from.length();
		}
		// The unmatched tail is appended last; with no match at all, the result equals text.
		return out.append(text.substring(start)).toString();
	}

	/**
	 * The text as a UTF-8 stream, the encoding the form parser reads.
	 */
	public static InputStream toStream(String text) {
		try {
			return new ByteArrayInputStream(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default encoding when UTF-8 is unsupported.
			return new ByteArrayInputStream(text.getBytes());
		}
	}
}
