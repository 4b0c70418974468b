/*
 * Draws frames of a TileLayers tile set, either as a world sprite or into pixel buffers the caller
 * owns. The constructor unpacks the shared data once and takes its pixel size. setFrameRange and
 * advance step the current frame, which renderInto draws blended by opacity; renderFrame and
 * render draw any frame without blending. All three paths end in draw, which places each 16x16
 * tile, mirrors it when direction is non-zero, clips it, and reads its nibble pixels through the
 * tile's palette.
 */
package unnamed;

/**
 * One image of a TileLayers set, shown at its position in the world or drawn into pixel buffers.
 * A frame lists 16x16 tiles placed at (half the image in tileSize units + offset) * tileSize; each
 * tile has 256 four-bit pixels (high nibble first) into its own 16-colour palette.
 */
public class Animated extends Sprite {
    /**
     * May be null; then width and height stay unset and draw returns at once.
     */
    final TileLayers data;
    /**
     * Opacity rather than speed: 100 is opaque, and -1..-31 give alpha 8..248 in steps of 8.
     */
    public int opacity = 100;
    private int first;
    private int last;
    /**
     * Index into data.layerTiles. renderInto has a parameter of the same name, so it must reach
     * this field as this.frame.
     */
    private int frame;
    private byte direction;

    public Animated(TileLayers data, WorldView world) {
        super(world, (byte) 100);
        this.data = data;
        // unpack runs only while the shared data is still undecoded, so later sprites on the same
        // TileLayers reuse the first unpack.
        if (data != null) {
            if (!data.decoded) {
                data.unpack();
            }
            width = data.widthPx;
            height = data.heightPx;
        }
    }

    /**
     * Frames first to last are shown in turn by advance; the first one is shown at once.
     */
    public final void setFrameRange(int first, int last) {
        this.first = first;
        this.last = last;
        frame = first;
        markRedraw(true);
    }

    /**
     * Any non-zero direction mirrors the image left to right.
     */
    public final void setDirection(byte direction) {
        this.direction = direction;
    }

    public final void setOpacity(byte opacity) {
        this.opacity = opacity;
    }

    public final void advance() {
        // A one-frame range never changes, so it never asks for a redraw.
        if (first != last) {
            // Wraps to first after last: first 2 and last 4 give 2, 3, 4, 2. A frame left beyond
            // last by an earlier range also wraps to first.
            frame = frame >= last ? first : frame + 1;
            markRedraw(true);
        }
    }

    public final int currentFrame() {
        return frame;
    }

    public final void onMoved(int x, int y) {
        setPosition(x, y);
        markRedraw(true);
    }

    /**
     * Draws the part of the current frame that lies over the world rectangle (worldX, worldY, w,
     * h) at (viewX, viewY) of frame, blending by the opacity.
     */
    void renderInto(int[] frame, int worldX, int worldY, int viewX, int viewY, int w, int h, int stride, SpriteList targetObjects) {
        // The sprite's left edge is viewX plus its offset from the world rectangle: posX 120,
        // worldX 100 and viewX 0 give 20. Only this path blends, so a negative opacity mixes with
        // what frame already holds.
        draw(this.frame, frame, null, stride, viewX + posX - worldX, viewY + posY - worldY, viewX, viewY, w, h, 0, false, true);
    }

    /**
     * Draws the part (sx, sy, w, h) of frame f, in image pixels, into pixels with stride w, and
     * writes the opacity into shades for every pixel drawn.
     */
    public final void renderFrame(int f, int sx, int sy, int w, int h, int[] pixels, byte[] shades) {
        // Shifting the origin by (-sx, -sy) and clipping to (0, 0, w, h) keeps exactly the
        // requested part; the buffers must hold w * h entries.
        draw(f, pixels, shades, w, -sx, -sy, 0, 0, w, h, 0, false, false);
    }

    /**
     * Draws frame f with its top-left corner at (x, y) of pixels, clipped to the clip rectangle.
     * alpha, when given, receives the opacity of every pixel drawn. With applyTint, tint (mode << 24
     * | rgb, as Sprite.filterPixel takes it) is applied to each pixel.
     */
    public final void render(int[] pixels, byte[] alpha, int f, int stride, int x, int y, int clipX, int clipY, int clipW, int clipH, int tint, boolean applyTint) {
        draw(f, pixels, alpha, stride, x, y, clipX, clipY, clipW, clipH, tint, applyTint, false);
    }

    private void draw(int f, int[] dst, byte[] shades, int stride, int x, int y, int clipX, int clipY, int clipW, int clipH, int tint, boolean applyTint, boolean blend) {
        TileLayers d = data;
        // A missing image, a frame past the last one and a hidden frame draw nothing.
        if (d == null || f < 0 || f >= d.layerTiles.length || d.layerVisible != null && !d.layerVisible[f]) {
            return;
        }
        int[] palette = (int[]) d.palette;
        short[] tiles = d.layerTiles[f];
        int size = d.tileSize;
        int right = clipX + clipW;
        int bottom = clipY + clipH;
        for (int t = 0; t < tiles.length; t++) {
            // Tile origin inside the image. With widthPx 64 and tileSize 16, half the image is 2
            // units, so offset -2 puts the tile at x 0 and offset 1 puts it at x 48.
            int tx = ((d.widthPx / size >> 1) + d.offsetX[f][t]) * size;
            int ty = ((d.heightPx / size >> 1) + d.offsetY[f][t]) * size + y;
            // The mirror is taken about the sprite width before x is added: in a 64-pixel image a
            // tile at 0 moves to 48.
            if (direction != 0) {
                tx = width - 16 - tx;
            }
            tx += x;
            // Tiles wholly outside the clip rectangle are skipped; the loop bounds below trim
            // tiles that are partly covered.
            if (tx >= right || ty >= bottom || tx + 16 <= clipX || ty + 16 <= clipY) {
                continue;
            }
            int tile = tiles[t];
            // Rows start where the clip begins inside the tile and stop at row 16 or at the clip's
            // bottom edge, whichever comes first.
            for (int py = Math.max(0, clipY - ty); py < 16 && ty + py < bottom; py++) {
                for (int px = Math.max(0, clipX - tx); px < 16 && tx + px < right; px++) {
                    // A mirrored tile reads its source columns from right to left.
                    int sx = direction != 0 ? 15 - px : px;
                    // Each tile takes 128 bytes (tile << 7): 8 bytes per row, two pixels per byte.
                    int b = d.tilePixels[(tile << 7) + (py << 3) + (sx >> 1)];
                    // Each tile owns 16 palette entries starting at tile << 4. An even column
                    // takes the high nibble, an odd column the low one.
                    int color = palette[(tile << 4) + ((sx & 1) == 0 ? b >> 4 & 15 : b & 15)];
                    // 0x00FFFFFF, the transparent key, has a zero alpha byte.
                    if (color >>> 24 == 0) {
                        continue;
                    }
                    if (applyTint) {
                        color = Sprite.filterPixel(color, tint, tint >> 24);
                    }
                    // The destination index assumes the clip rectangle lies inside the buffer.
                    int i = (ty + py) * stride + tx + px;
                    if (shades != null) {
                        shades[i] = (byte) opacity;
                    }
                    // 32 + opacity turns -1..-31 into a weight of 31..1, and the result is forced
                    // opaque. A non-negative opacity, such as the default 100, copies the colour
                    // unchanged.
                    dst[i] = blend && opacity < 0 ? 0xFF000000 | Sprite.blendAlpha(color, dst[i], 32 + opacity) : color;
                }
            }
        }
    }
}
