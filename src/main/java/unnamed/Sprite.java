/*
 * Provides the base drawable with a position, size, draw layer and owning world, plus static pixel
 * helpers for renderers. The colour helpers turn RGB565 into ARGB and mix packed 0xRRGGBB pixels,
 * and they treat 0xFFFFFF with zero alpha as the transparent key; filterArray and filterPixel
 * route a mode number to one of them. updateCoverage adds the sprite to the world's per-cell
 * lists, and it dirties those cells only when a redraw is pending.
 */
package unnamed;

public class Sprite {
    public int posX;
    public int posY;
    public int width;
    public int height;
    protected boolean needsRedraw;
    public WorldView world;

    byte layer;

    public final void setLayer(byte layer) {
        this.layer = layer;
    }

    public Sprite(WorldView world, byte flags) {
        this.needsRedraw = true;
        layer = 100;
        this.world = world;
    }

    void renderInto(int[] frame, int worldX, int worldY, int viewX, int viewY, int regionWidth, int regionHeight, int stride, SpriteList targetObjects) {
    }

    public static final int fromRgb565(short pixel) {
        // -2017 is the transparent key colour
        if (pixel == -2017) {
            // Returns 0xFFFFFF with a zero alpha byte, the value the blend helpers treat as
            // transparent.
            return 16777215;
        }
        // Each 5- or 6-bit field moves to the top of its 8-bit channel with the low bits zero, so
        // red 0xF800 becomes 0xF80000 and channels top out at 248 or, for green, 252.
        return 0xFF000000 | (pixel & 0xF800) << 8 | (pixel & 0x7E0) << 5 | (pixel & 0x1F) << 3;
    }
    /**
     * Weights by alpha out of 32: each channel becomes (destination*alpha + overlay*(32-alpha)) /
     * 32, so 0 yields the overlay and 32 the destination. A transparent destination returns the
     * overlay, and the result has no alpha byte.
     */
    static final int blendAlpha(int overlay, int destinationPixel, int alpha) {
        if (destinationPixel == 16777215) {
            return overlay;
        }
        int rbContrib = destinationPixel & 0xFF00FF;
        int gContrib  = destinationPixel & 0x00FF00;
        int rbOverlay = overlay & 0xFF00FF;
        int gOverlay  = overlay & 0x00FF00;

        // Red and blue share one int because a channel sum is at most 255*32 = 8160 and cannot
        // spill 16 bits up. Example: overlay 0x000000, destination 0xFF0000 and alpha 16 give red
        // (255*16)>>5 = 127, so 0x7F0000.
        int blendedRb = (rbContrib - rbOverlay) * alpha + (rbOverlay << 5) & 0x1FE01FE0 |
                        (gContrib  - gOverlay)  * alpha + (gOverlay  << 5) & 0x1FE000;

        return blendedRb >> 5;
    }

