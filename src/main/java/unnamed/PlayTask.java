/*
 * Saves the codec's pending data into the fashion record chosen by keyIndex, then clears pending.
 */
package unnamed;

final class PlayTask implements Runnable {
    PlayTask(ProtocolCodec codec) {
        super();
    }

    public final void run() {
        GameResources
                .saveRecord(ProtocolCodec.pending, GameCanvas.fashionRecords[ProtocolCodec.keyIndex]);
        ProtocolCodec.pending = null;
    }
}
