/*
 * Holds the frame list of one particle animation, read as unsigned bytes. Drawing picks the
 * current frame from the shared image table, loops with the tick and turns the image by facing
 * when asked.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One particle animation of /pi.dat: an unsigned byte frame count, then one unsigned byte per
 * frame, the index of its image in Effects.images.
 */
final class SpriteFrame {

    /** Draw transform per facing 0..3, turning the frame as EffectManager turns the emitters. */
    private static final int[] TURN = {0, ImageRenderer.TRANS_ROT_2, ImageRenderer.TRANS_ROT_3, ImageRenderer.TRANS_ROT_1};

    private int[] frames;

    final void load(DataInputStream in) throws IOException {
        frames = new int[in.readUnsignedByte()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = in.readUnsignedByte();
        }
    }

    /** Draws frame tick % frame count centred on (x, y), turned by facing when turn is set. */
    final void draw(Graphics g, int x, int y, int tick, boolean turn, int facing) {
        // tick % length loops the animation: with 4 frames, tick 9 shows frame 1.
        Image image = Effects.images[frames[tick % frames.length]];
        // facing & 3 keeps any facing in 0..3, so facing 5 uses TURN[1]; with turn false the image
        // is drawn untransformed.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), turn ? TURN[facing & 3] : 0,
                x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
