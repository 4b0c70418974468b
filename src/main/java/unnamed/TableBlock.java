/*
 * Lays out a table widget read from a "tb" element and moves focus through it. loadAttributes
 * reads sizing, background, separator and focus options, then passes each child element to addTag.
 * Each layoutContent call sizes the table from its parent and draws an optional background frame
 * and the separator measured on the previous call. It then lays out the children in order through
 * the shared TextMetrics. handleEvent treats children as rows of cells and moves focus up or down
 * within the focused widget's column.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import org.xmlpull.v1.XmlPullParser;

public class TableBlock extends ComponentGroup {
    String layoutName;
	/**
	 * Holds either a pixel count or a percentage of the parent's inner width, taken from attribute
	 * "w".
	 */
	String widthSpec;
	char hotkey;
	boolean vertical;
    public String tableName;
	private int bgIndex;
	private int lastY;
	private int lineHeight;
	private int lineColor;
    public boolean clearTransparent;

	public TableBlock(Widget parentWidget) {
        hotkey = '\0';
        vertical = false;
        tableName = null;
        bgIndex = 0;
        clearTransparent = false;
		parent = parentWidget;
	}

	public TextMetrics layoutContent(Graphics g, TextMetrics metrics) {
		if(!visible)
			return metrics;

		if(parent != null) {
			if(widthSpec != null) {
				// A width of "120" sets 120 pixels, and "50%" with a parent inner width of 200
				// gives 100. Either way the table is centred, so a width of 100 gives innerX =
				// parent.innerX + 50.
				if(widthSpec.indexOf('%') < 0) {
					innerWidth = outerWidth = Short.parseShort(widthSpec);
					innerX = left = (short) (parent.innerX + (parent.innerWidth - innerWidth)
							/ 2);
				} else {
					innerWidth = outerWidth = (short) (parent.innerWidth * Integer.parseInt(widthSpec.substring(0,
							widthSpec.indexOf('%'))) / 100);
					innerX = left = (short) (parent.innerX + (parent.innerWidth - innerWidth)
							/ 2);
				}
			} else {
				innerWidth = outerWidth = parent.innerWidth;
				innerX = left = parent.innerX;
			}
		}

		// Short.MIN_VALUE means no background, so innerHeight is left alone at the end.
		int height = Short.MIN_VALUE;
		if(bgIndex > 0) {
			ImageManager images;
			images = ImageManager.getInstance();
			switch (bgIndex) {
				case 1:
					// Background 1 reserves a height of 107 and widens the table to at least 81;
					// bgIndex values above 2 draw nothing and leave the height unset.
					height = 107;
					if(81 > innerWidth)
						innerWidth = 81;
					// The frame is drawn only once an earlier pass has set innerHeight, because it
					// is centred on that height.
					if(innerHeight > 0)
						images.drawIcon(g, ImageManager.UI_IMAGE, 19,
								innerX + (innerWidth - 81 >> 1) - 2, metrics.rangeStart + (innerHeight - 81 >> 1) - 5, 0, 8, 20);
					break;

				case 2:
					height = 46;
					if(45 > innerWidth)
						innerWidth = 45;
					if(innerHeight > 0) {
						// Four copies of one themed frame image are placed 45 apart horizontally
						// and 46 apart vertically, each with its own transform argument.
						images.drawIcon(g, ImageManager.UI_IMAGE, Theme.frameIds[12][Theme.themeIndex],
								innerX + (innerWidth - 45 >> 1) - 23, metrics.rangeStart + (innerHeight - 45 >> 1) + 6, 0, 16, 20);
						images.drawIcon(g, ImageManager.UI_IMAGE, Theme.frameIds[12][Theme.themeIndex],
								innerX + (innerWidth - 45 >> 1) + 45 - 23, metrics.rangeStart + (innerHeight - 45 >> 1) + 6, 2, 16, 20);
						images.drawIcon(g, ImageManager.UI_IMAGE, Theme.frameIds[12][Theme.themeIndex],
								innerX + (innerWidth - 45 >> 1) - 23, (metrics.rangeStart + (innerHeight - 45 >> 1)) + 46 + 6, 1, 16, 20);
						images.drawIcon(g, ImageManager.UI_IMAGE, Theme.frameIds[12][Theme.themeIndex],
								innerX + (innerWidth - 45 >> 1) + 45 - 23, (metrics.rangeStart + (innerHeight - 45 >> 1)) + 46 + 6, 3, 16, 20);
					}
					break;
			}
		}

		// Children start from the parent's left edge, and the vertical range moves past the
		// previous one plus a 3 pixel gap.
		metrics.offsetX = parent.innerX;
		metrics.rangeStart += metrics.rangeLength + 3;
		metrics.rangeLength = 0;
		if(lineColor != 0) {
			// The separator measured on the previous call is drawn once and then cleared, so it
			// lags one layout pass behind.
			if(lineHeight != 0) {
				metrics.renderer.drawPanel(g, innerX, metrics.rangeStart, innerWidth, lineHeight, Theme.themeIndex << 2, false);
				lineHeight = 0;
			}
			lastY = metrics.rangeStart;
		}

		if(parent.selected)
			innerX += 3;
		metrics.rangeStart++;

		for(int i = 0; i < getChildCount(); i++)
			metrics = getChild(i).layoutContent(g, metrics);

		if(lineColor != 0)
			lineHeight = metrics.rangeStart - lastY;
		if(height > innerHeight)
			innerHeight = (short) height;

		return metrics;
	}

	/**
	 * The focused widget must sit in a cell whose parent is a row of this table. Type 0 searches
	 * the rows above and type 1 the rows below, staying in the same column.
	 */
	public final Widget handleEvent(Widget focused, byte type) {
		ComponentGroup cell = (ComponentGroup) focused.parent;
		ComponentGroup row = (ComponentGroup) cell.parent;
		int column = row.indexOf(cell);
		int rowIndex = indexOf(row);
		if(type == 0) {
			while(rowIndex >= 0) {
				if(rowIndex >= 0 && getChildCount() > 0) {
					ComponentGroup otherRow;
					if((otherRow = (ComponentGroup) getChild(--rowIndex)) != null && otherRow.getChild(column) != null) {
						ComponentGroup otherCell = (ComponentGroup) otherRow.getChild(column);
						int childIndex = 0;
						// An inline MenuElement uses its frameCounter as the child position in the
						// target cell; otherwise the first child is tried.
						if(focused instanceof MenuElement) {
							if(focused instanceof MenuElement && ((MenuElement) focused).inline)
								childIndex = ((MenuElement) focused).frameCounter;
						}

						if(otherCell != null && otherCell.getChildCount() > 0 && otherCell.getChild(childIndex).visible) {
							if(otherCell.getChild(childIndex).isSelectable())
								return otherCell.getChild(childIndex);

							if(otherCell.getChild(childIndex) instanceof TableBlock){
								Widget child = otherCell.getChild(childIndex);
								// Descends through first children only and returns the first
								// visible, selectable widget it finds.
								while(child instanceof ComponentGroup) {
									if((child = ((ComponentGroup) child).getChild(0)) != null) {
										if(child.visible && child.isSelectable())
											return child;
									}
								}
							}
						}
					}
				}
			}
		} else if(type == 1) {
			while(rowIndex < getChildCount()) {
				ComponentGroup otherRow;
				if(++rowIndex < getChildCount() && getChildCount() > 0
						&& (otherRow = (ComponentGroup) getChild(rowIndex)) != null && otherRow.getChild(column) != null) {
					ComponentGroup otherCell = (ComponentGroup) otherRow.getChild(column);
					int childIndex = 0;
					if(focused instanceof MenuElement)
						if(focused instanceof MenuElement && ((MenuElement) focused).inline)
							childIndex = ((MenuElement) focused).frameCounter;

					if(otherCell != null && otherCell.getChildCount() > 0 && otherCell.getChild(childIndex).visible) {
						if(otherCell.getChild(childIndex).isSelectable())
							return otherCell.getChild(childIndex);

						if(otherCell.getChild(childIndex) instanceof TableBlock)
							return findFirstFocusable(otherCell.getChild(childIndex));
					}
				}
			}
		}
		// When no target is found in that direction, the parent handles the event with this table
		// as the source.
		return parent.handleEvent(this, type);
	}

	private Widget findFirstFocusable(Widget widget) {
		if(widget instanceof ComponentGroup) {
			for(int i = 0; i < ((ComponentGroup) widget).getChildCount(); i++) {
				Widget found;
				if((found = findFirstFocusable(((ComponentGroup) widget).getChild(i))) != null)
					return found;
			}

		} else if(widget != null && widget.isSelectable())
			return widget;
		return null;
	}

	public void loadAttributes(TagReader rd) {
		tagDepth = rd.getDepth();
		layoutName = rd.getAttributeValue(null, "ln");
		widthSpec = rd.getAttributeValue(null, "w");
		"true".equals(rd.getAttributeValue(null, "lc"));
		String hotKey = rd.getAttributeValue(null, "hk");
		if(hotKey != null && hotKey.length() > 0)
			hotkey = hotKey.charAt(0);
		String idStr;
		// A present but empty "ic" turns focus off; a non-empty value leaves it unchanged.
		if((idStr = rd.getAttributeValue(null, "ic")) != null && "".equals(idStr))
			focusable = false;
		String verticalStr;
		if((verticalStr = rd.getAttributeValue(null, "v")) != null && !"".equals(verticalStr)) {
			visible = false;
			vertical = true;
		}

		String bgStr;
		if((bgStr = rd.getAttributeValue(null, "bg")) != null && !"".equals(bgStr))
			bgIndex = Integer.parseInt(bgStr);

		String colorStr;
		// The "c" value is parsed as hexadecimal, and a nonzero colour enables the separator in
		// layoutContent.
		if((colorStr = rd.getAttributeValue(null, "c")) != null && !"".equals(colorStr))
			lineColor = Integer.parseInt(colorStr, 16);

		String clearStr;
		if((clearStr = rd.getAttributeValue(null, "clearTr")) != null && !"".equals(clearStr))
			clearTransparent = true;

		String tableNameStr;
		if((tableNameStr = rd.getAttributeValue(null, "tname")) != null)
			tableName = tableNameStr;

		loadName(rd);
		// Each child start tag goes to addTag, which must leave the reader on that tag's end. The
		// loop stops only at a "tb" end tag at this table's depth, so nested tables do not end it.
		do {
			rd.next();
			String tagName = rd.getName();
			if(rd.getEventType() == XmlPullParser.START_TAG) {
				addTag(rd);
				rd.require(XmlPullParser.END_TAG, null, tagName);
			}
		} while(rd.getEventType() != XmlPullParser.END_TAG || !rd.getName().equals("tb") || tagDepth != rd.getDepth());
	}
}
