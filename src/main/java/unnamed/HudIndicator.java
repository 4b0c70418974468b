/*
 * Draws an on-map marker whose label blinks, positioned from its parent's screen coordinates.
 * update advances a byte timer from -108 to 126 and wraps; drawHighlight shows the label while the
 * hero stands on its tile or the timer is at or below -98, and resetBlink restarts it from -128
 * for a longer visible spell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HudIndicator extends GameObject {
    int textColor;
    private byte blinkTimer;

    public HudIndicator() {
        this.textColor = -1;
        this.blinkTimer = -108;
        kind = 1;
    }

    public final void drawHighlight(final Graphics graphics) {
        final Hero instance = Hero.getOrCreate();
        // After resetBlink the label shows for 31 updates (-128 to -98); in the normal cycle only
        // the 11 updates from -108 to -98 show it.
        if ((tileY == instance.tileY && tileX == instance.tileX) || this.blinkTimer + 128 <= 30) {

            Widget.drawAlignedText(graphics, label, parent.getScreenX() + 8, parent.getBottomY() - 40, 2, this.textColor, -16777216, 17);
        }
    }

    public final void drawSprite(final Graphics graphics) {
        GameCanvas.pictureRenderer.drawFrame(graphics, index, parent.getScreenX() - 8, parent.getBottomY() - 8, 0, 0);
        // Frames 264 and 265 are drawn with random offsets each call, so they jitter from frame to
        // frame.
        GameCanvas.pictureRenderer.drawFrame(graphics, 264, parent.getScreenX() - 8 + GameResources.randomNonNegative(10), parent.getBottomY() - 10 + GameResources.randomNonNegative(5), 0, 0);
        GameCanvas.pictureRenderer.drawFrame(graphics, 265, parent.getScreenX() - 8 + GameResources.randomNonNegative(10), parent.getBottomY() - 12 + GameResources.randomNonNegative(5), 0, 0);
    }

    @Override
    public final void update() {
        // The wrap at 127 happens before the byte could overflow; isBlinkActive is false for that
        // wrap and for 21 updates after resetBlink.
        if (++this.blinkTimer == 127) {
            this.blinkTimer = -108;
        }
    }

    public final void resetBlink() {
        this.blinkTimer = -128;
    }

    public final boolean isBlinkActive() {
        return this.blinkTimer > -108;
    }
}
