/*
 * Text widget that lays itself out in its parent's inner area and draws in one pass. A shared
 * TextMetrics acts as a cursor: offsetX is the current x, rangeStart the current line's y and
 * rangeLength the line height. The updated cursor is returned so that following nodes continue the
 * flow. A backtick in the text forces a line break. Attributes and text come from a TagReader: "c"
 * gives a hex color, "pl" chooses the layout mode, and the body text has its newlines turned into
 * spaces.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * 用来静态显示文字的
 */
public final class TextNode extends Widget {
    /**
     * Starts as the current theme's text color and is replaced by the "c" attribute.
     */
    private int color;
    /**
     * 1 means "pl" was "min" and is drawn centred. 2 comes from "s" but is drawn the same as 0
     * here, since only 1 is tested.
     */
    private byte layoutMode;

    public TextNode(Widget p) {
        this.color = Theme.textColors[Theme.themeIndex];
        layoutMode = 0;
        parent = p;
    }

    public final TextMetrics layoutContent(Graphics g, TextMetrics metrics) {
        // 有文字时才排版
        if (!"".equals(title) && title != null) {
            // Nothing is placed or drawn for a null or empty title, and the metrics come back
            // unchanged.
            innerX = left = parent.innerX;
            innerY = top = parent.innerY;
            innerWidth = outerWidth = parent.innerWidth;
            // 行高至少为字体行高，换行符时再加15
            if (metrics.rangeLength
                    < (title.equals("`") ? TextMetrics.lineHeight + 15
                            : TextMetrics.lineHeight))
            {
                // The line height is only ever raised. For a title that is just "`" it becomes
                // lineHeight + 15, so with a line height of 12 it is at least 27.
                metrics.rangeLength =
                        (short) (title.equals("`") ? TextMetrics.lineHeight + 15
                                : TextMetrics.lineHeight);
            }
            int length = title.length();
            int lineWidth = 0;
            // 字体颜色
            g.setColor(color);
            /* 按宽度拆成整行 */
            String lines[] = wrapText(title, outerWidth);
            StringBuffer line = new StringBuffer();
            /* 居中显示，但这里其实是整体居中，而不是包含行居中 */
            if (layoutMode == 1) {
                // Each wrapped line is drawn at the parent's horizontal centre, 2 pixels below the
                // cursor's y. y advances between lines but not after the last one, and offsetX is
                // not moved on past the text.
                for (int j = 0; j < lines.length; j++) {
                    drawText(g, lines[j],
                            parent.innerX + (parent.outerWidth >> 1),
                            metrics.rangeStart + 2, 1);
                    if (j + 1 != lines.length) {
                        metrics.rangeStart = ((short) (metrics.rangeStart + metrics.rangeLength));
                        metrics.offsetX = innerX;
                    }
                }

            } else {
                // Widths add up char by char: chars below 255 are measured one by one, and all
                // others count as cjkCharWidth.
                for (int j = 0; j < length; j++) {
                    char c = title.charAt(j);
                    if (c != '`') {
                        line.append(c);
                        if (c < 255) {
                            lineWidth += TextMetrics.measureChar(c);
                        } else {
                            lineWidth += TextMetrics.cjkCharWidth;
                        }
                    }

                    // A line is flushed before a wide char could cross the right edge, or on a
                    // backtick, which is never drawn.
                    if (metrics.offsetX + lineWidth + TextMetrics.cjkCharWidth > innerX + outerWidth
                            || c == '`') {
                        drawText(g, line.toString(), metrics.offsetX,
                                metrics.rangeStart, 0);
                        lineWidth = 0;
                        // A flush on the last char that is not a backtick keeps y unchanged. The
                        // empty remainder is then drawn at innerX on that line.
                        if (j != length - 1 || c == '`') {
                            metrics.rangeStart =
                                    ((short) (metrics.rangeStart + metrics.rangeLength));
                        }
                        metrics.offsetX = innerX;
                        line = new StringBuffer();
                    }
                }

                // The remainder is drawn at the cursor, and offsetX moves past it so the next node
                // continues on this line. For example, offsetX 10 with a remainder 30 wide becomes
                // 40.
                drawText(g, line.toString(), metrics.offsetX, metrics.rangeStart, 0);
                metrics.offsetX += lineWidth;
            }
        }
        return metrics;
    }

    /**
     * An invalid hex color is printed and ignored, so the default stays. For example, "ff0000"
     * gives 0xFF0000. Text that is blank after trimming leaves the title unset.
     */
    public final void loadAttributes(TagReader reader) {
        try {
            String s;
            if ((s = reader.getAttributeValue(null, "c")) != null && !"".equals(s)) {
                color = Integer.parseInt(s, 16);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        loadName(reader);
        String s1;
        if ((s1 = reader.getAttributeValue(null, "pl")) != null && s1.equals("min"))//如果指定了居中
        {
            layoutMode = 1;
        }
        if (s1 != null && s1.equals("s"))
        {
            layoutMode = 2;
        }
        s1 = reader.nextText();
        s1 = s1.replace('\n', ' ');
        s1 = s1.replace('\r', ' ');
        if (s1.trim().length() != 0) {
            setTitle(s1);
        }
        skipUntilTag(reader, "l");
    }
}
