package unnamed;

import javax.microedition.lcdui.Graphics;

public class TableBlock extends ComponentGroup {
    String layoutName;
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

	/**
	 * Horizontal bounds come from the parent. A plain number in widthSpec is a pixel width and
	 * "N%" is a share of the parent's width. Both are centred: parent 10/200 with "50%" gives
	 * width 100 at 60.
	 */
	public TextMetrics layoutContent(Graphics g, TextMetrics bp) {
		if(!visible)
			return bp;

		if(parent != null) {
			if(widthSpec != null) {
				if(widthSpec.indexOf('%') < 0) {
					maxWidth = right = Short.parseShort(widthSpec);
					minWidth = left = (short) (((Widget) parent).minWidth + (((Widget) parent).maxWidth - maxWidth)
							/ 2);
				} else {
					maxWidth = right = (short) (((Widget) parent).maxWidth * Integer.parseInt(widthSpec.substring(0,
							widthSpec.indexOf('%'))) / 100);
					minWidth = left = (short) (((Widget) parent).minWidth + (((Widget) parent).maxWidth - maxWidth)
							/ 2);
				}
			} else {
				maxWidth = right = ((Widget) parent).maxWidth;
				minWidth = left = ((Widget) parent).minWidth;
			}
		}

		// Short.MIN_VALUE means no background, so maxHeight is left alone at the end.
		int height = Short.MIN_VALUE;
		if(bgIndex > 0) {
			ImageManager images;
			images = ImageManager.getInstance();
			switch (bgIndex) {
				case 1: // '\001'
					height = 107;
					if(81 > maxWidth)
						maxWidth = 81;
					// The frame is drawn only once an earlier pass has set maxHeight, because it
					// is centred on that height.
					if(maxHeight > 0)
						images.drawIcon(g, ImageManager.UI_IMAGE, 19,
								minWidth + (maxWidth - 81 >> 1) - 2, bp.rangeStart + (maxHeight - 81 >> 1) - 5, 0, 8, 20);
					break;

				case 2: // '\002'
					height = 46;
					if(45 > maxWidth)
						maxWidth = 45;
					if(maxHeight > 0) {
						images.drawIcon(g, ImageManager.UI_IMAGE, Theme.frameIds[12][Theme.themeIndex],
								minWidth + (maxWidth - 45 >> 1) - 23, bp.rangeStart + (maxHeight - 45 >> 1) - -6, 0, 16, 20);
						images.drawIcon(g, ImageManager.UI_IMAGE, Theme.frameIds[12][Theme.themeIndex],
								minWidth + (maxWidth - 45 >> 1) + 45 - 23, bp.rangeStart + (maxHeight - 45 >> 1) - -6, 2, 16, 20);
						images.drawIcon(g, ImageManager.UI_IMAGE, Theme.frameIds[12][Theme.themeIndex],
								minWidth + (maxWidth - 45 >> 1) - 23, (bp.rangeStart + (maxHeight - 45 >> 1)) + 46 - -6, 1, 16, 20);
						images.drawIcon(g, ImageManager.UI_IMAGE, Theme.frameIds[12][Theme.themeIndex],
								minWidth + (maxWidth - 45 >> 1) + 45 - 23, (bp.rangeStart + (maxHeight - 45 >> 1)) + 46 - -6, 3, 16, 20);
					}
					break;
			}
		}

		bp.offsetX = ((Widget) parent).minWidth;
		bp.rangeStart += bp.rangeLength + 3;
		bp.rangeLength = 0;
		// The line uses the height measured in the previous pass, so a newly added line shows one
		// layout late.
		if(lineColor != 0) {
			if(lineHeight != 0) {
				bp.renderer.drawPanel(g, minWidth, bp.rangeStart, maxWidth, lineHeight, Theme.themeIndex << 2, false);
				lineHeight = 0;
			}
			lastY = bp.rangeStart;
		}

		// A selected parent indents this block by 3 pixels.
		if(parent.selected)
			minWidth += 3;
		bp.rangeStart++;

		for(int i = 0; i < getChildCount(); i++)
			bp = isCjk(i).layoutContent(g, bp);

		if(lineColor != 0)
			lineHeight = bp.rangeStart - lastY;
		if(height > maxHeight)
			maxHeight = (short) height;

		return bp;
	}

