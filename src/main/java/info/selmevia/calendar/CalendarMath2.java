package info.selmevia.calendar;

public class CalendarMath2 {

    // Days before each month minus one, indexed by 1-based month
    public static final int[] cumulativeDays = {-1, -1, 30, 58, 89, 119, 150, 180, 211, 242, 272, 303, 333};

    public CalendarMath2() {}

    /**
     * Months are 1-based. Any value other than 2, 4, 6, 9 or 11 gives 31, including out-of-range
     * months.
     */
    public int daysInMonth(int month, int year) {
        switch (month) {
            case 2:
                return isLeapYear(year) ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    /**
     * 1900 is not a leap year, 2000 is.
     */
    public boolean isLeapYear(int year) {
        return year % 4 == 0 && (year % 400 == 0 || year % 100 != 0);
    }

    /**
     * Returns an index from 0 to 7 computed from the day of the year and the epact.
     * @param year calendar year
     * @param month calendar month (1 = January)
     * @param day day of the month
     * @return a number from 0 to 7
     */
    public int getDayIndex(int year, int month, int day) {
        int m = month;
        if (m < 0 || m > 12) {
            m = 0;
        }

        // total is the zero-based day of the year. January 1 gives 0, and March 1 gives 59, or 60
        // in a leap year.
        int total = day + cumulativeDays[m];
        if (m > 2 && isLeapYear(year)) {
            total++;
        }

        // Century, golden number and epact
        int century = year / 100 + 1;
        int k = year % 19 + 1;
        int epact = (century * 8 + 5) / 25 + (k * 11 + 20) - 5 - (century * 3 / 4 - 12);
        epact %= 30;
        if (epact <= 0) {
            epact += 30;
        }
        if ((epact == 25 && k > 11) || epact == 24) {
            epact++;
        }

        // The % 177 keeps the value in 0 to 176, so dividing by 22 gives 0 to 8. The & 7 then maps
        // 8 to 0.
        return ((total + epact) * 6 + 11) % 177 / 22 & 7;
    }

    /**
     * The int argument is ignored.
     */
    public CalendarMath2(int i) {}
}
