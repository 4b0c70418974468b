/*
 * A map column run that TileMap interleaves with objects when sorting draw order; getValue returns
 * the sort key, the run's bottom y.
 */
package unnamed;

import java.util.Vector;

/**
 * One vertical run of occupied cells in a map column (x, y in pixels, y being the run's bottom
 * edge). TileMap sorts chunks with the game objects by that bottom edge, and occupants holds the
 * cells of the run that an object behind it shares, packed as column | row << 16.
 */
final class Chunk implements Indexed {
    int x;
    int y;
    int rows;
    Vector occupants = new Vector();

    Chunk(TileMap map) {
    }

    public int getValue() {
        return y;
    }
}
