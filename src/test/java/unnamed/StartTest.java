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
}
