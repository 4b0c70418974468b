/*
 * Lays out child widgets and offers drawing calls relative to its own top-left corner.
 * layoutContent stores the Graphics, the renderer and the origin taken from metrics. It runs the
 * form's drawScript before the children and runScript after them. Each draw method does nothing
 * while the view is hidden or before a first layoutContent has set graphics. loadAttributes reads
 * colour, border, size and script settings from a "td" element, then its children.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import org.xmlpull.v1.XmlPullParser;

/** 可排版内容视图 */
public final class StyledView extends ComponentGroup {

	// 尺寸类型 0. 默认尺寸, 1. 相对尺寸, 2. 绝对尺寸
	byte sizeUnit = 0;
	// 宽度
	short width = -32768;
	// 高度
	private short height = -32768;
	// 内容绘图画笔
	private Graphics graphics;
	// 初始坐标
	private int originX;
	private int originY;
	// 文字格式
	private ImageRenderer renderer;
	// 绘制时执行的脚本
	private String runScript;

	// 边框风格
	public int borderStyle = 0;
	// 强调色
	public int accentColor = 0;

	public StyledView(Widget parent) {
		this.parent = parent;
	}

	/**
	 * graphics and renderer are stored even when the view is hidden, but the origin is then left
	 * from the last visible layout.
	 */
	public final TextMetrics layoutContent(Graphics g, TextMetrics metrics) {
		graphics = g;
		renderer = metrics.renderer;

		if (!visible) return metrics;

		short startY = metrics.rangeStart;
		originX = metrics.offsetX;
		originY = metrics.rangeStart;
		Form form;
		// drawScript also needs the form to have no overlay, while runScript below needs only
		// hasAction.
		if ((form = this.getForm()).drawScript != null && form.hasAction && form.getOverlay() == null) {
			form.execute(form.drawScript);
		}

		for (int i = 0; i < this.getChildCount(); ++i) {
			metrics = this.getChild(i).layoutContent(g, metrics);
		}

		if (this.runScript != null && form.hasAction) {
			form.execute(this.runScript);
		}

		// A set height, anything other than -32768, fixes how far metrics advance and replaces the
		// children's total. Otherwise metrics stay where the last child left them.
		if (this.height != -32768) {
			metrics.rangeStart = (short) (startY + this.height);
		}

		// Counted once for each visible view laid out, after its children.
		++metrics.rangeLength;
		return metrics;
	}

	public final void drawText(String text, int color, int x, int y, int anchor) {
		if (visible && graphics != null) {
			graphics.setColor(color);
			this.drawText(graphics, text, this.originX + x, this.originY + y, anchor);
		}
	}

	public final void fillRect(int color, int x, int y, int width, int height) {
		if (visible && graphics != null) {
			graphics.setColor(color);
			graphics.fillRect(this.originX + x, this.originY + y, width, height);
		}
	}

	/**
	 * Unlike the other draw methods, x and y are relative to the screen centre, not the origin,
	 * and the text is raised 63 pixels.
	 */
	public final void drawCenteredText(String text, int x, int y, int anchor, int mode) {
		if (visible && graphics != null) {
			renderer.drawText(
				graphics,
				text,
				x + (BaseCanvas.screenWidth >> 1),
				y + (BaseCanvas.screenHeight >> 1) - 63,
				anchor,
				mode);
			// Mode 0 also adds an effect at the same x but a y offset of -10 instead of -63,
			// converted through Sprite.fromScreenX and fromScreenY, before the effects are drawn.
			if (mode == 0) {
				ResourceLoader.addEffect(
					Sprite.fromScreenX(x + (BaseCanvas.screenWidth >> 1)),
					Sprite.fromScreenY(y + (BaseCanvas.screenHeight >> 1) - 10),
					-1L,
					12,
					null,
					false,
					-1);
			}

			ResourceLoader.draw(graphics);
		}
	}

