package unnamed;

final class DataChunk {
	int size;
	boolean isRaw;
	byte[] payload;

	public DataChunk(PacketLink link) {
	}

	public DataChunk(PacketLink link, int size, boolean isRaw, byte[] payload, int timestamp) {
		this.size = size;
		this.isRaw = isRaw;
		this.payload = payload;
	}
}
