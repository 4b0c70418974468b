/*
 * Builds a form from markup and then paints it, moves focus and scrolls it, and stacks further
 * forms on top of it. loadAttributes reads the tag's attributes into sizes, scripts, soft keys and
 * flags, then parses nested tags: child forms, an "up" side panel and an "s" script. It finishes
 * by calling layout, which derives the inner content rectangle. Each frame drawFrame runs the
 * pending scripts, paints through layoutContent and then recurses into the overlay. Key and
 * pointer input is forwarded to the overlay when one is set; otherwise it moves focusItem and
 * scrollY among the widgets that collectSelectable returns. apply and popForm link and unlink the
 * overlay chain, and the static interactive flag is shared by every form.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.xmlpull.v1.XmlPullParser;

/**
 * A form loaded from markup: a container of widgets with an optional title,
 * soft keys, status line, scrolling, side panel and an overlay form shown on top.
 */
public final class Form extends ComponentGroup implements Modifier {
	/**
	 * Comes from the "pl" attribute. loadAttributes acts on "ld" (bottom-left corner) and apply
	 * acts on "fw" (next to the focused widget).
	 */
	private String placement;
	/**
	 * Comes from the "type" attribute. An "sm" form is given a fixed strip size, turns interactive
	 * off for all forms and never runs handleKeys from layoutContent.
	 */
	private String kind = "";
	/**
	 * Canvas that supplies key state and the current scene. Only the two-argument constructor sets
	 * it, and handleKeys and findForm read it without a null check.
	 */
	BaseCanvas host;
	private WidgetEventListener listener;
	private SceneListener menu;
	/**
	 * Static, so one value is shared by every form. Loading an "sm" form sets it false;
	 * layoutContent and onPointerUp consult it before handling input.
	 */
	private static boolean interactive = true;
	/**
	 * Forms from nested "form" tags. They are kept apart from the widget children that addTag
	 * adds, and only findChild and findDescendant search them.
	 */
	private Vector childForms = new Vector();
	public String tabTitle;
	private Widget focusItem;
	/**
	 * One TextMetrics reused every frame. drawFrame seeds it and the children advance it.
	 * handleKeys later reads its rangeLength from the last paint.
	 */
	private TextMetrics paintState = new TextMetrics();
	/**
	 * -32768 means unset until layout runs. scrollY is the screen y where content starts: layout
	 * sets it to innerY, scrolling down lowers it, and the clamps keep it at or below innerY.
	 */
	private int scrollY = -32768;
	/**
	 * scrollY as of the previous paint, used as the base for measuring contentHeight. -32768 means
	 * no paint has happened yet.
	 */
	private int prevScrollY = -32768;
	/**
	 * Next form in the chain, drawn on top of this one. Key and pointer input goes to it instead
	 * of this form while it is set.
	 */
	private Form overlay;
	/**
	 * Whatever opened this form. apply(parent) stores the caller here, and the timeout and popForm
	 * call back into it.
	 */
	private Modifier owner;
	/**
	 * Value of the "ub" attribute. Key 18 confirms the form only while it is zero.
	 */
	private int pendingUnlock = 0;
	/**
	 * Set when a "run" or "draw" attribute is present. drawFrame runs runScript only while it is
	 * true, and close clears it.
	 */
	public boolean hasAction;
	String commandSuffix;
	/**
	 * Text of the "lc" attribute, parsed as a whole number on every frame. timerStart holds the
	 * BaseCanvas.frameTime when counting began, or 0 when it has not started.
	 */
	private String timeoutSeconds = null;
	private long timerStart = 0;
	private ArgList script;
	/**
	 * Text of the "ob" attribute, which confirm splits on ':' into a script command and an
	 * optional "0" that keeps the form open.
	 */
	private StringBuffer outputBuffer = new StringBuffer();
	private String runScript;
	public String drawScript;
	public static int blockedFrames;
	/**
	 * Draws the form as a rounded highlight. A tap outside such a form that hits no widget clears
	 * the highlight and confirms the form.
	 */
	public boolean highlighted;
	/**
	 * The side panel rectangle, made of clipX, clipY, clipWidth and clipHeight. -32768 means
	 * unset. The "up" tag gives width and height, and layout fills in the rest according to
	 * layoutMode.
	 */
	private short clipX = -32768;
	private short clipY = -32768;
	private short clipWidth = -32768;
	private short clipHeight = -32768;
	/**
	 * 110 is the character 'n', which matches no case in layout's switch, so no side panel is
	 * carved out unless an "up" tag supplies "t".
	 */
	private byte layoutMode = 110;
	private boolean upDefined;
	/**
	 * Scrollbar thumb offset and length, both -1 until a paint finds content taller than the view.
	 */
	private int thumbY = -1;
	private int thumbLength = -1;
	/**
	 * Height of all laid-out content, measured in layoutContent. It decides whether a scrollbar is
	 * drawn and whether dragging scrolls.
	 */
	private int contentHeight;
	/**
	 * Pointer y at the last drag step, or -1 when no drag is in progress. Each drag scrolls by the
	 * change from this value.
	 */
	private int dragStartY = -1;
	public boolean pendingOpen;
	private String openScript;
	private String closeScript;
	/**
	 * rangeStart of the last paint, or -1 before the first paint. layoutContent skips handleKeys
	 * until it is set, and handleKeys uses it to find the content bottom.
	 */
	private short lastPaintY = -1;
	/**
	 * Frame time at which focusItem last changed. Hints use it to show only between 1 and 6
	 * seconds after focus moved.
	 */
	private long focusTime = 0;
	/**
	 * Bits ORed in from "uk" attributes. Bits 1, 2, 4 and 8 block the four directions, 16 docks
	 * the form at the bottom and 64 swallows key 17.
	 */
	private byte flags;
	public boolean drawBackground = true;
	public boolean uncancellable = false;
	public int picId;
	boolean picRight;
	/**
	 * 0 means the theme's colours are used; any other value is an RGB colour read from hex by
	 * "bgcolor".
	 */
	private int bgColor;
	private String leftSoftkey;
	private String rightSoftkey;
	private String statusText;
	public boolean needsRefresh = false;
	private boolean dragging = false;
	/**
	 * Where the current press began, or -1 when no press is active. onPointerUp compares it with
	 * the release point to tell a tap from a drag.
	 */
	private int pressX = -1;
	private int pressY = -1;
	private int spacing = 0;
	private int border = 0;
	private Widget hoverItem;

	/**
	 * False from layout until the first drawFrame. While false, setFocusItem leaves scrollY alone.
	 */
	private boolean laidOut = false;

	public Form(BaseCanvas host, WidgetEventListener listener) {
		this.host = host;
		this.listener = listener;
	}

	/**
	 * Leaves host and listener null. notifyListener checks listener before using it.
	 */
	public Form() {
	}

	// ═════════════════════════════════════════════════════════════════════
	// ── Rendering ─────────────────────────────────────────────────────────
	// ═════════════════════════════════════════════════════════════════════

