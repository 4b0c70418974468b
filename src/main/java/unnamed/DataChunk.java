/*
 * Holds one received payload with its sequence number and an even-sequence flag. The link and type
 * arguments are not kept.
 */
package unnamed;

final class DataChunk {
	int sequence;
	boolean evenSequence;
	byte[] payload;

	public DataChunk(PacketLink link) {
	}

	public DataChunk(PacketLink link, int sequence, boolean evenSequence, byte[] payload, int type) {
		this.sequence = sequence;
		this.evenSequence = evenSequence;
		this.payload = payload;
	}
}
