/*
 * Plays several scenarios on a running game through key presses and taps: targeting and talking to
 * an NPC, a player's role menu and friend invite, gathering, picking up an item, the pages opened
 * from the hotbar and screen corners, downloaded pet looks, and page patch, document and script
 * messages fed straight into ProtocolCodec. The helpers at the end find links on the top form by
 * command prefix, move the focus to them and press FIRE, and join every widget title into one
 * string for text checks. Each scenario waits on a scene or a state change before its next input.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import org.junit.Test;

/**
 * Jobs 9, 10 and 17 (issue 13) against the stand-in server, as a player does them: targets and
 * NPCs, the server's pages and their commands, downloaded looks. The stand-in's hotbar: page 1
 * key 7 the bag, 9 the pet; page 2 keys 1 quests, 2 mail, 3 friends, 4 the NPC list.
 */
public class NpcPagesJobsTest {

  @Test
  public void hashCyclesTargetsFireAndATapTalkToTheNpc() throws Exception {
    Emulator.village();
    Emulator.walkTo(((GameObject) Emulator.units("村长").firstElement()).unitId);
    NpcUnit elder = (NpcUnit) Emulator.target("村长");
    Emulator.key('#');
    // # must move the target off the elder; the next line targets the elder again.
    Emulator.waitFor("# moving on to the next target", () -> elder != SpriteRegistry.currentTarget);
    Emulator.target("村长");
    Emulator.key(-5);
    Emulator.waitScene("npcTalk");
    // More than one wrapped line shows the speech was wrapped, not just stored.
    assertTrue("its speech (1034) wrapped above it", elder.wrappedText != null && elder.wrappedText.length > 1);
    // The accept link is chosen only when it is present, so the test passes whether or not that
    // quest was already taken.
    if (link("accept:1") != null) {
      choose("accept:1");
      Emulator.waitFor("the page closed by the server (262)", () -> Emulator.scene() == null);
    }
    Emulator.page(1);
    Emulator.key('1');
    Emulator.waitScene("quests");
    choose("quest:1");
    Emulator.waitScene("doc");
    assertTrue(text().indexOf("除掉野狼") >= 0);
    // Two closes: the document first, then the quest list.
    close();
    close();
    for (int i = 0; i < 4; i++) {
      Emulator.key(-3); // a step left brings the elder out from under the HUD's skill button (full rage)
    }
    // The first tap only selects the elder; the second, on the current target, opens the talk.
    tap(elder);
    Emulator.waitFor("a tap making it the target", () -> elder == SpriteRegistry.currentTarget);
    tap(elder);
    Emulator.waitScene("npcTalk");
    close();
  }

  @Test
  public void fireOnAPlayerOpensTheRoleMenuAndItsInviteMakesAFriend() throws Exception {
    Emulator.village();
    Emulator.walkTo(((GameObject) Emulator.units("路人甲").firstElement()).unitId);
    Unit other = Emulator.target("路人甲");
    Emulator.key(-5);
    Emulator.waitScene("roleMenu");
    // The invite command ends in the player's unitId, so the prefix is built from it.
    choose("x:msg_goodfriend_invite.xml:" + other.unitId);
    Emulator.waitScene("invite");
    choose("friend:" + other.unitId);
    Emulator.waitScene("roleMenu");
    close();
    Emulator.page(1);
    Emulator.key('3');
    Emulator.waitScene("friends");
    assertTrue(text().indexOf("路人甲") >= 0);
    close();
  }

  @Test
  public void gatheringCastsThenCollects() throws Exception {
    Emulator.village();
    final Unit herb = Emulator.target("草药");
    Emulator.key(-5);
    Emulator.until("the cast bar", 10, () -> Hero.getInstance().hasFlag(1024));
    Emulator.until("2053 answered with the node's removal (1025)", 10, () -> SpriteRegistry.findById(herb.unitId) == null);
  }

  @Test
  public void aTapPicksUpTheItem() throws Exception {
    Emulator.village();
    final GameObject[] item = new GameObject[1];
    // The found unit is kept in a one-element array because a lambda cannot assign a local
    // variable.
    Emulator.until("a red potion on the ground", 25, () -> {
      Vector v = Emulator.units("红药");
      item[0] = v.isEmpty() ? null : (GameObject) v.firstElement();
      return item[0] != null;
    });
    Emulator.walkTo(item[0].unitId);
    tap(item[0]);
    Emulator.until("1560 answered with its removal (1025)", 5, () -> SpriteRegistry.findById(item[0].unitId) == null);
  }

