/*
 * Tests the map pipeline and some parts the renderer uses. The small map resource is decompressed
 * by MapLoader and decoded through Emulator into a TileMap, whose size, tile layers, passability
 * and objects are then checked, and a truncated file or stream must be refused. Other tests check
 * LruCache key membership, how a WorldView files a sprite into grid cells, whether the wall cell
 * in front of an object gets drawn (read back from the map's imageCache), and the alpha of a
 * doubled image. Most tests that build a view or an image call Emulator.start first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * A map file through MapLoader.decompress and decodeMap into a TileMap. maploader/small.mm
 * is LZMA-alone of a 3x2 map on the shipped page /res/p1.pic, layer 0 words 8001 0002 4003 0004
 * 0005 8006 (bit 15 solid, bit 14 occupied), layer 1 all 0007, and two objects: /res/b999.pic,
 * which is not shipped, and /res/b1.pic at (16, 0).
 */
public class MapLoaderTest {

  private static byte[] file() throws IOException {
    return Emulator.read("src/test/resources/maploader/small.mm");
  }

  @Test
  public void decodesSizeTilesAndObjects() throws Exception {
    TileMap map = Emulator.decode(MapLoader.decompress(new ByteArrayInputStream(file())));
    assertEquals(3, map.tilesWide);
    assertEquals(2, map.tilesHigh);
    // Pixel size is the tile count times 16: 3 x 16 = 48 wide and 2 x 16 = 32 high.
    assertEquals(48, map.width);
    assertEquals(32, map.height);
    TileLayers tiles = ((Animated) map.floorLayer.get(0)).data;
    // The flag bits are stripped from the tile numbers: 8001 becomes 1 and 4003 becomes 3.
    assertArrayEquals(new short[] {1, 2, 3, 4, 5, 6}, tiles.layerTiles[0]);
    assertArrayEquals(new short[] {7, 7, 7, 7, 7, 7}, tiles.layerTiles[1]);
    // Words are stored row by row, three per row. (0, 0) is 8001 with bit 15 set, so it is
    // blocked. (2, 0) is 4003, with only bit 14 set, so it is passable. (2, 1) is 8006 and
    // blocked.
    assertFalse(map.isPassableCell(0, 0));
    assertTrue(map.isPassableCell(2, 0));
    assertFalse(map.isPassableCell(2, 1));
    // Only one object is in wallLayer, the b1.pic one at (16, 0); b999.pic leaves no sprite there.
    assertEquals(1, map.wallLayer.size());
    Sprite object = map.wallLayer.get(0);
    assertEquals(16, object.posX);
    assertEquals(0, object.posY);
    assertEquals(32, object.width);
    assertEquals(48, object.height);
  }

  @Test
  public void refusesTruncatedMap() throws Exception {
    byte[] file = file();
    // Dropping the last 8 bytes cuts the compressed data, and decompress must return null rather
    // than throw.
    assertNull(MapLoader.decompress(new ByteArrayInputStream(Arrays.copyOf(file, file.length - 8))));
    byte[] stream = MapLoader.decompress(new ByteArrayInputStream(file));
    try {
      Emulator.decode(Arrays.copyOf(stream, 40)); // cut inside layer 1
      fail("a truncated map stream was decoded");
    } catch (IOException expected) {
    }
  }

  // A cache holds only the keys put in it since it was made or last cleared.
  @Test
  public void cacheHoldsOnlyItsKeys() {
    LruCache cache = new LruCache(5);
    cache.put(7, "page");
    assertFalse(cache.containsKey(0));
    cache.clear();
    assertFalse(cache.containsKey(7));
  }

