/*
 * A form item that shows a value as a labelled bar and lets the player pick a new value from a
 * nested form or type one in. loadAttributes reads the tag, and layoutContent places and draws the
 * bar in the parent's flow. handleKeys and onPointerDown open the nested menu through Form.apply.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A value picker (tag "i"): nm, val (the value), m (the nested form listing the values), type
 * (its first character is code: 'c', the default, or 't'), alt (hint); the text is the label.
 * FIRE, the left soft key or a tap opens form m over this form; an "s:value" item there sets
 * label and choiceValue. A 't' choice is a text field instead. Every command of the form carries
 * ":nm=value".
 */
public final class Choice extends Widget {
	public String label;
	public String choiceValue;
	/**
	 * Only 't' changes behaviour, in handleKeys.
	 */
	public int code = 'c';
	private String menuName;

	public Choice(Widget parent) {
		this.parent = parent;
	}

	public final void loadAttributes(TagReader reader) {
		loadName(reader);
		choiceValue = reader.getAttributeValue(null, "val");
		menuName = reader.getAttributeValue(null, "m");
		hint = reader.getAttributeValue(null, "alt");
		String type = reader.getAttributeValue(null, "type");
		if (type != null && type.length() > 0)
			code = type.charAt(0);
		// The tag's text becomes the shown label; skipUntilTag then moves the reader past the
		// closing 'i'.
		label = reader.nextText();
		skipUntilTag(reader, "i");
	}

	public final boolean isSelectable() {
		return true;
	}

	/**
	 * Draws the label in a bar, on the next line when it does not fit; right and bottom keep the
	 * bar's size for the pointer test.
	 */
	public final TextMetrics layoutContent(Graphics g, TextMetrics metrics) {
		if (!visible)
			return metrics;
		// 16 pixels of padding, 8 on each side of the label.
		outerWidth = (short) (textWidth(label) + 16);
		outerHeight = (short) (TextMetrics.lineHeight + 4);
		// A bar that would cross the parent's inner right edge wraps: x returns to innerX and the
		// line moves down by the tallest item so far.
		if (metrics.offsetX + outerWidth > parent.innerX + parent.innerWidth) {
			metrics.offsetX = parent.innerX;
			metrics.rangeStart += metrics.rangeLength;
		}
		left = metrics.offsetX;
		top = metrics.rangeStart;
		// rangeLength keeps the height of the tallest item on the current line.
		if (metrics.rangeLength < outerHeight)
			metrics.rangeLength = outerHeight;
		// The last argument chooses the bar style: 0 when this choice has focus, 2 otherwise.
		ImageRenderer.drawHeaderBar(g, left, top, outerWidth, getForm().getFocusItem() == this ? 0 : 2);
		g.setColor(Theme.textColors[Theme.themeIndex]);
		drawText(g, label, left + 8, top + 2, 0);
		// Leaves a 3-pixel gap before the next item.
		metrics.offsetX += outerWidth + 3;
		return metrics;
	}

	public final boolean containsPoint(int x, int y) {
		return visible && x > left && y > top && x < left + outerWidth && y < top + outerHeight;
	}

	/**
	 * A 't' choice takes typed text: CLEAR (key 19) deletes the last character, key 9313 brings
	 * the text of the phone's input method, any other key its character.
	 */
	public final void handleKeys() {
		Form form = getForm();
		int key = form.host.getLastKeyCode();
		int bit = form.host.getFirstKeyBit();
		// Only keys with code 32 and up, or CLEAR, type into a 't' choice, and only when
		// wasKeyPressed reports the key's bit.
		if (code == 't' && (key >= 32 || bit == 19) && form.host.wasKeyPressed((byte) bit)) {
			// Math.max keeps an empty value empty instead of failing.
			if (bit == 19)
				choiceValue = choiceValue.substring(0, Math.max(0, choiceValue.length() - 1));
			else
				choiceValue += key == 9313 ? form.host.getInputProperty() : String.valueOf((char) key);
			label = choiceValue;
		} else if (form.host.wasKeyPressed((byte) 14) || form.host.wasKeyPressed((byte) 17)) {
			// The keys are cleared before the menu opens, and the open is done as a tap on the
			// bar's corner.
			form.host.resetKeys();
			onPointerDown(left, top);
		}
	}

	public final void onPointerDown(int x, int y) {
		Form form = getForm();
		// A missing menu form does nothing.
		Form menu = form.findChild(menuName);
		if (menu != null) {
			form.apply(menu);
			menu.hasAction = true;
		}
	}
}
