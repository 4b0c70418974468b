/*
 * Holds one displayable object's state: tile position, flags, a label, a unit id and two
 * seven-byte appearance arrays, with empty update and draw hooks for subclasses to override. Its
 * screen position and vertical values come from the parent sprite it is attached to.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameObject implements Indexed {
    public static byte displayFilter;
    public boolean visible = true;
    public short index = -1;
    public byte kind;
    public short tileX;
    public short tileY;
    public boolean hostile;
    public byte[] appearance;
    public byte[] savedAppearance;
    public boolean enabled = true;
    public EntitySprite parent;
    public String label;
    public long unitId;
    public int statusFlags;

    public GameObject() {
        super();
        // Both arrays start as seven zero bytes, so indexes 0 to 6 can be read before any
        // appearance is set.
        appearance = new byte[]{0, 0, 0, 0, 0, 0, 0};
        savedAppearance = new byte[]{0, 0, 0, 0, 0, 0, 0};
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
     * Gives 0 when there is no parent. getValue and getBottomY follow the same rule.
     */
    public int getScreenX() {
        return this.parent == null ? 0 : this.parent.getScreenX();
    }

    public final int getValue() {
        // Despite its name, this returns the parent's Y position.
        return this.parent == null ? 0 : this.parent.getPosY();
    }

    public int getBottomY() {
        return this.parent == null ? 0 : this.parent.getBottomY();
    }
}
