package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Jobs 13 to 15 (issue 15) against the stand-in server, as a player does them: chat, notices and
 * the HUD log, team, pets. The stand-in's hotbar has the pet on key 9 of its first page, the team
 * on key 6 and the chat on key 9 of its second.
 */
public class SocialJobsTest {

  @Test
  public void chatLineGoesOutOnItsChannelAndComesBackIntoTheLog() throws Exception {
    FightJobsTest.village();
    Emulator.key(-6);
    Emulator.key('9');
    say(false, "hi:all");
    String line = "[" + GameResources.getUiString(14) + "]" + Hero.getInstance().label + ":hi:all";
    arrives(line);
    Object[] hud = (Object[]) GameCanvas.logList.lastElement();
    assertEquals(line, hud[0]);
  }

  @Test
  public void emptyChatLineIsNotSent() throws Exception {
    FightJobsTest.village();
    Object last = lastLine();
    Emulator.key('*');
    say(false, "");
    Emulator.frames(10);
    assertTrue(last == lastLine());
  }

  @Test
  public void privateLineToAnNpcGetsANoticeLoggedAsSystemLine() throws Exception {
    FightJobsTest.village();
    FightJobsTest.target("村长");
    Emulator.key('*');
    say(true, "hello");
    arrives("[系统]对方不在线");
    assertEquals("[系统]对方不在线", ((Object[]) GameCanvas.logList.lastElement())[0]);
  }

  @Test
  public void teamMemberJoinsLeadsAndLeaves() throws Exception {
    final Hero hero = standing();
    final Unit other = FightJobsTest.target("路人甲");
    Emulator.key(-5);
    assertEquals("roleMenu", Emulator.scene());
    Emulator.key('2');
    FightJobsTest.until("the member (2561, 2565) and the boxed notice (259 type 6)", 5, new Emulator.Condition() {
      public boolean holds() {
        return hero.findMember(other.lastTime) == other && Emulator.scene() == null;
      }
    });
    assertEquals("on the radar: the member's map is the hero's", hero.frame, other.frame);
    assertEquals(GameCanvas.screenWidth * 80 / 100, GameCanvas.instance.boxWidth);
    member('1');
    FightJobsTest.until("the leader (2564)", 5, new Emulator.Condition() {
      public boolean holds() {
        return other.visible2 && Emulator.scene() == null;
      }
    });
    member('2');
    FightJobsTest.until("the member gone (2562)", 5, new Emulator.Condition() {
      public boolean holds() {
        return !hero.hasMembers() && Emulator.scene() == null;
      }
    });
  }

  @Test
  public void petComesOutFollowsShowsItsNameAndRests() throws Exception {
    final Hero hero = standing();
    if (pet() != null) {
      Emulator.key('9');
      FightJobsTest.until("the pet at rest", 5, new Emulator.Condition() {
        public boolean holds() {
          return pet() == null;
        }
      });
    }
    Emulator.key('9');
    FightJobsTest.until("the pet (1024 kind 4)", 5, new Emulator.Condition() {
      public boolean holds() {
        return pet() != null;
      }
    });
    final PetSprite pet = pet();
    assertEquals("小白", pet.label);
    final int y = pet.parent.getPosY();
    Emulator.key(-2);
    Emulator.key(-2);
    FightJobsTest.until("the pet following the hero (1026)", 5, new Emulator.Condition() {
      public boolean holds() {
        return pet.parent.getPosY() != y && pet.parent.getPosY() == hero.parent.getPosY();
      }
    });
    assertTrue("its name in its colour", shows(pet.ownerId));
    Emulator.key('9');
    FightJobsTest.until("the pet at rest (1025)", 5, new Emulator.Condition() {
      public boolean holds() {
        return pet() == null;
      }
    });
  }

  /** In the village with the hero at the end of any walk (a key on a path asks to stop it). */
  private static Hero standing() throws Exception {
    FightJobsTest.village();
    final Hero hero = Hero.getInstance();
    FightJobsTest.until("the end of the hero's path", 15, new Emulator.Condition() {
      public boolean holds() {
        return !hero.inPath;
      }
    });
    return hero;
  }

  /** On the chat screen: picks the private channel or not, types line and sends it. */
  private static void say(boolean privately, String line) throws Exception {
    assertEquals("chat", Emulator.scene());
    if (privately) {
      Emulator.key(-5);
      Emulator.key(-5);
    }
    Emulator.key(-2);
    TitleJobsTest.type(line);
    Emulator.key(-2);
    Emulator.key(-5);
    assertNull(Emulator.scene());
  }

  private static Object lastLine() {
    return MessageLog.lines.isEmpty() ? null : MessageLog.lines.lastElement();
  }

  private static void arrives(final String line) throws Exception {
    FightJobsTest.until(line, 5, new Emulator.Condition() {
      public boolean holds() {
        return lastLine() != null && line.equals(lastLine().toString());
      }
    });
  }

  /** The team menu (second hotbar page, key 6), its one member, and key on the member's page. */
  private static void member(int key) throws Exception {
    while (Hero.getInstance().pageIndex != 1) {
      Emulator.key(-6);
    }
    Emulator.key('6');
    assertNotNull(GameCanvas.instance.getActiveChild());
    Emulator.key(-5);
    FightJobsTest.until("the member's page", 5, new Emulator.Condition() {
      public boolean holds() {
        return "member".equals(Emulator.scene());
      }
    });
    Emulator.key(key);
  }

  /** The hero's pet in the world, or null. */
  static PetSprite pet() {
    for (int i = 0; i < SpriteRegistry.sprites.size(); i++) {
      Object o = SpriteRegistry.sprites.elementAt(i);
      if (o instanceof PetSprite && ((PetSprite) o).ownerId2 == Hero.getInstance().lastTime) {
        return (PetSprite) o;
      }
    }
    return null;
  }

  /** True when a frame of the game holds pixels of that colour. */
  private static boolean shows(int color) {
    Image img = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    GameCanvas.instance.paint(img.getGraphics());
    int[] px = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
    img.getRGB(px, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    for (int i = 0; i < px.length; i++) {
      if (px[i] == color) {
        return true;
      }
    }
    return false;
  }
}