    static final int blendByLuminance(int overlay, int destinationPixel, int threshold) {
        if (destinationPixel == 16777215) {
            return overlay;
        }

        // Weights 306, 601 and 117 sum to 1024, so shifting by 13 leaves a luminance of 0 to 31.
        int luminance = ((destinationPixel >> 16 & 0xFF) * 306
                       + (destinationPixel >> 8 & 0xFF) * 601
                       + (destinationPixel & 0xFF) * 117) >> 13;

        // Rescales the luminance above threshold onto 0..32; threshold must stay below 32 or this
        // divides by zero. Example: white gives luminance 31, and with threshold 16 alpha is
        // (15<<5)/16 = 30.
        int alpha = (luminance - threshold << 5) / (32 - threshold);
        if (alpha < 0) {
            return overlay;
        }

        int rbContrib = destinationPixel & 0xFF00FF;
        int gContrib  = destinationPixel & 0x00FF00;
        int rbOverlay = overlay & 0xFF00FF;
        int gOverlay  = overlay & 0x00FF00;

        int blendedRb = (rbContrib - rbOverlay) * alpha + (rbOverlay << 5) & 0x1FE01FE0 |
                        (gContrib  - gOverlay)  * alpha + (gOverlay  << 5) & 0x1FE000;

        return blendedRb >> 5;
    }
    /**
     * Callers pass the source pixel as overlay and the filter colour as destinationPixel, so mode
     * 1..31 moves each pixel mode/32 of the way toward the colour. A white colour turns every
     * pixel into 0xFFFFFF, a transparent-key source stays as it is, and other results get full
     * alpha.
     */
    private static int blendOpaque(int overlay, int destinationPixel, int alpha) {
        if (destinationPixel == 16777215) {
            return destinationPixel;
        }
        if (overlay == 16777215) {
            return overlay;
        }

        int rbContrib = destinationPixel & 0xFF00FF;
        int gContrib  = destinationPixel & 0x00FF00;
        int rbOverlay = overlay & 0xFF00FF;
        int gOverlay  = overlay & 0x00FF00;

        int blendedRb = (rbContrib - rbOverlay) * alpha + (rbOverlay << 5) & 0x1FE01FE0 |
                        (gContrib  - gOverlay)  * alpha + (gOverlay  << 5) & 0x1FE000;

        return 0xFF000000 | blendedRb >> 5;
    }
    /**
     * Adds per channel and clamps at 255; a zero on either side returns the other argument
     * unchanged, alpha included. Example: red 0xC0 plus 0x80 is 0x140, clamped to 0xFF.
     */
    public static final int addColors(int a, int b) {
        if (a == 0) {
            return b;
        }
        if (b == 0) {
            return a;
        }
        int colB = a & 0xFF;
        int colG = a & 0xFF00;
        int colR = a & 0xFF0000;
        int addB = b & 0xFF;
        int addG = b & 0xFF00;
        int addR = b & 0xFF0000;
        if ((colR += addR) > 16711680) {
            colR = 16711680;
        }
        if ((colG += addG) > 65280) {
            colG = 65280;
        }
        if ((colB += addB) > 255) {
            colB = 255;
        }
        return 0xFF000000 | colR | colG | colB;
    }
    /**
     * Subtracts per channel and clamps at zero, and it keeps the transparent key. Each difference
     * is a multiple of its channel unit, so the tests against 65280 and 255 are tests for zero or
     * below.
     */
    public static final int subtractColors(int a, int b) {
        if (a == 16777215) {
            return a;
        }
        if (b == 0) {
            return a;
        }
        int subB = b & 0xFF;
        int subG = b & 0xFF00;
        int subR = b & 0xFF0000;
        int colB = a & 0xFF;
        int colG = a & 0xFF00;
        int colR = a & 0xFF0000;
        if ((colR -= subR) <= 65280) {
            colR = 0;
        }
        if ((colG -= subG) <= 255) {
            colG = 0;
        }
        if ((colB -= subB) < 0) {
            colB = 0;
        }
        return 0xFF000000 | colR | colG | colB;
    }
    /**
     * Turns a into a gray level of 0 to 255 with luma weights summing to 1024, then adds tint b
     * per channel with clamping. Zero-alpha pixels pass through, and a black gray returns b.
     * Example: 0x808080 with tint 0x200000 gives 0xFFA08080.
     */
    private static int grayscaleBlend(int a, int b) {
        if ((a & 0xFF000000) == 0x0) {
            return a;
        }
        if (a == 0) {
            return b;
        }
        int grayR = (a >> 16 & 0xFF) * 306 + (a >> 8 & 0xFF) * 601 + (a & 0xFF) * 117 >> 10;
        int grayG = grayR;
        int grayB = grayR;
        if (grayR == 0 && grayG == 0 && grayB == 0) {
            return b;
        }
        if (b == 0) {
            return grayR << 16 | grayG << 8 | grayB;
        }
        int colB = b & 0xFF;
        int colG = b & 0xFF00;
        int colR = b & 0xFF0000;
        if ((colR += grayR << 16) > 16711680) {
            colR = 16711680;
        }
        if ((colG += grayG << 8) > 65280) {
            colG = 65280;
        }
        if ((colB += grayB) > 255) {
            colB = 255;
        }
        return 0xFF000000 | colR | colG | colB;
    }
    /**
     * Turns a into gray and subtracts b per channel, clamping at zero. With the inverted colour of
     * mode 33, gray 200 and a red filter 0xFF0000 give 0xFFC80000.
     */
    private static int grayscaleSubtract(int a, int b) {
        if ((a & 0xFF000000) == 0x0) {
            return a;
        }
        int grayR = (a >> 16 & 0xFF) * 306 + (a >> 8 & 0xFF) * 601 + (a & 0xFF) * 117 >> 10;
        int grayG = grayR;
        int grayB = grayR;
        if (b == 0) {
            return grayR << 16 | grayG << 8 | grayB;
        }
        int colB = b & 0xFF;
        int colG = b & 0xFF00;
        int colR = b & 0xFF0000;
        int outR;
        if ((outR = (grayR << 16) - colR) <= 65280) {
            outR = 0;
        }
        int outG;
        if ((outG = (grayG << 8) - colG) <= 255) {
            outG = 0;
        }
        int outB;
        if ((outB = grayB - colB) < 0) {
            outB = 0;
        }
        return 0xFF000000 | outR | outG | outB;
    }
    // modes: 1..31 blend by alpha, 32 grayscale add, 33 grayscale subtract, 34 add, 35 subtract
    public static void filterArray(final Object pixels, final Object offscreenPixels, final int color, final int mode) {
        // Both arrays must be int[] and dst at least as long as src; a mode outside 1..35 leaves
        // dst untouched.
        final int[] src = (int[])pixels;
        final int[] dst = (int[])offscreenPixels;
        int rgb = color & 0xFFFFFF;
        if (mode < 32 && mode > 0) {
            for (int i = 0; i < src.length; ++i) {
                dst[i] = Sprite.blendOpaque(src[i], rgb, mode);
            }
        }
        else if (mode == 32) {
            for (int i = 0; i < src.length; ++i) {
                dst[i] = Sprite.grayscaleBlend(src[i], rgb);
            }
        }
        else if (mode == 33) {
            // Inverting turns each channel c into 255 - c, so subtracting removes what the colour
            // lacks: a red filter keeps red and zeroes green and blue.
            rgb = ~rgb;
            for (int i = 0; i < src.length; ++i) {
                dst[i] = Sprite.grayscaleSubtract(src[i], rgb);
            }
        }
        else if (mode == 34) {
            for (int i = 0; i < src.length; ++i) {
                dst[i] = Sprite.addColors(src[i], rgb);
            }
        }
        else if (mode == 35) {
            rgb = ~rgb;
            for (int i = 0; i < src.length; ++i) {
                dst[i] = Sprite.subtractColors(src[i], rgb);
            }
        }
    }
    public static int filterPixel(final int argb, final int color, final int mode) {
        int rgb = color & 0xFFFFFF;
        if (mode < 32 && mode > 0) {
            return Sprite.blendOpaque(argb, rgb, mode);
        }
        if (mode == 32) {
            return Sprite.grayscaleBlend(argb, rgb);
        }
        if (mode == 33) {
            rgb = ~rgb;
            return Sprite.grayscaleSubtract(argb, rgb);
        }
        if (mode == 34) {
            return Sprite.addColors(argb, rgb);
        }
        if (mode == 35) {
            rgb = ~rgb;
            return Sprite.subtractColors(argb, rgb);
        }
        return argb;
    }

