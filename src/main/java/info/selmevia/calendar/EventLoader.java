/*
 * Reads calendars, event instances and reminders from the Android calendar provider and turns rows
 * into CalendarAccount, CalendarEvent and TimeMark objects. It also writes calendar visibility,
 * sync and time-zone flags and event deletions back to the provider. Static tables cache the
 * calendar list in allCalendars and visibleCalendars, and recent instance lists under keys built
 * from the clock minute and the queried range. Most event queries share the calendar_id clause
 * from buildCalendarFilter, which keeps only watched ids found in allCalendars, so
 * refreshCalendarCache has to run first or the clause falls back to the placeholder id -99999.
 * Synchronous queries return lists or cursors directly, while queryInstancesByRange and
 * queryReminders run on handlers that attachContext creates and report through callbacks, the
 * instanceResults table and broadcasts.
 */
package info.selmevia.calendar;

import android.accounts.Account;
import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.accounts.AccountManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared data lives in static fields, so every EventLoader sees the same calendar maps and event
 * caches; the asynchronous handlers, callbacks, context, queryId, eventList and listener belong to
 * one instance.
 */
public class EventLoader {
    /**
     * Selection for the reminders table with one argument, the event id as text, which
     * queryReminders supplies.
     */
    public static final String EVENT_ID_SELECTION = "event_id=?";
    /**
     * An access level of 500 is Calendars.CAL_ACCESS_CONTRIBUTOR, so this keeps calendars shown in
     * the provider whose access is contributor or higher; queryVisibleCalendars uses it, and
     * refreshCalendarCache stores the result in visibleCalendars.
     */
    public static final String VISIBLE_WRITABLE_SELECTION = "calendar_access_level>=500 AND visible=1";
    /**
     * Alias of the computed all-day column in INSTANCE_COLUMNS; INSTANCE_INDEX_DISPLAY_ALLDAY
     * gives its position.
     */
    public static final String DISP_ALLDAY_COLUMN = "dispAllday";

    /**
     * Projection for the calendars table; its order must match the CALENDAR_INDEX_* constants,
     * which readCalendarInfo and both calendar query handlers use to read each row.
     */
    public static final String[] CALENDAR_COLUMNS = {
        Calendars._ID, //0
        Calendars.ACCOUNT_NAME, //1
        Calendars.CALENDAR_DISPLAY_NAME, //2
        Calendars.OWNER_ACCOUNT, //3
        Calendars.VISIBLE, //4
        Calendars.CALENDAR_COLOR, //5
        Calendars.MAX_REMINDERS, //6
        Calendars.CALENDAR_ACCESS_LEVEL, //7
        Calendars.ALLOWED_REMINDERS, //8
        Calendars.ACCOUNT_TYPE,//9
        Calendars.CALENDAR_TIME_ZONE, //10
        Calendars.CAN_MODIFY_TIME_ZONE, //11
        Calendars.SYNC_EVENTS, //12
    };

    /**
     * Projection on the events table whose order the EVENT_INDEX_* constants follow.
     */
    public static final String[] EVENT_COLUMNS = {
        Events._ID,//0
        Events.DTSTART,//1
        Events.DTEND,//2
        Events.TITLE,//3,
        Events.DESCRIPTION,//4,
        Events.CALENDAR_ID,//5,
        Events.EVENT_TIMEZONE,//6
        Events.EVENT_COLOR,//7
        Events._SYNC_ID, //8
        Events.CALENDAR_TIME_ZONE, //9
        Events.CAN_MODIFY_TIME_ZONE};//10

    /**
     * Projection for instance queries: 36 columns whose positions the INSTANCE_INDEX_* constants
     * name and readEventRecord reads by raw number. Position 32 is computed and is 1 when the row
     * is all-day or lasts at least DateUtils.DAY_IN_MILLIS (86,400,000 ms), so an instance from
     * 10:00 to 10:00 the next day counts. Position 33 copies event_id as _id. Inserting or moving
     * a column shifts every later field.
     */
    public static final String[] INSTANCE_COLUMNS = {
        Instances.EVENT_ID, //0,
        Instances.BEGIN,//1
        Instances.END,//2
        Instances.END_DAY,//3
        Instances.END_MINUTE,//4
        Instances.START_DAY, //5
        Instances.START_MINUTE,//6
        Instances.TITLE,//7
        Instances.CALENDAR_ID, //8
        Instances.EVENT_TIMEZONE,
        Instances.EVENT_COLOR,
        Instances.DTSTART,
        Instances.DTEND,
        Instances.ALL_DAY,
        Instances.ORIGINAL_ALL_DAY,
        Instances.OWNER_ACCOUNT, //15
        Instances.RRULE,
        Instances.RDATE,
        Instances.ORGANIZER,
        Instances.DURATION,
        Instances.EXDATE, //20
        Events._SYNC_ID,
        Instances.STATUS,
        Instances.EVENT_LOCATION,
        Instances.DESCRIPTION,
        Instances.ACCESS_LEVEL, //25
        Instances.AVAILABILITY,
        Instances.HAS_ALARM,
        Instances.MAX_REMINDERS,
        Instances.ALLOWED_REMINDERS,
        Instances.GUESTS_CAN_INVITE_OTHERS,//30
        Instances.SELF_ATTENDEE_STATUS,
        "allDay=1 OR (end-begin)>=" + DateUtils.DAY_IN_MILLIS
            + " AS " + DISP_ALLDAY_COLUMN,
        "event_id AS _id",
        Instances.EVENT_COLOR_KEY, //34
        Instances.EVENT_END_TIMEZONE
    };

    /**
     * Projection for the reminders table; the REMINDERS_INDEX_* constants follow this order, and
     * RemindersQueryHandler reads by them.
     */
    public static final String[] REMINDER_COLUMNS = {
        Reminders._ID,
        Reminders.MINUTES,
        Reminders.METHOD};

    public static final int CALENDAR_INDEX_ID = 0;
    public static final int CALENDAR_INDEX_ACCOUNT_NAME = 1;
    public static final int CALENDAR_INDEX_DISPLAY_NAME = 2;
    public static final int CALENDAR_INDEX_OWNER_ACCOUNT = 3;
    public static final int CALENDAR_INDEX_VISIBLE = 4;
    public static final int CALENDAR_INDEX_COLOR = 5;

    public static final int CALENDAR_INDEX_MAX_REMINDER = 6;
    public static final int CALENDAR_INDEX_ACCESS_LEVEL = 7;
    public static final int CALENDAR_INDEX_ALLOWED_REMINDERS = 8;
    public static final int CALENDAR_INDEX_ACCOUNT_TYPE = 9;
    public static final int CALENDAR_INDEX_TIME_ZONE = 10;
    public static final int CALENDAR_INDEX_CAN_MODIFY_TIME_ZONE = 11;
    public static final int CALENDAR_INDEX_SYNCABLE = 12;

    public static final int EVENT_INDEX_ID = 0;
    public static final int EVENT_INDEX_DTSTART = 1;
    public static final int EVENT_INDEX_DTEND = 2;
    public static final int EVENT_INDEX_TITLE = 3;
    public static final int EVENT_INDEX_DESCRIPTION = 4;
    public static final int EVENT_INDEX_CALENDAR_ID = 5;
    public static final int EVENT_INDEX_EVENT_TIMEZONE = 6;
    public static final int EVENT_INDEX_EVENT_COLOR = 7;
    public static final int EVENT_INDEX_SYNC_ID = 8;
    public static final int EVENT_INDEX_CALENDAR_TIME_ZONE = 9;
    public static final int EVENT_INDEX_CAN_MODIFY_TIME_ZONE = 10;

    /**
     * Positions in INSTANCE_COLUMNS. readEventRecord reads plain numbers instead of these names,
     * so a change here does not reach it.
     */
    public static final int INSTANCE_INDEX_EVENT_ID = 0;
    public static final int INSTANCE_INDEX_BEGIN = 1;
    public static final int INSTANCE_INDEX_END = 2;
    public static final int INSTANCE_INDEX_END_DAY = 3;
    public static final int INSTANCE_INDEX_END_MINUTE = 4;
    public static final int INSTANCE_INDEX_START_DAY = 5;
    public static final int INSTANCE_INDEX_START_MINUTE = 6;
    public static final int INSTANCE_INDEX_TITLE = 7;
    public static final int INSTANCE_INDEX_CALENDAR_ID = 8;
    public static final int INSTANCE_INDEX_EVENT_TIMEZONE = 9;
    public static final int INSTANCE_INDEX_EVENT_COLOR = 10;
    public static final int INSTANCE_INDEX_DTSTART = 11;
    public static final int INSTANCE_INDEX_DTEND = 12;
    public static final int INSTANCE_INDEX_ALL_DAY = 13;
    public static final int INSTANCE_INDEX_ORIGINAL_ALL_DAY = 14;
    public static final int INSTANCE_INDEX_OWNER_ACCOUNT = 15;
    public static final int INSTANCE_INDEX_RRULE = 16;

    public static final int INSTANCE_INDEX_RDATE = 17;
    public static final int INSTANCE_INDEX_ORGANIZER = 18;
    public static final int INSTANCE_INDEX_DURATION = 19;
    public static final int INSTANCE_INDEX_EXDATE = 20;
    public static final int INSTANCE_INDEX_SYNC_ID = 21;
    public static final int INSTANCE_INDEX_STATUS = 22;
    public static final int INSTANCE_INDEX_EVENT_LOCATION = 23;
    public static final int INSTANCE_INDEX_DESCRIPTION = 24;
    public static final int INSTANCE_INDEX_ACCESS_LEVEL = 25;
    public static final int INSTANCE_INDEX_AVAILABILITY = 26;
    public static final int INSTANCE_INDEX_HAS_ALARM = 27;
    public static final int INSTANCE_INDEX_MAX_REMINDERS = 28;
    public static final int INSTANCE_INDEX_ALLOWED_REMINDERS = 29;
    public static final int INSTANCE_INDEX_GUESTS_CAN_INVITE_OTHERS = 30;
    public static final int INSTANCE_INDEX_SELF_ATTENDEE_STATUS = 31;
    public static final int INSTANCE_INDEX_DISPLAY_ALLDAY = 32;
    public static final int INSTANCE_INDEX_ID = 33;
    public static final int INSTANCE_INDEX_COLOR_KEY = 34;
    public static final int INSTANCE_INDEX_END_TIMEZONE = 35;

    public static final int REMINDERS_INDEX_ID = 0;
    public static final int REMINDERS_INDEX_MINUTES = 1;
    public static final int REMINDERS_INDEX_METHOD = 2;

    //Event queries
    public ContentResolver resolver;
    /**
     * Holds the VisibleCalendarsHandler, which fills visibleCalendars and sends
     * calendar_writable_result_returned.
     */
    public VisibleCalendarsHandler calendarsHandler;
    /**
     * Holds the CalendarsQueryHandler, which fills allCalendars; attachContext tests this field
     * for null to decide whether to build all four handlers.
     */
    public CalendarsQueryHandler visibleHandler;
    /**
     * Runs the instance queries started by queryInstancesByRange.
     */
    public EventsQueryHandler eventsHandler;
    /**
     * Runs the reminder queries started by queryReminders.
     */
    public RemindersQueryHandler remindersHandler;

