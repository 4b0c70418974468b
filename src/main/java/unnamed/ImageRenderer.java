/*
 * Gives subclasses one drawing primitive, drawSprite, plus size and byte-picture hooks, and builds
 * shared helpers on them: icon, image and frame drawing all route to drawSprite, ProductCode
 * pictures pick byte or code drawing, and panels and highlight bars take colours from Theme
 * tables. The static helpers check regions before drawing and build tinted overlay images, kept in
 * a shared 50-entry cache so the pixel work runs once per key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws UI pictures by code and plain UI chrome. The transform constants are MIDP's
 * javax.microedition.lcdui.game.Sprite ones: ROT_k turns k quarter turns clockwise, MIRROR_ROT_k
 * mirrors first.
 */
public abstract class ImageRenderer {
    public static final int TRANS_ROT_1 = 5;
    public static final int TRANS_ROT_2 = 3;
    public static final int TRANS_ROT_3 = 6;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_MIRROR_ROT_1 = 7;
    public static final int TRANS_MIRROR_ROT_2 = 1;
    public static final int TRANS_MIRROR_ROT_3 = 4;
    /**
     * Transforms of the radar arrow, whose picture points right, for the hero's directions 0 (up),
     * 1 (down) and 2 (left); direction 3 (right) draws it unturned.
     */
    public static int arrowUp = TRANS_ROT_3;
    public static int arrowDown = TRANS_ROT_1;
    public static int arrowLeft = TRANS_ROT_2;
    /**
     * Tinted blend layers, keyed by image, position and tint.
     */
    static LruCache cache = new LruCache(50);
    /**
     * Added to every picture code before lookup.
     */
    int codeOffset;

    /**
     * Every code-based draw in this class ends here, so subclasses decide how a code and transform
     * become pixels.
     */
    public abstract void drawSprite(Graphics g, int code, int x, int y, int transform, int mode);

    public abstract int widthOf(int code);

    public abstract int heightOf(int code);

    public abstract void drawBytes(Graphics g, byte[] data, int x, int y, int w, int h, int mode);

    public abstract void drawText(Graphics g, String text, int x, int y, int anchor, int mode);

    public final void drawIcon(Graphics g, int code, int x, int y, int transform, int mode) {
        drawSprite(g, code, x, y, transform, mode);
    }

    public final void drawImage(Graphics g, int code, int x, int y, int transform, int mode) {
        drawSprite(g, code, x, y, transform, mode);
    }

    public final void drawFrame(Graphics g, int code, int x, int y, int transform, int mode) {
        drawSprite(g, code, x, y, transform, mode);
    }

    /**
     * Measures by code alone, even for a picture that carries digit pairs.
     */
    public final int measure(ProductCode picture) {
        return widthOf(picture.code);
    }

    public final int measureHeight(ProductCode picture) {
        return heightOf(picture.code);
    }

    /**
     * A picture given as digit pairs is a paperdoll; otherwise it is drawn by its code.
     */
    public final void drawImage(Graphics g, ProductCode picture, int x, int y, int w, int h, int transform, int mode) {
        if (picture.digits != null) {
            drawBytes(g, picture.digits, x, y, w, h, mode);
        } else {
            drawSprite(g, picture.code, x, y, transform, mode);
        }
    }

    /**
     * A plain panel: style & 3 is the border kind (0 one line, otherwise two) and style >> 2 the
     * theme. filled paints the background first.
     */
    public final void drawPanel(Graphics g, int x, int y, int w, int h, int style, boolean filled) {
        // Example: style 6 gives theme 1 and border kind 2, so a double border in theme 1's
        // colours.
        int theme = style >> 2;
        if (filled) {
            g.setColor(Theme.themeColors[theme]);
            g.fillRect(x, y, w, h);
        }
        g.setColor(Theme.outerColors[theme]);
        // drawRect covers one pixel more than its width and height, hence the minus one to stay
        // inside w by h; the inner rectangle is inset by one pixel on every side.
        g.drawRect(x, y, w - 1, h - 1);
        if ((style & 3) != 0) {
            g.setColor(Theme.innerColors[theme]);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
    }

    /**
     * Draws the region like Graphics.drawRegion. A missing image, an empty region or one that
     * leaves the image draws nothing.
     */
    public static final void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        // Graphics.drawRegion throws IllegalArgumentException for a source region outside the
        // image, so the check turns such calls into no-ops.
        if (image != null && w > 0 && h > 0 && sx >= 0 && sy >= 0 && sx + w <= image.getWidth() && sy + h <= image.getHeight()) {
            g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
        }
    }

