/*
 * Drives the almanac and tool screens under Robolectric through inherited helpers such as
 * startMainScreen, idle, context and calendarId. Most screens are reached by clicking a main-menu
 * item and building the intent it started, with an int extra added to choose a year or date. Each
 * test then reads view texts or adapter rows. Work finished off the main thread is awaited by
 * loops that sleep, idle and retry a bounded number of times. resetAlmanacState clears the statics
 * in CalendarService, Settings, HolidaySyncHelper and LunarDate after each test, so later tests
 * start from the same state.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

/** The almanac and date tool screens, opened as the app opens them, read for chosen dates. */
public class AlmanacScreensTest extends CoreTestBase {

    /**
     * These statics outlive a test in the same JVM. The handlers and power manager are nulled so
     * that a later test, which gets a new Application, does not reuse them.
     */
    @org.junit.After
    public void resetAlmanacState() {
        CalendarService.holidayText = "";
        CalendarService.holidayList.clear();
        Settings.autoHolidayCalINum = -999;
        HolidaySyncHelper.calendarQueryHandler = null;
        HolidaySyncHelper.eventQueryHandler = null;
        HolidaySyncHelper.powerManager = null;
        LunarDate.clearCache();
    }

    /** The screen a main-menu item opens, started with the intent the menu sends. */
    private <T extends Activity> T openFromMenu(int itemId, Class<T> screen, String extra, int value) {
        // Asserts that the menu started the expected class before building it, so a menu item
        // pointing elsewhere fails here. The extra is added only when its name is non-null.
        // setup() runs the screen's lifecycle to resumed, and idle() then runs what that posted.
        MainActivity main = startMainScreen();
        shadowOf(main).clickMenuItem(itemId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Casts to TextView, so the id must name a TextView or a subclass.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Collects texts depth-first in child order. Views that are neither a TextView nor a ViewGroup
     * add nothing.
     */
    private static void collectTexts(View v, ArrayList<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Day detail of 2024-02-10 as a day cell of the main screen opens it; the arrow moves a day; pick mode returns the date. */
    @Test
    public void lunarDateCheckShowsTheDay() {
        startMainScreen();
        // The month extra here is one-based (2 is February), unlike the zero-based monthZero extra
        // in nineStarsOfADay.
        Intent intent = new Intent(context, LunarDateCheckActivity.class)
                .putExtra("day", 10).putExtra("month", 2).putExtra("year", 2024);
        LunarDateCheckActivity check = Robolectric.buildActivity(LunarDateCheckActivity.class, intent).setup().get();
        assertTrue(text(check, R.id.tvLunarDate), text(check, R.id.tvLunarDate).contains("正月初一"));
        assertEquals("甲辰年  丙寅月  甲辰日", text(check, R.id.tvEightzi));
        assertEquals("Aquarius", text(check, R.id.tvConstellation12));
        assertEquals("Jade", text(check, R.id.tvNineStarYearNature));
        assertTrue(text(check, R.id.tvBuddhaCal).startsWith("2567"));
        // The arrow advances one day, so the day pillar moves from 甲辰 to the next pair, 乙巳, while
        // the year and month pillars stay.
        check.findViewById(R.id.ivAddStartDate).performClick();
        assertEquals("甲辰年  丙寅月  乙巳日", text(check, R.id.tvEightzi));

        // The same intent is reused with pick set. Save then returns the date as a yyyyMMdd
        // string.
        intent.putExtra("pick", true);
        LunarDateCheckActivity pick = Robolectric.buildActivity(LunarDateCheckActivity.class, intent).setup().get();
        shadowOf(pick).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("20240210", shadowOf(pick).getResultIntent().getStringExtra("date"));
    }

    /** Year chart of 2025: 乙巳, a double spring year with a leap sixth month. */
    @Test
    public void nineStarYearChart() {
        Lunar9SqYearActivity chart = openFromMenu(R.id.action_nine_star_year, Lunar9SqYearActivity.class, "year", 2025);
        assertTrue(text(chart, R.id.tvBasicInfo1), text(chart, R.id.tvBasicInfo1).contains("乙巳"));
        assertTrue(text(chart, R.id.tvBasicInfo1), text(chart, R.id.tvBasicInfo1).contains("Leap month 6"));
        assertTrue(text(chart, R.id.tvBasicInfo2), text(chart, R.id.tvBasicInfo2).contains("Double spring year"));
    }

    /** The chart opened on 2032 offers the ten years either side, with 2032 picked. */
    @Test
    public void nineStarYearChartOffersYearsAround2032() {
        Lunar9SqYearActivity chart = openFromMenu(R.id.action_nine_star_year, Lunar9SqYearActivity.class, "year", 2032);
        // 21 entries are ten years before 2032, 2032 itself and ten years after: 2022 at index 0
        // through 2042 at index 20.
        assertEquals(21, chart.yearSpinner.getAdapter().getCount());
        assertEquals("2022", chart.yearSpinner.getAdapter().getItem(0));
        assertEquals("2042", chart.yearSpinner.getAdapter().getItem(20));
        assertEquals("2032", chart.yearSpinner.getSelectedItem());
    }

    @Test
    public void nineStarsOfADay() {
        MainActivity main = startMainScreen();
        shadowOf(main).clickMenuItem(R.id.action_nine_star_month_day);
        Intent intent = shadowOf(main).getNextStartedActivity()
                .putExtra("year", 2024).putExtra("monthZero", 1).putExtra("day", 10);
        Lunar9StarMonthDayActivity day = Robolectric.buildActivity(Lunar9StarMonthDayActivity.class, intent).setup().get();
        assertEquals("甲辰年  丙寅月  甲辰日", text(day, R.id.tvTgdg));
        assertEquals("Jade(2024)", text(day, R.id.tv9StarYear));
        assertEquals("Yellow", text(day, R.id.tv9StarMonth));
    }

    @Test
    public void taisaiTable() {
        TaisaiActivity taisai = openFromMenu(R.id.action_taisai, TaisaiActivity.class, null, 0);
        ListView list = taisai.findViewById(R.id.lvTaisai);
        // 25 rows, with the current year expected at index 10.
        assertEquals(25, list.getAdapter().getCount());
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        TaisaiActivity.TaisaiRecord row = (TaisaiActivity.TaisaiRecord) list.getAdapter().getItem(10);
        assertEquals(thisYear, row.year);
        for (int i = 0; i < 25; i++) {
            row = (TaisaiActivity.TaisaiRecord) list.getAdapter().getItem(i);
            // 2024 % 12 is 8. Every row whose year shares that remainder must have fan1 equal to
            // animalNames[4][0].
            if (row.year % 12 == 2024 % 12) {
                assertEquals(ZodiacTable.animalNames[4][0], row.fan1);
            }
        }
    }

    /** HK statutory holidays of this and next year, on 1 March 2026; none more than 60 days past. */
    @Test
    public void statutoryHolidaysHk() {
        MainActivity main = startMainScreen();
        shadowOf(main).clickMenuItem(R.id.action_statutory_holiday_hk);
        org.robolectric.android.controller.ActivityController<StatutoryHolidayHkActivity> screen =
                Robolectric.buildActivity(StatutoryHolidayHkActivity.class, shadowOf(main).getNextStartedActivity());
        int year = 2026;
        // year and today are set on the instance before setup(), so creation works from 1 March
        // 2026 rather than the real clock. createCalendar takes day, month, year in that order.
        screen.get().year = year;
        screen.get().today = CalendarUtils.createCalendar(1, Calendar.MARCH, year);
        StatutoryHolidayHkActivity hk = screen.setup().get();
        ListView list = hk.findViewById(R.id.lvHoliday);
        assertTrue(list.getAdapter().getCount() > 2);
        // Checks every row except the first and last.
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
            ValueBundle holiday = (ValueBundle) list.getAdapter().getItem(i);
            assertTrue(holiday.firstValue == year || holiday.firstValue == year + 1);
            // In each row firstValue is the year, secondValue the one-based month (hence the -1)
            // and thirdValue the day.
            Calendar day = CalendarUtils.createCalendar(holiday.thirdValue, holiday.secondValue - 1, holiday.firstValue);
            assertTrue(CalendarUtils.daysBetween(day.getTime(), CalendarUtils.createCalendar(1, Calendar.MARCH, year).getTime()) >= -60);
        }
    }

    @Test
    public void yearSystemTable() throws Exception {
        YearSystemConvertorActivity years = openFromMenu(R.id.action_year_convertor, YearSystemConvertorActivity.class, null, 0);
        ListView list = null;
        // Polls up to 100 times at 20 ms, about two seconds, until the list has an adapter. Each
        // pass idles the main looper so that posted work can set the adapter.
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null); i++) {
            Thread.sleep(20);
            idle();
            list = years.findViewById(R.id.lvMain);
        }
        // Rows are indexed by year minus 1644, so index 268 is 1912. type holds the year and text
        // its stem-branch pair.
        YearSystemRow row = (YearSystemRow) list.getAdapter().getItem(1912 - 1644);
        assertEquals(1912, row.type);
        assertEquals("壬子", row.text);
        assertTrue(row.title, row.title.startsWith("民國"));
    }

