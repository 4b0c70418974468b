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
import org.junit.Test;

/**
 * Issue 4: a map file through MapLoader.decompress and decodeMap into a TileMap. maploader/small.mm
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
    assertEquals(48, map.width);
    assertEquals(32, map.height);
    TileLayers tiles = ((Animated) map.floorLayer.get(0)).data;
    assertArrayEquals(new short[] {1, 2, 3, 4, 5, 6}, tiles.layerTiles[0]);
    assertArrayEquals(new short[] {7, 7, 7, 7, 7, 7}, tiles.layerTiles[1]);
    assertFalse(map.isPassableCell(0, 0));
    assertTrue(map.isPassableCell(2, 0));
    assertFalse(map.isPassableCell(2, 1));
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
    assertNull(MapLoader.decompress(new ByteArrayInputStream(Arrays.copyOf(file, file.length - 8))));
    byte[] stream = MapLoader.decompress(new ByteArrayInputStream(file));
    try {
      Emulator.decode(Arrays.copyOf(stream, 40)); // cut inside layer 1
      fail("a truncated map stream was decoded");
    } catch (IOException expected) {
    }
  }

  /** Doubling an image gives the pixel between an opaque one and its transparent neighbour half their alpha. */
  @Test
  public void doubledImageHalvesTheAlphaAtTheEdgeOfItsShape() throws Exception {
    Emulator.start();
    int[] px = new int[2];
    // The map node marker (qita.pic frame 0): row 3 turns transparent after column 14.
    ImageManager.getInstance().getImage(ImageManager.OTHER_IMAGE, 0, 0).getRGB(px, 0, 2, 14, 3, 2, 1);
    assertArrayEquals(new int[] {0xff, 0}, new int[] {px[0] >>> 24, px[1] >>> 24});
    ImageManager.getInstance().getImage(ImageManager.OTHER_IMAGE, 0, 6).getRGB(px, 0, 1, 29, 6, 1, 1);
    assertEquals(0x7f, px[0] >>> 24);
  }
}
