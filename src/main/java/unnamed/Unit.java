/*
 * Holds one map unit's state and moves, animates and labels it through its EntitySprite parent.
 * Each tick update runs the movement state machine in updatePath unless flag 16 is set, then
 * copies the parent's pixel position into tile coordinates and advances the animation. moveTo and
 * setPixelPosition pick a destination and a moveState; updatePath then steps straight toward a
 * pixel goal (mode 0), follows a findPath route (modes 1 and 2) or glides a shared cursor (mode
 * 3), and every actual move goes through stepTile. setFlags and hasFlag keep status bits whose
 * exact values trigger side effects, addEffect and removeEffect pair named effects with timers in
 * Effects, and addDamage feeds a ten-slot ring of floating numbers that drawOverlay ages and draws
 * through drawNumber. placeAt creates the parent sprite when none exists, and the other methods
 * use parent without a null check, so it must exist before them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game unit with tile pathfinding, floating damage numbers and status effects.
 */
public class Unit extends GameObject
{
    public int nameColor = -1;
    public int level;
    public int maxHealth;
    public int experience;
    public boolean selected;
    public boolean acting;
    public int hpMax;
    /**
     * A negative badge means none: drawHighlight draws the badge only when it is 0 or more.
     */
    public byte badge = -1;
    public int hp;
    public int mp;
    public int armor;
    public int mpMax;
    public byte castSeconds;
    public byte moveRange;
    public byte facing;
    public short unitLevel;
    /**
     * Exact pixel goal used by mode 0 stepping and by the snap done when a path runs out;
     * setPixelPosition sets it together with the matching tile.
     */
    public short targetPixelX;
    public short targetPixelY;
    /**
     * Pixels moved per stepTile call along each axis, and also the distance under which mode 0
     * snaps onto the target instead of stepping.
     */
    public byte stepSize;
    public int mapId;
    public int moveState;              // 0=step toward target pixel, 1=follow path, 2=follow path from its end, 3=move cursor
    public byte hpPercent;
    public byte mpPercent;
    // === Position ===
    public short destTileX;               // destination tile
    public short destTileY;
    /**
     * Tile seen at the end of the previous update, refreshed only when the tile changes.
     */
    public short lastTileX;
    public short lastTileY;
    // === Pathfinding ===
    public Vector pathSteps = new Vector();     // queued waypoint tiles
    /**
     * Span nodes where index % 100 is compared with tileX and index / 100 with tileY. Mode 1 pops
     * from the front of a reversed copy of findPath's result and mode 2 pops from the end of the
     * result itself, so both walk findPath's list from its last element to its first.
     */
    Vector path = new Vector();
    public byte pathDirection;
    // === Collections / State ===
    public Vector timerIds = new Vector();
    /**
     * Created on the first addEffect. Maps an effect key to resourceId << 16 | effectId, with
     * 20000 in the low half when no timer was started.
     */
    public Hashtable effects;
    public boolean leader;
    public boolean hidden = false;
    public boolean blocked = false;
    /**
     * Set by moveTo when the destination differs from the current tile; modes 1 and 2 run findPath
     * once and clear it.
     */
    private boolean needsPath;
    /**
     * Set when the hero empties its queued pathSteps while building a route; on arrival it
     * triggers one SpriteRegistry.retargetNearest and is cleared.
     */
    private boolean pathDone = false;
    // === Damage System === (ring buffer of floating numbers)
    private byte[] damageTypes = new byte[10];
    /**
     * Integer.MIN_VALUE marks an empty slot; drawOverlay skips such slots and resets a slot to it
     * when its timer reaches 50.
     */
    int[] damageValues;
    /**
     * Per-slot age in drawOverlay; the number is drawn that many pixels above its base and the
     * slot is freed at 50. A negative start delays the slot, which only blinks until the age
     * passes 0.
     */
    private byte[] damageTimers = new byte[10];
    /**
     * Next slot to write. It starts at 10 because addDamage reduces it mod 10 before writing, so
     * the first entry lands in slot 0.
     */
    private int damageIndex = 10;
    public int homeX;
    public int homeY;
    // === Cursor ===
    public static int cursorY = 0;
    public static boolean cursorActive;
    public static int cursorX = 0;
    /**
     * Goal tile of the cursor, refilled from the hero's pathSteps each time the cursor reaches it.
     */
    private static int cursorTileY = 0;
    private static int cursorTileX = 0;
    /**
     * True on every third drawOverlay call, counted by blinkCounter; delayed damage numbers are
     * drawn only on those calls.
     */
    private boolean blinkOn;
    private int blinkCounter;

    public Unit()
    {
        // Every slot starts as the empty sentinel so drawOverlay draws nothing until addDamage
        // writes a value.
        this.damageValues = new int[10];
        for (int i = 0; i < this.damageValues.length; i++)
        {
            this.damageValues[i] = Integer.MIN_VALUE;
        }
    }

    public final void releaseTimers()
    {
        // Asks Effects to remove each timer id recorded by addEffect; the ids stay in timerIds.
        for (int i = 0; i < this.timerIds.size(); i++)
        {
            Effects.removeEffect(((Long) this.timerIds.elementAt(i)).longValue());
        }
    }

    public final void setDirection(byte dir)
    {
        // Math.abs then % 8 keeps the facing in 0..7 for stepTile's table, e.g. -3 becomes 3 and
        // 10 becomes 2.
        this.parent.direction = (byte) (Math.abs(dir) % 8);
    }

    public void load(DataInputStream dis)
    {
    }

    public void update()
    {
        // Flag 16 is the one setFlags(0x10) raises, and while it is set the unit takes no movement
        // step.
        if (!this.hasFlag(16))
        {
            if (this.kind == 5 || this.kind == 11)
            {
                // Hero kinds 5 and 11 are forced back into path-following each tick, whatever mode
                // was set before.
                this.moveState = 1;
            }
            this.updatePath();
        }
        // The row (pixel Y / 16) is passed first, so tileX holds posY >> 4 and tileY holds posX >>
        // 4; e.g. posX 80, posY 48 gives tileX 3 and tileY 5. The moveTo and Span decoding use the
        // same layout.
        this.setPosition((short) (this.parent.getPosY() >> 4), (short) (this.parent.getPosX() >> 4));
        if (this.tileY != this.lastTileY || this.tileX != this.lastTileX)
        {
            this.lastTileY = this.tileY;
            this.lastTileX = this.tileX;
        }
        // Reasserts sprite state 4 every tick while flag 16 is set, in case something else changed
        // the sprite's state.
        if (this.hasFlag(16) && this.parent.state != 4)
        {
            this.parent.setState((byte) 4, this.kind);
        }
        this.parent.advanceFrame(this.kind);
    }

