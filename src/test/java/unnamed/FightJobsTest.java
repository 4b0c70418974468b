/*
 * Plays the fight features end to end on the shared game. Each test first calls Emulator.village()
 * to reach a known state standing on map 1. It then targets units by label, presses keys, and
 * polls hero and unit fields until the server's replies show. Helpers read the HUD bars by pixel
 * colour, compare log-list entries by identity to spot refusals, and scan damage-value arrays. The
 * last test feeds blocks straight into PacketCodec and clears the dead flag afterwards, because
 * every test shares one running game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import org.junit.Test;

/**
 * Jobs 11 and 12 (issue 14) against the stand-in server, as a player does them: the hotbar of the
 * stand-in is 1 普攻, 2 火球术 (hostile target, 1 s cast, 3 s cooldown), 5 HP potion, 8 auto-battle;
 * on its second page 5 the world map.
 */
public class FightJobsTest {

  @Test
  public void fireAttacksTheTargetUntilItDiesAndDrops() throws Exception {
    Emulator.village();
    Unit wolf = Emulator.target("野狼");
    Vector drops = Emulator.units("狼皮");
    // Damage numbers can show only briefly, so each poll ORs into this array instead of checking
    // once at the end.
    boolean[] numbers = new boolean[1];
    blow(wolf);
    // -3 takes a step, and HP that stays unchanged over 3 seconds shows the attack has stopped. -5
    // then resumes it.
    Emulator.key(-3);
    int health = wolf.hpPercent;
    Thread.sleep(3000);
    assertEquals("a step stops the attack (1285)", health, wolf.hpPercent);
    Emulator.key(-5);
    Emulator.until("the wolf's death (5888) after blows with damage numbers (1280)", 15, () -> {
      numbers[0] |= negative(wolf.damageValues);
      return wolf.parent.isDying;
    });
    assertTrue("damage numbers", numbers[0]);
    assertTrue("a corpse has flag 16 and is no target",
        wolf.hasFlag(16) && SpriteRegistry.currentTarget != wolf);
    Emulator.until("its drop (1024 kind 1)", 5, () -> Emulator.units("狼皮").size() > drops.size());
  }

  @Test
  public void hotbarSkillReachesTheServerAndCoolsDown() throws Exception {
    Emulator.village();
    Unit wolf = Emulator.target("野狼");
    int health = wolf.hpPercent;
    // Key '2' is the timed skill. Flag 1024 is its cast bar, which must appear and then clear once
    // the hit lands.
    Emulator.key('2');
    Emulator.waitFor("the cast bar", () -> Hero.getInstance().hasFlag(1024));
    Emulator.until("the server's hit (1793 answered with 1793 and 1280)", 5,
        () -> !Hero.getInstance().hasFlag(1024) && wolf.hpPercent < health && negative(wolf.damageValues));
    // Pressing again inside the 3-second cooldown must log word 215 and start no cast.
    refused('2', GameResources.getWord(215));
    // The plain attack (普攻, no cast time) strikes at once after the timed skill, once its own
    // 3 s cooldown has passed.
    Thread.sleep(3000);
    Emulator.key('1');
    assertFalse("no cast bar", Hero.getInstance().hasFlag(1024));
    Emulator.key(-5);
    Emulator.until("the wolf's death", 15, () -> wolf.parent.isDying);
  }

  @Test
  public void hudShowsTheHerosHpAndMpAndFollowsTheWolfsBlows() throws Exception {
    Emulator.village();
    Hero hero = Hero.getInstance();
    // The HP is snapshotted before the fight, so any blow from the wolf shows as a drop.
    int hp = hero.hp;
    Unit wolf = Emulator.target("野狼");
    blow(wolf);
    Emulator.until("the wolf's blow (1028, 771)", 10, () -> hero.hp < hp);
    Emulator.waitFor("the HUD's bars at the hero's HP and MP", () -> hud(hero));
    Emulator.until("the wolf's death", 15, () -> wolf.parent.isDying);
  }

  @Test
  public void potionHealsAndCoolsDown() throws Exception {
    Emulator.village();
    Hero hero = Hero.getInstance();
    // Log entries are compared by identity, so the reference taken here marks where new lines
    // begin.
    Object[] last = lastLog();
    Emulator.key('5');
    Emulator.until("the potion's heal (1561 answered with 1284 and 1542)", 5, () -> contains(hero.damageValues, 80));
    // The potion passes if it logged nothing new, or if its new line is anything but the cooling
    // word.
    assertTrue("no cooling line for the potion just drunk",
        lastLog() == last || !GameResources.getWord(215).equals(lastLog()[0]));
    refused('5', GameResources.getWord(215));
  }

  @Test
  public void autoBattleFightsUntilLevelUpAndExitStayLeavesIt() throws Exception {
    Emulator.village();
    Hero hero = Hero.getInstance();
    // The level is snapshotted; auto-battle then has 60 seconds of kills to raise it.
    short level = hero.unitLevel;
    Emulator.key('8');
    Emulator.until("auto-battle (12546 answered with flag 32)", 5, () -> hero.hasFlag(32));
    Emulator.until("a level up (770) from the kills", 60, () -> hero.unitLevel > level);
    Emulator.key(-1);
    Emulator.waitScene("exitStay");
    Emulator.key(-5);
    Emulator.until("auto-battle off (1029)", 5, () -> !hero.hasFlag(32) && Emulator.scene() == null);
  }

