/*
 * Computes the date and time of the two solar terms in a given month of a given year.
 * calculateSolarTerms calls computeSolarTermTime for each of the two terms, splits the result into
 * a day and a time of day, and builds a Date titled from the name table.
 */
package info.selmevia.calendar;

import java.util.Date;

public class SolarTermCalculator {

    /**
     * 24 term names, indexed by term number minus one.
     */
    public static final String chineseNumbers[] = new String[]{"\u5c0f\u5bd2", "\u5927\u5bd2", "\u7acb\u6625", "\u96e8\u6c34", "\u60ca\u86f0", "\u6625\u5206",
            "\u6e05\u660e", "\u8c37\u96e8", "\u7acb\u590f", "\u5c0f\u6ee1", "\u8292\u79cd", "\u590f\u81f3",
            "\u5c0f\u6691", "\u5927\u6691", "\u7acb\u79cb", "\u5904\u6691", "\u767d\u9732", "\u79cb\u5206",
            "\u5bd2\u9732", "\u971c\u964d", "\u7acb\u51ac", "\u5c0f\u96ea", "\u5927\u96ea", "\u51ac\u81f3"};

    public static EventInfo[] calculateSolarTerms(int year, int month) throws Exception {
        EventInfo solarTerm[] = new EventInfo[2];
        // month must be 1 to 12. Month 3 gives terms 5 and 6, both in calendar month ceil(i/2) =
        // 3, stored at indexes 0 and 1. Month 12 gives terms 23 and 24.
        int beginIndex = month * 2;
        for (int i = beginIndex - 1; i <= beginIndex; i++) {
            EventInfo sResult = new EventInfo();
            double d = computeSolarTermTime(year, i, true);
            double monthDay = CalendarMath.toMonthDay(year, Math.floor(d));
            // The fractional day becomes the time: a fraction of 0.5104 gives 12.2496 hours, so
            // the hour is 12 and the minute is floor(0.2496 × 60) = 14.
            int hour = (int) Math.floor((d - Math.floor(d)) * 24D);
            int minute = (int) Math.floor(((d - Math.floor(d)) * 24D - hour) * 60D);
            int mm = (int) Math.ceil(i / 2.0);
            // The cast binds before %, so only the last two decimal digits of the toMonthDay
            // result are kept as the day.
            int dd = (int) monthDay % 100;

            // The Date constructor takes years since 1900 and a zero-based month, hence the
            // offsets.
            Date xDate = new Date(year - 1900, mm - 1, dd, hour, minute, 0);
            sResult.date = xDate;
            sResult.title = chineseNumbers[i - 1];
            solarTerm[i - beginIndex + 1] = sResult;
        }

        return solarTerm;
    }

    /**
     * Returns a fractional day count relative to the year's start, as yearStart and the final
     * constant subtract. The caller takes the whole part as the day and the fraction as the time
     * of day.
     */
    public static double computeSolarTermTime(int year, int index, boolean custom) throws Exception {
        double x = year;
        double x1 = year - 100;
        double idx = index;
        double x2 = 15.218427D * idx + (365.2423112D - 6.4E-14D * x1 * x1 - x1 * 3.047E-08D) * x + 1.72105071301E06D;
        double angle = 0.0003D * x - 0.372781384D - 0.2617913325D * idx;
        double correction = (1.048994D - 2.583E-05D * x) * (Math.sin(angle) * 1.945D - Math.sin(angle * 2.0D) * 0.01206D);
        double d = Math.sin(x * 2.313908653D - 0.439822951D - idx * 3.0443D) * -0.0018D;

        double yearStart;
        // Only custom mode adds the two periodic correction terms. yearStart is computed the same
        // way in both branches.
        if (custom) {
            x2 = x2 + correction + d;
            yearStart = CalendarMath.julianDay(year, 1, 0);
        } else {
            yearStart = CalendarMath.julianDay(year, 1, 0);
        }

        return x2 - yearStart - 1.721425E06D;
    }

}
