/*
 * Converts between short-id message payloads and game state. writeBlock decodes an incoming
 * payload and applies its fields to GameCanvas, a sprite found by id, the hero or the message log.
 * readBlock serializes current state into the payload for an outgoing id. A single lazily created
 * instance is shared.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CodecImpl implements BlockStore {

	private static CodecImpl instance;

	public static byte channel = 0x03;

	private CodecImpl() {
	}
	
	public static CodecImpl getInstance() {
        if (instance == null)
        	instance = new CodecImpl();
        return instance;
    }

	public final void writeBlock(short id, byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(byteStream);
		// The two leading bytes are read and discarded before the id-specific fields, so data must
		// hold at least two bytes or an EOFException is thrown. An unknown id reads nothing more.
		input.readShort();

		switch(id) {
			case 3328:
				GameCanvas.instance.badgeCount = input.readByte();
				break;
			case 1541:
				Unit unit = (Unit) SpriteRegistry.findById(input.readLong());
				if (unit != null) {
					byte level = input.readByte();
					String flagText = input.readUTF();

					unit.appearance = GameResources.parseByteString(flagText);
					unit.parent.level = level;
					if (unit.kind == 5)
						Hero.instance.stopCasting();
				}
				break;
			case 4608:
				// Java evaluates arguments left to right, so these reads take a byte, a long, two
				// UTF strings and a byte in stream order.
				MessageLog.add(input.readByte(), input.readLong(), input.readUTF(),
						input.readUTF(), false, input.readByte());
				break;
			case 1544:
				Hero.showArrow = input.readBoolean();
				break;
			case 1542:
				Hero.instance.setCooldownFlag(input.readByte(), input
						.readBoolean());
				break;
		}
		
		input.close();
		byteStream.close();
	}
	
	public final byte[] readBlock(short id) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(byteStream);

		switch (id) {
			case 1560:
				output.writeLong(Hero.targetId);
				break;
			case 1561:
				output.writeByte(Hero.potionType);
				break;
			case 4608:
				output.writeByte(GameCanvas.instance.chatChannel);
				output.writeUTF(GameCanvas.instance.chatMessage);
				break;
			case 4609:
				output.writeLong(GameCanvas.instance.chatNumber);
				output.writeUTF(GameCanvas.instance.chatMessage);
				break;
			case 4610:
				// Writes settings[4] through settings[9], which is six bytes.
				for (int i = 4; i < 10; i++)
					output.writeByte(GameCanvas.instance.settings[i]);
				break;
		}
		
		// DataOutputStream writes straight through without buffering, so byteStream already holds
		// every field. An unmatched id yields an empty array.
		byte[] bytes = byteStream.toByteArray();
		output.close();
		byteStream.close();
		return bytes;
	}
	
	public final byte getChannel() {
		return channel;
	}
}
