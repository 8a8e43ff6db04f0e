/*
 * Robolectric tests for the event rules, run against the calendar provider that
 * CalendarProviderSetup installs. Most tests insert rows into CalendarContract.Events through the
 * content resolver. They then read each day back through eventsOnJulianDay, so a test sees its own
 * inserts and deletes. The repeat-text, reminder and duration tests call
 * ViewGCalendarEventActivity, ReminderFragment and EventDuration directly. Each test gets a fresh
 * application and calendar id from setUp.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/** The rules the event jobs rest on: repeat text, all-day spans, reminder limits, durations, deleting one occurrence. */
@RunWith(RobolectricTestRunner.class)
public class EventsRulesTest {
    /**
     * Both fields are set anew by setUp before each test; every inserted event is filed under
     * calendarId.
     */
    Application app;
    long calendarId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // install returns the id of the calendar it creates, so this must run before any test
        // inserts an event.
        calendarId = CalendarProviderSetup.install(app);
        // Prepares CalendarService's resources for this app before any event code runs, as the
        // icon picker test also does before its screens open.
        CalendarService.initResources(app);
    }

    /**
     * Clears the loader caches, then queries with jd as both first and last day, so each call
     * reads the provider again and sees rows changed earlier in the same test.
     */
    ArrayList<CalendarEvent> eventsOnJulianDay(int jd) {
        EventLoader.clearAllCaches();
        return EventLoader.queryEventsByDayUncached(app.getContentResolver(), app, 0, jd, jd);
    }

    /**
     * The rule text goes in the event's description, which is what appendRepeatRule is handed;
     * INTERVAL=2 must come out as "Every 2 week(s)" and COUNT=5 as "5 times". Only substrings are
     * checked, so the wording for BYDAY and WKST is left open.
     */
    @Test
    public void repeatTextNamesIntervalAndCount() {
        // get() without setup() gives an uncreated activity, enough to call appendRepeatRule
        // without inflating a layout.
        ViewGCalendarEventActivity activity = Robolectric.buildActivity(ViewGCalendarEventActivity.class).get();
        CalendarEvent event = new CalendarEvent();
        event.description = "FREQ=WEEKLY;WKST=MO;BYDAY=TU;INTERVAL=2;COUNT=5";
        StringBuffer sb = new StringBuffer();
        activity.appendRepeatRule(event, sb);
        assertTrue(sb.toString(), sb.toString().contains("Every 2 week(s)"));
        assertTrue(sb.toString(), sb.toString().contains("5 times"));
    }

    /** A two-day all-day event (stored at UTC midnights) is on both local days and not the next. */
    @Test
    public void allDayEventSpansItsDaysOnly() {
        // clear() drops the current time of day, so the set below gives exactly 2030-03-10
        // 00:00:00.000 UTC.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2030, Calendar.MARCH, 10);
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(CalendarContract.Events.TITLE, "Trip");
        v.put(CalendarContract.Events.ALL_DAY, 1);
        v.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        v.put(CalendarContract.Events.DTSTART, utc.getTimeInMillis());
        // The end is exclusive: 10 March plus two days is 12 March 00:00 UTC, so the event covers
        // the 10th and the 11th.
        v.put(CalendarContract.Events.DTEND, utc.getTimeInMillis() + 2 * 86400000L);
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
        // toDayNumber takes day, zero-based month (Calendar.MARCH) and year; first+1 and first+2
        // are then the 11th and 12th.
        int first = CalendarUtils.toDayNumber(10, Calendar.MARCH, 2030);
        ArrayList<CalendarEvent> onFirst = eventsOnJulianDay(first);
        assertEquals(1, onFirst.size());
        assertEquals(1, eventsOnJulianDay(first + 1).size());
        // The 12th is the exclusive end day, so nothing may be listed there.
        assertEquals(0, eventsOnJulianDay(first + 2).size());
        CalendarEvent trip = onFirst.get(0);
        assertEquals(1L, trip.allDay);
        // startMillis is read in the default zone and must fall at local midnight on the 10th, so
        // the loader places an all-day event on its local day rather than at the raw UTC instant.
        Calendar localStart = Calendar.getInstance();
        localStart.setTimeInMillis(trip.startMillis);
        assertEquals(10, localStart.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, localStart.get(Calendar.HOUR_OF_DAY));
        assertTrue(trip.spansDays(11, Calendar.MARCH, 2030));
        assertFalse(trip.spansDays(13, Calendar.MARCH, 2030));
    }

    /** The reminder tab lets no more rows be added than the calendar allows. */
    @Test
    public void reminderRowsStopAtTheCalendarLimit() {
        // setup() runs the host through its lifecycle so the fragment manager can commit; the
        // Material theme is applied before the fragment inflates its views.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light);
        ReminderFragment fragment = ReminderFragment.newInstance(true);
        // The limit is set before commitNow, so the view is built knowing only two rows are
        // allowed.
        fragment.maxReminders = 2;
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View add = fragment.getView().findViewById(R.id.btnAddReminder);
        // Two clicks fill both allowed rows, so the add button must then be hidden.
        add.performClick();
        add.performClick();
        assertEquals(2, fragment.countActiveReminders());
        assertEquals(View.GONE, add.getVisibility());
        // Child 3 of the first row is its remove control; removing one row frees a slot and brings
        // the add button back.
        fragment.reminderRows.get(0).getChildAt(3).performClick();
        assertEquals(1, fragment.countActiveReminders());
        assertEquals(View.VISIBLE, add.getVisibility());
    }

    /**
     * Durations the app writes: P1D is 86,400,000 ms; P90M is read as 90 minutes (5,400,000 ms),
     * not months; PT1H30M is 3,600,000 + 1,800,000 = 5,400,000 ms.
     */
    @Test
    public void durationsAsTheAppWritesThem() throws Exception {
        EventDuration d = new EventDuration();
        d.parse("P1D");
        assertEquals(86400000L, d.getMillis());
        d.parse("P90M");
        assertEquals(5400000L, d.getMillis());
        d.parse("PT1H30M");
        assertEquals(5400000L, d.getMillis());
        // The same parser object is reused; fail() is reached only if "1D" is accepted.
        try {
            d.parse("1D");
            fail();
        } catch (DurationParseException expected) {
            // a duration without P is refused
        }
    }

    /** Deleting "only this" occurrence of a daily event removes that day and keeps the others. */
    @Test
    public void deleteOneOccurrenceKeepsTheRest() {
        // Tomorrow at 09:00:00.000 local time, so all three occurrences lie in the future.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(CalendarContract.Events.TITLE, "Walk");
        v.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
        // P3600S is one hour; with COUNT=3 the occurrences fall on days jd, jd+1 and jd+2.
        v.put(CalendarContract.Events.DURATION, "P3600S");
        v.put(CalendarContract.Events.RRULE, "FREQ=DAILY;COUNT=3");
        v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // insert returns the new row's URI, whose last path segment is the event id.
        long id = Long.parseLong(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v).getLastPathSegment());
        int jd = CalendarUtils.toDayNumber(start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.MONTH), start.get(Calendar.YEAR));
        CalendarEvent second = eventsOnJulianDay(jd + 1).get(0);
        // The last argument picks the delete scope; this test passes 0, and the series test below
        // passes 1.
        EventLoader.deleteOccurrences(app, second, id, 0);
        assertEquals(1, eventsOnJulianDay(jd).size());
        assertEquals(0, eventsOnJulianDay(jd + 1).size());
        assertEquals(1, eventsOnJulianDay(jd + 2).size());
        // Runs any tasks the delete posted to the main looper, so none are left pending when the
        // test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** East of UTC, deleting "this and following" from an all-day series' first day deletes the series. */
    @Test
    public void deleteFollowingFromFirstAllDayOccurrenceDeletesSeries() {
        // Tokyo is UTC+9, so the UTC midnight start lands at 09:00 local time on 4 March; the
        // saved zone is restored in the finally block.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(2030, Calendar.MARCH, 4);
            ContentValues v = new ContentValues();
            v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            v.put(CalendarContract.Events.TITLE, "Course");
            v.put(CalendarContract.Events.ALL_DAY, 1);
            v.put(CalendarContract.Events.DTSTART, utc.getTimeInMillis());
            v.put(CalendarContract.Events.DURATION, "P1D");
            v.put(CalendarContract.Events.RRULE, "FREQ=DAILY;COUNT=3");
            v.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
            long id = Long.parseLong(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v).getLastPathSegment());
            // The loaded first occurrence, dated 4 March 2030.
            CalendarEvent first = eventsOnJulianDay(CalendarUtils.toDayNumber(4, Calendar.MARCH, 2030)).get(0);
            // Scope 1 from the first occurrence must remove the whole series, so a query by the
            // event's id finds no row.
            EventLoader.deleteOccurrences(app, first, id, 1);
            Cursor row = app.getContentResolver().query(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null, null, null);
            assertEquals(0, row.getCount());
            row.close();
        } finally {
            // Restored even when an assertion fails, so later tests run in the usual default zone.
            TimeZone.setDefault(saved);
        }
    }
}
