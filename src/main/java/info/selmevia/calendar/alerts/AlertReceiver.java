/*
 * Keeps its state in CalendarAlerts rows. Rows are made in the scheduled state, then become fired
 * when due or dismissed from the notification. A snooze adds a new scheduled row instead of moving
 * the old one. onReceive dispatches by intent action: a fired alarm runs fireDueAlerts and then
 * refreshAlerts to re-arm for the next row, and any unknown action counts as a change of the
 * events. Settings values are static fields, reloaded with initPreferences before they are read.
 * The alert id also serves as the notification id offset and as the PendingIntent request code.
 */
package info.selmevia.calendar.alerts;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import info.selmevia.calendar.LogDbHelper;
import info.selmevia.calendar.NotificationSoundPlayer;
import info.selmevia.calendar.PendingIntentFactory;
import info.selmevia.calendar.R;
import info.selmevia.calendar.LogEntry;
import info.selmevia.calendar.Settings;
import info.selmevia.calendar.TtsHelper;
import info.selmevia.calendar.ViewGCalendarEventActivity;

/**
 * Reminder alerts. refreshAlerts turns the reminders of the coming week's instances into
 * CalendarAlerts rows and sets an alarm for the earliest one; when it goes off, every due alert is
 * posted as a notification (with the sound, speech and full-screen choices of the reminder
 * settings) that can be dismissed or snoozed.
 */
