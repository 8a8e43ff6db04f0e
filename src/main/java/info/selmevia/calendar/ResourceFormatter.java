package info.selmevia.calendar;

import android.content.Context;

/**
 * Joins a value and a unit string, e.g. "25" and R.string.degree_unit give "25°".
 */
public class ResourceFormatter {
    public static String format(Context context, int unitResId, CharSequence value) {
        return value + context.getString(unitResId);
    }
}
