/*
 * Pulls XML events through a TagReader and copies two settings into GameCanvas: a bool element
 * sets useGprs and an operator element sets operator. loadAttributes walks the children until the
 * sdk end tag at its starting depth. parseElement recurses into result elements the same way and
 * skips any other element.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import org.xmlpull.v1.XmlPullParser;

public final class SdkParser extends Widget {

	public SdkParser() {
		new StringBuffer();
	}

	public final void loadAttributes(TagReader reader) {
		int depth = reader.getDepth();
		new StringBuffer();
		do {
			reader.next();
			String tag = reader.getName();
			if (reader.getEventType() == XmlPullParser.START_TAG) {
				parseElement(reader);
				// Each child must have been consumed up to its own end tag before the walk
				// continues.
				reader.require(XmlPullParser.END_TAG, null, tag);
			}
		} while (reader.getEventType() != XmlPullParser.END_TAG
				|| !reader.getName().equals("sdk")
				|| depth != reader.getDepth());
	}

	private void parseElement(TagReader reader) {
		String tag;
		if ((tag = reader.getName()).equals("result")) {
			int depth = reader.getDepth();
			do {
				reader.next();
				String name = reader.getName();
				if (reader.getEventType() == XmlPullParser.START_TAG) {
					parseElement(reader);
					reader.require(XmlPullParser.END_TAG, null, name);
				}
			} while (reader.getEventType() != XmlPullParser.END_TAG
					|| !reader.getName().equals(tag)
					|| depth != reader.getDepth());
			return;
		}
		if (tag.equals("bool")) {
			String value;
			if ((value = reader.nextText()) != null) {
				// Text of exactly "0" makes useGprs true. Any other text makes it false.
				GameCanvas.useGprs = value.equals("0");
				return;
			}
		} else if (tag.equals("operator")) {
			String value;
			if ((value = reader.nextText()) != null) {
				GameCanvas.operator = value;
				return;
			}
		} else {
			skipUntilTag(reader, tag);
		}
	}

	/**
	 * Draws nothing and returns metrics unchanged.
	 */
	public final TextMetrics layoutContent(Graphics g, TextMetrics metrics) {
		return metrics;
	}
}
