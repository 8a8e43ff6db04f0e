/*
 * Shared Robolectric setup for widget tests. Each test starts with the US locale, New York time,
 * calendar permissions granted, fresh settings and caches, and a calendar installed through
 * CalendarProviderSetup. The helpers place widgets, read texts by id or across a view tree, tap
 * views while draining the main looper so broadcasts run, and add timed events to the test
 * calendar.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Widget tests place a widget the way a launcher does (the shadow AppWidgetManager inflates the
 * provider's layout and calls onUpdate), then read the applied views and fire their taps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTestBase.Launcher.class)
public abstract class WidgetsTestBase {
    protected Application context;
    /**
     * Id of the calendar installed in setUpWidgets; addEvent writes its events into this calendar.
     */
    protected long calendarId;

    /** The launcher's part for updates addressed to a provider: every placed instance gets them. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends a provider-wide update to each id placed for that provider, so current() reads
            // the refreshed views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Captured when JUnit builds the test instance, before setUpWidgets changes the defaults, so
     * restoreDefaults puts back the run's own values.
     */
    private final Locale savedLocale = Locale.getDefault();
    private final TimeZone savedZone = TimeZone.getDefault();

    @org.junit.After
    public void restoreDefaults() {
        Locale.setDefault(savedLocale);
        TimeZone.setDefault(savedZone);
    }

    @Before
    public void setUpWidgets() {
        context = RuntimeEnvironment.getApplication();
        // A fixed locale and zone keep texts such as "Week N" and event hours the same on every
        // machine.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Clearing the singleton makes getInstance build a new Settings, so one test's preferences
        // do not carry into the next.
        Settings.instance = null;
        Settings.getInstance(context).initPreferences();
        EventLoader.clearAllCaches();
        WidgetPresenceChecker.appWidgetManager = null;
        calendarId = CalendarProviderSetup.install(context);
    }

    protected ShadowAppWidgetManager launcher() {
        return shadowOf(AppWidgetManager.getInstance(context));
    }

    /** Places one widget and returns its view as the launcher shows it. */
    protected View place(Class<? extends AppWidgetProvider> provider, int layout) {
        int id = launcher().createWidget(provider, layout);
        // Idling the main looper lets the work queued by placement finish before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return launcher().getViewFor(id);
    }

    protected static String text(View root, int id) {
        View v = root.findViewById(id);
        // A missing view fails with its numeric id in the message instead of a
        // NullPointerException.
        assertNotNull("no view " + id, v);
        return ((TextView) v).getText().toString();
    }

    protected static String text(View root, String idName) {
        // Resolves the id by resource name, for ids built at run time such as numbered cells.
        return text(root, root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()));
    }

    /** Every text shown in a view tree, one entry per text view. */
    protected static java.util.List<String> texts(View root) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (root instanceof TextView) {
            if (root.getVisibility() == View.VISIBLE) {
                out.add(((TextView) root).getText().toString());
            }
        } else if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    /** The widget's view after the last update the launcher received. */
    protected View current(Class<? extends AppWidgetProvider> provider) {
        // Reads only the first placed instance, which suits tests that place one widget of the
        // provider.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
        return launcher().getViewFor(ids[0]);
    }

    /** Taps a view and lets the broadcasts it sends run. */
    protected void tap(View root, int id) {
        // performClick fires the view's pending intent. Idling then runs the broadcast it sends
        // and any widget update that follows.
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view and returns the activity that the tap started. */
    protected Intent tapForActivity(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric removes the intent from its list as it returns it, so each started activity
        // is seen once.
        Intent started = shadowOf(context).getNextStartedActivity();
        assertNotNull("the tap started no activity", started);
        return started;
    }

    protected static void assertOpens(Class<?> activity, Intent started) {
        assertEquals(activity.getName(), started.getComponent().getClassName());
    }

    /** A timed event on the test calendar. */
    protected long addEvent(String title, Calendar start, int hours) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
        // The long literal makes the product long, so a large hour count cannot overflow int.
        v.put(CalendarContract.Events.DTEND, start.getTimeInMillis() + hours * 3600000L);
        v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // The new row id is the last path segment of the URI the provider returns.
        return Long.parseLong(context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v).getLastPathSegment());
    }

    /** Today at the given hour. */
    protected static Calendar today(int hour) {
        // The default zone set in setUpWidgets applies, so the hour is New York time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