    public final void setPosition(short tileX, short tileY)
    {
        this.tileX = tileX;
        this.tileY = tileY;
    }

    public final void placeAt(int pixelX, int pixelY)
    {
        if (this.parent == null)
        {
            this.parent = new EntitySprite(this);
        }
        // The sprite is placed first because the tile coordinates below are read back from it.
        this.parent.setPlacement(pixelX, pixelY, 25, 60);
        this.setPosition((short) (this.parent.getPosY() >> 4), (short) (this.parent.getPosX() >> 4));
        if (this.kind == 5)
        {
            GameMain.canvas.resetView();
            // Scrolls so the unit sits at the screen centre, e.g. posX 400 on a 240-pixel-wide
            // screen scrolls to x 280.
            GameMain.scrollCamera(this.parent.getPosX() - (GameCanvas.screenWidth >> 1), this.parent.getPosY() - (GameCanvas.screenHeight >> 1));
        }
    }

    public final void moveTo(short tileX, short tileY, boolean immediate)
    {
        // An unwalkable destination is ignored entirely: destination, needsPath and moveState all
        // stay as they were.
        if (!GameMain.isWalkableTile(tileX, tileY))
        {
            return;
        }
        // The parameters are crossed on purpose to keep the row/column layout that setPosition
        // uses: the first argument becomes destTileY and the second becomes destTileX.
        this.destTileX = tileY;
        this.destTileY = tileX;
        if (this.destTileX != this.tileX || this.destTileY != this.tileY)
        {
            // A unit counts as the hero when its unitId equals the hero's. This comparison
            // recurs throughout the class.
            if (Hero.getOrCreate().unitId == this.unitId)
            {
                Hero.getOrCreate().turnPending = true;
                if (this.kind == 5)
                {
                    Hero.instance.acting = false;
                }
            }
            // When the destination equals the current tile, no path is requested, but the mode
            // below is still set.
            this.needsPath = true;
        }
        // The hero (kind 5 or 11) always pathfinds in mode 1. Other units first try a direct
        // pixel step in mode 0.
        if (this.kind == 5 || this.kind == 11)
        {
            this.moveState = 1;
        }
        else
        {
            // Other kinds drop any old route and start with a direct pixel step; mode 0 switches
            // itself to mode 2 when blocked, and mode 2 then pathfinds through needsPath.
            this.path.removeAllElements();
            this.moveState = 0;
        }
    }

    public final void setPixelPosition(int pixelX, int pixelY)
    {
        // The exact pixel goal is kept, and the tile is the pixel value shifted right by 4, e.g.
        // (37, 70) becomes tile (2, 4).
        this.targetPixelX = (short) pixelX;
        this.targetPixelY = (short) pixelY;
        this.moveTo((short) (pixelX >> 4), (short) (pixelY >> 4), true);
    }

    public final boolean hasFlag(int value)
    {
        // True only when every bit of value is already set in statusFlags. A value of 0 therefore
        // always reports true.
        if ((this.statusFlags | value) == this.statusFlags)
        {
            return true;
        }
        return false;
    }

    public final void setFlags(int flags)
    {
        // Any new flag other than 16 on a unit with flag 16 set wipes all flags first; for the
        // hero it also closes cancellable scenes, clears cooldowns, sets the canvas idle and
        // returns the sprite to state 0.
        if (this.hasFlag(16) && flags != 16)
        {
            this.statusFlags = 0;
            if (this.unitId == Hero.getOrCreate().unitId)
            {
                GameCanvas.instance.closeCancellableScenes();
                Hero.instance.clearCooldowns();
                GameCanvas.instance.setIdle(true);
                this.parent.setState((byte) 0, this.kind);
            }
        }
        // Checked before the new flags are ORed in, so passing 0x1000 while it is already set
        // first calls shuffleKeys(false) and then shuffleKeys(true) in the switch.
        if (this.hasFlag(4096))
        {
            Hero.getOrCreate().shuffleKeys(false);
        }
        if (this.hasFlag(1024))
        {
            // 0x400 is cleared on every call and stays set only when this call passes it again.
            this.statusFlags &= ~0x400;
        }
        this.statusFlags |= flags;
        // The switch matches the exact argument, so a combined mask only gets ORed into statusFlags
        // and hits none of these side effects.
        switch (flags)
        {
            case 0x10:
                // A dying unit that is the current target hands the target to the hero.
                if (this == SpriteRegistry.currentTarget)
                {
                    SpriteRegistry.setTarget(Hero.getOrCreate(), false);
                }
                this.statusFlags &= ~0x100000;
                this.parent.setState((byte) 4, this.kind);
                if (this.unitId == Hero.getOrCreate().unitId && !this.hidden)
                {
                    // The death resource is loaded only for the hero while it is not hidden.
                    GameCanvas.instance.loadResource("/xml/deathatn.xml");
                    this.acting = false;
                }
                this.releaseTimers();
                this.parent.setState((byte) 4, this.kind);
                this.parent.frameIndex = 0;
                this.releaseTimers();
                return;
            case 0x400:
                GameCanvas.instance.resetKeys();
                break;
            case 0x1000:
                Hero.getOrCreate().shuffleKeys(true);
                return;
            case 0x100000:
                this.parent.setState(this.parent.idleState, this.kind);
                this.releaseTimers();
                return;
            case 0x1:
                this.acting = false;
                this.selected = false;
                return;
            default:
                return;
        }
    }

