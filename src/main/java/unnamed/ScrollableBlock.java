/*
 * Draws its TableBlock children inside a view clipped to viewHeight pixels and shifted by
 * scrollOffset, which is 0 or negative. It adds a scrollbar when the content is taller than the
 * view. layoutContent resolves a percentage or default height, clips, and lays out the children
 * through the parent class. It measures contentHeight only while unscrolled, then calls
 * handleKeys, whose key and pointer handling changes scrollOffset for the next layout.
 * loadAttributes reads the view size and other settings from an "stb" element and its children.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import org.xmlpull.v1.XmlPullParser;

/** 可滚动区域 */
public final class ScrollableBlock extends TableBlock {

	// 滚动偏移量
	private int scrollOffset;
	// 可视区域高度
	public int viewHeight;
	// 内容高度
	private int contentHeight;
	// 滚动槽偏移量
	private int thumbOffset;
	// 滚动槽 尺寸
	private int thumbSize;
	// 起始Y坐标
	private short startY;
	// 上次拖动时的指针Y坐标
	private int lastDragY;
	// 可视区域 x, y, 宽, 高
	public int[] bounds;

	/**
	 * -1 marks the sizes as unset. When no h attribute is given, loadAttributes replaces a
	 * viewHeight of -1 with the parent-height marker.
	 */
	public ScrollableBlock(Widget parent) {
		super(parent);
		this.viewHeight = -1;
		this.scrollOffset = 0;
		this.contentHeight = -1;
		this.thumbOffset = -1;
		this.thumbSize = -1;
		this.lastDragY = 0;
		this.bounds = new int[4];
	}

	public final void setScrollOffset(int scrollOffset) {
		this.scrollOffset = scrollOffset;
	}

	/**
	 * Always advances metrics by exactly viewHeight from the block's top, whatever the content
	 * height, and restores the caller's clip.
	 */
	public final TextMetrics layoutContent(Graphics g, TextMetrics metrics) {
		if (!this.visible) return metrics;

		if (this.parent.innerHeight > 0) {
			// -16777217 marks "use the parent's innerHeight". A value whose bits above the low 8 are
			// all set holds a percentage in those low 8 bits, and the two markers never collide.
			// Example: "50%" loads as -206 and becomes 150 with innerHeight 300. Either result is
			// absolute, so it is resolved only once.
			if (this.viewHeight == -16777217) {
				// 设置默认滚动槽尺寸为最大高度
				this.viewHeight = this.parent.innerHeight;
			} else if ((this.viewHeight & -256) == -256) {
				// 重新计算滚动槽尺寸
				this.viewHeight = this.parent.innerHeight * (this.viewHeight & 255) / 100;
			}
		}

		this.startY = metrics.rangeStart;
		int[] clip;
		(clip = new int[4])[0] = g.getClipX();
		clip[1] = g.getClipY();
		clip[2] = g.getClipWidth();
		clip[3] = g.getClipHeight();
		// 裁剪绘图区域
		g.clipRect(metrics.offsetX, metrics.rangeStart, this.outerWidth, this.viewHeight);
		this.bounds[0] = metrics.offsetX;
		this.bounds[1] = metrics.rangeStart;
		this.bounds[2] = this.outerWidth;
		this.bounds[3] = this.viewHeight;
		// 应用滚动偏移量
		metrics.rangeStart += this.scrollOffset;
		super.layoutContent(g, metrics);
		// At offset 0, the layout end minus startY is the full content height. While scrolled, the
		// value from the last unscrolled layout is kept.
		if (this.scrollOffset == 0) {
			this.contentHeight = metrics.rangeStart - this.startY;
		}
		if (this.contentHeight > this.viewHeight) {
			// 内容超出可视高度时处理输入并绘制滚动条
			this.handleKeys();
			// The track leaves 15 pixels at each end. Example: viewHeight 200 gives trackTop
			// startY + 15 and trackHeight 170.
			int trackTop = this.startY + 15;
			int trackHeight = this.viewHeight - (15 << 1);
			// 设置绘图颜色
			g.setColor(0xfad793);
			// Maps the scroll position onto the track: offset 0 gives 0 and offset viewHeight -
			// contentHeight gives trackHeight. Example: contentHeight 400, viewHeight 200, offset
			// -100 and trackHeight 170 give 85. The enclosing check keeps the divisor positive.
			this.thumbOffset = -this.scrollOffset * trackHeight / (this.contentHeight - this.viewHeight);
			// 绘制滚动槽
			g.drawLine(this.left + this.outerWidth - 6 + 3,
				trackTop + (this.thumbSize >> 1) - 10,
				this.left + this.outerWidth - 6 + 3,
				trackTop + trackHeight);
			// 绘制滚动槽顶部
			drawScrollbarImages(g, metrics, trackTop, trackHeight);
		}

		// Advances past the view rather than the content, so following siblings start below the
		// visible area.
		metrics.rangeStart = (short) (this.startY + this.viewHeight);
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		return metrics;
	}

