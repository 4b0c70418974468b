/*
 * Declares storage that writes and reads byte blocks by a short index and reports a channel byte.
 */
package unnamed;

import java.io.IOException;

public interface BlockStore {
    void writeBlock(short blockIndex, byte[] data) throws IOException;

    byte[] readBlock(short blockIndex) throws IOException;

    byte getChannel();
}
