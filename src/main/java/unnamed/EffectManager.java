/*
 * Keeps one shared list of particle spawners that turn an object description into an on-screen
 * effect, draws them each frame and drops them once finished. addEffect turns the facing into a
 * rotation and an emitter coordinate array, builds a ParticleSpawner, attaches one modifier per
 * script row, appends it and returns its id. removeEffect and drawEffects later find spawners by
 * that id. The rotation field is shared instance state that each addEffect call overwrites and
 * getRotation reads. Finished spawners are removed during drawing, and their id is passed to
 * ResourceLoader.refreshEffect.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectManager {
    /**
     * Holds ParticleSpawner objects in the order they were added, which is also the order
     * drawEffects renders them.
     */
    private Vector effects = new Vector();
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static EffectManager instance = new EffectManager();
    /**
     * Seeded from the clock, so each run gets a different sequence.
     */
    Random random = new Random(System.currentTimeMillis());
    /**
     * Static counter shared by all callers; each addEffect takes the current value and increments
     * it, so ids are handed out 0, 1, 2, … and wrap only on int overflow.
     */
    private static int nextId;
    /**
     * Angle in degrees picked by the latest addEffect call (0, 90, 180 or 270); an earlier
     * effect's value is lost when the next one is added.
     */
    private int rotation;

    private EffectManager() {
    }

    public static EffectManager getInstance() {
        return instance;
    }

    /**
     * Emitter offsets in data are rotated by facing. For example, x=10, y=20, category 0, data {5,
     * 3}: facing 1 gives {15, 17} with rotation 180, facing 2 swaps the axes to {13, 25} with
     * rotation 270, and facing 3 gives {7, 25} with rotation 90. The returned id is what
     * removeEffect expects.
     */
    public final int addEffect(int x, int y, ObjectInfo objectInfo, EntitySprite owner, EntitySprite target, int facing) {
        int[] emitters = null;

        // A non-blocking description ignores facing and always uses the unrotated case, and the
        // spawner also receives the zeroed facing.
        if (!objectInfo.blocking) {
            facing = 0;
        }

        // Java's % keeps the sign, so a negative facing such as -1 gives -1 and lands in default,
        // which sets rotation 0 and leaves emitters null.
        switch (facing % 4) {
            case 0: {
                rotation = 0;
                // Category sets the array shape: 0 is a point (2 values), 1 is a point plus
                // data[2] and data[3] (4 values), and 2 is a point plus data[2] (3 values); any
                // other category leaves emitters null.
                if (objectInfo.category == 0) {
                    emitters = new int[]{x + objectInfo.data[0], y + objectInfo.data[1]};
                } else if (objectInfo.category == 1) {
                    emitters = new int[]{x + objectInfo.data[0], y + objectInfo.data[1], objectInfo.data[2], objectInfo.data[3]};
                } else if (objectInfo.category == 2) {
                    emitters = new int[]{x + objectInfo.data[0], y + objectInfo.data[1], objectInfo.data[2]};
                }
                break;
            }
            case 1: {
                // Facing 1 keeps the x offset and mirrors the y offset.
                rotation = 180;
                if (objectInfo.category == 0) {
                    emitters = new int[]{x + objectInfo.data[0], y - objectInfo.data[1]};
                } else if (objectInfo.category == 1) {
                    emitters = new int[]{x + objectInfo.data[0], y - objectInfo.data[1], objectInfo.data[2], objectInfo.data[3]};
                } else if (objectInfo.category == 2) {
                    emitters = new int[]{x + objectInfo.data[0], y - objectInfo.data[1], objectInfo.data[2]};
                }
                break;
            }
            case 2: {
                // Facings 2 and 3 swap data[0] and data[1] between the axes, and category 1 also
                // swaps the order of data[2] and data[3].
                rotation = 270;
                if (objectInfo.category == 0) {
                    emitters = new int[]{x + objectInfo.data[1], y + objectInfo.data[0]};
                } else if (objectInfo.category == 1) {
                    emitters = new int[]{x + objectInfo.data[1], y + objectInfo.data[0], objectInfo.data[3], objectInfo.data[2]};
                } else if (objectInfo.category == 2) {
                    emitters = new int[]{x + objectInfo.data[1], y + objectInfo.data[0], objectInfo.data[2]};
                }
                break;
            }
            case 3: {
                // Facing 3 is like facing 2 except that the swapped x offset is subtracted.
                rotation = 90;
                if (objectInfo.category == 0) {
                    emitters = new int[]{x - objectInfo.data[1], y + objectInfo.data[0]};
                } else if (objectInfo.category == 1) {
                    emitters = new int[]{x - objectInfo.data[1], y + objectInfo.data[0], objectInfo.data[3], objectInfo.data[2]};
                } else if (objectInfo.category == 2) {
                    emitters = new int[]{x - objectInfo.data[1], y + objectInfo.data[0], objectInfo.data[2]};
                }
                break;
            }
            default: {
                rotation = 0;
                break;
            }
        }

        // Post-increment, so the first effect ever added gets id 0.
        int baseId = nextId++;
        ParticleSpawner spawner = new ParticleSpawner(this, x, y,
                objectInfo.flags, null, objectInfo.value,
                objectInfo.offsetX, objectInfo.offsetY,
                emitters, objectInfo.category, objectInfo.solid,
                objectInfo.visible, owner, baseId,
                objectInfo.sprite, facing);

        // Each script is a byte row: byte 0 selects the modifier type and the rest are its
        // arguments, with flag bytes read as true when non-zero. Type bytes outside 0–6 add
        // nothing. Bytes are signed, so stored values above 127 arrive negative.
        for (int i = 0; i < objectInfo.scripts.length; ++i) {
            byte[] script = objectInfo.scripts[i];
            switch (script[0]) {
                case 0: {
                    VelocityModifier velocity = new VelocityModifier(this,
                            script[1], script[2], script[3] != 0);
                    velocity.configure(script[4], script[5]);
                    spawner.addModifier(velocity);
                    break;
                }
                case 1: {
                    RandomRotator rotator = new RandomRotator(this, script[1] != 0);
                    rotator.configure(script[2], script[3]);
                    spawner.addModifier(rotator);
                    break;
                }
                case 2: {
                    // Receives the rotation chosen by the facing switch above, so this must run
                    // after that switch.
                    RingArranger arranger = new RingArranger(this, script[1],
                            script[2] != 0, rotation);
                    arranger.configure(script[3], script[4]);
                    spawner.addModifier(arranger);
                    break;
                }
                case 3: {
                    SpriteEffect spriteEffect = new SpriteEffect(this, script[1]);
                    spriteEffect.configure(script[2], script[3]);
                    spawner.addModifier(spriteEffect);
                    break;
                }
                case 4: {
                    AngleModifier angleMod = new AngleModifier(this, script[1], script[2]);
                    angleMod.configure(script[3], script[4]);
                    spawner.addModifier(angleMod);
                    break;
                }
                case 5: {
                    // The only modifier given the target sprite.
                    ChaseMover chase = new ChaseMover(this, script[1],
                            script[2], script[3] != 0, target);
                    chase.configure(script[4], script[5]);
                    spawner.addModifier(chase);
                    break;
                }
                case 6: {
                    PointShiftEffect pointShift = new PointShiftEffect(this,
                            script[1], script[2]);
                    pointShift.configure(script[3], script[4]);
                    spawner.addModifier(pointShift);
                }
            }
        }

        // Appended only after every modifier is attached, so the spawner is complete before
        // drawEffects can see it.
        effects.addElement(spawner);
        return baseId;
    }

    public final void clearEffects() {
        effects.removeAllElements();
    }

    /**
     * Removes only the first spawner with a matching id and does nothing if none matches.
     */
    public final void removeEffect(int baseId) {
        for (int i = 0; i < effects.size(); ++i) {
            ParticleSpawner spawner = (ParticleSpawner) effects.elementAt(i);
            if (spawner.id == baseId) {
                effects.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Each spawner is rendered before its finished flag is checked, so it is drawn once more on
     * the frame it finishes.
     */
    public final void drawEffects(Graphics g) {
        for (int i = 0; i < effects.size(); ++i) {
            ParticleSpawner spawner = (ParticleSpawner) effects.elementAt(i);
            spawner.render(g);
            if (spawner.finished) {
                effects.removeElementAt(i);
                ResourceLoader.refreshEffect(spawner.id);
                // Steps back because removal shifts the next spawner into slot i; without this
                // that spawner would be skipped for the frame.
                --i;
            }
        }
    }

    /**
     * Gives access to the rotation of the most recent addEffect call.
     */
    static int getRotation(EffectManager em) {
        return em.rotation;
    }
}
