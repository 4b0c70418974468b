/*
 * Checks effect playback and the bitmap font by running small probe classes inside a fresh class
 * loader. The loader redefines every class of package unnamed from its own bytecode, so the probes
 * get new static state, and it answers resource lookups from the fx folder instead of the game's.
 * run() starts the emulator first, then builds the loader and calls the probe's call(). A probe
 * paints onto a white Image and turns its inked pixels into a string, which the test compares with
 * text worked out by hand. Naming a hidden resource makes its lookup return null, which drives the
 * font's fallback path.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Effects and the bitmap font read fixed paths (/ef.dat, /pi.dat, /image/image.dat, /gb.bin,
 * /font12/...). Each probe runs in a fresh copy of package unnamed whose resources are the small
 * files of src/test/resources/fx, so they stand in for the shipped ones without touching the game.
 */
public class EffectsTest {

  /** An effect of /ef.dat: one particle, speed 4 at 30 degrees, two frames (red, green), 6 frames of life. */
  @Test
  public void effectMovesAlongItsPathPlaysItsFramesAndEnds() throws Exception {
    // The first draw already shows one step of motion, so frame n puts the particle at x = 100 +
    // (int)(n * 4 * cos 30) and y = 50 - 2n. For example, n = 1 gives 100 + (int)3.46 = 103,48 in
    // red, and n = 2 gives 100 + (int)6.93 = 106,46 in green.
    StringBuffer expected = new StringBuffer();
    for (int n = 1; n <= 6; n++) {
      expected.append(100 + (int) (n * 4 * Math.cos(Math.PI / 6))).append(',')
          .append(50 - 2 * n) // 4 * sin 30 = 2 up per frame
          .append(n % 2 == 1 ? " ff0000;" : " ff00;");
    }
    // Eight frames are drawn but the effect lives for six, so the last two frames paint nothing
    // and leave only their separators.
    assertEquals(expected + ";;", run(EffectFrames.class, null));
  }

  /** "A" inks its left 4 of 8 columns and U+4E2D its whole 16x16 cell in fx/font12/gb.bin. */
  @Test
  public void bitmapFontMeasuresAndDrawsMixedTextAndFallsBackWithoutItsFiles() throws Exception {
    // There are 18 rows of 25 columns. Only rows 1 to 16 carry ink: the 8-wide "A" with 4 columns
    // inked, then the 16-wide glyph, then one clear column, since the text is 8 + 16 = 24 wide.
    String rows = "";
    for (int y = 0; y < 18; y++) {
      rows += y >= 1 && y <= 16 ? "####....################.\n" : ".........................\n";
    }
    assertEquals("grid 24\n" + rows, run(FontText.class, null));
    // Hiding font12/gb.bin makes the renderer fall back. The width is then expected to match
    // MIDP's small plain system font (face 0, style 0, size 8), and the drawing still inks pixels
    // but not in the bitmap grid.
    String fallback = (String) run(FontText.class, "font12/gb.bin");
    int width = Font.getFont(0, 0, 8).stringWidth("A\u4e2d");
    assertTrue(fallback, fallback.startsWith("system " + width + "\n"));
    assertTrue(fallback, fallback.indexOf('#') > 0);
    assertFalse(fallback, fallback.endsWith(rows));
  }

  public static class EffectFrames implements Callable<Object> {
    /** Draws 8 frames of effect 0 at (100, 50); per frame "x,y rgb" of each inked pixel, then ";". */
    public Object call() {
      // The world view is made active with its origin at 0,0, so the effect's world point (100,
      // 50) lands on pixel (100, 50) of the image.
      Effects.load();
      WorldView.setActive(new WorldView(16, 16, null));
      WorldView.viewport.setViewOrigin(0, 0);
      Effects.addEffect(100, 50, -1, 0, null, false, 0);
      Image image = Image.createImage(200, 100);
      int[] px = new int[200 * 100];
      StringBuffer seen = new StringBuffer();
      // Each pass repaints the image white, so only the current frame's pixels are read. Each
      // Effects.draw call also moves the effect on by one step, as the changing positions in the
      // expected text show.
      for (int f = 0; f < 8; f++) {
        Graphics g = white(image);
        Effects.draw(g);
        image.getRGB(px, 0, 200, 0, 0, 200, 100);
        for (int i = 0; i < px.length; i++) {
          // The alpha byte is masked off before the comparison with white. Pixel index i maps to x
          // = i % 200 and y = i / 200.
          if ((px[i] & 0xFFFFFF) != 0xFFFFFF) {
            seen.append(i % 200).append(',').append(i / 200).append(' ').append(Integer.toHexString(px[i] & 0xFFFFFF));
          }
        }
        seen.append(';');
      }
      return seen.toString();
    }
  }

  public static class FontText implements Callable<Object> {
    /** Turns the bitmap font on, then measures "A\u4e2d" and draws it in black: '#' is ink. */
    public Object call() {
      MemoryProfile.bitmapFont = true;
      FontRenderer font = FontRenderer.getInstance();
      StringBuffer out = new StringBuffer(MemoryProfile.bitmapFont ? "grid " : "system ");
      out.append(font.stringWidth("A\u4e2d")).append('\n');
      Image image = Image.createImage(25, 18);
      Graphics g = white(image);
      font.drawString(g, "A\u4e2d", 0, 0, 1, 0xFF000000, 0xFF000000);
      int[] px = new int[25 * 18];
      image.getRGB(px, 0, 25, 0, 0, 25, 18);
      for (int i = 0; i < px.length; i++) {
        // A line break follows column 24, the last of the 25 columns.
        out.append((px[i] & 0xFFFFFF) == 0xFFFFFF ? '.' : '#').append(i % 25 == 24 ? "\n" : "");
      }
      return out.toString();
    }
  }

