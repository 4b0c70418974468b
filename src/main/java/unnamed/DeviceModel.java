/*
 * Supplies a device model string: getModel picks one of three fixed names at random on its first
 * call and caches it, so every later call returns the same name.
 */
package unnamed;

import java.util.Random;

public final class DeviceModel {
    private static String[] models;
    private static String cachedModel;

    // Picks one model name at random on first use and keeps it.
    public static String getModel() {
        if (cachedModel == null) {
            Random random = new Random();
            // Clearing the sign bit keeps the remainder non-negative, so the index is 0, 1 or 2.
            int randomValue = random.nextInt() & Integer.MAX_VALUE;
            cachedModel = models[randomValue % models.length];
        }

        return cachedModel;
    }

    static {
        String[] array = new String[3];
        array[0] = "Nokia7610";
        array[1] = "NokiaN73";
        array[2] = "Nokia6120c";
        models = array;
        cachedModel = null;
    }
}
