/*
 * Holds a boolean setting, either given directly or parsed from text, and its label prints it as
 * "true" or "false"; parsing ignores case, and any text other than "true" gives false.
 */
package unnamed;

public final class BooleanSetting extends Labelled {
    private boolean value;

    public BooleanSetting(String s) {
        value = false;
        if (s.toLowerCase().equals("true")) {
            value = true;
        } else {
            value = false;
        }
    }

    public BooleanSetting(boolean flag) {
        value = false;
        value = flag;
    }

    public final boolean booleanValue() {
        return value;
    }

    public final String label() {
        return (new Boolean(value)).toString();
    }
}