	/**
	 * Type 0 moves to the previous row and type 1 to the next. Both look at the same column, and
	 * inside that cell an inline MenuElement's frameCounter picks the child. If no selectable
	 * widget is found, the parent handles the event.
	 */
	public final Widget handleEvent(Widget focused, byte type) {
		ComponentGroup node = (ComponentGroup) focused.parent;
		ComponentGroup node2 = (ComponentGroup) node.parent;
		int selectIndex = node2.indexOf(node);
		int choiceIndex2 = indexOf(node2);
		if(type == 0) {
			while(choiceIndex2 >= 0) {
				if(choiceIndex2 >= 0 && getChildCount() > 0) {
					ComponentGroup node3;
					if((node3 = (ComponentGroup) isCjk(--choiceIndex2)) != null && node3.isCjk(selectIndex) != null) {
						ComponentGroup node4 = (ComponentGroup) node3.isCjk(selectIndex);
						int nodeIndex2 = 0;
						if(focused instanceof MenuElement) {
							if((MenuElement) focused instanceof MenuElement && ((MenuElement) focused).inline)
								nodeIndex2 = ((MenuElement) focused).frameCounter;
						}

						if(node4 != null && node4.getChildCount() > 0 && node4.isCjk(nodeIndex2).visible) {
							if(node4.isCjk(nodeIndex2).isSelectable())
								return node4.isCjk(nodeIndex2);

							if(node4.isCjk(nodeIndex2) instanceof TableBlock){
								Widget child = node4.isCjk(nodeIndex2);
								while(child instanceof ComponentGroup) {
									if((child = ((ComponentGroup) child).isCjk(0)) != null) {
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
			while(choiceIndex2 < getChildCount()) {
				ComponentGroup node3;
				if(++choiceIndex2 < getChildCount() && getChildCount() > 0
						&& (node3 = (ComponentGroup) isCjk(choiceIndex2)) != null && node3.isCjk(selectIndex) != null) {
					ComponentGroup node4 = (ComponentGroup) node3.isCjk(selectIndex);
					int nodeIndex2 = 0;
					if(focused instanceof MenuElement)
						if((MenuElement) focused instanceof MenuElement && ((MenuElement) focused).inline)
							nodeIndex2 = ((MenuElement) focused).frameCounter;

					if(node4 != null && node4.getChildCount() > 0 && node4.isCjk(nodeIndex2).visible) {
						if(node4.isCjk(nodeIndex2).isSelectable())
							return node4.isCjk(nodeIndex2);

						if(node4.isCjk(nodeIndex2) instanceof TableBlock)
							return findFirstFocusable(node4.isCjk(nodeIndex2));
					}
				}
			}
		}
		return parent.handleEvent(this, type);
	}

	/**
	 * Depth-first search that returns the first visible-order selectable leaf, or null. Groups
	 * themselves are never returned.
	 */
	private Widget findFirstFocusable(Widget widget) {
		if(widget instanceof ComponentGroup) {
			for(int i = 0; i < ((ComponentGroup) widget).getChildCount(); i++) {
				Widget found;
				if((found = findFirstFocusable(((ComponentGroup) widget).isCjk(i))) != null)
					return found;
			}

		} else if(widget != null && widget.isSelectable())
			return widget;
		return null;
	}

	/**
	 * "c" is parsed as hex and "bg" picks background 1 or 2. A non-empty "v" hides the block, and
	 * an empty "ic" makes it unfocusable.
	 */
	public void loadAttributes(TagReader rd) {
		focusIndex = rd.getDepth();
		layoutName = rd.getAttribute(null, "ln");
		widthSpec = rd.getAttribute(null, "w");
		"true".equals(rd.getAttribute(null, "lc"));
		String hotKey = rd.getAttribute(null, "hk");
		if(hotKey != null && hotKey.length() > 0)
			hotkey = hotKey.charAt(0);
		String idStr;
		if((idStr = rd.getAttribute(null, "ic")) != null && "".equals(idStr))
			focusable = false;
		String verticalStr;
		if((verticalStr = rd.getAttribute(null, "v")) != null && !"".equals(verticalStr)) {
			visible = false;
			vertical = true;
		}

		String bgStr;
		if((bgStr = rd.getAttribute(null, "bg")) != null && !"".equals(bgStr))
			bgIndex = Integer.parseInt(bgStr);

		String colorStr;
		if((colorStr = rd.getAttribute(null, "c")) != null && !"".equals(colorStr))
			lineColor = Integer.parseInt(colorStr, 16);

		String clearStr;
		if((clearStr = rd.getAttribute(null, "clearTr")) != null && !"".equals(clearStr))
			clearTransparent = true;

		String tableNameStr;
		if((tableNameStr = rd.getAttribute(null, "tname")) != null)
			tableName = tableNameStr;

		// Each child start tag (type 2) goes to addTag, which must leave the reader on that tag's
		// end (type 3). Reading stops only at a "tb" end tag at the starting depth, so nested
		// tables do not end it.
		loadName(rd);
		do {
			rd.next();
			String tagName = rd.getName();
			if(rd.getEventType() == 2) {
				addTag(rd);
				rd.require(3, null, tagName);
			}
		} while(rd.getEventType() != 3 || !rd.getName().equals("tb") || focusIndex != rd.getDepth());
	}
}
