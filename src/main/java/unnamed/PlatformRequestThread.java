/*
 * When started, passes one URL to the MIDlet's platformRequest on this thread; any exception is
 * only printed.
 */
package unnamed;

final class PlatformRequestThread extends Thread {
  
   private final String url;
   private final BaseCanvas canvas;

   PlatformRequestThread(BaseCanvas canvas, String url) {
    this.canvas = canvas;
    this.url = url;
  }

  public final void run() {
    try {
      canvas.midlet.platformRequest(url);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
