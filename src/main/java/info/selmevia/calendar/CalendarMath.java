/*
 * Converts calendar dates to day-of-year numbers and a running day count, and back again. It uses
 * Julian leap rules up to 4 October 1582 and Gregorian ones after that. julianDay and toMonthDay
 * both build on dayOfYear, including its ten-day drop within 1582.
 */
package info.selmevia.calendar;

public class CalendarMath
{
    public static int dayOfYear(int y, int m, int d) throws Exception
    {
        int sum = 0;
        boolean gregorian = isGregorian(y, m, d, 1);
        int[] days = new int[] {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        if (gregorian) {
            if ((y % 100 != 0 && y % 4 == 0) || y % 400 == 0) {
                days[2] += 1;
            }
        }
        else if (y % 4 == 0) {
            days[2] += 1;
        }
        // days[0] is zero, so for m = 3 this sums 0+31+28 = 59, and 1 March becomes 60.
        for (int i = 0; i <= m - 1; ++i) {
            sum += days[i];
        }
        sum += d;
        // ten days were skipped in 1582 when the Gregorian calendar started
        return y == 1582 && gregorian? sum - 10 : sum;
    }
    
    public static double julianDay(int y, int m, int d) throws Exception
    {
        double jd = (y - 1) * 365;
        jd += Math.floor((y - 1) / 4);
        jd += dayOfYear(y, m, d);
        jd += -2;
        // After 1582 the Gregorian correction starts; for 1583 it is -15+2+3 = -10, the same ten
        // days dayOfYear drops within 1582, so the count stays continuous.
        if (y > 1582) {
            jd += -Math.floor((y - 1) / 100);
            jd += 2;
            jd += Math.floor((y - 1) / 400);
        }
        return jd;
    }
    
    public static boolean isGregorian(int y, int m, int d, int option) throws Exception
    {
        switch (option) {
        case 1:
            if (y == 1582 && m == 10 && d >= 5 && d <= 14) {
                throw new Exception("Gregorian - days removed");
            }
            return y > 1582 ||
                y == 1582 && m > 10 || 
                y == 1582 && m == 10 && d > 14;
        case 2:
            return true;
        case 3:
            return false;
        default:
            throw new Exception("option argument not correct");
        }
    }
    
    public static double fraction(double x)
    {
        // The result is always in [0, 1), also for negatives: -1.25 gives 0.75.
        return x - Math.floor(x);
    }
    
    // Converts a day number within the year to month * 100 + day of month.
    public static double toMonthDay(int y, double nd) throws Exception
    {
        int months = 12;
        int m = 1;
        while (m <= months) {
            double doy = dayOfYear(y, m + 1, 1) - dayOfYear(y, m, 1);
            // December absorbs any surplus, so an nd past the year's end stays in month 12.
            if (nd > doy && m != months) {
                nd -= doy;
                m++;
            }
            else {
                break;
            }
        }
        // 5 to 14 October 1582 were dropped, so later October days move up by ten
        if (y == 1582 && m == 10 && nd >= 5) {
            nd += 10;
        }
        return m * 100 + nd;
    }
}
