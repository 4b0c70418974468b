/*
 * Maps int keys to values through a fixed 119-bucket chained hash table, and keeps the keys in
 * keyOrder from least to most recently used. Once size passes capacity, put unlinks keyOrder[0]
 * from its chain before adding the new key. get moves a found key to the end of the order, and
 * containsKey only scans the first size slots of that order.
 */
package unnamed;

public final class LruCache {

    private int capacity;
    private int size = 0;
    private CacheEntry[] buckets = new CacheEntry[119];
    private int[] keyOrder;

    public LruCache(int maxEntries) {
        this.capacity = Math.abs(maxEntries);
        keyOrder = new int[maxEntries];
    }

    public final void setCapacity(int maxEntries) {
        this.capacity = Math.abs(maxEntries);
        clear();
        keyOrder = new int[this.capacity];
    }

    public final boolean containsKey(int key) {
      for (int z=0;z<size;z++) {
        if (keyOrder[z]==key) {
          return true;
        }
      }
      return false;
    }    

    public final void put(int key, Object value) {
      // Math.abs is needed because % keeps the sign of a negative key, e.g. -5 % 119 is -5, giving
      // bucket 5.
      int tableIdx = Math.abs(key % buckets.length);
      CacheEntry entry = buckets[tableIdx];
      while (entry != null) {
        if (entry.key == key) {
          entry.value = value;
          return;
        }
        entry = entry.next;
      }
      size++;
      // Example with capacity 2 holding keys 1 and 2: putting 3 makes size 3, evicts 1, copies one
      // slot left to give [2], then writes 3 at index 1.
      if (size > capacity) {
        // evict the least recently used key
        int evictKey = keyOrder[0];
        int evictIdx = Math.abs(evictKey % buckets.length);
        CacheEntry cur = buckets[evictIdx];
        CacheEntry prv = null;
        while (cur != null) {
          if (cur.key == evictKey) {
            if (prv != null) {
              prv.next = cur.next;
            } else {
              buckets[evictIdx] = cur.next;
            }
            size--;
            System.arraycopy(keyOrder, 1, keyOrder, 0, size - 1);
            cur.value = null;
            break;
          }
          prv = cur;
          cur = cur.next;
        }
      }
      keyOrder[size - 1] = key;
      CacheEntry old = buckets[tableIdx];
      buckets[tableIdx] = new CacheEntry(this, value, key);
      buckets[tableIdx].next = old;
    }

    public final Object get(int key) {
      int tableIdx = Math.abs(key % buckets.length);
      CacheEntry entry = buckets[tableIdx];
      while (entry != null) {
        if (entry.key == key) {
          // Searches from the newest end; e.g. with order [4,7,9], get(7) finds pos 1, shifts 9
          // left and appends 7, giving [4,9,7].
          int pos = -1;
          int g=size-1;
          while (g>=0) {
            if (keyOrder[g] == key) {
              pos = g;
              break;
            }
            g--;
          }
          System.arraycopy(keyOrder, pos + 1, keyOrder, pos, size - 1 - pos);
          keyOrder[size - 1] = key;
          return entry.value;
        }
        entry = entry.next;
      }
      return null;
    }

    public final void clear() {
        // keyOrder is left as is; its stale slots are ignored because every scan stops at size.
        for (int i = buckets.length; --i >= 0;) {
          buckets[i] = null;
        }
        size = 0;
    }
}
