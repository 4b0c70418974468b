package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 2-5 and 18 from the title: the title menu, network settings, register, log in with server
 * and role choice, exit; typed entry in the account fields.
 */
public class TitleJobsTest {

  /** Brings the game back to the title menu from whatever state it is in. */
  static void toTitle() throws Exception {
    Emulator.start();
    for (int i = 0; i < 10 && !(GameCanvas.screenState == 0 && "title".equals(Emulator.scene())); i++) {
      if (GameCanvas.screenState == 4 && Emulator.scene() == null) {
        Emulator.key(-7);
        Emulator.waitFor("the system menu", () -> "menu".equals(Emulator.scene()));
        Emulator.key('8');
        Emulator.waitFor("the title", () -> GameCanvas.screenState == 0);
      } else {
        Emulator.key(-7);
      }
    }
    Emulator.waitFor("the title", () -> "title".equals(Emulator.scene()));
  }

  /** Leaves the shared game at the title for the next test. */
  @After
  public void backToTitle() throws Exception {
    toTitle();
  }

  static String focus() {
    Widget w = GameCanvas.instance.getActiveChild().getFocusItem();
    return w instanceof MenuElement ? ((MenuElement) w).command : null;
  }

  /** Moves the focus down to the title entry of this uiString code and presses FIRE. */
  static void pick(int code) throws Exception {
    toTitle();
    for (int i = 0; i < 20 && !("menu:" + code).equals(focus()); i++) {
      Emulator.key(-2);
    }
    assertEquals("menu:" + code, focus());
    Emulator.key(-5);
  }

  static void waitScene(String name) throws Exception {
    Emulator.waitFor(name, () -> name.equals(Emulator.scene()));
  }

  static void type(String text) throws Exception {
    for (int i = 0; i < text.length(); i++) {
      Emulator.key(text.charAt(i));
    }
  }

  /** Types name and password into the account form on top and presses its button. */
  static void account(String name, String pwd) throws Exception {
    type(name);
    Emulator.key(-2);
    type(pwd);
    Emulator.key(-2);
    Emulator.key(-5);
  }

  static String message() throws Exception {
    waitScene("msg");
    String text = ((TextNode) GameCanvas.instance.getActiveChild().isCjk(0)).title;
    Emulator.key(-7);
    return text;
  }

  @Test
  public void titleMenuEntriesDoTheirJobs() throws Exception {
    Vector urls = new Vector();
    org.microemu.app.ui.Message.addListener((level, title, text, e) -> urls.addElement(text));
    pick(79);
    pick(80);
    Emulator.waitFor("two platform requests", () -> urls.size() >= 2);
    assertTrue(urls.toString(), urls.contains("MIDlet requests that the device handle the following URL: http://127.0.0.1/points"));
    assertTrue(urls.toString(), urls.contains("MIDlet requests that the device handle the following URL: http://127.0.0.1/more"));
    int[] codes = {0, 77, 83, 1, 85};
    String[] scenes = {"login", "register", "set", "help", "servers"};
    for (int i = 0; i < codes.length; i++) {
      pick(codes[i]);
      waitScene(scenes[i]);
    }
  }

  @Test
  public void networkSettingsChooseGatewayAndProbeServer() throws Exception {
    pick(83);
    waitScene("set");
    for (int i = 0; i < 30 && !"menu:81".equals(focus()); i++) {
      Emulator.key(-2);
    }
    Emulator.key(-5);
    waitScene("netset");
    Emulator.key('2');
    assertEquals(GameResources.getUiString(22), message());
    assertTrue("CMWAP: through the gateway", GameCanvas.useGprs);
    Emulator.key('1');
    assertEquals(GameResources.getUiString(22), message());
    assertFalse("CMNET: direct", GameCanvas.useGprs);
    Emulator.key('3');
    assertEquals(GameResources.getUiString(22), message());
    assertEquals(1, GameCanvas.instance.accessLevel);
  }

  @Test
  public void sdkReplySetsGatewayAndOperator() throws Exception {
    Emulator.start();
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/sdk", x -> {
      byte[] body = "<sdk><result><bool>0</bool><operator>CMCC</operator></result></sdk>".getBytes("UTF-8");
      x.sendResponseHeaders(200, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    http.start();
    try {
      GameCanvas.useGprs = false;
      GameCanvas.operator = null;
      GameCanvas.instance.runScript("submitCom(1, 'http://127.0.0.1:" + http.getAddress().getPort() + "/sdk')");
      Emulator.waitFor("the <sdk> reply", () -> "CMCC".equals(GameCanvas.operator));
      assertTrue(GameCanvas.useGprs);
    } finally {
      http.stop(0);
      GameCanvas.useGprs = false;
    }
  }

  @Test
  public void registerKeepsTypedAccount() throws Exception {
    String name = "u" + System.nanoTime() % 100000;
    pick(77);
    waitScene("register");
    account(name, "pw12");
    assertEquals(GameResources.getWord2(201), message());
    assertEquals(name + "/pw12", GameCanvas.userName + "/" + GameCanvas.password);
  }

  @Test
  public void registerRefusesTakenNameAndEmptyField() throws Exception {
    pick(77);
    waitScene("register");
    account("test", "x");
    assertEquals("帐号已存在", message());
    pick(77);
    waitScene("register");
    account("", "");
    assertEquals("请填写帐号和密码", message());
  }

  @Test
  public void logInChoosesServerAndRoleIntoWorld() throws Exception {
    pick(0);
    waitScene("login");
    account("test", "test");
    waitScene("servers");
    Emulator.key(-5);
    waitScene("roles");
    Emulator.key(-5);
    Emulator.waitFor("the world", () -> GameCanvas.screenState == 4);
  }

  @Test
  public void logInRefusesWrongPasswordAndTextEntryDeletes() throws Exception {
    pick(0);
    waitScene("login");
    type("tesx");
    Emulator.key(-8);
    type("t");
    Choice user = (Choice) GameCanvas.instance.getActiveChild().getFocusItem();
    assertEquals("test/test", user.label + "/" + user.choiceValue);
    Emulator.key(-2);
    type("wrong");
    Emulator.key(-2);
    Emulator.key(-5);
    assertEquals("帐号或密码错误", message());
    assertEquals(0, GameCanvas.screenState);
  }

  @Test
  public void exitEndsMidlet() throws Exception {
    pick(3);
    GameCanvas old = GameCanvas.instance;
    Emulator.waitFor("the launcher", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof midlet.MainMidlet));
    // The other tests share the MIDlet: start it again.
    GameCanvas.instance = null;
    assertNotSame(old, Emulator.start());
  }
}
