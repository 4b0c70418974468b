/*
 * Keeps one static list of game objects, capped at 200, along with the current target and the
 * target range that the rest of the game reads. Objects enter through addSprite, which replaces
 * any entry with the same id, and leave through removeSprite or clearSprites, which also drop the
 * target when it goes. Each frame, updateAll updates every object, decides its visibility and
 * falls back to the hero as target when the old target is lost. selectNextTarget and chooseTarget
 * scan the list and commit through setTarget, while retargetNearest writes the target field
 * directly. paintRadar draws a 64-pixel minimap from the same list plus the party, the hero arrow,
 * markers and portal zones.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 在游戏里面生成的精灵都注册到这里
 */
public final class SpriteRegistry {
    /**
     * Shared target read across the game; removeSprite clears it when the ids match, clearSprites
     * always clears it, and updateAll resets it to the hero when it is no longer visible or in
     * range.
     */
    public static Unit currentTarget;
    /**
     * Compared against squared distances in isInRange, so 120 becomes 14400: a unit 80 across and
     * 90 down gives 6400 + 8100 = 14500 and is out of range.
     */
    public static int targetRange = 120;
    /**
     * List order matters: findAt returns the first hit, the distance scans keep the earlier unit
     * on ties, and selectNextTarget cycles in this order.
     */
    public static Vector sprites = new Vector(10);
    /**
     * With 200 entries already listed, the new object is dropped without notice, even if it
     * carries an id that is already listed.
     */
    public static void addSprite(GameObject sprite) {
        if(sprites.size() < 200) {
            // An id already listed goes through removeSprite first: the target is cleared if it
            // has that id and the listed object with that id is removed. It is then appended at
            // the end.
            if(findById(sprite.unitId) != null) {
                removeSprite(findById(sprite.unitId));
            }
            sprites.addElement(sprite);
        }
    }
    
    /**
     * Clears the target by id rather than by reference, so a different object with the same id
     * also loses the target.
     */
    public static void removeSprite(GameObject sprite) {
        if(currentTarget != null && currentTarget.unitId == sprite.unitId) {
            currentTarget = null;
        }
        if(GameMain.currentMap != null && GameMain.currentMap.wallLayer != null) {
            // The parent is taken off the wall layer whether or not the object is still in the
            // list.
            GameMain.currentMap.wallLayer.remove(sprite.parent);
        }
        sprites.removeElement(sprite);
    }
    
    /**
     * Unlike removeSprite, this leaves the wall layer untouched.
     */
    public static void clearSprites() {
        currentTarget = null;
        sprites.removeAllElements();
    }
    
    public static int getCount() {
        return sprites.size();
    }
    
