/*
 * Converts Gregorian days to LunarDate fields and texts, then checks them against known days,
 * android.icu's ChineseCalendar and the two other readers of the same year table. The holiday test
 * also checks the region lookups picked by Settings.calendarType and Settings.isChinese. Those
 * tests change static Settings fields and LunarDate's loaded year, so resetRegion puts them back
 * after every test and no test depends on the order the tests run in.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/** The lunar date class, its year table as both readers decode it, and the regional holidays. */
@RunWith(RobolectricTestRunner.class)
public class AlmanacLunarDateTest {

    /**
     * clear() drops the current clock's fields, so only the given date and noon count. m0 is
     * zero-based as in Calendar. Noon keeps the day several hours away from midnight, so a zone
     * offset of a few hours cannot move the date.
     */
    private static Calendar day(int y, int m0, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m0, d, 12, 0);
        return c;
    }

    /**
     * The month given to the Gregorian side is zero-based, while lm is the one-based lunar month.
     * Each message names the date with a one-based month, so a failure shows which day broke.
     */
    private static void assertLunar(int y, int m0, int d, int ly, int lm, boolean leap, int ld) {
        LunarDate date = new LunarDate(day(y, m0, d));
        String at = y + "-" + (m0 + 1) + "-" + d;
        assertEquals(at, ly, date.lunarYear);
        assertEquals(at, lm, date.lunarMonth);
        assertEquals(at, leap, date.isLeapMonth);
        assertEquals(at, ld, date.lunarDay);
    }

    /**
     * Restores the region flags and drops cached years, so a year loaded under one calendarType is
     * not reused by a later test under another.
     */
    @After
    public void resetRegion() {
        Settings.calendarType = 0;
        Settings.isChinese = false;
        Settings.isJapanese = false;
        LunarDate.clearCache();
    }

    @Test
    public void knownLunarDates() {
        // (1900, 0, 31) is the 31st of January, and it is expected as the first day of lunar month
        // 1.
        assertLunar(1900, 0, 31, 1900, 1, false, 1);
        assertLunar(2023, 0, 22, 2023, 1, false, 1);
        assertLunar(2024, 1, 10, 2024, 1, false, 1);
        // 2023's leap second month and 2033's leap eleventh month
        assertLunar(2023, 2, 22, 2023, 2, true, 1);
        assertLunar(2033, 11, 22, 2033, 11, true, 1);
        // last day of the 癸卯 year
        LunarDate eve = new LunarDate(day(2024, 1, 9));
        assertEquals(2023, eve.lunarYear);
        assertEquals(12, eve.lunarMonth);
        assertEquals(30, eve.lunarDay);
        // getLunarFestival takes the same zero-based month as Calendar.
        assertEquals("除夕", eve.getLunarFestival(2024, 1, 9));

        LunarDate newYear = new LunarDate(day(2024, 1, 10));
        assertEquals("甲辰", newYear.yearGanZhi);
        assertEquals("正月初一", newYear.getLunarDateText());
        // On the first day of a month, getLunarDayText gives the month name instead of a day
        // number.
        assertEquals("正月", newYear.getLunarDayText());
        assertEquals("春節", newYear.getFestival(2024, 1, 10));
        assertEquals("先勝", newYear.getRokuyo());
        assertEquals("閏二月", new LunarDate(day(2023, 2, 22)).getMonthName());
        // years outside the table go through android.icu
        assertLunar(2100, 1, 9, 2100, 1, false, 1);
    }

    /** Every tenth day of 1900-2099 agrees with android.icu's Chinese calendar (China time). */
    @Test
    public void tableAgreesWithIcu() {
        // ICU runs in GMT+8 while c uses the JVM default zone. noon rebuilds the same civil date
        // at noon in GMT+8, so both sides compare the same day whatever the default zone is.
        android.icu.util.ChineseCalendar icu = new android.icu.util.ChineseCalendar(android.icu.util.TimeZone.getTimeZone("GMT+8"));
        Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        // Starts in February 1900 (m0 = 1) and steps ten days until 2100: about 7300 samples.
        for (Calendar c = day(1900, 1, 1); c.get(Calendar.YEAR) < 2100; c.add(Calendar.DAY_OF_MONTH, 10)) {
            noon.clear();
            noon.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 12, 0);
            icu.setTimeInMillis(noon.getTimeInMillis());
            LunarDate date = new LunarDate(c);
            String at = c.getTime().toString();
            // ICU's MONTH is zero-based, hence the +1, and IS_LEAP_MONTH is 1 for a leap month.
            assertEquals(at, icu.get(android.icu.util.ChineseCalendar.MONTH) + 1, date.lunarMonth);
            assertEquals(at, icu.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH), date.lunarDay);
            assertEquals(at, icu.get(android.icu.util.ChineseCalendar.IS_LEAP_MONTH) == 1, date.isLeapMonth);
        }
    }

    /** info.LunarCalendar and yadview LunarDateConverter read lunarInfo in the same layout. */
    @Test
    public void lunarInfoAsItsReadersDecodeIt() {
        for (int y = 1900; y < 2100; y++) {
            assertEquals(y + "", LunarDate.yearDays(y), LunarCalendar.yearDays(y));
            assertEquals(y + "", LunarDate.yearDays(y), com.google.code.yadview.LunarDateConverter.getYearDays(y));
            assertEquals(y + "", LunarDate.leapMonth(y), LunarCalendar.leapMonthOf(y));
        }
        // the readers' fixed 2033 values agree with the table
        for (int m = 7; m <= 11; m++) {
            // Compares month lengths for months 7 to 11 of 2033, where 2033's leap eleventh month
            // falls.
            assertEquals(LunarDate.monthDays(2033, m), LunarCalendar.monthDays(2033, m));
        }
        // Steps three days at a time through a span that covers 2023's leap second month.
        for (Calendar c = day(2023, 2, 20); c.before(day(2024, 2, 1)); c.add(Calendar.DAY_OF_MONTH, 3)) {
            LunarDate date = new LunarDate(c);
            LunarCalendar reader = new LunarCalendar(c);
            com.google.code.yadview.LunarDateConverter reader2 = new com.google.code.yadview.LunarDateConverter(c);
            assertEquals(date.lunarDay, reader.lunarDay);
            // Only the day and leap flag are compared for LunarCalendar, and only the day for the
            // yadview converter.
            assertEquals(date.isLeapMonth, reader.isLeap);
            assertEquals(date.lunarDay, reader2.day);
        }
    }

    @Test
    public void solarTermsAndJapaneseSeasonDays() {
        // Month 1 is February, so 立春 falls on the 4th and the day after has no term, which gives
        // "".
        LunarDate date = new LunarDate(day(2024, 1, 4));
        assertEquals("立春", date.getSolarTerm(2024, 1, 4));
        assertEquals("", date.getSolarTerm(2024, 1, 5));
        // 節分 is returned for the day before 立春.
        assertEquals("節分", date.getJapaneseTerm(2024, 1, 3));
        assertEquals("啓蟄", date.getJapaneseTerm(2024, 2, 5));
    }

    /** The special text: regional holiday first, then (Chinese) festival, then solar term. */
    @Test
    public void holidayLookupByRegion() {
        Context context = ApplicationProvider.getApplicationContext();
        // Called before loadYear so the region holiday data can be read through the context.
        LunarDate.init(context);
        Settings.calendarType = 1;
        // loadYear reads the chosen region's holidays for one year. getLocalHoliday's month is
        // zero-based, so (2026, 1, 17) is in February.
        LunarDate.loadYear(2026);
        assertEquals("農曆年初一", LunarDate.getLocalHoliday(2026, 1, 17));
        assertEquals("", LunarDate.getLocalHoliday(2026, 1, 20));
        // The map returned by loadPublicHolidays is keyed by one-based "month/day" strings.
        assertTrue(LunarDate.loadPublicHolidays(2026).containsKey("12/25"));

        Settings.calendarType = 9;
        // Loading again under calendarType 9 replaces the earlier region's entries, so that
        // region's new-year entry is gone.
        LunarDate.loadYear(2026);
        assertEquals("Independence Day", LunarDate.getLocalHoliday(2026, 6, 4));
        assertEquals("", LunarDate.getLocalHoliday(2026, 1, 17));
        // no file for the year
        LunarDate.loadYear(2031);
        // A year with no holiday data gives "" rather than failing.
        assertEquals("", LunarDate.getLocalHoliday(2031, 6, 4));
        assertEquals("us", LunarDate.holidayRegionMap.get(9).code);

        // isChinese turns on festival text in getSpecialText.
        Settings.isChinese = true;
        LunarDate dragonBoat = new LunarDate(day(2024, 5, 10));
        assertEquals("端午節", dragonBoat.getSpecialText(2024, 5, 10));
        // A regional holiday wins over a festival or term, and a solar term shows when neither
        // applies.
        assertEquals("Independence Day", new LunarDate(day(2026, 6, 4)).getSpecialText(2026, 6, 4));
        assertEquals("夏至", new LunarDate(day(2024, 5, 21)).getSpecialText(2024, 5, 21));
        Settings.isChinese = false;
        // With isChinese off, formatLunarDate leaves out the festival name.
        assertFalse(LunarDate.formatLunarDate(2024, 5, 10).contains("端午"));
    }
}