  @Test
  public void pagesFromTheHotbarAndCornersAndTheirCommands() throws Exception {
    Emulator.village();
    final Hero hero = Hero.getInstance();
    // A tap at (10, 10), the top-left corner, opens the role panel.
    Emulator.tap(10, 10);
    Emulator.waitScene("role");
    assertTrue("the character panel (770)", text().indexOf(hero.label) >= 0);
    close();

    Emulator.key('7');
    Emulator.waitScene("bag");
    final Form bag = GameCanvas.instance.getActiveChild();
    final Widget items = bag.findByName("items");
    // Prefers the mp potion if the bag lists one; before keeps its title so a change can show the
    // item was used.
    String key = link("use:mp") != null ? "use:mp" : "use:hp";
    String before = link(key).title;
    // Presses the link's first hotkey instead of moving the focus.
    Emulator.key(link(key).hotkeys[0]);
    // Compared by identity: the items widget becomes a new object once the patch replaces it.
    Emulator.until("the server's patch of the items (262)", 5, () -> bag.findByName("items") != items);
    // Passes if the link is gone or its title has changed.
    assertFalse(link(key) != null && before.equals(link(key).title));
    // Fires use:gold directly, as if a link had sent it. The refusal must be the last message log
    // line, and the bag must stay open.
    GameCanvas.instance.onEvent(bag, "use:gold");
    Emulator.until("the refusal (259)", 5, () -> "无法执行：use:gold".equals(((MessageLog) MessageLog.lines.lastElement()).text));
    assertEquals("bag", Emulator.scene());
    close();

    Emulator.page(1);
    Emulator.key('2');
    Emulator.waitScene("mailbox");
    choose("mail:0");
    Emulator.waitScene("doc");
    close();
    close();
    // Reopened to check that the mail's title lost its new-mail prefix after reading.
    Emulator.key('2');
    Emulator.waitScene("mailbox");
    assertFalse("a read mail is no longer new", link("mail:0").title.startsWith("[新]"));
    close();

    Emulator.key(-7);
    Emulator.waitScene("menu");
    choose("x:lookNpc.xml");
    Emulator.waitScene("lookNpc");
    String far = null;
    int most = -1;
    // Picks the link whose unit is farthest from the hero in Manhattan distance. cmd.substring(5)
    // is parsed as the unit id, and a unit missing from SpriteRegistry scores -1.
    Vector links = ComponentGroup.collectSelectable(GameCanvas.instance.getActiveChild(), null);
    for (int i = 0; i < links.size(); i++) {
      String cmd = ((MenuElement) links.elementAt(i)).command;
      GameObject o = SpriteRegistry.findById(Long.parseLong(cmd.substring(5)));
      int d = o == null ? -1 : Math.abs(o.parent.getPosX() - hero.parent.getPosX()) + Math.abs(o.parent.getPosY() - hero.parent.getPosY());
      if (d > most) {
        most = d;
        far = cmd;
      }
    }
    choose(far);
    // Choosing it must start a path. -1 then opens the exit-path prompt, and FIRE ends the path.
    Emulator.until("the server's path (779)", 5, () -> hero.inPath);
    close();
    Emulator.key(-1);
    Emulator.waitScene("exitPath");
    Emulator.key(-5);
    Emulator.until("the path stopped (780)", 5, () -> !hero.inPath && Emulator.scene() == null);
  }

  @Test
  public void aMissingLookIsAskedForDrawnKeptAndNotAskedForAgain() throws Exception {
    Emulator.village();
    final Hero hero = Hero.getInstance();
    // Presses the pet key only when no pet is out, so the test works whether or not one already
    // is.
    if (Emulator.pet() == null) {
      Emulator.page(0);
      Emulator.key('9');
    }
    Emulator.until("the hero's pet (1024 kind 4)", 5, () -> Emulator.pet() != null);
    final PetSprite pet = Emulator.pet();
    assertTrue(pet.index >= 20000);
    Emulator.until("its look (270) drawn", 5, () -> EntitySprite.objectCache.get(pet.index) != null);
    // The look must also have been saved as two records whose names are built from the index.
    assertNotNull(GameResources.loadRecord("netmonimg_" + pet.index));
    assertNotNull(GameResources.loadRecord("netmondata_" + pet.index));

    final Vector sent = new Vector();
    PacketWrapper link = GameCanvas.connection;
    // Clears the in-memory cache and swaps in a connection that records what it is sent and
    // reports itself disconnected. measureLook can then only refill the cache from the record
    // store.
    EntitySprite.objectCache.clear();
    GameCanvas.connection = new PacketWrapper() {
      public void handle(int ms) {}
      public void onData(byte[] bytes) {
        sent.addElement(bytes);
      }
      public boolean isConnected() {
        return false;
      }
      public void reset() {}
    };
    try {
      PetSprite.measureLook(pet);
    } finally {
      GameCanvas.connection = link;
    }
    assertNotNull("read back from the record store", EntitySprite.objectCache.get(pet.index));
    for (int i = 0; i < sent.size(); i++) {
      byte[] p = (byte[]) sent.elementAt(i);
      // The first two bytes are read as channel << 14 | id; no packet may carry id 270 on
      // ProtocolCodec's channel.
      assertFalse("asked again (270)", (p[0] << 8 | p[1] & 0xFF) == (ProtocolCodec.channel << 14 | 270));
    }
  }