    /**
     * Returns the first visible sprite, in list order, whose parent box strictly contains the
     * point, so edge pixels miss. The current hero and Hero.instance's kind-4 monsters are
     * skipped.
     */
    public static GameObject findAt(int x, int y) {
        for(int i = 0; i < sprites.size(); i++) {
            GameObject o = (GameObject)sprites.elementAt(i);
            if( (o.parent!=null) && o.visible) {
                Sprite s = o.parent;
                int left = s.posX;
                int top = s.posY;
                int right = left + s.width;
                int bottom = top + s.height;
                // Strict comparisons: for a box with left 10 and width 20, x from 11 to 29 hits,
                // while 10 and 30 miss.
                boolean isAt = (left < x) && (top < y) && (right > x) && (bottom > y);
                if((isAt) && (o != Hero.getOrCreate())) {
                    // Each kind-4 entry is cast to PetSprite here, so any kind-4 object that is
                    // not one would throw.
                    if( (o.kind != 4) || (((PetSprite)o).owner != Hero.instance) ) {
                        return o;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Without a hero sprite, or for a null sprite, this returns false. A kind-10 object is never
     * in range. Otherwise the sprite's screen x and bottom y must lie within the viewport, edges
     * included, and the world distance is compared squared, so no square root is needed.
     */
    public static boolean isInRange(GameObject sprite, int range) {
        if (Hero.getOrCreate().parent == null) {
            return false;
        }
        if(sprite != null) {
            if(sprite.isVisible()) {
                if((sprite.hostile) && (sprite instanceof Unit) && (((Unit)sprite).hasFlag(16))) {
                    return false;
                }
                // Distance uses the parents' world positions, while the screen test above uses the
                // object's own screen coordinates.
                int dx = sprite.parent.getPosX() - Hero.getOrCreate().parent.getPosX();
                int dy = sprite.parent.getPosY() - Hero.getOrCreate().parent.getPosY();
                if((sprite.kind != 10)
                && (sprite.getScreenX() >= 0)
                && (sprite.getScreenX() <= WorldView.viewport.width)
                && (sprite.getBottomY() >= 0)
                && (sprite.getBottomY() <= WorldView.viewport.height)
                && (dx * dx + dy * dy < range * range)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * A null target, or a hostile one with flag 16, leaves the target as is. Any change stops the
     * hero's attack and wait. The flag only controls the redraw.
     */
    public static void setTarget(Unit target, boolean redraw) {
        if(target != null) {
            if(target.hostile && target.hasFlag(16)) {
                return;
            }
            // Passing the current target again still runs these steps, so the hero's acting and
            // waiting flags are cleared again.
            currentTarget = target;
            Hero.instance.acting = false;
            Hero.instance.waitingTarget = false;
            if(redraw)
                GameCanvas.instance.refreshView();
        }
    }
    
    /**
     * When no listed object qualifies, or the list is empty, the target is left unchanged.
     */
    public static void selectNextTarget() {
        // A target missing from the list gives -1, so the scan starts from the first entry.
        int idx = sprites.indexOf(currentTarget);
        if(idx < 0)
            idx = 0;
        int size = sprites.size();
        // 从当前目标的位置开始循环查找下一个可选目标
        for(int i = 0; i < size; i++) {
            // The scan starts at the current target's own slot and wraps; with size 5 and idx 3,
            // it visits 3, 4, 0, 1, 2. The current target itself is rejected by the id test below.
            int pos = (idx + i) % size;
            GameObject target = (GameObject)sprites.elementAt(pos);
            // Kind-1 objects are never chosen. Each qualifying object is cast to Unit, so listed
            // objects that reach this point must be Units.
            if((target != null) && (target.kind != 1) && ((currentTarget == null) || (target.unitId != currentTarget.unitId)) && isInRange((Unit)target, targetRange)) {
                // Monsters whose ownerUnitId is the current hero's id are skipped, as are disabled
                // units.
                if( ((target.kind != 4) || ((PetSprite)target).ownerUnitId != Hero.getOrCreate().unitId) && target.enabled ) {
                    setTarget((Unit)target, true);
                    return;
                }
            }
        }
    }
    
    /**
     * Only enabled, non-hostile kind-2 units count. The distance starts at the int maximum and
     * strict less-than keeps the earlier unit on ties. With no candidate, or while the hero has no
     * sprite, the target is left unchanged and the method returns false.
     */
    public static boolean retargetNearest() {
        // Unlike setTarget, this writes currentTarget directly, so the hero's acting and waiting
        // flags stay as they are and no redraw is requested.
        Unit oldTarget = currentTarget;
        EntitySprite hero = Hero.getOrCreate().parent;
        if(hero == null)
            return false;
        int bestDist = Integer.MAX_VALUE;
        int size = sprites.size();
        for(int i = 0; i < size; i++) {
            GameObject target = (GameObject)sprites.elementAt(i);
            if( ((!target.hostile) || (!(target instanceof Unit)) || (!((Unit)target).hasFlag(16)))
            && target.enabled
            && target.kind == 2
            && !target.hostile) {
                // No range or on-screen check is made here, so a unit anywhere on the map can win.
                int dx = hero.getPosX() - target.parent.getPosX();
                // The shift binds looser than the minus, so the whole vertical gap is doubled.
                // With dx 10 and a gap of 15, dy becomes 30 and the distance is 100 + 900 = 1000.
                int dy = hero.getPosY() - target.parent.getPosY() << 1;
                int distSq = dx * dx + dy * dy;
                if(distSq < bestDist) {
                    bestDist = distSq;
                    currentTarget = (Unit)target;
                }
            }
        }
        // True only when the chosen unit is a different object from the one held before.
        if(oldTarget != currentTarget) {
            return true;
        }
        return false;
    }
    
    /**
     * Picks a target among enabled, in-range units that are not the hero, not kind 1 and not the
     * hero's own kind-4 monsters. A kind-2, non-hostile unit on the hero's tile wins outright; if
     * several qualify, the last one in the list wins. While the hero has no sprite, nothing is
     * chosen and it returns false.
     */
    public static boolean chooseTarget(boolean flag) {
        Unit hitTarget = null;
        boolean onHeroTile = false;
        Unit oldTarget = currentTarget;
        Hero hero = Hero.getOrCreate();
        if(hero.parent == null)
            return false;
        // Candidates keep list order, which decides the winner when two candidates have equal
        // scores.
        Vector candidates = new Vector();
        int size = sprites.size();
        for(int i = 0; i < size; i++) {
            GameObject o = (GameObject)sprites.elementAt(i);
            if( ( ( !o.hostile) || ( !(o instanceof Unit)) || ( !((Unit)o).hasFlag(16)) )
            && ( o.enabled ) && ( o != hero ) && o.kind != 1 && isInRange(o, targetRange)) {
                if( ( o.kind != 4 ) || ( ((PetSprite)o).owner != Hero.instance) ) {
                    candidates.addElement(o);
                    if(o.kind == 2 && !o.hostile && o.tileY == hero.tileY && o.tileX == hero.tileX) {
                        hitTarget = (Unit)o;
                        onHeroTile = true;
                    }
                }
            }
        }
        if(!onHeroTile) {
            // Scores at or above 1000000 are never picked. Facing 0 or 1 weights the x gap by 4,
            // facing 2 or 3 weights the y gap by 4, and facings 4 to 7 weight neither. Example:
            // facing 0, x gap 10 and y gap 20 gives 60. A kind-2, non-hostile unit scores 180 and a
            // non-hostile unit of another kind scores 920.
            int bestScore = 1000000;
            // The hero's facing decides both the weighting and the side a candidate must be on. A
            // facing outside 0 to 7 matches no case, so no candidate is picked by score.
            switch(hero.parent.direction) {
            case 0:
                size = candidates.size();
                for(int i = 0; i < size; i++) {
                    Unit sprite = (Unit)candidates.elementAt(i);
                    if(sprite.hostile && sprite.hasFlag(16)) {
                        continue;
                    }
                    int dist = Math.abs(hero.parent.getPosX() - sprite.parent.getPosX()) << 2;
                    dist += Math.abs(hero.parent.getPosY() - sprite.parent.getPosY());
                    // Hostile kind-2 units are doubled, and hostile units of other kinds keep the
                    // raw sum. With the 60 example, these rank at 60 and 120, ahead of the
                    // non-hostile kind-2 unit at 180.
                    if(sprite.kind == 2) {
                        if(!sprite.hostile) {
                            dist *= 3;
                        } else {
                            dist <<= 1;
                        }
                    } else {
                        if(!sprite.hostile) {
                            dist = dist * 10 + 320;
                        } else if(sprite.kind == 0) {
                        }
                    }
                    // Facing 0 only accepts candidates with a smaller y than the hero. Strict
                    // greater-than keeps the earlier candidate on equal scores.
                    if((bestScore > dist) && (hero.parent.getPosY() > sprite.parent.getPosY())) {
                        bestScore = dist;
                        hitTarget = sprite;
                    }
                }
                break;
            case 1:
                size = candidates.size();
                for(int i = 0; i < size; i++) {
                    Unit unit = (Unit)candidates.elementAt(i);
                    if(unit.hostile && unit.hasFlag(16)) {
                        continue;
                    }
                    int dist = Math.abs(hero.parent.getPosX() - unit.parent.getPosX()) << 2;
                    dist += Math.abs(hero.parent.getPosY() - unit.parent.getPosY());
                    if(unit.kind == 2) {
                        if(!unit.hostile) {
                            dist *= 3;
                        } else {
                            dist <<= 1;
                        }
                    } else {
                        if(!unit.hostile) {
                            dist = dist * 10 + 320;
                        } else if(unit.kind == 0) {
                        }
                    }
                    // Facing 1 only accepts candidates below the hero, with a larger y.
                    if((bestScore > dist) && (hero.parent.getPosY() < unit.parent.getPosY())) {
                        bestScore = dist;
                        hitTarget = unit;
                    }
                }
                break;
            case 2:
                size = candidates.size();
                for(int i = 0; i < size; i++) {
                    Unit unit = (Unit)candidates.elementAt(i);
                    if(unit.hostile && unit.hasFlag(16)) {
                        continue;
                    }
                    int dist = Math.abs(hero.parent.getPosX() - unit.parent.getPosX());
                    dist += Math.abs(hero.parent.getPosY() - unit.parent.getPosY()) << 2;
                    if(unit.kind == 2) {
                        if(!unit.hostile) {
                            dist *= 3;
                        } else {
                            dist <<= 1;
                        }
                    } else {
                        if(!unit.hostile) {
                            dist = dist * 10 + 320;
                        } else if(unit.kind == 0) {
                        }
                    }
                    // Facing 2 only accepts candidates to the hero's left, with a smaller x.
                    if((bestScore > dist) && (hero.parent.getPosX() > unit.parent.getPosX())) {
                        bestScore = dist;
                        hitTarget = unit;
                    }
                }
                break;
            case 3:
                size = candidates.size();
                for(int i = 0; i < size; i++) {
                    Unit unit = (Unit)candidates.elementAt(i);
                    if(unit.hostile && unit.hasFlag(16)) {
                        continue;
                    }
                    int dist = Math.abs(hero.parent.getPosX() - unit.parent.getPosX());
                    dist += Math.abs(hero.parent.getPosY() - unit.parent.getPosY()) << 2;
                    if(unit.kind == 2) {
                        if(!unit.hostile) {
                            dist *= 3;
                        } else {
                            dist <<= 1;
                        }
                    } else {
                        if(!unit.hostile) {
                            dist = dist * 10 + 320;
                        } else if(unit.kind == 0) {
                        }
                    }
                    // Facing 3 only accepts candidates to the hero's right, with a larger x.
                    if((bestScore > dist) && (hero.parent.getPosX() < unit.parent.getPosX())) {
                        bestScore = dist;
                        hitTarget = unit;
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                size = candidates.size();
                for(int i = 0; i < size; i++) {
                    Unit sprite = (Unit)candidates.elementAt(i);
                    if(sprite.hostile && sprite.hasFlag(16)) {
                        continue;
                    }
                    int dist = Math.abs(hero.parent.getPosX() - sprite.parent.getPosX());
                    dist += Math.abs(hero.parent.getPosY() - sprite.parent.getPosY());
                    if(sprite.kind == 2) {
                        if(!sprite.hostile) {
                            dist *= 3;
                        } else {
                            dist <<= 1;
                        }
                    } else {
                        if(!sprite.hostile) {
                            dist = dist * 10 + 320;
                        } else if(sprite.kind == 0) {
                        }
                    }
                    // Facings 4 to 7 take the plain x plus y sum with no side filter.
                    if(bestScore > dist) {
                        bestScore = dist;
                        hitTarget = sprite;
                    }
                }
                break;
            }
        }
        if(hitTarget == null) {
            // With nothing found, the old target is kept, or the hero becomes the candidate when
            // there was none.
            hitTarget = oldTarget == null ? hero : oldTarget;
        }
        // A non-hostile old target is only replaced when the new one is strictly closer by the
        // weighted distance, so an equal choice keeps it. A hostile old target is never replaced
        // here.
        if(oldTarget != null && oldTarget != hero) {
            if(!oldTarget.hostile) {
                int xWeight = 4;
                int yWeight = 4;
                // Unlike the scan, this comparison ignores kind and hostility. Example for facing
                // 2 (x weight 1, y weight 4): an old target at gaps 8 and 2 scores 16, and a new
                // one at gaps 2 and 3 scores 14, so the target is replaced.
                if(hero.parent.direction == 2 || hero.parent.direction == 3){
                    xWeight = 1;
                }
                if(hero.parent.direction == 0 || hero.parent.direction == 1){
                    yWeight = 1;
                }
                int oldDist = xWeight * Math.abs(hero.parent.getPosX() - oldTarget.parent.getPosX()) + yWeight * Math.abs(hero.parent.getPosY() - oldTarget.parent.getPosY());
                int newDist = xWeight * Math.abs(hero.parent.getPosX() - hitTarget.parent.getPosX()) + yWeight * Math.abs(hero.parent.getPosY() - hitTarget.parent.getPosY());
                if(oldDist > newDist) {
                    setTarget(hitTarget, true);
                }
            }
        } else {
            // With no old target, or with the hero as the old target, the choice is committed
            // directly, even when it is the hero itself.
            setTarget(hitTarget, true);
        }
        if(currentTarget != oldTarget) {
            return true;
        }
        return false;
    }
    
    /**
     * Linear scan that returns the first object with this id, or null when none matches.
     */
    public static GameObject findById(long id) {
        for(int i = 0; i < sprites.size(); i++) {
            GameObject object = (GameObject)sprites.elementAt(i);
            if(id == object.unitId) {
                return object;
            }
        }
        return null;
    }
    
    public static void paintRadar(Graphics g) {
        int boxSize = 64;
        // The radar is a 64-pixel square in the top-right corner of the screen.
        int boxLeft = GameCanvas.screenWidth - boxSize;
        int originX;
        int originY;
        // The clip is one pixel wider and taller than the box so the border row and column can be
        // drawn.
        g.setClip(boxLeft, 0, boxSize + 1, boxSize + 1);
        // The map is scaled down by 16 and centred in the box; subtraction binds tighter than the
        // shift, so a map 640 wide gives (64 - 40) >> 1 = 12.
        originX = (boxSize - (GameMain.currentMap.width >> 4) >> 1);
        originY = (boxSize - (GameMain.currentMap.height >> 4) >> 1);
        if(GameMain.currentMap.minimapImage != null)
            g.drawImage(GameMain.currentMap.minimapImage, boxLeft - 1, 1, 20);
        Image imageSmall = ImageManager.getInstance().getImage(ImageManager.SMALL_IMAGE, 0, 0);
        int dotX = 0;
        int dotY = 0;
        int count = getCount();
        for(int i = 0; i < count; i++) {
            GameObject o = SpriteRegistry.getSprite(i);
            if(o.parent != null) {
                // Each dot is the origin plus the sprite's position and offset divided by 16. Dots
                // on or beyond the box edge are skipped.
                dotX = originX + ((o.parent.posX + o.parent.offsetX) >> 4);
                dotY = originY + ((o.parent.posY + o.parent.offsetY) >> 4);
                if((dotX <= 0) || (dotY <= 0) || (dotX >= boxSize) || (dotY >= boxSize))
                    continue;
            } else {
                // A sprite without a parent has no place on the map.
                continue;
            }
            // Non-hostile kind-2 units and hostile units not of kind 1 use different 5x5 cells of
            // the small image.
            if(o.kind == 2 && !o.hostile) {
                ImageRenderer.drawRegion(g, imageSmall, 10, 0, 5, 5, 0, boxLeft + dotX, dotY, 3);
            }
            if(o.hostile && (o.kind != 1)) {
                ImageRenderer.drawRegion(g, imageSmall, 0, 0, 5, 5, 0, boxLeft + dotX, dotY, 3);
            }
        }
        // draw party
        for(int i = 0; i < 4; i++) {
            // The four party slots are drawn only when the member is on the hero's map, and they
            // are not clipped to the box edges the way listed sprites are.
            Unit u = Hero.getOrCreate().party[i];
            if( (u != null) && (u.parent != null) && (u.mapId == Hero.getOrCreate().mapId)) {
                dotX = originX + (((u.parent.posX + u.parent.offsetX) >> 4));
                dotY = originY + (((u.parent.posY + u.parent.offsetY) >> 4));
                ImageRenderer.drawRegion(g, imageSmall, 5, 0, 5, 5, 0, boxLeft + dotX, dotY, 3);
            }
        }
        if(Hero.getRenderer() != null) {
            dotX = originX + ((Hero.getRenderer().posX + Hero.getRenderer().offsetX) >> 4);
            dotY = originY + ((Hero.getRenderer().posY + Hero.getRenderer().offsetY) >> 4);
        }
        int frame = 0;
        // Without a hero sprite, the arrow, markers, portal zones and border are all skipped.
        if (Hero.getOrCreate().parent == null) {
            return;
        }
        // Facings 4 to 7 fold onto 0 to 3, so facing 6 draws arrowLeft. Remainder 3 leaves frame
        // 0.
        switch (Hero.getOrCreate().parent.direction % 4) {
            case 0:
                frame = ImageRenderer.arrowUp;
                break;
            case 1:
                frame = ImageRenderer.arrowDown;
                break;
            case 2:
                frame = ImageRenderer.arrowLeft;
                break;
            case 3:
            default:
                break;
        }
        ImageRenderer.drawRegion(g, imageSmall, 7, 5, 8, 7, frame, boxLeft + dotX, dotY, 3);
        // 绘制其他标记
        if (GameCanvas.instance.markers != null) {
            // x/y/type
            int l = GameCanvas.instance.markers.length;
            for (int i = 0; i < l; i++) {
                // Each marker row holds x, y and type. Types other than 1 to 4 draw nothing.
                dotX = (GameCanvas.instance.markers[i][0] << 4) >> 4;
                dotX += boxLeft + originX;
                dotY = (GameCanvas.instance.markers[i][1] << 4) >> 4;
                dotY += originY;
                FontRenderer font = FontRenderer.getInstance();
                switch (GameCanvas.instance.markers[i][2]) {
                case 1: // grey !
                    // The glyph is centred on the point by half its width and raised 12 pixels
                    // above it.
                    font.drawString(g, "!", dotX - (font.charWidth('!') >> 1), dotY - 12, 2, 0xFF808080, 0xFF000000);
                    break;
                case 2: // yellow !
                    font.drawString(g, "!", dotX - (font.charWidth('!') >> 1), dotY - 12, 2, 0xFFFFFF00, 0xFF000000);
                    break;
                case 3: // grey ?
                    font.drawString(g, "?", dotX - (font.charWidth('?') >> 1), dotY - 12, 2, 0xFF808080, 0xFF000000);
                    break;
                case 4: // yellow ?
                    font.drawString(g, "?", dotX - (font.charWidth('?') >> 1), dotY - 12, 2, 0xFFFFFF00, 0xFF000000);
                    break;
                }
            }
        }
        // draw spawn points
        short[][] sp = GameMain.portalZones;
        if (sp != null) {
            for (int i = 0; i < sp.length; i++) {
                // Portal zones are read as x and y in the first two columns and offset into the
                // box the same way as the markers.
                dotX = (sp[i][0] << 4) >> 4;
                dotX += boxLeft + originX;
                dotY = (sp[i][1] << 4) >> 4;
                dotY +=originY;
                ImageRenderer.drawRegion(g, imageSmall, 0, 5, 7, 7, 0, dotX, dotY, 3);
            }
        }
        // The full-screen clip is restored before the border is drawn, so that it can reach the
        // edge column.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Theme.style 0 picks the first border colour, and any other style picks the second.
        g.setColor(Theme.style == 0 ? 0xa5fcff : 0xd03898);
        g.drawRoundRect(boxLeft - 1, 0, boxSize, boxSize+1, 3, 3);
    }

    /**
     * Returns null for an index at or past the end. A negative index makes Vector.elementAt throw.
     */
    public static GameObject getSprite(int i) {
        if (i < sprites.size()) {
            return (GameObject)sprites.elementAt(i);
        }
        else {
            return null;
        }
    }
    
    /**
     * Runs update on each sprite, then sets its visibility. A parent size outside the screen
     * always hides it. When GameObject.displayFilter is 2, other units' kind-4 monsters are hidden.
     * Other non-hero units are hidden unless they are of kind 1, are party members, are of kind 2
     * or are hostile.
     */
    public static void updateAll() {
        Enumeration e = sprites.elements();
        while(e.hasMoreElements()) {
            GameObject u = (GameObject)e.nextElement();
            // update runs first, so the screen tests below use this frame's position.
            u.update();
            // Uses the full screen size, whereas isInRange tests against the WorldView viewport.
            if((u.getScreenX() < 0) || (u.getScreenX() > GameCanvas.screenWidth) ||
            (u.getBottomY() < 0) || (u.getBottomY() > GameCanvas.screenHeight)) {
                u.visible = false;
            } else if(u.kind == 4) {
                // Ownership is tested by comparing the owner object with the hero, not by id.
                if((GameObject.displayFilter == 2) && (((PetSprite)u).owner != Hero.getOrCreate())) {
                    u.visible = false;
                } else {
                    u.visible = true;
                }
            } else if(u.unitId != Hero.instance.unitId) {
                if(GameObject.displayFilter == 2){
                    if(u.kind != 1) {
                        if(Hero.instance.findMember(u.unitId) != null
                        || (u.kind == 2)
                        || u.hostile) {
                            u.visible = true;
                        } else {
                            u.visible = false;
                        }
                    } else {
                        u.visible = true;
                    }
                } else if(GameObject.displayFilter != 2){
                    u.visible = true;
                } else {
                    u.visible = true;
                }
            } else if(u.unitId == Hero.instance.unitId) {
                u.visible = true;
            }
        }
        // This runs after all visibility has been set, so a target hidden this frame falls back to
        // the hero, and without a redraw.
        if((currentTarget == null) || !currentTarget.isVisible() || !isInRange(currentTarget, targetRange)) {
            setTarget(Hero.getOrCreate(), false);
        }
    }
}
