// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only the members this program calls. FullCanvas is a Canvas shown full screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

  /**
   * addCommand still works here; Nokia's FullCanvas throws IllegalStateException.
   */
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
