/*
 * Base class for a tree of form widgets, plus static text and drawing helpers. Widgets link upward
 * through parent; getForm, getParentTable, resetTableCells and handleEvent walk that chain, and
 * events bubble toward the root until some widget handles them. parse and parseSimple read a
 * single XML element, create the subclass matching its tag and let loadAttributes fill it. The
 * static helpers wrap and measure text, draw color-coded strings, and fill rectangles with solid
 * tiles or vertical gradients, sharing static caches and a reused pixel buffer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class Widget {
   public static final int[][] colorPalette = new int[][]{{14333035, 10315041, 5648384, 15504158, 5846820, 2424832, 16747520, 2053447, 15325070, 10637312}};
   /**
    * Each geometry field starts at -32768, the smallest short value.
    */
   short left = -32768;
   short top = -32768;
   short outerWidth = -32768;
   short outerHeight = -32768;
   short innerX = -32768;
   short innerY = -32768;
   short innerWidth = -32768;
   short innerHeight = -32768;
   boolean visible = true;
   String name = null;
   Widget parent = null;
   String title = null;
   String hint = null;
   boolean alwaysShowHint = false;
   boolean pressed = false;
   short[][] cellSpans;
   public boolean focusable = true;
   public boolean selected = false;
   int qcColor;
   public boolean shown = true;
   /**
    * lastColor records which color pixelBuffer currently holds, letting the tiled fill skip
    * refilling its 1024 entries, exactly one 32x32 tile, when the same color repeats.
    */
   private static int lastColor;
   private static int[] pixelBuffer = new int[1024];
   /**
    * Tile images per color, used by fillTiledRect when the image cache is enabled.
    */
   public static LruCache imageCache = new LruCache(5);
   /**
    * Parallel ring buffers for ten click effects: position, frame count, and effectCursor choosing
    * the slot for the next click.
    */
   private static int[] effectX;
   private static int[] effectY;
   private static int[] effectFrames;
   private static int effectCursor;
   /**
    * Gradient images for small rectangles, keyed by hashKey.
    */
   private static LruCache gradientCache;

   static {
      // If the probe image cannot be loaded, tiled fills fall back to plain rectangles.
      try {
         Image.createImage(GameResources.openResource("/a.png"));
      } catch (IOException e) {
         MemoryProfile.translucency = false;
         e.printStackTrace();
      }
      effectX = new int[10];
      effectY = new int[10];
      effectFrames = new int[10];
      gradientCache = new LruCache(10);
   }

   /**
    * Bits of type shift the drawing point before FontRenderer draws: 1 centers horizontally and 8
    * right-aligns, 2 centers vertically and 32 bottom-aligns. When 1 and 8 are both set, 8 wins
    * because it is checked later. A 40-pixel-wide string with type 1 starts drawing at x - 20.
    */
   public static final void drawAlignedText(Graphics g, String text, int x, int y, int anchor, int textColor, int shadowColor, int type) {
      int contentX = 0;
      int contentY = 0;
      if ((type & 1) != 0) {
         contentX = FontRenderer.getInstance().stringWidth(text) >> 1;
      }

      if ((type & 8) != 0) {
         contentX = FontRenderer.getInstance().stringWidth(text);
      }

      if ((type & 2) != 0) {
         contentY = FontRenderer.getInstance().getHeight() >> 1;
      }

      if ((type & 32) != 0) {
         contentY = FontRenderer.getInstance().getHeight();
      }

      FontRenderer.getInstance().drawString(g, text, x - contentX, y - contentY, anchor, textColor, shadowColor);
   }

   public static final void drawText(Graphics g, String text, int x, int y, int style) {
      int textColor = g.getColor();
      // Forces full alpha onto the current color and uses the current theme color, also made
      // opaque, as the shadow.
      drawAlignedText(g, text, x, y, 8, textColor | -16777216, -16777216 | Theme.themeColors[Theme.themeIndex], style);
   }

   public static void resetTableCells(Widget widget) {
      Widget curr;
      // Zeroes rowHeight on every ItemListLayout from this widget up to the nearest Form, which is
      // not itself examined; a chain with no Form reaches a null parent and throws
      // NullPointerException.
      for(curr = widget; !(curr instanceof Form); curr = curr.parent) {
         if (curr instanceof ItemListLayout) {
            ((ItemListLayout)curr).rowHeight = 0;
         }
      }

   }

   public abstract TextMetrics layoutContent(Graphics g, TextMetrics metrics);

   public void handleKeys() {
   }

   public void onPointerDown(int x, int y) {
   }

   public void onPointerDrag(int x, int y) {
   }

   public void onPointerUp(int x, int y) {
   }

   public boolean containsPoint(int x, int y) {
      return false;
   }

   public void loadAttributes(TagReader reader) {
   }

   public boolean isSelectable() {
      return false;
   }

   protected static void skipUntilTag(TagReader reader, String value) {
      // Consumes events until the END_TAG whose name equals value; a START_TAG with that name does
      // not stop the loop.
      while(!value.equals(reader.getName()) || reader.getEventType() != XmlPullParser.END_TAG) {
         reader.next();
      }

   }

   public final Form getForm() {
      Widget current;
      // Climbs to the root; the cast throws ClassCastException if the root is not a Form.
      for(current = this; current.parent != null; current = current.parent) {
      }

      return (Form)current;
   }

   public final ScrollableBlock getParentTable() {
      // Starts the search at this widget's parent, so this widget itself is never returned; null
      // means no ScrollableBlock ancestor.
      Widget current = this;

      while(current.parent != null) {
         if (current.parent instanceof ScrollableBlock) {
            return (ScrollableBlock)current.parent;
         }

         current = current.parent;
      }

      return null;
   }

   public final void setTitle(String value) {
      this.title = value;
   }

   public final String getTitle() {
      return this.title;
   }

   public void setPicture(String code) {
   }

   public int getPictureCode() {
      return -1;
   }

   public final String getName() {
      return this.name;
   }

   public final void setVisible(boolean value) {
      this.visible = value;
   }

   public Widget findByName(String value) {
      // Returns this on a name match, null otherwise, including when this widget has no name.
      return this.name != null && this.name.equals(value) ? this : null;
   }

   public Widget handleEvent(Widget sender, byte eventCode) {
      // An unhandled event is passed to the parent; at the root the result is null.
      return this.parent != null ? this.parent.handleEvent(sender, eventCode) : null;
   }

   final void loadName(TagReader reader) {
      this.name = reader.getAttributeValue(null, "nm");
   }

   /**
    * The input is closed whether or not every step succeeds.
    */
   public final void load(InputStream input, String charset) throws IOException, XmlPullParserException {
      try {
         TagReader reader = new TagReader();
         reader.read(input, null);
         reader.next();
         // The charset argument is passed to require as the expected element name, not used as an
         // encoding; the element must close right after loadAttributes and end the document.
         reader.require(XmlPullParser.START_TAG, null, charset);
         this.loadAttributes(reader);
         reader.require(XmlPullParser.END_TAG, null, charset);
         reader.next();
         reader.require(XmlPullParser.END_DOCUMENT, null, null);
      } finally {
         input.close();
      }
   }

   // Splits text into lines no wider than maxWidth; '`' forces a line break.
   public static String[] wrapText(String text, int maxWidth) {
      // Null or empty text yields one empty line, so callers always get at least one element.
      if (text != null && !"".equals(text)) {
         Vector lines = new Vector();
         int lineStart = 0;
         int length = text.length();
         String line = null;
         int lineEnd;

         // Each outer pass builds one line from lineStart; the inner loop extends lineEnd one wrap
         // unit at a time (a word with its trailing space, or one CJK character) until the line is
         // too wide, a forced break is reached or the text ends.
         do {
            lineEnd = lineStart;
            // '`' is the forced line break.
            int lineBreakIndex = text.indexOf('`', lineEnd);

            do {
               int previousEnd = lineEnd;
               String previousLine = line;
               lineEnd = findWrapIndex(text, lineEnd);
               // A '`' before the next wrap point ends the line there; the increment further down
               // then steps past it, so it never appears in the output.
               if (lineBreakIndex >= 0 && lineBreakIndex < lineEnd) {
                  lineEnd = lineBreakIndex;
               }

               if (TextMetrics.measureText(line = text.substring(lineStart, lineEnd).trim()) > maxWidth) {
                  // When even the first unit overflows, the line is cut to the longest prefix
                  // narrower than maxWidth: if only "abcde" of "abcdefgh" fits, lineEnd becomes
                  // lineStart + 5 and "fgh" starts the next line. If no prefix fits, the over-wide
                  // unit is kept whole.
                  if (previousEnd == lineStart) {
                     // a single word is too wide: cut it at the longest prefix that fits
                     for(int cut = line.length() - 1; cut > 0; --cut) {
                        String trimmed;
                        if (TextMetrics.measureText(trimmed = line.substring(0, cut)) < maxWidth) {
                           lineEnd = previousEnd + cut;
                           line = trimmed;
                           break;
                        }
                     }
                     break;
                  }

                  // Otherwise the last unit is dropped and the line reverts to what fit before it;
                  // that unit begins the next line.
                  lineEnd = previousEnd;
                  line = previousLine;
                  break;
               }

               if (lineEnd == lineBreakIndex) {
                  ++lineEnd;
                  break;
               }
            } while(lineEnd < length);

            // Lines are trimmed, so spaces at wrap points are dropped from the output.
            lines.addElement(line);
            lineStart = lineEnd;
         } while(lineEnd < length);

         String[] array = new String[lines.size()];
         lines.copyInto(array);
         return array;
      } else {
         return new String[]{""};
      }
   }

   /**
    * Returns the index just past the next wrap unit: start + 1 for a CJK character, otherwise the
    * position after the next space or the text end, cut short at the first CJK character after
    * start. For "ab cd" from 0 it returns 3.
    */
   private static int findWrapIndex(String text, int start) {
      if (isCjk(text.charAt(start))) {
         return start + 1;
      } else {
         int pos;
         // indexOf returns 0 only when start is 0 and the text begins with a space, so this
         // advances start at most once.
         for(; (pos = text.indexOf(' ', start)) == 0; ++start) {
         }

         int end = pos;
         if (pos == -1) {
            end = text.length();
         } else {
            end = pos + 1;
         }

         for(pos = start + 1; pos < end; ++pos) {
            if (isCjk(text.charAt(pos))) {
               return pos;
            }
         }

         return end;
      }
   }

   private static boolean isCjk(int c) {
      // Characters in 0x2E80-0xABFF, 0xF900-0xFAFF and 0xFF00-0xFFDF wrap one at a time; Hangul
      // syllables from 0xAC00 fall outside the first range.
      return c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504;
   }

   public static int textWidth(String text) {
      return TextMetrics.measureText(text);
   }

   /**
    * Any exception is printed rather than thrown, and the stream is always closed. An unrecognized
    * tag leaves widget null, so loadAttributes throws and null is returned; a failure after
    * construction returns the partly loaded widget.
    */
   public static final Widget parse(InputStream input, BaseCanvas screen, WidgetEventListener listener) {
      Widget widget = null;

      try {
         TagReader reader = new TagReader();
         // Unlike load, the stream is decoded as UTF-8, and only a form element receives the
         // screen and listener.
         reader.read(input, "UTF-8");
         reader.next();
         String tagName = reader.getName();
         if ("form".equals(tagName)) {
            widget = new Form(screen, listener);
         } else if ("tb".equals(tagName)) {
            widget = new TableBlock(null);
         } else if ("stb".equals(tagName)) {
            widget = new ScrollableBlock(null);
         } else if ("tr".equals(tagName)) {
            widget = new ItemListLayout(null);
         } else if ("td".equals(tagName)) {
            widget = new StyledView(null);
         } else if ("a".equals(tagName)) {
            widget = new MenuElement(null);
         } else if ("l".equals(tagName)) {
            widget = new TextNode(null);
         } else if ("i".equals(tagName)) {
            widget = new Choice(null);
         } else if ("br".equals(tagName)) {
            widget = new SpacingBlock(null);
         } else if ("sep".equals(tagName)) {
            widget = new SepTag(null);
         } else if ("tab".equals(tagName)) {
            widget = new TabBar(null);
         }

         widget.loadAttributes(reader);
         reader.next();
         reader.require(XmlPullParser.END_DOCUMENT, null, null);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            input.close();
         } catch (IOException e) {
         }
      }

      return widget;
   }

   /**
    * Behaves like parse without the "form" tag, so a form document yields null here.
    */
   public static final Widget parseSimple(InputStream input) {
      Widget widget = null;

      try {
         TagReader reader = new TagReader();
         reader.read(input, "UTF-8");
         reader.next();
         String tagName = reader.getName();
         if ("tb".equals(tagName)) {
            widget = new TableBlock(null);
         } else if ("stb".equals(tagName)) {
            widget = new ScrollableBlock(null);
         } else if ("tr".equals(tagName)) {
            widget = new ItemListLayout(null);
         } else if ("td".equals(tagName)) {
            widget = new StyledView(null);
         } else if ("a".equals(tagName)) {
            widget = new MenuElement(null);
         } else if ("l".equals(tagName)) {
            widget = new TextNode(null);
         } else if ("i".equals(tagName)) {
            widget = new Choice(null);
         } else if ("br".equals(tagName)) {
            widget = new SpacingBlock(null);
         } else if ("sep".equals(tagName)) {
            widget = new SepTag(null);
         } else if ("tab".equals(tagName)) {
            widget = new TabBar(null);
         }

         widget.loadAttributes(reader);
         reader.next();
         reader.require(XmlPullParser.END_DOCUMENT, null, null);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            input.close();
         } catch (IOException e) {
         }
      }

      return widget;
   }

   // '{' starts a six-digit hex color code, '}' ends it, '`' is a line break.
   public static final int measureHeight(String text, int maxWidth) {
      // Returns 0 for null or empty text; otherwise starts at one line height and adds a line for
      // each '`' and each time the running width reaches maxWidth minus one CJK width, except at
      // the last character.
      if (text != null && text.length() != 0) {
         FontRenderer font = FontRenderer.getInstance();
         int currentX = 0;
         int totalHeight = TextMetrics.lineHeight;

         for(int i = 0; i < text.length(); ++i) {
            char ch;
            if ((ch = text.charAt(i)) == '{') {
               // Skips the six hex digits after '{'; colour codes and '}' take no width.
               i += 6;
            } else if (ch != '}') {
               if (ch == '`') {
                  totalHeight += TextMetrics.lineHeight;
                  currentX = 0;
               }

               // '`' is still measured after the reset, matching drawWrappedText, which also
               // queues it.
               currentX += font.charWidth(ch);
               if (currentX >= maxWidth - TextMetrics.cjkCharWidth && i != text.length() - 1) {
                  totalHeight += TextMetrics.lineHeight;
                  currentX = 0;
               }
            }
         }

         return totalHeight;
      } else {
         return 0;
      }
   }

   public static final void drawWrappedText(Graphics g, String text, int x, int y, int textColor, int maxWidth) {
      // Characters are queued with appendChar and a line is flushed with drawChars at a '`' or
      // when the width reaches maxWidth minus one CJK width; the final partial line is flushed
      // only if it has width. Text colour starts as textColor made opaque and changes at each '{'
      // code, so "{ff0000" switches to opaque 0xFFFF0000.
      if (text != null && text.length() != 0) {
         FontRenderer font = FontRenderer.getInstance();
         int currentX = 0;
         int currentBase = textColor | -16777216;
         int currentY = y;

         for(int i = 0; i < text.length(); ++i) {
            char ch;
            if ((ch = text.charAt(i)) == '{') {
               // Fewer than six characters after '{' throw StringIndexOutOfBoundsException, and a
               // non-hex digit throws NumberFormatException.
               currentBase = Integer.parseInt(text.substring(i + 1, i + 7), 16);
               currentBase |= -16777216;
               i += 6;
            } else if (ch != '}') {
               if (ch == '`') {
                  // Pending characters are drawn before moving down; the '`' is then queued at the
                  // start of the new line.
                  font.drawChars(g, x, currentY, 8);
                  currentY += TextMetrics.lineHeight;
                  currentX = 0;
               }

               font.appendChar(ch, currentBase, -16777216);
               if ((currentX += font.charWidth(ch)) >= maxWidth - TextMetrics.cjkCharWidth) {
                  font.drawChars(g, x, currentY, 8);
                  currentY += TextMetrics.lineHeight;
                  currentX = 0;
               }
            }
         }

         if (currentX != 0) {
            font.drawChars(g, x, currentY, 8);
         }

      }
   }

   public static void drawFrame(Graphics g, int x, int y, int width, int height, int color1, int color2) {
      // Draws an inset rounded outline in Theme.outerColors, then a full-size one in
      // Theme.innerColors, then fills the area two pixels in with a vertical gradient from color1
      // to color2.
      g.setColor(Theme.outerColors[Theme.themeIndex]);
      g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 6, 6);
      g.setColor(Theme.innerColors[Theme.themeIndex]);
      g.drawRoundRect(x, y, width, height, 8, 8);
      fillGradientRect(g, x + 2, y + 2, width - 3, height - 3, color1, color2);
   }

   public static void drawClickEffect(Graphics g, int x, int y) {
      // The new click overwrites the oldest of the ten slots. Each call then advances every active
      // effect by one frame and draws two jittered sprites that slide down two pixels per frame,
      // so a new effect is drawn on ten calls, at frames 2 through 11, and then cleared.
      effectX[effectCursor % effectX.length] = x;
      effectY[effectCursor % effectX.length] = y;
      effectFrames[effectCursor % effectX.length] = 1;
      ++effectCursor;

      for(int i = 0; i < effectX.length; ++i) {
         if (effectFrames[i] > 0) {
            ++effectFrames[i];
            GameCanvas.pictureRenderer.drawSprite(g, 264, Sprite.toScreenX(effectX[i]) - 8 + GameResources.randomNonNegative(10), Sprite.toScreenY(effectY[i]) - 10 + GameResources.randomNonNegative(5) + (effectFrames[i] << 1), 0, 0);
            GameCanvas.pictureRenderer.drawSprite(g, 265, Sprite.toScreenX(effectX[i]) - 8 + GameResources.randomNonNegative(10), Sprite.toScreenY(effectY[i]) - 12 + GameResources.randomNonNegative(5) + (effectFrames[i] << 1), 0, 0);
         }

         if (effectFrames[i] > 10) {
            effectFrames[i] = 0;
         }
      }

   }

   private static final int hashKey(int width, int height, int color1, int color2) {
      // Folds width, height and both colours into one int key with base 79; the arithmetic wraps
      // on overflow.
      return (((width + 395) * 79 + height) * 79 + color1) * 79 + color2;
   }

   // Fills the visible part of the rectangle with 32x32 tiles of a solid color.
   public static void fillTiledRect(Graphics g, int x, int y, int width, int height, int color) {
      // Without translucency, a single plain fillRect is used.
      if (!MemoryProfile.translucency) {
         g.setColor(color);
         g.fillRect(x, y, width, height);
      } else {
         // Without the image cache, tiles are drawn straight from pixelBuffer with drawRGB, and
         // the buffer is refilled only when color differs from lastColor.
         if (MemoryProfile.noImageCache) {
            if (color != lastColor) {
               lastColor = color;

               for(int i = 0; i < pixelBuffer.length; ++i) {
                  pixelBuffer[i] = lastColor;
               }
            }

            // Clips the area to the graphics clip: start takes the larger left or top edge, end
            // the smaller right or bottom edge, so only visible tiles are drawn.
            int startX = x > g.getClipX() ? x : g.getClipX();
            int startY = y > g.getClipY() ? y : g.getClipY();
            int endX = x + width > g.getClipWidth() + g.getClipX() ? g.getClipWidth() + g.getClipX() : x + width;
            int endY = y + height > g.getClipHeight() + g.getClipY() ? g.getClipHeight() + g.getClipY() : y + height;

            // Full tiles fill from the top-left, then strips cover the right and bottom remainders
            // and a final corner. For a 70x40 area: two tiles in one row, one 6x32 strip at the
            // right, two 32x8 strips along the bottom, and a 6x8 corner.
            for(int tileX = startX; tileX <= endX - 32; tileX += 32) {
               for(int tileY = startY; tileY <= endY - 32; tileY += 32) {
                  g.drawRGB(pixelBuffer, 0, 32, tileX, tileY, 32, 32, true);
               }
            }

            int widthRemainder = (endX - startX) % 32;
            if (widthRemainder > 0) {
               int rows = (endY - startY) >> 5;

               for(int row = 0; row < rows; ++row) {
                  // The scan length equals the strip width, so each row reads from the start of
                  // the single-colour buffer.
                  g.drawRGB(pixelBuffer, 0, widthRemainder, endX - widthRemainder, startY + (row << 5), widthRemainder, 32, true);
               }
            }

            int heightRemainder = (endY - startY) % 32;
            if (heightRemainder > 0) {
               int cols = (endX - startX) >> 5;

               for(int col = 0; col < cols; ++col) {
                  g.drawRGB(pixelBuffer, 0, 32, startX + (col << 5), endY - heightRemainder, 32, heightRemainder, true);
               }
            }

            if (heightRemainder > 0 && widthRemainder > 0) {
               g.drawRGB(pixelBuffer, 0, widthRemainder, endX - widthRemainder, endY - heightRemainder, widthRemainder, heightRemainder, true);
            }
         } else {
            // With the cache, each colour's 32x32 tile image is built once and reused; pixelBuffer
            // is refilled only when a new image must be made.
            Image img = (Image)imageCache.get(color);
            if (img == null) {
               lastColor = color;

               for(int i = 0; i < pixelBuffer.length; ++i) {
                  pixelBuffer[i] = lastColor;
               }

               // Alpha processing follows translucency, which is always true on this path.
               img = Image.createRGBImage(pixelBuffer, 32, 32, MemoryProfile.translucency);
               imageCache.put(lastColor, img);
            }

            int startX = x > g.getClipX() ? x : g.getClipX();
            int startY = y > g.getClipY() ? y : g.getClipY();
            int endX = x + width > g.getClipWidth() + g.getClipX() ? g.getClipWidth() + g.getClipX() : x + width;
            int endY = y + height > g.getClipHeight() + g.getClipY() ? g.getClipHeight() + g.getClipY() : y + height;

            for(int tileX = startX; tileX <= endX - 32; tileX += 32) {
               for(int tileY = startY; tileY <= endY - 32; tileY += 32) {
                  g.drawImage(img, tileX, tileY, 20);
               }
            }

            int widthRemainder = (endX - startX) % 32;
            if (widthRemainder > 0) {
               int rows = (endY - startY) >> 5;

               for(int row = 0; row < rows; ++row) {
                  // Partial tiles are drawn as the top-left region of the cached tile.
                  ImageRenderer.drawRegion(g, img, 0, 0, widthRemainder, 32, 0, endX - widthRemainder, startY + (row << 5), 20);
               }
            }

            int heightRemainder = (endY - startY) % 32;
            if (heightRemainder > 0) {
               int cols = (endX - startX) >> 5;

               for(int col = 0; col < cols; ++col) {
                  ImageRenderer.drawRegion(g, img, 0, 0, 32, heightRemainder, 0, startX + (col << 5), endY - heightRemainder, 20);
               }
            }

            if (heightRemainder > 0 && widthRemainder > 0) {
               ImageRenderer.drawRegion(g, img, 0, 0, widthRemainder, heightRemainder, 0, endX - widthRemainder, endY - heightRemainder, 20);
            }
         }

      }
   }

   public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int percent) {
      // The fill width is a plain percentage of width, so 50 on a 120-wide bar gives 60; the
      // percent is not clamped.
      int fillWidth = percent * width / 100;
      g.setColor(10526880);
      g.drawRoundRect(x - 2, y - 2, width + 4, height, 8, 8);
      g.setColor(2501666);
      g.fillRoundRect(x, y, width, height - 4, 6, 6);
      g.setColor(44800);
      g.fillRect(x + 1, y + 1, fillWidth - 1, height - 6);
      // A two-pixel strip is laid over the top of the bar through fillTiledRect.
      fillTiledRect(g, x + 1, y + 2, width - 2, 2, -2130706433);
   }

   public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int color1, int color2) {
      int index;
      // Non-positive sizes draw nothing.
      if (height > 0 && width > 0) {
         // Areas up to 2048 pixels are rendered once into an offscreen image cached by hashKey;
         // larger ones are painted row by row on every call. A 64x32 area is cached, 64x33 is not.
         if (width * height <= 2048) {
            Image image = (Image)gradientCache.get(hashKey(width, height, color1, color2));
            if (image == null) {
               image = Image.createImage(width, height);
               Graphics imageGraphics = image.getGraphics();
               int[] gradientColors = new int[height];
               // fillGradient fills one colour per row, from color1 at the top toward color2.
               FontRenderer.fillGradient(gradientColors, color1, color2);

               for(index = 0; index < height; ++index) {
                  imageGraphics.setColor(gradientColors[index]);
                  imageGraphics.fillRect(0, index, width, 1);
               }

               gradientCache.put(hashKey(width, height, color1, color2), image);
            }

            g.drawImage(image, x, y, 20);
         } else {
            int[] gradientColors = new int[height];
            FontRenderer.fillGradient(gradientColors, color1, color2);

            for(index = 0; index < height; ++index) {
               g.setColor(gradientColors[index]);
               g.fillRect(x, y + index, width, 1);
            }

         }
      }
   }
}
