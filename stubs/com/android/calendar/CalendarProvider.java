/*
 * Serves calendar URIs from an in-memory SQLite database. Other URIs map to a table by their first
 * path segment, and a trailing id narrows the selection. Every instances query first rebuilds the
 * Instances table for the asked range, then joins it with Events and Calendars. Unlike the
 * platform provider, this stub checks no calendar permission and reads no query parameters, so a
 * caller flagged as a sync adapter is treated like any other caller.
 */
package com.android.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in for Android's calendar provider (authority com.android.calendar), which is part of the
 * OS and absent where the app runs on Robolectric. It keeps the tables Calendars, Events,
 * Reminders, CalendarAlerts and Colors in SQLite and answers Instances queries (by milliseconds
 * and by Julian day) by expanding each event's DTSTART, DTEND/DURATION, RRULE, RDATE and EXDATE
 * over the asked range. Columns a caller writes that a table lacks are added on the fly.
 * Register it with Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY).
 */
public class CalendarProvider extends ContentProvider {
    static final String[] TABLES = {"Calendars", "Events", "Reminders", "CalendarAlerts", "Colors"};
    static final long DAY = 86400000L;
    static final int MAX_INSTANCES = 20000;

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                        + " name TEXT, calendar_displayName TEXT, ownerAccount TEXT, calendar_color INTEGER, calendar_color_index TEXT,"
                        + " calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1,"
                        + " calendar_timezone TEXT, canModifyTimeZone INTEGER DEFAULT 1, maxReminders INTEGER DEFAULT 5,"
                        + " allowedReminders TEXT DEFAULT '0,1,2', allowedAvailability TEXT DEFAULT '0,1', canOrganizerRespond INTEGER DEFAULT 1,"
                        + " isPrimary INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, description TEXT,"
                        + " eventLocation TEXT, eventColor INTEGER, eventColor_index TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
                        + " eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT,"
                        + " exdate TEXT, organizer TEXT, accessLevel INTEGER DEFAULT 0, availability INTEGER DEFAULT 0,"
                        + " hasAlarm INTEGER DEFAULT 0, guestsCanInviteOthers INTEGER DEFAULT 1, selfAttendeeStatus INTEGER DEFAULT 0,"
                        + " _sync_id TEXT, eventStatus INTEGER, original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER,"
                        + " originalAllDay INTEGER, lastDate INTEGER, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER DEFAULT -1,"
                        + " method INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE CalendarAlerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER,"
                        + " end INTEGER, alarmTime INTEGER, creationTime INTEGER, receivedTime INTEGER, notifyTime INTEGER,"
                        + " state INTEGER DEFAULT 0, minutes INTEGER)");
                db.execSQL("CREATE TABLE Colors (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                        + " data TEXT, color_type INTEGER DEFAULT 1, color_index TEXT, color INTEGER)");
                db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, end INTEGER,"
                        + " startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a URI names ("calendars", "events", ...), or null for instances and unknown paths. */
    static String tableOf(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.isEmpty()) {
            return null;
        }
        switch (seg.get(0)) {
            case "calendars": return "Calendars";
            case "events": return "Events";
            case "reminders": return "Reminders";
            case "calendar_alerts": return "CalendarAlerts";
            case "colors": return "Colors";
            default: return null;
        }
    }

    /** The row id at the end of "table/#", or -1. */
    static long idOf(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() == 2) {
            try {
                return Long.parseLong(seg.get(1));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    static String withId(String selection, long id, String column) {
        if (id < 0) {
            return selection;
        }
        String byId = column + "=?";
        return selection == null || selection.trim().isEmpty() ? byId : "(" + selection + ") AND " + byId;
    }

    /** The arguments for a selection from withId: the caller's, then the id. */
    static String[] withIdArgs(String[] selectionArgs, long id) {
        if (id < 0) {
            return selectionArgs;
        }
        return concat(selectionArgs, String.valueOf(id));
    }

    static String[] concat(String[] first, String... then) {
        int n = first == null ? 0 : first.length;
        String[] all = new String[n + then.length];
        if (n > 0) {
            System.arraycopy(first, 0, all, 0, n);
        }
        System.arraycopy(then, 0, all, n, then.length);
        return all;
    }

    private Set<String> columnsOf(SQLiteDatabase db, String table) {
        Set<String> cols = new HashSet<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            cols.add(c.getString(1));
        }
        c.close();
        return cols;
    }

    /** Adds the columns that values name and the table lacks. */
    private void ensureColumns(SQLiteDatabase db, String table, ContentValues values) {
        Set<String> cols = columnsOf(db, table);
        for (String key : values.keySet()) {
            if (!cols.contains(key) && key.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
            }
        }
    }

    /** The columns of a table less the given ones, as "alias.col" items for a joined select. */
    private String columnList(SQLiteDatabase db, String table, String alias, Set<String> skip) {
        StringBuilder sb = new StringBuilder();
        for (String col : columnsOf(db, table)) {
            if (skip.add(col)) {
                sb.append(", ").append(alias).append('.').append(col);
            }
        }
        return sb.toString();
    }

    /** Events joined with their calendar, as the provider's Events view shows them. */
    private String eventsView(SQLiteDatabase db) {
        Set<String> skip = new HashSet<String>();
        skip.add("_id");
        return "(SELECT e._id AS _id, COALESCE(e.eventColor, c.calendar_color) AS displayColor"
                + columnList(db, "Events", "e", skip) + columnList(db, "Calendars", "c", skip)
                + " FROM Events e LEFT JOIN Calendars c ON c._id = e.calendar_id WHERE e.deleted = 0)";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> seg = uri.getPathSegments();
        String from;
        if (!seg.isEmpty() && seg.get(0).equals("instances") && seg.size() >= 4) {
            boolean byDay = seg.get(1).equals("whenbyday");
            long rangeFrom = Long.parseLong(seg.get(2));
            long rangeTo = Long.parseLong(seg.get(3));
            expandInstances(db, byDay, rangeFrom, rangeTo);
            Set<String> skip = new HashSet<String>();
            skip.add("_id");
            skip.add("event_id");
            skip.add("begin");
            skip.add("end");
            skip.add("startDay");
            skip.add("endDay");
            skip.add("startMinute");
            skip.add("endMinute");
            from = "(SELECT i._id AS _id, i.event_id AS event_id, i.begin, i.end, i.startDay, i.endDay, i.startMinute,"
                    + " i.endMinute, COALESCE(e.eventColor, c.calendar_color) AS displayColor"
                    + columnList(db, "Events", "e", skip) + columnList(db, "Calendars", "c", skip)
                    + " FROM Instances i JOIN Events e ON e._id = i.event_id LEFT JOIN Calendars c ON c._id = e.calendar_id"
                    + (byDay ? " WHERE i.startDay <= ? AND i.endDay >= ?" : " WHERE i.begin <= ? AND i.end >= ?") + ")";
            // the sub-query's arguments come first in the statement, before the caller's selection
            selectionArgs = concat(new String[] { String.valueOf(rangeTo), String.valueOf(rangeFrom) },
                    selectionArgs == null ? new String[0] : selectionArgs);
            if (sortOrder == null) {
                sortOrder = "begin ASC";
            }
        } else {
            String table = tableOf(uri);
            if (table == null) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            long id = idOf(uri);
            selection = withId(selection, id, "_id");
            selectionArgs = withIdArgs(selectionArgs, id);
            if (table.equals("Events")) {
                from = eventsView(db);
            } else if (table.equals("CalendarAlerts")) {
                Set<String> skip = new HashSet<String>();
                skip.add("_id");
                skip.add("event_id");
                from = "(SELECT a._id AS _id, a.event_id AS event_id" + columnList(db, "CalendarAlerts", "a", skip)
                        + columnList(db, "Events", "e", skip) + columnList(db, "Calendars", "c", skip)
                        + " FROM CalendarAlerts a LEFT JOIN Events e ON e._id = a.event_id LEFT JOIN Calendars c ON c._id = e.calendar_id)";
            } else {
                from = table;
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        if (projection == null || projection.length == 0) {
            sql.append('*');
        } else {
            for (int i = 0; i < projection.length; i++) {
                sql.append(i == 0 ? "" : ", ").append(projection[i]);
            }
        }
        sql.append(" FROM ").append(from);
        if (selection != null && !selection.trim().isEmpty()) {
            sql.append(" WHERE ").append(selection);
        }
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            sql.append(" ORDER BY ").append(sortOrder);
        }
        Cursor cursor = db.rawQuery(sql.toString(), selectionArgs);
        cursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = tableOf(uri);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        ensureColumns(db, table, v);
        long id = db.insert(table, null, v);
        if (table.equals("Reminders")) {
            updateHasAlarm(db);
        }
        changed(table);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = tableOf(uri);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        ensureColumns(db, table, v);
        long id = idOf(uri);
        int n = db.update(table, v, withId(selection, id, "_id"), withIdArgs(selectionArgs, id));
        changed(table);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = tableOf(uri);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = idOf(uri);
        int n = db.delete(table, withId(selection, id, "_id"), withIdArgs(selectionArgs, id));
        if (table.equals("Events")) {
            db.execSQL("DELETE FROM Reminders WHERE event_id NOT IN (SELECT _id FROM Events)");
            db.execSQL("DELETE FROM CalendarAlerts WHERE event_id NOT IN (SELECT _id FROM Events)");
        } else if (table.equals("Calendars")) {
            db.execSQL("DELETE FROM Events WHERE calendar_id NOT IN (SELECT _id FROM Calendars)");
        } else if (table.equals("Reminders")) {
            updateHasAlarm(db);
        }
        changed(table);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // This stub returns null for every URI, whereas the platform provider returns a MIME type
        // for the URIs it knows.
        return null;
    }

    private void updateHasAlarm(SQLiteDatabase db) {
        db.execSQL("UPDATE Events SET hasAlarm = (SELECT COUNT(*) > 0 FROM Reminders r WHERE r.event_id = Events._id)");
    }

    /** Observers of the whole provider learn of a change; alert rows report their own URI. */
    private void changed(String table) {
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(table.equals("CalendarAlerts")
                    ? CalendarContract.CalendarAlerts.CONTENT_URI : CalendarContract.CONTENT_URI, null);
        }
    }

    // ===== Instances =====

    /**
     * Refills the Instances table with every occurrence that meets the range: [rangeFrom, rangeTo] in
     * milliseconds, or Julian days rangeFrom to rangeTo.
     */
    private void expandInstances(SQLiteDatabase db, boolean byDay, long rangeFrom, long rangeTo) {
        long rangeStart = byDay ? (rangeFrom - 2440588L) * DAY - DAY : rangeFrom;
        long rangeEnd = byDay ? (rangeTo - 2440588L + 1) * DAY + DAY : rangeTo;
        db.beginTransaction();
        try {
            db.delete("Instances", null, null);
            Cursor c = db.rawQuery("SELECT _id, dtstart, dtend, duration, eventTimezone, allDay, rrule, rdate, exdate"
                    + " FROM Events WHERE deleted = 0 AND dtstart IS NOT NULL", null);
            while (c.moveToNext()) {
                long eventId = c.getLong(0);
                long dtstart = c.getLong(1);
                boolean allDay = c.getInt(5) != 0;
                TimeZone tz = allDay ? TimeZone.getTimeZone("UTC")
                        : c.isNull(4) ? TimeZone.getDefault() : TimeZone.getTimeZone(c.getString(4));
                long length = c.isNull(2) || c.getLong(2) < dtstart ? parseDuration(c.getString(3)) : c.getLong(2) - dtstart;
                List<Long> starts = occurrences(dtstart, tz, c.getString(6), c.getString(7), c.getString(8), rangeStart - length, rangeEnd);
                TimeZone dayZone = allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
                for (long begin : starts) {
                    long end = begin + length;
                    if (begin > rangeEnd || end < rangeStart) {
                        continue;
                    }
                    ContentValues v = new ContentValues();
                    v.put("event_id", eventId);
                    v.put("begin", begin);
                    v.put("end", end);
                    v.put("startDay", julianDay(begin, dayZone));
                    // An instance ending exactly at midnight ends on the day before.
                    v.put("endDay", julianDay(end > begin ? end - 1 : end, dayZone));
                    v.put("startMinute", minuteOfDay(begin, dayZone));
                    v.put("endMinute", minuteOfDay(end, dayZone));
                    db.insert("Instances", null, v);
                }
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    static int julianDay(long millis, TimeZone zone) {
        long local = millis + zone.getOffset(millis);
        return (int) Math.floorDiv(local, DAY) + 2440588;
    }

    static int minuteOfDay(long millis, TimeZone zone) {
        long local = millis + zone.getOffset(millis);
        return (int) (Math.floorMod(local, DAY) / 60000L);
    }

    /** RFC 5545 duration ("P1D", "PT1H", "P3600S", "-P1W"; "P90M" is read as minutes) in ms; 0 when unreadable. */
    static long parseDuration(String text) {
        if (text == null) {
            return 0;
        }
        String s = text.trim().toUpperCase(Locale.US);
        int sign = s.startsWith("-") ? -1 : 1;
        long total = 0;
        long number = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') {
                number = number * 10 + (ch - '0');
            } else {
                long unit = ch == 'W' ? 7 * DAY : ch == 'D' ? DAY : ch == 'H' ? 3600000L : ch == 'M' ? 60000L : ch == 'S' ? 1000L : 0;
                total += number * unit;
                number = 0;
            }
        }
        return sign * total;
    }

    /** Millis of an RFC 5545 date or date-time ("20250101", "20250101T090000", "...Z"), read in zone. */
    static long parseDateTime(String text, TimeZone zone) throws ParseException {
        String s = text.trim();
        if (s.contains(";") || s.contains(":")) {
            s = s.substring(s.lastIndexOf(':') + 1);
        }
        SimpleDateFormat f;
        if (s.endsWith("Z")) {
            f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            f = new SimpleDateFormat(s.length() > 8 ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd", Locale.US);
            f.setTimeZone(zone);
        }
        return f.parse(s).getTime();
    }

    /** Every start of the event up to rangeEnd, from its first one on, less EXDATE. */
    static List<Long> occurrences(long dtstart, TimeZone tz, String rrule, String rdate, String exdate, long from, long rangeEnd) {
        Set<Long> result = new java.util.TreeSet<Long>();
        if (rrule == null || rrule.trim().isEmpty()) {
            result.add(dtstart);
        } else {
            expandRule(dtstart, tz, rrule, from, rangeEnd, result);
        }
        if (rdate != null) {
            result.add(dtstart);
            for (String item : rdate.split("[,\\n]")) {
                if (!item.trim().isEmpty()) {
                    try {
                        result.add(parseDateTime(item, tz));
                    } catch (ParseException e) {
                        // an unreadable date adds no instance
                    }
                }
            }
        }
        if (exdate != null) {
            for (String item : exdate.split("[,\\n]")) {
                if (!item.trim().isEmpty()) {
                    try {
                        result.remove(parseDateTime(item, tz));
                    } catch (ParseException e) {
                        // an unreadable date removes nothing
                    }
                }
            }
        }
        return new ArrayList<Long>(result);
    }

    /** FREQ DAILY/WEEKLY/MONTHLY/YEARLY with INTERVAL, COUNT, UNTIL and, for weekly rules, BYDAY. */
    static void expandRule(long dtstart, TimeZone tz, String rrule, long from, long rangeEnd, Set<Long> out) {
        String freq = "DAILY";
        int interval = 1;
        int count = -1;
        long until = Long.MAX_VALUE;
        List<Integer> byDay = new ArrayList<Integer>();
        String[] dayNames = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        for (String part : rrule.split(";")) {
            String[] kv = part.split("=", 2);
            if (kv.length < 2) {
                continue;
            }
            String key = kv[0].trim().toUpperCase(Locale.US);
            String value = kv[1].trim().toUpperCase(Locale.US);
            try {
                if (key.equals("FREQ")) {
                    freq = value;
                } else if (key.equals("INTERVAL")) {
                    interval = Math.max(1, Integer.parseInt(value));
                } else if (key.equals("COUNT")) {
                    count = Integer.parseInt(value);
                } else if (key.equals("UNTIL")) {
                    until = parseDateTime(value, tz);
                    if (value.length() == 8) {
                        until += DAY - 1;
                    }
                } else if (key.equals("BYDAY")) {
                    for (String d : value.split(",")) {
                        String name = d.replaceAll("[^A-Z]", "");
                        for (int i = 0; i < 7; i++) {
                            if (dayNames[i].equals(name)) {
                                byDay.add(i + Calendar.SUNDAY);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // a malformed part is ignored
            }
        }
        Calendar start = Calendar.getInstance(tz);
        start.setTimeInMillis(dtstart);
        int field = freq.equals("YEARLY") ? Calendar.YEAR : freq.equals("MONTHLY") ? Calendar.MONTH
                : freq.equals("WEEKLY") ? Calendar.WEEK_OF_YEAR : Calendar.DATE;
        int made = 0;
        for (int step = 0; made < MAX_INSTANCES; step++) {
            Calendar period = (Calendar) start.clone();
            period.add(field, step * interval);
            List<Long> candidates = new ArrayList<Long>();
            if (field == Calendar.WEEK_OF_YEAR && !byDay.isEmpty()) {
                for (int d = 0; d < 7; d++) {
                    Calendar day = (Calendar) period.clone();
                    day.add(Calendar.DATE, d);
                    if (byDay.contains(day.get(Calendar.DAY_OF_WEEK))) {
                        candidates.add(day.getTimeInMillis());
                    }
                }
                java.util.Collections.sort(candidates);
            } else if (field == Calendar.MONTH || field == Calendar.YEAR) {
                // A month without the start's day (the 31st, 29 February) has no occurrence.
                if (period.get(Calendar.DAY_OF_MONTH) == start.get(Calendar.DAY_OF_MONTH)) {
                    candidates.add(period.getTimeInMillis());
                }
            } else {
                candidates.add(period.getTimeInMillis());
            }
            if (period.getTimeInMillis() > rangeEnd || period.getTimeInMillis() > until) {
                boolean any = false;
                for (long t : candidates) {
                    any |= t <= rangeEnd && t <= until;
                }
                if (!any) {
                    return;
                }
            }
            for (long t : candidates) {
                if (t < dtstart) {
                    continue;
                }
                if (t > until || (count >= 0 && made >= count)) {
                    return;
                }
                made++;
                if (t <= rangeEnd) {
                    out.add(t);
                }
            }
        }
    }
}
