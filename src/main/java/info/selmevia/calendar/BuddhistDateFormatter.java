/*
 * Builds a date string whose year is the solar year plus 543, adding one more year when the lunar
 * date from LunarDate is on or after month 4 day 8 and Settings.isJapanese is false. Chinese or
 * Japanese settings get localized year, month and day suffixes; other settings get slash-separated
 * numbers.
 */
package info.selmevia.calendar;

import android.content.Context;

import java.util.Calendar;

/**
 * Formats a date with the Buddhist era year (solar year + 543).
 */
public class BuddhistDateFormatter {
    public static final int BUDDHIST_ERA_OFFSET = 543;

    /**
     * Format date with year/month/day units or with slashes, depending on the language settings.
     */
    public static String formatDate(Context context, Calendar calendar) {
        if (context == null) {
            return "";
        }

        // 農曆四月初八或之後，年份加一
        LunarDate lunarDate = new LunarDate(calendar);
        boolean isNewYearEve = false;
        if (lunarDate.month >= 4 && (lunarDate.month > 4 || lunarDate.day >= 8)) {
            isNewYearEve = true;
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // 防止誤差
        if ((Math.abs(lunarDate.month - month) > 6)) {
            // Example: solar month 1 with lunar month 11 differs by 10, so the flag set above is
            // cleared and the year is not bumped.
            isNewYearEve = false;
        }

        year += (isNewYearEve && !Settings.isJapanese) ? 1 : 0;

        String yearStr = context.getString(R.string.year_unit_short);
        String monthStr = context.getString(R.string.month_unit_short);
        String dayStr = context.getString(R.string.day_unit_short);
        if (Settings.isChinese || Settings.isJapanese) {
            year = year + BUDDHIST_ERA_OFFSET;
            return year + yearStr  + month + monthStr + day + dayStr;
        } else {
            year = year + BUDDHIST_ERA_OFFSET;
        }

        // Example: 2024/5/15 with the flag set becomes 2568/5/15.
        return year + "/" + month + "/" + day;
    }

}
