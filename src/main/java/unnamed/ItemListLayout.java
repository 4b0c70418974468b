package unnamed;

import javax.microedition.lcdui.Graphics;
import org.xmlpull.v1.XmlPullParser;

/**
 * Lays out one table row. Each child is a StyledView whose width is a percentage (sizeUnit 1),
 * pixels (sizeUnit 2), or an equal share of what remains. The row is as tall as its tallest child
 * and at least fixedHeight.
 */
public final class ItemListLayout extends ComponentGroup {
	public int rowHeight = 0;
	private int fixedHeight;

	public ItemListLayout (Widget parent) {
		this.parent = parent;
	}

	public final TextMetrics layoutContent(Graphics graphics, TextMetrics metrics) {
		short top;
		int child;
		int lastWidth;
		int extra;
		Widget w;
		StyledView cell;
		// A hidden row takes no height and leaves metrics as given.
		if (!visible) {
			rowHeight = 0;
			return metrics;
		}
		if (parent instanceof TableBlock && ((TableBlock) parent).clearTransparent
				|| ((TableBlock) parent).layoutName != null)
			rowHeight = 0;
		outerWidth = parent.innerWidth;
		innerWidth = (short) (outerWidth - 1);
		left = parent.innerX;
		innerX = left;
		top = metrics.rangeStart;
		child = getChildCount();
		if (child > 0) {
			int childBound = 0;
			int[] cw = new int[child];
			int rem = 0;
			int count = 0;
			int staCnt = 0;

			for (int i = 0; i < child; i++) {
				cell = (StyledView) getChild(i);
				if (!cell.visible) {
					// -1 keeps a hidden cell out of both the sized total and the share of leftover
					// width. Drawing and layout clamp it to 0.
					cw[i] = -1;
					staCnt++;
				}
				else if (cell.sizeUnit == 1) {
					// Example: innerWidth 199 and width 25 give 49. A nonzero percentage that rounds
					// to 0 is raised to 1.
					cw[i] = innerWidth * cell.width / 100;
					if ((cw[i] == 0) && (cell.width != 0))
						cw[i] = 1;
					childBound += cw[i];
					count++;
				} else if (cell.sizeUnit == 2) {
					cw[i] = cell.width;
					childBound += cw[i];
					count++;
				}
			}

			// cells without a width share what is left
			rem = child - staCnt - count;

			if (rem > 0) {
				// Example: innerWidth 199, sized cells totalling 99 and two unsized cells give 50
				// each. The pixel lost to integer division stays unused.
				rem = (innerWidth - childBound) / (child - staCnt - count);
				for (int i = 0; i < child; i++) {
					if (cw[i] == 0 && ((StyledView) getChild(i)).sizeUnit == 0)
						cw[i] = rem;
				}
			}

			lastWidth = fixedHeight;
			extra = left;

			metrics.rangeStart = top;

			// rowHeight is only known after the child loop below has run once. The first pass
			// therefore draws no backgrounds or frames, and later passes use the previous height.
			// Drawing is also skipped when metrics does not overlap the row or the row is 2 px or
			// less.
			if (rowHeight != 0) {
				metrics.rangeLength = (short) rowHeight;
				boolean tiled = false;
				if (((TableBlock) parent).layoutName != null) {
					if (!((TableBlock) parent).layoutName.equals("h"))
						tiled = true;
				}
				if (!metrics.overlapsRange() || rowHeight <= 2) {
				} else {
					for (int i = 0; i < child; i++) {
						cell = (StyledView) getChild(i);
						cell.shown = tiled;
						cell.innerHeight = (short) rowHeight;
						if (cw[i] < 0)
							cw[i] = 0;
						if (cell.accentColor != 0) {
							fillTiledRect(graphics, extra, metrics.rangeStart, cw[i], rowHeight,
									Theme.colors[Theme.themeIndex]);
						} else if (cell.color != 0) {
							graphics.setColor(cell.color);
							fillGradientRect(graphics, extra, metrics.rangeStart, cw[i], rowHeight, cell.color, Sprite.addColors(cell.color, 2236962));
						}
						if (!tiled) {
							drawFrame(graphics, extra, top, cw[i], rowHeight);
						}
						else if (cell.borderStyle == 1) {
							drawFrame(graphics, extra, top, cw[i], rowHeight);
						}
						extra += cw[i];
					}
				}
			}
			extra = left;
			// Each child sits 2 px inside its cell with 4 px less width, and is laid out from that
			// corner. Its bottom relative to the row top, at least 1, can only raise rowHeight.
			for (int i = 0; i < child; i++) {
				w = getChild(i);
				w.left = (short) extra;
				w.top = top;
				w.innerX = (short) (w.left + 2);
				w.innerY = (short) (w.top + 2);
				w.outerWidth = (short) (cw[i] < 0 ? 0 : cw[i]);
				w.innerWidth = (short) (w.outerWidth - 4);
				extra += w.outerWidth;
				metrics.offsetX = w.innerX;
				metrics.rangeStart = w.innerY;
				metrics.rangeLength = 0;
				metrics = w.layoutContent(graphics, metrics);
				rem = metrics.rangeStart + metrics.rangeLength - top;
				if (rem <= 0)
					rem = 1;
				if (rowHeight < rem)
					rowHeight = rem;
				if (rowHeight < lastWidth)
					rowHeight = lastWidth;
				w.innerHeight = (short) rowHeight;
			}
		}

		// Hands the caller a cursor at the parent's left edge just below this row.
		metrics.offsetX = parent.innerX;
		metrics.rangeStart = (short) (top + rowHeight);
		metrics.rangeLength = 0;
		return metrics;
	}

