/*
 * Logs the account walker in at a chosen map and pixel position, then drives the hero with keys,
 * the touch pad and taps. The tests check the result in the hero's tile, in the screen pixels and
 * in the position the test server last heard. walk holds an input until a condition is met. col
 * and row turn pixels into tiles. reported waits for the server to agree. drawn and arrow read the
 * screen to find the HUD images and the radar arrow. The last test calls findPath directly and
 * checks each step of the path.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import server.OtherPlayer;

/**
 * Jobs 6-8: enter the world with its HUD, walk (keys, touch pad, tap), see other units, use
 * portals and the world map; and the path finding the walks rest on. Map 1 (32x24 tiles) has a
 * portal to map 2 at column 28, row 15; map 2 has a closed one at column 15, row 2.
 */
public class WorldJobsTest {
  /**
   * Used as the account name, the password and the key for OtherPlayer.where.
   */
  static final String NAME = "walker";

  /**
   * From whatever state: back to the title, then the account walker, placed on map at x, y, logs
   * in through the login, server and role forms.
   */
  static Hero enter(int map, int x, int y) throws Exception {
    Emulator.toTitle();
    // Sets the account's map and pixel position on the server before logging in. x 160 puts the
    // hero at pixel 160, as entersTheWorldWithItsHud checks.
    OtherPlayer.account(NAME, map, x, y);
    Emulator.logIn(NAME, NAME);
    Emulator.inWorld(map);
    return Hero.getInstance();
  }

  /** Holds a key (or the touch pad at x, y when code is 0) until the hero's tile holds. */
  static void walk(int code, int x, int y, Emulator.Condition until) throws Exception {
    // A code of 0 selects the touch pad at (x, y) instead of a key.
    if (code != 0) {
      GameCanvas.instance.keyPressed(code);
    } else {
      GameCanvas.instance.pointerPressed(x, y);
    }
    try {
      Emulator.waitFor("the hero to get there", until);
    } finally {
      if (code != 0) {
        GameCanvas.instance.keyReleased(code);
      } else {
        GameCanvas.instance.pointerReleased(x, y);
      }
    }
  }

  static int col() {
    // >> 4 divides by the 16-pixel tile size: x 160 is column 10.
    return Hero.getRenderer().getPosX() >> 4;
  }

  static int row() {
    return Hero.getRenderer().getPosY() >> 4;
  }

  /** The server learns where the hero stands (776 at most every 900 ms). */
  static void reported() throws Exception {
    Emulator.waitFor("the move at the server", () -> {
      int[] at = OtherPlayer.where(NAME);
      // The map and both pixel coordinates must match, not just the tile.
      return at[0] == GameMain.currentMapId && at[1] == Hero.getRenderer().getPosX() && at[2] == Hero.getRenderer().getPosY();
    });
  }

  /** True when most opaque pixels of img, centred at (x, y), are on the screen. */
  static boolean drawn(int[] screen, Image img, int x, int y) {
    int w = img.getWidth();
    int h = img.getHeight();
    int[] px = new int[w * h];
    img.getRGB(px, 0, w, 0, 0, w, h);
    int opaque = 0;
    int same = 0;
    for (int i = 0; i < px.length; i++) {
      // Only fully opaque image pixels count, and colours are compared on RGB alone. Pixel i sits
      // on screen at (x - w/2 + i%w, y - h/2 + i/w). For example, a 16x16 image centred at (60,
      // 260) starts at (52, 252).
      if (px[i] >>> 24 == 0xff) {
        opaque++;
        same += (screen[(y - h / 2 + i / w) * GameCanvas.screenWidth + x - w / 2 + i % w] & 0xffffff) == (px[i] & 0xffffff) ? 1 : 0;
      }
    }
    // At least 90 % must match: 18 of 20 is enough. An image with no opaque pixel never counts as
    // drawn.
    return opaque > 0 && same * 10 >= opaque * 9;
  }

  @Test
  public void entersTheWorldWithItsHud() throws Exception {
    Hero hero = enter(1, 160, 160);
    assertEquals(NAME, hero.label);
    assertEquals(160, Hero.getRenderer().getPosX());
    assertEquals("pg", hero.quickSlots[0]);
    assertTrue("the skill table (1796)", Hero.itemTable.entries.containsKey("hq"));
    assertEquals("the portal zone (0x0208)", 1, GameMain.portalZones.length);
    Emulator.waitFor("the radar's frame, the hotbar and the touch pad", () -> {
      int w = GameCanvas.screenWidth;
      int h = GameCanvas.screenHeight;
      int[] screen = Emulator.screen();
      // Samples the pixel 32 rows down and 65 columns from the right edge. It must be one of two
      // colours.
      int radar = screen[32 * w + w - 65] & 0xffffff;
      // the last of the seven hotbar cells, side by side from x 160, (w - 240) / 7 wide
      int cell = (w - 240) / 7;
      // At 480 wide, a cell is 240 / 7 = 34 pixels, so the last cell's centre is 160 + 204 + 17 =
      // 381 at y h - 32.
      return (radar == 0xa5fcff || radar == 0xd03898) && drawn(screen, BaseCanvas.buttonImages[1], 160 + 6 * cell + (cell >> 1), h - 32)
          && drawn(screen, BaseCanvas.buttonImages[4], 60, h - 60);
    });
  }

