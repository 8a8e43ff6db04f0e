package info.selmevia.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

import com.android.calendar.CalendarProvider;

import org.robolectric.Robolectric;

/**
 * Test helper shared by all areas: registers the calendar provider stand-in (stubs/) under
 * Robolectric and inserts one visible, writable local calendar.
 */
public final class CalendarProviderSetup {
    private CalendarProviderSetup() {}

    /**
     * Registers a fresh provider, grants the calendar permissions, forgets what Settings and
     * EventLoader cached from an earlier test, and returns the id of a new calendar "Test" (account test@example.com).
     */
    public static long install(Context context) {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        org.robolectric.Shadows.shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(
                android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        Settings.instance = null; // each test has a new Application: read its preferences
        EventLoader.clearAllCaches();
        EventLoader.allCalendars.clear();
        EventLoader.visibleCalendars.clear();
        Settings.currentWatchAccountIdList = "";
        long id = addCalendar(context, "Test", 0xFF3F51B5);
        EventLoader.refreshCalendarCache(context, true);
        return id;
    }

    public static long addCalendar(Context context, String displayName, int color) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, "test@example.com");
        v.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        v.put(CalendarContract.Calendars.NAME, displayName);
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
        v.put(CalendarContract.Calendars.OWNER_ACCOUNT, "test@example.com");
        v.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        v.put(CalendarContract.Calendars.VISIBLE, 1);
        v.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        Uri uri = context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v);
        return Long.parseLong(uri.getLastPathSegment());
    }
}
