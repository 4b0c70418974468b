/*
 * Frames connection payloads: wrap scrambles every byte with a key taken from sendCounter and puts
 * a scrambled checksum in front, and unwrap reverses this with recvCounter, strips the checksum
 * and resets GameCanvas.connection on a mismatch. Both counters start at the same value and wrap
 * back to it. Keys therefore match only while the receiving side decodes each packet once, in the
 * order the packets were sent.
 */
package unnamed;

import java.io.IOException;

public abstract class PacketWrapper {

    public int sendCounter = 7249722;
    public int recvCounter = 7249722;

    protected int state;

    protected long timestamp;

    public abstract void handle(int milliseconds) throws IOException;
    
    public abstract void onData(byte[] bytes);

    public abstract boolean isConnected();

    public abstract void reset();

    protected boolean ready;

    public int getState() {
        return state;
    }

    /**
     * The caller's array is overwritten with scrambled bytes. The checksum is the sum of the
     * signed plain bytes, reduced modulo 256.
     */
    final byte[] wrap(byte[] bytes) {
        if (bytes == null) return null;

        sendCounter++;
        if (sendCounter == Integer.MAX_VALUE)
            sendCounter = 7249722;

        int sum = 0;

        // per-packet key derived from the send counter
        byte key = (byte)(~(sendCounter % 256));

        // encode the packet and sum its plain bytes
        for (int i = 0, j = bytes.length; i < j; i++) {
            sum += bytes[i];
            bytes[i] = scramble(bytes[i], key);
        }

        byte checksum = (byte)(sum % 256);

        // encoded checksum goes in front of the payload
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 1, bytes.length);
        result[0] = scramble(checksum, key);
        return result;
    }

    /**
     * Needs at least one byte, or the bytes[0] access throws. The array is decoded in place, and
     * the payload is still returned after a mismatch reset.
     */
    final byte[] unwrap(byte[] bytes) {
        if (bytes == null) return null;

        recvCounter++;
        if (recvCounter == Integer.MAX_VALUE)
            recvCounter = 7249722;

        int checksum = 0;

        // per-packet key derived from the receive counter
        byte key = (byte)(~(recvCounter % 256));

        // decode the payload and sum its plain bytes
        int j = bytes.length;
        for (int i = 1; i < j; i++) {
            bytes[i] = unscramble(bytes[i], key);
            checksum += bytes[i];
        }
        bytes[0] = unscramble(bytes[0], key);

        // a checksum mismatch resets the connection
        checksum = (byte)(checksum % 256);
        if (bytes[0] != checksum)
            GameCanvas.connection.reset();

        // the checksum is dropped, so byte 0 of the result is the first payload byte
        byte[] result = new byte[j - 1];
        System.arraycopy(bytes, 1, result, 0, result.length);
        return result;
    }

    /**
     * Inverts scramble under the same key. With key -1, scramble(0) computes 0 - 1 = -1, then ~
     * and the mask give 0, and XOR with mask -1 gives -1. Here -1 ^ -1 = 0, ~ gives 255, and (255
     * + 256 + 1) % 256 returns 0.
     */
    private static byte unscramble(byte value, byte key) {
        int mixed = value ^ ((key << 4) | (key >>> 4));
        mixed = ~mixed;
        return (byte)(((mixed & 0xFF) + 256 - key) % 256);
    }

    private static final byte scramble(byte value, byte key) {
        int mixed = (0xFF & value) + key;
        mixed = ~(mixed % 256) & 0xFF;
        return (byte)(mixed ^ ((key << 4) | (key >>> 4)));
    }    
}
