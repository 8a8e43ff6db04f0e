/*
 * Groups three strings that each start empty rather than null.
 */
package info.selmevia.calendar;

public class LabeledStrings {
    public String name;
    public String value;
    public String description;

    public LabeledStrings() {
        name = "";
        value = "";
        description = "";
    }
}
