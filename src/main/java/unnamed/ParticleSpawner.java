/*
 * Emits a group of particles around a point, each a Mover linked back to this spawner. Particles
 * are placed in one of three patterns: all at one point, on the edges of a rectangle, or on a
 * circle. They are created either all at once in the constructor or in bursts during render. Each
 * render call spawns any due particles, applies the modifiers, moves every active particle by its
 * direction times speed and draws its animation frame. Once lifeFrames calls have passed, finished
 * is set. Coordinates are kept in Trig fixed point.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class ParticleSpawner extends Mover {
    private int pattern;
    private int particleCount;
    private Vector modifiers;
    private RangeTask modifier;
    private Mover[] particles;
    private int lifeFrames;
    private int frameCount;
    boolean finished;
    private int spawnInterval;
    private int spawnedCount;
    private boolean randomized;
    private int[] bounds;
    private int perFrame;
    private boolean useRotation;
    EntitySprite owner;
    public int id;
    int animIndex;
    private int facing;
    private final EffectManager engine;

    public final void addModifier(RangeTask mod) {
        this.modifiers.addElement(mod);
    }

    public ParticleSpawner(EffectManager engine, int x, int y, int total, RangeTask base, int lifeFrames, int count, int burstInterval,
                           int[] bounds, int patternType, boolean randomized, boolean useRotation, EntitySprite owner,
                           int id, int animIndex, int facing) {
        super(engine, x, y, null);
        this.engine = engine;
        this.modifiers = new Vector();
        this.finished = false;
        this.facing = facing;
        this.animIndex = animIndex;
        this.id = id;
        this.bounds = bounds;
        this.pattern = patternType;
        this.particleCount = total;
        this.modifier = null;
        this.useRotation = useRotation;
        this.owner = owner;
        // The array size is rounded down to a multiple of count. With total 10 and count 3, 10 % 3
        // is 1, so batch is 9 and index 9 finds no slot.
        int batch = total;
        if(total % count != 0) {
            batch = total / count * count;
        }

        this.perFrame = count;
        this.spawnInterval = burstInterval;
        this.randomized = randomized;
        this.particles = new Mover[batch];
        int i;
        // An interval of 0 spawns every slot now; render's spawn loop needs a nonzero interval, so
        // it never adds more.
        if(burstInterval == 0) {
            i = 0;
            while(i < batch) {
                this.spawnParticle(i);
                ++i;
            }

            this.spawnedCount = batch;
        }

        this.lifeFrames = lifeFrames;
        this.frameCount = 0;
    }

    private void spawnParticle(int index) {
        // Indexes past the rounded-down array are ignored, although render still counts them in
        // spawnedCount.
        if(index >= this.particles.length) {
            return;
        }

        switch(this.pattern) {
            case 0:
                // Pattern 0 puts every particle on the point (bounds[0], bounds[1]).
                this.particles[index] = new Mover(this.engine,
                        this.bounds[0], this.bounds[1], this);
                return;
            case 1: {
                // Place particles on the edges of the bounding rectangle
                int x = 0;
                int y = 0;
                if(this.randomized) {
                    // Shifting left then unsigned right clears the sign bit, so the remainder runs
                    // from 0 to width - 1. Randomized placement therefore fills the inside of the
                    // rectangle, not only its edges.
                    x = (this.engine.random.nextInt() << 1
                            >>> 1) % this.bounds[2] + this.bounds[0];
                    y = (this.engine.random.nextInt() << 1
                            >>> 1) % this.bounds[3] + this.bounds[1];
                }
                else {
                    // Facing 1, 2 and 3 maps to starting sides 2, 3 and 1. Other values are used
                    // as given.
                    int side = this.facing;
                    switch(this.facing) {
                        case 1:
                            side = 2;
                            break;
                        case 2:
                            side = 3;
                            break;
                        case 3:
                            side = 1;
                            break;
                        default:
                            break;
                    }

                    // A quarter of the total goes on each side. index / perSide picks the side,
                    // shifted by side, and the sides run top, right, bottom, left. Example: bounds
                    // {10, 20, 40, 40}, total 8, side 0, index 3 gives perSide 2 and edge 1, so x
                    // = 50 and y = 1 * 20 + 20 = 40.
                    int perSide = this.particleCount >> 2;
                    int edge;
                    if((edge = (index / perSide + side) % 4) == 0) {
                        x = index % perSide * (this.bounds[2] / perSide) + this.bounds[0];
                        y = this.bounds[1];
                    }
                    else if(edge == 1) {
                        x = this.bounds[0] + this.bounds[2];
                        y = index % perSide * (this.bounds[3] / perSide) + this.bounds[1];
                    }
                    else if(edge == 2) {
                        x = this.bounds[2] - index % perSide * (this.bounds[2] / perSide) + this.bounds[0];
                        y = this.bounds[3] + this.bounds[1];
                    }
                    else if(edge == 3) {
                        x = this.bounds[0];
                        y = this.bounds[3] - index % perSide * (this.bounds[3] / perSide) + this.bounds[1];
                    }
                }

                this.particles[index] = new Mover(this.engine, x, y,
                        this);
                return;
            }
            case 2: {
                // Place particles on a circle and move them along its tangent
                int deg = this.facing;
                switch(this.facing) {
                    case 1:
                        deg = 2;
                        break;
                    case 2:
                        deg = 3;
                        break;
                    case 3:
                        deg = 1;
                        break;
                    default:
                        break;
                }

                int angle;
                int radius;
                if(this.randomized) {
                    angle = (this.engine.random.nextInt() << 1 >>> 1) % 360;
                    // Here bounds[2] serves as the radius, so a random radius falls between 0 and
                    // bounds[2] - 1.
                    radius = (this.engine.random.nextInt() << 1 >>> 1) % this.bounds[2];
                }
                else {
                    // deg * 90 is added to the per-particle step, not to a start angle. With total
                    // 4 and deg 0 the angles are 0, 90, 180 and 270. With deg 2 the step is 270,
                    // giving 0, 270, 180 and 90.
                    angle = index * (360 / this.particleCount + deg * 90)
                            % 360;
                    radius = this.bounds[2];
                }

                // cos times radius is computed in fixed point, turned back into an int and offset
                // by the centre x, bounds[0].
                int xd = Trig.toInt(
                        Trig.multiply(Trig.cos(angle), Trig.toFixed(radius)))
                        + this.bounds[0];
                // Negating the sine puts angles 0 to 180 above the centre on screen.
                int yd = -Trig.toInt(Trig
                        .multiply(Trig.sin(angle), Trig.toFixed(radius)))
                        + this.bounds[1];
                this.particles[index] = new Mover(this.engine, xd, yd,
                        this);
                // Direction is angle + 90, the tangent to the circle. render steps x by dirX and
                // y by dirY.
                this.particles[index].dirY = Trig.sin(angle + 90);
                this.particles[index].dirX = Trig.cos(angle + 90);
                break;
            }
            default:
                break;
        }
    }

    final void render(Graphics graphics) {
        int i;
        // Spawning happens only on frames that are multiples of spawnInterval, up to perFrame
        // particles each time. With interval 3 and perFrame 2, frames 0, 3 and 6 each add two.
        for(i = 0; i < this.perFrame && this.spawnInterval != 0
                && this.frameCount % this.spawnInterval == 0 && this.spawnedCount
                < this.particleCount; ++i) {
            this.spawnParticle(this.spawnedCount);
            ++this.spawnedCount;
        }

        // Spawning comes before the count is advanced, so frame 0 always counts as a spawn frame.
        ++this.frameCount;
        // With lifeFrames 10, calls 1 to 10 draw and the 11th sets finished and draws nothing.
        if(this.frameCount > this.lifeFrames) {
            this.finished = true;
            return;
        }

        if(this.modifier != null) {
            Mover[] self = new Mover[1];
            self[0] = this;
            this.modifier.apply(self);
        }

        // Every modifier is applied to the whole array each frame, in the order it was added,
        // before any movement.
        for(i = 0; i < this.modifiers.size(); ++i) {
            ((RangeTask)this.modifiers.elementAt(i)).apply(this.particles);
        }

        // Slots fill from index 0, so the first null slot marks the end of the particles spawned
        // so far.
        for(i = 0; i < this.particles.length && this.particles[i]
                != null; ++i) {
            Mover particle = this.particles[i];
            if(particle.active) {
                // An unset dirX of Integer.MAX_VALUE becomes 0, which means no horizontal motion.
                if(particle.dirX == Integer.MAX_VALUE) {
                    particle.dirX = 0;
                }

                particle.x += Trig.multiply(particle.dirX,
                        Trig.toFixed(particle.speed));
                // Subtracting makes a positive dirY move the particle up the screen.
                particle.y -=
                        Trig.multiply(particle.dirY, Trig.toFixed(particle.speed));
                // The animation comes from the spawner's animIndex, looked up in the loader's
                // shared table; a null entry skips drawing but still moves the particle.
                SpriteFrame animation = ResourceLoader.animDefs[particle.spawner.animIndex];
                int xd = Trig.toInt(particle.x);
                int yd = Trig.toInt(particle.y);
                // With an owner, positions are offsets from it and follow it as it moves.
                if(particle.spawner.owner != null) {
                    xd += particle.spawner.owner.getPosX();
                    yd += particle.spawner.owner.getPosY();
                }

                // Positions are converted to screen coordinates only after the owner offset has
                // been added.
                int screenX = EntitySprite.toScreenX(xd);
                int screenY = EntitySprite.toScreenY(yd);
                if(animation != null) {
                    animation.draw(graphics, screenX, screenY,
                            particle.tick, this.useRotation, particle.spawner.facing);
                }
                // tick counts the frames this particle has drawn and is passed to draw as the
                // frame to show.
                particle.tick += 1;
            }
        }
    }
}
