/*
 * A plain holder for one shared Hashtable, filled and read directly by other code.
 */
package unnamed;

import java.util.Hashtable;

/**
 * The skill table (1796): skill name to ElementDef.
 */
public final class ItemTable {
	public Hashtable entries = new Hashtable();
}
