/*
 * Runs the game's own readers over every shipped word list, image, sprite table, effect, map and
 * screen file, and checks that each result is usable. System.err is swapped for a stream that
 * keeps only what this test's thread prints, and that capture must stay empty. The readers catch
 * their own errors, so an error they print still fails the test. A second test checks that a
 * script's saverms creates a record under a new name.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import org.junit.Test;

/**
 * The game's own readers over the shipped files. They catch their read errors and print
 * them, so what this thread prints to System.err while they run counts as an error too.
 */
public class ResourcesTest {

  @Test
  public void readersTakeEveryShippedFile() throws Exception {
    Emulator.start();
    final Thread me = Thread.currentThread();
    final PrintStream err = System.err;
    final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    // Each byte is routed by the thread that writes it. Output from other threads, such as the
    // running game's, still reaches the real stream and cannot fail the test.
    System.setErr(new PrintStream(new OutputStream() {
      public void write(int b) throws IOException {
        (Thread.currentThread() == me ? errors : err).write(b);
      }
    }, true));
    try {
      new GameResources();
      // Constructing GameResources loads the word table, and a non-null entry shows it was read.
      assertNotNull(GameResources.getWord(216));
      // A manager of its own, so the running game keeps drawing from its images meanwhile.
      Constructor<ImageManager> images = ImageManager.class.getDeclaredConstructor();
      // setAccessible lets the call reach the constructor whatever its access.
      images.setAccessible(true);
      images.newInstance().loadImages();
      // The tables load once per run; clearing their guards makes the readers run again.
      for (String guard : new String[] {"tileData", "tile1Data"}) {
        Field field = EntitySprite.class.getDeclaredField(guard);
        field.setAccessible(true);
        // The fields are static, so set takes null as its target.
        field.set(null, null);
      }
      EntitySprite.loadTables();
      EntitySprite.loadSecondaryTables();
      Effects.load();
      assertNotNull(Emulator.decode(MapLoader.decompress(GameResources.openResource("/denglu.mm"))));
      // File.list gives bare names relative to the working directory, so the test must run from
      // the project root. Each map is decompressed and then decoded, and the file name is the
      // failure message.
      for (String map : new File("src/main/resources/map").list()) {
        assertNotNull(map, Emulator.decode(MapLoader.decompress(GameResources.openResource("/map/" + map))));
      }
      for (String screen : new File("src/main/resources/xml").list()) {
        String text = GameResources.readTextResource("/xml/" + screen);
        // $makefriend is replaced before $id because the command it inserts itself contains $id,
        // which the next line then turns into 1.
        text = StringUtil.replace(text, "$makefriend", "cmd='x:msg_goodfriend_invite.xml:$id'");
        text = StringUtil.replace(text, "$id", "1");
        assertTrue(screen, Widget.parse(StringUtil.toStream(text), GameCanvas.instance, GameCanvas.instance) instanceof Form);
      }
    } finally {
      // Restored in finally, so a failing assertion does not leave the capture in place for later
      // tests.
      System.setErr(err);
    }
    // Checked after restoring, so the failure report prints normally. Any captured byte makes the
    // string non-empty.
    assertEquals("", errors.toString("UTF-8"));
  }

  // A script's saverms keeps its record under a name the record store does not hold yet.
  @Test
  public void firstSaveOfAStoreIsKept() throws Exception {
    Emulator.start();
    GameCanvas.instance.runScript("saverms('firstsave')");
    assertArrayEquals(new String[] {"0"}, GameResources.loadStrings("firstsave", 1));
  }
}
