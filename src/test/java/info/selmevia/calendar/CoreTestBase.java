/*
 * Sets up shared fixtures for the main-screen Robolectric tests. Before each test it fixes the
 * default locale and time zone, grants both calendar permissions, rebuilds the settings singleton,
 * clears the event caches and installs a test calendar whose id subclasses use. After each test it
 * restores the saved locale and zone and clears the static references to activities, app state and
 * the eight-day fragment, so no test sees another test's screens. The helpers add one-off events,
 * build times at a given hour, open the main screen through StartActivity and drain the main
 * looper.
 */
package info.selmevia.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Main-screen tests start with the calendar permissions granted (as after the first run), the
 * calendar provider stand-in holding one calendar, and the settings read afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CoreTestBase {
    protected Application context;
    protected long calendarId;
    /**
     * Defaults saved in setUpCore before they are overwritten and put back in tearDownCore, so
     * code run outside these tests keeps its own locale and zone.
     */
    private Locale savedLocale;
    private TimeZone savedZone;

    @Before
    public void setUpCore() {
        context = RuntimeEnvironment.getApplication();
        savedLocale = Locale.getDefault();
        savedZone = TimeZone.getDefault();
        // Set before the settings are read below, so those reads see US English and New York time.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Clearing the singleton makes getInstance build fresh settings instead of reusing those
        // of an earlier test.
        Settings.instance = null;
        Settings.getInstance(context).initPreferences();
        EventLoader.clearAllCaches();
        calendarId = CalendarProviderSetup.install(context);
    }

    @After
    public void tearDownCore() {
        Locale.setDefault(savedLocale);
        TimeZone.setDefault(savedZone);
        App.mainActivity = null;
        AppSettings.activity = null;
        AppState.instance = null;
        AppSettings.currentEightDayFragment = null;
    }

    /** An event from start to start plus hours on the test calendar. */
    protected long addEvent(String title, Calendar start, int hours) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
        // Long arithmetic keeps the product from overflowing int; 2 hours adds 7,200,000 ms.
        v.put(CalendarContract.Events.DTEND, start.getTimeInMillis() + hours * 3600000L);
        v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        return Long.parseLong(context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v).getLastPathSegment());
    }

    protected static Calendar at(int year, int month0, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes minutes, seconds and milliseconds, so at(..., 9) is exactly 9:00 in the
        // default zone; month0 is zero-based, as Calendar.MONTH expects.
        cal.clear();
        cal.set(year, month0, day, hour, 0);
        return cal;
    }

    /** The main screen, opened the way StartActivity opens it once the permissions are held. */
    protected MainActivity startMainScreen() {
        Robolectric.buildActivity(StartActivity.class).setup();
        Intent next = shadowOf(context).getNextStartedActivity();
        // Skips any other activity StartActivity started until the MainActivity intent turns up,
        // so the main screen is built with the extras StartActivity put on it.
        while (next != null && !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(context).getNextStartedActivity();
        }
        org.junit.Assert.assertNotNull("StartActivity opened no MainActivity", next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
