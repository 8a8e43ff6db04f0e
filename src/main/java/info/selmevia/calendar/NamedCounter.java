/*
 * Pairs a label with an int count, initialised to an empty string and zero.
 */
package info.selmevia.calendar;

public class NamedCounter {
    public String label;
    public int count;

    public NamedCounter() {
        label = "";
        count = 0;
    }
}
