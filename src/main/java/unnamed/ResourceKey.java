/*
 * Key that pairs a TileLayers reference with an int. equals compares the image by identity, and
 * hashCode mixes its hash with the key.
 */
package unnamed;

final class ResourceKey {
	TileLayers image;
	int cacheKey;

	public ResourceKey(TileLayers image, int cacheKey) {
		this.image = image;
		this.cacheKey = cacheKey;
	}

	public final int hashCode() {
		int iHashCode = 1;
		// For example, a null image with cacheKey 7 gives 511 * 1 = 511, then 511 * 511 + 7 =
		// 261128.
		iHashCode = 511 * iHashCode + (image == null ? 0 : image.hashCode());
		iHashCode = 511 * iHashCode + cacheKey;
		return iHashCode;
	}

	public final boolean equals(Object obj) {
		if (!(obj instanceof ResourceKey)) {
			return false;
		}
		ResourceKey other = (ResourceKey) obj;
		if (other.cacheKey == cacheKey && other.image == image) {
			return true;
		}
		return false;
	}
}
