/*
 * Loads one account's event colours from the provider's Colors table, filtered by account name and
 * type and sorted by key text. loadColors returns the colours and rebuilds colorMap from colour to
 * numeric key, so colorMap is only meaningful after a call.
 */
package info.selmevia.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.SparseIntArray;

/** The event colours an account offers (CalendarContract.Colors) and the key of each colour. */
public class CalendarColorHelper {
    /** Colour to colour key, filled by loadColors. */
    public SparseIntArray colorMap;

    public CalendarColorHelper() {
    }

    /** The account's event colours in key order, or null when it has none. */
    public int[] loadColors(ContentResolver resolver, Context context, String accountName, String accountType) {
        // Replaced first, so an empty or failed load leaves an empty map, not the previous
        // account's entries.
        colorMap = new SparseIntArray();
        Cursor cursor = null;
        try {
            cursor = resolver.query(CalendarContract.Colors.CONTENT_URI,
                    new String[]{CalendarContract.Colors.COLOR, CalendarContract.Colors.COLOR_KEY},
                    CalendarContract.Colors.ACCOUNT_NAME + "=? AND " + CalendarContract.Colors.ACCOUNT_TYPE + "=? AND "
                            + CalendarContract.Colors.COLOR_TYPE + "=?",
                    new String[]{accountName, accountType, String.valueOf(CalendarContract.Colors.TYPE_EVENT)},
                    CalendarContract.Colors.COLOR_KEY + " ASC");
            if (cursor == null || cursor.getCount() == 0) {
                // No cursor or no rows yields null, not an empty array.
                return null;
            }
            int[] colors = new int[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                colors[i++] = cursor.getInt(0);
                try {
                    colorMap.put(cursor.getInt(0), Integer.parseInt(cursor.getString(1)));
                } catch (NumberFormatException e) {
                    // A non-numeric key falls back to the 1-based row position, because i has
                    // already been incremented: a third row keyed "a" maps to 3.
                    colorMap.put(cursor.getInt(0), i);
                }
            }
            return colors;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields null, and colorMap may keep the rows read before it.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