public class AlertReceiver extends BroadcastReceiver {
    public static final String ACTION_FIRE = "info.selmevia.calendar.alerts.EVENT_REMINDER";
    public static final String ACTION_DISMISS = "info.selmevia.calendar.alerts.DISMISS";
    public static final String ACTION_SNOOZE = "info.selmevia.calendar.alerts.SNOOZE";
    public static final String EXTRA_ALERT_ID = "alertId";
    public static final String CHANNEL_ID = "reminder";
    /**
     * This equals 300000 ms. handleProviderChange also uses it to recognise snoozed rows, whose
     * alarmTime is exactly creationTime plus this value.
     */
    public static final long SNOOZE_MILLIS = 5 * 60 * 1000L;
    /**
     * One fixed request code and one intent give the same PendingIntent on every call, so set and
     * cancel always act on the single reminder alarm.
     */
    static final int ALARM_REQUEST_CODE = 30303;
    /**
     * The notification id is this base plus the alert id cast to int. For example, alert 12 gets
     * 40012, and dismiss uses the same formula to cancel it.
     */
    static final int NOTIFICATION_BASE = 40000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The id is -1 when the intent carries none.
        long alertId = intent.getLongExtra(EXTRA_ALERT_ID, -1);
        if (ACTION_DISMISS.equals(action)) {
            dismiss(context, alertId);
        } else if (ACTION_SNOOZE.equals(action)) {
            snooze(context, alertId);
        } else if (ACTION_FIRE.equals(action) || CalendarContract.ACTION_EVENT_REMINDER.equals(action)) {
            fireDueAlerts(context);
            refreshAlerts(context);
        } else {
            // Any other action, including an intent with no action, is treated as a change of the
            // calendar data.
            handleProviderChange(context);
        }
    }

    /**
     * Adds an alert row for every reminder (alert or default method) of the instances starting in
     * the next seven days whose alarm time is still ahead, then arms the alarm for the earliest
     * scheduled alert. With reminders turned off, the alarm is cancelled.
     */
    public static void refreshAlerts(Context context) {
        if (context == null) {
            return;
        }
        try {
            // The preferences are reloaded so that Settings.notification reflects the current
            // setting.
            Settings.getInstance(context).initPreferences();
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarm = PendingIntentFactory.getImmutableBroadcast(context, ALARM_REQUEST_CODE,
                    new Intent(ACTION_FIRE).setClass(context, AlertReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            if (!Settings.notification) {
                am.cancel(alarm);
                return;
            }
            ContentResolver cr = context.getContentResolver();
            long now = System.currentTimeMillis();
            Uri.Builder range = CalendarContract.Instances.CONTENT_URI.buildUpon();
            // The Instances URI takes the range start and end in millis as path segments: here one
            // day before now through seven days after.
            ContentUris.appendId(range, now - DateUtils.DAY_IN_MILLIS);
            ContentUris.appendId(range, now + 7 * DateUtils.DAY_IN_MILLIS);
            Cursor instances = cr.query(range.build(), new String[]{"event_id", "begin", "end", "allDay"},
                    "hasAlarm=1 AND visible=1", null, null);
            if (instances != null) {
                while (instances.moveToNext()) {
                    long eventId = instances.getLong(0);
                    long begin = instances.getLong(1);
                    long end = instances.getLong(2);
                    // All-day instances start at UTC midnight; their reminders count from local midnight.
                    long localBegin = instances.getInt(3) == 1 ? toLocalMidnight(begin) : begin;
                    Cursor reminders = cr.query(CalendarContract.Reminders.CONTENT_URI, new String[]{"minutes"},
                            "event_id=? AND method IN (0,1)", new String[]{String.valueOf(eventId)}, null);
                    while (reminders != null && reminders.moveToNext()) {
                        // Negative minutes are treated as 0. A begin of 10:00 with 15 minutes
                        // gives an alarmTime of 9:45.
                        int minutes = Math.max(0, reminders.getInt(0));
                        long alarmTime = localBegin - minutes * 60000L;
                        // A one-minute grace still admits alarm times just passed: at 9:45:30, an
                        // alarm at 9:45:00 is inserted. alertExists keys on event, begin and
                        // alarmTime, so repeated refreshes do not insert duplicate rows.
                        if (alarmTime > now - 60000L && !alertExists(cr, eventId, begin, alarmTime)) {
                            ContentValues v = new ContentValues();
                            v.put(CalendarAlerts.EVENT_ID, eventId);
                            v.put(CalendarAlerts.BEGIN, begin);
                            v.put(CalendarAlerts.END, end);
                            v.put(CalendarAlerts.ALARM_TIME, alarmTime);
                            v.put(CalendarAlerts.CREATION_TIME, now);
                            // Both timestamps stay 0 until fireDueAlerts stamps them with the
                            // firing time.
                            v.put(CalendarAlerts.RECEIVED_TIME, 0);
                            v.put(CalendarAlerts.NOTIFY_TIME, 0);
                            v.put(CalendarAlerts.STATE, CalendarAlerts.STATE_SCHEDULED);
                            v.put(CalendarAlerts.MINUTES, minutes);
                            cr.insert(CalendarAlerts.CONTENT_URI, v);
                        }
                    }
                    if (reminders != null) {
                        reminders.close();
                    }
                }
                instances.close();
            }
            // The minimum covers every scheduled row, including overdue unfired ones and snoozed
            // copies. If that time is already past, AlarmManager fires right away.
            Cursor next = cr.query(CalendarAlerts.CONTENT_URI, new String[]{"MIN(alarmTime)"},
                    "state=?", new String[]{String.valueOf(CalendarAlerts.STATE_SCHEDULED)}, null);
            long nextTime = 0;
            if (next != null) {
                // MIN over zero rows still returns one row holding null, so the null check leaves
                // nextTime at 0 and the alarm is cancelled.
                if (next.moveToFirst() && !next.isNull(0)) {
                    nextTime = next.getLong(0);
                }
                next.close();
            }
            if (nextTime == 0) {
                am.cancel(alarm);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime, alarm);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime, alarm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The events changed: alerts still waiting (other than snoozed ones) are dropped and made again
     * from the current reminders, so a moved or deleted event no longer rings at its old time.
     */
    public static void handleProviderChange(Context context) {
        try {
            // Deletes only scheduled rows whose alarm lies in the future. Snoozed copies survive
            // because their alarmTime is exactly creationTime plus SNOOZE_MILLIS: a snooze made at
            // 10:00:00 has its alarm at 10:05:00. Overdue rows are kept so they still fire.
            context.getContentResolver().delete(CalendarAlerts.CONTENT_URI, "state=? AND alarmTime>? AND alarmTime<>creationTime+?",
                    new String[]{String.valueOf(CalendarAlerts.STATE_SCHEDULED), String.valueOf(System.currentTimeMillis()),
                            String.valueOf(SNOOZE_MILLIS)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The rebuild runs even when the delete failed.
        refreshAlerts(context);
    }

    /**
     * Keeps the calendar date of the UTC instant and returns local midnight of that same date.
     * With a UTC+2 zone, the result lies two hours before the input.
     */
    static long toLocalMidnight(long utcMidnight) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMidnight);
        Calendar local = Calendar.getInstance();
        // clear() zeroes the time-of-day fields, so the result is exactly midnight rather than
        // midnight plus the current time.
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return local.getTimeInMillis();
    }

    static boolean alertExists(ContentResolver cr, long eventId, long begin, long alarmTime) {
        Cursor c = cr.query(CalendarAlerts.CONTENT_URI, new String[]{"_id"}, "event_id=? AND begin=? AND alarmTime=?",
                new String[]{String.valueOf(eventId), String.valueOf(begin), String.valueOf(alarmTime)}, null);
        boolean exists = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }
        return exists;
    }

    /**
     * Marks every scheduled alert whose time has come fired; with reminders on, posts it and
     * writes it to the log.
     */
    static void fireDueAlerts(Context context) {
        Settings.getInstance(context).initPreferences();
        ContentResolver cr = context.getContentResolver();
        long now = System.currentTimeMillis();
        // Every due scheduled row is read, oldest alarm first, however late it is.
        Cursor c = cr.query(CalendarAlerts.CONTENT_URI, AlertsQuery.PROJECTION, "state=? AND alarmTime<=?",
                new String[]{String.valueOf(CalendarAlerts.STATE_SCHEDULED), String.valueOf(now)}, "alarmTime ASC");
        if (c == null) {
            return;
        }
        LogDbHelper log = new LogDbHelper(context);
        while (c.moveToNext()) {
            long alertId = c.getLong(AlertsQuery.INDEX_ID);
            ContentValues v = new ContentValues();
            v.put(CalendarAlerts.STATE, CalendarAlerts.STATE_FIRED);
            v.put(CalendarAlerts.RECEIVED_TIME, now);
            v.put(CalendarAlerts.NOTIFY_TIME, now);
            // The row is marked fired before the reminders setting is checked. With reminders off,
            // due alerts are therefore used up silently and never posted later.
            cr.update(ContentUris.withAppendedId(CalendarAlerts.CONTENT_URI, alertId), v, null, null);
            if (!Settings.notification) {
                continue;
            }
            String title = c.getString(AlertsQuery.INDEX_TITLE);
            if (title == null || title.isEmpty()) {
                title = context.getString(R.string.no_title);
            }
            long begin = c.getLong(AlertsQuery.INDEX_BEGIN);
            boolean allDay = c.getInt(AlertsQuery.INDEX_ALL_DAY) == 1;
            // An all-day event shows its date only, taken at local midnight so the date shown
            // matches the event's date.
            String when = allDay ? DateUtils.formatDateTime(context, toLocalMidnight(begin), DateUtils.FORMAT_SHOW_DATE)
                    : DateUtils.formatDateTime(context, begin, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            String location = c.getString(AlertsQuery.INDEX_LOCATION);
            if (location != null && !location.isEmpty()) {
                when = when + " " + location;
            }
            // For all-day events the local-midnight time is passed, so the day, month and year
            // extras in postNotification name the event's own date.
            postNotification(context, alertId, c.getLong(AlertsQuery.INDEX_EVENT_ID), allDay ? toLocalMidnight(begin) : begin, title, when);
            announce(context, title);
            log.insertLog(new LogEntry(0, "fireDueAlerts", "AlertReceiver", log.dateFormat.format(new Date(now)),
                    "EVENT_REMINDER " + title, null, null));
        }
        c.close();
        log.close();
    }

    static void postNotification(Context context, long alertId, long eventId, long begin, String title, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 the channel is created only if it does not exist yet, so an existing channel
        // keeps its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.reminder), NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(begin);
        Intent view = new Intent(context, ViewGCalendarEventActivity.class);
        view.putExtra("eventID", eventId);
        view.putExtra("day", day.get(Calendar.DAY_OF_MONTH));
        view.putExtra("month", day.get(Calendar.MONTH));
        view.putExtra("year", day.get(Calendar.YEAR));
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The int id is the request code for the content and full-screen intents. They still stay
        // distinct from each other because they target different activities.
        int code = (int) alertId;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_blank)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(PendingIntentFactory.getImmutableActivity(context, code, view, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0, context.getString(R.string.snooze), action(context, ACTION_SNOOZE, alertId))
                .addAction(0, context.getString(R.string.dismiss), action(context, ACTION_DISMISS, alertId))
                .setDeleteIntent(action(context, ACTION_DISMISS, alertId));
        if (Settings.reminderShowColor) {
            builder.setColor(context.getResources().getColor(R.color.reminder_color));
        }
        if (Settings.showFullscreenOnLockScreen) {
            Intent full = new Intent(context, AlertActivity.class);
            full.putExtra(EXTRA_ALERT_ID, alertId);
            full.putExtra("title", title);
            full.putExtra("text", text);
            full.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setFullScreenIntent(PendingIntentFactory.getImmutableActivity(context, code, full, PendingIntent.FLAG_UPDATE_CURRENT), true);
        }
        // With a custom sound, the notification itself is silenced and the sound is played
        // separately, so it does not sound twice. Otherwise the default sound, vibration and
        // lights apply.
        if (Settings.customNotificationSound && !Settings.notificationSoundUri.isEmpty()) {
            builder.setSilent(true);
            playSound(context, Uri.parse(Settings.notificationSoundUri));
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }
        nm.notify(NOTIFICATION_BASE + code, builder.build());
    }

    static PendingIntent action(Context context, String action, long alertId) {
        Intent intent = new Intent(action).setClass(context, AlertReceiver.class).putExtra(EXTRA_ALERT_ID, alertId);
        // Snooze and dismiss share the alert's request code but differ by action, so they stay
        // separate PendingIntents.
        return PendingIntentFactory.getImmutableBroadcast(context, (int) alertId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void playSound(Context context, Uri uri) {
        NotificationSoundPlayer player = null;
        try {
            player = NotificationSoundPlayer.create();
            player.setDataSource(context, uri);
            // The player is released when playback ends, or in the catch block when setup or start
            // fails.
            player.setOnCompletionListener(mp -> mp.release());
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (player != null) {
                player.release();
            }
        }
    }

    /** Speaks the title when speech is on (and, with Wi-Fi only, while on Wi-Fi). */
    static void announce(Context context, String title) {
        if (!Settings.ttsEnabled || (Settings.ttsWifi && !onWifi(context))) {
            return;
        }
        TtsHelper.speak(context, title, false);
    }

    static boolean onWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager or network capabilities, the device counts as not on
        // Wi-Fi, so Wi-Fi-only speech stays silent.
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    static void dismiss(Context context, long alertId) {
        // The notification is cancelled with the same id formula that postNotification used.
        setState(context, alertId, CalendarAlerts.STATE_DISMISSED);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_BASE + (int) alertId);
    }

    /** Dismisses the alert and schedules a copy of it five minutes from now. */
    static void snooze(Context context, long alertId) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(ContentUris.withAppendedId(CalendarAlerts.CONTENT_URI, alertId),
                new String[]{"event_id", "begin", "end", "minutes"}, null, null, null);
        if (c != null && c.moveToFirst()) {
            long now = System.currentTimeMillis();
            ContentValues v = new ContentValues();
            v.put(CalendarAlerts.EVENT_ID, c.getLong(0));
            v.put(CalendarAlerts.BEGIN, c.getLong(1));
            v.put(CalendarAlerts.END, c.getLong(2));
            v.put(CalendarAlerts.MINUTES, c.getInt(3));
            // A snooze made at 10:00 rings at 10:05, with creationTime 10:00. That exact gap is
            // the pattern handleProviderChange keeps.
            v.put(CalendarAlerts.ALARM_TIME, now + SNOOZE_MILLIS);
            v.put(CalendarAlerts.CREATION_TIME, now);
            v.put(CalendarAlerts.STATE, CalendarAlerts.STATE_SCHEDULED);
            cr.insert(CalendarAlerts.CONTENT_URI, v);
        }
        if (c != null) {
            c.close();
        }
        // The old row is dismissed even when it could not be read. The refresh then re-arms the
        // alarm so that the new row's time is included.
        dismiss(context, alertId);
        refreshAlerts(context);
    }

    static void setState(Context context, long alertId, int state) {
        ContentValues v = new ContentValues();
        v.put(CalendarAlerts.STATE, state);
        // Only the state column of that one row is changed.
        context.getContentResolver().update(ContentUris.withAppendedId(CalendarAlerts.CONTENT_URI, alertId), v, null, null);
    }
}
