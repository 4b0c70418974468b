package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for drawable objects. The update and draw hooks do nothing here, so a subclass overrides
 * only the ones it needs.
 */
public class GameObject implements Indexed {
    public static byte nextId;
    public boolean visible = true;
    public short index = -1;
    public byte state;
    public short tileX;
    public short tileY;
    public boolean dirty;
    public byte[] flagsA;
    public byte[] flagsB;
    public boolean enabled = true;
    public EntitySprite parent;
    public String label;
    public long lastTime;
    public int elapsed;

    public GameObject() {
        super();
        flagsA = new byte[]{0, 0, 0, 0, 0, 0, 0};
        flagsB = new byte[]{0, 0, 0, 0, 0, 0, 0};
    }

    public void update() {
    }

    public void drawSprite(Graphics g) {
    }

    public void drawHighlight(Graphics g) {
    }

    public void drawOverlay(Graphics g) {
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Gives 0 when there is no parent. getValue and getParentHeight follow the same rule.
     */
    public int getParentWidth() {
        return this.parent == null ? 0 : this.parent.getScreenX();
    }

    public final int getValue() {
        return this.parent == null ? 0 : this.parent.getPosY();
    }

    public int getParentHeight() {
        return this.parent == null ? 0 : this.parent.getBottomY();
    }
}
