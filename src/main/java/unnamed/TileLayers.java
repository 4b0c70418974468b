/*
 * Holds tiled image data: a tile bank where each tile owns 16 RGB565 palette entries and 128 pixel
 * bytes, plus per-layer arrays of tile indices and signed byte offsets. fromBytes fills it from a
 * self-describing blob, while build fills it from map page readers and the map's cell grid, also
 * flagging cells on the TileMap. unpack turns the palette into ints once. remapColors, applyTint
 * and restorePixels each unpack first, and applyTint keeps an untinted copy that restorePixels
 * puts back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class TileLayers {

  protected short[] palette565;
  protected byte[] tilePixels;
  protected short[][] layerTiles;
  protected byte[][] offsetX;
  protected byte[][] offsetY;
  protected boolean[] layerVisible;
  /**
   * Untinted palette copy made by applyTint; null when no tint is in force.
   */
  private Object savedPalette;
  public short widthPx;
  public short heightPx;
  /**
   * An int[] once unpack has run, null before.
   */
  protected Object palette;
  protected boolean decoded;
  protected short layerCount=1;
  protected byte tileSize=1;

  TileLayers() {}

  /**
   * Converts the RGB565 palette to int colours and drops palette565. copyPixelsInto needs it, so
   * it only works before this runs.
   */
  public final void unpack() {
      if (palette565 != null) {
        palette = new int[palette565.length];
        for (int d = 0; d < palette565.length; d++) {
          ((int[])palette)[d] = Sprite.fromRgb565(palette565[d]);
        }
        palette565 = null;
      }
      decoded = true;
    }

  public final void copyPixelsInto(Object target) {
    for (int i = 0; i < palette565.length; i++) {
      ((int[]) target)[i] = Sprite.fromRgb565(palette565[i]);
    }
  }

  public static TileLayers fromBytes(byte[] b) {
    // Null input, as from a failed decompress, gives a null result and so a null sprite image.
    if (b == null)
      return null;
    TileLayers g = new TileLayers();
    DataInputStream stm = new DataInputStream(new ByteArrayInputStream(b));
    try {
      g.readFrom(stm);
      stm.close();
    } catch (IOException ex) {
      // A read error is only printed; the partly filled object is still returned.
      ex.printStackTrace();
    }
    return g;
  }

  public static TileLayers build(DataInputStream[] pageReaders,DataInputStream dis,TileMap map) throws IOException {
    TileLayers g = new TileLayers();
    try {
      short totalTiles = 0;

      short[] numTiles = new short[pageReaders.length];
      for (int i = 0; i < pageReaders.length; i++) {
        // Null readers, for pages that failed to load, add no tiles; slots are numbered page by
        // page in reader order.
        if (pageReaders[i] != null) {
          numTiles[i] = pageReaders[i].readShort();
          totalTiles += numTiles[i];
        }
      }
      // Each tile uses 16 palette shorts and 128 pixel bytes, so slot s starts at s<<4 and s<<7.
      // Three tiles need 48 shorts and 384 bytes. The total is kept in a short.
      g.palette565 = new short[totalTiles << 4];
      g.tilePixels = new byte[totalTiles << 7];
      int tileSlot = 0;

      for (int t = 0; t < pageReaders.length; t++) {
        if (pageReaders[t] != null) {
          for (int f = 0; f < numTiles[t]; f++) {
            for (int px = 0; px < 16; px++) {
              g.palette565[(tileSlot << 4) + px] = pageReaders[t].readShort();
            }
            for (int fd = 0; fd < 128; fd++) {
              g.tilePixels[(tileSlot << 7) + fd] = pageReaders[t].readByte();
            }
            tileSlot++;
          }
          pageReaders[t].close();
        }
      }

      // Maps always get two layers, each covering every cell of the grid; layerVisible is left
      // null here.
      g.layerCount = 2;
      g.layerTiles = new short[g.layerCount][];
      g.offsetX = new byte[g.layerCount][];
      g.offsetY = new byte[g.layerCount][];
      int width = map.tilesWide;
      int height = map.tilesHigh;
      // Tiles are 16 pixels, e.g. 20 cells wide gives 320.
      g.widthPx = (short) (width << 4);
      g.heightPx = (short) (height << 4);
      int tilesPerLayer = width * height;
      for (int d = 0; d < g.layerCount; d++) {
        g.layerTiles[d] = new short[tilesPerLayer];
        g.offsetX[d] = new byte[tilesPerLayer];
        g.offsetY[d] = new byte[tilesPerLayer];
        g.tileSize = 16;
        for (int w = 0; w < tilesPerLayer; w++) {
          short value = dis.readShort();
          g.layerTiles[d][w] = MapLoader.getTileIndex(value);
          // Only layer 0 sets the occupied and solid flags, from bits 14 and 15.
          if (d == 0 && (!MapLoader.isBit14Clear(value))) {
            map.markOccupied(w);
          }
          if (d == 0 && (!MapLoader.isBit15Clear(value))) {
            map.markSolid(w);
          }
          // Layer 1 cells follow layer 0, e.g. with 10x8 cells, cell 3 of layer 1 is index 83.
          map.setCellData(w+d*tilesPerLayer, MapLoader.getTileLayer(value));
          // Offsets are relative to the grid centre: width 10, height 8 and cell 23 give column
          // 3-5 = -2 and row 2-4 = -2.
          g.offsetX[d][w] = (byte) (w % width - (width >> 1));
          g.offsetY[d][w] = (byte) (w / width - (height >> 1));
        }
      }

    } catch (IOException ex) {
      throw ex;
    }
    return g;
  }

  public final void remapColors() {
    ParticleEffect rep = ParticleEffect.getInstance();
    if (!decoded)
      unpack();
    int[] host = (int[])palette;
    // Applied in place, so calling this twice keys the colours twice.
    for (int i = 0; i < host.length; i++) {
      host[i] = rep.applyColorKey(host[i]);
    }
  }

  public final void applyTint(int tint) {
    if (!decoded)
      unpack();
    // Undoing any earlier tint first keeps tints from stacking, and the copy saved next is
    // untinted.
    restorePixels();
    int[] host = (int[])palette;
    savedPalette = new int[host.length];
    System.arraycopy(host, 0, savedPalette, 0, host.length);
    Sprite.filterArray(host, host,tint, tint >> 24);
  }

  public final void restorePixels() {
    if (!decoded)
      unpack();
    int[] host = (int[])palette;
    if (savedPalette != null) {
      System.arraycopy(savedPalette, 0, host, 0, host.length);
    }
    // Clearing the copy makes a second call leave the palette unchanged.
    savedPalette = null;
  }

  private void readFrom(DataInputStream reader) throws IOException {
    // Layout: width, height, tile count, the tiles, layer count, one visibility flag per layer,
    // then per layer a count and its index, x, y triples.
    widthPx = reader.readShort();
    heightPx = reader.readShort();
    short tileSetCount = reader.readShort();
    palette565 = new short[tileSetCount << 4];
    tilePixels = new byte[tileSetCount << 7];
    for (int ts = 0; ts < tileSetCount; ts++) {
      for (int colorIndex = 0; colorIndex < 16; colorIndex++) {
        palette565[(ts << 4) + colorIndex] = reader.readShort();
      }
      for (int byteIndex = 0; byteIndex < 128; byteIndex++) {
        tilePixels[(ts << 7) + byteIndex] = reader.readByte();
      }
    }
    layerCount = reader.readShort();
    layerTiles = new short[layerCount][];
    offsetX = new byte[layerCount][];
    offsetY = new byte[layerCount][];
    layerVisible = new boolean[layerCount];
    for (int l = 0; l < layerCount; l++) {
      layerVisible[l] = reader.readBoolean();
    }
    for (int z = 0; z < layerCount; z++) {
      short tileCount = reader.readShort();
      layerTiles[z] = new short[tileCount];
      offsetX[z] = new byte[tileCount];
      offsetY[z] = new byte[tileCount];
      for (int r = 0; r < tileCount; r++) {
        layerTiles[z][r] = reader.readShort();
        offsetX[z][r] = reader.readByte();
        offsetY[z][r] = reader.readByte();
      }
    }
  }
}
