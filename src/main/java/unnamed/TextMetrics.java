/*
 * Caches font metrics in statics, filled from FontRenderer when the class first loads, and gives
 * each instance a test of its visible span against a range. initMetrics also re-lays out the
 * current page, whose sizes depend on these values.
 */
package unnamed;

public final class TextMetrics {

  public short offsetX = 0;

  public short rangeStart = 0;
  public short rangeLength = 0;
  public short visibleTop = 0;
  public short visibleHeight = 0;

  static public byte cjkCharWidth = 12;

  static public byte lineHeight = 12;

  ImageRenderer renderer = null;

  /**
   * The range end is inclusive, so range 10..20 and view 20..30 count as overlapping.
   */
  public final boolean overlapsRange() {
    return this.visibleTop <= this.rangeStart + this.rangeLength
        && this.rangeStart < this.visibleTop + this.visibleHeight;
  }
  
  public static void initMetrics() {
    TextMetrics.cjkCharWidth = (byte) FontRenderer.getInstance().charWidth('中'); 
    TextMetrics.lineHeight = (byte)FontRenderer.getInstance().getHeight();
    if (GameCanvas.currentPage != null) {
      GameCanvas.currentPage.layout(GameCanvas.currentPage.left, GameCanvas.currentPage.top);
    }
  }

  public static int measureText(final String s) {
    return FontRenderer.getInstance().stringWidth(s);
  }

  public static int measureChar(final char c) {
    return FontRenderer.getInstance().charWidth(c);
  }

  static {
    TextMetrics.initMetrics();
  }
}
