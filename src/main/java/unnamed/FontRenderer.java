/*
 * Renders text either with the MIDP system font or, when MemoryProfile.bitmapFont is on, by
 * unpacking GbFont glyph bitmaps into an ARGB pixel buffer one character at a time. drawString
 * draws a whole string in one call. appendChar queues characters with per-character colors for a
 * later drawChars call, which renders the queue and then clears it. Both bitmap paths size the
 * buffer from the style bits, draw outline or shadow copies before the fill, and store the result
 * in glyphCache, so a repeat of the same text, style and colors skips unpacking. The fields text,
 * stride, textHeight and palette are per-call scratch state that renderString and renderChar read,
 * so each draw sets them before any glyph is rendered.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with the system font, or, when MemoryProfile.bitmapFont is set, with GbFont bitmap
 * glyphs drawn into ARGB buffers. Those buffers are cached by a hash of text, style and colors.
 */
public final class FontRenderer
{
    private static final int BYTE_MASK = 255;
    private static final int INT_MASK = 0x00FFFFFF;
    /**
     * renderGlyph scales in fixed point with 5 fraction bits, so SCALE_UNIT (32) is one whole
     * pixel and a fraction of 16 or more rounds up.
     */
    private static final int SCALE_SHIFT = 5;
    private static final int SCALE_UNIT = 32;
    /**
     * These are the starting bounds for computeBounds, so the measured box always covers columns
     * and rows 10 through 11, even when a glyph has less ink.
     */
    private static final int DEFAULT_GLYPH_MIN = 10;
    private static final int DEFAULT_GLYPH_MAX = 11;
    /**
     * These extra pixels are added to the measured glyph box, and to getHeight for the widest
     * outline style.
     */
    private static final int OUTLINE_OFFSET = 2;
    private static FontRenderer instance;
    public Font font;
    private GbFont gbFont;
    /**
     * Scratch image for renderGlyph, sized to the measured inked box.
     */
    private Image glyphImage;
    /**
     * Rows in the glyph buffer being built: the font size plus the padding the style needs.
     */
    private int textHeight;
    private StringBuffer textBuffer;
    /**
     * Holds two Integer colors per queued character, matched to textBuffer position i: index 2i is
     * the fill color and 2i+1 the color used for outlines and gradient ends.
     */
    private Vector colorPairs;
    /**
     * The string that renderString walks; drawString and drawChars set it before rendering.
     */
    private String text;
    /**
     * Row length in pixels of the glyph buffer. renderChar addresses pixel (x, y) at y * stride +
     * x, and drawRGB uses it as the scan length.
     */
    private int stride;
    /**
     * Top-left corner of the inked box found by computeBounds. renderGlyph draws shifted by minus
     * these values, so the box starts at the image origin.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Size of the inked box plus 2, and the size of glyphImage; it stays 20 by 20 until
     * computeBounds runs.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Colors that renderChar looks up by index. Buffer pixels that are never drawn stay 0, which
     * drawRGB and createRGBImage with alpha processing treat as fully transparent.
     */
    private int[] palette;
    /**
     * Holds at most 60 entries. A stored value is an int[] when MemoryProfile.noImageCache was set
     * at put time and an Image otherwise. Reads cast by the flag's current value.
     */
    LruCache glyphCache = new LruCache(60);