	/**
	 * Draws this form unless a fullscreen form or a covering overlay hides it, runs
	 * its run script, draws the overlay form on top and handles the timeout script.
	 */
	public final void drawFrame(Graphics g, ImageRenderer renderer) {
		// Runs the open script once. apply sets pendingOpen again each time the form is shown as
		// an overlay.
		if (pendingOpen && openScript != null) {
			getScript().execute(openScript);
			pendingOpen = false;
		}
		if (visible) {
			// An overlay that covers this form's content area makes painting it useless
			boolean hidden = overlay != null && (isCovered()
					|| overlay.innerX <= this.innerX + 5 && overlay.innerY <= this.innerY + 5
							&& overlay.innerX + overlay.innerWidth >= this.innerX + this.innerWidth - 5
							&& overlay.innerY + overlay.innerHeight >= this.innerY + this.innerHeight - 5);
			// The overlay test allows 5 pixels of slack. For example, a form with innerX 10 and
			// innerWidth 100 is covered horizontally by an overlay with innerX 14 and innerWidth
			// 92, because 14 <= 15 and 106 >= 105.
			if (!hidden) {
				// Seeds the shared metrics so that children lay out starting from the current
				// scroll position within the content rectangle.
				paintState.offsetX = innerX;
				paintState.rangeStart = (short) scrollY;
				paintState.visibleHeight = innerHeight;
				paintState.visibleTop = innerY;
				paintState.renderer = renderer;
				layoutContent(g, paintState);
			}
		}
		// The run script is skipped while a fullscreen form further along the chain covers this
		// one.
		if (overlay == null || !isCovered()) {
			if (runScript != null && hasAction) {
				getScript().execute(runScript);
			}
		}
		if (overlay != null) {
			overlay.drawFrame(g, renderer);
		}
		// From now on setFocusItem may adjust scrolling.
		laidOut = true;
		// The timeout starts counting on the first frame drawn after timerStart was cleared.
		if (timeoutSeconds != null && timerStart == 0) {
			timerStart = BaseCanvas.frameTime;
		}
		// Shifting right by 10 divides the milliseconds by 1024. With "lc" set to "3", the check
		// first passes at 4096 ms elapsed, because 4 > 3.
		if (timeoutSeconds != null && ((BaseCanvas.frameTime - timerStart) >> 10) > Integer.parseInt(timeoutSeconds)) {
			if (owner != null) {
				timerStart = 0;
				// Gives this form's own overlay to the owner through apply, so the owner's overlay
				// link no longer points at this form. The timer is reset first so it can start
				// again if the form is shown later.
				owner.apply(overlay);
			}
		}
	}

