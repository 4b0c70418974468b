/*
 * Keeps a background thread, started by the constructor, flushing the owning SocketLink until
 * stopped; a failing pass prints its exception and resets the link, and looping continues.
 */
package unnamed;

/**
 * SocketLink's writer: calls sendPending about every 100 ms until stopLoop clears worker. Each pass
 * writes the queued packets and, every 20 seconds, queues the ping that the next pass writes.
 */
final class Heartbeat implements Runnable {
    /**
     * Volatile so the loop sees the null written by stopLoop.
     */
    private volatile Thread worker;
    private final SocketLink owner;

    Heartbeat(SocketLink link) {
        super();
        this.owner = link;
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void stopLoop() {
        this.worker = null;
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();

        // Comparing identity ends the loop within one 100 ms wait after stopLoop clears worker.
        while (currentThread == this.worker) {
            try {
                SocketLink.sendPending(this.owner);
                synchronized (this) {
                    this.wait(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.owner.reset();
            }
        }
    }
}