    private FontRenderer() {
        bitmapWidth = 20;
        bitmapHeight = 20;
        textBuffer = new StringBuffer();
        colorPairs = new Vector();
        // The system font is always created. It measures and draws when bitmapFont is off, and
        // supplies fallback glyphs through renderGlyph when it is on.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // If GbFont.getInstance() returns null, bitmapFont is cleared, so every later call in this
        // class takes the system-font path.
        if (MemoryProfile.bitmapFont) {
            gbFont = GbFont.getInstance();
            if (gbFont == null) {
                MemoryProfile.bitmapFont = false;
            } else {
                // Draws a sample wide character on a white canvas twice its width and measures its
                // inked box. That box sizes the offscreen image used by renderGlyph. Without the
                // bitmap font the box stays 20 by 20.
                int width = font.stringWidth("\u989d") * 2;
                int height = font.getHeight();
                Image image = Image.createImage(width, height);
                Graphics graphics = image.getGraphics();
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, width, height);
                graphics.setColor(-16777216);
                graphics.drawString("\u7e41", 0, 0, 20);
                int[] glyph = new int[width * height];
                image.getRGB(glyph, 0, width, 0, 0, width, height);
                computeBounds(glyph, width, height);
                glyphImage = Image.createImage(bitmapWidth, bitmapHeight);
            }
        }
    }

    // Draws a character with the system font and scales it into the destination bitmap.
    private void renderGlyph(int[] glyphPixels, char ch, int destOffset, int y, int color, int glyphWidth, int glyphHeight) {
        Graphics graphics = glyphImage.getGraphics();
        // The glyph is drawn white on black and shifted by the inked-box offset, so only the ink
        // region lands in the sampled bitmapWidth by bitmapHeight area.
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, glyphImage.getWidth(), glyphImage.getHeight());
        graphics.setColor(-1);
        graphics.drawChar(ch, -offsetX, -offsetY, 20);
        int[] sourcePixels = new int[bitmapWidth * bitmapHeight];
        glyphImage.getRGB(sourcePixels, 0, glyphImage.getWidth(), 0, 0, bitmapWidth, bitmapHeight);
        
        for (int row = 0; row < bitmapHeight; row++) {
            for (int col = 0; col < bitmapWidth; col++) {
                int pixel = sourcePixels[col + row * bitmapWidth];
                
                // Pixels whose packed RGB is at most 0x606060 count as background. Because this is
                // a single integer compare, the red byte decides most cases.
                if ((pixel & INT_MASK) <= 0x606060) {
                    sourcePixels[col + row * bitmapWidth] = 16777215;
                } else {
                    // The source row maps to a destination row in 1/32 steps, rounded to nearest.
                    // With bitmapHeight 20 and glyphHeight 16, row 7 gives 7*16*32/20 = 179: whole
                    // part 5, fraction 19, which rounds up to 6.
                    int dy = (row * glyphHeight << SCALE_SHIFT) / bitmapHeight;
                    dy = (dy >> SCALE_SHIFT) + (dy % SCALE_UNIT >> 4);
                    int dx = (col * glyphWidth << SCALE_SHIFT) / bitmapWidth;
                    dx = (dx >> SCALE_SHIFT) + (dx % SCALE_UNIT >> 4);
                    int index = destOffset + dx + (y + dy) * stride;
                    
                    // A write that would land past the end of the buffer is dropped.
                    if (index < glyphPixels.length) {
                        glyphPixels[index] = color;
                    }
                }
            }
        }
    }

    /**
     * Grows a box from 10..11 to enclose every pixel that is not pure white, then stores its size
     * plus 2 and its top-left corner. For example, ink spanning columns 1 to 14 gives minX 1, maxX
     * 14 and bitmapWidth 14 - 1 + 2 = 15.
     */
    private void computeBounds(int[] pixels, int width, int height) {
        int minX = DEFAULT_GLYPH_MIN;
        int minY = DEFAULT_GLYPH_MIN;
        int maxX = DEFAULT_GLYPH_MAX;
        int maxY = DEFAULT_GLYPH_MAX;
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[x + y * width] & INT_MASK;
                
                if (pixel != 16777215) {
                    // min starts below max, so no coordinate can both exceed max and fall below
                    // min, and the else-if misses nothing.
                    if (y > maxY) {
                        maxY = y;
                    } else if (y < minY) {
                        minY = y;
                    }
                    
                    if (x > maxX) {
                        maxX = x;
                    } else if (x < minX) {
                        minX = x;
                    }
                }
            }
        }
        
        bitmapWidth = maxX - minX + OUTLINE_OFFSET;
        bitmapHeight = maxY - minY + OUTLINE_OFFSET;
        offsetX = minX;
        offsetY = minY;
    }

    public static FontRenderer getInstance() {
        // The instance is created lazily on first use, and this one instance and its glyph cache
        // are returned to every caller.
        if (instance == null) {
            instance = new FontRenderer();
        }
        
        // Rebuilds when bitmapFont was turned on after the instance was made without font data. If
        // GbFont is still unavailable, the constructor clears bitmapFont, so this does not repeat.
        if (MemoryProfile.bitmapFont && instance.gbFont == null) {
            instance = new FontRenderer();
        }
        
        return instance;
    }

    /**
     * The flag is checked on every call, so measurements switch fonts as soon as
     * MemoryProfile.bitmapFont changes, matching the draw methods.
     */
    public final int stringWidth(String str) {
        if (MemoryProfile.bitmapFont) {
            return GbFont.measureWidth(str);
        }
        return font.stringWidth(str);
    }

    public final int getHeight() {
        if (MemoryProfile.bitmapFont) {
            // Font size plus 2 for the widest outline style, plus 1 because bitmap-font text is
            // drawn one pixel lower.
            return GbFont.getFontSize() + OUTLINE_OFFSET + 1;
        }
        return font.getHeight();
    }

    public final int charWidth(char ch) {
        if (MemoryProfile.bitmapFont) {
            return GbFont.charWidth(ch);
        }
        return font.charWidth(ch);
    }

    /**
     * Queues one character for the next drawChars call: color1 is its fill, and color2 its outline
     * or gradient end color. Nothing is drawn until drawChars, which also empties the queue.
     */
    public final void appendChar(char ch, int color1, int color2) {
        textBuffer.append(ch);
        colorPairs.addElement(new Integer(color1));
        colorPairs.addElement(new Integer(color2));
    }

    /**
     * Draws every queued character starting at x, then clears the queue on both font paths, so
     * each queued run is drawn once. Style bits: 1 plain, 2 outline on four sides, 8 shadow one
     * pixel below and right, 4 vertical gradient. Bit 16 passes the finished image through
     * ImageManager.createOutlinedImage.
     */
    public final void drawChars(Graphics graphics, int x, int baselineY, int style) {
        if (MemoryProfile.bitmapFont) {
            // Cache key built from the text, style and all colors
            int hash = (395 + textBuffer.toString().hashCode()) * 79 + style;
            for (int i = 0; i < colorPairs.size(); i++) {
                // Integer.hashCode is the int value itself, so every color is mixed in, in its
                // queue position.
                hash = hash * 79 + colorPairs.elementAt(i).hashCode();
            }
            
            // Shifting left and then unsigned right clears the sign bit, so keys are never
            // negative; if hash * 79 is -1, the key is 0x7FFFFFFF.
            int cacheKey = (hash * 79 << 1) >>> 1;
            Object cached = glyphCache.get(cacheKey);
            text = textBuffer.toString();
            
            // Outline style adds 2 pixels to width and height, and shadow style adds 1. These are
            // recomputed even on a cache hit, because a cached int[] carries no dimensions of its
            // own.
            if ((style & 2) == 2) {
                stride = GbFont.measureWidth(text) + 2;
                textHeight = GbFont.getFontSize() + 2;
            } else if ((style & 8) == 8) {
                stride = GbFont.measureWidth(text) + 1;
                textHeight = GbFont.getFontSize() + 1;
            } else {
                stride = GbFont.measureWidth(text);
                textHeight = GbFont.getFontSize();
            }
            
            if (cached != null) {
                if (MemoryProfile.noImageCache) {
                    // Anchor 20 is TOP | LEFT. The one-pixel drop matches the extra row counted in
                    // getHeight.
                    graphics.drawRGB((int[]) cached, 0, stride, x, baselineY + 1, stride, textHeight, true);
                } else {
                    graphics.drawImage((Image) cached, x, baselineY + 1, 20);
                }
            } else {
                int[] glyphPixels = new int[stride * textHeight + 1];
                
                // Palette size per style: slots 0 and 1 for plain, up to 3 for outline and shadow,
                // and 17 for the gradient. Outline and shadow are tested before gradient here,
                // unlike in drawString.
                if ((style & 1) == 1) {
                    palette = new int[2];
                } else if ((style & 2) == 2 || (style & 8) == 8) {
                    palette = new int[4];
                } else if ((style & 4) == 4) {
                    palette = new int[17];
                }
                
                palette[0] = 0;
                int pos = 0;
                
                for (int i = 0; i < textBuffer.length(); i++) {
                    // palette[1] is refreshed per character, so each one gets its own fill.
                    // renderChar copies colors into the buffer at once, so later palette changes
                    // leave drawn pixels unchanged.
                    palette[1] = (Integer) colorPairs.elementAt(i << 1);
                    
                    if ((style & 1) == 1) {
                        pos += renderChar(glyphPixels, textBuffer.charAt(i), pos, 0, new int[] { 1 });
                    } else if ((style & 2) == 2) {
                        palette[2] = (Integer) colorPairs.elementAt((i << 1) + 1);
                        palette[3] = (Integer) colorPairs.elementAt(i << 1);
                        renderChar(glyphPixels, textBuffer.charAt(i), pos, 1, new int[] { 2 });
                        renderChar(glyphPixels, textBuffer.charAt(i), pos + 1, 0, new int[] { 2 });
                        renderChar(glyphPixels, textBuffer.charAt(i), pos + 1, 2, new int[] { 2 });
                        renderChar(glyphPixels, textBuffer.charAt(i), pos + 2, 1, new int[] { 2 });
                        pos += renderChar(glyphPixels, textBuffer.charAt(i), pos + 1, 1, new int[] { 1 });
                    } else if ((style & 8) == 8) {
                        palette[2] = (Integer) colorPairs.elementAt((i << 1) + 1);
                        palette[3] = (Integer) colorPairs.elementAt(i << 1);
                        renderChar(glyphPixels, textBuffer.charAt(i), pos, 1, new int[] { 2 });
                        renderChar(glyphPixels, textBuffer.charAt(i), pos + 1, 0, new int[] { 2 });
                        pos += renderChar(glyphPixels, textBuffer.charAt(i), pos, 0, new int[] { 1 });
                    } else if ((style & 4) == 4) {
                        fillGradient(palette, ((Integer) colorPairs.elementAt(i << 1)).intValue(), ((Integer) colorPairs.elementAt((i << 1) + 1)).intValue());
                        pos += renderChar(glyphPixels, textBuffer.charAt(i), pos, 0, new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
                    }
                }
                
                // Without image caching, the raw pixel array itself is drawn and cached.
                if (MemoryProfile.noImageCache) {
                    graphics.drawRGB(glyphPixels, 0, stride, x, baselineY + 1, stride, textHeight, true);
                    glyphCache.put(cacheKey, glyphPixels);
                } else {
                    Image img = Image.createRGBImage(glyphPixels, stride, textHeight, true);
                    
                    // The outline pass runs before caching, so a cache hit returns the outlined
                    // image without redoing it. Its color comes from the first queued character's
                    // second color.
                    if ((style & 16) == 16) {
                        int outlineColor = 0x7000000 | (Integer) colorPairs.elementAt(1);
                        img = ImageManager.createOutlinedImage(img, 0, 0, img.getWidth(), img.getHeight(), 3, outlineColor);
                    }
                    
                    graphics.drawImage(img, x, baselineY + 1, 20);
                    glyphCache.put(cacheKey, img);
                }
            }
        } else {
            // System-font path: each character is placed at the running sum of font.charWidth and
            // drawn 2 pixels above baselineY, whereas the bitmap path draws 1 pixel below it.
            int currentX = x;
            
            for (int i = 0; i < textBuffer.length(); i++) {
                int color1 = (Integer) colorPairs.elementAt(i << 1);
                int color2 = (Integer) colorPairs.elementAt((i << 1) + 1);
                char ch = textBuffer.charAt(i);
                int charWidth = font.charWidth(ch);
                
                if ((style & 1) == 1) {
                    graphics.setColor(color1);
                    graphics.drawChar(ch, currentX, baselineY - 2, 20);
                } else if ((style & 2) == 2 || (style & 8) == 8) {
                    // The second color is drawn one pixel right and one pixel down, then the fill
                    // on top, so the fill stays fully visible.
                    graphics.setColor(color2);
                    graphics.drawChar(ch, currentX + 1, baselineY - 2, 20);
                    graphics.drawChar(ch, currentX, baselineY + 1 - 2, 20);
                    graphics.setColor(color1);
                    graphics.drawChar(ch, currentX, baselineY - 2, 20);
                } else if ((style & 4) == 4) {
                    graphics.setColor(color1);
                    graphics.drawChar(ch, currentX, baselineY - 2, 20);
                }
                
                currentX += charWidth;
            }
        }
        
        // Both paths reset the queue, so a caller must append again before each drawChars.
        textBuffer = new StringBuffer();
        colorPairs.removeAllElements();
    }

    /**
     * Draws str at (x, y) with one fill color and one outline color. The style bits mean the same
     * as in drawChars, and the cache key mixes in both colors. With the bitmap font, a string
     * measuring zero width or lying wholly outside the clip rectangle returns before any cache
     * lookup.
     */
    public final void drawString(Graphics graphics, String str, int x, int y, int style, int color, int outlineColor) {
        if (MemoryProfile.bitmapFont) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            text = str;
            
            if ((style & 2) == 2) {
                stride = GbFont.measureWidth(str) + 2;
                textHeight = GbFont.getFontSize() + 2;
            } else if ((style & 8) == 8) {
                stride = GbFont.measureWidth(str) + 1;
                textHeight = GbFont.getFontSize() + 1;
            } else {
                stride = GbFont.measureWidth(str);
                textHeight = GbFont.getFontSize();
            }
            
            if (stride <= 0) {
                return;
            }
            
            // For example, with a clip spanning y 0 to 320, text at y 330 is skipped, while text
            // at y -5 with height 14 still overlaps and is drawn.
            if (y + textHeight < clipY || x + stride < clipX || y > clipY + clipHeight || x > clipX + clipWidth) {
                return;
            }
            
            int hash = (((395 + str.hashCode()) * 79 + style) * 79 + color) * 79 + outlineColor;
            int cacheKey = (hash * 79 << 1) >>> 1;
            Object cached = glyphCache.get(cacheKey);
            
            if (cached != null) {
                if (MemoryProfile.noImageCache) {
                    graphics.drawRGB((int[]) cached, 0, stride, x, y + 1, stride, textHeight, true);
                } else {
                    graphics.drawImage((Image) cached, x, y + 1, 20);
                }
            } else {
                int[] glyphPixels = new int[stride * textHeight + 1];
                
                // Gradient is tested before outline here, so style 6 (outline plus gradient) gets
                // the 17-slot palette its branch needs.
                if ((style & 1) == 1) {
                    palette = new int[2];
                } else if ((style & 4) == 4) {
                    palette = new int[17];
                } else if ((style & 2) == 2 || (style & 8) == 8) {
                    palette = new int[4];
                }
                
                palette[0] = 0;
                palette[1] = color;
                
                if ((style & 1) == 1) {
                    renderString(glyphPixels, new int[] { 1 }, 0, 0);
                } else if ((style & 6) == 6) {
                    // The outline uses a blend of the fill with a fixed color at alpha 0xB0, drawn
                    // on the four sides of (1, 1). These passes must precede fillGradient, which
                    // overwrites palette[2] with a gradient step.
                    palette[2] = 0xB0000000 | (INT_MASK & ColorUtil.blend(color, 12303291));
                    renderString(glyphPixels, new int[] { 2 }, 0, 1);
                    renderString(glyphPixels, new int[] { 2 }, 1, 0);
                    renderString(glyphPixels, new int[] { 2 }, 1, 2);
                    renderString(glyphPixels, new int[] { 2 }, 2, 1);
                    fillGradient(palette, color, outlineColor);
                    // Rows cycle through 13 gradient slots, so on a 24-row font, row 13 uses
                    // palette[1] again.
                    renderString(glyphPixels, new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 }, 1, 1);
                } else if ((style & 2) == 2) {
                    palette[2] = outlineColor;
                    palette[3] = color;
                    // The outline color is drawn on all four sides of (1, 1), then the fill at (1,
                    // 1) on top.
                    renderString(glyphPixels, new int[] { 2 }, 0, 1);
                    renderString(glyphPixels, new int[] { 2 }, 1, 0);
                    renderString(glyphPixels, new int[] { 2 }, 1, 2);
                    renderString(glyphPixels, new int[] { 2 }, 2, 1);
                    renderString(glyphPixels, new int[] { 1 }, 1, 1);
                } else if ((style & 8) == 8) {
                    palette[2] = outlineColor;
                    palette[3] = color;
                    // Shadow: outlineColor is drawn one pixel below and one right of the fill at
                    // (0, 0).
                    renderString(glyphPixels, new int[] { 2 }, 0, 1);
                    renderString(glyphPixels, new int[] { 2 }, 1, 0);
                    renderString(glyphPixels, new int[] { 1 }, 0, 0);
                } else if ((style & 4) == 4) {
                    fillGradient(palette, color, outlineColor);
                    renderString(glyphPixels, new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 }, 0, 0);
                }
                
                if (MemoryProfile.noImageCache) {
                    graphics.drawRGB(glyphPixels, 0, stride, x, y + 1, stride, textHeight, true);
                    glyphCache.put(cacheKey, glyphPixels);
                } else {
                    Image img = Image.createRGBImage(glyphPixels, stride, textHeight, true);
                    
                    if ((style & 16) == 16) {
                        // The outline is applied before caching, so later hits need no extra pass.
                        img = ImageManager.createOutlinedImage(img, 0, 0, stride, textHeight, 4, outlineColor);
                    }
                    
                    graphics.drawImage(img, x, y + 1, 20);
                    glyphCache.put(cacheKey, img);
                }
            }
        } else {
            // System-font path: the outline and shadow styles both draw outlineColor one pixel
            // below and one pixel right of the fill at (x+1, y-1).
            if ((style & 1) == 1) {
                graphics.setColor(color);
                graphics.drawString(str, x, y - 2, 20);
            } else if ((style & 2) == 2 || (style & 8) == 8) {
                graphics.setColor(outlineColor);
                graphics.drawString(str, x + 1, y + 2 - 2, 20);
                graphics.drawString(str, x + 2, y + 1 - 2, 20);
                graphics.setColor(color);
                graphics.drawString(str, x + 1, y + 1 - 2, 20);
            } else if ((style & 4) == 4) {
                graphics.setColor(color);
                graphics.drawString(str, x, y - 2, 20);
            }
        }
    }

    /**
     * The end slots receive the two colors unchanged. Each slot between interpolates red, green
     * and blue separately by i / length, with alpha forced to 0xFF. With 17 slots from 0xFF0000 to
     * 0x000000, slot 1 gets red 0xF00000 and slot 16 gets 0x0F0000. The largest product, 0xFF0000
     * * 15, stays below 2^31.
     */
    public static final void fillGradient(int[] palette, int startColor, int endColor) {
        int length = palette.length;
        palette[0] = startColor;
        palette[length - 1] = endColor;
        int startR = startColor & 16711680;
        int startB = startColor & BYTE_MASK;
        int startG = startColor & 65280;
        int endR = endColor & 16711680;
        int endB = endColor & BYTE_MASK;
        int endG = endColor & 65280;
        
        for (int i = 1; i < length - 1; i++) {
            int r = startR + (endR - startR) * i / length & 16711680;
            int g = startG + (endG - startG) * i / length & 65280;
            int b = startB + (endB - startB) * i / length & BYTE_MASK;
            palette[i] = 0xFF000000 | r | g | b;
        }
    }

    /**
     * Draws the text field one character at a time at the running sum of advances, all offset by
     * (startX, startY). The caller must set text and stride first.
     */
    private void renderString(int[] dest, int[] colorIndex, int startX, int startY) {
        int length = text.length();
        int currentX = startX;
        
        for (int i = 0; i < length; i++) {
            currentX += renderChar(dest, text.charAt(i), currentX, startY, colorIndex);
        }
    }

    // Renders one bitmap-font glyph into dest; a cleared bit marks a set pixel. Returns the advance width.
    private int renderChar(int[] dest, char ch, int destOffset, int y, int[] colorIndex) {
        int pixelOffset;
        
        // There are three layouts, chosen by GbFont.currentSize: 24, 12, or any other size, which
        // uses 16 rows. Characters below 128 use narrow records and advance narrowCharWidth even
        // when nothing is drawn. Wider characters advance wideCharWidth.
        if (GbFont.currentSize == 24) {
            if (ch < 128) {
                if (ch >= 32) {
                    int fontIndex = indexOfChar(GbFont.fontIndex, ch);
                    
                    if (fontIndex != -1) {
                        byte[] glyphData = new byte[48];
                        
                        // If the font data is too short for this record, 0 is returned, so nothing
                        // is drawn and the next character starts at the same x.
                        if (GbFont.fontData.length < fontIndex * 48 + glyphData.length) {
                            return 0;
                        }
                        System.arraycopy(GbFont.fontData, fontIndex * 48, glyphData, 0, glyphData.length);
                        
                        // Each row is two bytes, and only the top 12 bits are tested, with the
                        // leftmost pixel at bit 15.
                        for (int row = 0; row < 24; row++) {
                            // With stride 40, y 1, row 0 and destOffset 3, the row starts at index
                            // 43.
                            pixelOffset = (y + row) * stride + destOffset;
                            // The color index cycles through colorIndex by row, so one entry
                            // paints a solid color and a longer list gives a per-row gradient.
                            int paletteIndex = colorIndex[row % colorIndex.length];
                            
                            int pixelData = (glyphData[row << 1] << 8 & 65280) | (glyphData[(row << 1) + 1] & BYTE_MASK);
                            
                            for (int col = 0; col < 12; col++) {
                                if ((pixelData & 1 << 15 - col) == 0) {
                                    dest[pixelOffset + col] = palette[paletteIndex];
                                }
                            }
                        }
                    }
                }
                
                return GbFont.narrowCharWidth;
            }
            
            int fontIndex = indexOfChar(GbFont.fontIndex, ch);
            
            if (fontIndex != -1) {
                // Wide records are 72 bytes, three per row, with the leftmost pixel at bit 23.
                byte[] glyphData = new byte[72];
                
                if (GbFont.fontData.length < fontIndex * 72 - 2352 + glyphData.length) {
                    return 0;
                }
                System.arraycopy(GbFont.fontData, fontIndex * 72 - 2352, glyphData, 0, glyphData.length);
                
                for (int row = 0; row < 24; row++) {
                    pixelOffset = (y + row) * stride + destOffset;
                    int paletteIndex = colorIndex[row % colorIndex.length];
                    
                    int rowData = (glyphData[row * 3] << 16 & 16711680) | 
                                  (glyphData[row * 3 + 1] << 8 & 65280) | 
                                  (glyphData[row * 3 + 2] & BYTE_MASK);
                    
                    for (int col = 0; col < 24; col++) {
                        if ((rowData & 1 << 23 - col) == 0) {
                            dest[pixelOffset + col] = palette[paletteIndex];
                        }
                    }
                }
            } else {
                // A wide character missing from the table is drawn with the system font, scaled to
                // wideCharWidth by fontSize, using only the first colorIndex entry.
                renderGlyph(dest, ch, destOffset, y, palette[colorIndex[0]], GbFont.wideCharWidth, GbFont.fontSize);
            }
            
            return GbFont.wideCharWidth;
        }
        
        if (GbFont.currentSize == 12) {
            if (ch < 128) {
                if (ch >= 32) {
                    int fontIndex = indexOfChar(GbFont.smallFontIndex, ch);
                    
                    if (fontIndex != -1) {
                        byte[] glyphData = new byte[12];
                        
                        if (GbFont.smallFontData.length < fontIndex * 12 + glyphData.length) {
                            return 0;
                        }
                        System.arraycopy(GbFont.smallFontData, fontIndex * 12, glyphData, 0, glyphData.length);
                        
                        // Each row reads one byte, for GbFont.fontSize rows, so this 12-byte
                        // record requires a fontSize of 12 or less.
                        for (int row = 0; row < GbFont.fontSize; row++) {
                            pixelOffset = (y + row) * stride + destOffset;
                            int paletteIndex = colorIndex[row % colorIndex.length];
                            short rowData = glyphData[row];
                            
                            for (int col = 0; col < 8; col++) {
                                if ((rowData & 1 << 7 - col) == 0) {
                                    dest[pixelOffset + col] = palette[paletteIndex];
                                }
                            }
                        }
                    }
                }
                
                return GbFont.narrowCharWidth;
            }
            
            int fontIndex = indexOfChar(GbFont.smallFontIndex, ch);
            
            if (fontIndex != -1) {
                byte[] glyphData = new byte[18];
                
                if (GbFont.smallFontData.length < fontIndex * 18 - 588 + glyphData.length) {
                    return 0;
                }
                System.arraycopy(GbFont.smallFontData, fontIndex * 18 - 588, glyphData, 0, glyphData.length);
                
                for (int row = 0; row < GbFont.fontSize; row++) {
                    pixelOffset = (y + row) * stride + destOffset;
                    int paletteIndex = colorIndex[row % colorIndex.length];
                    short rowData;
                    
                    // Rows are packed as 12 bits each
                    if (row % 2 == 0) {
                        // Two rows share three bytes. Row 2 takes byte 3 plus the high nibble of
                        // byte 4, and row 3 takes the low nibble of byte 4 plus all of byte 5.
                        int offset = row * 12 >> 3;
                        rowData = (short) (((glyphData[offset] & BYTE_MASK) << 4) | 
                                           ((glyphData[offset + 1] & 240) >> 4));
                    } else {
                        int offset = row * 12 >> 3;
                        rowData = (short) (((glyphData[offset] & 15) << 8) | 
                                           (glyphData[offset + 1] & BYTE_MASK));
                    }
                    
                    // Bits 11 down to 0 are tested, so this layout requires wideCharWidth of 12 or
                    // less.
                    for (int col = 0; col < GbFont.wideCharWidth; col++) {
                        if ((rowData & 1 << 11 - col) == 0) {
                            dest[pixelOffset + col] = palette[paletteIndex];
                        }
                    }
                }
            } else {
                renderGlyph(dest, ch, destOffset, y, palette[colorIndex[0]], GbFont.wideCharWidth, GbFont.fontSize);
            }
            
            return GbFont.wideCharWidth;
        }
        
        // Any other size uses 16-row glyphs: 16-byte records for narrow characters, and 32-byte
        // records with two bytes per row for wide ones.
        if (ch < 128) {
            if (ch >= ' ') {
                int fontIndex = indexOfChar(GbFont.smallFontIndex, ch);
                
                if (fontIndex != -1) {
                    byte[] glyphData = new byte[16];
                    System.arraycopy(GbFont.smallFontData, fontIndex << 4, glyphData, 0, glyphData.length);
                    
                    for (int row = 0; row < 16; row++) {
                        pixelOffset = (y + row) * stride + destOffset;
                        int paletteIndex = colorIndex[row % colorIndex.length];
                        short rowData = (short) (glyphData[row] & BYTE_MASK);
                        
                        for (int col = 0; col < 8; col++) {
                            if ((rowData & 1 << 7 - col) == 0) {
                                dest[pixelOffset + col] = palette[paletteIndex];
                            }
                        }
                    }
                }
            }
            
            return GbFont.narrowCharWidth;
        }
        
        int fontIndex = indexOfChar(GbFont.smallFontIndex, ch);
        
        if (fontIndex != -1) {
            byte[] glyphData = new byte[32];
            System.arraycopy(GbFont.smallFontData, (fontIndex << 5) + -1568, glyphData, 0, glyphData.length);
            
            for (int row = 0; row < 16; row++) {
                pixelOffset = (y + row) * stride + destOffset;
                int paletteIndex = colorIndex[row % colorIndex.length];
                // Bit 15 is the sign bit of the short, but int promotion keeps it set, so the test
                // at col 0 still reads the leftmost pixel.
                short rowData = (short) (glyphData[row << 1] << 8 & 65280 | glyphData[(row << 1) + 1] & BYTE_MASK);
                
                for (int col = 0; col < 16; col++) {
                    if ((rowData & 1 << 15 - col) == 0) {
                        dest[pixelOffset + col] = palette[paletteIndex];
                    }
                }
            }
        } else {
            renderGlyph(dest, ch, destOffset, y, palette[colorIndex[0]], GbFont.wideCharWidth, GbFont.fontSize);
        }
        
        return GbFont.wideCharWidth;
    }

    // Binary search in a sorted character table
    private static int indexOfChar(char[] table, char ch) {
        // The table must be sorted ascending. -1 is returned when ch is absent, and callers then
        // skip the glyph or use renderGlyph.
        int low = 0;
        int high = table.length - 1;
        
        while (low <= high) {
            // The sum is taken before the shift, because + binds tighter than >>.
            int mid = low + high >> 1;
            
            if (ch == table[mid]) {
                return mid;
            }
            
            if (ch > table[mid]) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        
        return -1;
    }
}
