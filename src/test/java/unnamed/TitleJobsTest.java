/*
 * Works the title screen's entries through Emulator.pick and key presses. One test runs a small
 * loopback HTTP server that gives an sdk reply to the script command submitCom. The register and
 * log-in tests type into the account fields and check the message shown. Another test exits the
 * MIDlet and starts it again. All tests share one running MIDlet, and the @After method returns it
 * to the title after each test, so each test can begin from there.
 */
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

  /** Leaves the shared game at the title for the next test. */
  @After
  public void backToTitle() throws Exception {
    Emulator.toTitle();
  }

  @Test
  public void titleMenuEntriesDoTheirJobs() throws Exception {
    Vector urls = new Vector();
    // The emulator reports each platform request to this listener as text, and the URLs are
    // checked inside that text.
    org.microemu.app.ui.Message.addListener((level, title, text, e) -> urls.addElement(text));
    Emulator.pick(79);
    Emulator.pick(80);
    // Platform requests arrive asynchronously, hence the wait.
    Emulator.waitFor("two platform requests", () -> urls.size() >= 2);
    assertTrue(urls.toString(), urls.contains("MIDlet requests that the device handle the following URL: http://127.0.0.1/points"));
    assertTrue(urls.toString(), urls.contains("MIDlet requests that the device handle the following URL: http://127.0.0.1/more"));
    // Codes and scenes pair by index: code 0 leads to login, 77 to register, 83 to set, 1 to help
    // and 85 to servers.
    int[] codes = {0, 77, 83, 1, 85};
    String[] scenes = {"login", "register", "set", "help", "servers"};
    for (int i = 0; i < codes.length; i++) {
      Emulator.pick(codes[i]);
      Emulator.waitScene(scenes[i]);
    }
  }

  @Test
  public void networkSettingsChooseGatewayAndProbeServer() throws Exception {
    Emulator.pick(83);
    Emulator.waitScene("set");
    for (int i = 0; i < 30 && !"menu:81".equals(Emulator.focus()); i++) {
      Emulator.key(-2);
    }
    Emulator.key(-5);
    Emulator.waitScene("netset");
    // On netset, keys 1, 2 and 3 each show UI string 22. Key 2 turns useGprs on, key 1 turns it
    // off, and key 3 sets accessLevel to 1.
    Emulator.key('2');
    assertEquals(GameResources.getUiString(22), Emulator.message());
    assertTrue("CMWAP: through the gateway", GameCanvas.useGprs);
    Emulator.key('1');
    assertEquals(GameResources.getUiString(22), Emulator.message());
    assertFalse("CMNET: direct", GameCanvas.useGprs);
    Emulator.key('3');
    assertEquals(GameResources.getUiString(22), Emulator.message());
    assertEquals(1, GameCanvas.instance.accessLevel);
  }

  /** A loopback HTTP server whose /sdk answers with body (ASCII), declaring length bytes. */
  private static HttpServer sdk(String body, int length) throws Exception {
    // Port 0 lets the system pick a free port, which the tests read back through getAddress.
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/sdk", x -> {
      // The declared length may exceed the bytes written. shortHttpReplyFailsTheFetch uses this to
      // end a reply early; for ASCII the two are equal.
      x.sendResponseHeaders(200, length);
      x.getResponseBody().write(body.getBytes("UTF-8"));
      x.close();
    });
    http.start();
    return http;
  }

  @Test
  public void sdkReplySetsGatewayAndOperator() throws Exception {
    Emulator.start();
    String body = "<sdk><result><bool>0</bool><operator>CMCC</operator></result></sdk>";
    HttpServer http = sdk(body, body.length());
    try {
      // Cleared first, so the assertions can pass only through the reply. bool 0 comes out as
      // useGprs true, and the operator text is kept.
      GameCanvas.useGprs = false;
      GameCanvas.operator = null;
      GameCanvas.instance.runScript("submitCom(1, 'http://127.0.0.1:" + http.getAddress().getPort() + "/sdk')");
      Emulator.waitFor("the <sdk> reply", () -> "CMCC".equals(GameCanvas.operator));
      assertTrue(GameCanvas.useGprs);
    } finally {
      http.stop(0);
      // useGprs is static and shared, so it is reset for later tests.
      GameCanvas.useGprs = false;
    }
  }

  @Test
  public void registerKeepsTypedAccount() throws Exception {
    // A name of at most six characters that varies between runs.
    String name = "u" + System.nanoTime() % 100000;
    Emulator.pick(77);
    Emulator.waitScene("register");
    Emulator.account(name, "pw12");
    assertEquals(GameResources.getWord(201), Emulator.message());
    assertEquals(name + "/pw12", GameCanvas.userName + "/" + GameCanvas.password);
  }

  @Test
  public void registerRefusesTakenNameAndEmptyField() throws Exception {
    Emulator.pick(77);
    Emulator.waitScene("register");
    // "test" is the account logIn uses, so it already exists. Empty fields bring a different
    // message.
    Emulator.account("test", "x");
    assertEquals("帐号已存在", Emulator.message());
    Emulator.pick(77);
    Emulator.waitScene("register");
    Emulator.account("", "");
    assertEquals("请填写帐号和密码", Emulator.message());
  }

  @Test
  public void logInChoosesServerAndRoleIntoWorld() throws Exception {
    Emulator.logIn("test", "test");
    Emulator.waitFor("the world", () -> GameCanvas.screenState == 4);
  }

  @Test
  public void logInRefusesWrongPasswordAndTextEntryDeletes() throws Exception {
    Emulator.pick(0);
    Emulator.waitScene("login");
    Emulator.type("tesx");
    // -8 deletes the last character. Typing "tesx", deleting and typing "t" leaves a field whose
    // label and choiceValue both read "test".
    Emulator.key(-8);
    Emulator.type("t");
    Choice user = (Choice) GameCanvas.instance.getActiveChild().getFocusItem();
    assertEquals("test/test", user.label + "/" + user.choiceValue);
    // Down moves to the next field. After typing, down and fire submit.
    Emulator.key(-2);
    Emulator.type("wrong");
    Emulator.key(-2);
    Emulator.key(-5);
    assertEquals("帐号或密码错误", Emulator.message());
    // State 0 shows the game never reached the world, which is state 4.
    assertEquals(0, GameCanvas.screenState);
  }

  @Test
  public void exitEndsMidlet() throws Exception {
    Emulator.pick(3);
    GameCanvas old = GameCanvas.instance;
    Emulator.waitFor("the launcher", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof midlet.MainMidlet));
    // The other tests share the MIDlet: start it again.
    GameCanvas.instance = null;
    assertNotSame(old, Emulator.start());
  }

  // A reply that ends before its declared length is no response: the fetch ends failed (2)
  @Test
  public void shortHttpReplyFailsTheFetch() throws Exception {
    Emulator.start();
    // The server declares 100 bytes but writes only the five of "<sdk>".
    HttpServer http = sdk("<sdk>", 100);
    try {
      GameCanvas.useGprs = false;
      GameCanvas.instance.runScript("submitCom(0, 'http://127.0.0.1:" + http.getAddress().getPort()
          + "/sdk')");
      // Status 0 means the fetch is running. Any other value ends the wait, and then 2 is
      // required.
      Emulator.waitFor("the fetch to end", () -> GameCanvas.instance.downloader.getStatus() != 0);
      assertEquals(2, GameCanvas.instance.downloader.getStatus());
    } finally {
      http.stop(0);
    }
  }
}
