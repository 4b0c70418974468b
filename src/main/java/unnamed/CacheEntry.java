/*
 * Pairs a value with an int key and a next link; equality compares keys only.
 */
package unnamed;

final class CacheEntry
{
	Object value;

	int key;

	CacheEntry next;

	public final boolean equals(Object obj)
	{
		if(((CacheEntry) obj).key == key)
			return true;
		else
			return false;
	}

	public CacheEntry(LruCache cache, Object value, int key)
	{
		this.value = value;
		this.key = key;
	}
}
