/*
 * Draws numbered frames from one of two sources: a grid image read from a resource path and cut
 * into fixed-size cells, or an ImageManager slot whose frames are cropped or fetched by slot kind.
 * Each constructor sets up only its own source, so paint takes one branch; the grid branch needs
 * columns above zero.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageStrip
{
    /**
     * Set only by the path constructor; null for slot-backed strips.
     */
    private Image image;
    public short frameWidth = 0;
    public short frameHeight = 0;
    private byte columns = 0;
    /**
     * -1 marks a strip with no ImageManager slot.
     */
    private int imageId = -1;

    /**
     * Frames start at 46 by 18 and are clamped to the image size. columns is how many frames fit
     * across.
     */
    public ImageStrip(String path, int width, int height)
    {
        frameWidth = 46;
        frameHeight = 18;
        image = loadImage(path);

        if (frameWidth > image.getWidth()) {
            frameWidth = (short) image.getWidth();
        }
        if (frameHeight > image.getHeight()) {
            frameHeight = (short) image.getHeight();
        }
        // Example: a 140-pixel-wide image with 46-pixel frames gives 3 columns; the leftover
        // pixels are never drawn.
        columns = (byte) (image.getWidth() / frameWidth);
    }

    /**
     * Builds a sprite drawn from an image of the ImageManager.
     * @param imageId
     */
    public ImageStrip(int imageId)
    {
        this.imageId = imageId;
        frameWidth = (short) ImageManager.getInstance().getSampleWidth();
        frameHeight = (short) ImageManager.getInstance().getSampleWidth();

    }

    /**
     * Frames are row-major: with 3 columns, source 7 is column 1, row 2.
     */
    public final void paint(Graphics graphics, int x, int y, int frame, int transform, int mode)
    {

        if (image != null) {

            // Frames are offset by whole cells, so source 7 with 3 columns crops from (46, 36).
            ImageRenderer.drawRegion(graphics, image, frameWidth * (frame % columns), //x
                frameHeight * (frame / columns), //y,
                frameWidth, frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (imageId != -1)
        {
	// Negative sources are remapped above 127, so -1 becomes 128.
	if(frame < 0) frame = 0x7F - frame;
            // Skill icons are 8 by 8 cells, 8 per row, so source 11 crops at (24, 8).
            if (imageId == ImageManager.SKILL_IMAGE) {
                Image bmp = ImageManager.getInstance().getImageRegion(imageId, 0, 8 * (frame % 8), 8 * (frame >> 3), 8, 8, mode);
                graphics.drawImage(bmp, x, y, Graphics.TOP | Graphics.LEFT);
            } else if (imageId == ImageManager.UI_IMAGE) {
                // UI icons go through drawIcon with the remapped frame and the transform, which
                // the other slot kinds ignore.
                ImageManager.getInstance().drawIcon(graphics, imageId, frame, x, y, transform, 0, Graphics.TOP | Graphics.LEFT);
            } else
            {     
                 Image bmp;
                 // IMG_9 cells are 5 by 7 and lie in a single row.
                 if (imageId == ImageManager.IMG_9)
                  bmp = ImageManager.getInstance().getImageRegion(imageId, 0, 5 * frame, 0, 5, 7, mode);
                 else
                    bmp = ImageManager.getInstance().getImage(imageId,frame, mode);
                
                  graphics.drawImage(bmp, x, y , Graphics.TOP | Graphics.LEFT);
            }

        }

    }

    /**
     * Returns null if the resource cannot be read.
     */
    private static Image loadImage(String path)
  {
    Image image = null;
    try {
      // GameResources.openResource supplies the stream; an IOException leaves image null.
      image = Image.createImage(GameResources.openResource(path));
    }
    catch (IOException e) {
        e.printStackTrace();
    }
    return image;
  }
}
