package info.selmevia.calendar;

import java.util.Calendar;
import java.util.Date;

/**
 * Seeds of the day nine-star periods: the winter solstice (ascending period) and the summer
 * solstice (descending period), each with its day stem-branch, and the hour stars of a day.
 */
public class JiaZiCalculator {

    /** The winter solstice before the date's year (the ascending period runs from it). */
    public static DateEntry2 findForwardDay(Calendar date) {
        return solsticeDay(date.get(Calendar.YEAR) - 1, 12);
    }

    /** The summer solstice of the date's year (the descending period runs from it). */
    public static DateEntry2 findReverseDay(Calendar date) {
        return solsticeDay(date.get(Calendar.YEAR), 6);
    }

    /** The second term of the month (6: 夏至, 12: 冬至), with the stem-branch of its day in label. */
    private static DateEntry2 solsticeDay(int year, int month) {
        try {
            Date term = SolarTermCalculator.calculateSolarTerms(year, month)[1].date;
            Calendar day = Calendar.getInstance();
            day.clear();
            day.set(term.getYear() + 1900, term.getMonth(), term.getDate());
            DateEntry2 result = new DateEntry2();
            result.date = day;
            result.label = new LunarCalendar(day).getGanZhiText(0).substring(4, 6);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The stars of the 12 hours (子 to 亥) of a day with the given branch. The 子 hour starts at 1, 4
     * or 7 in the ascending period and at 9, 6 or 3 in the descending one, for days 子午卯酉, 辰戌丑未
     * and 寅申巳亥; each later hour steps one star on.
     */
    public static int[] getHourStars(String dayBranch, boolean ascending) {
        int group = "子午卯酉".contains(dayBranch) ? 0 : ("辰戌丑未".contains(dayBranch) ? 1 : 2);
        int first = ascending ? 1 + group * 3 : 9 - group * 3;
        int[] stars = new int[12];
        for (int i = 0; i < 12; i++) {
            stars[i] = Math.floorMod(first - 1 + (ascending ? i : -i), 9) + 1;
        }
        return stars;
    }
}