    public final void addEffect(String effectKey, short resourceId, short effectId)
    {
        if (this.effects == null)
        {
            this.effects = new Hashtable();
        }
        // A key already present is ignored, so the first resourceId and effectId for a key stay
        // until removeEffect.
        if (!this.effects.containsKey(effectKey))
        {
            if (effectId != -1 && this.visible)
            {
                // The timer id is resourceId + effectId + unitId. removeEffect recomputes the
                // same sum, so unitId must not change between adding and removing an effect.
                Effects.addEffectBetween(this.parent, this.parent, resourceId + effectId + this.unitId, effectId, true, this.parent.direction);
                this.timerIds.addElement(new Long(resourceId + effectId + this.unitId));
            }
            else
            {
                // With no timer started (effectId -1 or unit not visible), 20000 is stored so
                // removeEffect knows there is nothing to remove from Effects.
                effectId = 20000;
            }
            // Packs both ids, e.g. resourceId 3 and effectId 7 give 0x30007; removeEffect gets 3
            // back with >> 16 and 7 from the low 16 bits.
            this.effects.put(effectKey, new Integer(resourceId << 16 | effectId));
        }
    }

    public final void removeEffect(String effectKey)
    {
        if (this.effects != null && this.effects.containsKey(effectKey))
        {
            int resourceId = ((Integer) this.effects.get(effectKey)).intValue() >> 16;
            short effectId;
            // Casting to short keeps only the low 16 bits, which hold effectId or 20000.
            if ((effectId = (short) ((Integer) this.effects.get(effectKey)).intValue()) != 20000)
            {
                Effects.removeEffect(resourceId + effectId + this.unitId);
            }
            this.effects.remove(effectKey);
        }
    }

