/*
 * Declares the one callback a chase target receives, taking no arguments.
 */
package unnamed;

/**
 * Something a ChaseMover aims at; activate is called once, when every mover has arrived.
 */
public interface Goal {
	void activate();
}