  @Test
  public void walksWithKeysTouchPadAndTap() throws Exception {
    enter(1, 160, 160);
    // Right is held until column 12. Starting from y 160, the row must stay 10.
    walk(-4, 0, 0, () -> col() >= 12);
    assertEquals(10, row());
    reported();
    // At 480x320 map 1 leaves the camera room to follow downwards from here.
    final int screenY = Sprite.toScreenY(Hero.getRenderer().getPosY());
    // The touch pad is pressed at (60, h - 20), below where buttonImages[4] is drawn at (60, h -
    // 60). The hero walks down to row 12.
    walk(0, 60, GameCanvas.screenHeight - 20, () -> row() >= 12);
    // The hero's screen y must stay within 4 pixels, so the camera scrolled with it.
    assertEquals("the camera follows", screenY, Sprite.toScreenY(Hero.getRenderer().getPosY()), 4);
    reported();
    final int c = col();
    final int r = row() - 4;
    // Taps the centre of the tile four rows up: column c maps to pixel c * 16 + 8, so column 12 is
    // pixel 200.
    Emulator.tap(Sprite.toScreenX(c * 16 + 8), Sprite.toScreenY(r * 16 + 8));
    Emulator.waitFor("the walk to the tapped tile", () -> col() == c && row() == r);
    reported();
  }

  @Test
  public void radarArrowPointsTheWayTheHeroWalks() throws Exception {
    enter(1, 160, 160);
    // key, then the way {dx, dy}: up, down, left, right
    int[][] ways = {{-1, 0, -1}, {-2, 0, 1}, {-3, -1, 0}, {-4, 1, 0}};
    for (int[] way : ways) {
      Emulator.key(way[0]);
      Emulator.waitFor("the arrow after key " + way[0], () -> java.util.Arrays.equals(new int[] {way[1], way[2]}, arrow()));
    }
  }

  /**
   * The way the radar's arrow (its white pixels) points, as {dx, dy}: its tip is thin, so the
   * middle of its box lies beyond the middle of its mass toward the tip.
   */
  static int[] arrow() throws Exception {
    int w = GameCanvas.screenWidth;
    int[] px = Emulator.screen();
    int n = 0;
    int sx = 0;
    int sy = 0;
    // The box starts inverted (min at w and 66, max at 0), so the first white pixel sets it. It
    // holds minX, minY, maxX and maxY.
    int[] box = {w, 66, 0, 0};
    for (int y = 0; y < 66; y++) {
      for (int x = w - 66; x < w; x++) {
        // Near-white means every channel's high nibble is f.
        if ((px[y * w + x] & 0xf0f0f0) == 0xf0f0f0) {
          n++;
          sx += x;
          sy += y;
          box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
        }
      }
    }
    // Twice the box middle minus twice the centroid, multiplied by n to stay in integers. Box x
    // from 10 to 20 with centroid 14 gives (30 - 28) · n > 0, which points right.
    int dx = (box[0] + box[2]) * n - 2 * sx;
    int dy = (box[1] + box[3]) * n - 2 * sy;
    // The larger axis wins, and ties go to dy. With no white pixels, n is 0 and the result is {0,
    // 0}.
    return Math.abs(dx) > Math.abs(dy) ? new int[] {Integer.signum(dx), 0} : new int[] {0, Integer.signum(dy)};
  }

  @Test
  public void otherUnitsAppearWalkTurnAndLeave() throws Exception {
    enter(1, 160, 160);
    // Four tiles right of the hero and two tiles down. walk(-32, 0) then moves the stranger from x
    // 224 to 192.
    OtherPlayer.account("stranger", 1, 224, 192);
    final OtherPlayer other = new OtherPlayer(Emulator.port, "stranger");
    Emulator.waitFor("the stranger (1024)", () -> SpriteRegistry.findById(other.id) != null);
    final Unit unit = (Unit) SpriteRegistry.findById(other.id);
    assertEquals("stranger", unit.label);
    other.walk(-32, 0);
    Emulator.waitFor("the stranger's walk (1026)", () -> unit.parent.getPosX() == 192);
    other.turn(3);
    Emulator.waitFor("the stranger's turn (1051)", () -> unit.parent.direction == 3);
    other.leave();
    Emulator.waitFor("the stranger leaving (1025)", () -> SpriteRegistry.findById(other.id) == null);
  }

  @Test
  public void portalChangesTheMap() throws Exception {
    // Column 26, row 15 is two tiles left of the portal. The wait also ends if the screen state
    // leaves 4, the world.
    enter(1, 26 * 16, 15 * 16);
    walk(-4, 0, 0, () -> col() >= 28 || GameCanvas.screenState != 4);
    Emulator.inWorld(2);
    // Arrival on map 2 is at pixel (80, 240).
    assertArrayEquals(new int[] {80, 240}, new int[] {Hero.getRenderer().getPosX(), Hero.getRenderer().getPosY()});
    assertEquals("map 2's zones", 2, GameMain.portalZones.length);
    reported();
  }

