package info.selmevia.calendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class CalendarUtils
{
    /**
     * Returns the text formatted before the change, then changes the calendar in place.
     */
    public static String formatAndSet(Calendar calendar, SimpleDateFormat dateFormat, int field, int value)
    {
        String output = dateFormat.format(calendar.getTime());
        calendar.set(field, value);
        return output;
    }

    // ===== core =====

    // ===== settings =====

    // ===== almanac =====

    // ===== events =====

    // ===== notes =====

    // ===== widgets =====

    // ===== weather =====

    // ===== services =====
}
