/*
 * Loads map bytes into the shared field current, trying a second resource when the first cannot be
 * read. finish passes only non-null bytes to GameMain.startLoadThread, so calling load and then
 * finish(current) starts a map load only when one read succeeded.
 */
package unnamed;

/**
 * The effect calls (addEffect, addEffectBetween, removeEffect, refreshEffect, draw, animDefs) are
 * Effects'. The rest is LoaderThread's: it loads map bytes from a resource and starts the map
 * load with them.
 */
abstract class ResourceLoader extends Effects {

    /** Bytes read by the last load(), or null when neither resource could be read. */
    static byte[] current;

    /** Reads resource path, or fallback when path cannot be read, into current. */
    static void load(String path, String fallback) {
        try {
            current = GameResources.readResourceFully(path, null);
        } catch (Exception e) {
            // Any exception from the first read, not only a missing resource, leads to the
            // fallback.
            try {
                current = GameResources.readResourceFully(fallback, null);
            } catch (Exception e2) {
                e2.printStackTrace();
                // Reset so that a double failure never leaves the previous bytes in current.
                current = null;
            }
        }
    }

    /** Starts loading the map in data; nothing happens when data is null. */
    static void finish(byte[] data) {
        if (data != null) {
            GameMain.startLoadThread(data);
        }
    }
}
