// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only the members this program calls.
package com.nokia.mid.ui;

public interface DirectGraphics {

  /** Sets the colour, alpha in the top byte, for the drawing calls that follow. */
  void setARGBColor(int argb);
}