	private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(Theme.light[Theme.themeIndex]);
		graphics.fillRect(x, y, width, 1);
		graphics.fillRect(x, y + height, width, 1);
		graphics.setColor(Theme.dark[Theme.themeIndex]);
		graphics.fillRect(x, y + 1, width, 1);
		graphics.fillRect(x - 1, y + 1, 3, height - 1);
		graphics.fillRect(x - 1 + width, y + 1, 3, height - 1);
		fillGradientRect(graphics, x, y, 1, height, Theme.light[Theme.themeIndex], Theme.dark[Theme.themeIndex]);
		fillGradientRect(graphics, x + width, y, 1, height, Theme.light[Theme.themeIndex], Theme.dark[Theme.themeIndex]);
		graphics.setColor(Theme.text[Theme.themeIndex]);
		graphics.drawRect(x + 2, y + 2, width - 4, height - 3);
	}

	/**
	 * "h" is pixels or a percentage of screen height (50% of 320 is 160), and "ah" replaces it
	 * when present. "c" is a hex color. Child tags are then added until the "tr" end event at the
	 * depth recorded in tagDepth.
	 */
	public final void loadAttributes(TagReader reader) {
		String value;
		String colorStr;
		tagDepth = reader.getDepth();
		loadName(reader);
		if ((value = reader.getAttributeValue(null, "h")) != null) {
			if (value.indexOf('%') >= 0) {
				value = value.trim();
				fixedHeight = (short) (Short.parseShort(value.substring(0,
				value.length() - 1))	* BaseCanvas.screenHeight / 100);
			}
			else {
				fixedHeight = Short.parseShort(value);
			}
		}
		if ((value = reader.getAttributeValue(null, "ah")) != null) {
			fixedHeight = Short.parseShort(value);
		}
		if ((colorStr = reader.getAttributeValue(null, "c")) != null) {
			color = Integer.parseInt(colorStr, 16);
		}
		while (true) {
			reader.next();
			String tag = reader.getName();
			if (reader.getEventType() == XmlPullParser.START_TAG) {
				addTag(reader);
				reader.require(XmlPullParser.END_TAG, null, tag);
			}
			if (reader.getEventType() == XmlPullParser.END_TAG) {

				if (!reader.getName().equals("tr")
						|| tagDepth != reader.getDepth())
					continue;
				break;
			}
		}
	}
}
