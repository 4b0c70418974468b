package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 在游戏里面生成的精灵都注册到这里
 */
public final class SpriteRegistry {
    public static Unit currentTarget;
    public static int targetRange = 120;
    public static Vector sprites = new Vector(10);
    public static void addSprite(GameObject sprite) {
        // At 200 entries, new sprites are dropped without notice.
        if(sprites.size() < 200) {
            // An id already listed goes through removeSprite first: the target is cleared if it
            // has that id and the listed object with that id is removed. It is then appended at
            // the end.
            if(findById(sprite.lastTime) != null) {
                removeSprite(findById(sprite.lastTime));
            }
            sprites.addElement(sprite);
        }
    }
    
    public static void removeSprite(GameObject sprite) {
        // The target is matched by id, not by identity.
        if(currentTarget != null && currentTarget.lastTime == sprite.lastTime) {
            currentTarget = null;
        }
        if(GameMain.currentMap != null && GameMain.currentMap.wallLayer != null) {
            GameMain.currentMap.wallLayer.addBoth(sprite.parent);
        }
        sprites.removeElement(sprite);
    }
    
    public static void clearSprites() {
        currentTarget = null;
        sprites.removeAllElements();
    }
    
    public static int getCount() {
        return sprites.size();
    }
    
    /**
     * Returns the first visible sprite, in list order, whose parent box strictly contains the
     * point, so edge pixels miss. The current hero and Hero.instance's state-4 monsters are
     * skipped.
     */
    public static GameObject findAt(int x, int y) {
        for(int i = 0; i < sprites.size(); i++) {
            GameObject o = (GameObject)sprites.elementAt(i);
            if( (o.parent!=null) && o.visible) {
                Sprite s = o.parent;
                int a = s.posX;
                int b = s.posY;
                int c = a + s.width;
                int d = b + s.height;
                boolean isAt = (a < x) && (b < y) && (c > x) && (d > y);
                if((isAt) && (o != Hero.updatePath())) {
                    if( (o.state != 4) || (((PetSprite)o).owner != Hero.instance) ) {
                        return o;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * The squared distance must be strictly below range squared. Example: range 120 gives 14400,
     * and dx 90, dy 80 gives 14500, so out of range. State 10 and parents sized outside the
     * viewport always fail.
     */
    public static boolean isInRange(GameObject sprite, int range) {
        if (Hero.updatePath().parent == null) {
            return false;
        }
        if(sprite != null) {
            boolean op1 = sprite.isVisible();
            if(op1) {
                if((sprite.dirty) && (sprite instanceof Unit) && (((Unit)sprite).hasFlag(16))) {
                    return false;
                }
                int dx = sprite.parent.getPosX() - Hero.updatePath().parent.getPosX();
                int dy = sprite.parent.getPosY() - Hero.updatePath().parent.getPosY();
                if((sprite.state != 10)
                && (sprite.getParentWidth() >= 0)
                && (sprite.getParentWidth() <= WorldView.viewport.width)
                && (sprite.getParentHeight() >= 0)
                && (sprite.getParentHeight() <= WorldView.viewport.height)
                && (dx * dx + dy * dy < range * range)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * A null target, or a dirty one with flag 16, leaves the target as is. Any change stops the
     * hero's attack and wait. The flag only controls the redraw.
     */
    public static void setTarget(Unit target, boolean flag) {
        if(target != null) {
            if(target.dirty && target.hasFlag(16)) {
                return;
            }
            currentTarget = target;
            Hero.instance.acting = false;
            Hero.instance.waitingTarget = false;
            if(flag)
                GameCanvas.instance.refreshView();
        }
    }
    
    /**
     * Starts at the current target's index, or 0 if absent, and wraps with the modulo. The current
     * target itself is skipped by id. An empty list does nothing.
     */
    public static void selectNextTarget() {
        int idx = sprites.indexOf(currentTarget);
        if(idx < 0)
            idx = 0;
        int size = sprites.size();
        // 从当前目标的位置开始循环查找下一个可选目标
        for(int i = 0; i < size; i++) {
            int I = (idx + i) % size;
            GameObject target = (GameObject)sprites.elementAt(I);
            if((target != null) && (target.state != 1) && ((currentTarget == null) || (target.lastTime != currentTarget.lastTime)) && isInRange((Unit)target, targetRange)) {
                // Monsters whose ownerId2 is the current hero's id are skipped, as are disabled
                // units.
                if( ((target.state != 4) || ((PetSprite)target).ownerId2 != Hero.updatePath().lastTime) && target.enabled ) {
                    setTarget((Unit)target, true);
                    return;
                }
            }
        }
    }
    
    /**
     * Only enabled, non-dirty state-2 units count. The distance starts at the int maximum and
     * strict less-than keeps the earlier unit on ties. With no candidate, or while the hero has no
     * sprite, the target is left unchanged and the method returns false.
     */
    public static boolean retargetNearest() {
        Unit oldTarget = currentTarget;
        EntitySprite hero = Hero.updatePath().parent;
        if(hero == null)
            return false;
        int dist = 2147483647;
        int size = sprites.size();
        for(int i = 0; i < size; i++) {
            GameObject target = (GameObject)sprites.elementAt(i);
            if( ((!target.dirty) || (!(target instanceof Unit)) || (!((Unit)target).hasFlag(16)))
            && target.enabled
            && target.state == 2
            && !target.dirty) {
                int dx = hero.getPosX() - target.parent.getPosX();
                // The shift binds after the subtraction, so the vertical gap is doubled before
                // squaring. Example: dx 10 and dy 5 give 100 + 100 = 200.
                int dy = hero.getPosY() - target.parent.getPosY() << 1;
                int m = dx * dx + dy * dy;
                if(m < dist) {
                    dist = m;
                    currentTarget = (Unit)target;
                }
            }
        }
        if(oldTarget != currentTarget) {
            return true;
        }
        return false;
    }
    
    /**
     * Picks a target among enabled, in-range units that are not the hero, not state 1 and not the
     * hero's own state-4 monsters. A state-2, non-dirty unit on the hero's tile wins outright; if
     * several qualify, the last one in the list wins. While the hero has no sprite, nothing is
     * chosen and it returns false.
     */
    public static boolean chooseTarget(boolean flag) {
        Unit hitTarget = null;
        boolean flag2 = false;
        Unit oldTarget = currentTarget;
        Hero hero = Hero.updatePath();
        if(hero.parent == null)
            return false;
        Vector L = new Vector();
        int size = sprites.size();
        for(int i = 0; i < size; i++) {
            GameObject o = (GameObject)sprites.elementAt(i);
            if( ( ( !o.dirty) || ( !(o instanceof Unit)) || ( !((Unit)o).hasFlag(16)) )
            && ( o.enabled ) && ( o != hero ) && o.state != 1 && isInRange(o, targetRange)) {
                if( ( o.state != 4 ) || ( ((PetSprite)o).owner != Hero.instance) ) {
                    L.addElement(o);
                    if(o.state == 2 && !o.dirty && o.tileY == hero.tileY && o.tileX == hero.tileX) {
                        hitTarget = (Unit)o;
                        flag2 = true;
                    }
                }
            }
        }
        if(!flag2) {
            // Scores at or above 1000000 are never picked. Facing 0 or 1 weights the x gap by 4,
            // facing 2 or 3 weights the y gap by 4, and facings 4 to 7 weight neither. Example:
            // facing 0, x gap 10 and y gap 20 gives 60. A state-2, non-dirty unit scores 180 and a
            // non-dirty unit in another state scores 920.
            int w = 1000000;
            switch(hero.parent.direction) {
            case 0:
                size = L.size();
                for(int i = 0; i < size; i++) {
                    Unit sprite = (Unit)L.elementAt(i);
                    if(sprite.dirty && sprite.hasFlag(16)) {
                        continue;
                    }
                    int dist = Math.abs(hero.parent.getPosX() - sprite.parent.getPosX()) << 2;
                    dist += Math.abs(hero.parent.getPosY() - sprite.parent.getPosY());
                    if(sprite.state == 2) {
                        if(!sprite.dirty) {
                            dist *= 3;
                        } else {
                            dist <<= 1;
                        }
                    } else {
                        if(!sprite.dirty) {
                            dist = dist * 10 + 320;
                        } else if(sprite.state == 0) {
                        }
                    }
                    // Facing 0 only accepts units above the hero, 1 below, 2 to the left and 3 to
                    // the right. Ties keep the earlier unit.
                    if((w > dist) && (hero.parent.getPosY() > sprite.parent.getPosY())) {
                        w = dist;
                        hitTarget = sprite;
                    }
                }
                break;
            case 1:
                size = L.size();
                for(int i = 0; i < size; i++) {
                    Unit unit = (Unit)L.elementAt(i);
                    if(unit.dirty && unit.hasFlag(16)) {
                        continue;
                    }
                    int dist = Math.abs(hero.parent.getPosX() - unit.parent.getPosX()) << 2;
                    dist += Math.abs(hero.parent.getPosY() - unit.parent.getPosY());
                    if(unit.state == 2) {
                        if(!unit.dirty) {
                            dist *= 3;
                        } else {
                            dist <<= 1;
                        }
                    } else {
                        if(!unit.dirty) {
                            dist = dist * 10 + 320;
                        } else if(unit.state == 0) {
                        }
                    }
                    if((w > dist) && (hero.parent.getPosY() < unit.parent.getPosY())) {
                        w = dist;
                        hitTarget = unit;
                    }
                }
                break;
            case 2:
                size = L.size();
                for(int i = 0; i < size; i++) {
                    Unit unit = (Unit)L.elementAt(i);
                    if(unit.dirty && unit.hasFlag(16)) {
                        continue;
                    }
                    int dist = Math.abs(hero.parent.getPosX() - unit.parent.getPosX());
                    dist += Math.abs(hero.parent.getPosY() - unit.parent.getPosY()) << 2;
                    if(unit.state == 2) {
                        if(!unit.dirty) {
                            dist *= 3;
                        } else {
                            dist <<= 1;
                        }
                    } else {
                        if(!unit.dirty) {
                            dist = dist * 10 + 320;
                        } else if(unit.state == 0) {
                        }
                    }
                    if((w > dist) && (hero.parent.getPosX() > unit.parent.getPosX())) {
                        w = dist;
                        hitTarget = unit;
                    }
                }
                break;
            case 3:
                size = L.size();
                for(int i = 0; i < size; i++) {
                    Unit unit = (Unit)L.elementAt(i);
                    if(unit.dirty && unit.hasFlag(16)) {
                        continue;
                    }
                    int dist = Math.abs(hero.parent.getPosX() - unit.parent.getPosX());
                    dist += Math.abs(hero.parent.getPosY() - unit.parent.getPosY()) << 2;
                    if(unit.state == 2) {
                        if(!unit.dirty) {
                            dist *= 3;
                        } else {
                            dist <<= 1;
                        }
                    } else {
                        if(!unit.dirty) {
                            dist = dist * 10 + 320;
                        } else if(unit.state == 0) {
                        }
                    }
                    if((w > dist) && (hero.parent.getPosX() < unit.parent.getPosX())) {
                        w = dist;
                        hitTarget = unit;
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                size = L.size();
                for(int i = 0; i < size; i++) {
                    Unit sprite = (Unit)L.elementAt(i);
                    if(sprite.dirty && sprite.hasFlag(16)) {
                        continue;
                    }
                    int dist = Math.abs(hero.parent.getPosX() - sprite.parent.getPosX());
                    dist += Math.abs(hero.parent.getPosY() - sprite.parent.getPosY());
                    if(sprite.state == 2) {
                        if(!sprite.dirty) {
                            dist *= 3;
                        } else {
                            dist <<= 1;
                        }
                    } else {
                        if(!sprite.dirty) {
                            dist = dist * 10 + 320;
                        } else if(sprite.state == 0) {
                        }
                    }
                    if(w > dist) {
                        w = dist;
                        hitTarget = sprite;
                    }
                }
                break;
            }
        }
        // With nothing found, the old target is kept, or the hero when there was none.
        if(hitTarget == null) {
            hitTarget = oldTarget == null ? hero : oldTarget;
        }
        // A non-dirty old target is only replaced when the new one is strictly closer by the
        // weighted distance, so an equal choice keeps it. A dirty old target is never replaced
        // here.
        if(oldTarget != null && oldTarget != hero) {
            if(!oldTarget.dirty) {
                int m = 4;
                int n = 4;
                if(hero.parent.direction == 2 || hero.parent.direction == 3){
                    m = 1;
                }
                if(hero.parent.direction == 0 || hero.parent.direction == 1){
                    n = 1;
                }
                int oldDist = m * Math.abs(hero.parent.getPosX() - oldTarget.parent.getPosX()) + n * Math.abs(hero.parent.getPosY() - oldTarget.parent.getPosY());
                int newDist = m * Math.abs(hero.parent.getPosX() - hitTarget.parent.getPosX()) + n * Math.abs(hero.parent.getPosY() - hitTarget.parent.getPosY());
                if(oldDist > newDist) {
                    setTarget(hitTarget, true);
                }
            }
        } else {
            // With no previous target, or the hero as target, the choice is applied directly.
            setTarget(hitTarget, true);
        }
        if(currentTarget != oldTarget) {
            return true;
        }
        return false;
    }
    
    public static GameObject findById(long id) {
        for(int i = 0; i < sprites.size(); i++) {
            GameObject object = (GameObject)sprites.elementAt(i);
            if(id == object.lastTime) {
                return object;
            }
        }
        return null;
    }
    
    public static void paintRadar(Graphics g) {
        int radius = 64;
        int margin = GameCanvas.screenWidth - radius;
        int tx;
        int ty;
        // The extra pixel keeps the right and bottom edge inside the clip.
        g.setClip(margin, 0, radius + 1, radius + 1);
        // Centres the map, scaled by 1/16, in the 64-pixel box. Example: width 640 gives 40, so
        // the offset is (64 - 40) >> 1 = 12.
        tx = (radius - (GameMain.currentMap.width >> 4) >> 1);
        ty = (radius - (GameMain.currentMap.height >> 4) >> 1);
        if(GameMain.currentMap.chatImage != null)
            g.drawImage(GameMain.currentMap.chatImage, margin - 1, 1, 20);
        Image imageSmall = ImageManager.getInstance().getImage(ImageManager.SMALL_IMAGE, 0, 0);
        int tX = 0;
        int tY = 0;
        int count = getCount();
        for(int i = 0; i < count; i++) {
            GameObject o = (GameObject)SpriteRegistry.getSprite(i);
            if(o.parent != null) {
                tX = tx + ((o.parent.posX + o.parent.offsetX) >> 4);
                tY = ty + ((o.parent.posY + o.parent.offsetY) >> 4);
                // Dots on or beyond the box edge are not drawn.
                if((tX <= 0) || (tY <= 0) || (tX >= radius) || (tY >= radius))
                    continue;
            } else {
                // A sprite without a parent has no place on the map.
                continue;
            }
            // Non-dirty state-2 units and dirty units not in state 1 use different 5x5 cells of
            // the small image.
            if(o.state == 2 && !o.dirty) {
                ImageRenderer.drawRegion(g, imageSmall, 10, 0, 5, 5, 0, margin + tX, tY, 3);
            }
            if(o.dirty && (o.state != 1)) {
                ImageRenderer.drawRegion(g, imageSmall, 0, 0, 5, 5, 0, margin + tX, tY, 3);
            }
        }
        // draw party
        for(int i = 0; i < 4; i++) {
            Unit u = Hero.updatePath().party[i];
            // Party members appear only when they share the hero's frame.
            if( (u != null) && (u.parent != null) && (u.frame == Hero.updatePath().frame)) {
                tX = tx + (((u.parent.posX + u.parent.offsetX) >> 4));
                tY = ty + (((u.parent.posY + u.parent.offsetY) >> 4));
                ImageRenderer.drawRegion(g, imageSmall, 5, 0, 5, 5, 0, margin + tX, tY, 3);
            }
        }
        if(Hero.getRenderer() != null) {
            tX = tx + ((Hero.getRenderer().posX + Hero.getRenderer().offsetX) >> 4);
            tY = ty + ((Hero.getRenderer().posY + Hero.getRenderer().offsetY) >> 4);
        }
        int frame = 0;
        if (Hero.updatePath().parent == null) {
            return;
        }
        // Direction 3 and the rest keep frame 0.
        switch (Hero.updatePath().parent.direction % 4) {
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
        ImageRenderer.drawRegion(g, imageSmall, 7, 5, 8, 7, frame, margin + tX, tY, 3);
        // 绘制其他标记
        if (GameCanvas.instance.markers != null) {
            // x/y/type
            int l = GameCanvas.instance.markers.length;
            for (int i = 0; i < l; i++) {
                tX = (GameCanvas.instance.markers[i][0] << 4) >> 4;
                tX += margin + tx;
                tY = (GameCanvas.instance.markers[i][1] << 4) >> 4;
                tY += ty;
                FontRenderer shadow = FontRenderer.getInstance();
                switch (GameCanvas.instance.markers[i][2]) {
                case 1: // grey !
                    // The mark is centred on the point by half its width and drawn 12 pixels above
                    // it.
                    shadow.drawString(g, "!", tX - (shadow.charWidth('!') >> 1), tY - 12, 2, 0xFF808080, 0xFF000000);
                    break;
                case 2: // yellow !
                    shadow.drawString(g, "!", tX - (shadow.charWidth('!') >> 1), tY - 12, 2, 0xFFFFFF00, 0xFF000000);
                    break;
                case 3: // grey ?
                    shadow.drawString(g, "?", tX - (shadow.charWidth('?') >> 1), tY - 12, 2, 0xFF808080, 0xFF000000);
                    break;
                case 4: // yellow ?
                    shadow.drawString(g, "?", tX - (shadow.charWidth('?') >> 1), tY - 12, 2, 0xFFFFFF00, 0xFF000000);
                    break;
                }
            }
        }
        // draw spawn points
        short[][] sp = GameMain.markerData;
        if (sp != null) {
            for (int i = 0; i < sp.length; i++) {
                tX = (sp[i][0] << 4) >> 4;
                tX += margin + tx;
                tY = (sp[i][1] << 4) >> 4;
                tY +=ty;
                ImageRenderer.drawRegion(g, imageSmall, 0, 5, 7, 7, 0, tX, tY, 3);
            }
        }
        // The full-screen clip is restored before the border, which lies partly outside the radar
        // clip.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(Theme.style == 0 ? 0xa5fcff : 0xd03898);
        g.drawRoundRect(margin - 1, 0, radius, radius+1, 3, 3);
    }

    /**
     * Indexes at or past the end give null. A negative index still throws from Vector.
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
     * always hides it. When GameObject.nextId is 2, other units' state-4 monsters are hidden.
     * Other non-hero units are hidden unless they are in state 1, are party members, are in state
     * 2 or are dirty.
     */
    public static void updateAll() {
        Enumeration e = sprites.elements();
        while(e.hasMoreElements()) {
            GameObject u = (GameObject)e.nextElement();
            u.update();
            if((u.getParentWidth() < 0) || (u.getParentWidth() > GameCanvas.screenWidth) ||
            (u.getParentHeight() < 0) || (u.getParentHeight() > GameCanvas.screenHeight)) {
                u.visible = false;
            } else if(u.state == 4) {
                if((GameObject.nextId == 2) && (((PetSprite)u).owner != Hero.updatePath())) {
                    u.visible = false;
                } else {
                    u.visible = true;
                }
            } else if(u.lastTime != Hero.instance.lastTime) {
                if(GameObject.nextId == 2){
                    if(u.state != 1) {
                        if(Hero.instance.findMember(u.lastTime) != null
                        || (u.state == 2)
                        || u.dirty) {
                            u.visible = true;
                        } else {
                            u.visible = false;
                        }
                    } else {
                        u.visible = true;
                    }
                } else if(GameObject.nextId != 2){
                    u.visible = true;
                } else {
                    u.visible = true;
                }
            } else if(u.lastTime == Hero.instance.lastTime) {
                u.visible = true;
            }
        }
        // A missing, hidden or out-of-range target falls back to the hero without a redraw.
        if((currentTarget == null) || !currentTarget.isVisible() || !isInRange(currentTarget, targetRange)) {
            setTarget(Hero.updatePath(), false);
        }
    }
}
