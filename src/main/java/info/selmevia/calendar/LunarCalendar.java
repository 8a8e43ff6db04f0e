/*
 * Converts a Gregorian date into a lunar year, month and day. It counts whole days from a 1900
 * base date and walks year and month lengths read from bit fields in LunarDate.lunarInfo, with
 * hard-coded overrides for 2033. The constructor then replaces the month and year with a numbering
 * based on solar terms, which is built once per year and cached in
 * AlmanacCalculator.solarTermsByYear. getGanZhiText turns the stored values into cycle names. The
 * static baseDate and dateFormat are shared by all instances and are prepared by the constructor.
 */
package info.selmevia.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class LunarCalendar {
    /**
     * Ten entries, indexed modulo their length for the month and hour stems in getGanZhiText.
     */
    public static final String heavenlyStems[] = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    /**
     * Twelve entries; the hour branch is indexed by currentHour directly, so that argument must be
     * 0 to 11.
     */
    public static final String earthlyBranches[] = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};

    /**
     * Only the day, month and year of cacheDate are copied, into a GMT+8 calendar set to midnight,
     * so the caller's time of day and zone are dropped.
     */
    public LunarCalendar(Calendar cacheDate){
        TimeZone tz = TimeZone.getTimeZone("GMT+8:00");

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);

        cal.set(Calendar.DAY_OF_MONTH, cacheDate.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.MONTH, cacheDate.get(Calendar.MONTH));
        cal.set(Calendar.YEAR, cacheDate.get(Calendar.YEAR));

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.clear(Calendar.MILLISECOND);
        date = cal;

        try {
            // The zone is set before the one-time parse, so baseDate is midnight GMT+8, the same
            // as date, and the day difference below is exact.
            dateFormat.setTimeZone(tz);
            if(baseDate == null) {
                baseDate = dateFormat.parse("1900-1-31");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Whole days from the base to date; the base date itself gives 0.
        int offset = (int) ((date.getTime().getTime() - baseDate.getTime())
                / 86400000L);
        int daysInLunarYear = 0;
        int lunarYear, lunarMonth;
        lunarYear = 1900;
        // Subtracts whole lunar-year lengths while offset stays positive, stopping at 2100. An
        // overshoot leaves offset negative; the next step adds the last year back and steps the
        // year back by one, so an offset smaller than 1900's length ends in 1900 unchanged.
        while (lunarYear < 2100 && offset > 0) {
            daysInLunarYear = LunarCalendar.yearDays(lunarYear);
            offset -= daysInLunarYear;
            lunarYear++;
        }
        if (offset < 0) {
            offset += daysInLunarYear;
            lunarYear--;
        }

        this.lunarYear = lunarYear;

        int leapMonth = LunarCalendar.leapMonthOf(lunarYear);
        isLeap = false;
        lunarMonth = 1;

        int daysInLunarMonth = 0;
        // Same subtraction over months. When the month after the leap month is first reached, the
        // counter steps back and the leap month's own length is used, with isLeap set until that
        // repeat is passed, so a leap year walks thirteen month lengths.
        while (lunarMonth < 13 && offset > 0) {
            if (leapMonth > 0 && lunarMonth == (leapMonth + 1) && !isLeap) {
                --lunarMonth;
                isLeap = true;
                daysInLunarMonth = LunarCalendar.leapMonthDays(lunarYear);
            } else {
                daysInLunarMonth = LunarCalendar.monthDays(lunarYear, lunarMonth);
            }

            offset -= daysInLunarMonth;

            if (isLeap && lunarMonth == (leapMonth + 1))
                isLeap = false;

            lunarMonth++;
        }

        // When offset lands exactly on 0 just after the leap-month position, isLeap is toggled: if
        // it was set it is cleared, otherwise it is set and the month steps back to the leap
        // month.
        if (offset == 0 && leapMonth > 0 && lunarMonth == leapMonth + 1) {
            if (isLeap) {
                isLeap = false;
            } else {
                isLeap = true;
                --lunarMonth;
            }
        }

        // A negative offset means the last month overshot; adding its length back gives a
        // zero-based day, hence lunarDay is offset + 1.
        if (offset < 0) {
            offset += daysInLunarMonth;
            --lunarMonth;
        }

        this.lunarMonth = lunarMonth;
        this.lunarDay = offset + 1;

        // Replaces lunarMonth and lunarYear with the solar-term numbering while lunarDay and
        // isLeap keep the values above. It also moves date to 23:59:59, because
        // findMonthBySolarTerm changes the calendar it is given.
        updateFromSolarTerm();
    }


    /**
     * Starts from 348, twelve months of 29 days each. It adds one day for each set bit from 0x8000
     * down to 0x10, which is twelve bits read per month just as monthDays reads them. It then adds
     * the leap month's length, which is 0 when there is none.
     */
    public static final int yearDays(int year) {
        int i, sum = 348;
        for (i = 0x8000; i > 0x8; i >>= 1)
            sum += ((LunarDate.lunarInfo[year - 1900] & i) != 0) ? 1 : 0;
        return sum + leapMonthDays(year);
    }

    /**
     * Bit 0x10000 picks 30 or 29 days; it is read only when leapMonthOf reports a leap month.
     */
    public static final int leapMonthDays(int year) {
        if (leapMonthOf(year) != 0) {
            return ((LunarDate.lunarInfo[year - 1900] & 0x10000) != 0) ? 30 : 29;
        } else
            return 0;
    }


    /**
     * The low four bits of the year's entry give the leap month number, with 0 for none; 2033 is
     * fixed at 11 without reading the table. Years before 1900 produce a negative index and throw.
     */
    public static final int leapMonthOf(int year) {
        if (year == 2033) {
            return 11;
        } else {
            return (int) (LunarDate.lunarInfo[year - 1900] & 0xf);
        }

    }

    /**
     * Month m reads bit 0x10000 >> m, so month 1 reads 0x8000 and month 12 reads 0x10; a set bit
     * means 30 days. For 2033, months 7 to 11 have their lengths fixed in code instead.
     */
    public static final int monthDays(int year, int month) {
        if (year == 2033 && month >= 7 && month < 12) {
            if (month == 7) {
                return 30;
            } else if (month == 8) {
                return 29;
            } else if (month == 9) {
                return 30;
            } else if (month == 10) {
                return 30;
            } else if (month == 11) {
                return 30;
            } else {
                return (LunarDate.lunarInfo[year - 1900] & (0x10000 >> month)) == 0L ? 29 : 30;

            }
        }
        return (LunarDate.lunarInfo[year - 1900] & (0x10000 >> month)) == 0L ? 29 : 30;
    }

    /**
     * Starts from date's own calendar year; findMonthBySolarTerm moves back a year by itself when
     * date comes before that year's first entry.
     */
    public final void updateFromSolarTerm() {
        int currentYear = date.get(Calendar.YEAR);
        SolarTermResult result = findMonthBySolarTerm(date, currentYear);

        this.lunarMonth = result.month;
        this.lunarYear = result.year;
    }


    /**
     * Returns the month number counted from the entry titled 立春, together with the year that
     * numbering belongs to, or -1 for both when nothing is found.
     */
    public SolarTermResult findMonthBySolarTerm(Calendar cal, int currentYear){


        // Moving cal to 23:59:59 makes a term that falls on the same day count as already passed
        // in the strict comparisons below. The change is made on the caller's object.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);

        int j = 12;


        SolarTermResult result = new SolarTermResult();

        // Ends the recursion: once currentYear has dropped more than one below cal's year, month
        // and year come back as -1.
        if(Math.abs( cal.get(Calendar.YEAR)) - currentYear > 1){
            result.month = -1;
            result.year = -1;
            return result;
        }

        ArrayList<EventInfo[]> solarTerms = null;


        if(AlmanacCalculator.solarTermsByYear == null) {
            AlmanacCalculator.solarTermsByYear = new Hashtable<>();
        }


        try {

            // Each year's list is built once and kept in the static cache. Later calls reuse the
            // same EventInfo objects, whose type and selected fields carry the numbering.
            if(!AlmanacCalculator.solarTermsByYear.containsKey(currentYear)) {
                solarTerms = new ArrayList<EventInfo[]>();
                // Twelve entries, one for each value 1 to 12 passed to
                // SolarTermCalculator.calculateSolarTerms; element 0 supplies the title and date
                // used for matching, and element 1 receives the same numbering.
                for (int i = 1; i != 13; i++) {

                    EventInfo[] solarTerm = SolarTermCalculator.calculateSolarTerms(currentYear, i);
                    solarTerms.add(solarTerm);
                }

                for (int i = 0; i != solarTerms.size(); i++) {

                    EventInfo[] solarTerm = solarTerms.get(i);
                    EventInfo dinfo = solarTerm[0];
                    EventInfo cinfo = solarTerm[1];

                    // Months are numbered from the start of spring: 1 here, counting down before and up after
                    if (dinfo.title.equals("立春")) {
                        dinfo.type = 1;
                        cinfo.type = 1;

                        dinfo.selected = false;
                        cinfo.selected = false;

                        // Entries before the 立春 entry count down from 12 and are marked selected,
                        // which means they belong to the previous year. Entries after it count up
                        // from 2. With 立春 at index 1, index 0 gets 12 and indices 2 to 11 get 2 to
                        // 11.
                        for (int k = i - 1; k != -1; k--) {
                            EventInfo[] temp = solarTerms.get(k);
                            dinfo = temp[0];
                            dinfo.type = j;
                            cinfo = temp[1];
                            cinfo.type = j;

                            dinfo.selected = true;
                            cinfo.selected = true;

                            j = j - 1;
                        }
                        j = 2;
                        for (int k = i + 1; k != solarTerms.size(); k++) {
                            EventInfo[] temp = solarTerms.get(k);
                            dinfo = temp[0];
                            dinfo.type = j;
                            cinfo = temp[1];
                            cinfo.type = j;

                            dinfo.selected = false;
                            cinfo.selected = false;

                            j = j + 1;
                        }
                        break;
                    }
                }
                AlmanacCalculator.solarTermsByYear.put(currentYear, solarTerms);

            }else{
                solarTerms = AlmanacCalculator.solarTermsByYear.get(currentYear);
            }
        }catch(Exception e){e.printStackTrace();}



        Calendar date1 = Calendar.getInstance();
        Calendar date2 = Calendar.getInstance();
        Calendar date2N = Calendar.getInstance();


        for (int i = 0; i != solarTerms.size(); i++)
        {
            EventInfo[] solarTerm = solarTerms.get(i);
            EventInfo dinfo = solarTerm[0];
            EventInfo cinfo = solarTerm[1];

            date1.setTime(dinfo.date);
            date2.setTime(cinfo.date);

            // A date before the year's first entry belongs to the previous year's list, so the
            // search restarts with currentYear - 1.
            if(cal.before(date1) && i==0){
                return findMonthBySolarTerm(cal,currentYear-1);
            }

            // A date that reaches the last entry takes its number without a range test. Earlier
            // entries need the date to fall strictly between their own start and the start of the
            // next entry.
            if(i == solarTerms.size()-1){

                result.month = dinfo.type;
                result.year = currentYear;
                return result;
            }
            else{
                solarTerm = solarTerms.get(i+1);
                date2N.setTime(solarTerm[0].date);



                if (date1.before(cal) && date2N.after(cal))
                {
                    result.month = dinfo.type;
                    // Entries marked selected come before 立春, so they report the year before
                    // currentYear.
                    if(!dinfo.selected) {
                        result.year = currentYear;
                    }else{
                        result.year = currentYear-1;
                    }
                    return result;
                }
            }
        }
        // Reached only when the list is empty, because the last entry always returns.
        result.month = -1;
        result.year = -1;
        return result;
    }


    /**
     * Parsed by the first constructor call. It is day zero both for the lunar count and for the
     * day index in getGanZhiText.
     */
    public static Date baseDate;

    /**
     * Shared instance; every constructor call sets its zone to GMT+8 before using it.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");

    /**
     * After construction, lunarMonth and lunarYear hold the solar-term numbering (or -1), not the
     * values derived from the table.
     */
    public int lunarYear, lunarMonth, lunarDay;

    public boolean isLeap;

    /**
     * Normalized GMT+8 date, left at 23:59:59 by findMonthBySolarTerm.
     */
    public Calendar date;

    /**
     * Sixty names, indexed by the cycle positions computed in getGanZhiText.
     */
    public static final String[] ganZhiNames =
            { "\u7532\u5B50", "\u4E59\u4E11", "\u4E19\u5BC5", "\u4E01\u536F", "\u620A\u8FB0",
                    "\u5DF1\u5DF3", "\u5E9A\u5348", "\u8F9B\u672A", "\u58EC\u7533", "\u7678\u9149", "\u7532\u620C",
                    "\u4E59\u4EA5", "\u4E19\u5B50", "\u4E01\u4E11", "\u620A\u5BC5", "\u5DF1\u536F", "\u5E9A\u8FB0",
                    "\u8F9B\u5DF3", "\u58EC\u5348", "\u7678\u672A", "\u7532\u7533", "\u4E59\u9149", "\u4E19\u620C",
                    "\u4E01\u4EA5", "\u620A\u5B50", "\u5DF1\u4E11", "\u5E9A\u5BC5", "\u8F9B\u536F", "\u58EC\u8FB0",
                    "\u7678\u5DF3", "\u7532\u5348", "\u4E59\u672A", "\u4E19\u7533", "\u4E01\u9149", "\u620A\u620C",
                    "\u5DF1\u4EA5", "\u5E9A\u5B50", "\u8F9B\u4E11", "\u58EC\u5BC5", "\u7678\u536F", "\u7532\u8FB0",
                    "\u4E59\u5DF3", "\u4E19\u5348", "\u4E01\u672A", "\u620A\u7533", "\u5DF1\u9149", "\u5E9A\u620C",
                    "\u8F9B\u4EA5", "\u58EC\u5B50", "\u7678\u4E11", "\u7532\u5BC5", "\u4E59\u536F", "\u4E19\u8FB0",
                    "\u4E01\u5DF3", "\u620A\u5348", "\u5DF1\u672A", "\u5E9A\u7533", "\u8F9B\u9149", "\u58EC\u620C",
                    "\u7678\u4EA5" };


    /**
     * Inner class, so an instance needs an enclosing LunarCalendar; -1 in both fields signals that
     * no entry matched.
     */
    public class SolarTermResult{
        public int month = 0;
        public int year = 0;
    }

    /**
     * Joins year, month, day and hour parts built from the 60-name cycle and the stem and branch
     * lists. currentHour is a branch index from 0 to 11, not a clock hour.
     */
    public String getGanZhiText(int currentHour) {
        // 1864 maps to index 0, so lunarYear 1984 gives (1984 - 1864) % 60 = 0. Years before 1864
        // give a negative remainder, which is not a valid index.
        int ganZhiYearIdx = (lunarYear - 1864) % 60;
        String year = ganZhiNames[ganZhiYearIdx];
        // The month stem starts from 2 × (year index % 5 + 1), with 10 wrapped to 0, and advances
        // by lunarMonth - 1; the branch is (lunarMonth + 1) % 12. Year index 0 with lunarMonth 1
        // gives stem 2 and branch 2.
        String month = heavenlyStems[(((ganZhiYearIdx % 5 + 1) * 2 == 10 ? 0
                : (ganZhiYearIdx % 5 + 1) * 2) + lunarMonth - 1)
                % heavenlyStems.length]
                + earthlyBranches[(lunarMonth + 1) % earthlyBranches.length];
        // Days since baseDate, plus 40, modulo 60. date is at 23:59:59 by now, but integer
        // division drops the partial day, so the whole-day count is unchanged.
        int ganZhiDayIdx = ((int) ((date.getTime().getTime() - baseDate
                .getTime()) / (86400000L)) + 40)
                % 60;
        String day = ganZhiNames[ganZhiDayIdx];
        // The hour stem starts at 2 × (day index % 5) and advances by currentHour, modulo 10.
        String hour = (heavenlyStems[((ganZhiDayIdx % 5 * 2 + currentHour)
                % heavenlyStems.length)])
                + earthlyBranches[currentHour];
        return year + month + day + hour;
    }
}
