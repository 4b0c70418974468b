package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * 用来静态显示文字的
 */
public final class TextNode extends Widget {
    private int color;
    private byte layoutMode;

    public TextNode(Widget p) {
        this.color = Theme.textColors[Theme.themeIndex];
        layoutMode = 0;
        parent = p;
    }

    public final TextMetrics layoutContent(Graphics g, TextMetrics st2) {
        // 有文字时才排版
        if (!"".equals(title) && title != null) {
            minWidth = left = ((Widget) (parent)).minWidth;
            minHeight = top = parent.minHeight;
            maxWidth = right = ((Widget) (parent)).maxWidth;
            // 行高至少为字体行高，换行符时再加15
            if (st2.rangeLength
                    < (title.equals("`") ? TextMetrics.lineHeight + 15
                            : (int) TextMetrics.lineHeight))
            {
                st2.rangeLength =
                        (short) (title.equals("`") ? TextMetrics.lineHeight + 15
                                : (int) TextMetrics.lineHeight);
            }
            int i = title.length();
            int k = 0;
            // 字体颜色
            g.setColor(color);
            /* 按宽度拆成整行 */
            String str1[] = wrapText(title, right);
            StringBuffer str2 = new StringBuffer();
            /* 居中显示，但这里其实是整体居中，而不是包含行居中 */
            if (layoutMode == 1) {
                for (int j = 0; j < str1.length; j++) {
                    drawText(g, str1[j],
                            ((Widget) (parent)).minWidth + (parent.right >> 1),
                            st2.rangeStart + 2, 1);
                    if (j + 1 != str1.length) {
                        st2.rangeStart = ((short) (st2.rangeStart + st2.rangeLength));
                        st2.offsetX = minWidth;
                    }
                }

            } else {
                for (int j = 0; j < i; j++) {
                    char c = title.charAt(j);
                    char c1 = j + 1 < i ? title.charAt(j + 1) : '\0';
                    if (c != '`') {
                        str2.append(c);
                        if (c < 255) {
                            k += TextMetrics.measureChar(c);
                        } else {
                            k += TextMetrics.cjkCharWidth;
                        }
                    }

                    if (st2.offsetX + k + TextMetrics.cjkCharWidth > minWidth + right
                            || c == '`') {
                        drawText(g, str2.toString(), st2.offsetX,
                                st2.rangeStart, 0);
                        k = 0;
                        if (j != i - 1 || c == '`') {
                            st2.rangeStart =
                                    ((short) (st2.rangeStart + st2.rangeLength));
                        }
                        st2.offsetX = minWidth;
                        str2 = new StringBuffer();
                    }
                }

                drawText(g, str2.toString(), st2.offsetX, st2.rangeStart, 0);
                st2.offsetX += k;
            }
        }
        return st2;
    }

    public final void loadAttributes(TagReader reader) {
        try {
            String s;
            if ((s = reader.getAttribute((String) null, "c")) != null && !"".equals(s)) {
                color = Integer.parseInt(s, 16);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        loadName(reader);
        String s1;
        if ((s1 = reader.getAttribute((String) null, "pl")) != null && s1.equals("min"))//如果指定了居中
        {
            layoutMode = 1;
        }
        if (s1 != null && s1.equals("s"))
        {
            layoutMode = 2;
        }
        s1 = reader.getRemainingText();
        s1 = s1.replace('\n', ' ');
        s1 = s1.replace('\r', ' ');
        if (s1.trim().length() != 0) {
            setTitle(s1);
        }
        skipUntilTag(reader, "l");
    }
}
