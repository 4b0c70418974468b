/*
 * Plays the chat, notice, team and pet features through key presses against the test server and
 * waits on the game's state. The helpers handle the shared steps. say sends one line from the chat
 * screen, and arrives waits for a text at the end of MessageLog. lastLine reads that end, and
 * member opens the single team member's page and presses a key there. Every test begins from the
 * village.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 13 to 15 (issue 15) against the stand-in server, as a player does them: chat, notices and
 * the HUD log, team, pets. The stand-in's hotbar has the pet on key 9 of its first page, the team
 * on key 6 and the chat on key 9 of its second.
 */
public class SocialJobsTest {

  @Test
  public void chatLineGoesOutOnItsChannelAndComesBackIntoTheLog() throws Exception {
    Emulator.village();
    Emulator.page(1);
    Emulator.key('9');
    say(false, "hi:all");
    // Built as the channel name from UI string 14 in brackets, then the hero's label, a colon and
    // the text.
    String line = "[" + GameResources.getUiString(14) + "]" + Hero.getInstance().label + ":hi:all";
    arrives(line);
    // The HUD log holds Object arrays with the text first, so the line must reach both MessageLog
    // and logList.
    Object[] hud = (Object[]) GameCanvas.logList.lastElement();
    assertEquals(line, hud[0]);
  }

  @Test
  public void emptyChatLineIsNotSent() throws Exception {
    Emulator.village();
    // Compared by reference later. Any added line, even one with the same text, is a different
    // object and fails the check.
    Object last = lastLine();
    // '*' also opens the chat screen, as the wait in say shows.
    Emulator.key('*');
    say(false, "");
    // Ten frames give a sent line time to come back before the check.
    Emulator.frames(10);
    assertTrue(last == lastLine());
  }

  @Test
  public void privateLineToAnNpcGetsANoticeLoggedAsSystemLine() throws Exception {
    Emulator.village();
    // The targeted unit is the one the private line goes to.
    Emulator.target("村长");
    Emulator.key('*');
    say(true, "hello");
    arrives("[系统]对方不在线");
    assertEquals("[系统]对方不在线", ((Object[]) GameCanvas.logList.lastElement())[0]);
  }

  @Test
  public void teamMemberJoinsLeadsAndLeaves() throws Exception {
    Emulator.village();
    Hero hero = Hero.getInstance();
    Unit other = Emulator.target("路人甲");
    // Fire on the targeted unit opens its role menu. The wait below shows that entry 2 brings the
    // unit into the team.
    Emulator.key(-5);
    Emulator.waitScene("roleMenu");
    Emulator.key('2');
    Emulator.until("the member (2561, 2565) and the boxed notice (259 type 6)", 5,
        () -> hero.findMember(other.unitId) == other && Emulator.scene() == null);
    assertEquals("on the radar: the member's map is the hero's", hero.mapId, other.mapId);
    // The boxed notice is 80 % of the screen width: 384 pixels at 480 wide.
    assertEquals(GameCanvas.screenWidth * 80 / 100, GameCanvas.instance.boxWidth);
    // On the member's page, key 1 makes the member leader and key 2 removes it, as the waits show.
    member('1');
    Emulator.until("the leader (2564)", 5, () -> other.leader && Emulator.scene() == null);
    member('2');
    Emulator.until("the member gone (2562)", 5, () -> !hero.hasMembers() && Emulator.scene() == null);
  }

  @Test
  public void petComesOutFollowsShowsItsNameAndRests() throws Exception {
    Emulator.village();
    Hero hero = Hero.getInstance();
    // Key 9 toggles the pet, and it may still be out from an earlier test, so it is put away
    // first.
    if (Emulator.pet() != null) {
      Emulator.key('9');
      Emulator.until("the pet at rest", 5, () -> Emulator.pet() == null);
    }
    Emulator.key('9');
    Emulator.until("the pet (1024 kind 4)", 5, () -> Emulator.pet() != null);
    PetSprite pet = Emulator.pet();
    assertEquals("小白", pet.label);
    // The starting y. After two presses of down, the pet must have moved and must end level with
    // the hero.
    int y = pet.parent.getPosY();
    Emulator.key(-2);
    Emulator.key(-2);
    Emulator.until("the pet following the hero (1026)", 5,
        () -> pet.parent.getPosY() != y && pet.parent.getPosY() == hero.parent.getPosY());
    assertTrue("its name in its colour", Emulator.shows(pet.nameColor));
    Emulator.key('9');
    Emulator.until("the pet at rest (1025)", 5, () -> Emulator.pet() == null);
  }

  /** On the chat screen: picks the private channel or not, types line and sends it. */
  private static void say(boolean privately, String line) throws Exception {
    Emulator.waitScene("chat");
    if (privately) {
      // Two fire presses select the private channel before focus moves down to the text field.
      Emulator.key(-5);
      Emulator.key(-5);
    }
    Emulator.key(-2);
    Emulator.type(line);
    Emulator.key(-2);
    Emulator.key(-5);
    // A null scene means the chat screen has closed.
    Emulator.waitScene(null);
  }

  private static Object lastLine() {
    // Gives null for an empty log, so arrives and the reference check work before any line exists.
    return MessageLog.lines.isEmpty() ? null : MessageLog.lines.lastElement();
  }

  private static void arrives(String line) throws Exception {
    // Matched through toString, so log entries need not be strings.
    Emulator.until(line, 5, () -> lastLine() != null && line.equals(lastLine().toString()));
  }

  /** The team menu (second hotbar page, key 6), its one member, and key on the member's page. */
  private static void member(int key) throws Exception {
    Emulator.page(1);
    Emulator.key('6');
    // The team menu counts as open once any child is active.
    Emulator.waitFor("the team menu", () -> GameCanvas.instance.getActiveChild() != null);
    Emulator.key(-5);
    Emulator.waitScene("member");
    Emulator.key(key);
  }
}
