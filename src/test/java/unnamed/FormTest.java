package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** XML screens through Widget.parse, and form scripts through ArgList. */
public class FormTest {

  static Widget parse(String xml) throws Exception {
    GameCanvas host = Emulator.start();
    return Widget.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), host, host);
  }

  @Test
  public void parsesScreenIntoWidgetTree() throws Exception {
    Form f = (Form) parse("<form nm='main' w='100' h='80'><l>Hi</l><a cmd='go'>Go</a>"
        + "<i nm='count' val='1' m='pick'>One</i>"
        + "<tab><a type='but' cmd='tab:0'>T0</a><a type='but' cmd='tab:1'>T1</a><tb><l>p0</l></tb><tb><l>p1</l></tb></tab>"
        + "<tb nm='t1'><tr><td><a cmd='x:1'>A</a></td><td>B</td></tr></tb>"
        + "<form nm='pick'><a cmd='s:2'>Two</a></form></form>");
    assertEquals("main", f.getName());
    assertTrue("laid out", f.left != -32768);
    assertEquals(5, f.getChildCount());
    assertEquals("Hi", ((TextNode) f.isCjk(0)).title);
    assertEquals("go", ((MenuElement) f.isCjk(1)).command);
    Choice choice = (Choice) f.isCjk(2);
    assertEquals("One=1", choice.label + "=" + choice.choiceValue);
    TabBar bar = (TabBar) f.isCjk(3);
    MenuElement tab1 = (MenuElement) bar.isCjk(1);
    assertTrue(tab1.tabBar == bar && tab1.index == 1 && tab1.inline);
    assertTrue("page 0 shown first", bar.isCjk(2).visible && !bar.isCjk(3).visible);
    ComponentGroup row = (ComponentGroup) ((TableBlock) f.findByName("t1")).isCjk(0);
    assertTrue(row instanceof ItemListLayout && row.getChildCount() == 2);
    assertEquals("x:1", ((MenuElement) ((StyledView) row.isCjk(0)).isCjk(0)).command);
    assertEquals("B", ((StyledView) row.isCjk(1)).isCjk(0).title);
    assertNotNull(f.findChild("pick"));
  }

  @Test
  public void refusesMalformedScreen() throws Exception {
    assertNull("unknown root", parse("<zz/>"));
    // An unknown tag ends the load: the widgets before it stay, the form is never laid out.
    Form f = (Form) parse("<form nm='bad'><a cmd='x'>A</a><zz/><a cmd='y'>B</a></form>");
    assertEquals(1, f.getChildCount());
    assertEquals(-32768, f.left);
    f = (Form) parse("<form nm='bad'><a cmd='x'>A</form>");
    assertEquals(0, f.getChildCount());
  }

  @Test
  public void keysFocusARowOnlyWhenItsWholeLineIsInView() throws Exception {
    Emulator.start();
    GameCanvas.instance.onEvent(null, "menu:83");
    Emulator.waitScene("set");
    Form f = GameCanvas.instance.getActiveChild();
    try {
      // Down to the settings' last row: a row below the view is scrolled in before it gets focus.
      for (int i = 0; i < 40 && !"menu:81".equals(Emulator.focus()); i++) {
        Emulator.key(-2);
        assertTrue(f.getFocusItem().top + TextMetrics.lineHeight <= f.minHeight + f.maxHeight);
      }
      assertEquals("menu:81", Emulator.focus());
    } finally {
      Emulator.key(-7);
    }
  }

  @Test
  public void runsFormScriptIntoCommandHandlerAndCallback() throws Exception {
    Form f = (Form) parse("<form nm='q' sl='1'><s>go() { action('net:0'); disap() }</s></form>");
    Form opener = new Form();
    opener.apply(f);
    boolean saved = GameCanvas.useGprs;
    try {
      // A failing call stops the script there without throwing (drawFrame runs scripts unguarded).
      f.getScript().execute("setOpe(true); nosuch(1, 'a'); setOpe(false)");
      assertTrue(GameCanvas.useGprs);
      f.getScript().execute("go()");
      assertFalse("action('net:0') reached onEvent", GameCanvas.useGprs);
      assertNull("disap() closed the form", opener.getParent());
    } finally {
      GameCanvas.useGprs = saved;
    }
  }
}
