package info.selmevia.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The almanac engine's day flags, hour marks and the date rules under it (dates checked by hand). */
@RunWith(RobolectricTestRunner.class)
public class AlmanacEngineTest {

    private static DayAlmanac almanac(int y, int m0, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m0, d, 12, 0);
        return new AlmanacCalculator().getAlmanacInfo(c);
    }

    @Test
    public void dayFlags() {
        // eve of the spring equinox (2024-03-20): 四離
        assertTrue(almanac(2024, 2, 19).fourSplit);
        // eve of 立春 (2024-02-04): 四絕
        assertTrue(almanac(2024, 1, 3).fourEnd);
        // 庚戌 day in the 甲辰 year: 歲破
        assertTrue(almanac(2024, 1, 16).yearBreak);
        // 癸亥 day in a 甲 year: 上朔
        assertTrue(almanac(2024, 1, 29).upsor);
        DayAlmanac plain = almanac(2024, 1, 21);
        assertFalse(plain.fourSplit || plain.fourEnd || plain.yearBreak || plain.upsor);
        assertFalse(plain.canDo.isEmpty());
    }

    @Test
    public void clashHoursAreMarkedPerDay() {
        // 乙卯 day: the clashing 酉 hour is bad
        assertEquals("凶", almanac(2024, 1, 21).luckyMarks[10]);
        // a 子 day marks its 午 hour, which must not stay marked for the 午 day after it
        assertEquals("凶", almanac(2024, 2, 1).luckyMarks[7]);
        String[] horseDay = almanac(2024, 2, 7).luckyMarks;
        assertEquals("吉", horseDay[7]);
        assertEquals("凶", horseDay[1]);
        assertArrayEquals(horseDay, almanac(2024, 2, 7).luckyMarks);
    }

    @Test
    public void dateRules() throws Exception {
        // 1900 is no leap year in the Gregorian calendar; 1500 is one in the Julian calendar
        assertEquals(60, CalendarMath.dayOfYear(1900, 3, 1));
        assertEquals(61, CalendarMath.dayOfYear(1500, 3, 1));
        Context context = ApplicationProvider.getApplicationContext();
        assertEquals("Capricorn", ConstellationHelper.getConstellation(context, 12, 25));
        assertEquals("Sagittarius", ConstellationHelper.getConstellation(context, 12, 21));
        assertEquals("Aquarius", ConstellationHelper.getConstellation(context, 2, 10));
        // hour stars of a 子 day: ascending from 1, descending from 9
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 2, 3}, JiaZiCalculator.getHourStars("子", true));
        assertArrayEquals(new int[]{3, 2, 1, 9, 8, 7, 6, 5, 4, 3, 2, 1}, JiaZiCalculator.getHourStars("巳", false));
        assertEquals("令和6年4月5日", LunarDateFormatter.formatLunarDate(2024, 3, 5));
    }

    /** Sunrise and sunset in Hong Kong on 2024-06-21: 05:39 and 19:11 local time. */
    @Test
    public void sunTimes() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Hong_Kong"));
        try {
            Calendar day = Calendar.getInstance();
            day.clear();
            day.set(2024, 5, 21);
            Calendar rise = CalendarUtils.getSunriseEntry(null, "22.30,114.17", day).date;
            Calendar set = CalendarUtils.getSunsetEntry(null, "22.30,114.17", day).date;
            assertEquals(21, rise.get(Calendar.DAY_OF_MONTH));
            assertEquals(5 * 60 + 39, rise.get(Calendar.HOUR_OF_DAY) * 60 + rise.get(Calendar.MINUTE), 3);
            assertEquals(19 * 60 + 11, set.get(Calendar.HOUR_OF_DAY) * 60 + set.get(Calendar.MINUTE), 3);
            Settings.lat = "";
            assertEquals(null, CalendarUtils.getSunriseEntry(null, "", day));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }
}
