package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    village();
    Unit wolf = target("野狼");
    Vector drops = units("狼皮");
    boolean[] numbers = new boolean[1];
    blow(wolf);
    press(-3);
    int health = wolf.halfWidth;
    Thread.sleep(3000);
    assertEquals("a step stops the attack (1285)", health, wolf.halfWidth);
    press(-5);
    until("the wolf's death (5888) after blows with damage numbers (1280)", 15, () -> {
      numbers[0] |= negative(wolf.damageValues);
      return wolf.parent.isDying;
    });
    assertTrue("damage numbers", numbers[0]);
    assertTrue("a corpse has flag 16 and is no target",
        wolf.hasFlag(16) && SpriteRegistry.currentTarget != wolf);
    until("its drop (1024 kind 1)", 5, () -> units("狼皮").size() > drops.size());
  }

  @Test
  public void hotbarSkillReachesTheServerAndCoolsDown() throws Exception {
    village();
    Unit wolf = target("野狼");
    int health = wolf.halfWidth;
    press('2');
    assertTrue("the cast bar", Hero.getInstance().hasFlag(1024));
    until("the server's hit (1793 answered with 1793 and 1280)", 5,
        () -> !Hero.getInstance().hasFlag(1024) && wolf.halfWidth < health && negative(wolf.damageValues));
    refused('2', GameResources.getWord2(215));
    press(-5);
    until("the wolf's death", 15, () -> wolf.parent.isDying);
  }

  @Test
  public void potionHealsAndCoolsDown() throws Exception {
    village();
    Hero hero = Hero.getInstance();
    Object[] last = lastLog();
    press('5');
    until("the potion's heal (1561 answered with 1284 and 1542)", 5, () -> contains(hero.damageValues, 80));
    assertTrue("no cooling line for the potion just drunk",
        lastLog() == last || !GameResources.getWord2(215).equals(lastLog()[0]));
    refused('5', GameResources.getWord2(215));
  }

  @Test
  public void autoBattleFightsUntilLevelUpAndExitStayLeavesIt() throws Exception {
    village();
    Hero hero = Hero.getInstance();
    short level = hero.spriteId;
    press('8');
    until("auto-battle (12546 answered with flag 32)", 5, () -> hero.hasFlag(32));
    until("a level up (770) from the kills", 60, () -> hero.spriteId > level);
    press(-1);
    assertEquals("exitStay", Emulator.scene());
    press(-5);
    until("auto-battle off (1029)", 5, () -> !hero.hasFlag(32) && Emulator.scene() == null);
  }

  @Test
  public void deathOpensTheDeathScreenAndReviveReturnsHome() throws Exception {
    village();
    Hero hero = Hero.getInstance();
    press(-6);
    press('5');
    until("the world map", 10, () -> GameCanvas.screenState == 7);
    press(-4);
    press(-5);
    inWorld(2);
    blow(target("山贼头目"));
    press(-3);
    until("the hero's death (5888) and the death screen", 30,
        () -> hero.hasFlag(16) && "death".equals(Emulator.scene()));
    press(-5);
    inWorld(1);
    assertFalse(hero.hasFlag(16) || hero.parent.isDying);
  }

  @Test
  public void skillsNeedAHostileTargetByTheirRule() throws Exception {
    village();
    target(Hero.getInstance().label);
    refused('2', GameResources.getWord2(209));
  }

  /** FIRE on the target until the first blow lands (776 + 1280 answered with 1283, 1280, 1028). */
  private static void blow(Unit target) throws Exception {
    int health = target.halfWidth;
    press(-5);
    until("the first blow", 5, () -> target.halfWidth < health);
  }

  /** Presses key and sees the log line of a refusal, without a cast. */
  private static void refused(int key, String line) throws Exception {
    Object[] last = lastLog();
    press(key);
    assertFalse("no cast", Hero.getInstance().hasFlag(1024));
    assertTrue("a new log line", lastLog() != last);
    assertEquals(line, lastLog()[0]);
  }

  private static Object[] lastLog() {
    return GameCanvas.logList.isEmpty() ? null : (Object[]) GameCanvas.logList.lastElement();
  }

  /**
   * In the world as test on the village map, alive, without forms or auto-battle, on the first
   * hotbar page, with mana; from the title it logs in through the login, server and role forms.
   */
  static void village() throws Exception {
    Emulator.start();
    Hero hero = Hero.getInstance();
    if (GameCanvas.screenState == 3) {
      inWorld(0);
    }
    if (GameCanvas.screenState == 7) {
      press(-7);
    }
    if (GameCanvas.screenState != 4) {
      GameCanvas.instance.onEvent(null, "menu:0");
      form("login", "login:user=test:pwd=test");
      form("servers", "opt:0");
      form("roles", "opt:0");
      inWorld(0);
    }
    if ("death".equals(Emulator.scene())) {
      press(-5);
      inWorld(1);
    }
    for (int i = 0; i < 5 && Emulator.scene() != null; i++) {
      press(-7);
    }
    if (hero.hasFlag(32)) {
      press(-1);
      press(-5);
    }
    if (GameMain.selectedNode != 1) {
      GameCanvas.instance.targetNode(1);
      inWorld(1);
    }
    while (hero.pageIndex != 0) {
      press(-6);
    }
    until("mana for a spell (it comes back out of a fight)", 20, () -> hero.defense >= 20);
  }

  private static void form(String name, String cmd) throws Exception {
    until("the form " + name, 10, () -> name.equals(Emulator.scene()));
    GameCanvas.instance.onEvent(GameCanvas.instance.getActiveChild(), cmd);
  }

  /** Waits for the world of that map (0: any) with the hero in it. */
  private static void inWorld(int map) throws Exception {
    until("the world of map " + map, 15, () -> GameCanvas.screenState == 4 && Emulator.scene() == null
        && (map == 0 || GameMain.selectedNode == map) && SpriteRegistry.sprites.contains(Hero.getInstance()));
  }

  /**
   * Walks to the living unit of that label (the auto-path page from the top-right corner) unless
   * it is in reach, then cycles '#' until it is the target.
   */
  static Unit target(String label) throws Exception {
    Unit[] unit = new Unit[1];
    until(label + " alive", 15, () -> {
      Vector v = units(label);
      unit[0] = v.isEmpty() ? null : (Unit) v.firstElement();
      return unit[0] != null;
    });
    if (unit[0] != Hero.getInstance() && !SpriteRegistry.isInRange(unit[0], SpriteRegistry.targetRange)) {
      Emulator.tap(GameCanvas.screenWidth - 10, 10);
      form("lookNpc", "goto:" + unit[0].lastTime);
      until(label + " in reach", 15,
          () -> SpriteRegistry.isInRange(unit[0], SpriteRegistry.targetRange) && !Hero.getInstance().inPath);
    }
    for (int i = 0; i < 10 && SpriteRegistry.currentTarget != unit[0]; i++) {
      press('#');
    }
    assertTrue(label + " targeted", SpriteRegistry.currentTarget == unit[0]);
    return unit[0];
  }

  /** The units and ground items of that label, living ones only. */
  static Vector units(String label) {
    Vector v = new Vector();
    for (int i = 0; i < SpriteRegistry.sprites.size(); i++) {
      GameObject o = (GameObject) SpriteRegistry.sprites.elementAt(i);
      if (label.equals(o.label) && !(o instanceof Unit && (((Unit) o).hasFlag(16) || o.parent.isDying))) {
        v.addElement(o);
      }
    }
    return v;
  }

  /** Holds a key until a whole frame has seen it (a quick press can fall between two frames). */
  static void press(int code) throws Exception {
    int frame = GameCanvas.frameCounter;
    GameCanvas.instance.keyPressed(code);
    until("a frame", 2, () -> GameCanvas.frameCounter >= frame + 2);
    GameCanvas.instance.keyReleased(code);
    Thread.sleep(150);
  }

  static void until(String what, int seconds, Emulator.Condition c) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(50);
    }
  }

  private static boolean negative(int[] values) {
    for (int i = 0; i < values.length; i++) {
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
}