    //Local cache
    public static Hashtable<String, ArrayList<CalendarEvent>> eventCacheByRange = new Hashtable<String, ArrayList<CalendarEvent>>();
    /**
     * Day-range cache shared by queryEventsCachedByDay and queryEventsByRangeMode. Keys from the
     * latter end in -rangemode: plus a mode, so the two kinds of key never collide.
     * clearEventCache empties only this table.
     */
    public static Hashtable<String, ArrayList<CalendarEvent>> eventCacheByDay = new Hashtable<String, ArrayList<CalendarEvent>>();
    /**
     * Set of the distinct, non-blank exDate values met by queryEventsCachedByRange; neither clear
     * method touches it.
     */
    public static Hashtable<String, Boolean> hasEventTitle = new Hashtable<String, Boolean>();
    public static Hashtable<String, Boolean> hasEventDay = new Hashtable<String, Boolean>();

    /* Instance query results, keyed by query id. */
    public static Hashtable<Integer, List<CalendarEvent>> instanceResults = new Hashtable<Integer, List<CalendarEvent>>();
    /**
     * Calendars keyed by String.valueOf(id), filled by refreshCalendarCache and
     * VisibleCalendarsHandler; isKnownCalendar and saveDefaultCalendarIds read it.
     */
    public static Hashtable<String, CalendarAccount> visibleCalendars = new Hashtable<String, CalendarAccount>();
    /**
     * Every calendar the provider returned, keyed like visibleCalendars. buildCalendarFilter keeps
     * only watched ids found here, and the Google checks look up accountType here.
     */
    public static Hashtable<String, CalendarAccount> allCalendars = new Hashtable<String, CalendarAccount>();

    public static Hashtable<String, DayEventGroup> calendarCache = new Hashtable<String, DayEventGroup>();

    /**
     * Receives each reminder list after listener does, with TimeMark fields carrying reminder data
     * as RemindersQueryHandler sets them.
     */
    public ResultCallback2 resultCallback;
    public RefreshCallback refreshCallback;
    /**
     * Key under which broadcastInstanceResult files eventList, and the queryID extra of its
     * broadcast; it is read when the query completes, not when it starts.
     */
    public int queryId = 0;
    public int appNameRes;

    /**
     * Last instance list loaded by EventsQueryHandler, replaced on each completion.
     */
    public List<CalendarEvent> eventList = null;

    public Context context;