    private void updatePath()
    {
        int direction;
        switch (this.moveState)
        {
            case 0:
                // Positive dx or dy means the target lies toward smaller pixel coordinates.
                int dx = this.parent.getPosX() - this.targetPixelX;
                int dy = this.parent.getPosY() - this.targetPixelY;

                // At the target the sprite goes idle unless it is already in an action state,
                // which is left to finish.
                if (dx == 0 && dy == 0)
                {
                    if (!EntitySprite.isActionState(this.parent.state))
                    {
                        this.parent.setState(this.parent.idleState, this.kind);
                    }
                    return;
                }

                // direction enables the X axis and horizontal the Y axis; only one is on per tick.
                // It is X when |dx| > |dy| and Y otherwise, so ties go to Y; e.g. dx -40, dy 10
                // picks X.
                boolean recompute = false;
                direction = 1;
                boolean horizontal = true;

                if (Math.abs(dx) > Math.abs(dy))
                {
                    horizontal = false;
                }
                else
                {
                    direction = 0;
                }

                if (dx != 0 && direction != 0)
                {
                    // Within one stepSize of the target the unit faces it and snaps exactly onto
                    // it instead of overshooting.
                    if (Math.abs(dx) < this.stepSize)
                    {
                        if (dx < 0)
                        {
                            this.setDirection((byte) 3);
                        }
                        else
                        {
                            this.setDirection((byte) 2);
                        }
                        this.parent.posX = this.targetPixelX - this.parent.offsetX;
                        recompute = true;
                    }
                    else if (dx < 0)
                    {
                        // A target to the right needs the next column (tileY + 1, since tileY
                        // holds the pixel-X tile) to be walkable; if it is not, nothing moves.
                        if (GameMain.isWalkableTile((short) (this.tileY + 1), this.tileX))
                        {
                            this.setDirection((byte) 3);
                            this.stepTile();
                            recompute = true;
                            horizontal = false;
                        }
                    }
                    else if (dx > 0 && GameMain.isWalkableTile((short) (this.tileY - 1), this.tileX))
                    {
                        this.setDirection((byte) 2);
                        this.stepTile();
                        recompute = true;
                        horizontal = false;
                    }
                }

                if (dy != 0 && horizontal)
                {
                    // Within one stepSize of the target on Y the unit faces it and snaps onto it.
                    if (Math.abs(dy) < this.stepSize)
                    {
                        if (dy < 0)
                        {
                            this.setDirection((byte) 1);
                        }
                        else
                        {
                            this.setDirection((byte) 0);
                        }
                        this.parent.posY = this.targetPixelY - this.parent.offsetY;
                        recompute = true;
                    }
                    else if (dy < 0)
                    {
                        // A target below needs the next row (tileX + 1, the pixel-Y tile) to be
                        // walkable; direction 1 moves posY up by stepSize.
                        if (GameMain.isWalkableTile(this.tileY, (short) (this.tileX + 1)))
                        {
                            this.setDirection((byte) 1);
                            this.stepTile();
                            recompute = true;
                        }
                    }
                    else if (dy > 0 && GameMain.isWalkableTile(this.tileY, (short) (this.tileX - 1)))
                    {
                        this.setDirection((byte) 0);
                        this.stepTile();
                        recompute = true;
                    }
                }

                // Neither an axis step nor a snap happened, so the unit is blocked and switches to
                // mode 2, which routes with findPath on the next tick.
                if (!recompute)
                {
                    this.moveState = 2;
                    return;
                }
                return;

            case 1:
                // Arrival ends follow mode and pending path work; for the hero, a finished
                // multi-waypoint route also retargets the nearest sprite once.
                if (this.destTileY == this.tileY && this.destTileX == this.tileX)
                {
                    GameCanvas.followMode = false;
                    if (Hero.getOrCreate().unitId == this.unitId)
                    {
                        Hero.getOrCreate().inPath = false;
                        if (this.pathDone)
                        {
                            this.pathDone = false;
                            SpriteRegistry.retargetNearest();
                        }
                    }
                    this.needsPath = false;
                }

                if (this.needsPath)
                {
                    // The hero's waypoint queue (filled by readPaths) is read whichever unit is
                    // updating. Each waypoint is joined to the previous one with findPath,
                    // starting from the current tile, and every segment is appended in reverse;
                    // the queue is consumed as it is read.
                    if (Hero.getOrCreate().pathSteps.size() > 0)
                    {
                        short[] current = new short[]{this.tileY, this.tileX};
                        while (Hero.getOrCreate().pathSteps.size() > 0)
                        {
                            short[] next = (short[]) Hero.getOrCreate().pathSteps.elementAt(0);
                            Hero.getOrCreate().pathSteps.removeElementAt(0);
                            // A waypoint equal to the previous one adds no segment.
                            if (current[0] != next[0] || current[1] != next[1])
                            {
                                Vector startPath = GameMain.findPath(current[0], current[1], next[0], next[1], this.kind);
                                current[0] = next[0];
                                current[1] = next[1];
                                for (int i = startPath.size() - 1; i >= 0; i--)
                                {
                                    this.path.addElement(startPath.elementAt(i));
                                }
                            }

                            if (Hero.getOrCreate().unitId == this.unitId && Hero.getOrCreate().pathSteps.size() == 0)
                            {
                                this.pathDone = true;
                            }
                        }
                    }
                    else
                    {
                        this.path.removeAllElements();
                        // With no queued waypoints, the route is rebuilt from scratch as one
                        // findPath from the current tile to the destination, reversed so the front
                        // is the first step.
                        Vector newPath = GameMain.findPath(this.tileY, this.tileX, this.destTileY, this.destTileX, this.kind);
                        for (int i = newPath.size() - 1; i >= 0; i--)
                        {
                            this.path.addElement(newPath.elementAt(i));
                        }
                    }

                    this.needsPath = false;
                    if (Hero.getOrCreate().unitId == this.unitId)
                    {
                        Hero.getOrCreate().turnPending = true;
                    }
                }

                boolean advanced = true;
                // When the hero reaches range of a target it was waiting for, it either starts a
                // cast (target castSeconds above 0) or attacks at once, and the route is dropped
                // so no step is taken.
                if (Hero.getOrCreate().unitId == this.unitId &&
                        (this.kind == 5 || this.kind == 11) &&
                        Hero.instance.waitingTarget && Hero.isTargetInRange())
                {
                    if (SpriteRegistry.currentTarget.castSeconds > 0)
                    {
                        Hero.getOrCreate().startCast();
                        return;
                    }

                    // faceTowards turns its first argument, so here the target is turned to face
                    // this unit.
                    Unit.faceTowards(SpriteRegistry.currentTarget, this);
                    if (SpriteRegistry.currentTarget != null && SpriteRegistry.currentTarget != this && SpriteRegistry.currentTarget.visible)
                    {
                        SpriteRegistry.currentTarget.parent.setState((byte) 3, SpriteRegistry.currentTarget.kind);
                    }
                    if (SpriteRegistry.currentTarget != null && SpriteRegistry.currentTarget != this)
                    {
                        Hero.instance.useSkillOnTarget();
                    }
                    Hero.instance.parent.setState((byte) 2, this.kind);
                    Hero.instance.beginCombat();
                    this.path.removeAllElements();
                    return;
                }

                if (this.path.size() > 0)
                {
                    GameCanvas.followMode = true;
                    // Index decoding, e.g. index 1203 gives nextLeft 3 (compared with tileX) and
                    // nextTop 12 (compared with tileY).
                    Span span = (Span) this.path.elementAt(0);
                    int nextLeft = span.index % 100;
                    int nextTop = span.index / 100;
                    // Standing on the head node pops it; if that empties the route, this tick
                    // takes no step.
                    if (this.tileX == nextLeft && this.tileY == nextTop)
                    {
                        this.path.removeElementAt(0);
                        if (this.path.size() <= 0)
                        {
                            return;
                        }
                        span = (Span) this.path.elementAt(0);
                        nextLeft = span.index % 100;
                        nextTop = span.index / 100;
                    }
                    // The facing is chosen from where the next node lies relative to the current
                    // tile, matching stepTile's table: tileY + 1 is +X, tileX + 1 is +Y, e.g. next
                    // node at tileX + 1 and tileY + 1 gives 5, which moves both axes up.
                    if (this.tileX == nextLeft - 1 && this.tileY == nextTop - 1)
                    {
                        this.setDirection((byte) 5);
                    }
                    else if (this.tileX == nextLeft + 1 && this.tileY == nextTop + 1)
                    {
                        this.setDirection((byte) 4);
                    }
                    else if (this.tileX == nextLeft + 1 && this.tileY == nextTop - 1)
                    {
                        this.setDirection((byte) 7);
                    }
                    else if (this.tileX == nextLeft - 1 && this.tileY == nextTop + 1)
                    {
                        this.setDirection((byte) 6);
                    }
                    else if (this.tileX == nextLeft && this.tileY == nextTop - 1)
                    {
                        this.setDirection((byte) 3);
                    }
                    else if (this.tileX == nextLeft && this.tileY == nextTop + 1)
                    {
                        this.setDirection((byte) 2);
                    }
                    else if (this.tileX == nextLeft - 1 && this.tileY == nextTop)
                    {
                        this.setDirection((byte) 1);
                    }
                    else if (this.tileX == nextLeft + 1 && this.tileY == nextTop)
                    {
                        this.setDirection((byte) 0);
                    }
                    else
                    {
                        // A next node that is not one of the eight neighbours gives no step this
                        // tick.
                        advanced = false;
                    }
                }
                else
                {
                    // An empty route snaps other kinds onto their pixel target in state 0; the
                    // hero kinds just stop where they are.
                    if (this.kind != 5 && this.kind != 11)
                    {
                        this.parent.setState((byte) 0, this.kind);
                        this.parent.posX = this.targetPixelX - this.parent.offsetX;
                        this.parent.posY = this.targetPixelY - this.parent.offsetY;
                    }
                    advanced = false;
                    GameCanvas.followMode = false;
                }

                if (advanced)
                {
                    this.stepTile();
                    return;
                }
                return;

            case 2:
                if (this.destTileY == this.tileY && this.destTileX == this.tileX)
                {
                    this.path.removeAllElements();
                    return;
                }

                Span last;
                if (this.needsPath)
                {
                    // The route is replaced by findPath's result as is and consumed from its end,
                    // which gives the same order as mode 1's reversed copy.
                    this.path = GameMain.findPath(this.tileY, this.tileX, this.destTileY, this.destTileX, this.kind);
                    this.needsPath = false;
                }

                advanced = true;
                if (this.path.size() > 0)
                {
                    // direction is reused here as the index of the route's last node.
                    direction = this.path.size() - 1;
                    last = (Span) this.path.elementAt(direction);
                    int nextLeft = last.index % 100;
                    int nextTop = last.index / 100;
                    // Standing on the last node pops it, and the node before it is read, as mode
                    // 1 does. If none is left, no step is taken this tick.
                    if (this.tileX == nextLeft && this.tileY == nextTop)
                    {
                        this.path.removeElementAt(direction);
                        if (--direction < 0)
                        {
                            return;
                        }
                        last = (Span) this.path.elementAt(direction);
                        nextLeft = last.index % 100;
                        nextTop = last.index / 100;
                    }
                    if (this.tileX == nextLeft - 1 && this.tileY == nextTop - 1)
                    {
                        this.setDirection((byte) 5);
                    }
                    else if (this.tileX == nextLeft + 1 && this.tileY == nextTop + 1)
                    {
                        this.setDirection((byte) 4);
                    }
                    else if (this.tileX == nextLeft + 1 && this.tileY == nextTop - 1)
                    {
                        this.setDirection((byte) 7);
                    }
                    else if (this.tileX == nextLeft - 1 && this.tileY == nextTop + 1)
                    {
                        this.setDirection((byte) 6);
                    }
                    else if (this.tileX == nextLeft && this.tileY == nextTop - 1)
                    {
                        this.setDirection((byte) 3);
                    }
                    else if (this.tileX == nextLeft && this.tileY == nextTop + 1)
                    {
                        this.setDirection((byte) 2);
                    }
                    else if (this.tileX == nextLeft - 1 && this.tileY == nextTop)
                    {
                        this.setDirection((byte) 1);
                    }
                    else if (this.tileX == nextLeft + 1 && this.tileY == nextTop)
                    {
                        this.setDirection((byte) 0);
                    }
                    else
                    {
                        advanced = false;
                    }
                }
                else
                {
                    // Unlike mode 1, an empty route snaps every kind onto its pixel target.
                    this.parent.setState((byte) 0, this.kind);
                    this.parent.posX = this.targetPixelX - this.parent.offsetX;
                    this.parent.posY = this.targetPixelY - this.parent.offsetY;
                    advanced = false;
                }

                if (advanced)
                {
                    this.stepTile();
                    return;
                }
                return;

            case 3:
                int targetTileX = Unit.cursorX >> 4;
                int targetTileY = Unit.cursorY >> 4;
                // Once the cursor is on its goal tile, the next waypoint from the hero's queue
                // becomes the new goal, first element as the X tile.
                if (Unit.cursorTileX == targetTileX && Unit.cursorTileY == targetTileY)
                {
                    Unit.cursorActive = false;
                    if (Hero.getOrCreate().pathSteps != null && Hero.getOrCreate().pathSteps.size() > 0)
                    {
                        short[] next = (short[]) Hero.getOrCreate().pathSteps.elementAt(0);
                        Hero.getOrCreate().pathSteps.removeElementAt(0);
                        Unit.cursorTileX = next[0];
                        Unit.cursorTileY = next[1];
                        if (Hero.getOrCreate().pathSteps.size() == 0)
                        {
                            Unit.cursorActive = false;
                        }
                    }
                }

                int goalPixelX = Unit.cursorTileX << 4;
                int goalPixelY = Unit.cursorTileY << 4;
                int deltaX = Unit.cursorX - goalPixelX;
                int deltaY = Unit.cursorY - goalPixelY;
                int travelX = this.parent.getPosX() - Unit.cursorX;
                int travelY = this.parent.getPosY() - Unit.cursorY;
                int distSq = travelX * travelX + travelY * travelY;

                // cursor speed falls off with its distance from the unit
                int step;
                // More than 80 pixels from the unit (6400 = 80 squared) the step is 0 and the
                // cursor stops.
                if (distSq > 0x1900)
                {
                    step = 0;
                }
                else
                {
                    // Closer cursors move faster: 40 pixels away gives 1600 / 800 = 2 and a step
                    // of 8; at 80 pixels 6400 / 800 = 8 gives a step of 2.
                    step = 10 - distSq / 0x320;
                    if (step <= 0)
                    {
                        step = 1;
                    }
                }

                boolean reached = false;
                if (deltaX == 0 && deltaY == 0)
                {
                    reached = true;
                }
                else
                {
                    if (deltaX != 0)
                    {
                        // A remaining gap smaller than the step snaps onto the goal instead of
                        // overshooting it.
                        if (Math.abs(deltaX) < step)
                        {
                            Unit.cursorX = goalPixelX;
                        }
                        else if (deltaX < 0)
                        {
                            Unit.cursorX += step;
                        }
                        else if (deltaX > 0)
                        {
                            Unit.cursorX -= step;
                        }
                    }
                    if (deltaY != 0)
                    {
                        if (Math.abs(deltaY) < step)
                        {
                            Unit.cursorY = goalPixelY;
                        }
                        else if (deltaY < 0)
                        {
                            Unit.cursorY += step;
                        }
                        else if (deltaY > 0)
                        {
                            Unit.cursorY -= step;
                        }
                    }
                }

                // cursorActive stays true while the cursor is still moving and is cleared above
                // when it reaches its goal tile.
                if (!reached)
                {
                    Unit.cursorActive = true;
                    return;
                }
                return;

        }
    }

