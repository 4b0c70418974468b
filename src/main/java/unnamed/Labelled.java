/*
 * Abstract base whose subclasses each provide a text label.
 */
package unnamed;

public abstract class Labelled {

    abstract String label();
}
