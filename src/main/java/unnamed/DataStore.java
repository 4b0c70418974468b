/*
 * Saves, loads and submits server records through RMS and GameCanvas. save appends a record and
 * load reads one by id, and each call opens and closes the store. submit keeps the record in
 * submitted, then asks GameCanvas to send 0x0206, whose body comes from the channel handler's
 * readBlock.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Records that the server keeps on the phone (MessageHandler 0x0206/0x0207), in the record store
 * "datastore". A saved record gets the next slot (record id, from 1); submit sends a record back
 * to the server as 0x0206 on MessageHandler's channel, and status is the server's last answer
 * (0x0207).
 */
final class DataStore {
    static byte status;
    static byte[] submitted;

    final void save(byte[] record) {
        try {
            RecordStore store = RecordStore.openRecordStore("datastore", true);
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (Exception e) {
            // A failed save is only printed; the record is not stored.
            e.printStackTrace();
        }
    }

    /**
     * Returns the record in this slot, or null when there is none.
     */
    final byte[] load(byte slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("datastore", true);
            // slot is a byte, so only record ids up to 127 can be read.
            byte[] record = store.getRecord(slot);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null record sends nothing.
     */
    static void submit(byte[] record) {
        if (record != null) {
            // The record is kept before sending because sendPacket passes no record; the body
            // comes from the handler.
            submitted = record;
            GameCanvas.instance.sendPacket(MessageHandler.channel, (short) 0x0206, null);
        }
    }

    final void update() {
        GameCanvas.instance.refresh(true);
    }
}
