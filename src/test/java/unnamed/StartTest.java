package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet starts, loads its resources and shows the login scene with its menu. */
public class StartTest {

  @Test
  public void reachesLoginSceneWithMenu() throws Exception {
    Emulator.start();
    assertEquals(0, GameCanvas.screenState);
    assertTrue(MapLoader.getProgress() >= 128);
    assertNotNull(GameMain.canvas);
    assertEquals("title", Emulator.scene());
  }
}
