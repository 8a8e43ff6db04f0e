/*
 * Loads the device's calendar list, then the event instances in a date range, from the Calendar
 * provider, expands those instances into per-day entries and publishes them to CalendarService.
 * initialize must run first: it stores the shared appContext and creates both AsyncQueryHandlers
 * once. queryCalendars starts the chain, and its handler fills calendarInfoMap and
 * CalendarService.calendarIdList and then calls queryInstances. The instances handler builds
 * holidayText and holidayList. Each query step returns early while the screen is off, and a
 * broadcast goes out only when the built text differs from the previous text.
 */
package info.selmevia.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class HolidaySyncHelper {
    /**
     * Set by initialize. isScreenOn, both query handlers and sendHolidayBroadcast read it, so
     * initialize has to run before any of them.
     */
    public static Context appContext = null;
    /**
     * Fetched on the first isScreenOn call and reused after that.
     */
    public static PowerManager powerManager = null;

    public HolidaySyncHelper() {
    }

    public HolidaySyncHelper(int i) {
    }

    /**
     * Gates every query and sync request. The first call throws NullPointerException if appContext
     * is still null.
     */
    public static boolean isScreenOn() {
        if (powerManager == null) {
            powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        }
        return powerManager.isScreenOn();
    }

    /**
     * Pattern for the date prefix of each entry line and of EventData.dateText; month 3, day 7
     * gives "03/07".
     */
    public static SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM/dd");
    /**
     * Keyed by calendar id as a decimal string. CalendarQueryHandler adds or replaces entries, and
     * nothing here removes them.
     */
    public static Hashtable<String, CalendarAccount> calendarInfoMap = new Hashtable<>();
    public static Hashtable<String, DayEventGroup> dayEventMap = new Hashtable<>();
    /**
     * Action of the extras-free Intent that sendHolidayBroadcast sends.
     */
    public static String holidayBroadcastAction = "calendar_mini_pro_holiday_broadcast";
    /**
     * Both handlers are created together in initialize and stay null until then. queryCalendars
     * and queryInstances call startQuery on them directly.
     */
    public static CalendarQueryHandler calendarQueryHandler;
    public static EventQueryHandler eventQueryHandler;

    /**
     * Column order fixes the cursor indices read in CalendarQueryHandler: 0 id, 1 account name, 2
     * display name, 3 owner, 4 visible, 5 color.
     */
    public static final String[] calendarProjection = new String[]{
            Calendars._ID,
            Calendars.ACCOUNT_NAME,
            Calendars.CALENDAR_DISPLAY_NAME,
            Calendars.OWNER_ACCOUNT,
            Calendars.VISIBLE,
            Calendars.CALENDAR_COLOR,
    };

    public static final String[] eventProjection = new String[]{
            Events._ID,
            Events.DTSTART,
            Events.DTEND,
            Events.TITLE,
            Events.DESCRIPTION,
            Events.CALENDAR_ID,
            Events.EVENT_TIMEZONE,
            Events.EVENT_COLOR,
    };

    /**
     * Column order fixes the indices EventQueryHandler reads. Index 3 is END_DAY and 5 is
     * START_DAY (Julian day numbers), read into the fields calendarName and accountName. Index 8
     * is CALENDAR_ID, stored as eventId; 11 and 12 are DTSTART and DTEND; 13 is ALL_DAY.
     */
    public static final String[] instanceProjection = new String[]{
            Instances.EVENT_ID,
            Instances.BEGIN,
            Instances.END,
            Instances.END_DAY,
            Instances.END_MINUTE,
            Instances.START_DAY,
            Instances.START_MINUTE,
            Instances.TITLE,
            Instances.CALENDAR_ID,
            "eventTimezone",
            Instances.EVENT_COLOR,
            Instances.DTSTART,
            Instances.DTEND,
            Instances.ALL_DAY,
            Instances.ORIGINAL_ALL_DAY,
    };

    /**
     * Set only on the instance whose initialize call creates the handlers.
     */
    public ContentResolver resolver;

    /**
     * Builds the selection from the semicolon-separated id list in Settings, which is read through
     * appContext rather than the argument. Blank items are dropped and duplicates merge as
     * Hashtable keys. " 3; 7;;3 " yields ids 3 and 7 in Hashtable iteration order, e.g. "
     * (calendar_id in ( 7,3 ) ) ". A null context, a null list or no ids gives the fallback
     * clause.
     */
    public static String buildCalendarFilter(Context context) {
        if (context != null) {
            StringBuffer sb = new StringBuffer();
            String calendarTotalList = Settings.getInstance(appContext).getCurrentWatchAccountIdList();
            Hashtable<String, Boolean> selectedCalendarInfoMap = new Hashtable<String, Boolean>();
            if (calendarTotalList != null) {
                String[] calendarArray = calendarTotalList.trim().split(";");
                for (int i = 0; i != calendarArray.length; i++) {
                    String item = calendarArray[i].trim();
                    if (!item.equals("")) {
                        selectedCalendarInfoMap.put(item, true);
                    }
                }
            }

            Set<String> set = selectedCalendarInfoMap.keySet();
            for (Iterator<?> it = set.iterator(); it.hasNext(); ) {
                String str = (String) it.next();
                sb.append(str);
                sb.append(",");
            }

            if (selectedCalendarInfoMap.size() > 0) {
                String selectedCalendarItemList = sb.toString();
                // The loop always leaves exactly one trailing comma, which this strips.
                if (selectedCalendarItemList.endsWith(",")) {
                    selectedCalendarItemList = selectedCalendarItemList.substring(0, selectedCalendarItemList.length() - 1);
                }
                return " (calendar_id in ( " + selectedCalendarItemList + " ) ) ";
            }
        }
        // Fallback when nothing is selected: it matches every calendar whose id is not 99999.
        return " (calendar_id NOT in ( 99999 ) ) ";
    }

    /**
     * Limits instances to the single calendar id held in Settings.autoHolidayCalINum.
     * queryInstances uses this only when that value is neither -999 nor 0.
     */
    public static String buildSelectedCalendarClause() {
        return " (calendar_id in ( " + Settings.autoHolidayCalINum + " ) ) ";
    }

    public static int getNoCalendarId() {
        return -99999;
    }

    /**
     * Receives the result of the Calendars query started by queryCalendars, records each row and
     * then chains into queryInstances.
     */
    public final class CalendarQueryHandler extends AsyncQueryHandler {

        public CalendarQueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * Runs on the thread that created the handler. A null cursor throws inside the inner try,
         * where the error is printed. The close is then skipped, and queryInstances is still
         * reached.
         */
        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            try {
                try {
                    StringBuffer sb = new StringBuffer();
                    // Rows come sorted by display name. Each row becomes a CalendarAccount keyed
                    // by its id, and the id plus a newline is appended to the list text.
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        String displayName = cursor.getString(2);
                        String accountName = cursor.getString(1);
                        String ownerAccount = cursor.getString(3);
                        int visible = cursor.getInt(4);
                        int color = cursor.getInt(5);

                        CalendarAccount calendarAccount = new CalendarAccount();
                        calendarAccount.id = id;
                        calendarAccount.accountName = accountName;
                        calendarAccount.displayName = displayName;
                        calendarAccount.ownerAccount = ownerAccount;
                        calendarAccount.visible = visible;
                        calendarAccount.color = color;
                        calendarInfoMap.put(String.valueOf(id), calendarAccount);
                        sb.append(String.valueOf(id));
                        sb.append("\n");
                    }
                    // With rows, calendarIdList holds newline-terminated ids such as "4\n9\n".
                    // With no rows it becomes "NIL" and hasCalendars is false.
                    if (cursor.getCount() > 0) {
                        CalendarService.calendarIdList = sb.toString();
                        hasCalendars = true;
                    } else {
                        hasCalendars = false;
                        CalendarService.calendarIdList = "NIL";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Calendar list is known; load the event instances next
            queryInstances(appContext);
        }
    }

    /**
     * Receives the Instances query result, expands each instance into one or more EventData
     * entries with matching "MM/dd title" text lines, then publishes both to CalendarService.
     */
    public final class EventQueryHandler extends AsyncQueryHandler {

        public EventQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            // Previous text, kept so the end of the method can decide whether to broadcast.
            String currList = CalendarService.holidayText;
            // A null cursor clears the text and the list and returns without broadcasting.
            if (cursor == null) {
                CalendarService.holidayText = "";
                CalendarService.holidayList.clear();
                return;
            }

            ArrayList<EventData> eventList = new ArrayList<>();
            try {
                StringBuffer sb = new StringBuffer();
                while (cursor.moveToNext()) {
                    CalendarEvent event = new CalendarEvent();
                    event.rowId = cursor.getLong(0);
                    event.startMillis = cursor.getLong(1);
                    event.endMillis = cursor.getLong(2);
                    // calendarName gets END_DAY and accountName gets START_DAY, both as strings.
                    // The day-span arithmetic below parses them back into longs.
                    event.calendarName = cursor.getString(3);
                    event.accountName = cursor.getString(5);
                    event.rawTitle = cursor.getString(7);
                    // eventId here holds CALENDAR_ID and rowId holds the event id. EventData
                    // receives them swapped back, as calendarId and eventId.
                    event.eventId = cursor.getLong(8);
                    event.timeZoneName = cursor.getString(9);
                    event.displayColor = cursor.getInt(10);
                    event.originalStartMillis = cursor.getLong(11);
                    event.originalEndMillis = cursor.getLong(12);
                    event.allDay = cursor.getLong(13);

                    Calendar instanceStartCal = Calendar.getInstance();
                    instanceStartCal.setTimeInMillis(event.startMillis);

                    // For all-day instances, times are converted with toAllDayCalendar and the
                    // range check below is skipped. A null or empty END_DAY drops the instance. A
                    // START_DAY that fails to parse is caught by the outer try, which also drops
                    // the instance.
                    if (event.allDay == 1) {
                        // All-day instances are converted and listed without the range check
                        try {
                            instanceStartCal = CalendarUtils.toAllDayCalendar(event.startMillis);

                            event.startMillis = instanceStartCal.getTimeInMillis();
                            event.endMillis = CalendarUtils.toAllDayCalendar(event.endMillis).getTimeInMillis();
                            if (event.calendarName == null || event.calendarName.equals("")) {
                                continue;
                            }
                            long startDate = Long.parseLong(event.accountName);
                            long dayDiff = Long.parseLong(event.calendarName) - startDate;
                            // dayDiff counts the extra days. START_DAY N and END_DAY N+2 give
                            // dayDiff 2 and three entries dated start, start+1 and start+2. A
                            // dayDiff of 0 or less gives a single entry.
                            if (dayDiff > 0) {
                                // One entry per day the event spans
                                for (int i = 0; i != (int) dayDiff + 1; i++) {
                                    // The first pass adds nothing, so entry 0 carries the start
                                    // date; each later pass moves one day past the previous one.
                                    instanceStartCal.add(Calendar.DATE, i == 0 ? 0 : 1);

                                    sb.append(monthDayFormat.format(instanceStartCal.getTimeInMillis()));
                                    sb.append(" ");
                                    sb.append(event.rawTitle);
                                    sb.append("\n");
                                    try {
                                        EventData eventData = new EventData();
                                        eventData.calendarId = event.eventId;
                                        eventData.eventId = event.rowId;
                                        eventData.title = event.getTitle();
                                        eventData.color = event.displayColor;
                                        eventData.allDay = event.allDay == 1;
                                        // startTime stays the instance start for every per-day
                                        // entry; only dateText changes from one entry to the next.
                                        eventData.startTime = event.startMillis;
                                        eventData.important = event.isImportant();
                                        eventData.completed = event.isCompleted();

                                        eventData.dateText = monthDayFormat.format(instanceStartCal.getTimeInMillis());
                                        // Every per-day entry is flagged multiDay, and only the i
                                        // == 0 entry also gets firstDay.
                                        eventData.multiDay = true;
                                        if (i == 0) {
                                            eventData.firstDay = true;
                                        }
                                        eventList.add(eventData);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                sb.append(monthDayFormat.format(instanceStartCal.getTimeInMillis()));
                                sb.append(" ");
                                sb.append(event.rawTitle);
                                sb.append("\n");
                                try {
                                    EventData eventData = new EventData();
                                    eventData.calendarId = event.eventId;
                                    eventData.eventId = event.rowId;
                                    eventData.title = event.getTitle();
                                    eventData.color = event.displayColor;
                                    eventData.allDay = event.allDay == 1;
                                    eventData.startTime = event.startMillis;
                                    eventData.important = event.isImportant();
                                    eventData.completed = event.isCompleted();
                                    eventData.dateText = monthDayFormat.format(instanceStartCal.getTimeInMillis());
                                    eventList.add(eventData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Skips the timed-event handling below for every all-day instance,
                        // including ones whose processing threw.
                        continue;
                    }

                    // Keep instances inside the range or starting before it
                    if (!(!instanceStartCal.before(CalendarService.rangeStart) && instanceStartCal.before(CalendarService.rangeEnd))
                            && !instanceStartCal.before(CalendarService.rangeStart)) {
                        // Reached when the start is neither in [rangeStart, rangeEnd) nor before
                        // rangeStart, so only instances starting at or after rangeEnd are dropped.
                        continue;
                    }
                    // If isMultiDayEvent throws, the flag stays false and the instance is listed
                    // as a single entry.
                    boolean b2i_enabled = false;
                    try {
                        b2i_enabled = CalendarUtils.isMultiDayEvent(appContext, event.startMillis, event.endMillis, event.accountName, event.calendarName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!b2i_enabled) {
                        sb.append(monthDayFormat.format(instanceStartCal.getTimeInMillis()));
                        sb.append(" ");
                        sb.append(event.rawTitle);
                        sb.append("\n");
                        try {
                            EventData eventData = new EventData();
                            eventData.calendarId = event.eventId;
                            eventData.eventId = event.rowId;
                            eventData.title = event.getTitle();
                            eventData.color = event.displayColor;
                            eventData.allDay = event.allDay == 1;
                            eventData.startTime = event.startMillis;
                            eventData.important = event.isImportant();
                            eventData.completed = event.isCompleted();

                            eventData.dateText = monthDayFormat.format(instanceStartCal.getTimeInMillis());
                            eventList.add(eventData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Day numbers stay 0 when either column is null or empty. The check below
                        // then fails and no entry is added.
                        long startDate = 0;
                        long endDate = 0;
                        if (event.accountName != null && event.calendarName != null
                                && !event.accountName.equals("") && !event.calendarName.equals("")) {
                            startDate = Long.parseLong(event.accountName);
                            endDate = Long.parseLong(event.calendarName);
                        }

                        long dayDiff = endDate - startDate;
                        // A multi-day instance whose END_DAY equals START_DAY, or whose day
                        // numbers are missing, adds no entry at all, unlike the single-entry path
                        // above.
                        if (dayDiff > 0 && endDate != 0 && startDate != 0) {
                            try {
                                // Entries are dated from toCalendar of the instance start,
                                // stepping one day per pass as in the all-day branch.
                                Calendar dayCal = CalendarUtils.toCalendar(event.startMillis);
                                // One entry per day the event spans
                                for (int i = 0; i != (int) dayDiff + 1; i++) {
                                    dayCal.add(Calendar.DATE, i == 0 ? 0 : 1);

                                    sb.append(monthDayFormat.format(dayCal.getTimeInMillis()));
                                    sb.append(" ");
                                    sb.append(event.rawTitle);
                                    sb.append("\n");
                                    try {
                                        EventData eventData = new EventData();
                                        eventData.calendarId = event.eventId;
                                        eventData.eventId = event.rowId;
                                        eventData.title = event.getTitle();
                                        eventData.color = event.displayColor;
                                        eventData.allDay = event.allDay == 1;
                                        eventData.startTime = event.startMillis;
                                        eventData.important = event.isImportant();
                                        eventData.completed = event.isCompleted();

                                        eventData.dateText = monthDayFormat.format(dayCal.getTimeInMillis());
                                        eventData.multiDay = true;
                                        if (i == 0) {
                                            eventData.firstDay = true;
                                        }
                                        eventList.add(eventData);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Only a non-empty cursor replaces holidayList with the new list. An empty cursor
                // keeps the existing list object and clears it.
                if (cursor.getCount() > 0) {
                    CalendarService.holidayText = sb.toString().trim();
                    CalendarService.holidayList = eventList;
                } else {
                    CalendarService.holidayText = "";
                    if (CalendarService.holidayList != null) {
                        CalendarService.holidayList.clear();
                    }
                }

                cursor.close();

                // Only the text is compared. Changes that leave every "MM/dd title" line the same,
                // such as a color, send no broadcast or notification.
                if (currList.equals(CalendarService.holidayText)) {
                    return;
                }
                // The broadcast is sent through the outer instance that created this handler.
                broadcastHolidayUpdate(HolidaySyncHelper.this);
                CalendarService.notifyHolidayChanged(appContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static entry point that sends the broadcast through the given instance.
     */
    public static void broadcastHolidayUpdate(HolidaySyncHelper sHelper) {
        sHelper.sendHolidayBroadcast();
    }

    public static final int EVENT_TYPE_3 = 3;
    public static final int EVENT_TYPE_4 = 4;
    public static final int EVENT_TYPE_5 = 5;
    public static final int EVENT_TYPE_6 = 6;
    public static final int EVENT_TYPE_7 = 7;
    public static final int EVENT_TYPE_8 = 8;
    public static final int EVENT_TYPE_9 = 9;
    public static final int EVENT_TYPE_10 = 10;
    public static final int EVENT_TYPE_11 = 11;
    public static final int EVENT_TYPE_12 = 12;
    public static final int EVENT_TYPE_13 = 13;
    public static final int EVENT_TYPE_14 = 14;

    public static final int SYNC_STATE_0 = 0;
    public static final int SYNC_STATE_1 = 1;
    public static final int SYNC_STATE_2 = 2;
    public static final int SYNC_STATE_3 = 3;
    public static final int SYNC_STATE_4 = 4;
    public static final int SYNC_STATE_5 = 5;

    public static final int SORT_ORDER_0 = 0;
    public static final int SORT_ORDER_1 = 1;
    public static final int SORT_ORDER_2 = 2;
    public static final int SORT_ORDER_3 = 3;
    public static final int SORT_ORDER_4 = 4;
    public static final int SORT_ORDER_5 = 5;
    public static final int SORT_ORDER_6 = 6;
    public static final int SORT_ORDER_7 = 7;

    public static final int LOAD_STATE_0 = 0;
    public static final int LOAD_STATE_1 = 1;
    public static final int LOAD_STATE_2 = 2;

    public static SimpleDateFormat dateTimeFormat;
    public static SimpleDateFormat timeFormat;
    public static SimpleDateFormat fullDateFormat;

    /**
     * Repeated calls update appContext but keep the handlers and the resolver from the first call.
     */
    public void initialize(Context context) {
        appContext = context;
        if (calendarQueryHandler == null) {
            resolver = context.getContentResolver();
            calendarQueryHandler = new CalendarQueryHandler(resolver);
            eventQueryHandler = new EventQueryHandler(resolver);
        }
    }

    /**
     * Does nothing until appContext is set.
     */
    public final void sendHolidayBroadcast() {
        if (appContext != null) {
            Intent it = new Intent(holidayBroadcastAction);
            appContext.sendBroadcast(it);
        }
    }

    /**
     * Lists every calendar with no filter, sorted by display name. The result arrives in
     * CalendarQueryHandler, which then triggers queryInstances. Does nothing while the screen is
     * off.
     */
    public static void queryCalendars(Context context) {
        if (!isScreenOn()) {
            return;
        }

        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        String selection = "";
        String[] selectionArgs = new String[]{};
        String sortOrder = "calendar_displayName asc";
        calendarQueryHandler.startQuery(0, null, uri, calendarProjection, selection, selectionArgs, sortOrder);
    }

    /**
     * Set by CalendarQueryHandler; it is true when the last calendar query returned rows.
     */
    public static boolean hasCalendars = false;

    /**
     * Does nothing while the screen is off or before CalendarService.rangeStart is set.
     */
    public static void queryInstances(Context context) {
        if (!isScreenOn()) {
            return;
        }

        if (CalendarService.rangeStart == null) {
            return;
        }

        // This sets the time fields on the shared rangeStart and rangeEnd objects themselves. The
        // range check in EventQueryHandler therefore compares against these adjusted bounds too.
        Calendar cal = CalendarService.rangeStart;
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long begin = cal.getTimeInMillis();

        cal = CalendarService.rangeEnd;
        // The end of the range becomes 23:59:59 on rangeEnd's day.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        long end = cal.getTimeInMillis();

        // An Instances URI takes the begin and end millis as its two path segments, and the
        // provider expands recurring events within that window.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        Uri uri = builder.build();

        String selection = "";

        // A chosen calendar (any value other than -999 or 0) replaces the watched-account filter.
        if (Settings.autoHolidayCalINum != -999 && Settings.autoHolidayCalINum != 0) {
            selection = buildSelectedCalendarClause();
        } else {
            selection = buildCalendarFilter(context);
        }

        String sortOrder = "begin asc";
        String[] selectionArgs = new String[] {};
        // Results arrive in EventQueryHandler, sorted by instance begin time.
        eventQueryHandler.startQuery(0, null, uri, instanceProjection, selection, selectionArgs, sortOrder);
    }

    /**
     * Requests a sync of the calendar authority, with an empty extras Bundle, for each com.google
     * account where that authority is syncable. Skipped while the screen is off.
     */
    public void requestCalendarSync() {
        if (!isScreenOn()) {
            return;
        }

        Log.d("calmini", "SYNC: Request Calendar Sync started (holiday)");
        Account[] accounts = AccountManager.get(appContext).getAccountsByType("com.google");
        for ( Account a : accounts) {
            // Every matching adapter entry triggers its own request, so one account can receive
            // more than one request.
            for (SyncAdapterType adapter : ContentResolver.getSyncAdapterTypes()) {
                if (adapter.authority.equals(android.provider.CalendarContract.AUTHORITY)) {
                        if(ContentResolver.getIsSyncable(a, adapter.authority) > 0){
                            Bundle settingsBundle = new Bundle();
                            ContentResolver.requestSync(a, adapter.authority, settingsBundle);
                        }
                    }
                }
            }
        }
    }
