/*
 * Drives the settings screen through key presses, the way a player does: choose moves focus to a
 * choice, opens its list and picks an entry, and confirm presses the confirming item. The first
 * test applies four choices and checks the effects in memory, in the record store and on screen.
 * It then restarts the MIDlet with reset statics, and logs in to see the server's value return.
 * Finally it restores the first style so later tests share a known game. The second test feeds
 * blocks to PacketCodec directly and reads back what it would send.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 16: a choice on the settings screen is applied at once, kept in the record store, sent to
 * the server and read back at the next start; the server's values come back when it pushes them.
 */
public class SettingsJobTest {

  /** The settings screen from the system menu (right soft key, entry 9). */
  static void openInWorld() throws Exception {
    Emulator.key(-7);
    Emulator.waitScene("menu");
    Emulator.key('9');
    Emulator.waitScene("set");
  }

  /** Focuses the choice nm, opens its list and picks the entry with this label. */
  static void choose(String nm, String label) throws Exception {
    // Focus moves down (-2) at most 30 times until the item named nm holds it. The bound stops a
    // missing name from looping forever; in that case the -5 below acts on whatever has focus.
    for (int i = 0; i < 30 && !nm.equals(GameCanvas.instance.getActiveChild().getFocusItem().name); i++) {
      Emulator.key(-2);
    }
    Emulator.key(-5);
    // The scene leaving "set" means the choice's list is open.
    Emulator.waitFor("the list of " + nm, () -> !"set".equals(Emulator.scene()));
    // List entries are matched by title, with at most 15 steps down.
    for (int i = 0; i < 15 && !label.equals(GameCanvas.instance.getActiveChild().getFocusItem().getTitle()); i++) {
      Emulator.key(-2);
    }
    Emulator.key(-5);
    Emulator.waitScene("set");
  }

  static void confirm() throws Exception {
    // Moves focus to the item reported as "set" and presses fire. Unlike choose, it waits for
    // nothing, so callers wait for the effect themselves.
    for (int i = 0; i < 30 && !"set".equals(Emulator.focus()); i++) {
      Emulator.key(-2);
    }
    Emulator.key(-5);
  }

  @Test
  public void choiceIsAppliedKeptSentAndReadBackAtNextStart() throws Exception {
    Emulator.logIn("test", "test");
    Emulator.inWorld(0);
    openInWorld();
    // Rows pair with the choices as the calls show: row 0 for s0, 1 for s1, 2 for h0, 4 for s25.
    // The column is the entry's place in its list.
    String[][] options = GameResources.settingOptions;
    choose("s0", options[0][1]);
    choose("s1", options[1][2]);
    choose("h0", options[2][2]);
    choose("s25", options[4][1]);
    confirm();
    // Entry 1 of s0 is theme 1. Its background end colour must appear and theme 0's must be gone.
    Emulator.waitFor("the menu in rose gold", () -> Emulator.shows(Theme.bgEnd[1]) && !Emulator.shows(Theme.bgEnd[0]));
    assertEquals("hide friendly units", 2, GameObject.displayFilter);
    assertFalse("system font", MemoryProfile.bitmapFont);
    // One byte per setting, indexed by the number in the choice's name. Entry 2 of s1 is kept as 2
    // at byte 1, and entry 1 of s25 is kept as 0 at byte 25.
    byte[] kept = GameResources.loadRecord("settings");
    assertEquals(2, kept[1]);
    assertEquals(0, kept[25]);

    // The next start: from the title, with the statics a new VM starts with, the MIDlet's
    // startApp runs the start sequence on a new canvas (the emulator's memory store lasts only
    // as long as the MIDlet).
    Emulator.toTitle();
    // Reset to the start values, so the assertions after startApp pass only if the start sequence
    // reads the record back.
    GameObject.displayFilter = 0;
    Theme.themeIndex = 0;
    MemoryProfile.bitmapFont = true;
    Hero.getInstance().hpPotionThreshold = 0;
    GameCanvas old = GameCanvas.instance;
    ((midlet.MainMidlet) midlet.MainMidlet.mid).startApp();
    Emulator.waitFor("the new title", () -> GameCanvas.instance != old && "title".equals(Emulator.scene()));
    assertEquals(2, GameObject.displayFilter);
    assertEquals("rose gold", 1, Theme.themeIndex);
    assertFalse(MemoryProfile.bitmapFont);
    // The server kept the 50 % threshold (772) and gives it back on entering the world (786).
    Emulator.logIn("test", "test");
    Emulator.inWorld(0);
    // The threshold stays 0 after the restart until the world is entered. Then it becomes option
    // 2, the one chosen for h0.
    Emulator.waitFor("the thresholds (786)", () -> Hero.getInstance().hpPotionThreshold == 2);

    // Back to the usual settings, by way of the custom style, which has no colour editor and
    // looks like the first.
    openInWorld();
    choose("s0", options[0][4]);
    choose("s1", options[1][0]);
    choose("h0", options[2][0]);
    choose("s25", options[4][0]);
    confirm();
    // Opening the screen again builds it anew, so the colours checked are those of the style now
    // in force.
    Emulator.key('9');
    Emulator.waitScene("set");
    Emulator.waitFor("the settings made anew in the first style", () -> Emulator.shows(Theme.bgEnd[0]) && Emulator.shows(Theme.textColors[0]));
    assertTrue(MemoryProfile.bitmapFont);
    assertArrayEquals(new byte[] {0, 0}, new byte[] {GameObject.displayFilter, Hero.getInstance().hpPotionThreshold});
    choose("s0", options[0][0]);
    confirm();
    // The custom style looks like the first, so only themeIndex shows that style 0 was applied.
    Emulator.waitFor("the first style", () -> Theme.themeIndex == 0);
    Emulator.toTitle();
  }

