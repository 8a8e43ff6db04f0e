package info.selmevia.calendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class CalendarFormatter {
    // Sets one calendar field to the given value, then formats the resulting time
    public static String formatYearMonth(Calendar calendar, int field, int value,
            SimpleDateFormat sdf) {
        calendar.set(field, value);
        return sdf.format(calendar.getTime());
    }
}
