/*
 * Decodes incoming messages by id in writeBlock and encodes the reply for an id in readBlock.
 * writeBlock updates game-wide state for map entry, world-map data, effects, portals, tint and
 * saved records. Both methods work on in-memory streams, and an incoming payload starts with a
 * short that is skipped. Records pass through DataStore: writeBlock for 0x0206 submits a record,
 * and readBlock for 0x0206 writes out DataStore.submitted.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  Singleton that parses incoming 0x02xx messages and builds the outgoing ones.
 */
public final class MessageHandler implements BlockStore
{
	/**
	 * Record store owned by the single instance; writeBlock saves to it, loads from it and updates
	 * it.
	 */
	private DataStore data;
	public static boolean enabled;
	public static byte channel = 1;
	
	// Singleton
	private static MessageHandler instance;

	private MessageHandler()
	{
		super();
		data = new DataStore();
	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static MessageHandler getInstance()
	{
		if (instance == null)
		{
			instance = new MessageHandler();
		}
		return instance;
	}

	public static boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public final void writeBlock(short id, byte[] data)
		throws IOException
	{
		ByteArrayInputStream input = new ByteArrayInputStream(data);
		DataInputStream stream = new DataInputStream(input);
		// skip the leading message id
		stream.readShort();
		switch (id)
		{
			case 0x0201:
			{
				GameMain.currentMapId = stream.readInt();
				GameMain.mapName = stream.readUTF();
				short x = stream.readShort();
				short y = stream.readShort();
				// Sets the home tile. When the hero is attached, its parent is moved there at its
				// current size, and the hero's tile is the parent position divided by 16, so a
				// position of 320 gives tile 20. Last and current tile are then equal.
				Hero.getOrCreate().homeX = x;
				Hero.getOrCreate().homeY = y;
				if (Hero.getOrCreate().parent != null)
				{
					Hero.getOrCreate().parent.setPlacement(x, y,
						Hero.getOrCreate().parent.spriteWidth, Hero.getOrCreate().parent.spriteHeight);
					Hero.getOrCreate().setPosition((short) (Hero.getOrCreate().parent.getPosY() >> 4), (short) (Hero.getOrCreate().parent.getPosX() >> 4));
					Hero.getOrCreate().lastTileY = Hero.getOrCreate().tileY;
					Hero.getOrCreate().lastTileX = Hero.getOrCreate().tileX;
				}
				GameCanvas.setState((byte) 3);
				break;
			}
			case 0x0202:
			{
				GameCanvas.setPendingState((byte) 0);
				Hero.pushAway(Hero.getOrCreate());
				break;
			}
			case 0x0203:
			{
				byte type = stream.readByte();
				// The single value byte fills the last three parameters of configure.
				byte value = stream.readByte();
				ParticleEffect.getInstance().
          configure(type, value,
          value, value);
				break;
			}
			case 0x0204:
			{
				GameCanvas.setBusy(false);
				if (stream.readByte() == 1)
				{
					GameMain.previousNode = GameMain.currentNode = 0;
					byte[] position = new byte[2];
					GameMain.titleText = stream.readUTF();
					short count;
					// Each node is read as two position bytes, a label and an id; positions are
					// packed at 2i and 2i+1.
					GameMain.nodePositions = new
						byte[(count = stream.readShort()) << 1];
					GameMain.nodeLabels = new String[count];
					GameMain.nodeIds = new int[count];
					int i = 0;

					while (i < count)
					{
						GameMain.nodePositions[i << 1] = 
              stream.readByte();
						GameMain.nodePositions[(i << 1) + 1] = 
              stream.readByte();
						GameMain.nodeLabels[i] = 
              stream.readUTF();
						GameMain.nodeIds[i] = 
              stream.readInt();
						// The node matching currentMapId becomes current and gives the camera
						// target. With no match, both indices and the target stay 0.
						if (GameMain.currentMapId == GameMain.nodeIds[i])
						{
							GameMain.previousNode = GameMain.currentNode = (byte) i;
							position[0] = GameMain.nodePositions[i << 1];
							position[1] = GameMain.nodePositions[(i << 1) + 1];
						}
						++i;
					}
					// The map block is read in full, then the old map is unloaded before the new
					// one is decompressed, decoded and set.
					byte[] mapData = new byte[stream.readShort()];
					GameResources.readFully(stream, mapData);
					GameMain.unloadCurrentMap();
					GameMain.setCurrentMap(MapLoader.decodeMap(GameMain.unpacker.decompress(mapData), GameMain.canvas), (byte) 1);
					GameMain.canvas.refresh();
					// Centres the camera on the current node at 16 units per position step; node
					// (10, 5) on a 240 by 320 screen scrolls to (40, -80).
					GameMain.scrollCamera((position[0] << 4) - (GameCanvas.screenWidth >> 1), (position[1] << 4) - (GameCanvas.screenHeight >> 1));
					GameCanvas.setState((byte) 7);
					GameCanvas.instance.flushScreen();
				}
				break;
			}
			case 0x0206:
			{
				// Mode 0 saves the received record and submits it, mode 2 submits an empty array,
				// mode 3 submits the record loaded from the given slot, and any other mode submits
				// null.
				byte mode = stream.readByte();
				byte[] record = null;
				switch (mode)
				{
					case 0:
					{
						short length;
						record = new byte[length = stream.readShort()];
						for (int i = 0; i < length; i++)
						{
							record[i] = stream.readByte();
						}
						this.data.save(record);
						break;
					}
					case 2:
						record = new byte[0];
						break;
					case 3:
					{
						byte slot = stream.readByte();
						record = this.data.load(slot);
						break;
					}
					default:
						break;
				}
				DataStore.submit(record);
				break;
			}
			case 0x0207:
				DataStore.status = stream.readByte();
				this.data.update();
				break;
			case 0x0208:
			{
				GameMain.mapName = stream.readUTF();
				byte type = stream.readByte();
				byte value = stream.readByte();
				ParticleEffect.getInstance().configure(type, value, value, value);
				byte count = stream.readByte();
				// Each zone row holds two shorts, then three bytes widened to short, and its name
				// goes in the parallel portalNames array; earlier arrays are replaced.
				GameMain.portalZones = null;
				GameMain.portalZones = new short[count][5];
				GameMain.portalNames = new String[count];
				for (int i = 0; i < count; i++)
				{
					GameMain.portalZones[i][0] = stream.readShort();
					GameMain.portalZones[i][1] = stream.readShort();
					GameMain.portalZones[i][2] = stream.readByte();
					GameMain.portalZones[i][3] = stream.readByte();
					GameMain.portalZones[i][4] = stream.readByte();
					GameMain.portalNames[i] = stream.readUTF();
				}
				break;
			}
			case 0x020B:
			{
				// A zero byte selects the first fixed colour, and any other value selects the
				// second.
				if (stream.readByte() == 0)
				{
					GameMain.mapNameColor = -4318939;
				} else
				{
					GameMain.mapNameColor = -15748305;
				}
				break;
			}
			case 0x020D:
			{
				int tint;
				// The value is the map tint; -1 means none, and the image cache is then cleared only
				// when a tint is on. For a real tint, the cache is kept only when that same tint is on.
				if ((tint = stream.readInt()) == -1)
				{
					if (WorldView.tinted)
					{
						GameMain.currentMap.imageCache.clear();
					}
					GameMain.canvas.setTint(false, 0);
				} else
				{
					if ((!WorldView.tinted) || (WorldView.mapTint != tint))
					{
						GameMain.currentMap.imageCache.clear();
					}
					GameMain.canvas.setTint(true, tint);
				}
				break;
			}
			default:
				break;
		}
	    stream.close();
	    input.close();
	}

	@Override
  public final byte[] readBlock(short id) throws IOException {
		// 0x0201 clears enabled and writes tileY then tileX, each cut to one byte. 0x0206 writes
		// the record DataStore submitted. Other ids give an empty array.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(output);
    switch (id) {
        case 0x0201: {
            enabled = false;
            stream.writeByte(Hero.getOrCreate().tileY);
            stream.writeByte(Hero.getOrCreate().tileX);
            break;
        }
        case 0x0206:
            stream.write(DataStore.submitted);
            break;
        default:
            break;
    }
		// The bytes are taken before closing; closing an in-memory stream does not discard them.
		byte[] bytes = output.toByteArray();
		stream.close();
		output.close();
		return bytes;
	}

	/**
	 * Returns the static channel, which is 1 unless changed.
	 */
	@Override
  public final byte getChannel() {
		return channel;
	}
}
