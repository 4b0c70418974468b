/*
 * Draws a separator in the theme's light colour during layout and moves the layout cursor past it.
 * The line sits 3 pixels below the current line, the cursor then moves 4 more, and the next
 * content starts on an empty line at the parent's left edge.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A separator (tag "sep"): a line across the parent's width, on a line of its own.
 */
public final class SepTag extends Widget {

	public SepTag(Widget parent) {
		this.parent = parent;
	}

	public final TextMetrics layoutContent(Graphics g, TextMetrics metrics) {
		metrics.rangeStart += metrics.rangeLength + 3;
		g.setColor(Theme.light[Theme.themeIndex]);
		g.drawLine(parent.innerX, metrics.rangeStart, parent.innerX + parent.innerWidth, metrics.rangeStart);
		metrics.rangeStart += 4;
		metrics.rangeLength = 0;
		metrics.offsetX = parent.innerX;
		return metrics;
	}

	public final void loadAttributes(TagReader reader) {
		// No attributes are read; the reader only moves to the end of the sep tag.
		skipUntilTag(reader, "sep");
	}
}