	/**
	 * Paints the background, soft keys, tab title, children, hint, scrollbar and corner buttons,
	 * in that order. It threads the metrics through each child and returns them so that a parent
	 * can continue its layout.
	 */
	public final TextMetrics layoutContent(Graphics g, TextMetrics metrics) {
		if (!visible)
			return metrics;
		int h;
		h = TextMetrics.lineHeight + 2;
		int x = left;
		int y = top;
		int ww = outerWidth;
		int wh = outerHeight;
		if (tabTitle == null) {
			// A tabbed form widens the clip 5 pixels above the form and by one line plus 5 below
			// it, leaving room for the tab frame.
			g.setClip(left, top, outerWidth, outerHeight);
		} else {
			g.setClip(left, top - 5, outerWidth, outerHeight + h + 5);
		}
		// Key handling is driven from painting. It is skipped while an overlay is open (the
		// overlay handles keys in its own paint), for "sm" forms, before the first paint, and
		// while not interactive unless needsRefresh asks for one pass.
		if (overlay == null && (interactive || needsRefresh) && !kind.equals("sm") && lastPaintY != -1) {
			handleKeys();
			needsRefresh = false;
		}
		// From here on, h is the height of the tab strip.
		h = TextMetrics.lineHeight + 4;
		if (drawBackground) {
			if (isFullScreen()) {
				if (bgColor == 0) {
					g.setColor(Theme.bgStart[Theme.themeIndex]);
				} else {
					g.setColor(bgColor);
				}
				fillGradientRect(g, x, y, ww, wh, Theme.bgStart[Theme.themeIndex], Theme.bgEnd[Theme.themeIndex]);
			} else if (highlighted) {
				g.setColor(Theme.highlightFill[Theme.themeIndex]);
				g.fillRoundRect(x, y, ww, wh, 8, 8);
			} else {
				if (bgColor == 0) {
					if (tabTitle == null) {
						fillTiledRect(g, x, y, ww, wh, Theme.panelColor[Theme.themeIndex]);
					} else {
						// A tabbed panel starts h-6 below top, so the tab frame can sit over its
						// upper edge.
						fillTiledRect(g, x, y + h - 6, ww, wh - h + 6, Theme.panelColor[Theme.themeIndex]);
					}
				} else {
					fillTiledRect(g, x, y, ww, wh, bgColor);
				}
			}
		}
		if (leftSoftkey != null || rightSoftkey != null || statusText != null) {
			// The soft key row sits 5 pixels above the bottom of the content area; layout reserved
			// 6 plus one line of height for it. A tabbed form moves it 12 pixels lower.
			int sx = left, sy = innerY + innerHeight - 5;
			if (tabTitle != null) {
				sy += 12;
			}
			int sw = outerWidth;
			g.setColor(Theme.textColor[Theme.themeIndex]);
			if (leftSoftkey != null) {
				textWidth(leftSoftkey);
				g.setColor(0x00FF00);
				drawText(g, leftSoftkey, sx + 15, sy, 0);
			}
			if (rightSoftkey != null) {
				int w = textWidth(rightSoftkey);
				g.setColor(0xFF0000);
				// Right-aligns the right label 15 pixels in from the form's right edge.
				drawText(g, rightSoftkey, sx + sw - 15 - w, sy, 0);
			}
			if (statusText != null) {
				int w = textWidth(statusText);
				// The status line gets its own bar only when no soft keys share the row. It is
				// centred across the whole form width.
				if (leftSoftkey == null && rightSoftkey == null) {
					g.setColor(Theme.statusBarColor[Theme.themeIndex]);
					g.fillRect(sx, sy, outerWidth, TextMetrics.lineHeight);
					g.setColor(Theme.textColor[Theme.themeIndex]);
				}
				drawText(g, statusText, sx + ((outerWidth - w) / 2), sy, 0);
			}
		}
		if (isFullScreen()) {
			// Panel styles are numbered style plus themeIndex times 4. For example, style 1 in
			// theme 2 gives 9.
			metrics.renderer.drawPanel(g, x + 4, y + 4, ww - 8, wh - 8, 1 + (Theme.themeIndex << 2),
					true);
		} else if (highlighted) {
			g.setColor(Theme.highlightBorder[Theme.themeIndex]);
			// Widens the clip by a couple of pixels so that both outlines, one just outside and
			// one just inside the form, are visible.
			g.setClip(x - 2, y - 2, ww + 5, wh + 5);
			g.drawRoundRect(x - 1, y - 1, ww + 1, wh + 1, 8, 8);
			g.drawRoundRect(x + 1, y + 1, ww - 3, wh - 3, 8, 8);
		} else if (drawBackground) {
			if (tabTitle == null) {
				if (border != 0) {
					metrics.renderer.drawPanel(g, x, y, ww, wh, border + (Theme.themeIndex << 2), true);
				} else {
					metrics.renderer.drawPanel(g, x, y, ww, wh, 2 + (Theme.themeIndex << 2), true);
				}
			} else {
				if (border != 0) {
					metrics.renderer.drawPanel(g, x, y, ww, wh, border + (Theme.themeIndex << 2), true);
				} else {
					metrics.renderer.drawPanel(g, x, y + h - 6, ww, wh - h + 6, 1 + (Theme.themeIndex << 2), true);
				}
			}
		}
		// Both pic ids draw icon 257. It is mirrored when it sits on the right edge.
		if ((picId == 257 || picId == 258) && !isFullScreen()) {
			// Resets the clip to the whole screen because the icon is drawn above the form's top
			// and would otherwise be cut off.
			g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
			int flipMode = 0;
			int px = left;
			if (picRight) {
				flipMode = ImageRenderer.TRANS_MIRROR;
				// The mirrored copy sits 70 pixels in from the form's right edge.
				px = left + outerWidth - 70;
			}
			if (tabTitle != null) {
				int iconH = ImageManager.getInstance().getFrameHeight(ImageManager.UI_IMAGE, 21);
				metrics.renderer.drawIcon(g, 257, px, top - iconH + h - 1, flipMode, 0);
			} else {
				int iconH = ImageManager.getInstance().getFrameHeight(ImageManager.UI_IMAGE, 21);
				metrics.renderer.drawIcon(g, 257, px, top - iconH + 4, flipMode, 0);
			}
		}
		if (tabTitle != null) {
			int tw = textWidth(tabTitle);
			// Centres the tab title horizontally, with ty near the middle of the tab strip.
			int tx = x + ((ww - tw) >> 1);
			int ty = y + (h >> 1) - 4;
			fillGradientRect(g, tx - 8, ty - 4, tw + 16, 22, Theme.tabGradStart[Theme.themeIndex],
					Theme.tabGradEnd[Theme.themeIndex]);
			Image frameImg = ImageManager.uiImages[2 + Theme.themeIndex];
			// Tile top and bottom edges
			int j;
			// Tiles the frame's top and bottom edges in 22-pixel strips, then a shorter remainder.
			// For tw 60 the loop runs for j 0 and 22 and stops at 44, and the remainder is
			// 60-12-44 = 4 pixels wide at tx+50.
			for (j = 0; j < tw - 12 - 22; j += 22) {
				ImageRenderer.drawRegion(g, frameImg, 20, 0, 22, 5, 0, tx + j + 6, ty - 8, 0);
				ImageRenderer.drawRegion(g, frameImg, 20, 24, 22, 6, 0, tx + j + 6, ty + 16, 0);
			}
			ImageRenderer.drawRegion(g, frameImg, 20, 24, tw - 12 - j, 6, 0, tx + j + 6, ty + 16, 0);
			ImageRenderer.drawRegion(g, frameImg, 20, 0, tw - 12 - j, 5, 0, tx + j + 6, ty - 8, 0);
			// The corners are 25x15 regions of the frame image, drawn plain on the left and
			// mirrored on the right, in an upper and a lower row.
			ImageRenderer.drawRegion(g, frameImg, 0, 0, 25, 15, 0, tx - 19, ty - 8, 0);
			ImageRenderer.drawRegion(g, frameImg, 0, 0, 25, 15, ImageRenderer.TRANS_MIRROR, tx + tw - 6, ty - 8, 0);
			ImageRenderer.drawRegion(g, frameImg, 0, 15, 25, 15, 0, tx - 19, ty + 7, 0);
			ImageRenderer.drawRegion(g, frameImg, 0, 15, 25, 15, ImageRenderer.TRANS_MIRROR, tx + tw - 6, ty + 7, 0);
			// Draws the title twice with a small offset, each time with the tab text and shadow
			// colours.
			drawAlignedText(g, tabTitle, left + (outerWidth >> 1), top + 5, 6, Theme.tabTextColor[Theme.themeIndex],
					Theme.tabShadowColor[Theme.themeIndex], 17);
			drawAlignedText(g, tabTitle, left + (outerWidth >> 1) + 2, top + 6, 4,
					Theme.tabTextColor[Theme.themeIndex], Theme.tabShadowColor[Theme.themeIndex], 17);
		}
		// Clips the children to the content rectangle. A fullscreen form without a tab starts 10
		// pixels lower.
		if (tabTitle == null) {
			if (isFullScreen()) {
				g.setClip(x, innerY + 10, ww, wh - 3);
			} else {
				g.setClip(x, innerY, ww, wh - 3);
			}
		} else {
			g.setClip(left, top, outerWidth, outerHeight);
			if (isFullScreen()) {
				g.clipRect(x, innerY + 2, ww, wh - h - 12);
				// Starts the children 3 pixels (fullscreen) or 5 pixels lower inside the tabbed
				// content area.
				metrics.rangeStart += 3;
			} else {
				if (leftSoftkey == null && rightSoftkey == null && statusText == null) {
					g.clipRect(x, innerY + 3, ww, wh - h - 6);
				} else {
					g.clipRect(x, innerY + 2, ww, wh - h - 6 - TextMetrics.lineHeight);
				}
				metrics.rangeStart += 5;
			}
		}
		// Children add to rangeLength while rangeStart advances past them. After the loop,
		// rangeStart plus rangeLength gives the end of the content.
		metrics.rangeLength = 0;
		for (int i = 0; i < getChildCount(); i++) {
			metrics = getChild(i).layoutContent(g, metrics);
		}
		g.setColor(0x000002);
		// When a menu listener is set, fills the side panel rectangle (if it has height) and then
		// notifies the listener after the children have been drawn.
		if (menu != null) {
			if (clipHeight != 0) {
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.setColor(0x3E3A34);
				g.fillRect(clipX, clipY, clipWidth + 1, clipHeight);
			}
			menu.onSceneChanged(this);
		}
		// Hints may extend outside the form, so the clip is reset to the whole screen.
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		String hint;
		// A hint shows between 1 and 6 seconds after an item got focus, or at any time for an
		// item marked "isa" while no overlay is open.
		if (focusItem != null && (hint = focusItem.hint) != null
				&& (!focusItem.alwaysShowHint && BaseCanvas.frameTime - focusTime > 1000
						&& BaseCanvas.frameTime - focusTime < 6000
						|| (focusItem.alwaysShowHint && overlay == null))) {
			int hx = 0;
			int hy = 0;
			int hintW = (BaseCanvas.screenWidth >> 1) - 10;
			int hintH = measureHeight(hint, hintW);
			// A hint that fits on one line in cjkCharWidth-wide characters gets a box just wide
			// enough for it. With cjkCharWidth 12 on a 240-pixel screen, hintW starts at 110; a
			// 5-character hint needs 60, so the box becomes 65 wide and one line tall.
			if (focusItem.hint.length() * TextMetrics.cjkCharWidth < hintW) {
				hintW = focusItem.hint.length() * TextMetrics.cjkCharWidth + 5;
				hintH = TextMetrics.lineHeight + 2;
			}
			hx = focusItem.left + TextMetrics.cjkCharWidth;
			hy = focusItem.top - hintH;
			// For an item in the right half of the screen, the hint is placed to the left of the
			// item instead.
			if (focusItem.left > BaseCanvas.screenWidth >> 1) {
				hx = focusItem.left - hintW + TextMetrics.cjkCharWidth;
			}
			if (hintW / TextMetrics.cjkCharWidth * TextMetrics.cjkCharWidth < hintW
					&& focusItem.left > BaseCanvas.screenWidth >> 1) {
				hx = focusItem.left - (hintW / TextMetrics.cjkCharWidth * TextMetrics.cjkCharWidth);
			}
			// Keeps the hint 2 pixels inside the right edge of the screen.
			if (hx + hintW > BaseCanvas.screenWidth) {
				hx = BaseCanvas.screenWidth - hintW - 2;
			}
			if (focusItem.hint.length() == 1) {
				hintW = (TextMetrics.cjkCharWidth << 1) - 5;
			}
			// A hint that would start above the content area is placed below the item instead.
			if (hy < this.innerY) {
				hy = focusItem.top + TextMetrics.lineHeight;
			}
			g.setColor(Theme.hintBorderColor[Theme.themeIndex]);
			fillTiledRect(g, hx, hy, hintW, hintH, Theme.panelColor[Theme.themeIndex]);
			drawWrappedText(g, focusItem.hint, hx + 1, hy + 1, Theme.hintTextColor[Theme.themeIndex], hintW);
			g.drawRect(hx, hy, hintW, hintH);
		}
		// The first paint has no earlier scroll, so it uses the current one.
		if (prevScrollY == -32768)
			prevScrollY = scrollY;
		// Measures the content's extent against the scroll of the previous paint, since the
		// children were laid out from that position.
		contentHeight = (metrics.rangeStart + metrics.rangeLength) - prevScrollY;
		prevScrollY = scrollY;
		if (contentHeight > innerHeight) {
			int sy = innerY + 2;
			int sh = innerHeight - 4;
			g.setColor(Theme.scrollbarColor[Theme.themeIndex]);
			// The thumb's size and offset are proportional to the part of the content that is
			// visible. With sh 196 and contentHeight 392, thumbLength is 196*196/392+2 = 100.
			thumbY = ((sy - scrollY) * sh) / contentHeight;
			thumbLength = ((sh * sh) / contentHeight) + 2;
			g.fillRect((left + outerWidth) - 6, sy + 1 + (thumbLength >> 1) - 12, 2, sh - thumbLength + 12);
			ImageManager mgr = ImageManager.getInstance();
			mgr.drawIcon(g, ImageManager.UI_IMAGE, Theme.iconIds[10][Theme.themeIndex], (left + outerWidth) - 6 - 1,
					sy + 1 + (thumbLength >> 1) - 15, 0, 0, 0);
			mgr.drawIcon(g, ImageManager.UI_IMAGE, Theme.iconIds[10][Theme.themeIndex], (left + outerWidth) - 6 - 1,
					sy + 1 + sh - (thumbLength >> 1), ImageRenderer.TRANS_ROT_2, 0, 0);
			mgr.drawIcon(g, ImageManager.UI_IMAGE, Theme.iconIds[9][Theme.themeIndex], (left + outerWidth) - 6 - 2,
					sy + thumbY - 13 + (thumbLength >> 1), ImageRenderer.TRANS_ROT_2, 0, 0);
		}
		// The top-right corner buttons are drawn on every paint. Button 14 is used for fullscreen
		// forms and 15 for the others.
		BaseCanvas.drawButton(g, 0, BaseCanvas.screenWidth - 34, 34, 0, true, 3);
		if (isFullScreen()) {
			BaseCanvas.drawButton(g, 14, BaseCanvas.screenWidth - 34, 34, 0, true, 3);
		} else {
			BaseCanvas.drawButton(g, 15, BaseCanvas.screenWidth - 34, 34, 0, true, 3);
		}
		// Stores where this paint started the content, for handleKeys and the next paint.
		lastPaintY = metrics.rangeStart;
		return metrics;
	}

