package unnamed;

public final class SpriteList {
    private Sprite[] items = new Sprite[16];
    private int count;
    public int modCount;

    public final void add(Sprite block) {
        if(items.length <= count) {
            SpriteList list;
            // Capacity grows to 9/8 of the old size plus 16, so 16 becomes 34.
            Sprite[] grown = new Sprite[(9 * (list = this).items.length >> 3) + 16];
            System.arraycopy(list.items, 0, grown, 0, list.count);
            list.items = grown;
        }

        items[count] = block;
        count++;
    }

    /**
     * Removes from the end. The freed slot is cleared and null is returned when the list is empty.
     */
    public final Sprite pop() {
        if(count == 0)
            return null;
        else {
            Sprite block = items[count - 1];
            items[count - 1] = null;
            count--;
            return block;
        }
    }

    public final int size() {
        return count;
    }

    /**
     * i is not checked against count. Slots at or past count hold null.
     */
    public final Sprite get(int i) {
        return items[i];
    }

    /** 清空列表 */
    public final void clear() {
        for(int i = 0; i < count; i++)
            items[i] = null;

        count = 0;
        // clear also resets modCount.
        modCount = 0;
    }

    /**
     * Removes the first element equal to block, where null matches the first null slot. Later
     * items shift left one place. Returns false when nothing matched.
     */
    public final boolean remove(Object block) {
        int i = 0;
        Object block2;
        SpriteList list;
        label:
        {
            if((block2 = block) == null) {
                for(int i2 = 0; i2 < (list = this).count; i2++) {
                    if(list.items[i2] == null) {
                        i = i2;
                        break label;
                    }
                }
            } else {
                for(int i2 = 0; i2 < (list = this).count; i2++) {
                    if(block2.equals(list.items[i2])) {
                        i = i2;
                        break label;
                    }
                }
            }

            i = -1;
        }

        int i2 = i;
        if(i >= 0) {
            int i4;
            if((i4 = (list = this).count - i2 - 1) > 0)
                System.arraycopy(list.items, i2 + 1, list.items, i2, i4);

            list.count--;
            list.items[list.count] = null;
            return true;
        } else {
            return false;
        }
    }
}
