/*
 * Splits an inbound frame into flag, header and payload, and stores the payload in the matching
 * channel handler through writeBlock. decode copies the body past the flag byte, decompresses it
 * when asked, and reads the header. storeFor runs on every frame, so a renumbering of channels
 * takes effect on the next frame.
 */
package unnamed;

import java.io.IOException;

/**
 * SocketLink's inbound dispatcher, the same steps as PacketLink.handle. Byte 0 is a flag, and 1
 * sends the rest through the LZMA decoder. Then comes a 2-byte big-endian header whose top 2 bits
 * pick the channel and whose low 14 bits give the block id. The rest goes to the handler whose
 * getChannel() is that channel; a frame for no handler is skipped.
 */
final class FrameDecoder {
    FrameDecoder(SocketLink link) {
    }

    final void decode(byte[] frame) throws IOException {
        if (frame == null || frame.length < 1) {
            return;
        }

        byte[] body = new byte[frame.length - 1];
        System.arraycopy(frame, 1, body, 0, body.length);
        // A decompression that returns null is dropped by the length check below.
        if (frame[0] == 1) {
            body = GameMain.unpacker.decompress(body);
        }

        if (body == null || body.length < 2) {
            return;
        }

        // Example: bytes 0x43 0x02 give channel 1 and block id 0x0302 (770).
        short header = (short)((body[0] & 255) << 8 | body[1] & 255);
        byte[] data = new byte[body.length - 2];
        System.arraycopy(body, 2, data, 0, data.length);
        BlockStore store;
        // header is a sign-extended short, so >> 14 can bring in sign bits; & 3 keeps only the
        // channel.
        if ((store = storeFor(header >> 14 & 3)) != null) {
            store.writeBlock((short)(header & 16383), data);
        }
    }

    /**
     * The handler whose getChannel() is this channel (message 268 may renumber them), or null.
     */
    static BlockStore storeFor(int channel) {
        BlockStore[] stores = {ProtocolCodec.getInstance(), MessageHandler.getInstance(), PacketCodec.getInstance(), CodecImpl.getInstance()};
        for (int i = 0; i < stores.length; ++i) {
            if (stores[i].getChannel() == channel) {
                return stores[i];
            }
        }
        return null;
    }
}
