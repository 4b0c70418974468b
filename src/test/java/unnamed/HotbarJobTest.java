/*
 * Drives the game with key presses to put a skill on hotbar key 3, then checks the hero's quick
 * slot after logging out and back in. At the end it puts the slot's previous entry back, so the
 * hotbar ends as it began. The helper put always follows the same path: menu, skill page, slot
 * choice, skill list, world. It waits for each scene before sending the next key, because every
 * key acts on the scene waited for just before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 11's hotbar (issue 14): the skill page (12544, entry 0 of the system menu) puts a skill on a
 * hotbar key, the client saves the hotbar with 781, and the server sends it back with 783 at the
 * next world entry.
 */
public class HotbarJobTest {

  @Test
  public void skillPagePutsASkillOnAKeyAndItComesBackAfterLoggingIn() throws Exception {
    Emulator.village();
    // Index 2 is key 3, because put counts keys from 1 and quickSlots counts from 0.
    String before = Hero.getInstance().quickSlots[2];
    put(3, "护盾");
    assertEquals("key 3 of the hotbar", "hd", Hero.getInstance().quickSlots[2]);
    Emulator.key(-7);
    Emulator.waitScene("menu");
    Emulator.key('8');
    Emulator.waitFor("the title after logging out", () -> GameCanvas.screenState == 0);
    Emulator.village();
    assertEquals("the server kept 781 and sent it back with 783", "hd", Hero.getInstance().quickSlots[2]);
    // Restores the old slot by looking up its id in itemTable and choosing that entry's text by
    // name. This needs the old slot to hold an id that itemTable maps to an ElementDef.
    put(3, ((ElementDef) Hero.itemTable.entries.get(before)).text);
    assertEquals(before, Hero.getInstance().quickSlots[2]);
  }

  /** Opens the skill page from the system menu, picks key n on its choice, then the skill of that name. */
  private static void put(int n, String name) throws Exception {
    Emulator.key(-7);
    Emulator.waitScene("menu");
    Emulator.key('0');
    Emulator.waitScene("skill");
    Emulator.key(-5);
    Emulator.waitScene("slots");
    // Key n is reached with n - 1 presses of -2 from the first key: for n = 3, that is two
    // presses.
    for (int i = 1; i < n; i++) {
      Emulator.key(-2);
    }
    Emulator.key(-5);
    Emulator.waitScene("skill");
    // Moves down at most ten times until the focused item's title matches name. If nothing
    // matches, the FIRE below still picks whatever has focus.
    for (int i = 0; i < 10 && !name.equals(GameCanvas.instance.getActiveChild().getFocusItem().getTitle()); i++) {
      Emulator.key(-2);
    }
    Emulator.key(-5);
    Emulator.waitScene("menu");
    // -7 leaves the menu, and the wait for no scene makes sure the world is shown before the
    // caller goes on.
    Emulator.key(-7);
    Emulator.waitFor("the world", () -> Emulator.scene() == null);
  }
}
