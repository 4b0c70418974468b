/*
 * Builds forms from XML strings through Widget.parse, with the running canvas as host. The tests
 * check the widget tree, layout, focus scrolling and the form script engine. Whether a form was
 * laid out is read from left, which stays -32768 when layout never ran. Tests that change shared
 * canvas fields (useGprs, downloader, loginPhase) save them and restore them in finally, since one
 * game serves the whole run. draw() paints on the event thread so it does not race the game loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** XML screens through Widget.parse, and form scripts through ArgList. */
public class FormTest {

  static Widget parse(String xml) throws Exception {
    // Starting the emulator makes sure the canvas exists to act as both host arguments.
    GameCanvas host = Emulator.start();
    return Widget.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), host, host);
  }

  @Test
  public void parsesScreenIntoWidgetTree() throws Exception {
    // The root gets 5 children (label, link, choice, tab bar and table). The nested form "pick" is
    // not one of them, yet findChild still finds it. The tab bar holds its two buttons at indexes
    // 0 and 1 and its two pages at 2 and 3.
    Form f = (Form) parse("<form nm='main' w='100' h='80'><l>Hi</l><a cmd='go'>Go</a>"
        + "<i nm='count' val='1' m='pick'>One</i>"
        + "<tab><a type='but' cmd='tab:0'>T0</a><a type='but' cmd='tab:1'>T1</a><tb><l>p0</l></tb><tb><l>p1</l></tb></tab>"
        + "<tb nm='t1'><tr><td><a cmd='x:1'>A</a></td><td>B</td></tr></tb>"
        + "<form nm='pick'><a cmd='s:2'>Two</a></form></form>");
    assertEquals("main", f.getName());
    assertTrue("laid out", f.left != -32768);
    assertEquals(5, f.getChildCount());
    assertEquals("Hi", ((TextNode) f.getChild(0)).title);
    assertEquals("go", ((MenuElement) f.getChild(1)).command);
    Choice choice = (Choice) f.getChild(2);
    assertEquals("One=1", choice.label + "=" + choice.choiceValue);
    TabBar bar = (TabBar) f.getChild(3);
    MenuElement tab1 = (MenuElement) bar.getChild(1);
    assertTrue(tab1.tabBar == bar && tab1.index == 1 && tab1.inline);
    assertTrue("page 0 shown first", bar.getChild(2).visible && !bar.getChild(3).visible);
    ComponentGroup row = (ComponentGroup) ((TableBlock) f.findByName("t1")).getChild(0);
    assertTrue(row instanceof ItemListLayout && row.getChildCount() == 2);
    assertEquals("x:1", ((MenuElement) ((StyledView) row.getChild(0)).getChild(0)).command);
    assertEquals("B", ((StyledView) row.getChild(1)).getChild(0).title);
    assertNotNull(f.findChild("pick"));
  }

  @Test
  public void refusesMalformedScreen() throws Exception {
    // An unknown root tag yields null instead of a form.
    assertNull("unknown root", parse("<zz/>"));
    // An unknown tag ends the load: the widgets before it stay, the form is never laid out.
    Form f = (Form) parse("<form nm='bad'><a cmd='x'>A</a><zz/><a cmd='y'>B</a></form>");
    assertEquals(1, f.getChildCount());
    assertEquals(-32768, f.left);
    // A mismatched closing tag leaves no children at all. The unknown tag above, by contrast, kept
    // the link that came before it.
    f = (Form) parse("<form nm='bad'><a cmd='x'>A</form>");
    assertEquals(0, f.getChildCount());
  }

  @Test
  public void keysFocusARowOnlyWhenItsWholeLineIsInView() throws Exception {
    Emulator.start();
    // Opens the settings form through onEvent. The finally block closes it with -7, so later tests
    // start with no form open.
    GameCanvas.instance.onEvent(null, "menu:83");
    Emulator.waitScene("set");
    Form f = GameCanvas.instance.getActiveChild();
    try {
      // Down to the settings' last row: a row below the view is scrolled in before it gets focus.
      for (int i = 0; i < 40 && !"menu:81".equals(Emulator.focus()); i++) {
        Emulator.key(-2);
        // After every step, the focused row's full line height must end inside the form's inner
        // area.
        assertTrue(f.getFocusItem().top + TextMetrics.lineHeight <= f.innerY + f.innerHeight);
      }
      assertEquals("menu:81", Emulator.focus());
    } finally {
      Emulator.key(-7);
    }
  }

  @Test
  public void runsFormScriptIntoCommandHandlerAndCallback() throws Exception {
    Form f = (Form) parse("<form nm='q' sl='1'><s>go() { action('net:0'); disap() }</s></form>");
    // Applying f to an opener lets the test see disap() clear the opener's overlay.
    Form opener = new Form();
    opener.apply(f);
    boolean saved = GameCanvas.useGprs;
    try {
      // A failing call stops the script there without throwing (drawFrame runs scripts unguarded).
      f.getScript().execute("setOpe(true); nosuch(1, 'a'); setOpe(false)");
      assertTrue(GameCanvas.useGprs);
      f.getScript().execute("go()");
      assertFalse("action('net:0') reached onEvent", GameCanvas.useGprs);
      assertNull("disap() closed the form", opener.getOverlay());
    } finally {
      GameCanvas.useGprs = saved;
    }
  }

  /** Draws the form n times on the phone's event thread, between two of the game's paints. */
  static void draw(Form f, int n) throws Exception {
    Image shot = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    Emulator.serially("the form drawn", () -> {
      for (int i = 0; i < n; i++) {
        f.drawFrame(shot.getGraphics(), GameCanvas.instance.getRenderer());
      }
    });
  }

  // closeCom with no download open ends the login phase and lets the script go on.
  @Test
  public void closeComWithoutDownloadGoesOn() throws Exception {
    Form f = (Form) parse("<form nm='q' sl='1'><s>f() { }</s></form>");
    HttpFetcher open = GameCanvas.instance.downloader;
    boolean saved = GameCanvas.useGprs;
    byte phase = GameCanvas.loginPhase;
    try {
      GameCanvas.instance.downloader = null;
      GameCanvas.useGprs = false;
      // Passes only if closeCom() returns normally with no downloader and the script reaches
      // setOpe(true).
      f.getScript().execute("closeCom(); setOpe(true)");
      assertTrue(GameCanvas.useGprs);
    } finally {
      GameCanvas.instance.downloader = open;
      GameCanvas.useGprs = saved;
      GameCanvas.loginPhase = phase;
    }
  }

  // Confirming a form runs its close script once.
  @Test
  public void confirmRunsCloseScriptOnce() throws Exception {
    // ob initialises v to true. The close script copies v into useGprs and then sets v to false,
    // so a second run would leave useGprs false.
    Form f = (Form) parse("<form nm='q' sl='1' ob='v = true:1' close='setOpe(v); v = false'>"
        + "<s>f() { }</s></form>");
    boolean saved = GameCanvas.useGprs;
    try {
      GameCanvas.useGprs = false;
      f.confirm();
      assertTrue("a second run would set it back", GameCanvas.useGprs);
    } finally {
      GameCanvas.useGprs = saved;
    }
  }

  // A cell with an empty height or absolute size loads as one without them.
  @Test
  public void cellIgnoresEmptySizes() throws Exception {
    // The empty h, aw and ah attributes must not stop the load: both the table and the label after
    // it arrive.
    Form f = (Form) parse("<form nm='q'><tb><tr><td h='' aw='' ah=''>B</td></tr></tb><l>after</l></form>");
    assertTrue("laid out", f.left != -32768);
    assertEquals(2, f.getChildCount());
  }

  // A scrolling title wider than 128 pixels makes its two passes and then confirms its form.
  @Test
  public void marqueeConfirmsAfterTwoPasses() throws Exception {
    String text = "Scrolling news of the realm for every hero to read";
    Form f = (Form) parse("<form nm='q' w='100' h='20'><a pl='s'>" + text + "</a></form>");
    Form opener = new Form();
    opener.apply(f);
    // The text is checked to be wider than 128 pixels. The form is then drawn 3 * w times, which
    // the test takes as enough for two passes.
    int w = TextMetrics.measureText(text);
    assertTrue(w > 128);
    draw(f, 3 * w);
    assertNull("confirmed", opener.getOverlay());
  }

  // The item after a full-row button or a wrapped centred title starts below it, in view or not.
  @Test
  public void nextItemFollowsButtonRowAndCentredTitle() throws Exception {
    Form f = (Form) parse("<form nm='q' w='100'><a type='but' cmd='a'>A button far wider than its form</a>"
        + "<a type='but' cmd='b'>B</a></form>");
    draw(f, 1);
    // The full-row button takes its own line, so the next button starts at least one line height
    // lower.
    assertTrue(f.getChild(1).top >= f.getChild(0).top + TextMetrics.lineHeight);
    StringBuffer title = new StringBuffer();
    for (int i = 0; i < 100; i++) {
      title.append('\u4e2d');
    }
    int[] gap = new int[2];
    // The title is laid out once with no height and once with h=20, which pushes its lines below
    // the view. The gap to the next item must be the same both times.
    String[] heights = {"", " h='20'"};
    for (int i = 0; i < 2; i++) {
      f = (Form) parse("<form nm='q' w='100'" + heights[i] + "><a pl='min'>" + title + "</a><a cmd='y'>Y</a></form>");
      draw(f, 1);
      gap[i] = f.getChild(1).top - f.getChild(0).top;
    }
    assertEquals("lines below the view", gap[0], gap[1]);
  }
}
