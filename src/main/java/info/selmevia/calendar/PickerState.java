/*
 * Holds a mutable count starting at 0 and a flag starting false.
 */
package info.selmevia.calendar;

public class PickerState {
	public int count = 0;
	public boolean enabled = false;
}