    /**
     * Draws the region of image, then the same region of layer over it.
     */
    public static final void drawBlendedRegion(Graphics g, Image image, Image layer, int sx, int sy, int w, int h, int transform, int x, int y, int anchor, int mode, int tint) {
        drawRegion(g, image, sx, sy, w, h, transform, x, y, anchor);
        if (layer != null) {
            // The layer may be smaller than the base image, so the size is clamped to what remains
            // past (sx, sy); if nothing remains the size is not positive and drawRegion skips it.
            drawRegion(g, layer, sx, sy, Math.min(w, layer.getWidth() - sx), Math.min(h, layer.getHeight() - sy), transform, x, y, anchor);
        }
    }

    /**
     * Frame 0 of image slot imageIndex from (x, y) to its edges, each drawn pixel tinted by tint in
     * the given mode (as Sprite.filterPixel takes them); null when the image or the area is
     * missing.
     */
    public static final Image getBlendLayer(int imageIndex, int x, int y, int mode, int tint) {
        // Shift binds looser than plus, so slot 2, x 3, y 4, mode 0, tint 0 gives ((515 << 8) + 4)
        // * 79 * 79 = 822838404.
        int key = ((((imageIndex << 8) + x << 8) + y) * 79 + mode) * 79 + tint;
        Image layer = (Image) cache.get(key);
        Image sheet;
        // The sheet is fetched only on a cache miss, and a start point past its edge leaves layer
        // null.
        if (layer == null && (sheet = ImageManager.getInstance().getImage(imageIndex, 0, 0)) != null
                && x < sheet.getWidth() && y < sheet.getHeight()) {
            int w = sheet.getWidth() - x;
            int h = sheet.getHeight() - y;
            int[] pixels = new int[w * h];
            sheet.getRGB(pixels, 0, w, x, y, w, h);
            for (int i = 0; i < pixels.length; i++) {
                // Fully transparent pixels are left untouched so the layer keeps the sheet's
                // outline.
                if (pixels[i] >>> 24 != 0) {
                    pixels[i] = Sprite.filterPixel(pixels[i], tint, mode);
                }
            }
            layer = Image.createRGBImage(pixels, w, h, true);
            // Later calls with the same arguments reuse this image until the cache drops it.
            cache.put(key, layer);
        }
        return layer;
    }

    /**
     * A number on a small round badge whose top-left corner is (x, y); each digit widens it by 4.
     */
    public static final void drawBadge(Graphics g, byte count, int x, int y) {
        String text = String.valueOf(count);
        // Example: count 12 gives "12" and width 14; a negative count's minus sign widens it like
        // a digit.
        int w = 6 + 4 * text.length();
        g.setColor(0xC00000);
        g.fillRoundRect(x, y, w, 10, 8, 8);
        g.setColor(0xFFFFFF);
        // The baseline at y + 10 sits on the badge's bottom edge, centred horizontally.
        g.drawString(text, x + (w >> 1), y + 10, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * A highlight bar of one text line: style 0 filled (focus), any other style an outline.
     */
    public static final void drawHeaderBar(Graphics g, int x, int y, int w, int style) {
        // The theme comes from Theme.themeIndex, not from style.
        int theme = Theme.themeIndex;
        if (style == 0) {
            g.setColor(Theme.highlightFill[theme]);
            g.fillRect(x, y, w, TextMetrics.lineHeight + 8);
        }
        g.setColor(Theme.highlightBorder[theme]);
        // Height lineHeight + 7 makes the outline span the same lineHeight + 8 rows as the fill.
        g.drawRect(x, y, w - 1, TextMetrics.lineHeight + 7);
    }
}
