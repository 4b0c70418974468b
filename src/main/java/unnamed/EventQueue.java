package unnamed;

import java.util.Vector;

/**
 * Vector of DataChunk kept in ascending order of sequence, which is compared with the owner's
 * sequence.
 */
final class EventQueue extends Vector {
    private int lastTime;
    private int elapsed;
    private final PacketLink owner;

    public EventQueue(PacketLink link, String typeName) {
        super();
        this.owner = link;
    }

    /**
     * Returns the front chunk once it is due, or null. It also queues an ACK (sendControl with
     * the ack type) after more than 2000 ms. Stale chunks are dropped and the check repeats.
     * Odd-sequence chunks are due at sequence - 1, even-sequence ones at the sequence itself.
     */
    private DataChunk pollDue(int currentTime) {
        DataChunk front;
        while(true) {
            this.elapsed = currentTime - this.lastTime;
            if(this.elapsed > 2000) {
                PacketLink.sendControl(this.owner, PacketLink.getAckType());
                this.lastTime = currentTime;
            }

            if(this.size() == 0) {
                return null;
            }

            if((front = (DataChunk)this.elementAt(0)) == null) {
                break;
            }

            // A front chunk ahead of the sequence means a gap, so nothing is returned yet.
            if(front.sequence > PacketLink.getSequence(this.owner)) {
                PacketLink.onTick(this.owner, currentTime);
                return null;
            }

            if(!front.evenSequence) {
                if(front.sequence == PacketLink.getSequence(this.owner) - 1) {
                    this.removeElementAt(0);
                    return front;
                }
                else if(front.sequence < PacketLink.getSequence(this.owner) - 1) {
                    this.removeElementAt(0);
                    continue;
                }
            }
            else {
                if(front.sequence == PacketLink.getSequence(this.owner)) {
                    // An even-sequence chunk, once delivered, resets pending and calls nextSequence
                    // with 2.
                    PacketLink.resetPending(this.owner);
                    PacketLink.nextSequence(this.owner, 2);
                    this.removeElementAt(0);
                    return front;
                }

                if(front.sequence < PacketLink.getSequence(this.owner)) {
                    this.removeElementAt(0);
                    continue;
                }
            }

            return null;
        }

        return null;
    }

    static DataChunk pollDueFor(EventQueue q, int nowMs) {
        return q.pollDue(nowMs);
    }

    /**
     * Inserts after the last chunk whose sequence is <= the new one, so equal numbers keep their
     * arrival order. In an empty queue, or when the new chunk is the smallest, it goes to index 0.
     */
    static void insertSorted(EventQueue queue, DataChunk chunk) {
        int count = queue.size();
        int insertion = 0;
        int index = count - 1;

        while(index >= 0) {
            if(((DataChunk)queue.elementAt(index)).sequence <= chunk.sequence) {
                insertion = index + 1;
                break;
            }

            --index;
        }

        queue.insertElementAt(chunk, insertion);
    }

    /**
     * Removes every chunk with sequence <= threshold. i advances only when nothing was removed,
     * because a removal shifts the later elements down.
     */
    static void removeUpTo(EventQueue queue, int threshold) {
        int i = 0;

        while(i < queue.size()) {
            if(((DataChunk)queue.elementAt(i)).sequence <= threshold) {
                queue.removeElementAt(i);
            }
            else {
                ++i;
            }
        }
    }

    /**
     * Returns the first chunk with this sequence, or null.
     */
    static DataChunk findAt(EventQueue queue, int pos) {
        int i = 0;

        for(; i < queue.size(); ++i) {
            DataChunk x;
            if((x = (DataChunk)queue.elementAt(i)).sequence == pos) {
                return x;
            }
        }

        return null;
    }
}
