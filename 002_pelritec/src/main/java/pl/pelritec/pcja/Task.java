/*
 * Declares a unit of work that takes no arguments and returns nothing.
 */
package pl.pelritec.pcja;

public interface Task {
	void run();
}
