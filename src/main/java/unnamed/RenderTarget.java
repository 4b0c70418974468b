/*
 * Declares a drawing surface that opens resources by path, copies image regions to the screen and
 * takes a drawing offset.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public interface RenderTarget {
    InputStream openResource(String resPath);

    void drawImageRegion(Image src, int dotX, int dotY, int width, int height, int screenX, int screenY);

    void setOffset(int x, int y);
}
