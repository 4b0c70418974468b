/*
 * Declares an int accessor for types that expose one value.
 */
package unnamed;

public interface Indexed {
    int getValue();
}