  @Test
  public void patchesScriptsAndDocumentsDoWhatProtocolCodecSays() throws Exception {
    Emulator.village();
    // A small form with label a, link b and table g holding one row, giving each patch operation a
    // target.
    GameCanvas.instance.load(StringUtil.toStream("<form nm='t' w='100' h='70'><l nm='a'>A</l><br/>"
        + "<a nm='b' cmd='x:bag.xml'>B</a><br/><tb nm='g' w='100%'><tr><td><l>r1</l></td></tr></tb></form>"));
    Form form = GameCanvas.instance.getActiveChild();
    ComponentGroup rows = (ComponentGroup) form.findByName("g");
    // The context is the form name, a dot and the widget name; an empty name after the dot
    // addresses the form itself.
    patch(0, "t.g", "<tr><td><l>r2</l></td></tr>", null);
    assertEquals("0 adds into the named group", 2, rows.getChildCount());
    patch(2, "t.b", "<a nm='b' cmd='x:mailbox.xml'>C</a>", null);
    assertEquals("2 replaces by name", "x:mailbox.xml", ((MenuElement) form.findByName("b")).command);
    patch(1, "t.a", "", null);
    assertNull("1 removes", form.findByName("a"));
    patch(3, "t.", "<form nm='t2' w='80' h='50'><l>D</l></form>", null);
    assertEquals("3 swaps the form", "t2", Emulator.scene());
    patch(5, "t2.", "", "disap()");
    assertNull("5 runs a script in the form", Emulator.scene());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(260);
    out.write("<form nm='doc'><l>E</l></form>".getBytes("UTF-8"));
    // writeBlock gets the id and a payload that also starts with that id, as patch builds it.
    ProtocolCodec.getInstance().writeBlock((short) 260, bytes.toByteArray());
    assertEquals("260 shows the document", "doc", Emulator.scene());
    patch(4, "doc.", "", null);
    assertNull("4 goes back", Emulator.scene());

    bytes.reset();
    out.writeShort(273);
    // 273 carries a script; running action on goodFriend.xml must show the friends scene.
    out.writeUTF("action('x:goodFriend.xml')");
    ProtocolCodec.getInstance().writeBlock((short) 273, bytes.toByteArray());
    Emulator.waitScene("friends");
    close();
  }

  /** 262: op, "form.widget", layout, and for op 5 the script. */
  private static void patch(int op, String context, String layout, String script) throws Exception {
    // The payload repeats 262 as its first short, then op, context and layout as writeUTF strings.
    // The script is written only when given, which here happens only for op 5.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(262);
    out.writeByte(op);
    out.writeUTF(context);
    out.writeUTF(layout);
    if (script != null) {
      out.writeUTF(script);
    }
    ProtocolCodec.getInstance().writeBlock((short) 262, bytes.toByteArray());
  }

  /** Taps the middle of the object's box. */
  private static void tap(GameObject o) throws Exception {
    Sprite s = o.parent;
    // Converts the centre of the box from map to screen coordinates before tapping.
    Emulator.tap(Sprite.toScreenX(s.posX + s.width / 2), Sprite.toScreenY(s.posY + s.height / 2));
  }

  private static void close() throws Exception {
    // -7 closes the top form; when no form is open, the same key opens the system menu.
    Emulator.key(-7);
  }

  /** The link of the form on top whose command starts with prefix, or null. */
  private static MenuElement link(String prefix) {
    // The first selectable whose command starts with prefix wins, so a short prefix matches the
    // earliest such link.
    Vector v = ComponentGroup.collectSelectable(GameCanvas.instance.getActiveChild(), null);
    for (int i = 0; i < v.size(); i++) {
      if (v.elementAt(i) instanceof MenuElement && ((MenuElement) v.elementAt(i)).command.startsWith(prefix)) {
        return (MenuElement) v.elementAt(i);
      }
    }
    return null;
  }

  /** Moves the focus down to that link (scrolling the page) and presses FIRE. */
  private static void choose(String prefix) throws Exception {
    // At most 12 presses of -2, comparing the link with the focused widget by identity; the
    // assertion fails if the link was never reached.
    for (int i = 0; i < 12 && link(prefix) != GameCanvas.instance.getActiveChild().getFocusItem(); i++) {
      Emulator.key(-2);
    }
    assertTrue(link(prefix) == GameCanvas.instance.getActiveChild().getFocusItem());
    Emulator.key(-5);
  }

  /** Every text of the form on top. */
  private static String text() {
    StringBuffer b = new StringBuffer();
    collect(GameCanvas.instance.getActiveChild(), b);
    return b.toString();
  }

  private static void collect(Widget w, StringBuffer b) {
    // Depth first: a widget's own title, then its children's, one per line. A widget without a
    // title adds nothing itself, but its children are still visited.
    if (w.title != null) {
      b.append(w.title).append('\n');
    }
    if (w instanceof ComponentGroup) {
      for (int i = 0; i < ((ComponentGroup) w).getChildCount(); i++) {
        collect(((ComponentGroup) w).getChild(i), b);
      }
    }
  }
}
