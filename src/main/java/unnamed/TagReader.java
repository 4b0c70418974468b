/*
 * Wraps the kXML2 parser so that every checked exception from input setup, stepping, event
 * queries, require and nextText becomes a RuntimeException. Callers therefore need no throws
 * clauses, and one catch higher up stops a whole screen load.
 */
package unnamed;

import java.io.InputStream;

import org.kxml2.io.KXmlParser;

/**
 * The XML pull parser of the screens: kXML2 with its parse errors unchecked, so a malformed
 * screen ends the load at the caller's catch.
 */
public final class TagReader extends KXmlParser {

	public final void read(InputStream input, String encoding) {
		try {
			setInput(input, encoding);
		} catch (Exception e) {
			// Only the exception's text is kept; the original exception object is not chained.
			throw new RuntimeException(e.toString());
		}
	}

	public final int next() {
		try {
			return super.next();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final int getEventType() {
		try {
			return super.getEventType();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final void require(int type, String namespace, String name) {
		try {
			super.require(type, namespace, name);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/** The text of the element the reader is on; the reader is left on its end tag. */
	public final String nextText() {
		try {
			return super.nextText();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
}
