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

    /**
     * Lunar and almanac details: type 1 marks a lunar month's first day, dayCode is the lunar date
     * as yyyymmdd, lunarDay and lunarMonth its parts, day the solar day of month.
     */
    public int type;
    public int dayCode;
    public int lunarDay;
    public int lunarMonth;
    public int day;
    public String extraInfo = "";
    public String altTitle = "";
    public String dayText = "";
    public String festivalText = "";
    public String holidayText = "";
    public String lunarText = "";
    public String monthText = "";
    public String monthName = "";

    public LabeledRecord() {
        title = "";
        subtitle = "";
        year = 0;
        month = 0;
        note = "";
        tag = "";
    }
}