	private void drawScrollbarImages(Graphics g, TextMetrics metrics, int trackTop, int trackHeight) {
		metrics.renderer.drawImage(g,
			252,
			this.left + this.outerWidth - 6 + 1,
			trackTop + 1 + (this.thumbSize >> 1) - 15,
			0,
			0);
		// 绘制滚动槽底部
		metrics.renderer.drawImage(g,
			252,
			this.left + this.outerWidth - 6 + 1,
			trackTop + 1 + trackHeight,
			3,
			0);
		// 绘制滚动块
		metrics.renderer.drawImage(g,
			251,
			this.left + this.outerWidth - 6,
			trackTop + this.thumbOffset - 13 + (this.thumbSize >> 1),
			0,
			0);
	}

	/**
	 * Only ancestors are tested, not the widget itself. The walk returns false on reaching a null
	 * parent or a Form, and true on reaching a ScrollableBlock.
	 */
	private boolean hasScrollAncestor(Widget widget) {
		Widget node = widget;
		do {
			if (node.parent == null || node.parent instanceof Form) return false;
			if (node.parent instanceof ScrollableBlock) return true;
			node = node.parent;
		} while (!(node.parent instanceof ScrollableBlock));

		return true;
	}

	/**
	 * Key 10 scrolls up one line when the focus item's innerY is within two lines plus 5 of the
	 * top. It jumps to the bottom end when the focus lies below the view, and key 11 mirrors this.
	 * Keys 12 and 13 only jump to the end that brings the focus back.
	 */
	public final void handleKeys() {
		super.handleKeys();
		if (this.getForm().host.hasAnyKey()) {
			if (this.getForm().host.wasKeyPressed((byte) 10)) {
				if (this.getForm().getFocusItem().innerY
					< this.startY + (TextMetrics.lineHeight << 1) + 5) {
					// Scrolls up one lineHeight but stops at 0 when a full step would make the
					// offset positive.
					if (this.scrollOffset + TextMetrics.lineHeight < 0) {
						this.scrollOffset += TextMetrics.lineHeight;
					} else if (this.scrollOffset + TextMetrics.lineHeight >= 0) {
						this.scrollOffset = 0;
					}
				}

				if (this.hasScrollAncestor(this.getForm().getFocusItem())
					&& this.getForm().getFocusItem().innerY > this.startY + this.viewHeight) {
					// viewHeight - contentHeight is the most negative offset, showing the last
					// viewHeight pixels of the content. Example: content 400 and view 200 give
					// -200.
					this.scrollOffset = this.viewHeight - this.contentHeight;
				}
			} else if (this.getForm().host.wasKeyPressed((byte) 11)) {
				if (this.getForm().getFocusItem().innerY
					> this.startY + this.viewHeight - TextMetrics.lineHeight * 3 - 5) {
					// This holds while content still extends below the bottom of the view, so
					// there is room to move down one line.
					if (this.contentHeight > this.viewHeight - this.scrollOffset) {
						this.scrollOffset -= TextMetrics.lineHeight;
					} else if (this.contentHeight + TextMetrics.lineHeight
						< this.viewHeight - this.scrollOffset) {
						this.scrollOffset = 0 - this.contentHeight;
					}
				}

				if (this.hasScrollAncestor(this.getForm().getFocusItem())
					&& this.getForm().getFocusItem().innerY < this.startY) {
					this.scrollOffset = 0;
				}
			} else if (this.getForm().host.wasKeyPressed((byte) 12)) {
				if (this.hasScrollAncestor(this.getForm().getFocusItem())
					&& this.getForm().getFocusItem().innerY < this.startY) {
					this.scrollOffset = 0;
				}

				if (this.hasScrollAncestor(this.getForm().getFocusItem())
					&& this.getForm().getFocusItem().innerY > this.startY + this.viewHeight) {
					this.scrollOffset = this.viewHeight - this.contentHeight;
				}
			} else if (this.getForm().host.wasKeyPressed((byte) 13)) {
				if (this.hasScrollAncestor(this.getForm().getFocusItem())
					&& this.getForm().getFocusItem().innerY < this.startY) {
					this.scrollOffset = 0;
				}

				if (this.hasScrollAncestor(this.getForm().getFocusItem())
					&& this.getForm().getFocusItem().innerY > this.startY + this.viewHeight) {
					this.scrollOffset = this.viewHeight - this.contentHeight;
				}
			}
		}

		int[] pointer;
		if (this.getForm().host.isPointerInRect(
			this.left, this.startY, this.outerWidth, this.viewHeight)) {
			this.getForm().host.getPointerPosition(pointer = new int[2]);
			// A negative lastDragY means no drag is in progress. Taking the current y first
			// makes the first move zero.
			if (this.lastDragY < 0) {
				this.lastDragY = pointer[1];
			}

			// Dragging moves the content by the pointer's y change since the last event. Example:
			// moving the pointer up 20 pixels makes scrollOffset 20 more negative.
			if (this.scrollOffset <= 0 && this.contentHeight >= this.viewHeight - this.scrollOffset) {
				this.scrollOffset -= (short) (this.lastDragY - pointer[1]);
			}

			// Clamps the offset to the range from viewHeight - contentHeight up to 0.
			if (this.scrollOffset > 0) {
				this.scrollOffset = 0;
			} else if (this.contentHeight <= this.viewHeight - this.scrollOffset) {
				this.scrollOffset = this.viewHeight - this.contentHeight;
			}

			this.lastDragY = pointer[1];
		}

		// Releasing, or leaving the view, ends the drag, so the next press starts with zero
		// movement.
		if (this.getForm().host.isReleased() || !this.getForm().host.isPointerInRect(
			this.left, this.startY, this.outerWidth, this.viewHeight)) {
			this.lastDragY = -1;
		}
	}

