/*
 * Returns the fixed label "Obj{null}", because concatenating null yields the text null.
 */
package unnamed;

public final class DebugObject extends Labelled {
    public final String label() {
        return "Obj{" +
                null +
                "}";
    }
}