	/**
	 * Sets the left and right soft key labels displayed at the bottom of the form.
	 *
	 * @param left  the left soft key label, or null for none
	 * @param right the right soft key label, or null for none
	 */
	public final void setSoftKeys(String left, String right) {
		// An empty string counts as no label. layout reserves the bottom row only when it runs, so
		// changing labels here does not resize the content area until layout runs again.
		if (left != null && !left.equals("")) {
			leftSoftkey = left;
		} else {
			leftSoftkey = null;
		}
		if (right != null && !right.equals("")) {
			rightSoftkey = right;
		} else {
			rightSoftkey = null;
		}
	}

	/**
	 * Sets the status bar text displayed at the bottom of the form.
	 *
	 * @param status the status text, or null to clear
	 */
	public final void setStatus(String status) {
		if (status != null && !status.equals("")) {
			statusText = status;
		} else {
			statusText = null;
		}
	}

	/**
	 * True once an "up" tag has been parsed.
	 */
	public final boolean hasSidePanel() {
		return upDefined;
	}

	public final void setMenu(SceneListener menu) {
		this.menu = menu;
	}

	/**
	 * Executes a script command string against this form's script engine, ignoring
	 * any failure.
	 *
	 * @param what the script command to execute
	 */
	public final void execute(String what) {
		try {
			getScript().execute(what);
		} catch (Exception e) {
		}
	}

	/**
	 * Searches this form's direct children for one with the given name.
	 *
	 * @param name the form name to look for (case-sensitive)
	 * @return the matching child Form, or null if not found
	 */
	public final Form findChild(String name) {
		for (int i = 0; i < childForms.size(); i++) {
			Form child;
			if ((child = (Form) childForms.elementAt(i)).name == null || !child.name.equals(name))
				continue;
			return child;
		}
		return null;
	}