	public final void loadAttributes(TagReader reader) {
		this.tagDepth = reader.getDepth();
		this.layoutName = reader.getAttributeValue(null, "ln");
		this.widthSpec = reader.getAttributeValue(null, "w");
		"true".equals(reader.getAttributeValue(null, "lc"));
		String heightAttr;
		if ((heightAttr = reader.getAttributeValue(null, "h")) != null) {
			// A plain h is pixels. "%N" is N percent of the screen height, resolved now: "%50"
			// with screenHeight 320 gives 160. "N%" is kept as a marker and resolved against the
			// parent in layoutContent.
			if (heightAttr.indexOf('%') < 0) {
				this.viewHeight = Integer.parseInt(heightAttr);
			} else if (heightAttr.indexOf('%') == 0) {
				this.viewHeight =
					BaseCanvas.screenHeight
						* Integer.parseInt(heightAttr.substring(1, heightAttr.length()))
						/ 100;
			} else {
				// 百分比高度：低8位存百分比，高位标记为 -256
				this.viewHeight = Integer.parseInt(heightAttr.substring(0, heightAttr.indexOf('%'))) & 0xff | ~0xff;
			}
		} else if (this.viewHeight == -1) {
			// With no h and nothing set yet, the height defaults to the parent's innerHeight.
			this.viewHeight = -16777217;
		}

		String attr;
		if ((attr = reader.getAttributeValue(null, "hk")) != null && attr.length() > 0) {
			this.hotkey = attr.charAt(0);
		}

		// An ic attribute that is present but empty turns focus off. Any other value leaves
		// focusable unchanged.
		if ((attr = reader.getAttributeValue(null, "ic")) != null && "".equals(attr)) {
			this.focusable = false;
		}

		if ((attr = reader.getAttributeValue(null, "v")) != null && !"".equals(attr)) {
			this.visible = false;
			this.vertical = true;
		}

		this.loadName(reader);
		// Each child start tag goes to addTag, which must leave the reader on that child's end
		// tag, as require checks. The loop ends only at "stb" at this block's own depth.
		do {
			reader.next();
			String name = reader.getName();
			if (reader.getEventType() == XmlPullParser.START_TAG) {
				this.addTag(reader);
				reader.require(XmlPullParser.END_TAG, null, name);
			}
		} while (reader.getEventType() != XmlPullParser.END_TAG
			|| !reader.getName().equals("stb")
			|| this.tagDepth != reader.getDepth());
	}
}
