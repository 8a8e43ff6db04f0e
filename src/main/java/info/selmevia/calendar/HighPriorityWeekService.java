/*
 * Shows an ongoing week-view notification under a fixed id, either posted directly by the static
 * showNotification or used as this service's foreground notification. launchService starts the
 * service, as a foreground service on Android 8 and above, unless CalendarUtils chooses
 * NotificationCalendarWorker, which then refreshes the notification instead. Each start command
 * builds and posts the notification and then runs the service in the foreground with it, or stops
 * when notifications are off. The static manager, notification, serviceContext and running fields
 * are shared by the static helpers and the live instance.
 */
package info.selmevia.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

/**
 * Foreground service that shows the week view notification.
 */
public class HighPriorityWeekService extends Service {

    /**
     * Holds the live service between start and onDestroy; stopRunningService casts it back to
     * reach stopWeekService.
     */
    public static Context serviceContext;

    // Week view notification modes
    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;

    // Unique identifier for weekview notification
    public static final int NOTIFICATION_ID = 91991;

    /**
     * Fetched from the first non-null context that needs it and then reused by every static
     * method.
     */
    public static NotificationManager notificationManager;

    /**
     * True from onCreate until onDestroy, and set again on each start command.
     */
    public static boolean running;
    /**
     * The last built notification; handleStartCommand passes it to startForeground, and
     * stopWeekService clears it.
     */
    public static Notification notification;

    public static boolean isRunning() {
        return running;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HighPriorityWeekService.serviceContext = this;
        running = true;
    }

    /**
     * A null context does nothing.
     */
    public static void cancelNotification(Context context) {
        if (context != null) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
            }
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    public static void showNotification(Context context) {

        // Preferences are loaded first because the mode and enable flags below are read from
        // Settings statics.
        Settings.getInstance(context).initPreferences();

        boolean isColorMode = CalendarUtils.isColorModeEnabled(context);
        int sdkLevel = CalendarUtils.getTargetSdkVersion(context);

        // target SDK 31 or above without color mode always uses the styled week view
        int notificationMode = Settings.calendarNotificationModeInt;
        // For example, target SDK 33 on Android 12 with color mode off forces MODE_ON even when
        // the setting is MODE_OFF. With color mode on, the stored setting decides, and any value
        // other than MODE_OFF picks the styled views.
        if (sdkLevel >= 31 && CalendarUtils.isAndroid12OrAbove() && !isColorMode) {
            notificationMode = MODE_ON;
        }

        if (context == null) {
            return;
        }

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // With notifications disabled, the posted notification is removed and nothing is built, so
        // the static notification keeps its previous value. handleStartCommand then stops the
        // service because calendarNotification is false.
        if (!Settings.calendarNotification) {
            notificationManager.cancel(NOTIFICATION_ID);
        } else {
            // en: this will open app when clicked notification
            // ch: 點擊通知時會開啟應用程式
            Intent intent = new Intent(context, AgeActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
            PendingIntent contentIntent = PendingIntentFactory.getImmutableActivity(
                    context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            RemoteViews weekviewRemoteViews = null;

            if (notificationMode == MODE_OFF) {
                weekviewRemoteViews = CalendarService.createDefaultWeekViews(context);
            } else {
                weekviewRemoteViews = CalendarService.createStyledWeekViews(context, isColorMode);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CalendarUtils.getNotificationChannelId());
            builder.setSmallIcon(R.drawable.ic_blank);
            builder.setTicker(context.getString(R.string.app_name));
            builder.setWhen(0);
            builder.setOngoing(true);
            builder.setShowWhen(false);
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
            builder.setContentIntent(contentIntent);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setCustomContentView(weekviewRemoteViews);

            // On Android 12 and above, the same views also serve as the expanded layout.
            if (CalendarUtils.isAndroid12OrAbove()) {
                builder.setCustomBigContentView(weekviewRemoteViews);
            }

            // Replaces the blank small icon set above; if looking up the icon throws, ic_blank
            // stays.
            HighPriorityWeekService.setNotificationIcon(context, builder);
            builder.setWhen(CalendarService.getNotificationWhen());
            builder.setPriority(CalendarService.getNotificationPriority());
            builder.setGroup("weekview");

            boolean onTop = true;
            CalendarService.configureBuilder(context, builder, onTop);

            // Kept in the static field so handleStartCommand can pass the same object to
            // startForeground.
            notification = builder.build();
            CalendarService.addMiuiFlag(notification);

            HighPriorityWeekService.notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public static void setNotificationIcon(Context context, NotificationCompat.Builder builder) {
        if (builder == null || context == null) {
            return;
        }

        try {

            int resId = CalendarService.getSmallIconResId(context);
            builder.setSmallIcon(resId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The worker path and the service path are exclusive. Failures to start the service are logged
     * or printed, not rethrown.
     */
    public static void launchService(Context context) {
        if (context != null) {
            try {
                if (CalendarUtils.useNotificationWorker()) {
                    NotificationCalendarWorker.refreshNotification(context);
                } else {
                    Intent serviceIntent = new Intent();
                    serviceIntent.setClass(context, HighPriorityWeekService.class);

                    // en: android 8 or above
                    // ch: android 8 或以上
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            context.startForegroundService(serviceIntent);
                        } catch (Exception e) {
                            CalendarUtils.logException(e, null);
                        }
                    } else {
                        context.startService(serviceIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopRunningService(Context context)
    {
        try {
            // Does nothing when no service instance is alive.
            if (HighPriorityWeekService.serviceContext != null) {
                HighPriorityWeekService service = (HighPriorityWeekService) HighPriorityWeekService.serviceContext;
                service.stopWeekService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the notification first, then uses it for startForeground. If notifications are off or
     * none was built, the service stops itself, and a startForeground failure is logged before
     * stopping.
     */
    public final void handleStartCommand(Intent intent) {
        running = true;
        HighPriorityWeekService.serviceContext = this;

        if (CalendarUtils.useNotificationWorker()) {
            NotificationCalendarWorker.refreshNotification(this);
        } else {
            Settings.getInstance(this).initPreferences();

            HighPriorityWeekService.showNotification(this);

            if (notification != null) {
                if (Settings.calendarNotification) {
                    try {
                        startForeground(HighPriorityWeekService.NOTIFICATION_ID, notification);
                    } catch (Exception e) {
                        CalendarUtils.logException(e, null);
                        stopSelf();
                    }
                } else {
                    stopWeekService();
                }
            } else {
                stopWeekService();
            }
        }
    }

    /**
     * Covers both paths: it either cancels the worker, or leaves the foreground and stops. In both
     * cases it then cancels the notification and clears the cached one, since
     * STOP_FOREGROUND_DETACH leaves the notification showing after the service leaves the
     * foreground.
     */
    public void stopWeekService() {
        if (CalendarUtils.useNotificationWorker()) {
            NotificationCalendarWorker.cancelWork(this);
        } else {
            stopForeground(STOP_FOREGROUND_DETACH);
            stopSelf();
        }

        if (HighPriorityWeekService.notificationManager != null) {
            HighPriorityWeekService.notificationManager.cancel(HighPriorityWeekService.NOTIFICATION_ID);
        }
        HighPriorityWeekService.notification = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        serviceContext = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        handleStartCommand(intent);

        // START_STICKY asks the system to recreate the service after it is killed.
        // handleStartCommand does not read its intent, so the null intent of a restart does no
        // harm.
        return START_STICKY;
    }
}
