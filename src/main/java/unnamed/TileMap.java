/*
 * Keeps a tile grid with per-tile flag bits and per-cell data bytes, plus the sprites placed on
 * it, and draws the tiles of blocked columns among game objects. allocateGrid must run before the
 * flag, data and sprite calls, and buildChunks before render, which reads the chunk array.
 * buildChunks turns each vertical run of blocked tiles into a column chunk, sorts chunks by bottom
 * edge and builds a 64x64 minimap. Each render picks on-screen chunks, records the object tiles
 * they overlap, merges chunks and objects by getValue and draws them, caching each redrawn tile
 * under its packed coordinates.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
  private byte[] tileFlags;
  private byte[] cellData;

  public int tilesWide;
  public int tilesHigh;

  private Vector blockingSprites;
  private Vector allSprites;

  public int clearColor;
  public int cellDepth;

  protected int cellCount;

  public static TileMap instance;
  public Image minimapImage;
  public SpriteGroup floorLayer;
  public SpriteGroup wallLayer;
  public int width;
  public int height;

  private Chunk[] chunks;
  private Vector drawList;
  public LruCache imageCache;

  public TileMap(final WorldView canvas) {
    this.blockingSprites = new Vector();
    this.allSprites = new Vector();
    this.drawList = new Vector();
    // Example: a 240x320 viewport gives 76800 / 1536 = 50.
    this.imageCache = new LruCache((WorldView.viewport.width * WorldView.viewport.height / 1536));
    this.tilesWide = 0;
    this.tilesHigh = 0;
    // The static refers to whichever TileMap was built last.
    TileMap.instance = this;
    this.floorLayer = SpriteGroup.create(0, canvas);
    this.wallLayer = SpriteGroup.create(0, canvas);
  }

  /**
   * Afterwards isPassable reports every tile passable, while isBlocked and getCellData need
   * allocateGrid again.
   */
  public final void clear() {
    this.blockingSprites.removeAllElements();
    this.allSprites.removeAllElements();
    this.minimapImage = null;
    this.tileFlags = null;
    this.cellData = null;
  }

  protected final void addSprite(final Animated animated) {
    this.allSprites.addElement(animated);
    final Sprite sprite = animated;
    // Bounds are inclusive and use the far edge, so posX 0 and width 16 cover tiles 0 and 1.
    final short left = (short)(sprite.posX >> 4);
    final short top = (short)(sprite.posY >> 4);
    final short right = (short)(sprite.posX + sprite.width >> 4);
    final short bottom = (short)(sprite.posY + sprite.height >> 4);
    // a sprite counts as blocking when any tile it covers is blocked
    boolean blocking = false;
    outer:
    for (short y = top; y <= bottom; ++y) {
      for (short x = left; x <= right; ++x) {
        if (this.isBlockedCell(x, y)) {
          blocking = true;
          break outer;
        }
      }
    }
    if (blocking) {
      this.blockingSprites.addElement(animated);
    }
  }

  public final void updateSprite(final int index, final int posX, final int posY) {
    // Indexes follow the order of addSprite calls; out-of-range indexes are ignored.
    if (index < 0 || index >= this.allSprites.size()) {
      return;
    }
    final Animated animated = (Animated)this.allSprites.elementAt(index);
    if (animated != null) {
      animated.onMoved(posX, posY);
    }
  }

  public final void buildChunks() {
    final Vector vector = new Vector();
    Chunk run = null;
    // Scans column by column, so a run never spans two columns and closes at the first free tile
    // or the column's end.
    for (int i = 0; i < this.tilesWide; ++i) {
      for (int j = 0; j < this.tilesHigh; ++j) {
        if (this.isBlockedCell(i, j)) {
          if (run == null) {
            run = new Chunk(this);
          }
          ++run.rows;
        }
        else if (run != null) {
          // y is the top of the first free tile, which is the run's bottom edge, and the extra
          // increment makes rows - 1 the run height render uses. Example: blocked rows 2 and 3
          // give y 64 and a top of 64 - 32 = 32.
          run.x = i << 4;
          run.y = j << 4;
          vector.addElement(run);
          ++run.rows;
          run = null;
        }
      }
      // A run that reaches the last row is closed after the column ends, at the map's bottom edge.
      if (run != null) {
        run.x = i << 4;
        run.y = this.tilesHigh << 4;
        vector.addElement(run);
        ++run.rows;
        run = null;
      }
    }
    this.sortChunks(vector);
    this.buildMinimap();
  }

  private void buildMinimap() {
    this.minimapImage = null;
    // Centres the map: 40 tiles wide starts at column (64 - 40) >> 1 = 12. A map over 64 tiles
    // either way does not fit the 4096-pixel buffer.
    final int offsetX = 64 - this.tilesWide >> 1;
    final int offsetY = 64 - this.tilesHigh >> 1;
    final int[] rgb = new int[4096];
    int background = -1073135777;
    if (Theme.variant == 1) {
      background = -1067968488;
    }
    for (int i = 0; i < rgb.length; ++i) {
      rgb[i] = background;
    }
    for (int j = 0; j < this.tilesHigh; ++j) {
      for (int k = 0; k < this.tilesWide; ++k) {
        // Each passable tile becomes one pixel; other tiles keep the background.
        if (this.isPassableCell(k, j)) {
          rgb[(j + offsetY << 6) + k + offsetX] = -1065320320;
        }
      }
    }
    this.minimapImage = Image.createRGBImage(rgb, 64, 64, MemoryProfile.translucency);
  }

  private void sortChunks(final Vector vector) {
    this.chunks = new Chunk[vector.size()];
    vector.copyInto(this.chunks);
    // Swapping every pair where chunks[i].y is below chunks[j].y leaves the array in ascending y
    // order after n squared comparisons.
    for (int i = 0; i < this.chunks.length; ++i) {
      for (int j = 0; j < this.chunks.length; ++j) {
        if (this.chunks[i].y < this.chunks[j].y) {
          final Chunk chunk = this.chunks[i];
          this.chunks[i] = this.chunks[j];
          this.chunks[j] = chunk;
        }
      }
    }
  }

  protected final void allocateGrid(final int tilesWide, final int tilesHigh, final int depth) {
    this.width = tilesWide << 4;
    this.height = tilesHigh << 4;
    // Fresh arrays start every flag and data byte at zero.
    this.tileFlags = new byte[tilesWide * tilesHigh];
    this.cellData = new byte[tilesWide * tilesHigh * depth];
    this.tilesWide = tilesWide;
    this.tilesHigh = tilesHigh;
    this.cellCount = tilesWide * tilesHigh;
  }

  /**
   * Flags act as two bits: markSolid sets bit 1 and markOccupied sets bit 2, each keeping the
   * other, so both calls in either order give 3. Indexes outside the grid are ignored.
   */
  protected final void markSolid(final int index) {
    if (this.isBlocked(index)) {
      this.tileFlags[index] = 3;
    }
    else if (index >= 0 && index < this.tileFlags.length) {
      this.tileFlags[index] = 1;
    }
  }

  protected final void markOccupied(final int index) {
    if (this.isPassable(index)) {
      this.tileFlags[index] = 2;
    }
    else if (index >= 0 && index < this.tileFlags.length) {
      this.tileFlags[index] = 3;
    }
  }

  protected final void setCellData(final int index, final int value) {
    // Stores the low byte with no range check; getCellData reads it back sign-extended as
    // -128..127 and returns 0 outside the array.
    this.cellData[index] = (byte)value;
  }

  private boolean isBlockedCell(final int x, final int y) {
    // Only the flat index is checked, so an x past the last column reads the start of the next
    // row.
    return this.isBlocked(x + y * this.tilesWide);
  }

  public final boolean isPassableCell(final int x, final int y) {
    return this.isPassable(x + y * this.tilesWide);
  }

  private boolean isPassable(final int index) {

    if (this.tileFlags == null) {
      return true;
    }
    // Passable means bit 1 is clear (0 or 2), and an unallocated grid is passable everywhere.
    return index >= 0 && index < this.tileFlags.length && (this.tileFlags[index] == 0 || this.tileFlags[index] == 2);
  }

  private boolean isBlocked(final int index) {
    // Blocked means bit 2 is set (2 or 3); this needs tileFlags allocated.
    return index >= 0 && index < this.tileFlags.length && (this.tileFlags[index] == 2 || this.tileFlags[index] == 3);
  }

  public final int getCellData(final int index) {
    if (index < 0 || index >= this.cellData.length) {
      return 0;
    }
    return this.cellData[index];
  }

  public final void render(final Vector vector, final Graphics graphics) {
    this.drawList.removeAllElements();
    for (int i = 0; i < this.chunks.length; ++i) {
      final Chunk chunk = this.chunks[i];
      final int screenX = Sprite.toScreenX(chunk.x);
      final int screenY = Sprite.toScreenY(chunk.y);
      // screenY is the chunk's bottom edge and its top lies rows - 1 cells above it.
      final boolean visible = screenX + 16 >= 0 && screenX <= GameCanvas.screenWidth &&
                  screenY >= 0 && screenY - (chunk.rows - 1 << 4) <= GameCanvas.screenHeight;
      if (visible) {
        // Only on-screen chunks are reset and entered, in their sorted y order.
        this.chunks[i].occupants.removeAllElements();
        this.drawList.addElement(this.chunks[i]);
      }
    }
    if (vector != null) {
      for (int size = vector.size(), j = 0; j < size; ++j) {
        final GameObject gameObject = (GameObject)vector.elementAt(j);
        if (gameObject.isVisible()) {
          final Sprite parent = gameObject.parent;
          final int posX = parent.posX;
          final int posY = parent.posY;
          final short left = (short)(posX >> 4);
          final short top = (short)(posY >> 4);
          final short right = (short)(posX + parent.width >> 4);
          final int bottomEdge = posY + parent.height;
          final short bottom = (short)(bottomEdge >> 4);
          for (int count = this.drawList.size(), k = 0; k < count; ++k) {
            final Object element = this.drawList.elementAt(k);
            if (element instanceof Chunk) {
              final Chunk chunk = (Chunk)element;
              // Only chunks whose bottom edge is at or below the object's bottom collect its
              // tiles.
              if (chunk.y >= bottomEdge) {
                for (short tileY = top; tileY <= bottom; ++tileY) {
                  for (short tileX = left; tileX <= right; ++tileX) {
                    final int cellBottom = (tileY << 4) + 16;
                    final int cellRight = (tileX << 4) + 16;
                    final int cellTop = tileY << 4;
                    final int cellLeft = tileX << 4;
                    final int chunkLeft = chunk.x;
                    final int chunkTop = chunk.y - (chunk.rows - 1 << 4);
                    final int chunkRight = chunkLeft + 16;
                    final int chunkBottom = chunk.y;
                    // Compares the object's tile rectangle with the chunk column's pixel
                    // rectangle; contains keeps each tile once when several objects overlap it.
                    if (cellLeft < chunkRight && cellTop < chunkBottom && cellRight > chunkLeft && cellBottom > chunkTop) {
                      // key packs the tile column into the low and the row into the high 16 bits
                      final Integer key = new Integer(tileX | tileY << 16);
                      if (!chunk.occupants.contains(key)) {
                        chunk.occupants.addElement(key);
                      }
                    }
                  }
                }
              }
            }
          }
          // Objects land among the chunks by getValue, so every draw-list entry must be an
          // Indexed.
          this.insertSorted(gameObject);
        }
      }
    }
    this.renderChunks(graphics);
  }

  public final void renderWithEffect(final GameObject gameObject, final Graphics graphics) {
    // With only this object listed, no chunk tiles are drawn, and the next render rebuilds the
    // list.
    this.drawList.removeAllElements();
    this.insertSorted(gameObject);
    this.renderChunks(graphics);
  }

  private void insertSorted(final Indexed indexed) {
    // Binary search that keeps low and high on probed entries and stops once they are adjacent,
    // then inserts between, before or after them; an equal value goes before its match. Example:
    // values 10, 20, 30 and new 25 move low to 1, then insert at index 2.
    final int value = indexed.getValue();
    int low = 0;
    int high = this.drawList.size() - 1;
    if (high == -1) {
      this.drawList.addElement(indexed);
      return;
    }
    while (low <= high) {
      final int mid = low + high >> 1;
      final int midValue;
      if (value == (midValue = ((Indexed)this.drawList.elementAt(mid)).getValue())) {
        this.drawList.insertElementAt(indexed, mid);
        return;
      }
      if (value > midValue) {
        low = mid;
      }
      else if (value < midValue) {
        high = mid;
      }
      if (high - low <= 1) {
        final Indexed lowItem = (Indexed)this.drawList.elementAt(low);
        final Indexed highItem = (Indexed)this.drawList.elementAt(high);
        if (value >= lowItem.getValue() && value <= highItem.getValue()) {
          this.drawList.insertElementAt(indexed, low + 1);
          return;
        }
        if (value < lowItem.getValue()) {
          this.drawList.insertElementAt(indexed, low);
          return;
        }
        if (value >= highItem.getValue()) {
          this.drawList.insertElementAt(indexed, high + 1);
          return;
        }
        return;
      }
    }
  }

  private void renderChunks(final Graphics graphics) {
    if (this.drawList.isEmpty()) {
      return;
    }
    for (int i = 0; i < this.drawList.size(); ++i) {
      final Object element = this.drawList.elementAt(i);
      if (element instanceof Chunk) {
        final Vector occupants = ((Chunk)element).occupants;
        if (occupants.isEmpty()) {
          continue;
        }
        for (int size = occupants.size(), j = 0; j < size; ++j) {
          final int key = ((Integer)occupants.elementAt(j)).intValue();
          final Object cached = this.imageCache.get(key);
          final int tileX = key & 0xFFFF;
          final int tileY = key >> 16;
          Sprite sprite = null;
          if (cached == null) {
            final int[] pixels = new int[256];
            final byte[] shades = new byte[256];
            // Walks blockingSprites from last to first, and each covering animated sprite paints
            // its current frame's 16x16 window at this tile into pixels and shades.
            for (int k = this.blockingSprites.size() - 1; k >= 0; --k) {
              sprite = (Sprite)this.blockingSprites.elementAt(k);
              final int left = sprite.posX >> 4;
              final int top = sprite.posY >> 4;
              final int right = sprite.posX + sprite.width >> 4;
              final int bottom = sprite.posY + sprite.height >> 4;
              final boolean covers = tileX >= left && tileX <= right && tileY >= top && tileY <= bottom && sprite instanceof Animated;
              if (covers) {
                final int offsetX = (tileX << 4) - sprite.posX;
                final int offsetY = (tileY << 4) - sprite.posY;
                ((Animated)sprite).renderFrame(((Animated)sprite).currentFrame(), offsetX, offsetY, 16, 16, pixels, shades);
              }
            }
            // Zero and positive shades leave the pixel alone; a negative shade s sets the alpha
            // byte to -s << 27, so -16 gives 0x80.
            for (int l = 0; l < shades.length; ++l) {
              if (shades[l] != 0 && shades[l] != 100) {
                final byte shade = shades[l];
                if (shade <= 0) {
                  pixels[l] = -shade << 27 | (pixels[l] & 0xFFFFFF);
                }
              }
            }
            // sprite holds the last sprite examined, so a tile is drawn and cached whenever
            // blockingSprites is not empty, even if none covered it.
            if (sprite != null) {
              // The cache holds int[] or Image depending on noImageCache, and cache hits are cast
              // the same way, so the flag must not change while entries remain.
              if (MemoryProfile.noImageCache) {
                graphics.drawRGB(pixels, 0, 16, Sprite.toScreenX(tileX << 4), Sprite.toScreenY(tileY << 4), 16, 16, true);
                this.imageCache.put(key, pixels);
              }
              else {
                final Image rgbImage = Image.createRGBImage(pixels, 16, 16, true);
                graphics.drawImage(rgbImage, Sprite.toScreenX(tileX << 4), Sprite.toScreenY(tileY << 4), 0);
                this.imageCache.put(key, rgbImage);
              }
            }
          }
          else {
            // Cached tiles are skipped once no blocking sprites remain.
            if (this.blockingSprites.isEmpty()) {
              continue;
            }
            if (MemoryProfile.noImageCache) {
              graphics.drawRGB((int[])cached, 0, 16, Sprite.toScreenX(tileX << 4), Sprite.toScreenY(tileY << 4), 16, 16, true);
            }
            else {
              graphics.drawImage((Image)cached, Sprite.toScreenX(tileX << 4), Sprite.toScreenY(tileY << 4), 0);
            }
          }
        }
      }
      else {
        // Other entries that are not visible GameObjects are skipped; the rest draw themselves in
        // list order.
        if (!(element instanceof GameObject)) {
          continue;
        }
        final GameObject gameObject = (GameObject)element;
        if (!gameObject.isVisible()) {
          continue;
        }
        gameObject.drawSprite(graphics);
      }
    }
  }
}
