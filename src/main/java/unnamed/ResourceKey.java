package unnamed;

final class ResourceKey {
	TileLayers owner;
	int frameIndex;

	public ResourceKey(TileLayers owner, int frameIndex) {
		this.owner = owner;
		this.frameIndex = frameIndex;
	}

	public final int hashCode() {
		int iHashCode = 1;
		iHashCode = 511 * iHashCode + (owner == null ? 0 : owner.hashCode());
		iHashCode = 511 * iHashCode + frameIndex;
		return iHashCode;
	}

	public final boolean equals(Object obj) {
		if (!(obj instanceof ResourceKey)) {
			return false;
		}
		ResourceKey other = (ResourceKey) obj;
		if (other.frameIndex == frameIndex && other.owner == owner) {
			return true;
		}
		return false;
	}
}
