package unnamed;

import java.io.InputStream;

import org.kxml2.io.KXmlParser;

/**
 * The XML pull parser of the screens: kXML2 under the names the widgets call it by. Parse errors
 * come out unchecked, so a malformed screen ends the load at the caller's catch.
 */
public final class TagReader extends KXmlParser {

	public final void read(InputStream input, String encoding) {
		try {
			setInput(input, encoding);
		} catch (Exception e) {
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
	public final String getRemainingText() {
		try {
			return nextText();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final int advance() {
		return next();
	}

	public final int eventType() {
		return getEventType();
	}

	public final String tagName() {
		return getName();
	}

	public final String getTagName() {
		return getName();
	}

	public final String getTag() {
		return getName();
	}

	public final String readText() {
		return getName();
	}

	public final int getTagIndex() {
		return getDepth();
	}

	public final String attribute(String namespace, String name) {
		return getAttributeValue(namespace, name);
	}

	public final String getAttribute(String namespace, String name) {
		return getAttributeValue(namespace, name);
	}

	public final String readAttribute() {
		return getRemainingText();
	}

	public final void seek(int type, String namespace, String name) {
		require(type, namespace, name);
	}

	public final void consume(int type, String namespace, String name) {
		require(type, namespace, name);
	}

	public final void endTag(int type, String namespace, String name) {
		require(type, namespace, name);
	}

	public final void expect(int type, String namespace, String name) {
		require(type, namespace, name);
	}

	public final void setState(int type, String namespace, String name) {
		require(type, namespace, name);
	}
}