  @Test
  public void deathOpensTheDeathScreenAndReviveReturnsHome() throws Exception {
    Emulator.village();
    Hero hero = Hero.getInstance();
    // Page 1, key '5' opens the world map (state 7). -4 then -5 chooses the destination, checked
    // as map 2.
    Emulator.page(1);
    Emulator.key('5');
    Emulator.until("the world map", 10, () -> GameCanvas.screenState == 7);
    Emulator.key(-4);
    Emulator.key(-5);
    Emulator.inWorld(2);
    blow(Emulator.target("山贼头目"));
    // -3 steps away after the first blow, so the hero stops striking while the boss keeps
    // attacking until the hero dies.
    Emulator.key(-3);
    Emulator.until("the hero's death (5888) and the death screen", 30,
        () -> hero.hasFlag(16) && "death".equals(Emulator.scene()));
    Emulator.key(-5);
    Emulator.inWorld(1);
    assertFalse(hero.hasFlag(16) || hero.parent.isDying);
  }

  @Test
  public void skillsNeedAHostileTargetByTheirRule() throws Exception {
    Emulator.village();
    // Targeting the hero itself makes the skill's hostile rule refuse it with word 209.
    Emulator.target(Hero.getInstance().label);
    refused('2', GameResources.getWord(209));
  }

  /** FIRE on the target until the first blow lands (776 + 1280 answered with 1283, 1280, 1028). */
  private static void blow(Unit target) throws Exception {
    int health = target.hpPercent;
    Emulator.key(-5);
    Emulator.until("the first blow", 5, () -> target.hpPercent < health);
  }

  /** True when the HUD's bars stand at the hero's HP (hp of hpMax) and MP (mp of mpMax). */
  private static boolean hud(Hero hero) throws Exception {
    int[] px = Emulator.screen();
    // The HP bar is read in row lineHeight + 9 and the MP bar 12 rows below it. The expected
    // length scales to 60 pixels with truncation, e.g. 150 of 200 HP gives 45.
    int y = TextMetrics.lineHeight + 9;
    return bar(px, y, 0xffd00000) == hero.hp * 60 / hero.hpMax
        && bar(px, y + 12, 0xff2060ff) == hero.mp * 60 / hero.mpMax;
  }

  /** The length of the run of that colour (to the screen's bits) in row y from x 5. */
  private static int bar(int[] px, int y, int color) {
    int n = 0;
    // Counts matching pixels from x = 5 and stops at the first that differs.
    while (Emulator.same(px[y * GameCanvas.screenWidth + 5 + n], color)) {
      n++;
    }
    return n;
  }

  /** Presses key and sees the log line of a refusal, without a cast. */
  private static void refused(int key, String line) throws Exception {
    // Needs the key to add a new log entry whose first element is exactly line.
    Object[] last = lastLog();
    Emulator.key(key);
    assertFalse("no cast", Hero.getInstance().hasFlag(1024));
    assertTrue("a new log line", lastLog() != last);
    assertEquals(line, lastLog()[0]);
  }

  private static Object[] lastLog() {
    return GameCanvas.logList.isEmpty() ? null : (Object[]) GameCanvas.logList.lastElement();
  }

  private static boolean negative(int[] values) {
    for (int i = 0; i < values.length; i++) {
      // Only values from -1 down to Integer.MIN_VALUE + 1 count; MIN_VALUE itself is skipped.
      if (values[i] < 0 && values[i] > Integer.MIN_VALUE) {
        return true;
      }
    }
    return false;
  }

  private static boolean contains(int[] values, int value) {
    for (int i = 0; i < values.length; i++) {
      if (values[i] == value) {
        return true;
      }
    }
    return false;
  }

  // A revival (5888, -1) that finds the hero still flagged dead (793) leaves it standing
  @Test
  public void revivalWhileStillFlaggedDeadStandsTheHeroUp() throws Exception {
    Emulator.village();
    Hero hero = Hero.getInstance();
    // The hero's state is snapshotted. Block 793 with 1 sets the dead flag, 5888 with -1 is the
    // revival, and the finally block clears the flag with 0 so later tests find the hero alive.
    byte standing = hero.parent.state;
    try {
      PacketCodec.getInstance().writeBlock((short) 793, idAnd(hero.unitId, 1));
      PacketCodec.getInstance().writeBlock((short) 5888, idAnd(hero.unitId, -1));
      assertEquals(standing, hero.parent.state);
    } finally {
      PacketCodec.getInstance().writeBlock((short) 793, idAnd(hero.unitId, 0));
    }
  }

  /** A block for the handler: the repeated header it skips, the unit's id, one byte. */
  private static byte[] idAnd(long id, int value) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The block is 11 bytes: a 2-byte header, the 8-byte id and the 1-byte value.
    out.writeShort(0);
    out.writeLong(id);
    out.writeByte(value);
    return bytes.toByteArray();
  }
}
