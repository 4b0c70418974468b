/*
 * Holds one int, parsed from decimal text or given directly, and returns it as its label.
 */
package unnamed;

public final class IntValue extends Labelled {
    private int value;

    public IntValue(String s) {
        value = 0;
        // Integer.parseInt throws NumberFormatException for text that is not a decimal int.
        value = Integer.parseInt(s);
    }

    public IntValue(int value) {
        this.value = 0;
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public final String label() {
        return Integer.toString(value);
    }
}
