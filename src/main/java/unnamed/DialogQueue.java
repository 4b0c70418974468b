/*
 * Wraps a byte array in a stream so MapLoader.decompress can unpack it in one call.
 */
package unnamed;

import java.io.ByteArrayInputStream;

/**
 * Unpacks bytes in the LZMA-alone container (5 property bytes, 8-byte little-endian size, then
 * the stream). Returns null when the data cannot be decoded.
 */
final class DialogQueue {
    final byte[] decompress(byte[] data) {
        return MapLoader.decompress(new ByteArrayInputStream(data));
    }
}
