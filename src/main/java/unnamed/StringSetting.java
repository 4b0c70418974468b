/*
 * Holds a mutable text setting, and label returns exactly the stored string, including null.
 */
package unnamed;

public final class StringSetting extends Labelled {
    private String text;

    public StringSetting(String s) {
        text = null;
        text = s;
    }

    public final void setText(String s) {
        text = s;
    }

    public final String getText() {
        return text;
    }

    public final String label() {
        return text;
    }
}
