package unnamed;

import java.io.IOException;

/** 位树解码器 */
public final class BitTreeDecoder {

	short[] probs;
	int numBitLevels;

	public BitTreeDecoder(int numBitLevels) {
		this.numBitLevels = numBitLevels;
		this.probs = new short[1 << numBitLevels];
	}

	/**
	 * Reads numBitLevels bits, most significant first, starting at index 1 so probs[0] is unused. With
	 * 3 bits, index ends in 8..15 and 0..7 is returned.
	 */
	public final int decode(RangeDecoder rangeDecoder) throws IOException {
		int index = 1;

		for (int bitsLeft = this.numBitLevels; bitsLeft != 0; --bitsLeft) {
			index = (index << 1) + rangeDecoder.decodeBit(this.probs, index);
		}

		return index - (1 << this.numBitLevels);
	}
}
