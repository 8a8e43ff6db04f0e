/*
 * Carries a label and four int values; both constructors leave them at defaults and ignore the int
 * argument.
 */
package info.selmevia.calendar;

public class ValueBundle {
    public String label;
    public int firstValue;
    public int secondValue;
    public int thirdValue;
    public int fourthValue;

    public ValueBundle() {}

    public ValueBundle(int i) {}
}
