/*
 * Averages RGB colours without carries spilling between channels.
 */
package unnamed;

final class ColorUtil {

    /** Even mix of two RGB colours, channel by channel; alpha is dropped. */
    static int blend(int color, int other) {
        return ((color & 0xFEFEFE) >> 1) + ((other & 0xFEFEFE) >> 1);
    }
}