  @Test
  public void closedPortalPushesTheHeroOut() throws Exception {
    // Two rows below the closed portal. The tap sends the hero to row 3, inside the portal's zone.
    enter(2, 15 * 16, 5 * 16);
    Emulator.frames(2);
    Emulator.tap(Sprite.toScreenX(15 * 16 + 8), Sprite.toScreenY(3 * 16 + 8));
    // The push must move the hero sideways, out of columns 15 and 16, on row 3.
    Emulator.waitFor("the push out of the zone", () -> row() == 3 && (col() < 15 || col() > 16));
    assertTrue(GameMain.isWalkableTile((short) col(), (short) row()));
    // The last log line must end in the same text the world map shows for a closed node.
    assertTrue(((Object[]) GameCanvas.logList.lastElement())[0].toString().endsWith("\u7981\u5730\u5c1a\u672a\u5f00\u653e"));
    assertEquals(4, GameCanvas.screenState);
    assertEquals(2, GameMain.currentMapId);
    final int y = Hero.getRenderer().getPosY();
    // Walking down afterwards shows the hero still moves after the push.
    walk(-2, 0, 0, () -> Hero.getRenderer().getPosY() > y);
    reported();
  }

  @Test
  public void worldMapTravelsToANodeAndRefusesAClosedOne() throws Exception {
    enter(1, 160, 160);
    Emulator.page(1);
    Emulator.key('5');
    Emulator.waitFor("the world map (0x0204)", () -> GameCanvas.screenState == 7);
    // The node list is {1, 2, 3}, and currentNode is an index into it.
    assertArrayEquals(new int[] {1, 2, 3}, GameMain.nodeIds);
    assertEquals(0, GameMain.currentNode);
    // Right steps to the next index, and fire travels there. Index 1 leads to map 2 at x 80.
    Emulator.key(-4);
    Emulator.waitFor("node 1", () -> GameMain.currentNode == 1);
    Emulator.key(-5);
    Emulator.inWorld(2);
    assertEquals(80, Hero.getRenderer().getPosX());
    Emulator.key('5');
    Emulator.waitFor("the world map", () -> GameCanvas.screenState == 7);
    Emulator.key(-4);
    Emulator.waitFor("node 2", () -> GameMain.currentNode == 2);
    Emulator.key(-5);
    // Index 2 is refused with a message. State stays 7, and -7 goes back to map 2 at the same x.
    assertEquals("\u7981\u5730\u5c1a\u672a\u5f00\u653e", Emulator.message());
    assertEquals(7, GameCanvas.screenState);
    Emulator.key(-7);
    Emulator.inWorld(2);
    assertEquals(80, Hero.getRenderer().getPosX());
  }

  /** After the MIDlet starts again (a new canvas and world view), the hero enters, shows and walks. */
  @Test
  public void heroWalksAfterTheMidletStartsAgain() throws Exception {
    Emulator.toTitle();
    final GameCanvas old = GameCanvas.instance;
    ((midlet.MainMidlet) midlet.MainMidlet.mid).startApp();
    Emulator.waitFor("the new title", () -> GameCanvas.instance != old && "title".equals(Emulator.scene()));
    enter(1, 26 * 16, 20 * 16);
    walk(-4, 0, 0, () -> col() >= 27);
    assertTrue(Hero.getInstance().isVisible());
  }

  /** The hero's path finding (type 5) on map 1, whose tiles at columns 11-13, rows 3-4 are blocked. */
  @Test
  public void pathGoesAroundBlockedTilesAndGivesUpOnAWall() throws Exception {
    // Enters only if not already in map 1's world, so the test may reuse the world an earlier test
    // left.
    if (GameCanvas.screenState != 4 || GameMain.currentMapId != 1) {
      enter(1, 160, 160);
    }
    assertFalse(GameMain.isWalkableTile((short) 12, (short) 3));
    // From the asserts, the arguments are start column and row, then target column and row, then
    // type 5. Each Span index is column * 100 + row, so 1202 is column 12, row 2, and the start
    // 1205 is column 12, row 5.
    java.util.Vector path = GameMain.findPath(12, 5, 12, 2, 5);
    assertEquals("from the target back", 1202, ((Span) path.elementAt(0)).index);
    assertTrue("a detour", path.size() > 3);
    int at = 1205;
    // The path runs from the target back to the start, so it is walked from its last element. Each
    // step must go to one of the eight neighbouring tiles and land on a walkable one.
    for (int i = path.size() - 1; i >= 0; i--) {
      int next = ((Span) path.elementAt(i)).index;
      assertTrue(Math.abs(next / 100 - at / 100) <= 1 && Math.abs(next % 100 - at % 100) <= 1);
      assertTrue(GameMain.isWalkableTile((short) (next / 100), (short) (next % 100)));
      at = next;
    }
    // A blocked target, (12, 3), gives an empty path and logs word 203.
    assertEquals(0, GameMain.findPath(12, 5, 12, 3, 5).size());
    assertEquals(GameResources.getWord(203), ((Object[]) GameCanvas.logList.lastElement())[0]);
  }
}
