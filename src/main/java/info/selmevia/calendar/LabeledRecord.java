package info.selmevia.calendar;

import java.io.Serializable;

/**
 * Implements Serializable. All strings start empty, and year and month start at 0.
 */
public class LabeledRecord implements Serializable {
    public String title;
    public String subtitle;
    public int year;
    public int month;
    public String note;
    public String tag;

    public LabeledRecord() {
        title = "";
        subtitle = "";
        year = 0;
        month = 0;
        note = "";
        tag = "";
    }
}
