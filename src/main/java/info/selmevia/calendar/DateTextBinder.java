/*
 * Formats the calendar's moment with the given DateFormat and puts the resulting text into the
 * TextView in one call.
 */
package info.selmevia.calendar;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class DateTextBinder {

    public static void bindDate(
            final Calendar day,
            final java.text.DateFormat sdf,
            final TextView dateText) {
        dateText.setText(sdf.format(day.getTime()));
    }
}
