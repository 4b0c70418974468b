/*
 * Keeps an off-screen image of 16x16 cells covering the view plus a one-cell margin on each side.
 * Each paint empties the per-cell sprite lists, lets every sprite of every layer record its
 * coverage, then redraws only dirty cells pixel by pixel and draws the image shifted by the
 * sub-cell part of the origin. Moving the origin by whole cells, changing layers, the clear colour
 * or the tint marks every cell dirty. The static fields hold the active view and one shared render
 * target, which every constructor overwrites.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world view. Its layers of sprites are drawn cell by cell into a buffer of 16-pixel cells,
 * one cell more than the view on every side; only cells marked dirty are drawn again, and the
 * buffer is shown shifted by the pixel part of the origin.
 */
public final class WorldView {
    public static WorldView viewport;
    public static WorldView currentWorld;
    public static RenderTarget resources;
    /**
     * The map tint (mode << 24 | rgb, as Sprite.filterPixel takes it), applied while tinted is
     * set.
     */
    public static int mapTint;
    public static boolean tinted;

    public int width;
    public int height;
    /**
     * Screen position = world position + offset. viewTileX and viewPixelX split it so that
     * offsetX = (viewTileX << 4) + viewPixelX - 16, with viewPixelX in 0..15.
     */
    public int offsetX;
    public int offsetY;
    public int viewTileX;
    public int viewTileY;
    public int viewPixelX;
    public int viewPixelY;
    public int tilesWide;
    public int tilesHigh;
    /**
     * Per cell, the sprites over it this frame and whether it must be drawn again.
     */
    public SpriteList[] cells;
    public boolean[] dirty;
    private final Vector layers = new Vector();
    private int clearColor;
    private boolean animating = true;
    private final Image buffer;
    private final Graphics bufferGraphics;
    /**
     * Scratch pixels for one 16x16 cell, reused for every cell that is redrawn.
     */
    private final int[] cellPixels = new int[256];

