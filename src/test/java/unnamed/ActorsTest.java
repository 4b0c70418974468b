/*
 * Feeds hand-built byte records into the running client and checks what results. One test loads a
 * hero record directly and checks its name, position, stats and registry entry. The other sends
 * spawn blocks of three kinds twice through PacketCodec, checks that each id is present once with
 * its kind, then despawns them. Both tests restore shared state in finally blocks, since the
 * registry, the shown hero and the view origin outlive each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;

/**
 * The hero record and the spawn records as the server writes them. The ids lie far from
 * any the stand-in server hands out, and what is added is taken out again, since the game runs on.
 */
public class ActorsTest {
  /**
   * HERO is also written into the pet record and differs from every id in IDS.
   */
  private static final long HERO = 0x7E57000000000005L;
  /**
   * Index i sends kind i * 2, so these ids land as a player, an NPC and a pet.
   */
  private static final long[] IDS = {0x7E57000000000000L, 0x7E57000000000002L, 0x7E57000000000004L};

  @Test
  public void heroRecordGivesNameSpotHpAndStats() throws Exception {
    Emulator.start();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(300);
    out.writeInt(1000);
    out.writeLong(HERO);
    out.writeByte(0);
    out.writeShort(12);
    out.writeUTF("Tester");
    out.write(new byte[] {50, 40, 100, 20});
    out.writeInt(240);
    out.writeInt(150);
    out.writeInt(100);
    out.writeInt(100);
    out.writeInt(0x100000);
    out.write(new byte[] {3, 5, 4, 0, 48});
    out.writeUTF("00000000000000");
    out.writeByte(-1);
    // The shown hero and the view origin are saved here and restored in finally.
    Hero shown = Hero.instance;
    int viewX = GameMain.canvas.offsetX;
    int viewY = GameMain.canvas.offsetY;
    // Clearing instance before getOrCreate gives the test a hero of its own.
    Hero.instance = null;
    Hero hero = Hero.getOrCreate();
    try {
      // The home point is set before load, and the position asserted below, 200 by 150, equals it.
      hero.homeX = 200;
      hero.homeY = 150;
      hero.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      assertEquals("Tester", hero.label);
      assertEquals(200, hero.parent.getPosX());
      assertEquals(150, hero.parent.getPosY());
      assertEquals(300, hero.curHp);
      assertEquals(1000, hero.maxHp);
      assertEquals(120, hero.hp);
      assertEquals(60, hero.mp);
      assertEquals(100, hero.level);
      assertEquals(20, hero.experience);
      assertEquals(4, hero.stepSize);
      assertEquals(hero, SpriteRegistry.findById(HERO));
    } finally {
      // Takes the test hero out of the registry, where the last assert found it.
      SpriteRegistry.removeSprite(hero);
      Hero.instance = shown;
      GameMain.canvas.setViewOrigin(viewX, viewY);
    }
  }

  /** 1024 kinds 0 (player), 2 (NPC) and 4 (pet); then each again; then 1025 for each. */
  @Test
  public void spawnsLandOnceByKindAndDespawnsLeave() throws Exception {
    Emulator.start();
    try {
      // The second round sends the same ids again; the copy count of 1 shows that a repeated spawn
      // does not add a second sprite.
      for (int round = 0; round < 2; round++) {
        for (int i = 0; i < IDS.length; i++) {
          PacketCodec.getInstance().writeBlock((short) 1024, spawn(i * 2, IDS[i]));
          assertEquals(i * 2, SpriteRegistry.findById(IDS[i]).kind);
          int copies = 0;
          for (int j = 0; j < SpriteRegistry.getCount(); j++) {
            copies += SpriteRegistry.getSprite(j).unitId == IDS[i] ? 1 : 0;
          }
          assertEquals(1, copies);
        }
      }
      for (int i = 0; i < IDS.length; i++) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeLong(IDS[i]);
        // The despawn block carries only the id, behind the same two leading bytes.
        PacketCodec.getInstance().writeBlock((short) 1025, block(bytes));
        assertNull(SpriteRegistry.findById(IDS[i]));
      }
    } finally {
      // Removes any sprite left behind when an assert fails part way.
      for (int i = 0; i < IDS.length; i++) {
        if (SpriteRegistry.findById(IDS[i]) != null) {
          SpriteRegistry.removeSprite(SpriteRegistry.findById(IDS[i]));
        }
      }
    }
  }

  /** The handlers skip the repeated header in front of the fields. */
  private static byte[] block(ByteArrayOutputStream fields) {
    byte[] b = fields.toByteArray();
    // out is b moved two bytes along, leaving two zero bytes in front: 8 id bytes become 10.
    byte[] out = new byte[b.length + 2];
    System.arraycopy(b, 0, out, 2, b.length);
    return out;
  }

  private static byte[] spawn(int kind, long id) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Common prefix for every kind: kind byte, id, then the shorts 100 and 120.
    out.writeByte(kind);
    out.writeLong(id);
    out.writeShort(100);
    out.writeShort(120);
    // Any kind other than 0 or 2 writes the pet layout.
    if (kind == 0) {
      out.write(new byte[] {0, 0, 0, 5});
      out.writeUTF("Passer");
      out.write(new byte[] {100, 100, 100});
      out.writeInt(0x100000);
      out.write(new byte[] {4, 0});
      out.writeUTF("00000000000000");
      out.writeByte(-1);
    } else if (kind == 2) {
      // Follows NpcUnit.load after the position: hostile 0, name, look 1500, then bytes for step
      // size 2, HP% 100, level 10 (as 0, 10), gather seconds 0 and zero alternative looks.
      out.writeByte(0);
      out.writeUTF("Elder");
      out.writeShort(1500);
      out.write(new byte[] {2, 100, 0, 10, 0, 0});
    } else {
      out.write(new byte[] {0, 0, 4});
      out.writeLong(HERO);
      out.writeShort(1);
      out.writeUTF("Pup");
      out.writeShort(500);
      out.writeInt(0x00ffcc);
    }
    return block(bytes);
  }
}
