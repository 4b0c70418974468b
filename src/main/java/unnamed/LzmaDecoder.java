/*
 * Decodes an LZMA stream from an InputStream to an OutputStream. setProperties must run first: it
 * reads the five-byte header into the literal-context, literal-position and position-bit counts
 * and the dictionary size. From these it sizes the literal coders, both length decoders and
 * posMask, and allocates the circular window. decode then resets every probability array. Each
 * pass of its loop uses the range decoder and the current state to choose a literal, a new match
 * or a repeat of one of four remembered distances, and writes the bytes into the window, which
 * flush passes on to the output stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LzmaDecoder {
        private OutputBuffer window;
        private RangeDecoder rangeDecoder;
        /**
         * Indexed by (state << 4) + posState: 12 states times 16 position states gives 192
         * entries, and isRep0Long uses the same layout. The isRep, isRepG0, isRepG1 and isRepG2
         * arrays hold one probability per state.
         */
        private short[] isMatch;
        private short[] isRep;
        private short[] isRepG0;
        private short[] isRepG1;
        private short[] isRepG2;
        private short[] isRep0Long;
        /**
         * One 6-bit tree per length class, picked in decode by len - 2 capped at 3, so lengths 2,
         * 3, 4 and 5-or-more each keep their own slot statistics.
         */
        private BitTreeDecoder[] posSlotDecoders;
        /**
         * Probabilities for the reverse-coded low bits of distances whose slot is 4 to 13; each
         * slot's bits start at offset rep0 - posSlot - 1.
         */
        private short[] posDecoders;
        private BitTreeDecoder alignDecoder;
        private MatchLengthDecoder lenDecoder;
        private MatchLengthDecoder repLenDecoder;
        private AnimationSet literalDecoder;
        /**
         * -1 means no dictionary size has been applied yet, so the first setProperties call always
         * sizes the window. Until then maxDistance is also -1, which makes every match fail the
         * distance check in decode.
         */
        private int lastDictSize;
        private int maxDistance;
        private int posMask;

        public LzmaDecoder() {
                this.window = new OutputBuffer();
                this.rangeDecoder = new RangeDecoder();
                this.isMatch = new short[192];
                this.isRep = new short[12];
                this.isRepG0 = new short[12];
                this.isRepG1 = new short[12];
                this.isRepG2 = new short[12];
                this.isRep0Long = new short[192];
                this.posSlotDecoders = new BitTreeDecoder[4];
                this.posDecoders = new short[114];
                this.alignDecoder = new BitTreeDecoder(4);
                this.lenDecoder = new MatchLengthDecoder(this);
                this.repLenDecoder = new MatchLengthDecoder(this);
                this.literalDecoder = new AnimationSet(this);

                this.lastDictSize = -1;
                this.maxDistance = -1;

                int i;
                for (i = 0; i < 4; ++i) {
                        this.posSlotDecoders[i] = new BitTreeDecoder(6);
                }
        }

        /**
         * An outSize below zero means the size is unknown, and only the end marker (a decoded
         * distance of -1) stops the loop. Returns false on a distance that reaches past the output
         * so far or past the dictionary, or on any other negative distance. Returns true after
         * flushing and closing both ends.
         */
        public final boolean decode(InputStream in, OutputStream out, long outSize) throws IOException {
                this.rangeDecoder.init(in);
                // attach the output stream and rewind the window
                this.window.close();
                this.window.stream = out;
                this.window.streamPos = 0;
                this.window.pos = 0;

                // Every table is reset here rather than in setProperties, so each call decodes
                // independently of statistics left by a previous call.
                RangeDecoder.initProbs(this.isMatch);
                RangeDecoder.initProbs(this.isRep0Long);
                RangeDecoder.initProbs(this.isRep);
                RangeDecoder.initProbs(this.isRepG0);
                RangeDecoder.initProbs(this.isRepG1);
                RangeDecoder.initProbs(this.isRepG2);
                RangeDecoder.initProbs(this.posDecoders);

                int i;
                // Shift binds looser than +, so this is 1 << (lc + lp): lc 3 and lp 0 give 8
                // literal coders.
                int numStates = 1 << this.literalDecoder.numPrevBits + this.literalDecoder.numPosBits;
                for (i = 0; i < numStates; ++i) {
                        RangeDecoder.initProbs(this.literalDecoder.coders[i].probs);
                }

                for (i = 0; i < 4; ++i) {
                        RangeDecoder.initProbs(this.posSlotDecoders[i].probs);
                }

                this.lenDecoder.init();
                this.repLenDecoder.init();
                RangeDecoder.initProbs(this.alignDecoder.probs);
                this.rangeDecoder.initCode();

                // A state below 7 means the previous symbol was a literal, and 7 or more means a
                // match or repeat. rep0 to rep3 are the four most recent distances, each one less
                // than the real backward offset.
                int state = 0;
                int rep0 = 0;
                int rep1 = 0;
                int rep2 = 0;
                int rep3 = 0;
                long nowPos64 = 0L;

                byte prevByte = 0;

                int symbol;
                while (outSize < 0L || nowPos64 < outSize) {
                        // posMask keeps the low pb bits of the position, so with pb 2 posState
                        // cycles through 0 to 3.
                        int posState = (int) nowPos64 & this.posMask;
                        if (this.rangeDecoder.decodeBit(this.isMatch, (state << 4) + posState) == 0) {
                                // The coder is chosen by the low lp bits of the position and the
                                // top lc bits of the previous byte; >>> applies after the
                                // subtraction. With lc 3, lp 0 and previous byte 0xA5 the index is
                                // 0xA5 >>> 5 = 5.
                                Palette decoder = this.literalDecoder.coders[(((int) nowPos64 & this.literalDecoder.literalPosMask) << this.literalDecoder.numPrevBits)
                                                + ((prevByte & 255) >>> 8 - this.literalDecoder.numPrevBits)];
                                if (state >= 7) {
                                        // literal coded against the byte at distance rep0
                                        byte matchByte = this.window.getByteAt(rep0);

                                        // Each bit is coded with the probability at 0x100 +
                                        // literal when the match byte's bit is 0, or at 0x200 +
                                        // literal when it is 1. After the first decoded bit that
                                        // differs from the match byte, the remaining bits use the
                                        // plain entries below 256.
                                        int literal = 1;
                                        while (true) {
                                                int matchBit = matchByte >> 7 & 1;
                                                matchByte <<= 1;
                                                symbol = this.rangeDecoder.decodeBit(decoder.probs, ((matchBit + 1) << 8) + literal);
                                                literal = literal << 1 | symbol;
                                                if (matchBit != symbol) {
                                                        while (literal < 256) {
                                                                literal = literal << 1 | this.rangeDecoder.decodeBit(decoder.probs, literal);
                                                        }
                                                        break;
                                                }

                                                if (literal >= 256) {
                                                        break;
                                                }
                                        }

                                        prevByte = (byte) literal;
                                } else {
                                        // literal starts at 1 and gains one bit per decodeBit, so
                                        // eight bits leave it in 256..511. The (byte) cast drops
                                        // the leading 1, so 0x141 becomes 0x41.
                                        int literal = 1;
                                        while ((literal = literal << 1 | this.rangeDecoder.decodeBit(decoder.probs, literal)) < 256) {
                                        }
                                        prevByte = (byte) literal;
                                }

                                this.window.buffer[this.window.pos++] = prevByte;
                                // The window is circular: once pos reaches windowSize, the
                                // buffered bytes go to flush before any more are written.
                                if (this.window.pos >= this.window.windowSize) {
                                        this.window.flush();
                                }
                                // After a literal, states 0 to 3 go to 0, 4 to 9 drop by 3, and 10
                                // or 11 drop by 6; states 7 and 10 both become 4.
                                state = state < 4 ? 0 : (state < 10 ? state - 3 : state - 6);
                                ++nowPos64;
                                continue;
                        }

                        int len;
                        int numDirectBits;
                        // A repeat reuses one of the four remembered distances instead of decoding
                        // a new one.
                        if (this.rangeDecoder.decodeBit(this.isRep, state) == 1) {
                                len = 0;
                                if (this.rangeDecoder.decodeBit(this.isRepG0, state) == 0) {
                                        // isRep0Long 0 is a short repeat: one byte copied from
                                        // distance rep0 with no length decoded. Setting len to 1
                                        // here makes the len == 0 branch below skip the length
                                        // decoder.
                                        if (this.rangeDecoder.decodeBit(this.isRep0Long, (state << 4) + posState) == 0) {
                                                state = state < 7 ? 9 : 11;
                                                len = 1;
                                        }
                                } else {
                                        int distance;
                                        // Using rep1, rep2 or rep3 moves it to the front and
                                        // shifts the newer ones back: with reps a, b, c, d,
                                        // choosing rep2 gives c, a, b, d. rep3 is rewritten only
                                        // when rep3 itself is chosen.
                                        if (this.rangeDecoder.decodeBit(this.isRepG1, state) == 0) {
                                                distance = rep1;
                                        } else {
                                                if (this.rangeDecoder.decodeBit(this.isRepG2, state) == 0) {
                                                        distance = rep2;
                                                } else {
                                                        distance = rep3;
                                                        rep3 = rep2;
                                                }

                                                rep2 = rep1;
                                        }

                                        rep1 = rep0;
                                        rep0 = distance;
                                }

                                if (len == 0) {
                                        len = this.repLenDecoder.decode(this.rangeDecoder, posState) + 2;
                                        state = state < 7 ? 8 : 11;
                                }
                        } else {
                                // A new match pushes the history back and discards the oldest,
                                // rep3.
                                rep3 = rep2;
                                rep2 = rep1;
                                rep1 = rep0;
                                // The length decoder's result is added to 2, so new matches, like
                                // repeats, are at least 2 bytes long.
                                len = 2 + this.lenDecoder.decode(this.rangeDecoder, posState);
                                // State 7 marks a match after a literal state, and 10 marks one
                                // after a match-like state.
                                state = state < 7 ? 7 : 10;
                                int posSlot = this.posSlotDecoders[len - 2 < 4 ? len - 2 : 3].decode(this.rangeDecoder);
                                // Slots 0 to 3 are the distance itself. Above that, an implied 1
                                // and the slot's low bit form the top two bits, followed by
                                // numDirectBits = (slot >> 1) - 1 more bits. Slot 9 gives 3 bits
                                // and base (2 | 1) << 3 = 24, so distances 24 to 31.
                                if (posSlot >= 4) {
                                        symbol = numDirectBits = (posSlot >> 1) - 1;
                                        rep0 = (2 | posSlot & 1) << numDirectBits;
                                        // Below slot 14, all low bits are probability-coded and
                                        // read least significant first. For slot 9 the
                                        // probabilities start at 24 - 9 - 1 = 14 in posDecoders.
                                        if (posSlot < 14) {
                                                // reverse bit-tree decode over posDecoders
                                                int base = rep0 - posSlot - 1;
                                                int m = 1;
                                                int reverseSymbol = 0;
                                                for (int bitIndex = 0; bitIndex < symbol; bitIndex++) {
                                                        int bit = this.rangeDecoder.decodeBit(this.posDecoders, base + m);
                                                        m = (m << 1) + bit;
                                                        reverseSymbol |= bit << bitIndex;
                                                }
                                                rep0 += reverseSymbol;
                                        } else {
                                                // From slot 14 up, the middle bits are plain direct
                                                // bits shifted past the 4 low bits, which come least
                                                // significant first from alignDecoder. Slot 14 has 6
                                                // bits on base 2 << 6 = 128: 2 direct bits at shift
                                                // 4 and 4 align bits give 128 to 191.
                                                rep0 += this.rangeDecoder.decodeDirectBits(symbol - 4) << 4;
                                                // reverse bit-tree decode of the align bits
                                                int m = 1;
                                                int reverseSymbol = 0;
                                                for (int bitIndex = 0; bitIndex < this.alignDecoder.numBitLevels; bitIndex++) {
                                                        int bit = this.rangeDecoder.decodeBit(this.alignDecoder.probs, m);
                                                        m = (m << 1) + bit;
                                                        reverseSymbol |= bit << bitIndex;
                                                }
                                                rep0 += reverseSymbol;
                                                // A distance past the int range shows up negative.
                                                // All ones, -1, is the end marker and leaves the
                                                // loop to flush and return true; any other negative
                                                // value fails.
                                                if (rep0 < 0) {
                                                        if (rep0 == -1) {
                                                                break;
                                                        }

                                                        return false;
                                                }
                                        }
                                } else {
                                        rep0 = posSlot;
                                }
                        }

                        // A match may only reach bytes already produced and within the dictionary.
                        // rep0 is one less than the offset, so rep0 0 needs at least one byte of
                        // output.
                        if (rep0 >= nowPos64 || rep0 >= this.maxDistance) {
                                return false;
                        }

                        // The source starts rep0 + 1 bytes back and wraps through the circular
                        // buffer. Overlapping copies are allowed: rep0 0 with len 5 repeats the
                        // last byte five times.
                        int copyPos = this.window.pos - rep0 - 1;
                        if (copyPos < 0) {
                                copyPos += this.window.windowSize;
                        }
                        for (int remaining = len; remaining != 0; remaining--) {
                                if (copyPos >= this.window.windowSize) {
                                        copyPos = 0;
                                }
                                this.window.buffer[this.window.pos++] = this.window.buffer[copyPos++];
                                if (this.window.pos >= this.window.windowSize) {
                                        this.window.flush();
                                }
                        }
                        nowPos64 += len;
                        // The last byte copied becomes the context for the next literal.
                        // getByteAt(0) uses the same distance convention as getByteAt(rep0).
                        prevByte = this.window.getByteAt(0);
                }

                // Reached when outSize bytes have been produced or the end marker breaks the loop.
                this.window.flush();
                this.window.close();
                this.rangeDecoder.close();
                return true;
        }

        /**
         * props[0] packs (pb * 5 + lp) * 9 + lc: 0x5D = 93 gives lc 3, remainder 10, lp 0 and pb
         * 2. Bytes 1 to 4 hold the dictionary size, least significant first, so 00 00 01 00 gives
         * 65536. Returns false for fewer than 5 bytes, for pb above 4 (props[0] of 225 or more) or
         * for a size with the top bit set.
         */
        public final boolean setProperties(byte[] props) {
                if (props.length < 5) {
                        return false;
                } else {
                        int val = props[0] & 255;
                        int lc = val % 9;
                        int remainder = val / 9;
                        int lp = remainder % 5;
                        int pb = remainder / 5;
                        int dictionarySize = 0;

                        int dictionarySizeCheck;
                        for (dictionarySizeCheck = 0; dictionarySizeCheck < 4; ++dictionarySizeCheck) {
                                dictionarySize += (props[1 + dictionarySizeCheck] & 255) << (dictionarySizeCheck << 3);
                        }
                        boolean valid;

                        if (lc <= 8 && lp <= 4 && pb <= 4) {
                                AnimationSet decoder = this.literalDecoder;
                                // Literal coders are kept when lc and lp match the previous call
                                // and otherwise are rebuilt with 1 << (lc + lp) entries; decode
                                // resets their probabilities either way.
                                if (decoder.coders != null && decoder.numPrevBits == lc && decoder.numPosBits == lp) {
                                        valid = true;
                                } else {
                                        decoder.numPosBits = lp;
                                        decoder.literalPosMask = (1 << decoder.numPosBits) - 1;
                                        decoder.numPrevBits = lc;
                                        int numStates = 1 << decoder.numPrevBits + decoder.numPosBits;
                                        decoder.coders = new Palette[numStates];

                                        for (int i = 0; i < numStates; ++i) {
                                                decoder.coders[i] = new Palette(decoder);
                                        }
                                }

                                int numPosStates = 1 << pb;
                                this.lenDecoder.setNumPosStates(numPosStates);
                                this.repLenDecoder.setNumPosStates(numPosStates);
                                this.posMask = numPosStates - 1;
                                valid = true;
                        } else {
                                valid = false;
                        }

                        // The four-byte sum turns negative when byte 4 is 0x80 or more, and that
                        // size is rejected.
                        dictionarySizeCheck = dictionarySize;
                        if (!valid) {
                                return false;
                        } else if (dictionarySizeCheck < 0L) {
                                return false;
                        } else {
                                // Window setup runs only when the size changes. maxDistance is at
                                // least 1 and the window at least 4096 bytes: size 0 gives
                                // distance 1 and a 4096-byte window, while 65536 gives 65536 for
                                // both. A buffer of the same length is reused.
                                if (this.lastDictSize != dictionarySizeCheck) {
                                        this.lastDictSize = dictionarySizeCheck;
                                        this.maxDistance = Math.max(this.lastDictSize, 1);
                                        int windowSize = Math.max(this.maxDistance, 4096);
                                        if (this.window.buffer == null || this.window.windowSize != windowSize) {
                                                this.window.buffer = new byte[windowSize];
                                        }
                                        this.window.windowSize = windowSize;
                                        this.window.pos = 0;
                                        this.window.streamPos = 0;
                                }

                                return true;
                        }
                }
        }
}
