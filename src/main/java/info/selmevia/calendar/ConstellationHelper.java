/*
 * Maps a month and day to a name from the constellationArr string array, which must hold at least
 * 12 entries.
 */
package info.selmevia.calendar;

import android.content.Context;

public class ConstellationHelper {
    public static int[] cutoffDays = {20, 18, 20, 20, 20, 21,
            22, 22, 22, 22, 21, 21};

    public static String getConstellation(Context context, int month, int day) {
        String[] constellationArr = context.getResources().getStringArray(R.array.constellationArr);

        // Days up to the month's cutoff belong to the previous sign: month 3, day 20 gives index
        // 2, and day 21 gives index 3.
        if (day <= cutoffDays[month - 1])
            month = month - 1;
        // 22 to 31 December wrap to index 0, the sign that starts then.
        return constellationArr[month % 12];
    }
}
