package info.selmevia.calendar;

import java.time.LocalDate;
import java.time.chrono.JapaneseChronology;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Japanese date names: the traditional month name with the day, and the date in Japanese eras.
 */
public class LunarDateFormatter {

    public static final String[] monthNames = {"睦月", "如月", "弥生", "卯月", "皐月", "水無月",
            "文月", "葉月", "長月", "神無月", "霜月", "師走"};

    /** month is 1-12, e.g. (4, 5) gives "卯月5日". */
    public static String formatLunarMonthDay(int month, int day) {
        return monthNames[month - 1] + day + "日";
    }

    /** month is 0-based, e.g. 2024-04-05 gives "令和6年4月5日"; "" before the Meiji era. */
    public static String formatLunarDate(int year, int month, int day) {
        try {
            return DateTimeFormatter.ofPattern("GGGGy年M月d日", Locale.JAPAN)
                    .withChronology(JapaneseChronology.INSTANCE)
                    .format(LocalDate.of(year, month + 1, day));
        } catch (Exception e) {
            return "";
        }
    }
}
