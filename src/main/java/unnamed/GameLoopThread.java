/*
 * Runs a dedicated thread that keeps polling the owning PacketLink for received data, yielding
 * after each poll, until clearThread nulls the stored thread reference; a failed poll prints its
 * trace and resets the owner.
 */
package unnamed;

final class GameLoopThread implements Runnable {
    private volatile Thread thread;
    private final PacketLink owner;

    private GameLoopThread(final PacketLink owner, final byte flags) {
        this.owner = owner;
        // The thread starts inside the constructor, so run can begin before the constructor
        // returns.
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void run() {
        final Thread thread = Thread.currentThread();
        while (thread == this.thread) {
            try {
                PacketLink.pollReceive(this.owner);
                Thread.yield();
            } catch (Exception e) {
                // A failed poll resets the link, which clears thread, so the loop ends.
                e.printStackTrace();
                this.owner.reset();
            }
        }
    }

    GameLoopThread(final PacketLink owner) {
        this(owner, (byte) 0);
    }

    static void clearThread(final GameLoopThread gameLoopThread) {
        gameLoopThread.thread = null;
    }
}