    public final void setPosition(final int x, final int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void markRedraw(final boolean needsRedraw) {
        this.needsRedraw = true;
    }

    public int getPosX() {
        return this.posX;
    }

    public int getPosY() {
        return this.posY;
    }

    public final int getScreenY() {
        // The offset is counted in 16-pixel cells, and viewPixelY % 16 - 16 adds the sub-cell
        // scroll (-16..-1). Example: viewTileY 3 and viewPixelY 4 add 48 - 12 = 36.
        return this.posY + (this.world.viewTileY << 4) + (this.world.viewPixelY % 16 - 16);
    }

    /**
     * Uses the shared WorldView.viewport, not this sprite's world. Java's % keeps the sign, so a
     * negative viewPixelX pushes the sub-cell part below -16.
     */
    public static final int toScreenX(final int n) {
        return n + (WorldView.viewport.viewTileX << 4) + (WorldView.viewport.viewPixelX % 16 - 16);
    }

    public static final int toScreenY(final int n) {
        return n + (WorldView.viewport.viewTileY << 4) + (WorldView.viewport.viewPixelY % 16 - 16);
    }

    public static final int fromScreenX(final int n) {
        return n - (WorldView.viewport.viewTileX << 4) - (WorldView.viewport.viewPixelX % 16 - 16);
    }

    public static final int fromScreenY(final int n) {
        return n - (WorldView.viewport.viewTileY << 4) - (WorldView.viewport.viewPixelY % 16 - 16);
    }

    // registers this sprite with every world cell it overlaps
    final void updateCoverage() {
        final int tilesWide = this.world.tilesWide;
        final int tilesHigh = this.world.tilesHigh;
        // The arithmetic shift floors, so a negative posX gives a negative cell that the clamp
        // below raises to 0.
        final int left = (this.posX >> 4) + this.world.viewTileX;
        final int top = (this.posY >> 4) + this.world.viewTileY;
        // right and bottom are exclusive bounds that count the partial first cell. Example: posX
        // 20 and width 20 give (19 + 4 >> 4) + 1 = 2 cells, covering pixels 16..47.
        final int right = (this.width - 1 + (this.posX & 0xF) >> 4) + 1 + left;
        final int bottom = (this.height - 1 + (this.posY & 0xF) >> 4) + 1 + top;
        int startX;
        if (left > 0) {
            startX = left;
        } else {
            startX = 0;
        }
        final int endX = Math.min(right, tilesWide);
        int startY;
        if (top > 0) {
            startY = top;
        } else {
            startY = 0;
        }
        final int endY = Math.min(bottom, tilesHigh);
        if (startX > tilesWide || endX < 0) {
            return;
        }
        if (startY > tilesHigh || endY < 0) {
            return;
        }
        // Both arrays are indexed row-major as row * tilesWide + column, so they need tilesWide *
        // tilesHigh entries.
        final SpriteList[] cells = this.world.cells;
        final boolean[] dirty = this.world.dirty;
        if (this.needsRedraw) {
            for (int i = startX; i < endX; ++i) {
                for (int j = startY; j < endY; ++j) {
                    final int cell = j * tilesWide + i;
                    dirty[cell] = true;
                    cells[cell].add(this);
                }
            }
        } else {
            for (int i = startX; i < endX; ++i) {
                for (int j = startY; j < endY; ++j) {
                    cells[j * tilesWide + i].add(this);
                }
            }
        }
        // Later calls re-register without dirtying cells until needsRedraw is set again.
        this.needsRedraw = false;
    }
}