	public final void drawBorder(int color, int x, int y, int width, int height) {
		if (visible && graphics != null) {
			this.fillTiledRect(this.graphics, this.originX + x, this.originY + y, width, height, color);
		}
	}

	public final void fillBox(int color, int x, int y, int width, int height) {
		if (visible && graphics != null) {
			graphics.setColor(color);
			graphics.fillRect(this.originX + x, this.originY + y, width, height);
		}
	}

	public final void drawImage(int imageId, int x, int y, int transform) {
		if (visible && graphics != null) {
			renderer.drawImage(graphics, imageId, this.originX + x, this.originY + y, transform, 0);
		}
	}

	/**
	 * Colours c and ac are hexadecimal. b accepts 1 or 2 and maps anything else to 0. A bad number
	 * anywhere except w propagates as NumberFormatException.
	 */
	public final void loadAttributes(TagReader reader) {
		this.tagDepth = reader.getDepth();
		this.loadName(reader);
		String attr = reader.getAttributeValue(null, "w");
		String colorAttr;
		if ((colorAttr = reader.getAttributeValue(null, "c")) != null && !"".equals(colorAttr)) {
			this.color = Integer.parseInt(colorAttr, 16);
		}

		String accentAttr;
		if ((accentAttr = reader.getAttributeValue(null, "ac")) != null && !"".equals(accentAttr)) {
			this.accentColor = Integer.parseInt(accentAttr, 16);
		}

		String runAttr;
		if ((runAttr = reader.getAttributeValue(null, "run")) != null && !"".equals(runAttr)) {
			this.runScript = runAttr;
		}

		String borderAttr;
		if ((borderAttr = reader.getAttributeValue(null, "b")) != null && !"".equals(borderAttr)) {
			switch (Integer.parseInt(borderAttr)) {
				case 1:
					this.borderStyle = 1;
					break;
				case 2:
					this.borderStyle = 2;
					break;
				default:
					this.borderStyle = 0;
			}
		}

		String trimmed;
		// A w containing % sets sizeUnit 1 and drops the last character, otherwise sizeUnit is 2.
		// Example: "50%" gives width 50 and "0%" gives 1. A parse failure resets sizeUnit to 0 but
		// leaves width unchanged.
		if (attr != null && (trimmed = attr.trim()).length() != 0) {
			try {
				if (trimmed.indexOf('%') >= 0) { // 百分比尺寸
					trimmed = trimmed.substring(0, trimmed.length() - 1);
					this.sizeUnit = 1;
				} else { // 绝对尺寸
					this.sizeUnit = 2;
				}

				int size = Integer.parseInt(trimmed);
				if (this.sizeUnit == 1) {
					if (size == 0) {
						this.width = 1;
					} else {
						this.width = (short) size;
					}
				} else {
					this.width = (short) size;
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.sizeUnit = 0;
			}
		}

		if ((attr = reader.getAttributeValue(null, "h")) != null && !"".equals(attr)) {
			this.height = Short.parseShort(attr);
		}

		// aw and ah are read after w and h, so they override them when present.
		if ((attr = reader.getAttributeValue(null, "aw")) != null && !"".equals(attr)) {
			this.width = Short.parseShort(attr);
		}

		if ((attr = reader.getAttributeValue(null, "ah")) != null && !"".equals(attr)) {
			this.height = Short.parseShort(attr);
		}

		// Reads children until the end tag "td" at this view's own depth, so a nested td closing
		// does not stop it.
		do {
			reader.next();
			String name = reader.getName();
			this.addText(reader);
			if (reader.getEventType() == XmlPullParser.START_TAG) {
				this.addTag(reader);
				reader.require(XmlPullParser.END_TAG, null, name);
			}
		} while (reader.getEventType() != XmlPullParser.END_TAG
			|| !reader.getName().equals("td")
			|| this.tagDepth != reader.getDepth());
	}
}
