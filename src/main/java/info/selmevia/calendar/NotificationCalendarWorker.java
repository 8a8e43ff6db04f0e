/*
 * Keeps an ongoing week-view notification, with fixed id 91991, posted and current.
 * refreshNotification reloads preferences, then either posts the notification and enqueues an
 * hourly unique periodic job, or removes the notification. WorkManager constructs this worker,
 * which stores its context in the static appContext, and each run re-posts through
 * showNotification. showNotification picks the layout mode, builds the RemoteViews through
 * CalendarService, and cancels the notification instead when the setting is off. cancelWork
 * removes both the queued job and the notification.
 */
package info.selmevia.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class NotificationCalendarWorker extends Worker {
    public static final String TAG = "NotificationCalendarWorker";
    public static final boolean DEBUG = false;

    /**
     * Static, and overwritten by every worker instance that is constructed. doWork reads it, so it
     * holds whichever context the most recent worker received.
     */
    public static Context appContext = null;

    public static final int NOTIFY_START_HOUR = 6;
    public static final int NOTIFY_END_HOUR = 22;

    public NotificationCalendarWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        appContext = context;
    }


    public static void cancelNotification(Context context)
    {
        if(context != null) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The same id is used to post and to cancel, so only one week-view notification exists
            // at a time.
            nm.cancel(91991);
        }
    }

    public static void cancelWork(Context context)
    {
        if(context != null) {
            WorkManager manager = WorkManager.getInstance(context);
            // TAG is also the unique work name passed to enqueueUniquePeriodicWork, so this stops
            // exactly that periodic job.
            manager.cancelUniqueWork(TAG);

            cancelNotification(context);
        }
    }


    /**
     * Returns early when CalendarUtils.canUpdateNotification is false. Preferences are reloaded first so
     * Settings.calendarNotification is current. Turning the setting off only removes the
     * notification. The periodic work stays enqueued, and each run cancels again because
     * showNotification checks the same flag.
     */
    public static void refreshNotification(Context context)
    {

        if(context != null) {
            if(!CalendarUtils.canUpdateNotification()) return;

            Settings s = Settings.getInstance(context);

            s.initPreferences();

            if(Settings.calendarNotification) {

                showNotification(context, "wkr");

                // With ExistingPeriodicWorkPolicy.KEEP, repeated calls leave an already enqueued
                // job and its schedule unchanged instead of restarting it.
                schedulePeriodic(context);

            } else {
                cancelNotification(context);
            }
        }
    }

    public static String currentTimeText() {
        // Locale.US keeps month abbreviations in English whatever the device language, for example
        // "Mar 5, 14:07:09".
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, HH:mm:ss", Locale.US);
        return sdf.format(new Date());
    }

    /**
     * mode=0: original layout, any other mode: simplified layout
     */
    public static void showNotification(Context context, String pTxt) {

        CalendarUtils.createNotificationChannel(context);

        Settings s = Settings.getInstance(context);
        s.initPreferences();

        boolean isCustomNotification = CalendarUtils.isCustomNotification(context);
        int osLevel = CalendarUtils.getOsLevel(context);

        int mode = Settings.calendarNotificationModeInt;

        // On API 31 and above, with big content views supported and no custom notification, the
        // stored mode is overridden to 1, the styled layout. NotificationConfigActivity locks its
        // mode spinner under the same condition.
        if(osLevel >= 31)
        {
            if(CalendarUtils.supportsBigContentView())
            {
                if(!isCustomNotification)
                {
                    mode = 1;
                }
            }
        }

        if(context == null) return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Preferences were just reloaded, so this reflects the current setting. Turning the
        // setting off removes a notification that is already posted.
        if( !Settings.calendarNotification) {
            manager.cancel( 91991);
            return;
        }

        Intent i = new Intent(context, AgeActivity.class);
        i.setAction("android.intent.action.MAIN");
        i.addCategory("android.intent.category.LAUNCHER");

        // FLAG_CANCEL_CURRENT replaces any earlier matching pending intent with request code 0, so
        // the tap always uses this fresh intent.
        PendingIntent contentIntent = PendingIntentFactory.getImmutableActivity(
                context,
                0,
                i,
                PendingIntent.FLAG_CANCEL_CURRENT);

        RemoteViews contentView = null;


        if( mode == 0) {
            contentView = CalendarService.createDefaultWeekViews(context);
        }
        else
        {
            contentView = CalendarService.createStyledWeekViews( context, isCustomNotification);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CalendarUtils.getNotificationChannelId());

        builder.setSmallIcon(R.drawable.ic_blank);
        builder.setTicker(context.getString(R.string.app_name));
        // This timestamp is replaced further down by CalendarService.getNotificationWhen.
        // setShowWhen(false) hides the time in either case.
        builder.setWhen(0);
        // Ongoing, so the user cannot swipe the notification away; it is removed only by cancel
        // with id 91991.
        builder.setOngoing(true);
        builder.setShowWhen(false);

        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);

        builder.setContentIntent( contentIntent);

        builder.setVisibility( NotificationCompat.VISIBILITY_PUBLIC);

        builder.setCustomContentView( contentView);

        // The same RemoteViews serve the collapsed and expanded views. The expanded view is set
        // only where supported.
        if(CalendarUtils.supportsBigContentView()) {
            builder.setCustomBigContentView( contentView);
        }

        HighPriorityWeekService.setNotificationIcon(context, builder);

        builder.setWhen(CalendarService.getNotificationWhen());
        builder.setPriority(CalendarService.getNotificationPriority());

        builder.setGroup("weekview");

        // Runs after every builder setting above, so any value it sets replaces the earlier one.
        CalendarService.configureBuilder(context, builder);

        Notification notification = builder.build();
        // This works on the built Notification object, so it has to come after build() and before
        // notify.
        CalendarService.addMiuiFlag( notification);

        manager.notify( 91991, notification);

    }

    public static void schedulePeriodic(Context context)
    {
        // Repeats every hour. If a run asks to retry, the delay grows linearly from 10 seconds.
        PeriodicWorkRequest notifyWork = new PeriodicWorkRequest.Builder(NotificationCalendarWorker.class, 1, TimeUnit.HOURS)
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        10000,
                        TimeUnit.MILLISECONDS)
                .build();

        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, notifyWork);
    }


    @NonNull
    @Override
    public Result doWork() {
        // Uses the context stored by this worker's own constructor.
        notifyFromWork(appContext);

        // Reports success even when the context is null and nothing was posted.
        return Result.success();
    }

    public final void notifyFromWork(Context context)
    {
        if(context != null) {
            Settings s = Settings.getInstance(context);

            s.initPreferences();

            showNotification(context, "wkr");
        }
    }
}