    private void stepTile()
    {
        // Puts the sprite in walking state 1 and moves it one stepSize along its facing: 0 is -Y,
        // 1 is +Y, 2 is -X, 3 is +X, 4 is -X -Y, 5 is +X +Y, 6 is -X +Y, 7 is +X -Y. Any other
        // facing moves nothing but still sets state 1.
        this.parent.setState((byte) 1, this.kind);
        int deltaX = 0;
        int deltaY = 0;

        if (this.kind == 5 || this.kind == 11)
        {
            switch (this.parent.direction)
            {
                case 0:
                {
                    deltaY = -this.stepSize;
                    break;
                }
                case 1:
                {
                    deltaY = this.stepSize;
                    break;
                }
                case 2:
                {
                    deltaX = -this.stepSize;
                    break;
                }
                case 3:
                {
                    deltaX = this.stepSize;
                    break;
                }
                case 4:
                {
                    deltaY = -this.stepSize;
                    deltaX = -this.stepSize;
                    break;
                }
                case 5:
                {
                    deltaY = this.stepSize;
                    deltaX = this.stepSize;
                    break;
                }
                case 6:
                {
                    deltaY = this.stepSize;
                    deltaX = -this.stepSize;
                    break;
                }
                case 7:
                {
                    deltaY = -this.stepSize;
                    deltaX = this.stepSize;
                    break;
                }
                default:
                {
                    break;
                }
            }

            // The camera follows by the opposite amount only while the unit is more than half a
            // screen from the map's left or top edge and no more than half a screen from its right
            // or bottom edge, e.g. 240-wide screen and 1000-wide map scrolls for posX in 121..880.
            // The test uses the position before this step.
            if (this.parent.getPosX() > GameCanvas.screenWidth >> 1 && this.parent.getPosX() <= GameMain.currentMap.width - (GameCanvas.screenWidth >> 1))
            {
                GameMain.canvas.scrollBy(-deltaX, 0);
            }
            if (this.parent.getPosY() > GameCanvas.screenHeight >> 1 && this.parent.getPosY() <= GameMain.currentMap.height - (GameCanvas.screenHeight >> 1))
            {
                GameMain.canvas.scrollBy(0, -deltaY);
            }

            this.parent.posX = this.parent.posX + deltaX;
            this.parent.posY = this.parent.posY + deltaY;
        }
        else
        {
            // Other kinds move with no camera scrolling.
            switch (this.parent.direction)
            {
                case 0:
                {
                    this.parent.posY = this.parent.posY - this.stepSize;
                    break;
                }
                case 1:
                {
                    this.parent.posY = this.parent.posY + this.stepSize;
                    break;
                }
                case 2:
                {
                    this.parent.posX = this.parent.posX - this.stepSize;
                    break;
                }
                case 3:
                {
                    this.parent.posX = this.parent.posX + this.stepSize;
                    break;
                }
                case 4:
                {
                    this.parent.posX = this.parent.posX - this.stepSize;
                    this.parent.posY = this.parent.posY - this.stepSize;
                    break;
                }
                case 5:
                {
                    this.parent.posX = this.parent.posX + this.stepSize;
                    this.parent.posY = this.parent.posY + this.stepSize;
                    break;
                }
                case 6:
                {
                    this.parent.posX = this.parent.posX - this.stepSize;
                    this.parent.posY = this.parent.posY + this.stepSize;
                    break;
                }
                case 7:
                {
                    this.parent.posX = this.parent.posX + this.stepSize;
                    this.parent.posY = this.parent.posY - this.stepSize;
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    public final void cancelServerPath()
    {
        // Runs only while the hero is following a route sent by readPaths; it tells the server
        // with packet 777 and no body, then clears the route and destination and keeps the facing.
        if (Hero.getOrCreate().inPath)
        {
            Hero.getOrCreate().inPath = false;
            this.path.removeAllElements();
            GameCanvas.instance.sendPacket(PacketCodec.channel, (short) 777, null);
            this.selected = false;
            this.reset(false);
        }
    }

    public final int getScreenX()
    {
        return this.parent.getScreenX();
    }

    public final int getBottomY()
    {
        return this.parent.getBottomY();
    }

    public void drawSprite(Graphics g)
    {
        // The last argument marks the sprite as the current target, which never applies to the
        // hero itself.
        this.parent.drawSprite(g, this.kind, this.hostile, this == SpriteRegistry.currentTarget && this != Hero.instance);

        // The hero's remaining route is drawn as 2 by 2 red dots at each node's tile origin; index
        // / 100 is the column here, matching tileY's role as the pixel-X tile.
        if (this == Hero.instance && !this.path.isEmpty())
        {
            for (int i = 0; i < this.path.size(); i++)
            {
                Span node = (Span) this.path.elementAt(i);
                int nodeY = node.index % 100;
                int nodeX = node.index / 100;
                g.setColor(0xFF0000);
                g.fillRect(EntitySprite.toScreenX(nodeX << 4), EntitySprite.toScreenY(nodeY << 4), 2, 2);
            }
        }
    }

    public void drawHighlight(Graphics g)
    {
        int left = this.parent.getScreenX();
        // The label sits one line height plus 3 pixels above the sprite's bottom minus offsetY,
        // and nothing is drawn when that anchor is off screen.
        int bottom = this.parent.getBottomY() - this.parent.offsetY;
        int labelY = bottom - TextMetrics.lineHeight - 3;

        if (left < 0 || left > BaseCanvas.screenWidth || labelY < 0 || labelY > BaseCanvas.screenHeight)
        {
            return;
        }

        // Kind 2 uses its own colours: friendly units may get a quest-mark image at 267 +
        // questMark above the label, and hostile ones change colour when statusFlags is exactly
        // 128.
        if (this.kind == 2)
        {
            int labelColor = -19665;
            if (!this.hostile)
            {
                if (this.parent.questMark != 0)
                {
                    GameCanvas.pictureRenderer.drawImage(g, 267 + this.parent.questMark, left - 5, labelY - 10 - TextMetrics.lineHeight, 0, 0);
                }
            }
            else
            {
                labelColor = -4318939;
                if (this.statusFlags == 128)
                {
                    labelColor = -18760;
                }
            }

            if (GameObject.displayFilter == 1 && this != SpriteRegistry.currentTarget || GameObject.displayFilter != 1 || this == SpriteRegistry.currentTarget)
            {
                Widget.drawAlignedText(g, this.label, left, labelY, 2, labelColor, -1073741824, 17);
            }
            return;
        }

        // Kind 4 never gets a label; under display filter 1, kind 0 is labelled only when it is
        // the current target or a member of the hero's group.
        if (this.kind == 4 || this.kind == 0 && GameObject.displayFilter == 1 && this != SpriteRegistry.currentTarget && !Hero.getOrCreate().containsMember(this))
        {
            return;
        }

        int labelColor = -1;
        if (this.hostile)
        {
            labelColor = -4318939;
        }
        else if (this.kind == 2)
        {
            labelColor = -16711936;
        }

        if (this.kind == 5)
        {
            Widget.drawAlignedText(g, this.label, left, labelY, 2, -3979303, -1073741824, 17);
        }
        else
        {
            Widget.drawAlignedText(g, this.label, left, labelY, 2, labelColor, -1073741824, 17);
        }

        // For kinds 5, 0 and 11, extra text is laid out leftwards from the label's left edge, with
        // nameX tracking the leftmost position, e.g. left 100, label width 40, CJK width 12: name
        // at 74, guild text at 62, nameX ends at 56, badge frame at 40 and badge at 50.
        if (this.kind == 5 || this.kind == 0 || this.kind == 11)
        {
            int nameX = left - (TextMetrics.measureText(this.label) >> 1);
            if (this.parent.name != null)
            {
                Widget.drawAlignedText(g, this.parent.name, left - (TextMetrics.measureText(this.label) >> 1) - (TextMetrics.cjkCharWidth >> 1), labelY, 2, -16333830, -1073741824, 17);
                nameX -= TextMetrics.cjkCharWidth;
            }

            if (this.parent.text != null)
            {
                int guildX;
                if (this.parent.name == null)
                {
                    guildX = left - (TextMetrics.measureText(this.label) >> 1) - (TextMetrics.cjkCharWidth >> 1);
                }
                else
                {
                    guildX = left - (TextMetrics.measureText(this.label) >> 1) - (TextMetrics.cjkCharWidth >> 1) - TextMetrics.cjkCharWidth;
                }
                nameX -= TextMetrics.cjkCharWidth;
                Widget.drawAlignedText(g, this.parent.text, guildX, labelY, 2, -65422, -1073741824, 17);
            }

            if (this.badge >= 0)
            {
                GameCanvas.pictureRenderer.drawImage(g, 371, nameX - 16, labelY, 0, 0);
                GameResources.drawBadge(g, this.badge, nameX - 6, labelY + 10);
            }
        }
    }

    public final void drawOverlay(Graphics g)
    {
        // blinkOn is true on counter values 0, 3, 6 and so on, i.e. every third call.
        if (this.blinkCounter % 3 == 0)
        {
            this.blinkOn = true;
        }
        else
        {
            this.blinkOn = false;
        }
        ++this.blinkCounter;

        for (byte k = 0; k < 10; ++k)
        {
            // Visits each of the ten slots once, starting one past the next write slot.
            int idx = 1 + this.damageIndex + k;
            idx %= 10;

            // Empty slots are skipped, and slots whose age has not passed 0 are drawn only on
            // blink calls.
            if (this.damageValues[idx] == Integer.MIN_VALUE || !this.blinkOn && this.damageTimers[idx] <= 0)
            {
                continue;
            }

            // Clearing blinkOn here means at most one slot with age 0 or less is drawn per call.
            if (this.damageTimers[idx] <= 0)
            {
                this.blinkOn = false;
            }

            if (this.damageTypes[idx] != 8)
            {
                int cx = this.getScreenX();
                int digValue = this.damageValues[idx];
                byte digCount = 1;
                // Finds the smallest digit with value < 10^digit and adds 1 for the sign, e.g. 250
                // stops at digit 3 (1000) and gives digCount 4; any negative value gives 2.
                for (int digit = 1; digit <= 8; digit++)
                {
                    int tens = 10;
                    if (digit == 0)
                    {
                        tens = 1;
                    }
                    else
                    {
                        for (int i = 1; i < digit; i++)
                        {
                            tens *= 10;
                        }
                    }
                    if (digValue < tens)
                    {
                        digCount = (byte) (digit + 1);
                        break;
                    }
                }
                int cy = 0;
                if (this.damageTypes[idx] == 7)
                {
                    cy = 90;
                }
                // Parsed as (digCount * 10 + cy) >> 1, so the number is centred on the unit, e.g.
                // 4 characters shift it 20 pixels left; type 7 adds 90 to the width.
                cx -= digCount * 10 + cy >> 1;
                cy = this.getBottomY() - 50;
                this.drawNumber(g, cx, cy, this.damageTimers[idx], this.damageValues[idx], this.damageTypes[idx]);
            }
            else
            {
                // Type 8 is drawn at the screen centre instead of over the unit, rising with its
                // age.
                this.drawNumber(g, (GameCanvas.screenWidth >> 1) - TextMetrics.cjkCharWidth, (GameCanvas.screenHeight >> 1) - this.damageTimers[idx], this.damageTimers[idx], this.damageValues[idx], this.damageTypes[idx]);
            }

            // Ages by 6 per drawn call until above 35, then by 4, so the number rises fast and
            // then slows: from 0 it goes 6, 12 up to 36, then 40, 44, 48, 52 and is freed after
            // ten draws.
            if (this.damageTimers[idx] <= 35)
            {
                this.damageTimers[idx] += 6;
            }
            else
            {
                this.damageTimers[idx] += 4;
            }

            if (this.damageTimers[idx] >= 50)
            {
                this.damageValues[idx] = Integer.MIN_VALUE;
                this.damageTimers[idx] = 0;
            }
        }
    }

    private void drawNumber(Graphics g, int startX, int startY, int offsetY, int value, byte type)
    {
        String digits;
        if (value > 0 && type != 8)
        {
            // Positive values get a leading plus except type 8; negatives already carry their
            // minus.
            digits = "+" + value;
        }
        else
        {
            digits = value + "";
        }

        int count = digits.length();
        // Chooses the digit image set: type - 1 by default, 6 for positive values, 7 for type 8,
        // and 3 for types above 8, each later rule winning, e.g. type 2 with -35 uses 1, with 35
        // uses 6, and type 9 with 35 uses 3.
        int baseIdx = type - 1;
        int curX = startX;

        if (value > 0)
        {
            baseIdx = 6;
        }

        if (type == 8)
        {
            baseIdx = 7;
        }

        if (type > 8)
        {
            baseIdx = 3;
        }

        // The number rises by its age, and on facings 2 and 3 it also drifts sideways by half the
        // age.
        int curY = startY - offsetY;
        if (type != 8)
        {
            if (this.parent.direction == 2)
            {
                curX += offsetY >> 1;
            }
            else if (this.parent.direction == 3)
            {
                curX -= offsetY >> 1;
            }
        }

        if (type > 8)
        {
            // Types above 8 draw a prefix image 13 pixels left of the number: id type + 313 (9
            // gives 322), except type 11, which uses 299.
            short prefixId = (short) (type + 321 - 8);
            if (type == 11)
            {
                prefixId = 299;
            }
            GameCanvas.pictureRenderer.drawImage(g, prefixId, curX - GameCanvas.pictureRenderer.widthOf(prefixId) - 13, curY + 2, 0, 0);
        }

        if (type == 8)
        {
            GameCanvas.pictureRenderer.drawImage(g, 321, curX - GameCanvas.pictureRenderer.widthOf(321) - (TextMetrics.cjkCharWidth << 1), curY + 2, 0, 0);
        }

        // Type 0 draws only image 258 and no digits.
        if (type == 0)
        {
            GameCanvas.pictureRenderer.drawImage(g, 258, curX, curY, 0, 0);
            return;
        }

        for (int k = 0; k < count; k++)
        {
            char ch = digits.charAt(k);
            // Digits map to frames 0 to 9, minus to frame 10 and plus to frame 11; any other
            // character is skipped without moving curX.
            int d = ch - 48;

            Image img;
            if (ch == '-')
            {
                img = ImageManager.getInstance().getImage(ImageManager.IMG_1 + baseIdx, 10, 0);
            }
            else if (ch == '+')
            {
                img = ImageManager.getInstance().getImage(ImageManager.IMG_1 + baseIdx, 11, 0);
            }
            else if (d <= 9 && d >= 0)
            {
                img = ImageManager.getInstance().getImage(ImageManager.IMG_1 + baseIdx, d, 0);
            }
            else
            {
                continue;
            }

            g.drawImage(img, curX, curY, 0);
            curX += img.getWidth();
        }
    }

    public final void addDamage(byte damageType, int value, boolean critical)
    {
        // Wraps the index first, so the starting value of 10 writes slot 0, and after ten entries
        // the oldest slot is overwritten.
        this.damageIndex %= 10;
        this.damageTypes[this.damageIndex] = damageType;

        // A critical hit adds 3 to a nonzero type below 8, e.g. 2 becomes 5 and 7 becomes 10,
        // which then draws like any type above 8.
        if (critical && damageType != 0 && this.damageTypes[this.damageIndex] < 8)
        {
            this.damageTypes[this.damageIndex] += 3;
        }

        this.damageValues[this.damageIndex] = value;
        this.damageTimers[this.damageIndex] = 0;

        if (damageType == 4)
        {
            // Type 4 starts at -20, so it blinks in place for four drawn calls (-14, -8, -2, 4)
            // before rising.
            this.damageTimers[this.damageIndex] = -20;
        }

        if (damageType == 0)
        {
            // Type 0 stores 1 so the slot is not the empty sentinel; drawNumber shows image 258
            // for it instead of digits.
            this.damageValues[this.damageIndex] = 1;
        }

        ++this.damageIndex;
    }

    public static void faceTowards(Unit source, Unit target)
    {
        if (source == null || target == null)
        {
            return;
        }

        int sx = source.parent.getPosX();
        int sy = source.parent.getPosY();
        int tx = target.parent.getPosX();
        int ty = target.parent.getPosY();

        int dx = tx - sx;
        int dy = ty - sy;
        // dy is doubled, so a horizontal facing needs |dx| >= 2|dy|; e.g. dx -30, dy 10 faces 2,
        // while dx -30, dy -20 compares 30 with 40 and faces 0. Equal positions face 2, and a null
        // argument changes nothing.
        int dyDoubled = dy << 1;

        if (dx <= 0 && -dx >= Math.abs(dyDoubled))
        {
            source.setDirection((byte) 2);
        }
        else if (dyDoubled <= 0 && -dyDoubled >= Math.abs(dx))
        {
            source.setDirection((byte) 0);
        }
        else if (dx >= 0 && dx >= Math.abs(dyDoubled))
        {
            source.setDirection((byte) 3);
        }
        else if (dyDoubled >= 0 && dyDoubled >= Math.abs(dx))
        {
            source.setDirection((byte) 1);
        }
    }

    public final void reset(boolean bDirection)
    {
        this.path.removeAllElements();
        // Setting the destination to the current tile makes modes 1 and 2 treat the unit as
        // arrived.
        this.destTileX = this.tileX;
        this.destTileY = this.tileY;
        if (bDirection && this.parent.direction >= 4)
        {
            // A diagonal facing (4 to 7) is re-rolled through GameResources.randomNonNegative(4)
            // when asked.
            this.parent.direction = (byte) GameResources.randomNonNegative(4);
        }
        this.needsPath = false;
    }

    public void onMoved(int deltaX, int deltaY)
    {
    }

    public void onPointerUp(int deltaX, int deltaY)
    {
    }

    public final byte getStatusLevel()
    {
        // Buckets the effect count: none gives 0, 1 to 4 gives 1, 5 or more gives 2.
        byte status = 0;
        if (this.effects != null)
        {
            status = (byte) this.effects.size();
        }
        if (status == 0)
        {
            return 0;
        }
        if (status < 5)
        {
            return 1;
        }
        return 2;
    }

    public void paintOverlay(Graphics graphics)
    {
    }

    public final void readPaths(DataInputStream dis)
    {
        try
        {
            // This unit becomes the current target only when a target exists and it is not hostile.
            if (SpriteRegistry.currentTarget != null && !SpriteRegistry.currentTarget.hostile)
            {
                SpriteRegistry.currentTarget = this;
            }
            // A count of 0 or less reads and queues nothing.
            short count = dis.readShort();
            // Only the built route is cleared; waypoints are appended to whatever pathSteps
            // already holds.
            this.path.removeAllElements();
            for (int i = 0; i < count; i++)
            {
                int y = dis.readShort();
                int x = dis.readShort();
                // The first value is the column (pixel-X tile), matching mode 1's current tile
                // {tileY, tileX}.
                this.pathSteps.addElement(new short[]{(short) y, (short) x});
                if (i == count - 1)
                {
                    // If the unit already stands on the last waypoint, the whole queue is dropped;
                    // otherwise moveTo targets it and the hero is marked as following a route,
                    // which cancelServerPath checks.
                    if (this.tileY == y && this.tileX == x)
                    {
                        this.pathSteps.removeAllElements();
                    }
                    else
                    {
                        this.moveTo((short) y, (short) x, false);
                        Hero.getOrCreate().inPath = true;
                    }
                }
            }
        }
        catch (IOException e)
        {
            // On a read error the waypoints read so far stay queued and no destination is set
            // unless the last one was reached.
            e.printStackTrace();
        }
    }
}
