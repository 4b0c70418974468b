package unnamed;

final class DataChunk {
	int length;
	boolean compressed;
	byte[] payload;

	public DataChunk(PacketLink link) {
	}

	public DataChunk(PacketLink link, int size, boolean isRaw, byte[] payload, int timestamp) {
		this.length = size;
		this.compressed = isRaw;
		this.payload = payload;
	}
}
