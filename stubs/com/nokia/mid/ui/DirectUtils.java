// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only the members this program calls. MIDP Graphics has no alpha colour, so the
// colour is set without its alpha byte.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
      }
    };
  }
}
