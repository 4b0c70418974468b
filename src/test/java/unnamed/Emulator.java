/*
 * Runs one shared game for every test in the JVM. start() boots the game server and the MIDlet in
 * headless MicroEmulator, with the JAD rewritten to the chosen port, and later calls just return
 * the same canvas. key and tap send presses on the display's event thread through serially() and
 * pace them with frames(), which watches the game loop's frame counter. toTitle, pick, logIn,
 * village and target chain these into player actions and use until() to poll for the game state
 * they expect. screen() and same() read painted pixels, and decode() runs the map decoder without
 * disturbing the running map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the stand-in game server on a free loopback port and the real MIDlet in
 * headless MicroEmulator (480x320, the screen the player sees), once per test JVM, and drives the
 * canvas as a player does.
 */
public final class Emulator {
  /**
   * Set on the first start; both the server and the rewritten JAD use it.
   */
  public static int port;
  /** The form on top when the first start reached the login scene. */
  public static String firstScene;

  private Emulator() {}

  public interface Condition {
    boolean holds() throws Exception;
  }

  /** Starts the server and the MIDlet once and waits for the login scene. */
  public static synchronized GameCanvas start() throws Exception {
    // The instance is null only until the first start completes, so every later call skips the
    // boot and returns at once.
    if (GameCanvas.instance == null) {
      System.setProperty("java.awt.headless", "true");
      // Binding port 0 gets a free port. The socket is then closed so that the game server can
      // bind that port itself.
      ServerSocket probe = new ServerSocket(0);
      port = probe.getLocalPort();
      probe.close();
      server.GameServer.start(port);
      // The JAD's server address is rewritten to the chosen port and written to a temp file that
      // the emulator reads as its JAD.
      String jad = new String(Files.readAllBytes(Paths.get("Program.jad")), "UTF-8")
          .replace("127.0.0.1:10086", "127.0.0.1:" + port);
      File file = File.createTempFile("program", ".jad");
      file.deleteOnExit();
      FileOutputStream out = new FileOutputStream(file);
      out.write(jad.getBytes("UTF-8"));
      out.close();
      // The options keep record stores in memory, so nothing persists between runs. They also load
      // the MIDlet with the system class loader, so the game's statics are the ones the tests
      // read.
      org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
          "--resizableDevice", "480", "320", "--propertiesjad", file.getPath(), "midlet.MainMidlet"});
      // Waits for screen state 0, map loading progress of at least 128, and a form on top.
      waitFor("the login scene", new Condition() {
        public boolean holds() {
          return GameCanvas.instance != null && GameCanvas.screenState == 0
              && MapLoader.getProgress() >= 128 && scene() != null;
        }
      });
      // Recorded only on the first boot, so it keeps the first form seen even if a later call
      // reaches this point.
      if (firstScene == null) {
        firstScene = scene();
      }
    }
    return GameCanvas.instance;
  }

  /** The name of the form on top, or null. */
  public static String scene() {
    // getActiveChild is null when no form is open, and that is reported as a null name.
    Form f = GameCanvas.instance.getActiveChild();
    return f == null ? null : f.getName();
  }

  public static void waitFor(String what, Condition c) throws Exception {
    // The default wait is 10 seconds.
    until(what, 10, c);
  }

  static void until(String what, int seconds, Condition c) throws Exception {
    // The condition is checked before the deadline and polled every 20 ms. A condition that holds
    // when time runs out still passes.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  /** Presses and releases a key, as the phone's keypad does. */
  public static void key(int code) throws Exception {
    hold(() -> GameCanvas.instance.keyPressed(code), () -> GameCanvas.instance.keyReleased(code));
  }

  /** Taps the screen at (x, y). */
  public static void tap(int x, int y) throws Exception {
    hold(() -> GameCanvas.instance.pointerPressed(x, y), () -> GameCanvas.instance.pointerReleased(x, y));
  }

  /**
   * Presses on the phone's event thread, between two paints, as its keypad does: a paint reads
   * the keys as it lays a form out, so a press in the middle of one can be lost. Holds until a
   * whole frame has run with it (a quick press can fall between two frames, a long one repeats),
   * then lets go and waits out the frame that follows.
   */
  private static void hold(Runnable down, Runnable up) throws Exception {
    serially("the press", down);
    frames(2);
    up.run();
    frames(1);
  }

  /** Waits until the game loop has begun n more frames (n - 1 whole frames at least), or the MIDlet has ended. */
  public static void frames(int n) throws Exception {
    // Polls at most 2000 times at 5 ms, about 10 seconds. If the current MIDlet is no longer
    // MainMidlet (the game has ended), it returns quietly instead of failing.
    int end = GameCanvas.frameCounter + n;
    for (int i = 0; i < 2000 && GameCanvas.frameCounter < end; i++) {
      if (!(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof midlet.MainMidlet)) {
        return;
      }
      Thread.sleep(5);
    }
    if (GameCanvas.frameCounter < end) {
      throw new AssertionError("timed out waiting for " + n + " frames");
    }
  }

  /** Waits for the form of that name on top (null: no form). */
  public static void waitScene(String name) throws Exception {
    // Objects.equals lets a null name wait for no form at all.
    waitFor("the form " + name, () -> java.util.Objects.equals(name, scene()));
  }

  /** The command of the focused link of the form on top, or null. */
  static String focus() {
    // Needs a form on top. Focus on anything other than a MenuElement counts as null.
    Widget w = GameCanvas.instance.getActiveChild().getFocusItem();
    return w instanceof MenuElement ? ((MenuElement) w).command : null;
  }

  static void type(String text) throws Exception {
    for (int i = 0; i < text.length(); i++) {
      // Each char is widened to int and sent as its key code, so '8' sends the code of the
      // character '8'.
      key(text.charAt(i));
    }
  }

  /** Brings the game back to the title menu from whatever state it is in. */
  static void toTitle() throws Exception {
    start();
    // Makes at most 10 rounds. In the world (state 4) with no form, -7 opens the "menu" form and
    // '8' there returns to state 0. In any other state, -7 is pressed once per round.
    for (int i = 0; i < 10 && !(GameCanvas.screenState == 0 && "title".equals(scene())); i++) {
      if (GameCanvas.screenState == 4 && scene() == null) {
        key(-7);
        waitScene("menu");
        key('8');
        waitFor("the title", () -> GameCanvas.screenState == 0);
      } else {
        key(-7);
      }
    }
    waitScene("title");
  }

  /** Moves the focus down to the title entry of this uiString code and presses FIRE. */
  static void pick(int code) throws Exception {
    toTitle();
    // Presses -2 at most 20 times. The assertion after the loop then fails with the focus that was
    // actually reached.
    for (int i = 0; i < 20 && !("menu:" + code).equals(focus()); i++) {
      key(-2);
    }
    assertEquals("menu:" + code, focus());
    key(-5);
  }

  /** Types name and password into the account form on top and presses its button. */
  static void account(String name, String pwd) throws Exception {
    type(name);
    // -2 moves on from the name field to the password field. The second -2 moves on to the button,
    // which -5 presses.
    key(-2);
    type(pwd);
    key(-2);
    key(-5);
  }

  /** The text of the message box on top, which it then closes. */
  static String message() throws Exception {
    waitScene("msg");
    // The message text is the first child of the msg form and is read before -7 closes the form.
    String text = ((TextNode) GameCanvas.instance.getActiveChild().getChild(0)).title;
    key(-7);
    return text;
  }

  /** From the title menu into the world through the login, server and role forms. */
  static void logIn(String name, String pwd) throws Exception {
    // Entry 0 of the title menu leads to the login form. The server and role forms are each
    // confirmed on their focused entry.
    pick(0);
    waitScene("login");
    account(name, pwd);
    waitScene("servers");
    key(-5);
    waitScene("roles");
    key(-5);
  }

  /** In the world of that map (0: any), the hero in it, taking input again (the server's 768 ends the wait). */
  static void inWorld(int map) throws Exception {
    until("the world of map " + map, 15, () -> GameCanvas.screenState == 4 && scene() == null
        && (map == 0 || GameMain.currentMapId == map) && SpriteRegistry.sprites.contains(Hero.getInstance())
        && GameCanvas.instance.isIdle());
  }

  /**
   * In the world as test on the village map, alive, standing (a key on a path asks to stop it),
   * without forms or auto-battle, on the first hotbar page, with mana.
   */
  static void village() throws Exception {
    start();
    // State 3 is left to finish on its own. State 7, the world map, is left with -7.
    if (GameCanvas.screenState == 3) {
      inWorld(0);
    }
    if (GameCanvas.screenState == 7) {
      key(-7);
    }
    // A game outside the world, or logged in under another name, is logged in again as test/test.
    if (GameCanvas.screenState != 4 || !"test".equals(Hero.getInstance().label)) {
      logIn("test", "test");
      inWorld(0);
    }
    Hero hero = Hero.getInstance();
    // On the death screen, -5 revives the hero, who returns on map 1.
    if ("death".equals(scene())) {
      key(-5);
      inWorld(1);
    }
    for (int i = 0; i < 5 && scene() != null; i++) {
      key(-7);
    }
    // Flag 32 is auto-battle. -1 opens its exit form and -5 confirms leaving.
    if (hero.hasFlag(32)) {
      key(-1);
      key(-5);
    }
    if (GameMain.currentMapId != 1) {
      GameCanvas.instance.targetNode(1);
      inWorld(1);
    }
    until("the end of the hero's path", 15, () -> !hero.inPath);
    page(0);
    // Waits up to 20 seconds for at least 20 MP.
    until("mana for a spell (it comes back out of a fight)", 20, () -> hero.mp >= 20);
  }

  /** Cycles the hotbar pages to that one. */
  static void page(int index) throws Exception {
    // Presses -6 at most 4 times, then asserts the page was reached.
    for (int i = 0; i < 4 && Hero.getInstance().pageIndex != index; i++) {
      key(-6);
    }
    assertEquals("hotbar page", index, Hero.getInstance().pageIndex);
  }

  /** Walks to the unit or item of that id on the server's path (779), asked for on the NPC list. */
  static void walkTo(long id) throws Exception {
    // A tap 10 pixels from the top-right corner opens the NPC list. The goto command is then sent
    // through onEvent, as if its link had been chosen.
    tap(GameCanvas.screenWidth - 10, 10);
    waitScene("lookNpc");
    GameCanvas.instance.onEvent(GameCanvas.instance.getActiveChild(), "goto:" + id);
    // The server closes the list after the path, so the path has begun when the list is gone.
    until("the walk (779)", 15, () -> !Hero.getInstance().inPath && scene() == null);
  }

  /** Walks up to the living unit of that label unless it is in reach, then cycles '#' until it is the target. */
  static Unit target(String label) throws Exception {
    // A one-element array lets the polling lambda hand back the unit it found.
    Unit[] unit = new Unit[1];
    until(label + " alive", 15, () -> {
      Vector v = units(label);
      unit[0] = v.isEmpty() ? null : (Unit) v.firstElement();
      return unit[0] != null;
    });
    // The hero is never walked to. Any other unit is walked to only when it is outside
    // targetRange.
    if (unit[0] != Hero.getInstance() && !SpriteRegistry.isInRange(unit[0], SpriteRegistry.targetRange)) {
      walkTo(unit[0].unitId);
      until(label + " in reach", 5, () -> SpriteRegistry.isInRange(unit[0], SpriteRegistry.targetRange));
    }
    // '#' is pressed at most 10 times; the assertion after the loop reports a miss.
    for (int i = 0; i < 10 && SpriteRegistry.currentTarget != unit[0]; i++) {
      key('#');
    }
    assertTrue(label + " targeted", SpriteRegistry.currentTarget == unit[0]);
    return unit[0];
  }

  /** The units and ground items of that label, living ones only. */
  static Vector units(String label) {
    Vector v = new Vector();
    for (int i = 0; i < SpriteRegistry.sprites.size(); i++) {
      GameObject o = (GameObject) SpriteRegistry.sprites.elementAt(i);
      // Ground items always count. A unit is left out when it has flag 16 (a corpse) or its parent
      // is dying.
      if (label.equals(o.label) && !(o instanceof Unit && (((Unit) o).hasFlag(16) || o.parent.isDying))) {
        v.addElement(o);
      }
    }
    return v;
  }

  /** The hero's pet in the world, or null. */
  static PetSprite pet() {
    for (int i = 0; i < SpriteRegistry.sprites.size(); i++) {
      Object o = SpriteRegistry.sprites.elementAt(i);
      // The hero's pet is found by its owner's unit id.
      if (o instanceof PetSprite && ((PetSprite) o).ownerUnitId == Hero.getInstance().unitId) {
        return (PetSprite) o;
      }
    }
    return null;
  }

  /** The pixels of a frame painted on the event thread between two of the game loop's own paints. */
  static int[] screen() throws Exception {
    // Paints a whole frame into an offscreen image of screen size on the event thread, so the game
    // loop cannot paint over it halfway.
    int w = GameCanvas.screenWidth;
    int h = GameCanvas.screenHeight;
    Image shot = Image.createImage(w, h);
    int[] px = new int[w * h];
    serially("a painted frame", () -> {
      GameCanvas.instance.paint(shot.getGraphics());
      shot.getRGB(px, 0, w, 0, 0, w, h);
    });
    return px;
  }

  /** Runs r on the phone's event thread, between two of the game loop's paints, and waits until it has run. */
  static void serially(String what, Runnable r) throws Exception {
    // done is set on the event thread once r has run, and waitFor polls it from the test thread.
    boolean[] done = new boolean[1];
    Display.getDisplay(midlet.MainMidlet.mid).callSerially(() -> {
      r.run();
      done[0] = true;
    });
    waitFor(what, () -> done[0]);
  }

  /** True when a frame of the game holds pixels of that colour. */
  static boolean shows(int color) throws Exception {
    int[] px = screen();
    for (int i = 0; i < px.length; i++) {
      if (same(px[i], color)) {
        return true;
      }
    }
    return false;
  }

  /** True when two colours are the same to the screen's 5-6-5 bits. */
  static boolean same(int pixel, int color) {
    // The mask keeps the top 5 red, 6 green and 5 blue bits and drops alpha. For example, red 0xd0
    // and 0xd4 differ only in bit 2, so they match.
    return ((pixel ^ color) & 0xf8fcf8) == 0;
  }

  /** Decodes a map stream on a view of its own, then puts back what decodeMap sets for the running game. */
  static TileMap decode(byte[] stream) throws Exception {
    // decodeMap sets TileMap.instance and MapLoader.progress. Both are saved first and restored in
    // finally, even when decoding throws.
    start();
    TileMap shown = TileMap.instance;
    int progress = MapLoader.progress;
    try {
      return MapLoader.decodeMap(stream, new WorldView(240, 320, WorldView.resources));
    } finally {
      TileMap.instance = shown;
      MapLoader.progress = progress;
    }
  }

  /**
   * The path is relative to the working directory.
   */
  static byte[] read(String path) throws IOException {
    return Files.readAllBytes(Paths.get(path));
  }
}