	/**
	 * Routes keys to the overlay if there is one. Otherwise it gives focus to the first selectable
	 * widget if none has it, then acts on a direction key, the confirm key or a hotkey, in that
	 * order.
	 */
	public final void handleKeys() {
		if (overlay != null) {
			overlay.handleKeys();
			return;
		}
		Vector sc;
		if (focusItem == null && (sc = collectSelectable(this, null)).size() > 0) {
			focusItem = (Widget) sc.firstElement();
			focusTime = BaseCanvas.frameTime;
		}
		if (host.hasAnyKey()) {
			// Key 17 is ignored completely while flag 64 is set.
			if (host.wasKeyPressed((byte) 17) && hasFlag((byte) 64)) {
				return;
			}
			Vector sc2 = collectSelectable(this, null);
			// contentBottom is the bottom of the content relative to the current scroll position. It is
			// compared against innerHeight to tell whether anything lies below the visible area.
			int contentBottom = lastPaintY + paintState.rangeLength - scrollY;
			int direction = -1;
			// Keys 10 to 13 give directions 0 to 3. While flags is positive, bits 1, 2, 4 and 8
			// block them in turn.
			if (host.wasKeyPressed((byte) 10)) {
				if (flags <= 0 || !hasFlag((byte) 1)) {
					direction = 0;
				}
			} else if (host.wasKeyPressed((byte) 11)) {
				if (flags <= 0 || !hasFlag((byte) 2)) {
					direction = 1;
				}
			} else if (host.wasKeyPressed((byte) 12)) {
				if (flags <= 0 || !hasFlag((byte) 4)) {
					direction = 2;
				}
			} else if (host.wasKeyPressed((byte) 13)) {
				if (flags <= 0 || !hasFlag((byte) 8)) {
					direction = 3;
				}
			}
			// Directions 1 and 3 move forward through the selectable list.
			if (direction == 1 || direction == 3) {
				int idx;
				// idx is the position after the focused widget. If focus is not in the list,
				// indexOf returns -1 and idx becomes 0.
				if ((idx = sc2.indexOf(focusItem) + 1) < sc2.size()) {
					Widget target = null;
					if (focusItem != null) {
						// The focused widget may choose the next target itself. A null result
						// falls back to searching the list.
						target = focusItem.handleEvent(focusItem, (byte) direction);
					}
					// Evaluates to false only when focus is an inline MenuElement whose index
					// differs from its tab bar's selected index.
					boolean isInlineFocus = (focusItem instanceof MenuElement && ((MenuElement) focusItem).inline)
							&& ((MenuElement) focusItem).index != ((MenuElement) focusItem).tabBar
									.getSelectedIndex() ? false : true;
					if (target == null && isInlineFocus) {
						// For direction 1, takes the first later visible widget on a different row
						// from the focused one.
						for (int i = idx; i < sc2.size(); i++) {
							Widget m = (Widget) sc2.elementAt(i);
							if (direction == 1 && m.visible && m.top != focusItem.top) {
								target = m;
								break;
							}
						}
					}
					// An inline element with nowhere to go scrolls down one line instead, and
					// stops when the content bottom reaches the view bottom.
					if (isInlineFocus && focusItem instanceof MenuElement && ((MenuElement) focusItem).inline
							&& target == null && direction == 1) {
						scrollY -= TextMetrics.lineHeight;
						if (lastPaintY - TextMetrics.lineHeight + paintState.rangeLength <= innerY
								+ innerHeight) {
							// Aligns the content bottom with the view bottom. For innerY 20,
							// innerHeight 200 and contentBottom 260, scrollY becomes 20-60 = -40.
							scrollY = innerY - (contentBottom - innerHeight);
						}
					} else {
						if (target == null) {
							// Takes the next visible widget, wrapping to index 0 after the last
							// one.
							while (idx < sc2.size()) {
								target = (Widget) sc2.elementAt(idx);
								if (target.visible) {
									break;
								}
								if (idx == sc2.size() - 1) {
									idx = 0;
									continue;
								}
								idx++;
							}
						}
						// Focus moves only when the target's top plus the last paint's open line
						// (paintState.rangeLength) is inside the visible range. Otherwise the view
						// scrolls by one line and focus stays put.
						if (target.top + paintState.rangeLength <= innerY + innerHeight) {
							focusItem = target;
							focusTime = BaseCanvas.frameTime;
							if (focusItem != null && focusItem instanceof MenuElement
									&& ((MenuElement) focusItem).inline
									&& focusItem.top + paintState.rangeLength <= innerY
											+ innerHeight) {
								// An inline menu element that fits in the view resets scrolling to
								// the top.
								scrollY = innerY;
							}
						} else {
							scrollY -= TextMetrics.lineHeight;
							if (lastPaintY - TextMetrics.lineHeight + paintState.rangeLength <= innerY
									+ innerHeight) {
								scrollY = innerY - (contentBottom - innerHeight);
							}
						}
					}
				} else if (scrollY != innerY - (contentBottom - innerHeight) && contentBottom >= innerHeight) {
					scrollY -= TextMetrics.lineHeight;
					if (lastPaintY - TextMetrics.lineHeight + paintState.rangeLength <= innerY + innerHeight) {
						if (focusItem != null && focusItem instanceof MenuElement
								&& ((MenuElement) focusItem).inline
								&& focusItem.top + paintState.rangeLength <= innerY + innerHeight) {
							scrollY = innerY;
						} else {
							scrollY = innerY - (contentBottom - innerHeight);
						}
					}
				} else {
					// Scrolled all the way down on the last widget: focus wraps to the first
					// visible widget and the view returns to the top.
					if (sc2.size() > 0) {
						for (int i = 0; i < sc2.size(); i++) {
							focusItem = (Widget) sc2.elementAt(i);
							if (focusItem.visible) {
								break;
							}
						}
						focusTime = BaseCanvas.frameTime;
						scrollY = innerY;
					}
				}
				// Content shorter than the view always stays pinned to the top.
				if (contentBottom < innerHeight) {
					scrollY = innerY;
				}
				// An inline menu element in view also gets the key, so it can act on it itself.
				if (focusItem != null && focusItem instanceof MenuElement && ((MenuElement) focusItem).inline
						&& focusItem.top + paintState.rangeLength <= innerY + innerHeight) {
					focusItem.handleKeys();
				}
				return;
			} else if (direction == 0 || (!(focusItem instanceof Choice)
					|| focusItem instanceof Choice && ((Choice) focusItem).code == 99) && direction == 2) {
				int idx;
				if ((idx = sc2.indexOf(focusItem) - 1) >= 0) {
					Widget target = null;
					if (focusItem != null) {
						target = focusItem.handleEvent(focusItem, (byte) direction);
						// When moving from a widget that is not an inline element onto one that
						// is, focus goes to the shared TabBar.activeMenu instead.
						if (TabBar.activeMenu != null && target instanceof MenuElement
								&& ((MenuElement) target).inline && !(focusItem instanceof MenuElement
										&& ((MenuElement) focusItem).inline)) {
							target = TabBar.activeMenu;
						}
					}
					if (target == null) {
						// For direction 0, looks for the nearest earlier visible widget on a
						// different row.
						for (int i = idx; i > 0; i--) {
							Widget m = (Widget) sc2.elementAt(i);
							if (direction == 0 && m.visible && m.top != focusItem.top) {
								target = m;
								break;
							}
						}
					}
					if (target == null) {
						// Searches backward for a visible widget, wrapping to the end of the list
						// after index 0.
						while (idx >= 0) {
							target = (Widget) sc2.elementAt(idx);
							if (target.visible) {
								break;
							}
							if (idx == 0) {
								idx = sc2.size() - 1;
								continue;
							}
							idx--;
						}
					}
					// Focus moves only if the target is not above the content area. Otherwise the
					// view scrolls up one line, capped at innerY.
					if (target.top >= innerY) {
						focusItem = target;
						focusTime = BaseCanvas.frameTime;
					} else {
						scrollY += TextMetrics.lineHeight;
						if (scrollY > innerY) {
							scrollY = innerY;
						}
					}
				} else {
					// Focus is on the first widget. At the top of the scroll, focus wraps to the
					// last visible widget and the view jumps to the bottom, unless an inline
					// element already fits. Otherwise the view scrolls up one line.
					if (scrollY == innerY) {
						if (sc2.size() > 0) {
							for (int i = sc2.size() - 1; i >= 0; i--) {
								focusItem = (Widget) sc2.elementAt(i);
								if (focusItem.visible) {
									break;
								}
							}
							focusTime = BaseCanvas.frameTime;
							if (focusItem != null && focusItem instanceof MenuElement
									&& ((MenuElement) focusItem).inline && focusItem.top >= innerY
									&& focusItem.top
											+ paintState.rangeLength <= innerY + innerHeight) {
								scrollY = innerY;
							} else {
								scrollY = innerY - (contentBottom - innerHeight);
							}
						}
					} else {
						scrollY += TextMetrics.lineHeight;
						if (scrollY > innerY) {
							scrollY = innerY;
						}
					}
				}
				if (contentBottom < innerHeight) {
					scrollY = innerY;
				}
				if (focusItem != null && focusItem instanceof MenuElement && ((MenuElement) focusItem).inline
						&& focusItem.top + paintState.rangeLength <= innerY + innerHeight) {
					focusItem.handleKeys();
				}
				return;
			} else {
				// Key 18 confirms the form only while pendingUnlock is zero. resetKeys stops the
				// same press from being handled again.
				if (host.wasKeyPressed((byte) 18) && pendingUnlock == 0) {
					confirm();
					host.resetKeys();
					return;
				}
				if (focusItem == null) {
					return;
				}
				int keyCode;
				// Hotkeys are scanned when a key bit is set and focus is not a Choice (or is a
				// Choice with code 116). Key 16 is scanned regardless of focus.
				if ((keyCode = host.getFirstKeyBit()) != -1
						&& (!(focusItem instanceof Choice)
								|| focusItem instanceof Choice && ((Choice) focusItem).code == 116)
						|| keyCode == 16) {
					for (int i = 0; i < sc2.size(); i++) {
						Widget m;
						if ((m = (Widget) sc2.elementAt(i)) instanceof MenuElement) {
							MenuElement mc = (MenuElement) m;
							for (int j = 0; j < mc.hotkeyCount; j++) {
								// A hotkey character matches its digit key because digits '0' to
								// '9' minus '0' give 0 to 9. Hotkey '*' is tied to key 15 and
								// hotkey '#' to key 16. A match also scrolls the item into view.
								if (mc.hotkeys[j] - '0' == keyCode
										|| (mc.hotkeys[j] == '*' && keyCode == 15)
										|| (mc.hotkeys[j] == '#' && keyCode == 16)) {
									focusItem = (mc);
									mc.activate();
									if (mc.top < innerY) {
										scrollY += innerY - mc.top;
									}
									if (mc.top > innerY + innerHeight) {
										scrollY -= (mc.top - (innerY + innerHeight)) + TextMetrics.lineHeight;
									}
									host.resetKeys();
								}
							}
						}
					}
				}
				// The focused widget gets the remaining keys only while its top lies within the
				// view.
				if (focusItem != null && (focusItem.top >= innerY)
						&& focusItem.top <= innerY + innerHeight) {
					focusItem.handleKeys();
				}
				return;
			}
		}
	}

	/**
	 * Forwards to the overlay if there is one. Otherwise hoverItem becomes the last selectable
	 * widget under the point, because later matches overwrite earlier ones.
	 */
	public final void onPointerDown(int x, int y) {
		pressed = true;
		this.pressX = x;
		this.pressY = y;
		if (overlay != null) {
			overlay.onPointerDown(x, y);
			return;
		}
		hoverItem = null;
		Vector sc = collectSelectable(this, null);
		for (int i = 0; i < sc.size(); i++) {
			Widget w = (Widget) sc.elementAt(i);
			if (w.containsPoint(x, y)) {
				hoverItem = w;
			}
		}
		// A tap on the lower soft key area is turned into a key press
		if (softKeyAt(x, y) == 0) {
			host.keyPressed(host.getKeyCode(8));
			host.selectedRegion = 14;
			host.softKeyHit = true;
		}
	}