    /**
     * Built lazily by the selection builders and shared by all instances; timeDateFormat uses the
     * 12-hour hh field.
     */
    public static SimpleDateFormat timeDateFormat = null;
    public static SimpleDateFormat titleDateFormat = null;
    public static SimpleDateFormat shortDateFormat = null;
    public AgendaListFragment hasLocalCalendar = null;
    public static boolean hasCalendarData = false;
    /**
     * Given each reminder list before resultCallback.
     */
    public ReminderFragment listener = null;

    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());
    public static SimpleDateFormat monthDayFormatAlt = new SimpleDateFormat("MM/dd", Locale.getDefault());

    /**
     * Returns a new list on each call, so a caller can change its copy without affecting others.
     */
    public static ArrayList<String> getHolidayCalendarSuffixes() {
        ArrayList<String> suffixes = new ArrayList<String>();
        suffixes.add(".taiwan#holiday");
        suffixes.add(".china#holiday");
        suffixes.add(".hong_kong#holiday");
        suffixes.add(".mo#holiday");
        suffixes.add(".malaysia#holiday");
        suffixes.add(".south_korea#holiday");
        suffixes.add(".japanese#holiday");
        suffixes.add(".singapore#holiday");


        return suffixes;
    }

    /**
     * Returns the string CalendarUtils gives for resourceId when Settings.useGoogleCalendarColor
     * is true, and otherwise the one it gives for Color.GRAY; the gray lookup runs in both cases.
     */
    public static String getLocalizedString(int resourceId) {
        String s = CalendarUtils.getResourceString(Color.GRAY);
        if (Settings.useGoogleCalendarColor == true) {
            return CalendarUtils.getResourceString(resourceId);
        }

        return s;
    }

    /**
     * Runs a synchronous instance query over the Julian day numbers startDay to endDay, restricted
     * to watched calendars. The caller owns the returned cursor and must close it; a null result
     * comes straight from the resolver.
     */
    public static final Cursor queryEventsByDay(ContentResolver resolver, Context context,
                                                int startDay, int endDay, String selection, String[] selectionArgs, String sortOrder) {
        String calendarFilter = buildCalendarFilter(Boolean.FALSE, context);
        String[] extraSelectionArgs = new String[0];
        Uri.Builder builder = Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(builder, startDay);
        ContentUris.appendId(builder, endDay);
        if (!TextUtils.isEmpty(selection)) {
            // The caller's selection goes first, in parentheses, so its own OR terms cannot escape
            // the AND; its ? placeholders then line up with selectionArgs, as the filter adds
            // none.
            calendarFilter = "(" + selection + ") AND " + calendarFilter;
            if (selectionArgs != null && selectionArgs.length > 0) {
                // Arguments are copied only when a selection exists; with an empty selection any
                // args given are dropped and an empty array is passed.
                extraSelectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length);
            }
        }
        if (sortOrder == null) {
            // Without an explicit order, rows come earliest first.
            sortOrder = Instances.BEGIN + " ASC";
        }

        return resolver.query(builder.build(), INSTANCE_COLUMNS, calendarFilter, extraSelectionArgs, sortOrder);
    }

    /**
     * Reloads allCalendars and visibleCalendars from the provider when isForcedMode is set or
     * either map is empty, and records the all-calendar ids in Settings.currentIdText. Without
     * calendar permission both queries return empty lists, so the maps stay empty and the next
     * call tries again. Any failure is printed and swallowed.
     */
    public static void refreshCalendarCache(Context context, boolean isForcedMode) {
        try {
            boolean needInitCalendarLists = false;
            if (allCalendars == null || allCalendars.size() == 0) {
                needInitCalendarLists = true;
            }
            if (visibleCalendars == null || visibleCalendars.size() == 0) {
                needInitCalendarLists = true;
            }

            if (isForcedMode == true || needInitCalendarLists == true) {
                // The query runs before allCalendars is cleared, so the old map stays in place
                // while the provider is read.
                ArrayList<CalendarAccount> cals = queryAllCalendars(context);
                Settings.currentIdText = "";
                allCalendars.clear();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i != cals.size(); i++) {
                    CalendarAccount c = cals.get(i);
                    allCalendars.put(String.valueOf(c.id), c);
                    sb.append(String.valueOf(c.id)).append("\n");
                }

                // One id per line with no trailing line break; for example calendars 1, 3 and 7
                // give three lines.
                Settings.currentIdText = sb.toString().trim();

                // Only visible calendars with contributor access or higher, per
                // VISIBLE_WRITABLE_SELECTION.
                cals = queryVisibleCalendars(context);
                visibleCalendars.clear();
                for (int i = 0; i != cals.size(); i++) {
                    CalendarAccount c = cals.get(i);
                    visibleCalendars.put(String.valueOf(c.id), c);
                }

                // On the first run no calendar has been chosen yet: the visible ones are watched.
                if (!Settings.getPreferences(context).contains(Settings.watchAccountIdListKey)) {
                    // Runs after both maps are rebuilt, because saveDefaultCalendarIds reads
                    // allCalendars and checks visibleCalendars through isKnownCalendar.
                    saveDefaultCalendarIds(context);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the instances of one calendar from the start of startDate to the end of endDate,
     * ordered by event id, with no watched-calendar filter and no permission check. Passing -9999
     * drops the calendar condition and returns instances of every calendar. Both Calendar
     * arguments are changed in place.
     */
    public static ArrayList<CalendarEvent> queryEventsForCalendar(ContentResolver resolver, Context context,
                                                                  long calendarId, Calendar startDate, Calendar endDate) {
        ArrayList<CalendarEvent> clist = new ArrayList<CalendarEvent>();

        //Prepare start and end dates
        final Calendar now = Calendar.getInstance();

        // The start moves to 00:00:01.000 of its day. The end below keeps whatever millisecond it
        // had, so it lands between 23:59:59.000 and 23:59:59.999.
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 1);
        startDate.set(Calendar.MILLISECOND, 0);
        long starttime = startDate.getTimeInMillis();

        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        long endtime = endDate.getTimeInMillis();

        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, starttime);
        ContentUris.appendId(builder, endtime);

        String[] selectionArgs = new String[0];

        String calendarSelection = " (" + Instances.CALENDAR_ID + " = " + calendarId + ") ";
        if (calendarId == -9999)
            calendarSelection = "";

        Cursor cursor_result = resolver.query(builder.build(), INSTANCE_COLUMNS,
            calendarSelection,
            selectionArgs,
            Instances.EVENT_ID + " ASC");
        if (cursor_result != null) {
            while (cursor_result.moveToNext()) {
                CalendarEvent eventRecord = readEventRecord(cursor_result);
                clist.add(eventRecord);
            }

            cursor_result.close();
        }

        return clist;
    }

    /**
     * Like queryEventsForCalendar but for several calendars and newest first, returning an empty
     * list when calendar permissions are missing. A non-null calendarIdList replaces calId: its
     * entries are joined as given into an IN clause, and an empty array removes the calendar
     * condition. With a null list, calId -9999 returns an empty list instead of every calendar.
     */
    public static ArrayList<CalendarEvent> queryEventsForCalendars(ContentResolver resolver, Context context,
                                                                   long calId, String[] calendarIdList, Calendar startDate, Calendar endDate) {
        ArrayList<CalendarEvent> clist = new ArrayList<CalendarEvent>();
        if (!PermissionHelper.hasPermissions(context, MainActivity.requiredPermissions))
            return clist;

        //Prepare start and end dates
        final Calendar now = Calendar.getInstance();

        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 1);
        startDate.set(Calendar.MILLISECOND, 0);
        long starttime = startDate.getTimeInMillis();

        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        long endtime = endDate.getTimeInMillis();

        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, starttime);
        ContentUris.appendId(builder, endtime);

        String[] selectionArgs = new String[0];

        String calendarSelection = " (" + Instances.CALENDAR_ID + " = " + calId + ") ";
        if (calendarIdList != null) {
            StringBuffer sb = new StringBuffer();
            boolean hasElement = false;
            for (int j = 0; j != calendarIdList.length; j++) {
                hasElement = true;
                sb.append(calendarIdList[j]);
                if (j != calendarIdList.length - 1)
                    sb.append(",");
            }
            if (hasElement == true) {
                // For entries 2 and 5 the clause reads (calendar_id IN (2,5)).
                calendarSelection = " (" + Instances.CALENDAR_ID + " IN (" + sb.toString() + ")) ";
            } else {
                // Only an empty array reaches here, which leaves no calendar condition at all.
                calendarSelection = "";
            }
        } else {
            if (calId == -9999) {
                return clist;
            }
        }

        Cursor cursor_result = resolver.query(builder.build(), INSTANCE_COLUMNS,
            calendarSelection,
            selectionArgs,
            Instances.BEGIN + " DESC");
        if (cursor_result != null) {
            while (cursor_result.moveToNext()) {
                CalendarEvent eventRecord = readEventRecord(cursor_result);
                clist.add(eventRecord);
            }

            cursor_result.close();
        }

        return clist;
    }

    /**
     * Loads instances of watched calendars from the start of starttimeCalendar to the end of
     * endtimeCalendar in event-id order, serving repeats from eventCacheByRange. Both Calendar
     * arguments are normalized in place after the key has been built from their incoming values.
     */
    public static ArrayList<CalendarEvent> queryEventsCachedByRange(ContentResolver resolver, Context context,
                                                                    int SortOrder, Calendar starttimeCalendar, Calendar endtimeCalendar) {
        ArrayList<CalendarEvent> tmpList = new ArrayList<CalendarEvent>();
        Calendar now = Calendar.getInstance();
        // The key joins the current minute and hour with the raw range, so at 14:05 it starts with
        // 5:14-. A new minute makes a new key and a fresh query, while old entries stay until
        // clearAllCaches.
        String strCacheKey = now.get(Calendar.MINUTE) + ":" + now.get(Calendar.HOUR_OF_DAY) + "-" + starttimeCalendar.getTimeInMillis() + "," + endtimeCalendar.getTimeInMillis();
        if (eventCacheByRange.containsKey(strCacheKey) == true) {
            return eventCacheByRange.get(strCacheKey);
        } else {
            //Prepare start and end dates
            final Calendar startDate = starttimeCalendar;
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 1);
            startDate.set(Calendar.MILLISECOND, 0);
            long starttime = startDate.getTimeInMillis();

            final Calendar endDate = endtimeCalendar;
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            endDate.set(Calendar.MINUTE, 59);
            endDate.set(Calendar.SECOND, 59);
            long endtime = endDate.getTimeInMillis();

            Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, starttime);
            ContentUris.appendId(builder, endtime);

            String[] selectionArgs = new String[0];

            // Restricts the rows to watched calendars, so allCalendars must already be loaded.
            String selection = buildCalendarFilter(Boolean.FALSE, context);
            boolean doCache = true;

            try {
                Cursor cr = resolver.query(builder.build(), INSTANCE_COLUMNS,
                    selection,
                    selectionArgs,
                    Instances.EVENT_ID + " ASC");

                if (cr != null) {
                    while (cr.moveToNext()) {
                        CalendarEvent eventRecord = readEventRecord(cr);
                        tmpList.add(eventRecord);
                        // exDate holds the instance location column (see readEventRecord), which
                        // readEventRecord has already turned from null into an empty string, so
                        // trim cannot fail here.
                        String curTitle = eventRecord.exDate.trim();
                        if (!curTitle.equals("")) {
                            if (hasEventTitle != null) {
                                if (hasEventTitle.containsKey(curTitle) == false) {
                                    hasEventTitle.put(curTitle, true);
                                }
                            }
                        }
                        // exRule holds the _SYNC_ID column. One instance without it keeps this
                        // whole list out of the cache, though the list is still returned.
                        if (eventRecord.exRule == null) {
                            doCache = false;
                        }
                    }

                    cr.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Empty results are never cached, so a range with no events is queried again on each
            // call.
            if (tmpList.size() > 0 && doCache == true) {
                eventCacheByRange.put(strCacheKey, tmpList);
            }
        }

        return tmpList;
    }

    /**
     * Loads instances of watched calendars for the Julian days startDay to endDay and reuses
     * eventCacheByDay within the same clock minute and hour. Settings.getSortingIndex sets the
     * order: 1 gives newest first, 2 gives newest first regrouped by sortEventsByStart, and any
     * other value gives earliest first.
     */
    public static ArrayList<CalendarEvent> queryEventsCachedByDay(ContentResolver resolver, Context context, int sortOrder, int startDay, int endDay) {
        ArrayList<CalendarEvent> tmpList = new ArrayList<CalendarEvent>();
        Calendar now = Calendar.getInstance();
        int sortValue = Settings.getInstance(context).getSortingIndex();
        // Example key: days 10 to 16 queried at 09:30 give 30:9-10,16; the sorting index is not
        // part of it.
        String strCacheKey = now.get(Calendar.MINUTE) + ":" + now.get(Calendar.HOUR_OF_DAY) + "-" + startDay + "," + endDay;
        if (eventCacheByDay.containsKey(strCacheKey) == true) {
            Log.d("calendar", "SYNC QUERY (LIST) HIT");
            return eventCacheByDay.get(strCacheKey);
        } else {
            Uri.Builder builder = Instances.CONTENT_BY_DAY_URI.buildUpon();
            ContentUris.appendId(builder, startDay);
            ContentUris.appendId(builder, endDay);

            String[] selectionArgs = new String[0];

            String selection = buildCalendarFilter(Boolean.FALSE, context);
            boolean doCache = true;

            String sortString = Instances.BEGIN + " ASC";
            if (sortValue == 1 || sortValue == 2) {
                sortString = Instances.BEGIN + " DESC";
            }
            try {
                Cursor cr = resolver.query(builder.build(), INSTANCE_COLUMNS,
                    selection,
                    selectionArgs,
                    sortString);

                if (cr != null) {
                    while (cr.moveToNext()) {
                        CalendarEvent eventRecord = readEventRecord(cr);
                        tmpList.add(eventRecord);
                        if (eventRecord.exRule == null) {
                            doCache = false;
                        }
                    }

                    cr.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Regrouping happens before caching, so cached lists already carry it.
            if (sortValue == 2) {
                tmpList = sortEventsByStart(tmpList);
            }
            // Empty lists, and lists containing any instance without a sync id (exRule null), are
            // not cached.
            if (tmpList != null && tmpList.size() > 0 && doCache == true) {

                eventCacheByDay.put(strCacheKey, tmpList);
            }
        }
        return tmpList;
    }

    /**
     * Same query as queryEventsCachedByDay with a fixed earliest-first order, bypassing
     * eventCacheByDay and the sorting setting. Errors are printed, and whatever rows were read so
     * far are returned.
     */
    public static ArrayList<CalendarEvent> queryEventsByDayUncached(ContentResolver resolver, Context context, int sortOrder, int startDay, int endDay) {
        ArrayList<CalendarEvent> tmpList = new ArrayList<CalendarEvent>();
        try{
            Uri.Builder builder = Instances.CONTENT_BY_DAY_URI.buildUpon();
            ContentUris.appendId(builder, startDay);
            ContentUris.appendId(builder, endDay);

            String[] selectionArgs = new String[0];

            String selection = buildCalendarFilter(Boolean.FALSE, context);

            String sortString = Instances.BEGIN + " ASC";

            Cursor cr = resolver.query(builder.build(), INSTANCE_COLUMNS,
                selection,
                selectionArgs,
                sortString);

            if (cr != null) {
                while (cr.moveToNext()) {
                    CalendarEvent eventRecord = readEventRecord(cr);
                    tmpList.add(eventRecord);
                }

                cr.close();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return tmpList;
    }

    /**
     * queryEventsByDay with a permission gate: without the permissions in
     * MainActivity.requiredPermissions it returns null without querying. Callers must handle null
     * and close any cursor they get.
     */
    public static final Cursor queryEventsByDayIfPermitted(ContentResolver resolver, Context context, int startDay, int endDay, String selection, String[] selectionArgs, String sortOrder) {
        Cursor calCursor = null;

        if (PermissionHelper.hasPermissions(context, MainActivity.requiredPermissions)) {
            String calendarFilter = buildCalendarFilter(Boolean.FALSE, context);
            String[] extraSelectionArgs = new String[0];
            Uri.Builder builder = Instances.CONTENT_BY_DAY_URI.buildUpon();
            ContentUris.appendId(builder, startDay);
            ContentUris.appendId(builder, endDay);
            if (!TextUtils.isEmpty(selection)) {
                calendarFilter = "(" + selection + ") AND " + calendarFilter;
                if (selectionArgs != null && selectionArgs.length > 0) {
                    extraSelectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length);
                }

            }
            if (sortOrder == null) {
                sortOrder = Instances.BEGIN + " ASC";
            }

            calCursor = resolver.query(builder.build(), INSTANCE_COLUMNS, calendarFilter, extraSelectionArgs, sortOrder);
        }

        return calCursor;
    }

    /**
     * Returns the first row, in DTSTART order, among the instances of eventId inside the
     * millisecond window startCal to endCal, limited to watched calendars. Returns null when the
     * cursor is null or no row matches, so an event in a calendar outside the watch list is not
     * found.
     */
    public static CalendarEvent queryEventById(ContentResolver resolver, Context context, long eventId, Calendar startCal, Calendar endCal) {
        String[] selectionArgs = new String[0];
        String selection = buildCalendarFilter(Boolean.FALSE, context);

        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startCal.getTimeInMillis());
        ContentUris.appendId(builder, endCal.getTimeInMillis());

        // selection is the WHERE clause
        String whereClause = "(" + "event_id" + " = " + eventId + ") AND " + selection;

        Cursor cursor = resolver.query(builder.build(), INSTANCE_COLUMNS, whereClause, selectionArgs, Instances.DTSTART + " ASC");

        if (cursor == null) {
            return null;
        }
        CalendarEvent cEvent = null;
        if (cursor.moveToNext())
            cEvent = readEventRecord(cursor);

        cursor.close();
        return cEvent;
    }

    /**
     * Same lookup as queryEventById over the Julian days startDay to endDay. Any exception,
     * including a SecurityException from missing permissions, is printed and yields null.
     */
    public static CalendarEvent queryEventByIdInDays(ContentResolver resolver, Context context, long eventId, int startDay, int endDay) {
        try {
            String[] selectionArgs = new String[0];
            String selection = buildCalendarFilter(Boolean.FALSE, context);

            Uri.Builder builder = Instances.CONTENT_BY_DAY_URI.buildUpon();
            ContentUris.appendId(builder, startDay);
            ContentUris.appendId(builder, endDay);

            String whereClause = "(" + "event_id" + " = " + eventId + ") AND " + selection;

            Cursor cursor = resolver.query(builder.build(), INSTANCE_COLUMNS, whereClause, selectionArgs, Instances.DTSTART + " ASC");

            if (cursor == null) {
                return null;
            }
            CalendarEvent cEvent = null;
            if (cursor.moveToNext())
                cEvent = readEventRecord(cursor);

            cursor.close();
            return cEvent;
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a sorted copy in which instances starting at or after today's local midnight come
     * before those that started earlier, and the input list is left unchanged. A null list is
     * returned as is, and if cloning or sorting throws, the original list is returned.
     */
    public static ArrayList<CalendarEvent> sortEventsByStart(ArrayList<CalendarEvent> list) {
        if (list != null) {
            try {
                ArrayList<CalendarEvent> clonedList = (ArrayList<CalendarEvent>) list.clone();

                Calendar now = Calendar.getInstance();
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                // Midnight of the current day in the default time zone is the boundary between the
                // two groups.
                final long sampleTime = now.getTimeInMillis();

                Collections.sort(clonedList, new Comparator<CalendarEvent>() {
                    @Override
                    public int compare(CalendarEvent object1, CalendarEvent object2) {
                        int order = 0;
                        try {
                            // Each side is 1 if it starts at or after midnight and 0 otherwise;
                            // getEventDayOffset applies the same test. Example: A began yesterday
                            // (0) and B begins at 09:00 today (1), so compare(A, B) returns 1 and
                            // B sorts ahead of A.
                            int dayIndex1 = getEventDayOffset(object1, sampleTime);
                            int dayIndex2 = isEventStartedAfter(object2, sampleTime);
                            if (dayIndex1 > dayIndex2)
                                return -1;
                            if (dayIndex1 < dayIndex2)
                                return 1;
                            // Within a group the loaded order stays.
                            int pos1 = clonedList.indexOf(object1);
                            int pos2 = clonedList.indexOf(object2);
                            return Integer.compare(pos1, pos2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Reached only when the group test throws; such pairs count as equal.
                        return order;
                    }

                });

                return clonedList;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Asks every com.google account on the device to sync with each calendar sync adapter it is
     * syncable for. Returns quietly when context is null or CalendarUtils.isCalendarAllowed is
     * false, and any error is printed and swallowed.
     */
    public static void requestCalendarSync(Context context) {
        try {
            Log.d("calendar", "Request Sync...");
            if (context == null) {
                return;
            }

            if (CalendarUtils.isCalendarAllowed(context) == false) {
                return;
            }

            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            for (Account account : accounts) {
                // The adapter list is fetched again for each account, and an account gets one
                // request per matching adapter entry, each with an empty extras bundle.
                SyncAdapterType[] list = ContentResolver.getSyncAdapterTypes();

                for (SyncAdapterType sa : list) {
                    if (sa.authority.equals("com.android.calendar")) {
                        // A syncable state of 0 (not syncable) or below (unknown) skips the
                        // request.
                        if (ContentResolver.getIsSyncable(account, sa.authority) > 0) {

                            Bundle params = new Bundle();
                            ContentResolver.requestSync(account, sa.authority, params);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when some entry of visibleCalendars has this id; an empty or unloaded map gives false.
     * It scans the values instead of using the String key.
     */
    public static boolean isKnownCalendar(long cidlong) {
        if (visibleCalendars == null || visibleCalendars.size() == 0)
            return false;
        if (visibleCalendars != null) {
            Enumeration en = visibleCalendars.keys();
            while (en.hasMoreElements()) {
                String sCurCalId = (String) en.nextElement();
                CalendarAccount cal = visibleCalendars.get(sCurCalId);
                if (cal.id == cidlong)
                    return true;
            }
        }
        return false;
    }

    /**
     * Sets SYNC_EVENTS to 1 or 0, but only for calendars that allCalendars lists with the
     * com.google account type; other ids, and ids missing from the cache, are left unchanged.
     */
    public static void setCalendarSyncEvents(Context context, long cidLong, boolean synced) {
        try {
            if (isGoogleCalendar(cidLong) == true) {
                ContentValues values = new ContentValues();
                Uri cidUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, cidLong);
                values.put(CalendarContract.Calendars.SYNC_EVENTS, synced ? 1 : 0);
                context.getContentResolver().update(cidUri, values, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans allCalendars for this id with account type com.google; it returns false when the id is
     * absent or belongs to another account type.
     */
    public static boolean isGoogleCalendar(long cidLong) {
        try {
            if (allCalendars != null) {
                Enumeration en = allCalendars.keys();
                while (en.hasMoreElements()) {
                    String sCurCalId = en.nextElement().toString();
                    CalendarAccount cal = allCalendars.get(sCurCalId);
                    if (cal.id == cidLong && cal.accountType.equals("com.google")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Writes tzid as the calendar's time zone. A null tzid does nothing, and failures are printed.
     */
    public static void setCalendarTimeZone(Context context, CalendarAccount cal, String tzid) {
        if (tzid != null) {
            try {
                // The URI marks the caller as a sync adapter and names the calendar's account, the
                // form CalendarContract requires for sync-adapter writes; withAppendedId then adds
                // the calendar id to the path and keeps those parameters.
                Uri asSyncAdapter = Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(Calendars.ACCOUNT_NAME, cal.accountName)
                    .appendQueryParameter(Calendars.ACCOUNT_TYPE, cal.accountType)
                    .build();
                ContentValues values = new ContentValues();
                Uri cidUri = ContentUris.withAppendedId(asSyncAdapter, cal.id);
                values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, tzid);
                context.getContentResolver().update(cidUri, values, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the provider has a LOCAL-type calendar whose account name is local@newcalendar and
     * whose display name is one of the four listed. It queries the provider directly instead of
     * allCalendars, and errors give false.
     */
    public static boolean hasLocalCalendar(Context context) {
        try {
            ArrayList<String> localNames = new ArrayList<String>();
            localNames.add("local@newcalendar");

            ArrayList<String> localDispNames = new ArrayList<String>();
            localDispNames.add("Local calendar"); //local
            localDispNames.add("本地日曆"); //zh
            localDispNames.add("本地日历"); //zh-cn
            localDispNames.add("ローカルカレンダー"); //ja

            ArrayList<CalendarAccount> cals = queryAllCalendars(context);
            for (CalendarAccount myCal : cals) {
                if (myCal.accountType.equals("LOCAL")) {
                    if (localNames.indexOf(myCal.accountName) > -1) {
                        if (localDispNames.indexOf(myCal.displayName) > -1)
                            return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets VISIBLE to 1 and leaves SYNC_EVENTS untouched, unlike showCalendar.
     */
    public static void setCalendarVisible(Context context, long cidLong) {
        try {
            ContentValues values = new ContentValues();
            Uri cidUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, cidLong);
            values.put(CalendarContract.Calendars.VISIBLE, 1);
            context.getContentResolver().update(cidUri, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the reminder list from RemindersQueryHandler.
     */
    public interface ResultCallback2 {
        void onResultReady(ArrayList<TimeMark> calendarEvents);
    }

    /**
     * Returns the 1 or 0 of isEventStartedAfter; sortEventsByStart uses it for the left operand.
     */
    public static int getEventDayOffset(CalendarEvent arg1, long arg2) {
        return isEventStartedAfter(arg1, arg2);
    }

    /**
     * Sets VISIBLE to 1, and also SYNC_EVENTS to 1 when allCalendars records the id as a
     * com.google calendar.
     */
    public static void showCalendar(Context context, long cidLong) {
        try {
            boolean isGoogleCal = isGoogleCalendar(cidLong);
            ContentValues values = new ContentValues();
            Uri cidUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, cidLong);

            values.put(CalendarContract.Calendars.VISIBLE, 1);
            if (isGoogleCal) {
                values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
            }

            context.getContentResolver().update(cidUri, values, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes the rows of a calendars query, adds each one to visibleCalendars without clearing the
     * map first, then sends calendar_writable_result_returned. Rows are read through the
     * CALENDAR_INDEX_* constants, so the query must use CALENDAR_COLUMNS or a projection in the
     * same order.
     */
    public final class VisibleCalendarsHandler extends AsyncQueryHandler {
        public VisibleCalendarsHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);

            try {
                StringBuffer sb = new StringBuffer();
                // A null cursor throws here; the exception is printed, and the finally block still
                // sends the broadcast.
                while (cursor.moveToNext()) {
                    CalendarAccount cacc = new CalendarAccount();
                    cacc.id = cursor.getLong(CALENDAR_INDEX_ID);
                    cacc.displayName = cursor.getString(CALENDAR_INDEX_DISPLAY_NAME);
                    cacc.accountName = cursor.getString(CALENDAR_INDEX_ACCOUNT_NAME);
                    cacc.ownerAccount = cursor.getString(CALENDAR_INDEX_OWNER_ACCOUNT);
                    cacc.visible = cursor.getInt(CALENDAR_INDEX_VISIBLE);
                    cacc.color = cursor.getInt(CALENDAR_INDEX_COLOR);
                    cacc.maxReminders = cursor.getInt(CALENDAR_INDEX_MAX_REMINDER);
                    cacc.accessLevel = cursor.getInt(CALENDAR_INDEX_ACCESS_LEVEL);
                    cacc.allowedReminders = cursor.getString(CALENDAR_INDEX_ALLOWED_REMINDERS);

                    // Only the nine fields read above are set; accountType, the time zone,
                    // canModify and syncEvents are not, unlike in readCalendarInfo.
                    visibleCalendars.put(String.valueOf(cacc.id), cacc);
                    sb.append(String.valueOf(cacc.id)).append("\n");
                }

                boolean use_it = MainActivity.readyFlag;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
                // The broadcast goes out on success and failure alike, so receivers cannot assume
                // the map changed.
                broadcastWritableResult();
            }
        }

    }

    /**
     * Needs the context that attachContext sets; receivers must use this exact action string.
     */
    public final void broadcastWritableResult() {
        Intent broadcast = new Intent("calendar_writable_result_returned");
        context.sendBroadcast(broadcast);
    }

    /**
     * Builds a CalendarAccount from the current row of a cursor projected with CALENDAR_COLUMNS,
     * reading all 13 of its columns through the CALENDAR_INDEX_* constants. The cursor is neither
     * moved nor closed.
     */
    public static CalendarAccount readCalendarInfo(Cursor c) {
        long cId = c.getLong(CALENDAR_INDEX_ID);
        String cName = c.getString(CALENDAR_INDEX_DISPLAY_NAME);
        String cAccName = c.getString(CALENDAR_INDEX_ACCOUNT_NAME);
        String cOwnerAcc = c.getString(CALENDAR_INDEX_OWNER_ACCOUNT);
        int c_visible = c.getInt(CALENDAR_INDEX_VISIBLE);
        int c_color = c.getInt(CALENDAR_INDEX_COLOR);
        int c_maxReminders = c.getInt(CALENDAR_INDEX_MAX_REMINDER);
        int c_access_level = c.getInt(CALENDAR_INDEX_ACCESS_LEVEL);
        String c_allowed_reminders = c.getString(CALENDAR_INDEX_ALLOWED_REMINDERS);
        String c_account_type = c.getString(CALENDAR_INDEX_ACCOUNT_TYPE);
        String c_time_zone = c.getString(CALENDAR_INDEX_TIME_ZONE);
        int c_modify_time_zone = c.getInt(CALENDAR_INDEX_CAN_MODIFY_TIME_ZONE);
        int c_syncable = c.getInt(CALENDAR_INDEX_SYNCABLE);

        CalendarAccount cacc = new CalendarAccount();
        cacc.id = cId;
        cacc.accountName = cAccName;
        cacc.displayName = cName;
        cacc.ownerAccount = cOwnerAcc;
        cacc.visible = c_visible;
        cacc.color = c_color;
        cacc.accountType = c_account_type;
        cacc.maxReminders = c_maxReminders;
        cacc.accessLevel = c_access_level;
        cacc.allowedReminders = c_allowed_reminders;
        cacc.timeZone = c_time_zone;
        cacc.canModify = c_modify_time_zone;
        cacc.syncEvents = c_syncable;
        return cacc;
    }

    /**
     * Takes the rows of a calendars query, adds each one to allCalendars, sets
     * Settings.currentIdText and hasCalendarData, then sends calendar_result_returned. Rows are
     * read through CALENDAR_INDEX_*, so the projection must follow the order of CALENDAR_COLUMNS.
     */
    public final class CalendarsQueryHandler extends AsyncQueryHandler {
        public CalendarsQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);

            try {
                StringBuffer sb = new StringBuffer();
                while (cursor.moveToNext()) {
                    CalendarAccount cacc = new CalendarAccount();
                    cacc.id = cursor.getLong(CALENDAR_INDEX_ID);
                    cacc.displayName = cursor.getString(CALENDAR_INDEX_DISPLAY_NAME);
                    cacc.accountName = cursor.getString(CALENDAR_INDEX_ACCOUNT_NAME);
                    cacc.ownerAccount = cursor.getString(CALENDAR_INDEX_OWNER_ACCOUNT);
                    cacc.visible = cursor.getInt(CALENDAR_INDEX_VISIBLE);
                    cacc.color = cursor.getInt(CALENDAR_INDEX_COLOR);
                    cacc.maxReminders = cursor.getInt(CALENDAR_INDEX_MAX_REMINDER);
                    cacc.accessLevel = cursor.getInt(CALENDAR_INDEX_ACCESS_LEVEL);
                    cacc.allowedReminders = cursor.getString(CALENDAR_INDEX_ALLOWED_REMINDERS);

                    // As in VisibleCalendarsHandler, accountType and the time-zone and sync fields
                    // stay unset. The map is not cleared, so calendars removed since the last load
                    // remain.
                    allCalendars.put(String.valueOf(cacc.id), cacc);
                    sb.append(String.valueOf(cacc.id)).append("\n");
                }
                // Ids end with a trailing newline here, unlike the trimmed text
                // refreshCalendarCache writes; with no rows the text becomes NIL and
                // hasCalendarData becomes false.
                if (cursor.getCount() > 0) {
                    Settings.currentIdText = sb.toString();
                    hasCalendarData = true;
                } else {
                    hasCalendarData = false;
                    Settings.currentIdText = "NIL";
                }

                boolean use_it = MainActivity.readyFlag;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
                // Sent even when reading failed.
                broadcastCalendarResult();
            }
        }
    }

    /**
     * Needs the context from attachContext; receivers listen for calendar_result_returned.
     */
    public final void broadcastCalendarResult() {
        Intent broadcast = new Intent("calendar_result_returned");
        context.sendBroadcast(broadcast);
    }

    /**
     * Turns the current row of an INSTANCE_COLUMNS cursor into a CalendarEvent, reading positions
     * by number; each field takes the column at its position whatever the field is named.
     * rawTitle, rawContent and exDate come back as empty strings instead of null, a zero color
     * falls back to a cached calendar color, and convertEventTimes runs last.
     */
    public static CalendarEvent readEventRecord(Cursor cursor_result) {
        CalendarEvent event = new CalendarEvent();
        // Position 0 is EVENT_ID, so rowId holds the event id, while position 8, read into eventId
        // further down, is CALENDAR_ID.
        event.rowId = cursor_result.getLong(0);
        event.startMillis = cursor_result.getLong(1);
        event.endMillis = cursor_result.getLong(2);
        event.calendarName = cursor_result.getString(3);
        // Positions 3, 5 and 6 are END_DAY, START_DAY and START_MINUTE, read as strings into
        // calendarName, accountName and timeZoneName.
        event.accountName = cursor_result.getString(5);
        event.timeZoneName = cursor_result.getString(6);
        event.rawTitle = cursor_result.getString(7);
        event.eventId = cursor_result.getLong(8);
        event.uid = cursor_result.getString(9);
        event.displayColor = cursor_result.getInt(10);
        // Positions 11 and 12 are the event's DTSTART and DTEND; convertEventTimes copies them
        // into recurrenceEndMillis and timeStampMillis.
        event.lastModifiedMillis = cursor_result.getLong(11);
        event.dtStampMillis = cursor_result.getLong(12);
        event.allDay = cursor_result.getLong(13);
        event.originalEndMillis = cursor_result.getLong(14);
        event.category = cursor_result.getString(15); //owner account
        event.description = cursor_result.getString(16); // RRULE
        event.location = cursor_result.getString(17);
        event.matchCategory = cursor_result.getString(18);
        // Position 20 is EXDATE and position 19 is DURATION; deleteOccurrences extends the EXDATE
        // text held in rrule.
        event.rrule = cursor_result.getString(20);
        event.duration = cursor_result.getString(19);
        // Position 21 is _SYNC_ID; the cached queries skip caching when it is null.
        event.exRule = cursor_result.getString(21);
        event.eventStatus = cursor_result.getString(22);
        // Position 23 is EVENT_LOCATION and position 24 is DESCRIPTION.
        event.exDate = cursor_result.getString(23);
        event.rawContent = cursor_result.getString(24);
        // Positions 25 to 31 are ACCESS_LEVEL, AVAILABILITY, HAS_ALARM, MAX_REMINDERS,
        // ALLOWED_REMINDERS, GUESTS_CAN_INVITE_OTHERS and SELF_ATTENDEE_STATUS, in field order.
        event.status = cursor_result.getInt(25);
        event.tzOffset = cursor_result.getInt(26);
        event.visibility = cursor_result.getInt(27);
        event.transparency = cursor_result.getInt(28);
        event.recurrenceRule = cursor_result.getString(29);
        event.priority = cursor_result.getInt(30);
        event.sequence = cursor_result.getInt(31);
        // Position 32 is the computed all-day flag; position 33, the _id alias, is skipped.
        event.importance = cursor_result.getInt(32);
        // Position 34 is EVENT_COLOR_KEY, read with getInt, and position 35 is EVENT_END_TIMEZONE.
        event.defaultColorIndex = cursor_result.getInt(34);
        event.syncId = cursor_result.getString(35);

        //handle nulls
        if (event.rawTitle == null) {
            event.rawTitle = "";
        }
        if (event.rawContent == null) {
            event.rawContent = "";
        }
        if (event.exDate == null) {
            event.exDate = "";
        }

        //handle color
        if (event.displayColor == 0) {
            //traverse local store
            Enumeration en = allCalendars.keys();
            // Takes the color of the first cached calendar whose id equals eventId, which holds
            // the calendar id; if allCalendars lacks that calendar, the color stays 0.
            while (en.hasMoreElements()) {
                String sCurCalId = en.nextElement().toString();
                CalendarAccount cal = allCalendars.get(sCurCalId);
                if (cal.id == event.eventId) {
                    event.displayColor = cal.color;
                    break;
                }
            }
        }
        // Runs after every field is filled, because it copies the raw times before adjusting
        // all-day ones.
        convertEventTimes(event);

        return event;
    }

    /**
     * Saves the provider's raw times in recurrenceEndMillis, timeStampMillis, dueMillis and
     * completedMillis. Then, for rows with allDay == 1 only, it passes start, end and the two
     * other stamps through CalendarUtils.toLocalCalendar. The provider stores all-day events at UTC
     * midnight, so their raw values do not line up with the device's local day.
     */
    public static void convertEventTimes(CalendarEvent event) {
        // These raw copies are what deleteOccurrences uses: dueMillis is the occurrence's stored
        // start and recurrenceEndMillis is the series DTSTART, both taken before any all-day
        // shift.
        event.recurrenceEndMillis = event.lastModifiedMillis;
        event.timeStampMillis = event.dtStampMillis;
        event.dueMillis = event.startMillis;
        event.completedMillis = event.endMillis;
        if (1 == event.allDay) {
            event.lastModifiedMillis = CalendarUtils.toLocalCalendar(event.recurrenceEndMillis).getTimeInMillis();
            event.dtStampMillis = CalendarUtils.toLocalCalendar(event.dtStampMillis).getTimeInMillis();
            event.startMillis = CalendarUtils.toLocalCalendar(event.startMillis).getTimeInMillis();
            event.endMillis = CalendarUtils.toLocalCalendar(event.endMillis).getTimeInMillis();
        }
    }

    /**
     * Pass-through to CalendarUtils.getResourceString.
     */
    public static String getResourceString(int color) {
        return CalendarUtils.getResourceString(color);
    }

    /**
     * Stores context for the broadcasts and, on the first call only, builds the four query
     * handlers on this context's resolver. AsyncQueryHandler is a Handler, so that first call must
     * come on a thread with a Looper, and completions arrive on that thread. Later calls replace
     * context but keep the first handlers.
     */
    public void attachContext(Context context) {
        this.context = context;
        if (visibleHandler == null) {
            resolver = this.context.getContentResolver();
            calendarsHandler = new VisibleCalendarsHandler(resolver);
            visibleHandler = new CalendarsQueryHandler(resolver);
            eventsHandler = new EventsQueryHandler(resolver);
            remindersHandler = new RemindersQueryHandler(resolver);
        }
    }

    /**
     * Returns an Instances WHERE clause for today: instances beginning after the start time and
     * before the end time, or beginning at or before the start and still running after it.
     * Example: an instance from 22:00 yesterday to 01:00 today matches the second part.
     */
    public final String getTodayRangeSelection() {
        if (titleDateFormat == null)
            titleDateFormat = new SimpleDateFormat("MMMM dd, yyyy (EEEE)");
        if (shortDateFormat == null)
            shortDateFormat = new SimpleDateFormat("MM/dd/yy");
        if (timeDateFormat == null)
            timeDateFormat = new SimpleDateFormat("hh:mm:ss MM/dd/yy");
        Calendar now = Calendar.getInstance();

        String currentStartDate = CalendarUtils.formatAndSet(now, shortDateFormat, Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        long startLongTime = now.getTimeInMillis(); //Today start time

        Calendar todayEnd = Calendar.getInstance();
        try {
            // The date text comes from shortDateFormat; if parsing fails, todayEnd keeps the
            // current time, which then ends the range.
            Date d = timeDateFormat.parse("23:59:59 " + currentStartDate);
            todayEnd.setTime(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long endLongTime = todayEnd.getTimeInMillis(); //Today end time
        //Return with range selection
        return "( (" + Instances.BEGIN + ">" + startLongTime + " and " + Instances.BEGIN + "<" + endLongTime + ") or  (" + Instances.BEGIN + "<=" + startLongTime + " and " + Instances.END + ">" + startLongTime + ") )";
    }

    /**
     * Same shape as getTodayRangeSelection but on Events.DTSTART and DTEND for the events table,
     * starting at the current moment instead of the day's start. An event that began earlier today
     * and has already ended no longer matches.
     */
    public final String getTodayDtstartSelection() {
        if (titleDateFormat == null)
            titleDateFormat = new SimpleDateFormat("MMMM dd, yyyy (EEEE)");
        if (shortDateFormat == null)
            shortDateFormat = new SimpleDateFormat("MM/dd/yy");
        if (timeDateFormat == null)
            timeDateFormat = new SimpleDateFormat("hh:mm:ss MM/dd/yy");
        Calendar now = Calendar.getInstance();

        String currentStartDate = shortDateFormat.format(now.getTime());
        long startLongTime = now.getTimeInMillis();

        Calendar todayEnd = Calendar.getInstance();
        try {
            Date d = timeDateFormat.parse("23:59:59 " + currentStartDate);
            todayEnd.setTime(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long endLongTime = todayEnd.getTimeInMillis(); //Today end time
        //Return with range selection
        return "( (" + Events.DTSTART + ">" + startLongTime + " and " + Events.DTSTART + "<" + endLongTime + ") or  (" + Events.DTSTART + "<=" + startLongTime + " and " + Events.DTEND + ">" + startLongTime + ") )";
    }

    /**
     * Matches events that start or end after this moment. A row with a null DTEND can match only
     * through DTSTART, because a comparison with null is not true in SQL.
     */
    public final String getNowSelection() {
        Calendar now = Calendar.getInstance();
        long startLongTime = now.getTimeInMillis();
        return "( " + Events.DTSTART + ">" + startLongTime + " or " + Events.DTEND + ">" + startLongTime + ") ";
    }

    public void setRefreshCallback(RefreshCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    public void setResultCallback(ResultCallback2 resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Files eventList in instanceResults under the current queryId, then broadcasts that id so
     * receivers can fetch the list. A later result with the same queryId overwrites the earlier
     * list. Needs the context from attachContext.
     */
    public final void broadcastInstanceResult() {
        if (instanceResults != null) {
            instanceResults.put(queryId, this.eventList);
            // Receivers must match this action text exactly, spelling included.
            Intent broadcast = new Intent("instance_result_returend");
            broadcast.putExtra("queryID", queryId);
            context.sendBroadcast(broadcast);
            Log.d("calendar", "Send broadcast: INSTANCE_RESULT_BROADCAST_NAME");
        }
    }

    /**
     * Starts an asynchronous instance query over the watched calendars from the start of
     * startDate1 to the end of endDate2, earliest first, and returns without querying when
     * CalendarUtils.isCalendarAllowed is false. token goes to the handler, but results are filed
     * under queryId. attachContext must have run so that eventsHandler exists. Both Calendars are
     * changed in place.
     */
    public void queryInstancesByRange(final Context context, int token, Calendar startDate1, Calendar endDate2) {
        if (!CalendarUtils.isCalendarAllowed(context)) {
            return;
        }

        //Prepare start and end dates
        startDate1.set(Calendar.HOUR_OF_DAY, 0);
        startDate1.set(Calendar.MINUTE, 0);
        startDate1.set(Calendar.SECOND, 1);
        startDate1.set(Calendar.MILLISECOND, 0);
        long starttime = startDate1.getTimeInMillis();

        endDate2.set(Calendar.HOUR_OF_DAY, 23);
        endDate2.set(Calendar.MINUTE, 59);
        endDate2.set(Calendar.SECOND, 59);
        long endtime = endDate2.getTimeInMillis();

        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, starttime);
        ContentUris.appendId(builder, endtime);

        String[] selectionArgs = new String[0];

        String selection = buildCalendarFilter(Boolean.FALSE, context);

        eventsHandler.startQuery(token, null, builder.build(), INSTANCE_COLUMNS, selection, selectionArgs, Instances.BEGIN + " asc");
    }

    /**
     * Called by EventsQueryHandler after an instance list is loaded and before its broadcast.
     */
    public interface RefreshCallback {
        void onRefreshDone();
    }

    /**
     * Starts an asynchronous query for the reminders of eventId in row-id order; results reach
     * listener and resultCallback through RemindersQueryHandler. queryID becomes the handler token
     * only, and the callbacks do not receive it.
     */
    public void queryReminders(Context context, int queryID, long eventId) {
        Uri.Builder builder = Reminders.CONTENT_URI.buildUpon();

        String[] selectionArgs = new String[]{Long.toString(eventId)};
        remindersHandler.startQuery(queryID, null, builder.build(), REMINDER_COLUMNS, EVENT_ID_SELECTION, selectionArgs, Reminders._ID + " asc");
    }

    /**
     * Builds eventList from an instance cursor, capped by Settings.defaultYear, then calls
     * refreshCallback and broadcastInstanceResult. A null cursor ends the call with no callback
     * and no broadcast.
     */
    public final class EventsQueryHandler extends AsyncQueryHandler {
        public EventsQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);

            if (cursor == null) {
                if (cursor != null)
                    cursor.close();
                return;
            }

            try {
                eventList = new ArrayList<CalendarEvent>();

                int counter = 0;
                while (cursor.moveToNext()) {
                    CalendarEvent eventRecord = readEventRecord(cursor);

                    eventList.add(eventRecord);
                    counter++;
                    // The count is checked after each add, so a defaultYear of 3 keeps three rows;
                    // zero or a negative value never equals counter, so every row is kept.
                    if (Settings.defaultYear == counter)
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                cursor.close();
            }
            // getRefreshCallback reads this instance's refreshCallback. A failure while reading
            // still reaches the callback and the broadcast, with the rows read so far.
            if (getRefreshCallback(EventLoader.this) != null)
                refreshCallback.onRefreshDone();
            broadcastInstanceResult();
        }
    }

    /**
     * Packs each reminder row into a TimeMark and hands the list, possibly empty, first to
     * listener and then to resultCallback. A null cursor yields an empty list, and the callbacks
     * still run.
     */
    public final class RemindersQueryHandler extends AsyncQueryHandler {
        public RemindersQueryHandler(ContentResolver cr) {
            super(cr);

        }

        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);

            ArrayList<TimeMark> marks = new ArrayList<TimeMark>();
            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(REMINDERS_INDEX_ID);
                        int minutes = cursor.getInt(REMINDERS_INDEX_MINUTES);
                        int method = cursor.getInt(REMINDERS_INDEX_METHOD);

                        TimeMark tm = new TimeMark();
                        // TimeMark fields are reused: timestamp holds the reminder row id,
                        // firstIndex the minutes before the event, and lastIndex the reminder
                        // method.
                        tm.timestamp = id;
                        tm.firstIndex = minutes;
                        tm.lastIndex = method;
                        marks.add(tm);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            if (listener != null)
                listener.setReminders(marks);

            if (resultCallback != null)
                resultCallback.onResultReady(marks);
        }
    }

    /**
     * Events.DTSTART/DTEND clause for the next 24 hours from now, matching events that start in
     * that window or are already running at this moment.
     */
    public final String getNext24HourSelection() {
        if (titleDateFormat == null)
            titleDateFormat = new SimpleDateFormat("MMMM dd, yyyy (EEEE)");
        if (shortDateFormat == null)
            shortDateFormat = new SimpleDateFormat("MM/dd/yy");
        if (timeDateFormat == null)
            timeDateFormat = new SimpleDateFormat("hh:mm:ss MM/dd/yy");
        Calendar now = Calendar.getInstance();

        long startLongTime = now.getTimeInMillis();

        now.add(Calendar.HOUR_OF_DAY, 24);
        long endLongTime = now.getTimeInMillis();
        //Return with range selection
        return "( (" + Events.DTSTART + ">" + startLongTime + " and " + Events.DTSTART + "<" + endLongTime + ") or  (" + Events.DTSTART + "<=" + startLongTime + " and " + Events.DTEND + ">" + startLongTime + ") )";
    }


    /**
     * Placeholder id that buildCalendarFilter puts in the IN clause when no watched calendar is
     * known; it differs from the -9999 that queryEventsForCalendar and queryEventsForCalendars
     * test.
     */
    public static int getNoCalendarId() {
        return -99999;
    }

    /**
     * Returns the cached CalendarAccount with this id by scanning allCalendars, or null when the
     * id is absent or the map is empty.
     */
    public static CalendarAccount findCalendarById(long cId) {
        CalendarAccount ca = null;
        if (allCalendars != null && allCalendars.size() != 0) {
            if (allCalendars != null) {
                Enumeration en = allCalendars.keys();
                while (en.hasMoreElements()) {
                    String sCurCalId = (String) en.nextElement();
                    CalendarAccount cal = allCalendars.get(sCurCalId);
                    if (cal.id == cId)
                        return cal;
                }
            }
        }
        return ca;
    }

    /**
     * Returns 1 when the event's startMillis is at or after startday, and 0 otherwise, including
     * for a null event. Example: with startday at midnight, a start at 09:00 that day gives 1, and
     * a start exactly at midnight also gives 1. For all-day events startMillis is the converted
     * value.
     */
    public static int isEventStartedAfter(CalendarEvent event, long startday) {
        boolean bStartedAfter = false;
        if (event != null) {
            try {
                long lEventStartDate = event.startMillis;
                bStartedAfter = lEventStartDate >= startday;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bStartedAfter ? 1 : 0;
    }

    /**
     * Builds the calendar_id IN clause from the semicolon-separated ids in
     * Settings.currentWatchAccountIdList, keeping only ids present in allCalendars; a true
     * argument makes the clause start with and. Example: the list 3;7;12 with 12 not cached gives
     * (calendar_id in ( 3,7 ) ). If no id is cached, or the list is still empty after
     * initPreferences, the clause names only -99999.
     */
    public static String buildCalendarFilter(Boolean includAndOrWhere, Context context) {
        String calendarFilter = "";
        // An empty list triggers a reload of the preferences, which may fill it.
        if (Settings.currentWatchAccountIdList.equals("")) {
            Settings.getInstance(context).initPreferences();
        }
        if (!Settings.currentWatchAccountIdList.equals("")) {
            String[] accountIds = Settings.currentWatchAccountIdList.split(";");
            boolean hasAccountId = false;
            for (int i = 0; i != accountIds.length; i++) {
                String currentString = accountIds[i].trim();
                if (!currentString.equals("")) {
                    // A watched id that is not in allCalendars is dropped, so this depends on
                    // refreshCalendarCache having run.
                    if (allCalendars.containsKey(currentString) == true) {
                        CalendarAccount cur_cal = allCalendars.get(currentString);
                        if (cur_cal != null) {
                            hasAccountId = true;
                            calendarFilter += cur_cal.id + ",";
                        }
                    }
                }
            }
            // With no known id, the placeholder -99999 keeps the clause well formed.
            if (hasAccountId == false) {
                hasAccountId = true;
                calendarFilter = calendarFilter + "-99999" + ","; //No data
            }
            if (calendarFilter.length() == 1) // empty
            {
                calendarFilter = "";
            } else {
                if (hasAccountId == true) {
                    // Drops the comma left after the last id, so 3,7, becomes 3,7.
                    calendarFilter = calendarFilter.substring(0, calendarFilter.length() - 1);// remove the last ","
                    if (includAndOrWhere) {
                        calendarFilter = " and (calendar_id in ( " + calendarFilter + " ) )";
                    } else {
                        calendarFilter = " (calendar_id in ( " + calendarFilter + " ) )";
                    }
                } else {
                    calendarFilter = "";
                }
            }
        } else {
            if (includAndOrWhere) {
                calendarFilter = " and (calendar_id in ( -99999 ) )";
            } else {
                calendarFilter = " (calendar_id in ( -99999 ) )";
            }
        }
        return calendarFilter;
    }

    /**
     * Returns the ids in Settings.currentWatchAccountIdList as keys mapped to true, skipping blank
     * pieces; a list still empty after initPreferences gives an empty table.
     */
    public static Hashtable<String, Boolean> loadHiddenCalendarIds(Context context) {
        Hashtable<String, Boolean> result = new Hashtable<String, Boolean>();
        if (Settings.currentWatchAccountIdList.equals("")) {
            Settings.getInstance(context).initPreferences();
        }
        if (!Settings.currentWatchAccountIdList.equals("")) {
            String[] accountIds = Settings.currentWatchAccountIdList.split(";");
            for (int i = 0; i != accountIds.length; i++) {
                String currentString = accountIds[i].trim();
                if (!currentString.equals("")) {
                    result.put(currentString, true);
                }
            }
        }
        return result;
    }

    /**
     * Stores in the watch list the id of every cached calendar whose visible flag is 1, joined by
     * semicolons, in Hashtable enumeration order. Does nothing when allCalendars is empty, but
     * saves an empty list when no calendar is visible.
     */
    public static void saveVisibleCalendarIds(Context context) {
        if (allCalendars == null || allCalendars.size() == 0)
            return;
        if (allCalendars != null) {
            Enumeration en = allCalendars.keys();
            String sCalendarIds = "";
            while (en.hasMoreElements()) {
                String sCurCalId = (String) en.nextElement();
                CalendarAccount cal = allCalendars.get(sCurCalId);
                if (cal.visible == 1) {
                    sCalendarIds += cal.id + ";";
                }
            }
            if (sCalendarIds.length() > 0) {
                sCalendarIds = sCalendarIds.substring(0, sCalendarIds.length() - 1);
            }
            Settings.getInstance(context).setCurrentWatchAccountIdList(sCalendarIds);
        }
    }


    /**
     * Chooses the first-run watch list from allCalendars and saves it joined by semicolons. A
     * calendar must be visible and also be listed in visibleCalendars, come from a non-Google
     * account, or be a synced Google holiday calendar that passes the language rules below. Does
     * nothing on a null context or an empty cache.
     */
    public static void saveDefaultCalendarIds(Context cont) {
        if (cont == null)
            return;
        if (allCalendars == null || allCalendars.size() == 0)
            return;

        if (allCalendars != null) {
            Enumeration en = allCalendars.keys();
            String sCalendarIds = "";

            ArrayList<String> holidaySuffixes = getHolidayCalendarSuffixes();
            Hashtable<String, Boolean> addedCalendars = new Hashtable<String, Boolean>();
            int holidayCounter = 0;

            while (en.hasMoreElements()) {
                String sCurCalId = (String) en.nextElement();
                CalendarAccount cal = allCalendars.get(sCurCalId);
                boolean mValid = false;

                try {
                    // visibleCalendars must already be loaded; when it is empty, every Google
                    // calendar has to pass the holiday test.
                    if (isKnownCalendar(cal.id) || (!cal.accountType.equals("com.google"))) {
                        mValid = true;
                    } else {
                        // Only one holiday calendar in the local language is taken
                        if (cal.ownerAccount.contains("#holiday") && cal.syncEvents == 1) {
                            // With Settings.isChinese, only a holiday calendar whose owner starts
                            // with zh. or zh- qualifies, and only one visible one: once
                            // holidayCounter reaches 1, later ones fail. Example: with two visible
                            // calendars owned by zh.taiwan#holiday and zh.china#holiday, whichever
                            // the Hashtable enumerates first is taken.
                            if (Settings.isChinese) {
                                if ((cal.ownerAccount.startsWith("zh.") || cal.ownerAccount.startsWith("zh-"))
                                        && addedCalendars.containsKey(cal.ownerAccount) == false && holidayCounter == 0) {
                                    addedCalendars.put(cal.ownerAccount, true);
                                    mValid = true;
                                    // A hidden holiday calendar is marked valid but does not use
                                    // up the single slot; the visible check at the end then leaves
                                    // it out.
                                    if (cal.visible == 1)
                                        holidayCounter++;
                                }
                            } else if (Settings.isJapanese) {
                                // Japanese rule: the owner account must start with ja, with the
                                // same limit of one visible calendar.
                                if (cal.ownerAccount.startsWith("ja")
                                        && addedCalendars.containsKey(cal.ownerAccount) == false && holidayCounter == 0) {
                                    addedCalendars.put(cal.ownerAccount, true);
                                    mValid = true;
                                    if (cal.visible == 1)
                                        holidayCounter++;
                                }
                            } else {
                                // In any other language every synced Google holiday calendar
                                // qualifies.
                                mValid = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A null field, such as a null ownerAccount, lands here, and the calendar is
                    // skipped.
                    mValid = false;
                }

                // Valid calendars are still saved only when visible.
                if (mValid && cal.visible == 1) {
                    sCalendarIds += cal.id + ";";
                }
            }
            if (sCalendarIds.length() > 0) {
                sCalendarIds = sCalendarIds.substring(0, sCalendarIds.length() - 1);
            }

            Settings.getInstance(cont).setCurrentWatchAccountIdList(sCalendarIds);
        }
    }

    /**
     * For each watched calendar whose accountName equals its ownerAccount, sets VISIBLE to 1, and
     * for com.google accounts also sets SYNC_EVENTS to 1. Returns without writing when context is
     * null, allCalendars is empty or the watch list is empty. Any failure stops the loop and is
     * printed.
     */
    public static void showVisibleCalendars(Context context) {
        if (context == null)
            return;
        try {
            if (allCalendars == null || allCalendars.size() == 0)
                return;
            if (allCalendars == null)
                return;
            Hashtable<String, Boolean> chosenCalendarIds = loadHiddenCalendarIds(context);
            if (chosenCalendarIds.size() == 0)
                return;

            Enumeration en = allCalendars.keys();
            while (en.hasMoreElements()) {
                String sCurCalId = (String) en.nextElement();
                CalendarAccount cal = allCalendars.get(sCurCalId);
                if (cal == null)
                    continue;
                boolean isChosen = true;
                if (chosenCalendarIds.size() > 0) {
                    if (chosenCalendarIds.containsKey(String.valueOf(cal.id))) {
                        isChosen = true;
                    } else {
                        isChosen = false;
                    }
                } else if (chosenCalendarIds.size() == 0) {//打开所有日历
                    isChosen = true;
                }
                // Calendars whose owner differs from the account name are not made visible here,
                // even when watched.
                if (cal.accountName.equals(cal.ownerAccount) && isChosen == true) {
                    ContentValues values = new ContentValues();
                    Uri cidUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, cal.id);

                    values.put(CalendarContract.Calendars.VISIBLE, 1);
                    if (cal.accountType.equals("com.google")) {
                        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
                    }

                    context.getContentResolver().update(cidUri, values, null, null);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Like showVisibleCalendars, but sets SYNC_EVENTS to 1 for every account type, sums the rows
     * updated, and runs callbackEvent on the calling thread only when at least one row changed.
     * Example: with the watch list 4;9, where only calendar 4 has accountName equal to
     * ownerAccount, one row is updated and the callback runs.
     */
    public static void showCalendarsThenRun(Context context, Runnable callbackEvent) {
        if (context == null)
            return;
        try {
            if (allCalendars == null || allCalendars.size() == 0)
                return;
            if (allCalendars == null)
                return;
            Hashtable<String, Boolean> chosenCalendarIds = loadHiddenCalendarIds(context);
            if (chosenCalendarIds.size() == 0)
                return;

            Enumeration en = allCalendars.keys();
            int iRecordCount = 0;
            while (en.hasMoreElements()) {
                String sCurCalId = (String) en.nextElement();
                CalendarAccount cal = allCalendars.get(sCurCalId);
                if (cal == null)
                    continue;
                boolean isChosen = true;
                if (chosenCalendarIds.size() > 0) {
                    if (chosenCalendarIds.containsKey(String.valueOf(cal.id))) {
                        isChosen = true;
                    } else {
                        isChosen = false;
                    }
                } else if (chosenCalendarIds.size() == 0) {//打开所有日历
                    isChosen = true;
                }
                if (cal.accountName.equals(cal.ownerAccount) && isChosen == true) {
                    ContentValues values = new ContentValues();
                    Uri cidUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, cal.id);

                    values.put(CalendarContract.Calendars.VISIBLE, 1);
                    values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);

                    int updated = context.getContentResolver().update(cidUri, values, null, null);
                    if (updated > 0) {
                        iRecordCount += updated;
                    }
                }
            }
            if (iRecordCount > 0 && callbackEvent != null) {
                callbackEvent.run();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * These static wrappers let outside code reach the instance methods and fields of a given
     * EventLoader.
     */
    public static void broadcastCalendarResultFor(EventLoader e) {
        e.broadcastCalendarResult();
    }

    public static ResultCallback2 getResultCallback(EventLoader e) {
        return e.resultCallback;
    }

    public static RefreshCallback getRefreshCallback(EventLoader e) {
        return e.refreshCallback;
    }

    public static void broadcastWritableResultFor(EventLoader e) {
        e.broadcastWritableResult();
    }

    public static void broadcastInstanceResultFor(EventLoader e) {
        e.broadcastInstanceResult();
    }

    /**
     * Empties both event caches so that the next cached query goes to the provider; hasEventTitle
     * and instanceResults are kept.
     */
    public static void clearAllCaches() {
        eventCacheByRange.clear();
        eventCacheByDay.clear();
    }

    /**
     * Empties only eventCacheByDay, which serves queryEventsCachedByDay and
     * queryEventsByRangeMode; eventCacheByRange is kept.
     */
    public static void clearEventCache() {
        eventCacheByDay.clear();
    }

    /**
     * Writes VISIBLE and SYNC_EVENTS for calendar id i as 1 or 0 from the two flags, whatever the
     * account type; errors are printed.
     */
    public static void applyCalendarVisibility(Context context, long i, boolean isVisible, boolean syncEvents) {
        try {
            ContentValues values = new ContentValues();
            Uri cidUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, i);

            values.put(CalendarContract.Calendars.VISIBLE, isVisible ? 1 : 0);
            values.put(CalendarContract.Calendars.SYNC_EVENTS, syncEvents ? 1 : 0);

            context.getContentResolver().update(cidUri, values, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same writes as applyCalendarVisibility: both flags as 1 or 0 on calendar i, with errors
     * printed.
     */
    public static void updateCalendarVisibility(Context context, long i, boolean isVisible, boolean syncEvents) {
        try {
            ContentValues values = new ContentValues();
            Uri cidUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, i);

            values.put(CalendarContract.Calendars.VISIBLE, isVisible ? 1 : 0);
            values.put(CalendarContract.Calendars.SYNC_EVENTS, syncEvents ? 1 : 0);
            context.getContentResolver().update(cidUri, values, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The cache key also carries the effective range mode. Mode 0 adds no filter. Mode 1 keeps titles
     * containing a marker, plus instances from today's midnight up to now when now lies inside the
     * range. Any other mode keeps instances beginning at today 00:00:00.001 or later.
     * ViewState.mode 2 forces mode 0.
     */
    public static ArrayList<CalendarEvent> queryEventsByRangeMode(ContentResolver resolver, Context context, int sortOrder, int startDay, int endDay) {
        ArrayList<CalendarEvent> tmpList = new ArrayList<CalendarEvent>();
        Calendar now = Calendar.getInstance();
        int sortValue = Settings.getInstance(context).getSortingIndex();
        // The key uses the effective mode, which is 0 whenever AppState.viewState is 2, so that
        // view shares entries with mode 0 for the same clock hour, minute and days; the sorting
        // index is not part of the key.
        String strCacheKey = now.get(Calendar.MINUTE) + ":" + now.get(Calendar.HOUR_OF_DAY) + "-" + startDay + "," + endDay + "-rangemode:" + (AppState.viewState == 2 ? 0 : Settings.rangeSelectionMode);
        if (eventCacheByDay.containsKey(strCacheKey) == true) {
            return eventCacheByDay.get(strCacheKey);
        }
        int rangeMode = Settings.rangeSelectionMode;
        // viewState 2 loads every instance in the range, whatever the setting.
        if (AppState.viewState == 2) {
            rangeMode = 0;
        }

        String[] selectionArgs = new String[0];
        String rangeSelection;
        if (rangeMode == 0) {
            rangeSelection = "";
        } else if (rangeMode == 1) {
            // Marked titles, plus today's events when the range contains now
            Calendar rangeStart = CalendarUtils.fromDayNumber(startDay);
            Calendar rangeEnd = CalendarUtils.fromDayNumber(endDay);
            rangeEnd.set(Calendar.HOUR_OF_DAY, 23);
            rangeEnd.set(Calendar.MINUTE, 59);
            rangeEnd.set(Calendar.SECOND, 59);
            // now must fall strictly between the Calendar for startDay and 23:59:59 of the
            // Calendar for endDay before today's past instances are added. Example: for a range
            // from today through next week, a call at 15:00 also adds instances beginning between
            // midnight and 15:00.
            if (now.after(rangeStart) && now.before(rangeEnd)) {
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                long todayStart = today.getTimeInMillis();
                today.set(Calendar.HOUR_OF_DAY, 23);
                today.set(Calendar.MINUTE, 59);
                today.set(Calendar.SECOND, 59);
                long nowMillis = now.getTimeInMillis();
                // The three placeholders bind to the patterns set below. SQLite LIKE treats
                // brackets as plain characters, so titles containing [!], [!/C] or [C/!] match.
                rangeSelection = " AND (  ((title LIKE ?) OR (title LIKE ?) OR (title LIKE ?))   OR (begin >= " + todayStart + " AND begin<=" + nowMillis + ") ) ";
            } else {
                rangeSelection = " AND (  ((title LIKE ?) OR (title LIKE ?) OR (title LIKE ?))   ) ";
            }
            // Shared by both branches above, since each has exactly three placeholders.
            selectionArgs = new String[]{"%[!]%", "%[!/C]%", "%[C/!]%"};
        } else {
            // Events from today on
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 1);
            // With millisecond 1, an instance starting exactly at 00:00:00.000 is excluded.
            rangeSelection = " AND (begin >= " + today.getTimeInMillis() + ") ";
        }

        Uri.Builder builder = Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(builder, startDay);
        ContentUris.appendId(builder, endDay);

        // rangeSelection begins with AND, so it relies on the calendar filter in front of it being
        // a complete condition.
        String selection = buildCalendarFilter(Boolean.FALSE, context) + rangeSelection;
        String sortString = Instances.BEGIN + " ASC";
        if (sortValue == 1 || sortValue == 2) {
            sortString = Instances.BEGIN + " DESC";
        }

        Cursor cr = null;
        boolean doCache;
        try {
            // If the query throws, cr stays null and doCache is false, so an empty list is
            // returned and not cached.
            cr = resolver.query(builder.build(), INSTANCE_COLUMNS,
                selection,
                selectionArgs,
                sortString);
            doCache = true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            doCache = false;
        } catch (Exception e) {
            e.printStackTrace();
            doCache = false;
        }

        if (cr != null) {
            while (cr.moveToNext()) {
                CalendarEvent eventRecord = readEventRecord(cr);
                tmpList.add(eventRecord);
                // Any instance without a sync id keeps the list out of the cache.
                if (eventRecord.exRule == null) {
                    doCache = false;
                }
            }

            cr.close();
        }
        // Regrouped before caching, as in queryEventsCachedByDay.
        if (sortValue == 2) {
            tmpList = sortEventsByStart(tmpList);
        }
        if (tmpList != null && tmpList.size() > 0 && doCache == true) {
            eventCacheByDay.put(strCacheKey, tmpList);
        }
        return tmpList;
    }

    /**
     * Returns the visible calendars with contributor access or higher, ordered by id; the list is
     * empty without permissions or on error. An SQLiteException is shown as a toast: an error
     * mentioning the setLunar column shows the cannot_contact_google_calendar text, and any other
     * error shows its raw message.
     */
    public static ArrayList<CalendarAccount> queryVisibleCalendars(Context context) {
        ArrayList<CalendarAccount> cals = new ArrayList<CalendarAccount>();
        if (!PermissionHelper.hasPermissions(context, MainActivity.requiredPermissions))
            return cals;
        try {
            try {
                String[] selectionArgs = new String[0];
                Uri uri = Calendars.CONTENT_URI;
                Cursor calCursor = context.getContentResolver().query(uri, CALENDAR_COLUMNS, EventLoader.VISIBLE_WRITABLE_SELECTION, selectionArgs, "_ID ASC");
                if (calCursor != null) {
                    while (calCursor.moveToNext()) {
                        CalendarAccount cacc = readCalendarInfo(calCursor);
                        cals.add(cacc);
                    }
                    calCursor.close();
                }
            } catch (SQLiteException sqe) {
                String sException = sqe.getMessage();
                if (sException != null && sException.contains("no such column: setLunar (code 1)")) {
                    Toast.makeText(context, context.getString(R.string.cannot_contact_google_calendar), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, sException, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cals;
    }

    /**
     * Returns every calendar row, ordered by id and built with readCalendarInfo, with the same
     * permission and error handling as queryVisibleCalendars.
     */
    public static ArrayList<CalendarAccount> queryAllCalendars(Context context) {
        ArrayList<CalendarAccount> cals = new ArrayList<CalendarAccount>();
        if (!PermissionHelper.hasPermissions(context, MainActivity.requiredPermissions))
            return cals;
        try {
            String[] selectionArgs = new String[0];
            Uri uri = Calendars.CONTENT_URI;
            // An empty selection applies no WHERE clause.
            Cursor calCursor = context.getContentResolver().query(uri, CALENDAR_COLUMNS, "", selectionArgs, "_ID ASC");
            if (calCursor != null) {
                while (calCursor.moveToNext()) {
                    CalendarAccount cacc = readCalendarInfo(calCursor);
                    cals.add(cacc);
                }
                calCursor.close();
                return cals;
            }
        } catch (SQLiteException sqe) {
            String sException = sqe.getMessage();
            if (sException != null && sException.contains("no such column: setLunar (code 1)")) {
                Toast.makeText(context, context.getString(R.string.cannot_contact_google_calendar), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, sException, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cals;
    }
    /** Asks, then deletes one event; the activity closes with RESULT_OK. */
    public static void deleteSingleEvent(final Context context, String title, final long eventId, final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete_event)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Deleting by event id removes the event row, not one occurrence;
                    // finishDeleted then runs even when no row was deleted.
                    context.getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), null, null);
                    finishDeleted(context, activity);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Asks whether to delete only this occurrence (its start goes to EXDATE), this and the following
     * ones (the rule ends before it) or all of them.
     */
    public static void deleteRepeatingEvent(final Context context, final CalendarEvent event, final long eventId, final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete_event)
                .setItems(R.array.deleteRepeatArray, (dialog, which) -> {
                    // The chosen item index goes straight to deleteOccurrences, so
                    // deleteRepeatArray must list this occurrence, this and the following, and
                    // all, in that order.
                    deleteOccurrences(context, event, eventId, which);
                    finishDeleted(context, activity);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** which: 0 this occurrence, 1 this and the following, 2 all. event.dueMillis is the occurrence's stored start. */
    public static void deleteOccurrences(Context context, CalendarEvent event, long eventId, int which) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
        // The UTC date-time form used for EXDATE and UNTIL values; Locale.US keeps the digits
        // ASCII.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = event.dueMillis;
        if (which == 2) {
            cr.delete(uri, null, null);
            return;
        }
        ContentValues values = new ContentValues();
        if (which == 0) {
            // event.rrule holds the stored EXDATE text (see readEventRecord). The new entry
            // follows a comma, or stands alone when none exists; for example an existing value A
            // becomes A,B, where B is this occurrence's start in the form above.
            String exdate = event.rrule == null || event.rrule.isEmpty() ? "" : event.rrule + ",";
            values.put(Events.EXDATE, exdate + utc.format(new Date(start)));
        } else {
            // This and the following: recurrenceEndMillis holds the series DTSTART, so an
            // occurrence at or before it is the first one, and the whole event is deleted.
            if (start <= event.recurrenceEndMillis) {
                cr.delete(uri, null, null);
                return;
            }
            // event.description holds the RRULE. Any UNTIL or COUNT part is removed first, because
            // a rule may carry only one of them; for example FREQ=WEEKLY;COUNT=10;BYDAY=MO becomes
            // FREQ=WEEKLY;BYDAY=MO.
            String rule = event.description.replaceAll(";?(UNTIL|COUNT)=[^;]*", "");
            // UNTIL is inclusive, so it is set one second before this occurrence's start, ending
            // the series just before it.
            values.put(Events.RRULE, rule + ";UNTIL=" + utc.format(new Date(start - 1000)));
        }
        // Any which value other than 0 and 2 takes the this-and-the-following path above.
        cr.update(uri, values, null, null);
    }

    /**
     * Clears both event caches so that lists reload, refreshes the widgets, and closes the
     * activity with RESULT_OK.
     */
    static void finishDeleted(Context context, Activity activity) {
        clearAllCaches();
        CalendarService.refreshWidgets(context);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
