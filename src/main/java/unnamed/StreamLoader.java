/*
 * Fills a unit from one binary record: load reads fields in a fixed order, sizes the sprite from
 * the appearance string, registers and places it, then takes target and tile positions from the
 * placed pixel position.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StreamLoader extends Unit {
    
    public StreamLoader() {
        kind = 0;
    }
    
    /**
     * The stream must hold, in order: long, two shorts, four bytes, short... actually: long id,
     * short x and y, byte hostile flag (1 is true), byte facing, short level, UTF label, byte hp
     * and mp, byte path direction, int flags, byte step, byte level, UTF appearance, byte badge.
     * On IOException, fields read so far stay set.
     */
    public final void load(DataInputStream stream) {
        try {
            parent = new EntitySprite(this);
            unitId = stream.readLong();
            short placeX = stream.readShort();
            short placeY = stream.readShort();
            hostile = (stream.readByte() == 1);
            facing = stream.readByte();
            unitLevel = stream.readShort();
            label = stream.readUTF();
            hpPercent = stream.readByte();
            mpPercent = stream.readByte();
            pathDirection = stream.readByte();
            setFlags(stream.readInt());
            stepSize = stream.readByte();
            parent.level = stream.readByte();
            String flagString = stream.readUTF();
            badge = stream.readByte();
            appearance = GameResources.parseByteString(flagString);
            savedAppearance = GameResources.parseByteString(flagString);
            // The size must be measured before setPlacement, which uses it.
            parent.spriteHeight = (byte) EntitySprite.measureHeight(0, appearance);
            parent.spriteWidth = (byte) EntitySprite.measureWidth(0, appearance);
            SpriteRegistry.addSprite(this);
            parent.setPlacement(placeX, placeY, parent.spriteWidth, parent.spriteHeight);
            targetPixelX = (short) parent.getPosX();
            targetPixelY = (short) parent.getPosY();
            // Tiles are 16 pixels, so pixel x 100 gives tile 6.
            destTileX = tileX = (short) (parent.getPosX() >> 4);
            destTileY = tileY = (short) (parent.getPosY() >> 4);
            parent.setState((byte) 0, kind);
            setDirection((byte) 1);
            if (GameObject.displayFilter == 2) {
                visible = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