	/**
	 * A release closer than 26 pixels to the press counts as a tap. It confirms through the
	 * top-right corner, dismisses a highlighted form tapped outside, or moves focus to the tapped
	 * widget and passes the tap on to it.
	 */
	public final void onPointerUp(int x, int y) {
		if (!interactive)
			return;
		if (overlay != null) {
			overlay.onPointerUp(x, y);
			return;
		}
		// A drag that moved more than 25 pixels on either axis ends here without acting as a tap.
		if (dragging) {
			// Cancel tap if dragged beyond threshold
			if (Math.abs(pressX - x) > 25 || Math.abs(pressY - y) > 25) {
				dragging = false;
				pressX = -1;
				pressY = -1;
				if (thumbY != -1) {
					dragStartY = -1;
				}
				return;
			}
		}
		pressX = -1;
		pressY = -1;
		if (thumbY != -1) {
			dragStartY = -1;
		}
		Vector sc = collectSelectable(this, null);
		if (focusItem == null && sc.size() > 0) {
			focusItem = (Widget) sc.firstElement();
			if (focusItem instanceof MenuElement) {
				focusTime = BaseCanvas.frameTime;
			}
		}
		// softKeyAt returns 1 for the top-right corner or the right soft key, and that confirms
		// the form.
		if (softKeyAt(x, y) == 1) {
			confirm();
		} else {
			Widget target = null;
			// When widgets overlap, the last one in the list that contains the point wins.
			for (int i = 0; i < sc.size(); i++) {
				Widget w;
				if ((w = (Widget) sc.elementAt(i)).containsPoint(x, y)) {
					target = w;
					if (w instanceof MenuElement) {
						focusTime = BaseCanvas.frameTime;
					}
				}
			}
			if (target == null && highlighted && focusItem != null && focusItem.visible
					&& (x < left || x > left + outerWidth || y < top || y > top + outerHeight)) {
				highlighted = false;
				confirm();
			}
			if (target != null) {
				focusItem = target;
			}
			// target equals focusItem here only if a widget was hit, so a tap on empty space does
			// not reach the focused widget.
			if (target == focusItem && focusItem != null && focusItem.visible) {
				focusItem.onPointerDown(x, y);
			}
			if (thumbY != -1) {
				dragStartY = -1;
			}
		}
		pressed = false;
		hoverItem = null;
		host.selectedRegion = -1;
	}

	/**
	 * Forwards to the overlay if there is one. Otherwise it scrolls by the pointer's vertical
	 * movement and updates hoverItem under the pointer.
	 */
	public final void onPointerDrag(int x, int y) {
		if (overlay != null) {
			overlay.onPointerDrag(x, y);
			return;
		}
		dragging = true;
		if (contentHeight > innerHeight) {
			// The first drag event only sets the anchor point, so it scrolls by zero.
			if (dragStartY == -1) {
				dragStartY = y;
			}
			// Scrolling follows the pointer delta and is clamped to the content. For example,
			// innerY 20, innerHeight 200 and contentHeight 400 allow scrollY down to 20-200 =
			// -180.
			scrollY += y - dragStartY;
			if (scrollY + contentHeight < innerY + innerHeight) {
				scrollY = innerY - (contentHeight - innerHeight);
			} else if (scrollY > innerY) {
				scrollY = innerY;
			}
			// Keeps the next paint's contentHeight measured from the scrolled position.
			prevScrollY = scrollY;
			// Moves the anchor each step, so scrolling follows the change since the last event
			// rather than since the press.
			dragStartY = y;
		}
		hoverItem = null;
		Vector sc = collectSelectable(this, null);
		for (int i = 0; i < sc.size(); i++) {
			Widget w = (Widget) sc.elementAt(i);
			if (w.containsPoint(x, y)) {
				hoverItem = w;
			}
		}
	}

	/**
	 * Returns 1 for the top-right 70x60 corner or the right soft key label, 0 for the bottom-right
	 * 70x70 corner or the left label, and -1 otherwise. On a 240x320 screen, x 171 to 239 with y 1
	 * to 59 gives 1. Fullscreen forms check only the corners.
	 */
	private byte softKeyAt(int x, int y) {
		if (x > BaseCanvas.screenWidth - 70 && x < BaseCanvas.screenWidth && y > 0 && y < 60) {
			return 1;
		} else if (x > BaseCanvas.screenWidth - 70 && x < BaseCanvas.screenWidth && y > BaseCanvas.screenHeight - 70
				&& y < BaseCanvas.screenHeight) {
			return 0;
		} else if (isFullScreen()) {
		} else if (tabTitle == null) {
			if (leftSoftkey != null && x > left + 5 && x < left + 50 && y < top + outerHeight
					&& y > (top + outerHeight) - TextMetrics.lineHeight) {
				return 0;
			} else if (rightSoftkey != null && x > left + outerWidth - 50 && x < left + outerWidth - 5 && y < top + outerHeight
					&& y > (top + outerHeight) - TextMetrics.lineHeight) {
				return 1;
			}
		} else if (leftSoftkey != null && x > left + 5 && x < left + 50
				&& y < ((top + outerHeight) + TextMetrics.lineHeight) - 15 && y > (top + outerHeight) - 17) {
			return 0;
		} else if (rightSoftkey != null && x > left + outerWidth - 50 && x < left + outerWidth - 5
				&& y < ((top + outerHeight) + TextMetrics.lineHeight) - 15 && y > (top + outerHeight) - 17) {
			return 1;
		}
		return -1;
	}

	/**
	 * Clearing hasAction stops the run script. The close script runs after focus is cleared, and
	 * the timeout timer is reset for the next time the form is shown.
	 */
	public final void close() {
		focusItem = null;
		hasAction = false;
		if (closeScript != null) {
			getScript().execute(closeScript);
		}
		timerStart = 0;
	}

	/**
	 * True when every bit of flag is already set in flags. With flags 5, flag 4 gives 5|4 = 5, so
	 * true; flag 2 gives 7, so false.
	 */
	private boolean hasFlag(byte flag) {
		if ((flags | flag) == flags) {
			return true;
		}
		return false;
	}

