/*
 * Keeps sprites in a growable array used both as a list and as a stack. add appends, pop takes
 * from the end, and remove shifts later items down. modCount is public, but clear is the only
 * method here that changes it, resetting it to 0.
 */
package unnamed;

public final class SpriteList {
    private Sprite[] items = new Sprite[16];
    private int count;
    public int modCount;

    public final void add(Sprite sprite) {
        if(items.length <= count) {
            // The new size is nine eighths of the old length plus 16, so 16 slots become 34 and 34
            // become 54.
            Sprite[] grown = new Sprite[(9 * items.length >> 3) + 16];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }

        items[count] = sprite;
        count++;
    }

    public final Sprite pop() {
        if(count == 0)
            return null;
        else {
            Sprite sprite = items[count - 1];
            items[count - 1] = null;
            count--;
            return sprite;
        }
    }

    public final int size() {
        return count;
    }

    /**
     * There is no check against count, so an index past count but inside the capacity returns
     * null.
     */
    public final Sprite get(int i) {
        return items[i];
    }

    /** 清空列表 */
    public final void clear() {
        for(int i = 0; i < count; i++)
            items[i] = null;

        count = 0;
        modCount = 0;
    }

    /**
     * Removes the first element equal to sprite, where null matches the first null slot. Later
     * items shift left one place. Returns false when nothing matched.
     */
    public final boolean remove(Object sprite) {
        int i = 0;
        label:
        {
            if(sprite == null) {
                for(int i2 = 0; i2 < count; i2++) {
                    if(items[i2] == null) {
                        i = i2;
                        break label;
                    }
                }
            } else {
                for(int i2 = 0; i2 < count; i2++) {
                    if(sprite.equals(items[i2])) {
                        i = i2;
                        break label;
                    }
                }
            }

            i = -1;
        }

        if(i >= 0) {
            int tail;
            // tail counts the items after the match; with count 5 and i 1, three items move left.
            if((tail = count - i - 1) > 0)
                System.arraycopy(items, i + 1, items, i, tail);

            count--;
            items[count] = null;
            return true;
        } else {
            return false;
        }
    }
}
