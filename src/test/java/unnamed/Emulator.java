package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Test helper: starts the stand-in game server on a free loopback port and the real MIDlet in
 * headless MicroEmulator (240x320), once per test JVM, and drives the canvas as a player does.
 */
public final class Emulator {
  public static int port;
  /** The form on top when the first start reached the login scene. */
  public static String firstScene;

  private Emulator() {}

  public interface Condition {
    boolean holds();
  }

  /** Starts the server and the MIDlet once and waits for the login scene. */
  public static synchronized GameCanvas start() throws Exception {
    if (GameCanvas.instance == null) {
      System.setProperty("java.awt.headless", "true");
      ServerSocket probe = new ServerSocket(0);
      port = probe.getLocalPort();
      probe.close();
      server.GameServer.start(port);
      String jad = new String(Files.readAllBytes(Paths.get("Program.jad")), "UTF-8")
          .replace("127.0.0.1:10086", "127.0.0.1:" + port);
      File file = File.createTempFile("program", ".jad");
      file.deleteOnExit();
      FileOutputStream out = new FileOutputStream(file);
      out.write(jad.getBytes("UTF-8"));
      out.close();
      org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
          "--resizableDevice", "240", "320", "--propertiesjad", file.getPath(), "midlet.MainMidlet"});
      waitFor("the login scene", new Condition() {
        public boolean holds() {
          return GameCanvas.instance != null && GameCanvas.screenState == 0
              && MapLoader.getProgress() >= 128 && scene() != null;
        }
      });
      if (firstScene == null) {
        firstScene = scene();
      }
    }
    return GameCanvas.instance;
  }

  /** The name of the form on top, or null. */
  public static String scene() {
    Form f = GameCanvas.instance.getActiveChild();
    return f == null ? null : f.getName();
  }

  public static void waitFor(String what, Condition c) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      if (c.holds()) {
        return;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  /** Presses and releases a key, as the phone's keypad does. */
  public static void key(int code) throws InterruptedException {
    GameCanvas.instance.keyPressed(code);
    Thread.sleep(150);
    GameCanvas.instance.keyReleased(code);
    Thread.sleep(150);
  }

  /** Taps the screen at (x, y). */
  public static void tap(int x, int y) throws InterruptedException {
    GameCanvas.instance.pointerPressed(x, y);
    Thread.sleep(100);
    GameCanvas.instance.pointerReleased(x, y);
    Thread.sleep(150);
  }

  /** Waits out a few frames of the game loop. */
  public static void frames(int n) throws InterruptedException {
    Thread.sleep(100L * n);
  }

  static byte[] read(String path) throws IOException {
    return Files.readAllBytes(Paths.get(path));
  }
}
