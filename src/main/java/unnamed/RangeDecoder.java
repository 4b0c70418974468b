/*
 * Decodes an adaptive binary range-coded stream in the LZMA style. init loads the first 1024-byte
 * block, then initCode reads five code bytes, and decodeBit and decodeDirectBits must follow in
 * that order. Probabilities use 11 bits (out of 2048) and adapt by 1/32 per bit. Both decode
 * methods renormalise when range's top byte empties.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class RangeDecoder {
    private InputStream input;
    private byte buffer[];
    private int bufferPos = 0;
    /**
     * Both counters are static, so they follow the most recent init across all instances.
     */
    private static int totalRead;
    private static int totalSize;
    private int range;
    private int code;

    public final void init(InputStream in) throws IOException {
        input = in;
        buffer = new byte[1024];
        totalRead = 0;
        totalSize = in.available();
        readFully(in, buffer);
    }

    /**
     * Clamps the last block to the bytes that remain. With 2500 bytes in total it reads 1024, 1024
     * and then 452, leaving older bytes in the rest of the buffer.
     */
    private static void readFully(InputStream in, byte buf[]) throws IOException {
        int off = 0;
        int len = buf.length;
        totalRead += len;
        if (totalRead > totalSize) {
            len = totalSize - (totalRead - buf.length);
        }
        while (len - off != 0) {
            int n = in.read(buf, off, len - off);
            off += n;
        }
    }

    private int readByte() throws IOException {
        if (bufferPos >= buffer.length) {
            readFully(input, buffer);
            bufferPos = 0;
        }

        return buffer[bufferPos++] & 0xff;
    }

    public final void close() {
        input = null;
    }

    public final void initCode() throws IOException {
        code = 0;
        // -1 sets range to 0xFFFFFFFF. After five bytes only the last four remain in code.
        range = -1;
        for (int i = 0; i < 5; i++) {
            code = (code << 8) | readByte();
        }
    }

    public final int decodeDirectBits(int numBits) throws IOException {
        int result = 0;
        for (int i = numBits; i != 0; i--) {
            range >>>= 1;
            int t = code - range >>> 31;
            code -= range & t - 1;
            result = result << 1 | 1 - t;
            if ((range & 0xff000000) == 0) {
                code = code << 8 | readByte();
                range <<= 8;
            }
        }
        return result;
    }

    /**
     * Comparing after XOR with 0x80000000 treats code and bound as unsigned. Bit 0 moves the
     * probability up toward 2048 and bit 1 moves it down.
     */
    public final int decodeBit(short probs[], int index) throws IOException {
        short prob = probs[index];
        int bound = (range >>> 11) * prob;
        if ((code ^ 0x80000000) < (bound ^ 0x80000000)) {
            range = bound;
            probs[index] = (short) (prob + (2048 - prob >>> 5));
            if ((range & 0xff000000) == 0) {
                code = code << 8 | readByte();
                range <<= 8;
            }
            return 0;
        } else {
            range -= bound;
            code -= bound;
            probs[index] = (short) (prob - (prob >>> 5));
            if ((range & 0xff000000) == 0) {
                code = code << 8 | readByte();
                range <<= 8;
            }
            return 1;
        }
    }


    /**
     * Sets every probability to 1024, half of 2048, so each bit starts out equally likely.
     */
    public static void initProbs(short probs[]) {
        for (int i = 0; i < probs.length; i++) {
            probs[i] = 1024;
        }

    }

}
