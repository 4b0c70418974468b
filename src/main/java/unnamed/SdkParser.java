package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SdkParser extends Widget {

	public SdkParser() {
		new StringBuffer();
	}

	public final void loadAttributes(TagReader reader) {
		int depth = reader.getDepth();
		new StringBuffer();
		do {
			reader.advance();
			String tag = reader.readText();
			if (reader.getEventType() == 2) {
				parseElement(reader);
				reader.setState(3, null, tag);
			}
		} while (reader.getEventType() != 3
				|| !reader.readText().equals("sdk")
				|| depth != reader.getDepth());
	}

	private void parseElement(TagReader reader) {
		String tag;
		if ((tag = reader.readText()).equals("result")) {
			int depth = reader.getDepth();
			do {
				reader.advance();
				String name = reader.readText();
				if (reader.getEventType() == 2) {
					parseElement(reader);
					reader.setState(3, null, name);
				}
			} while (reader.getEventType() != 3
					|| !reader.readText().equals(tag)
					|| depth != reader.getDepth());
			return;
		}
		if (tag.equals("bool")) {
			String value;
			if ((value = reader.readAttribute()) != null) {
				GameCanvas.useGprs = value.equals("0");
				return;
			}
		} else if (tag.equals("operator")) {
			String value;
			if ((value = reader.readAttribute()) != null) {
				GameCanvas.operator = value;
				return;
			}
		} else {
			skipUntilTag(reader, tag);
		}
	}

	public final TextMetrics layoutContent(Graphics g, TextMetrics metrics) {
		return metrics;
	}
}
