package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StreamLoader extends Unit {
    
    public StreamLoader() {
        state = 0;
    }
    
    /**
     * Fields are read in a fixed order that must match the writer. An IOException leaves the unit
     * partly filled.
     */
    public final void load(DataInputStream stream) {
        try {
            // parent must exist before the reads below write into it.
            parent = new EntitySprite(this);
            lastTime = stream.readLong();
            short placeX = stream.readShort();
            short placeY = stream.readShort();
            dirty = (stream.readByte() == 1);
            facing = stream.readByte();
            spriteId = stream.readShort();
            label = stream.readUTF();
            halfWidth = stream.readByte();
            halfHeight = stream.readByte();
            pathDirection = stream.readByte();
            setFlags(stream.readInt());
            stepSize = stream.readByte();
            parent.level = stream.readByte();
            String flagString = stream.readUTF();
            badge = stream.readByte();
            // Both flag sets come from the same string, each through its own parse call.
            flagsA = GameResources.parseByteString(flagString);
            flagsB = GameResources.parseByteString(flagString);
            parent.spriteWidth = (byte) EntitySprite.measureHeight(0, flagsA);
            parent.spriteHeight = (byte) EntitySprite.measureWidth(0, flagsA);
            SpriteRegistry.addSprite(this);
            parent.setPlacement(placeX, placeY, parent.spriteHeight, parent.spriteWidth);
            targetPixelX = (short) parent.getPosX();
            targetPixelY = (short) parent.getPosY();
            // Tiles are 16 pixels, so pixel x 37 gives tile 2.
            tileX2 = tileX = (short) (parent.getPosX() >> 4);
            tileY2 = tileY = (short) (parent.getPosY() >> 4);
            parent.setState((byte) 0, state);
            setDirection((byte) 1);
            if (GameObject.nextId == 2) {
                visible = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