  // A sprite partly left of the view's grid is registered with every cell it overlaps.
  @Test
  public void spritePartlyOffTheLeftCoversEachCellItOverlaps() throws Exception {
    Emulator.start();
    WorldView world = new WorldView(32, 32, WorldView.resources);
    world.setViewOrigin(0, 0);
    Sprite sprite = new Sprite(world, (byte) 0);
    sprite.setPosition(-4, 0); // pixels -4..3: the first two cells of the grid's row 1
    sprite.width = 8;
    sprite.height = 8;
    SpriteGroup layer = SpriteGroup.create(0, world);
    layer.add(sprite);
    world.addLayer(layer);
    world.paint(Image.createImage(32, 32).getGraphics());
    // paint fills the cells, so the counts are read after it. Each of the two cells must hold the
    // sprite exactly once.
    assertEquals(1, world.cells[world.tilesWide].size());
    assertEquals(1, world.cells[world.tilesWide + 1].size());
  }

  // Wall cells in front of an object are drawn over it: a wall across the screen's bottom edge,
  // and a wall that reaches the map's bottom row.
  @Test
  public void wallsInFrontCoverAnObjectAtTheScreenAndMapBottom() throws Exception {
    TileMap map = Emulator.decode(MapLoader.decompress(new ByteArrayInputStream(file())));
    GameObject behind = new GameObject();
    behind.parent = new EntitySprite(behind);
    behind.parent.setPosition(32, 0); // column 2, over the occupied cell (2, 0)
    behind.parent.width = 8;
    behind.parent.height = 10;
    // The screen's bottom edge lies 10 pixels below the top of the wall (2, 0).
    assertTrue(coveredAt(map, behind, GameCanvas.screenHeight - 10, 0));
    map.markOccupied(5); // (2, 1): the wall in column 2 now reaches the map's bottom row
    // Rebuilt after markOccupied so that the newly occupied cell is part of what render draws.
    map.buildChunks();
    // A height of 20 covers pixels 0..19, which is tile rows 0 and 1, so the object overlaps the
    // wall down to the map's bottom row.
    behind.parent.height = 20;
    assertTrue(coveredAt(map, behind, 0, 1));
  }

  /** Draws the map with that object, the view's origin at (0, y), and says whether the wall cell (2, row) was drawn. */
  private static boolean coveredAt(TileMap map, GameObject object, int y, int row) throws Exception {
    WorldView view = new WorldView(GameCanvas.screenWidth, GameCanvas.screenHeight, WorldView.resources);
    view.setViewOrigin(0, y);
    Vector objects = new Vector();
    objects.addElement(object);
    Image shot = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    // On the event thread, between two of the game's paints, which read the same viewport.
    Emulator.serially("the map drawn", () -> {
      // Swaps the shared viewport for the test view and restores it in finally. The game's next
      // paint then sees its own viewport again, even if render throws.
      WorldView shown = WorldView.viewport;
      WorldView.viewport = view;
      try {
        map.render(objects, shot.getGraphics());
      } finally {
        WorldView.viewport = shown;
      }
    });
    // imageCache keys hold the column in the low 16 bits and the row above them: (2, 1) is 2 | 1
    // << 16 = 65538.
    return map.imageCache.get(2 | row << 16) != null;
  }

  /** Doubling an image gives the pixel between an opaque one and its transparent neighbour half their alpha. */
  @Test
  public void doubledImageHalvesTheAlphaAtTheEdgeOfItsShape() throws Exception {
    Emulator.start();
    int[] px = new int[2];
    // The map node marker (qita.pic frame 0): row 3 turns transparent after column 14.
    ImageManager.getInstance().getImage(ImageManager.OTHER_IMAGE, 0, 0).getRGB(px, 0, 2, 14, 3, 2, 1);
    // Alpha is the top byte of an ARGB pixel, so >>> 24 leaves 0..255: 0xff (opaque) at column 14
    // and 0 at column 15.
    assertArrayEquals(new int[] {0xff, 0}, new int[] {px[0] >>> 24, px[1] >>> 24});
    // In the doubled image, column 29 lies between the copies of columns 14 and 15 (2 x 14 = 28, 2
    // x 15 = 30), and row 6 is row 3 doubled. Its alpha 0x7f is 0xff / 2 rounded down.
    ImageManager.getInstance().getImage(ImageManager.OTHER_IMAGE, 0, 6).getRGB(px, 0, 1, 29, 6, 1, 1);
    assertEquals(0x7f, px[0] >>> 24);
  }
}