    @Test
    public void zodiacRingAndChequeWriter() {
        startMainScreen();
        Intent ring = new Intent(context, Star28ShowActivity.class).putExtra("selection", "Aquarius");
        Star28ShowActivity star = Robolectric.buildActivity(Star28ShowActivity.class, ring).setup().get();
        ArrayList<String> labels = new ArrayList<>();
        collectTexts(star.findViewById(R.id.holderConstraintLayout), labels);
        // The ring must show both the selected sign's label and the range 3/21-4/19 somewhere
        // among its texts.
        assertTrue(labels.contains("Aquarius") && labels.contains("3/21-4/19"));

        ChequeNumberActivity cheque = Robolectric.buildActivity(ChequeNumberActivity.class,
                new Intent(context, ChequeNumberActivity.class)).setup().get();
        // Pressing 1, 2, 0, the dot and 5 enters 120.5.
        for (int id : new int[]{R.id.btn1, R.id.btn2, R.id.btn0, R.id.btnDot, R.id.btn5}) {
            cheque.findViewById(id).performClick();
        }
        assertTrue(text(cheque, R.id.tvEnglish), text(cheque, R.id.tvEnglish).startsWith("One Hundred Twenty"));
        assertTrue(text(cheque, R.id.tvChinese), text(cheque, R.id.tvChinese).contains("壹佰貳拾"));
        // After clear, a lone dot gives the English line "-".
        cheque.findViewById(R.id.btnClear).performClick();
        cheque.findViewById(R.id.btnDot).performClick();
        assertEquals("-", text(cheque, R.id.tvEnglish));

        Robolectric.buildActivity(LunarCheckActivity.class).setup();
        // Opening LunarCheckActivity leaves the static LunarDate.loadedYear at 2100.
        assertEquals(2100, LunarDate.loadedYear);
    }

