/*
 * Holds one label string; neither constructor sets it, so it starts as null.
 */
package info.selmevia.calendar;

public class LabelHolder {
    public String label;

    public LabelHolder() {
    }

    public LabelHolder(final int defLabelId) {
    }
}