	/**
	 * Reads attributes, sizes and places the form, then consumes nested tags up to this form's
	 * matching end tag, and finally lays the form out. tagDepth records the depth at which that
	 * end tag is expected.
	 */
	public final void loadAttributes(TagReader r) {
		tagDepth = r.getDepth();
		int x = -32768;
		int y = -32768;
		boolean useCommandHandler = false;
		int n = r.getAttributeCount();
		for (int i = 0; i < n; i++) {
			// Each attribute is parsed in its own try, so a malformed value is printed and skipped
			// while the remaining attributes are still read.
			try {
				String name = r.getAttributeName(i);
				String value = r.getAttributeValue(i);
				if (name.equals("nm")) {
					this.name = value;
				} else if (name.equals("tl")) {
					tabTitle = value;
				} else if (name.equals("sk")) {
					// "sk" holds two labels separated by '@', left first.
					StringBuffer b = new StringBuffer(value);
					leftSoftkey = (MenuElement.readUntil(b, '@'));
					rightSoftkey = (MenuElement.readUntil(b, '@'));
				} else if (name.equals("status")) {
					statusText = value;
				} else if (name.equals("border")) {
					border = Integer.parseInt(value);
				} else if (name.equals("pic")) {
					if (value != null && !value.equals("")) {
						StringBuffer b = new StringBuffer(value);
						// The first '@' part of "pic" is skipped, the second is the picture id,
						// and a third part of "0" places the picture on the left.
						MenuElement.readUntil(b, '@');
						picId = Integer.parseInt(MenuElement.readUntil(b, '@'));
						if (MenuElement.readUntil(b, '@').equals("0")) {
							this.picRight = false;
						} else {
							this.picRight = true;
						}
					}
				} else if (name.equals("w")) {
					// A trailing '%' gives a share of the screen. For example, "50%" on a
					// 240-pixel screen gives 120.
					if (value.indexOf('%') >= 0) {
						String v = value.trim();
						outerWidth = (short) (Short.parseShort(v.substring(0, v.length() - 1)) * BaseCanvas.screenWidth
								/ 100);
					} else {
						outerWidth = Short.parseShort(value);
					}
				} else if (name.equals("h")) {
					if (value.indexOf('%') >= 0) {
						String v = value.trim();
						outerHeight = (short) (Short.parseShort(v.substring(0, v.length() - 1)) * BaseCanvas.screenHeight
								/ 100);
					} else {
						outerHeight = Short.parseShort(value);
					}
				} else if (name.equals("x")) {
					if (value.indexOf('%') >= 0) {
						String v = value.trim();
						x = Short.parseShort(v.substring(0, v.length() - 1)) * BaseCanvas.screenWidth / 100;
					} else {
						x = Short.parseShort(value);
					}
				} else if (name.equals("y")) {
					if (value.indexOf('%') >= 0) {
						String v = value.trim();
						y = Short.parseShort(v.substring(0, v.length() - 1)) * BaseCanvas.screenHeight / 100;
					} else {
						y = Short.parseShort(value);
					}
				} else if (name.equals("pl")) {
					placement = value;
				} else if (name.equals("run")) {
					runScript = value;
					hasAction = true;
				} else if (name.equals("draw")) {
					drawScript = value;
					hasAction = true;
				} else if (name.equals("ob")) {
					outputBuffer.append(value);
				} else if (name.equals("uncan")) {
					uncancellable = value.equals("true");
				} else if (name.equals("sl")) {
					useCommandHandler = true;
				} else if (name.equals("lc")) {
					timeoutSeconds = value;
				} else if (name.equals("ub")) {
					pendingUnlock = Integer.parseInt(value);
				} else if (name.equals("uk")) {
					// Repeated "uk" values accumulate because they are ORed together.
					flags |= Integer.parseInt(value);
				} else if (name.equals("type")) {
					kind = value;
				} else if (name.equals("open")) {
					openScript = value;
					pendingOpen = true;
				} else if (name.equals("close")) {
					closeScript = value;
				} else if (name.equals("bg")) {
					// Any "bg" value, whatever it is, turns the background off.
					drawBackground = false;
				} else if (name.equals("bgcolor")) {
					bgColor = Integer.parseInt(value, 16);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An "sm" form becomes a one-line strip 80% of the screen wide, near the top, and switches
		// off interactive for every form.
		if (kind != null && kind.equals("sm")) {
			x = (BaseCanvas.screenWidth * 10) / 100;
			y = 2;
			outerWidth = (short) ((BaseCanvas.screenWidth * 80) / 100);
			outerHeight = (short) (TextMetrics.lineHeight + 4);
			interactive = false;
		}
		// A missing size falls back to the screen size, so a form without "w" and "h" is
		// fullscreen.
		if (outerWidth == -32768) {
			outerWidth = (short) BaseCanvas.screenWidth;
		}
		if (outerHeight == -32768) {
			outerHeight = (short) BaseCanvas.screenHeight;
		}
		// Scale the markup's sizes to screen pixels
		if (outerWidth != BaseCanvas.screenWidth) {
			// For example, a width of 100 becomes 28 + 72*24/12 + 7 = 179. A height of 60 gives
			// rows = 58/14 = 4 and becomes 6 + 8 + 48*39/12 + 10 = 180.
			outerWidth = (short) (28 + (outerWidth - 8 - 2 - 18) * 24 / 12 + 7);
		}
		if (outerHeight != BaseCanvas.screenHeight) {
			int rows = (outerHeight - 2 - 2 + 2) / 14;
			outerHeight = (short) (6 + (rows << 1) + (outerHeight - 2 - 2 - (rows << 1)) * 39 / 12 + 10);
		}
		// A missing position centres the form on the screen.
		if (x == -32768) {
			x = (short) (BaseCanvas.screenWidth - this.outerWidth >> 1);
		}
		if (y == -32768) {
			y = (short) (BaseCanvas.screenHeight - this.outerHeight >> 1);
		}
		if (placement != null) {
			if (placement.equals("ld")) {
				x = 2;
				y = (short) (BaseCanvas.screenHeight - outerHeight - 2);
			}
		}
		// A form that would run off the screen is shrunk to the screen size minus 4 and placed 2
		// pixels from the edge.
		if (!isFullScreen()) {
			if (x + outerWidth > BaseCanvas.screenWidth) {
				outerWidth = (short) (BaseCanvas.screenWidth - 4);
				x = 2;
			}
			if (y + outerHeight > BaseCanvas.screenHeight) {
				outerHeight = (short) (BaseCanvas.screenHeight - 4);
				y = 2;
			}
		}
		// Flag 16 docks the form 2 pixels above the bottom of the screen and moves it 2 pixels
		// left.
		if (hasFlag((byte) 16)) {
			x -= 2;
			y = (short) (BaseCanvas.screenHeight - outerHeight - 2);
		}
		// Each nested form reads its own subtree, including its closing tag, so this loop resumes
		// after it. The loop ends only at the "form" end tag at this form's depth.
		do {
			r.next();
			String tag = r.getName();
			addText(r);
			if (r.getEventType() == XmlPullParser.START_TAG) {
				if (tag.equals("form")) {
					Form sc = new Form(host, listener);
					childForms.addElement(sc);
					sc.loadAttributes(r);
				} else if (tag.equals("up")) {
					upDefined = true;
					String w;
					if ((w = r.getAttributeValue(null, "w")) != null) {
						clipWidth = Short.parseShort(w);
					}
					String h;
					if ((h = r.getAttributeValue(null, "h")) != null) {
						clipHeight = Short.parseShort(h);
					}
					String t;
					if ((t = r.getAttributeValue(null, "t")) != null) {
						// Only the first character of "t" is kept. layout uses it to choose the
						// side of the side panel.
						layoutMode = (byte) t.charAt(0);
					}
					skipUntilTag(r, tag);
				} else if (tag.equals("s")) {
					// The text inside "s" becomes this form's script. With "sl" set, the
					// CommandHandler is added before the Callback.
					r.next();
					String text = r.getText();
					script = new ArgList();
					script.parse(text);
					if (useCommandHandler) {
						script.add(new CommandHandler(GameCanvas.instance));
					}
					script.add(new Callback(this));
					skipUntilTag(r, tag);
				} else {
					addTag(r);
				}
				// XmlPullParser.require throws unless the parser now sits on the end tag of the
				// same name.
				r.require(XmlPullParser.END_TAG, null, tag);
			}
			if (r.getEventType() == XmlPullParser.END_TAG && r.getName().equals("form")) {
				if (tagDepth == r.getDepth()) {
					break;
				}
			}
		} while (true);
		// Runs layout only after the attributes and the side panel are known, because both change
		// the inner rectangle.
		layout(x, y);
	}

	/**
	 * Walks up the overlay chain until a fullscreen form or the last one is
	 * reached; always reports false.
	 *
	 * @return false
	 */
	public final boolean isTopmost() {
		for (Form f = this; !f.isFullScreen(); f = f.overlay) {
			if (f.overlay == null) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the last form in this form's overlay chain.
	 *
	 * @return the topmost form of the chain
	 */
	public final Form getTopForm() {
		Form s;
		for (s = this; s.overlay != null; s = s.overlay) {
		}
		return s;
	}

	public final Modifier getOwner() {
		return owner;
	}

	/**
	 * Runs the output script if one is set; unless its second part is "0", closes
	 * the form and removes it from its owner.
	 */
	public final void confirm() {
		StringBuffer b;
		if ((b = new StringBuffer(outputBuffer.toString())).length() != 0) {
			String mr = MenuElement.readUntil(b, ':');
			getScript().execute(mr);
			// For example, an output buffer of "cmd:0" executes "cmd" and then returns, leaving
			// the form open.
			if ("0".equals(MenuElement.readUntil(b, ':'))) {
				return;
			}
		}
		popForm();
	}

	/**
	 * Returns true if this form's size exactly matches the screen.
	 *
	 * @return true if the form is fullscreen
	 */
	public final boolean isFullScreen() {
		if (outerWidth == (short) BaseCanvas.screenWidth && outerHeight == BaseCanvas.screenHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if any form further along the overlay chain is fullscreen, or
	 * the last form of the chain is.
	 *
	 * @return true if this form is covered by a fullscreen form
	 */
	public final boolean isCovered() {
		Form s;
		for (s = this; s.overlay != null; s = s.overlay) {
			if (s.overlay.isFullScreen()) {
				return true;
			}
		}
		return s.isFullScreen();
	}

	/**
	 * Returns the currently focused Widget (menu item or field), or null if none.
	 *
	 * @return the active focus item, or null
	 */
	public final Widget getFocusItem() {
		return focusItem;
	}

	/**
	 * Sets the static interactive flag, resets the session counter and marks the
	 * canvas as awaiting a reply when not interactive.
	 *
	 * @param e the interactive flag
	 */
	public static void setInteractive(boolean e) {
		interactive = e;
		blockedFrames = 0;
		BaseCanvas.setAwaitingReply(!e);
	}

	/**
	 * Walks along the overlay chain and returns the first form whose name matches.
	 *
	 * @param s the form name to look for
	 * @return the matching Form, or null
	 */
	public final Form findOverlay(String s) {
		// Starts with this form's overlay, so this form itself is never matched. A null name
		// argument fails at s.equals.
		Form e = this;
		Form r;
		while (true) {
			if ((r = e.overlay) == null) {
				return null;
			}
			if (s.equals(r.getName())) {
				return r;
			}
			e = r;
		}
	}

	/**
	 * Searches for a Form by name starting at the current scene of the canvas and
	 * recursively scanning its descendants and overlays.
	 *
	 * @param name the form name to find (case-insensitive)
	 * @return the matching Form, or null if not found
	 */
	public final Form findForm(String name) {
		if (host.getCurrentScene() != null) {
			return host.getCurrentScene().findDescendant(name);
		}
		return null;
	}

	/**
	 * Checks this form, then each child form in depth-first order (each child also walks its own
	 * overlays), then moves along this form's overlay chain. Names are compared without regard to
	 * case.
	 */
	private Form findDescendant(String name) {
		Form f = this;
		while (true) {
			if (f.name != null && f.name.toLowerCase().equals(name.toLowerCase())) {
				return f;
			}
			int n = f.childForms.size();
			for (int i = 0; i < n; i++) {
				Form found;
				if ((found = ((Form) f.childForms.elementAt(i)).findDescendant(name)) != null) {
					return found;
				}
			}
			if (f.overlay == null) {
				return null;
			}
			f = f.overlay;
		}
	}

	/**
	 * Derives the inner rectangle from the outer one by removing room for the tab strip, the soft
	 * key row and the side panel, plus fixed margins. For a windowed form without a tab or keys,
	 * at top 50 with outerHeight 100, innerY becomes 52 and innerHeight 100-2 = 98.
	 */
	public final void layout(int x, int y) {
		laidOut = false; // not drawn since this layout
		left = (short) x;
		top = (short) y;
		innerX = left;
		innerWidth = outerWidth;
		innerY = top;
		innerHeight = outerHeight;
		byte h = TextMetrics.lineHeight;
		if (this.isFullScreen()) {
			if (tabTitle != null) {
				innerY += h + 6;
				innerHeight -= (h + 6);
			}
			// Fullscreen forms reserve room at the bottom
			innerHeight -= 17;
		} else {
			if (tabTitle != null) {
				innerY += h + 6;
				innerHeight -= (h + 6);
			} else {
				innerY += 2;
			}
		}
		if (leftSoftkey != null || rightSoftkey != null || statusText != null) {
			innerHeight -= 6 + TextMetrics.lineHeight;
		}
		// The side panel takes clipWidth from the right or left, or clipHeight from the top or
		// bottom of the inner area. Any other mode leaves the area whole.
		switch (layoutMode) {
			case 'r': {
				innerWidth -= clipWidth;
				clipX = (short) (innerX + innerWidth);
				clipY = innerY;
				clipHeight = innerHeight;
				break;
			}
			case 'l': {
				clipX = innerX;
				innerX += clipWidth;
				innerWidth -= clipWidth;
				clipY = innerY;
				clipHeight = innerHeight;
				break;
			}
			case 't': {
				innerHeight -= clipHeight;
				clipY = innerY;
				innerY += clipHeight;
				clipX = innerX;
				clipWidth = (short) (outerWidth - 2);
				break;
			}
			case 'b': {
				innerHeight -= clipHeight;
				clipX = (short) (left + 2);
				clipY = (short) (innerY + innerHeight);
				clipWidth = (short) (outerWidth - 4);
			}
		}
		// Applies 8-pixel side margins and trims 2 more from the height. In the example above,
		// innerHeight ends at 96.
		innerX += 8;
		innerWidth -= 16;
		innerHeight -= 2;
		// Scrolling restarts at the top whenever the form is laid out.
		scrollY = innerY;
	}

	/**
	 * Makes parent this form's overlay and records this form as its owner. The overlay's open
	 * script is marked to run on the next frame, and the overlay's own overlay link is cleared. A
	 * null argument only clears this form's overlay.
	 */
	public final void apply(Form parent) {
		if (parent != null) {
			parent.owner = (this);
			parent.pendingOpen = true;
			if (parent.placement != null && !highlighted) {
				if (parent.placement.equals("fw") && focusItem != null) {
					// Place the overlay next to the focused widget, kept on screen
					int x = focusItem.left + 10;
					int y = focusItem.top + 10;
					int my = (BaseCanvas.screenHeight - 16 - 7) - (parent.outerHeight);
					short px = (short) ((x + parent.outerWidth > BaseCanvas.screenWidth) ? x - parent.outerWidth : x);
					short py = (short) (y < my ? y : my);
					if (px < 0) {
						px = 0;
					}
					if (py < 0) {
						py = 0;
					}
					parent.layout(px, py);
				}
			}
			parent.apply(null);
		}
		overlay = parent;
	}

	public final Form getOverlay() {
		return overlay;
	}

	public final void setOwner(Modifier o) {
		// A canvas owner also takes this form as its current scene.
		if (o != null && o instanceof BaseCanvas) {
			((BaseCanvas) o).currentScene = this;
		}
		this.owner = o;
	}

	/**
	 * Returns current interactive mode.
	 *
	 * @return true if the scene is in interactive mode
	 */
	public static boolean isInteractive() {
		return interactive;
	}

	/**
	 * Sets the currently focused widget.
	 *
	 * @param fi the widget to give focus to
	 */
	public final void setFocusItem(Widget fi) {
		focusItem = fi;
		// If Form hasn't been drawn yet, skip scroll update - layout will set it
		if (fi != null && laidOut) {
			// Adjust scrollY to keep focused item visible
			if (fi.top > 0 && fi.top < innerY) {
				scrollY += innerY - fi.top;
			}
			if (fi.top > innerY + innerHeight) {
				scrollY -= (fi.top - (innerY + innerHeight)) + TextMetrics.lineHeight;
			}
		}
	}

	/**
	 * A form without an "s" tag gets an empty script holding only the Callback, created the first
	 * time it is needed.
	 */
	public final ArgList getScript() {
		if (script == null) {
			script = new ArgList();
			script.parse(" ");
			script.add(new Callback(this));
		}
		return script;
	}

	public final void notifyListener(Widget item, String text) {
		if (listener != null) {
			listener.onEvent(item, text);
		}
	}

	/**
	 * Closes without running the output script, unlike confirm.
	 */
	public final void goBack() {
		popForm();
	}

	/**
	 * Reads owner and overlay before close runs. The owner's apply then takes this form's overlay,
	 * which removes this form from the chain. Finally this form drops its own owner and overlay
	 * links.
	 */
	private void popForm() {
		Modifier owner = this.owner;
		Form parent = this.overlay;
		close();
		TabBar.activeMenu = null; // Clear the shared focus reference
		if (owner != null) {
			owner.apply(parent);
			this.owner = null;
		}
		apply(null);
	}
}
