/*
 * Decodes a match length from 0 to 271 using range-coded bits. The first choice bit picks a 3-bit
 * tree for the current position state, giving 0..7. The second picks another such tree for 8..15,
 * and otherwise one shared 8-bit tree gives 16..271. setNumPosStates must create the trees before
 * init resets their probabilities and decode reads them, and posState must stay below
 * numPosStates.
 */
package unnamed;

import java.io.IOException;

/** 匹配长度解码器 */
final class MatchLengthDecoder {

	private short[] choice;
	private BitTreeDecoder[] lowCoders;
	private BitTreeDecoder[] midCoders;
	private BitTreeDecoder highCoder;
	private int numPosStates;

	MatchLengthDecoder(LzmaDecoder outer) {
		this.choice = new short[2];
		this.lowCoders = new BitTreeDecoder[16];
		this.midCoders = new BitTreeDecoder[16];
		this.highCoder = new BitTreeDecoder(8);
		this.numPosStates = 0;
	}

	public final void setNumPosStates(int count) {
		// The count only grows: a count at or below numPosStates leaves everything as it is.
		while (this.numPosStates < count) {
			this.lowCoders[this.numPosStates] = new BitTreeDecoder(3);
			this.midCoders[this.numPosStates] = new BitTreeDecoder(3);
			++this.numPosStates;
		}
	}

	public final void init() {
		RangeDecoder.initProbs(this.choice);

		for (int i = 0; i < this.numPosStates; ++i) {
			RangeDecoder.initProbs(this.lowCoders[i].probs);
			RangeDecoder.initProbs(this.midCoders[i].probs);
		}

		RangeDecoder.initProbs(this.highCoder.probs);
	}

	public final int decode(RangeDecoder rangeDecoder, int posState) throws IOException {
		int length;
		if (rangeDecoder.decodeBit(this.choice, 0) == 0) {
			length = this.lowCoders[posState].decode(rangeDecoder);
		} else if (rangeDecoder.decodeBit(this.choice, 1) == 0) {
			length = 8 + this.midCoders[posState].decode(rangeDecoder);
		} else {
			length = 8 + (8 + this.highCoder.decode(rangeDecoder));
		}

		return length;
	}
}
