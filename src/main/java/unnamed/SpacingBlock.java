package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpacingBlock extends Widget {
    private int extraHeight;

    public SpacingBlock(Widget widget) {
        extraHeight = 0;
        parent = widget;
    }

    /**
     * Starts a new line at the parent's minimum width, skipping the current range, one separator
     * and extraHeight extra pixels.
     */
    public final TextMetrics layoutContent(Graphics g, TextMetrics textmetrics) {
        textmetrics.offsetX = parent.innerX;
        if (extraHeight == 0) {
            textmetrics.rangeStart += textmetrics.rangeLength + 1;
        } else {
            textmetrics.rangeStart += textmetrics.rangeLength + 1 + extraHeight;
        }
        textmetrics.rangeLength = 0;
        return textmetrics;
    }

    public final void loadAttributes(TagReader tagreader) {
        String s = null;
        if ((s = tagreader.getAttributeValue(null, "h")) != null) {
            // A non-numeric "h" value throws NumberFormatException.
            extraHeight = Integer.parseInt(s);
        }
        skipUntilTag(tagreader, "br");
    }
}