    public WorldView(int width, int height, RenderTarget target) {
        this.width = width;
        this.height = height;
        resources = target;
        // One extra cell on each side: a 176x208 view gives 11 + 2 = 13 by 13 + 2 = 15 cells.
        tilesWide = (width >> 4) + 2;
        tilesHigh = (height >> 4) + 2;
        cells = new SpriteList[tilesWide * tilesHigh];
        dirty = new boolean[cells.length];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new SpriteList();
        }
        buffer = Image.createImage(tilesWide << 4, tilesHigh << 4);
        bufferGraphics = buffer.getGraphics();
        // An origin of -16, -16 gives viewTileX 0 and viewPixelX 0.
        setViewOrigin(-16, -16);
    }

    public static void setActive(WorldView world) {
        viewport = world;
        currentWorld = world;
    }

    public final void addLayer(SpriteGroup group) {
        layers.addElement(group);
    }

    /**
     * The map's colour layer: the colour under every other layer.
     */
    public final void addLayer(int color) {
        setClearColor(color);
    }

    public final void rebuildLayers() {
        repaintAll();
    }

    public final void removeLayer(SpriteGroup group) {
        layers.removeElement(group);
        repaintAll();
    }

    public final void releaseLayer(SpriteGroup group) {
        removeLayer(group);
    }

    public final void clearLayers() {
        layers.removeAllElements();
        repaintAll();
    }

    /**
     * paint calls this before coverage is recorded, so each list holds only the current frame's
     * sprites.
     */
    public final void clearPending() {
        for (int i = 0; i < cells.length; i++) {
            cells[i].clear();
        }
    }

    public final void repaintAll() {
        for (int i = 0; i < dirty.length; i++) {
            dirty[i] = true;
        }
    }

    public final void refresh() {
        repaintAll();
    }

    public final void resetView() {
        repaintAll();
    }

    public final void setViewOrigin(int x, int y) {
        offsetX = x;
        offsetY = y;
        // & 15 and >> 4 split negatives too: x = -20 gives viewPixelX 12 and -20 >> 4 = -2, so
        // viewTileX is -1; that gives (-1 << 4) + 12 - 16 = -20.
        viewPixelX = x & 15;
        viewPixelY = y & 15;
        // A change of whole cells moves every cell's content.
        if (viewTileX != (x >> 4) + 1 || viewTileY != (y >> 4) + 1) {
            viewTileX = (x >> 4) + 1;
            viewTileY = (y >> 4) + 1;
            repaintAll();
        }
    }

    public final void shiftView(int dx, int dy) {
        setViewOrigin(offsetX + dx, offsetY + dy);
    }

    public final void scrollBy(int dx, int dy) {
        shiftView(dx, dy);
    }

    public final void setClearColor(int color) {
        clearColor = color;
        repaintAll();
    }

    /**
     * While off, no layer is drawn: the view shows only the clear colour.
     */
    public final void setAnimating(boolean animating) {
        this.animating = animating;
    }

    /**
     * Turns the map tint on or off and tints the layers' images again.
     */
    public final void setTint(boolean on, int tint) {
        tinted = on;
        mapTint = tint;
        for (int l = 0; l < layers.size(); l++) {
            SpriteGroup group = (SpriteGroup) layers.elementAt(l);
            for (int i = 0; i < group.size(); i++) {
                Sprite sprite = group.get(i);
                // Only Animated sprites with pixel data are tinted again; other sprites keep their
                // images as they are.
                if (sprite instanceof Animated && ((Animated) sprite).data != null) {
                    if (on) {
                        ((Animated) sprite).data.applyTint(tint);
                    } else {
                        ((Animated) sprite).data.restorePixels();
                    }
                }
            }
        }
        // Every cell is redrawn, since any tinted image may cover any cell.
        repaintAll();
    }

    /**
     * Draws the view at the screen origin; the game canvas calls it every frame before
     * GameMain.paint.
     */
    public final void paint(Graphics g) {
        // The buffer and the dirty flags are left as they are, so cells stay dirty until the next
        // animated paint.
        if (!animating) {
            g.setColor(clearColor);
            g.fillRect(0, 0, width, height);
            return;
        }
        // The lists are emptied first so they hold only what updateCoverage adds this frame.
        clearPending();
        for (int l = 0; l < layers.size(); l++) {
            SpriteGroup group = (SpriteGroup) layers.elementAt(l);
            for (int i = 0; i < group.size(); i++) {
                group.get(i).updateCoverage();
            }
        }
        for (int i = 0; i < cells.length; i++) {
            if (dirty[i]) {
                // Cells are stored row by row: with tilesWide 13, cell 30 is column 4, row 2.
                int cellX = i % tilesWide;
                int cellY = i / tilesWide;
                for (int p = 0; p < 256; p++) {
                    // Each redrawn cell starts as the clear colour, so pixels no sprite covers
                    // show it.
                    cellPixels[p] = clearColor;
                }
                SpriteList list = cells[i];
                for (int k = 0; k < list.size(); k++) {
                    // Shift binds more loosely than minus, so the offset is (cellX − viewTileX) <<
                    // 4: with cellX 4 and viewTileX 1 it is 48.
                    list.get(k).renderInto(cellPixels, cellX - viewTileX << 4, cellY - viewTileY << 4, 0, 0, 16, 16, 16, list);
                }
                // processAlpha is false, so the cell is copied as opaque pixels.
                bufferGraphics.drawRGB(cellPixels, 0, 16, cellX << 4, cellY << 4, 16, 16, false);
                dirty[i] = false;
            }
        }
        // Offsetting by viewPixel − 16 puts the margin cells off-screen: viewPixelX 12 draws the
        // image at x = -4.
        g.drawImage(buffer, viewPixelX - 16, viewPixelY - 16, Graphics.TOP | Graphics.LEFT);
    }
}