  /** Fills the image white and gives its graphics. */
  static Graphics white(Image image) {
    Graphics g = image.getGraphics();
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    return g;
  }

  /** Runs probe's call() in a fresh copy of package unnamed whose resource name is fx/name (none for hidden). */
  static Object run(Class<?> probe, final String hidden) throws Exception {
    // The game is started in the test's own loader first. The copy below then gets its own statics
    // for package unnamed.
    Emulator.start();
    final ClassLoader parent = EffectsTest.class.getClassLoader();
    // Loads classes child-first, but only for unnamed.*: the class bytes are read through the
    // parent, not through the fx redirect, and defined here. All other classes, such as MIDP,
    // JUnit and Callable, come from the parent, so Image, Graphics and the Callable cast are
    // shared with the test.
    ClassLoader copy = new ClassLoader(parent) {
      protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith("unnamed.")) {
          return super.loadClass(name, resolve);
        }
        // An already-defined class is reused, because defining the same name twice in one loader
        // throws LinkageError.
        Class<?> c = findLoadedClass(name);
        if (c == null) {
          try {
            InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = in.read()) >= 0; ) {
              b.write(n);
            }
            c = defineClass(name, b.toByteArray(), 0, b.size());
          } catch (java.io.IOException e) {
            throw new ClassNotFoundException(name, e);
          }
        }
        return c;
      }

      // Every resource name this loader is asked for is looked up under fx/. The one equal to
      // hidden (given without a leading slash, e.g. "font12/gb.bin") is reported missing.
      public URL getResource(String name) {
        return name.equals(hidden) ? null : parent.getResource("fx/" + name);
      }
    };
    // Loading the probe through the copy makes its references to unnamed.* resolve to the fresh
    // classes. Its result comes back as a plain Object.
    return ((Callable<?>) copy.loadClass(probe.getName()).getDeclaredConstructor().newInstance()).call();
  }

  /** At the forms' 24-pixel size the glyph stored last in fx/gb.bin, U+4E2D, inks its whole 24x24 cell. */
  @Test
  public void bitmapFontDrawsTheLastGlyphOfItsFile() throws Exception {
    // 24 is the width, and 576 = 24 * 24 inked pixels, meaning the whole cell is filled.
    assertEquals("24 576", run(LastGlyph.class, null));
  }

  public static class LastGlyph implements Callable<Object> {
    /** Draws U+4E2D in black at 24 pixels: its width and its count of inked pixels. */
    public Object call() {
      MemoryProfile.bitmapFont = true;
      // The size is set before the renderer is obtained, so the glyph is drawn from the 24-pixel
      // grid.
      GbFont.setFontSize(24);
      FontRenderer font = FontRenderer.getInstance();
      // The image is one row taller than the cell. The 16-pixel case shows glyphs starting one row
      // down, so a glyph placed that way is still counted whole.
      Image image = Image.createImage(24, 25);
      Graphics g = white(image);
      font.drawString(g, "\u4e2d", 0, 0, 1, 0xFF000000, 0xFF000000);
      int[] px = new int[24 * 25];
      image.getRGB(px, 0, 24, 0, 0, 24, 25);
      int ink = 0;
      for (int i = 0; i < px.length; i++) {
        ink += (px[i] & 0xFFFFFF) == 0xFFFFFF ? 0 : 1;
      }
      return font.stringWidth("\u4e2d") + " " + ink;
    }
  }

  /**
   * Style 16 rings the text with its outline colour, as wide on the right and below as on the left
   * and above, and leaves the gap between two words clear beyond it.
   */
  @Test
  public void bitmapTextOutlineRingsItOnEverySide() throws Exception {
    // The counts are 4 blue pixels left of the text, 8 in the gap (4 on each side of it), 4 right
    // of the text, and 4 above and 4 below it.
    assertEquals("4 8 4 4 4", run(OutlinedText.class, null));
  }

  public static class OutlinedText implements Callable<Object> {
    /**
     * Draws U+4E2D (a full 16x16 cell), two spaces and U+4E2D again, red outlined blue: the blue
     * widths left of the text, in the gap, right of it, above and below it.
     */
    public Object call() {
      MemoryProfile.bitmapFont = true;
      FontRenderer font = FontRenderer.getInstance();
      String text = "\u4e2d  \u4e2d";
      // Eight extra columns leave room for a 4-pixel outline on each side.
      int width = font.stringWidth(text) + 8;
      Image image = Image.createImage(width, 32);
      Graphics g = white(image);
      // Style 17 is 16 combined with the 1 that the other probes pass. The text is red and the
      // outline is blue.
      font.drawString(g, text, 0, 3, 17, 0xFFFF0000, 0xFF0000FF);
      int[] row = new int[width];
      int[] column = new int[32];
      // One row through the middle of the glyphs (y = 16) and one column through the first glyph
      // (x = 16) are sampled.
      image.getRGB(row, 0, width, 0, 16, width, 1);
      image.getRGB(column, 0, 1, 16, 0, 1, 32);
      int[] blue = new int[5];
      for (int i = 0; i < width; i++) {
        // The first 20 and last 20 pixels of the row count as the outer sides and the rest as the
        // gap. Only pure 0x0000FF counts as blue.
        blue[i < 20 ? 0 : i < width - 20 ? 1 : 2] += (row[i] & 0xFFFFFF) == 0xFF ? 1 : 0;
      }
      for (int i = 0; i < 32; i++) {
        // The column splits at y = 16 into the part above the glyph's middle and the part below
        // it.
        blue[i < 16 ? 3 : 4] += (column[i] & 0xFFFFFF) == 0xFF ? 1 : 0;
      }
      return blue[0] + " " + blue[1] + " " + blue[2] + " " + blue[3] + " " + blue[4];
    }
  }
}
