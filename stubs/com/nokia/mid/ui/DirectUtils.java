// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only the members this program calls. MIDP Graphics has no alpha colour; on
// MicroEmulator's AWT graphics the colour keeps its alpha for the fills that follow.
package com.nokia.mid.ui;

import java.awt.Color;
import javax.microedition.lcdui.Graphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectUtils {

  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void setARGBColor(int argb) {
        // Other Graphics lose the alpha here, which Nokia's DirectGraphics keeps.
        g.setColor(argb & 0xFFFFFF);
        if (g instanceof J2SEDisplayGraphics) {
          ((J2SEDisplayGraphics) g).getGraphics().setColor(new Color(argb, true));
        }
      }
    };
  }
}
