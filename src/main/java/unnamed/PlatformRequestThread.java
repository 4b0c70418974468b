package unnamed;

final class PlatformRequestThread extends Thread {
  
   private final String url;
   private final BaseCanvas midlet;

   PlatformRequestThread(BaseCanvas mid, String str) {
    midlet = mid;
    url=str;
  }

  /**
   * Runs the platform request off the caller's thread. Failures are only printed.
   */
  public final void run() {
    try {
      midlet.midlet.platformRequest(url);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