  /**
   * The server's values in their bytes: the two potion thresholds as percents (786 in, 772 out:
   * option 2 is 50 %, 0 goes out as 0), bytes 4..9 and 13..19 (785 and 782 in, 4610 and 775 out),
   * and the display filter (794: nothing while the one in force is chosen, 1 for hiding friendly
   * units, else 0).
   */
  @Test
  public void serverKeptValuesTravelInTheirBytes() throws Exception {
    GameCanvas game = Emulator.start();
    PacketCodec codec = PacketCodec.getInstance();
    Hero hero = Hero.getInstance();
    // The canvas and these statics are shared by every test in the run, so they are saved here and
    // put back in finally.
    byte[] saved = game.settings.clone();
    byte filter = GameObject.displayFilter;
    try {
      // The first two bytes are passed over. Then 50 becomes hp option 2, and 19 gives mp option
      // 0.
      codec.writeBlock((short) 786, new byte[] {0, 0, 50, 19});
      assertArrayEquals(new byte[] {2, 0}, new byte[] {hero.hpPotionThreshold, hero.mpPotionThreshold});
      hero.mpPotionThreshold = 3;
      // Going out, option 2 gives 50 and option 3 gives 80. The next check shows option 0 gives 0.
      assertArrayEquals(new byte[] {50, 80}, codec.readBlock((short) 772));
      hero.hpPotionThreshold = 0;
      assertArrayEquals(new byte[] {0, 80}, codec.readBlock((short) 772));
      // Only the bytes after the leading two are kept: six from 785 and seven from 782. They read
      // back from 4610 and 775.
      codec.writeBlock((short) 785, new byte[] {0, 0, 1, 2, 3, 4, 5, 6});
      codec.writeBlock((short) 782, new byte[] {0, 0, 7, 8, 9, 10, 11, 12, 13});
      assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, CodecImpl.getInstance().readBlock((short) 4610));
      assertArrayEquals(new byte[] {7, 8, 9, 10, 11, 12, 13}, codec.readBlock((short) 775));
      GameObject.displayFilter = 1;
      game.settings[1] = 1;
      assertEquals(0, codec.readBlock((short) 794).length);
      game.settings[1] = 2;
      assertArrayEquals(new byte[] {1}, codec.readBlock((short) 794));
      game.settings[1] = 0;
      assertArrayEquals(new byte[] {0}, codec.readBlock((short) 794));
    } finally {
      System.arraycopy(saved, 0, game.settings, 0, saved.length);
      GameObject.displayFilter = filter;
      hero.hpPotionThreshold = hero.mpPotionThreshold = 0;
    }
  }
}
