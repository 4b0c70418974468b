/*
 * Builds a rectangular multi-dimensional array: every dimension before the last becomes one
 * ArrayType per slot, built from the remaining sizes, and the last dimension holds IntValue(0)
 * cells.
 */
package unnamed;

/** 数组类型 */
public final class ArrayType extends Labelled {

	// 维度
	byte dims = 0;
	// 元素
	Labelled[] elements;

	public ArrayType(int[] sizes) { // 各维长度
        dims = (byte) sizes.length;
		int size = sizes[0];
        if (dims > 1) {
            // Example: sizes {2, 3} gives two child ArrayTypes built from {3}, so there are six
            // IntValue leaves in all.
            int[] descendant = new int[dims - 1];
            System.arraycopy(sizes, 1, descendant, 0, dims - 1);
            elements = new ArrayType[size];

            for (int i = 0; i < elements.length; i++) {
                elements[i] = new ArrayType(descendant);
            }
        } else {
            elements = new Labelled[size];

            for (int i = 0; i < size; i++) {
                elements[i] = new IntValue(0);
            }
        }
	}

	@Override
	public final String label() {
        return "Array[" + (elements == null ? "" : elements.length + "]");
	}
}
