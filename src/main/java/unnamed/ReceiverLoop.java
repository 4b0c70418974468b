/*
 * Reads frames from a SocketLink on its own thread, which the constructor starts, until stopLoop
 * clears the worker field. A failed read prints its trace, logs a disconnect message and resets
 * the link. The loop keeps reading while the worker field is unchanged.
 */
package unnamed;

final class ReceiverLoop implements Runnable {
   private final SocketLink owner;
   private volatile Thread worker;

   public ReceiverLoop(SocketLink link) {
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

      while(currentThread == this.worker) {
         try {
            SocketLink.readFrame(this.owner);
            Thread.yield();
         } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Receiver 与server的连接已被断开。");
            this.owner.reset();
         }
      }
   }
}
