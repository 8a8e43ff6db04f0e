/*
 * Pairs a label with an int count, starting as an empty string and zero.
 */
package info.selmevia.calendar;

public class LabelCounter {
    public String label;
    public int count;

    public LabelCounter() {
        label = "";
        count = 0;
    }
}