    /** The holiday calendar picked in the notification settings is read into the holiday lines. */
    @Test
    public void holidaysFromDeviceCalendar() throws Exception {
        // All-day events in the calendar provider start at UTC midnight. Month 6 is zero-based
        // July of the current year, and DTEND adds 86400000 ms, one day.
        Calendar day = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        day.clear();
        day.set(Calendar.getInstance().get(Calendar.YEAR), 6, 1);
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(android.provider.CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(android.provider.CalendarContract.Events.TITLE, "Establishment Day");
        v.put(android.provider.CalendarContract.Events.DTSTART, day.getTimeInMillis());
        v.put(android.provider.CalendarContract.Events.DTEND, day.getTimeInMillis() + 86400000L);
        v.put(android.provider.CalendarContract.Events.ALL_DAY, 1);
        v.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        context.getContentResolver().insert(android.provider.CalendarContract.Events.CONTENT_URI, v);
        // Points the auto holiday setting at the calendar the base class created.
        // reloadHolidayCalendar fills holidayText, which is polled up to 200 times at 20 ms.
        Settings.getInstance(context).setAutoHolidayCalINum((int) calendarId);
        CalendarService.reloadHolidayCalendar(context);
        for (int i = 0; i < 200 && CalendarService.holidayText.isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        // The expected line is "MM/dd title", and exactly one holiday is read.
        assertEquals("07/01 Establishment Day", CalendarService.holidayText);
        assertEquals(1, CalendarService.holidayList.size());
    }

    /** "On this day" from the stand-in server that the setting points at, for a picked day. */
    @Test
    public void todayInHistory() throws Exception {
        // Port 0 lets the system choose a free port. The server prints a first line whose last
        // space-separated word is that port.
        Process server = new ProcessBuilder("python3", "stubs/todayhistory/server.py", "--port", "0").start();
        try {
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            String port = line.substring(line.lastIndexOf(' ') + 1);
            // commit() writes the preference synchronously, so the screen opened next reads the
            // server address.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(TodayHistoryFragment.SERVER_KEY, "http://localhost:" + port + "/").commit();
            // without a network the screen warns and shows no tabs
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo network = cm.getActiveNetworkInfo();
            // A null active network makes the screen take its offline path. The original info is
            // put back afterwards, so the second opening sees a network.
            shadowOf(cm).setActiveNetworkInfo(null);
            TodayHistoryActivity offline = openFromMenu(R.id.action_today_history, TodayHistoryActivity.class, null, 0);
            assertEquals(View.VISIBLE, offline.findViewById(R.id.tvWarning).getVisibility());
            assertEquals(0, ((androidx.viewpager.widget.ViewPager) offline.findViewById(R.id.viewpager)).getAdapter().getCount());
            shadowOf(cm).setActiveNetworkInfo(network);

            TodayHistoryActivity history = openFromMenu(R.id.action_today_history, TodayHistoryActivity.class, null, 0);
            history.findViewById(R.id.tvDateWest).performClick();
            idle();
            // "Date" is the tag the screen uses for its picker fragment.
            TodayHistoryActivity.DatePickerFragment picker = (TodayHistoryActivity.DatePickerFragment)
                    ((FragmentActivity) history).getSupportFragmentManager().findFragmentByTag("Date");
            assertNotNull(picker);
            // Month 6 is zero-based July, following the date picker convention.
            picker.onDateSet(null, 2024, 6, 20);
            ArrayList<String> texts = new ArrayList<>();
            // Polls up to 200 times at 25 ms. Texts are collected afresh from every
            // TodayHistoryFragment with a view on each pass, since pages may be created or
            // refreshed between passes.
            for (int i = 0; i < 200 && !texts.contains("Bruce Lee, Hong Kong-American actor and martial artist."); i++) {
                Thread.sleep(25);
                idle();
                texts.clear();
                for (Fragment f : history.getSupportFragmentManager().getFragments()) {
                    if (f instanceof TodayHistoryFragment && f.getView() != null) {
                        collectTexts(f.getView(), texts);
                    }
                }
            }
            assertTrue(texts.toString(), texts.contains("Bruce Lee, Hong Kong-American actor and martial artist."));
            assertTrue(texts.contains("Apollo 11's lunar module Eagle lands on the Moon."));
            assertEquals(View.VISIBLE, history.findViewById(R.id.todayHistorylayout).getVisibility());
        } finally {
            // Destroyed in finally, so the server process ends even when an assertion fails.
            server.destroy();
        }
    }
}
