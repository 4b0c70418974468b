/*
 * Checks that the game starts, that its first scene is the title, and that the login map reaches
 * both side edges of the screen once loading is done.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: the MIDlet starts, loads its resources and shows the login scene with its menu. */
public class StartTest {

  @Test
  public void reachesLoginSceneWithMenu() throws Exception {
    // Emulator.start waits, on the first start, for state 0, the login map loaded and a form.
    Emulator.start();
    assertNotNull(GameMain.canvas);
    assertEquals("title", Emulator.firstScene);
  }

  /** The login map covers the 480x320 screen: no band of its clear colour or black at either side. */
  @Test
  public void loginMapCoversTheScreen() throws Exception {
    Emulator.toTitle();
    Emulator.waitFor("the login map from edge to edge", () -> {
      int w = GameCanvas.screenWidth;
      int[] px = Emulator.screen();
      for (int y = 0; y < GameCanvas.screenHeight; y++) {
        // x steps by w - 1, so only columns 0 and w - 1 are checked: 0 and 479 at 480 wide.
        for (int x = 0; x < w; x += w - 1) {
          // exact colours: the map's water differs from its clear colour only below the 5-6-5 bits
          if (px[y * w + x] == (0xff000000 | GameMain.currentMap.clearColor) || px[y * w + x] == 0xff000000) {
            return false;
          }
        }
      }
      // With both edges covered, the wait still continues until the loader reports progress of at
      // least 127.
      return MapLoader.getProgress() >= 127;
    });
  }
}
