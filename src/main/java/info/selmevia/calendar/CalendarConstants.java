package info.selmevia.calendar;

import org.json.JSONObject;

import java.util.Calendar;

/**
 * Told when a Taiwan weather download has been stored (AppState.weatherListener), and the
 * lunar-date and solar-term look-ups that the weather screens show under each day. Months are
 * 0-based, as Calendar.MONTH.
 */
public interface CalendarConstants {
    void onTwWeatherUpdated(JSONObject json);

    /** subtitle holds the lunar month and day, e.g. "四月初五". */
    static LabeledRecord getLunarDate(int day, int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        LabeledRecord record = new LabeledRecord();
        record.subtitle = new LunarDate(calendar).getLunarDateText();
        return record;
    }

    /** title holds the solar term that falls on the day, "" when none. */
    static LabeledRecord getSolarTerm(int day, int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        LabeledRecord record = new LabeledRecord();
        record.title = new LunarDate(calendar).getSolarTerm(year, month, day);
        return record;
    }
}
