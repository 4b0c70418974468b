/*
 * Polls a PacketLink from a background thread, which the constructor starts. Each pass calls
 * sendQueued, then waits up to 100 ms on this object. detachWorker clears the worker field, and
 * the loop returns at its next check. An exception prints its trace and resets the link, and
 * polling goes on.
 */
package unnamed;

final class PollingThread implements Runnable {
    private volatile Thread worker;
    private final PacketLink owner;

    private PollingThread(PacketLink link, byte passthrough) {
        super();
        this.owner = link;
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();

        do {
            // Comparing with the worker field lets detachWorker stop the loop without interrupting
            // the thread.
            if(currentThread != this.worker) {
                return;
            }

            try {
                PacketLink.sendQueued(this.owner);
                synchronized(this) {
                    this.wait(100);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                this.owner.reset();
            }
        }
        while(true);
    }

    PollingThread(PacketLink packetLink) {
        this(packetLink, ((byte)0));
    }

    static void detachWorker(PollingThread pollingThread) {
        pollingThread.worker = null;
    }
}
