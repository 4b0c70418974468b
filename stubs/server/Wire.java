/*
 * Stand-in for the game server (not part of the game): the wire format as the client's
 * SocketLink/PacketWrapper/PacketLink.handle implement it, a message builder, and a
 * literal-only LZMA-alone encoder for the map and look bytes the server sends.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class Wire {
    private Wire() {
    }

    /** One server-to-client message: u8 flag 0, u16 header, the header again (skipped by the handlers), fields. */
    static final class Msg extends ByteArrayOutputStream {
        /** Plain bytes without flag or header (a map stream, a look). */
        Msg() {
        }

        Msg(int channel, int id) {
            b(0);
            s(channel << 14 | id);
            s(channel << 14 | id);
        }

        Msg b(int v) { write(v); return this; }
        Msg s(int v) { write(v >> 8); write(v); return this; }
        Msg i(int v) { s(v >> 16); s(v); return this; }
        Msg l(long v) { i((int) (v >> 32)); i((int) v); return this; }
        Msg raw(byte[] a) { write(a, 0, a.length); return this; }

        Msg u(String v) {
            try {
                new DataOutputStream(this).writeUTF(v);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return this;
        }

        /** Text to the end of the message, as 260/271/272 read it. */
        Msg text(String v) {
            try {
                return raw(v.getBytes("UTF-8"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The per-frame counters, both starting at 7249722 and stepped before each frame. */
    static final class Cipher {
        private int sendCounter = 7249722;
        private int recvCounter = 7249722;

        /** Client PacketWrapper.wrap: checksum byte in front, every byte scrambled with the frame key. */
        byte[] wrap(byte[] p) {
            if (++sendCounter == Integer.MAX_VALUE) {
                sendCounter = 7249722;
            }
            byte key = (byte) ~(sendCounter % 256);
            byte[] out = new byte[p.length + 1];
            int sum = 0;
            for (int i = 0; i < p.length; i++) {
                sum += p[i];
                out[i + 1] = scramble(p[i], key);
            }
            out[0] = scramble((byte) (sum % 256), key);
            return out;
        }

        /** Client PacketWrapper.unwrap; returns the payload without its checksum, or null on a mismatch. */
        byte[] unwrap(byte[] f) {
            if (++recvCounter == Integer.MAX_VALUE) {
                recvCounter = 7249722;
            }
            byte key = (byte) ~(recvCounter % 256);
            byte[] p = new byte[f.length - 1];
            int sum = 0;
            for (int i = 1; i < f.length; i++) {
                p[i - 1] = unscramble(f[i], key);
                sum += p[i - 1];
            }
            return unscramble(f[0], key) == (byte) (sum % 256) ? p : null;
        }

        private static byte unscramble(byte value, byte key) {
            int mixed = ~(value ^ ((key << 4) | (key >>> 4)));
            return (byte) (((mixed & 0xFF) + 256 - key) % 256);
        }

        private static byte scramble(byte value, byte key) {
            int mixed = ~(((0xFF & value) + key) % 256) & 0xFF;
            return (byte) (mixed ^ ((key << 4) | (key >>> 4)));
        }
    }

    /** Writes u16 length + wrapped payload. */
    static void writeFrame(OutputStream out, Cipher c, byte[] p) throws IOException {
        byte[] f = c.wrap(p);
        out.write(f.length >> 8);
        out.write(f.length);
        out.write(f);
        out.flush();
    }

    /** Reads one client frame (u16 length, wrapped bytes) and returns its payload, null at a bad checksum. */
    static byte[] readFrame(DataInputStream in, Cipher c) throws IOException {
        int len = in.readUnsignedShort();
        byte[] f = new byte[len == 0 ? 65536 : len];
        in.readFully(f);
        return c.unwrap(f);
    }

    /** LZMA-alone (lc 3, lp 0, pb 2, 4 KiB dictionary, known size) with literals only. */
    static byte[] lzma(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x5D);
        for (int i = 0; i < 4; i++) {
            out.write(i == 1 ? 0x10 : 0);
        }
        for (int i = 0; i < 8; i++) {
            out.write((int) ((long) data.length >>> (8 * i)));
        }
        short[] isMatch = new short[192];
        short[] literal = new short[0x300 << 3];
        java.util.Arrays.fill(isMatch, (short) 1024);
        java.util.Arrays.fill(literal, (short) 1024);
        Range rc = new Range(out);
        int prev = 0;
        for (int pos = 0; pos < data.length; pos++) {
            rc.bit(isMatch, pos & 3, 0);
            int base = 0x300 * ((prev & 0xFF) >>> 5);
            int b = data[pos] & 0xFF;
            int context = 1;
            for (int i = 7; i >= 0; i--) {
                int bit = b >> i & 1;
                rc.bit(literal, base + context, bit);
                context = context << 1 | bit;
            }
            prev = b;
        }
        for (int i = 0; i < 5; i++) {
            rc.shiftLow();
        }
        return out.toByteArray();
    }

    /** The range encoder of the LZMA format. */
    private static final class Range {
        private final ByteArrayOutputStream out;
        private long low;
        private int range = -1;
        private int cacheSize = 1;
        private int cache;

        Range(ByteArrayOutputStream out) {
            this.out = out;
        }

        void bit(short[] probs, int index, int bit) {
            int prob = probs[index];
            int bound = (range >>> 11) * prob;
            if (bit == 0) {
                range = bound;
                probs[index] = (short) (prob + ((2048 - prob) >>> 5));
            } else {
                low += bound & 0xFFFFFFFFL;
                range -= bound;
                probs[index] = (short) (prob - (prob >>> 5));
            }
            if ((range & 0xFF000000) == 0) {
                range <<= 8;
                shiftLow();
            }
        }

        void shiftLow() {
            int high = (int) (low >>> 32);
            if (high != 0 || low < 0xFF000000L) {
                int temp = cache;
                do {
                    out.write(temp + high);
                    temp = 0xFF;
                } while (--cacheSize != 0);
                cache = ((int) low) >>> 24;
            }
            cacheSize++;
            low = (low & 0xFFFFFF) << 8;
        }
    }
}
