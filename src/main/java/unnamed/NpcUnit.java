/*
 * Reads an NPC record from a stream, registers the unit, sizes its sprite from its look and places
 * it at the foot point. It then copies that position into the target and tile fields and starts
 * the idle state. Drawing the highlight adds any speech lines, stacked above the sprite.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An NPC, monster or gather node (kind 2; spawn types 2 and 5 of 1024).
 */
public final class NpcUnit extends Unit {
	/**
	 * The last speech (1034), one line per entry, shown above the name.
	 */
	public String[] wrappedText;
	/**
	 * Alternative looks; 1048 picks one as index.
	 */
	public short[] altLooks;

	public NpcUnit() {
		kind = 2;
	}

	/**
	 * Record: long id, short x, short y (foot point in pixels), byte hostile, UTF name, short look
	 * index, byte stepSize, byte HP%, short level, byte gather seconds, byte n, n x short
	 * alternative looks.
	 */
	public final void load(DataInputStream stream) {
		try {
			// A new sprite is made on every load, replacing any earlier parent.
			parent = new EntitySprite(this);
			unitId = stream.readLong();
			short placeX = stream.readShort();
			short placeY = stream.readShort();
			hostile = stream.readByte() == 1;
			label = stream.readUTF();
			index = stream.readShort();
			stepSize = stream.readByte();
			hpPercent = stream.readByte();
			unitLevel = stream.readShort();
			castSeconds = stream.readByte();
			// The count byte sets the array size; a count of zero gives an empty array and skips
			// the loop.
			altLooks = new short[stream.readByte()];
			for (int i = 0; i < altLooks.length; i++) {
				altLooks[i] = stream.readShort();
			}
			SpriteRegistry.addSprite(this);
			// refresh runs before setPlacement because placement takes the spriteWidth that
			// refresh has just set.
			refresh();
			parent.setPlacement(placeX, placeY, parent.spriteWidth, parent.spriteHeight);
			// The target starts equal to the placed position.
			targetPixelX = (short) parent.getPosX();
			targetPixelY = (short) parent.getPosY();
			destTileX = tileX = (short) (parent.getPosY() >> 4);
			destTileY = tileY = (short) (parent.getPosX() >> 4);
			parent.setState(parent.idleState, kind);
			setDirection((byte) 1);
		} catch (IOException e) {
			// A failed read is only printed; the unit keeps the fields read before the failure.
			e.printStackTrace();
		}
	}

	/**
	 * Takes the box size from index, after a change of look.
	 */
	public final void refresh() {
		parent.spriteWidth = PetSprite.measureLook(this);
	}

	public final void drawHighlight(Graphics g) {
		super.drawHighlight(g);
		if (wrappedText != null) {
			// The text block ends one line above the point getBottomY() − offsetY − 13. With
			// lineHeight 12 and two lines, it starts 36 pixels above that point.
			int y = parent.getBottomY() - parent.offsetY - 13 - TextMetrics.lineHeight * (wrappedText.length + 1);
			for (int i = 0; i < wrappedText.length; i++) {
				Widget.drawAlignedText(g, wrappedText[i], parent.getScreenX(), y + i * TextMetrics.lineHeight, 2, -1, -1073741824, 17);
			}
		}
	}
}
