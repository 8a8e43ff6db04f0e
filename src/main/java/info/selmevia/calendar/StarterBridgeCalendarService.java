/*
 * Briefly runs as a foreground service to start CalendarService, then stops. Callers use
 * startBridge, or launchWithIntent, which parks an intent in a static field that launchCalendar
 * later forwards and clears. onCreate posts an ongoing "refreshing" notification under nid and
 * promotes the service with it. onStartCommand then launches CalendarService, stops the service
 * and cancels that notification. The static fields nm, notification, nid and pendingIntent are
 * shared between the static helpers and the instance, so the id used to post, promote and cancel
 * must stay the same throughout one run.
 */
package info.selmevia.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bridge service for launching the calendar service.
 * 
 * This service starts immediately, shows a notification, starts the calendar service, and closes.
 *
 */
public class StarterBridgeCalendarService extends Service {
    /**
     * Replaces the default 70001 in nid when CalendarUtils.isSpecialDevice() is true; see
     * resetNotificationId.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 78888;
    /**
     * showRefreshingNotification, startForeground and cancelNotification all read this at call
     * time, so it must not change between posting and cancelling or the posted notification would
     * remain.
     */
    public static int nid = 70001;
    /**
     * Written by launchWithIntent and consumed once by launchCalendar, which clears it; onCreate
     * also clears it when promotion fails, so a later start does not forward a stale intent.
     */
    public static Intent pendingIntent = null;
    /**
     * Built by showRefreshingNotification and handed to startForeground in onCreate, so it has to
     * be set before the promotion step.
     */
    public static Notification notification;
    /**
     * Fetched lazily by cancelNotification and showRefreshingNotification; countGroupNotifications
     * uses it without fetching it.
     */
    public static NotificationManager nm;
    /**
     * Refers to the live service between onCreate and onDestroy.
     */
    public static StarterBridgeCalendarService instance;

    /**
     * Lets stopSelfSafely call stopSelf at most once per instance.
     */
    public final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    /** Set when startForeground() failed */
    public boolean didNotStart = false;


    /**
     * compareAndSet admits only the first caller, so when both onStartCommand and onTimeout reach
     * here, stopSelf still runs once.
     */
    public final void stopSelfSafely() {
        if (isDestroyed.compareAndSet(false, true)) {
            stopSelf();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the notification is posted, so notify, startForeground and the later cancel
        // all use the same id.
        resetNotificationId();
        instance = this;
        showRefreshingNotification(this);

        try {
            // Compat mode declares the short-service foreground type; otherwise Android O and
            // later use the plain startForeground, and older versions are not promoted at all.
            if (CalendarUtils.isCompatForegroundMode()) {
                ServiceCompat.startForeground(this, nid, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(nid, notification);
            }
        } catch (Exception e) {
            // didNotStart makes onStartCommand skip launchCalendar, but that method still stops
            // the service and cancels the notification.
            didNotStart = true;
            pendingIntent = null;
            cancelNotification(this);
            stopSelf();
        }
    }

    public final void resetNotificationId() {
        if (CalendarUtils.isSpecialDevice()) {
            nid = FOREGROUND_NOTIFICATION_ID;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!didNotStart) {
            launchCalendar();
        }

        // Stopping and cancelling run whether or not a launch happened, so every start ends the
        // service and removes the refreshing notification.
        stopSelfSafely();
        cancelNotification(this);

        // START_NOT_STICKY stops the system from recreating the service after it is killed, since
        // its work is a single handoff.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId) {
        // The system calls this when a short-service foreground run reaches its time limit;
        // stopping here ends the run.
        super.onTimeout(startId);
        stopSelfSafely();
    }


    public final void launchCalendar() {
        // The parked intent is nulled after forwarding, so a second start without a new
        // launchWithIntent falls back to startCalendarService.
        if (pendingIntent != null) {
            CalendarService.startServiceWith(this, pendingIntent);
            pendingIntent = null;
        } else {
            CalendarService.startCalendarService(this);
        }
    }

    /** Start the bridge service. */
    public static void startBridge(Context context){
        if (context != null){
            try {
                Intent intent = new Intent();
                intent.setClass(context, StarterBridgeCalendarService.class);
                // From Android O, this start goes through startForegroundService, which requires
                // the service to call startForeground soon after; onCreate does that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    try {
                        context.startForegroundService(intent);
                    } catch (Exception e) {
                        CalendarUtils.logException(e);
                    }
                } else {
                    context.startService(intent);
                }
            }catch(Exception exc){
                exc.printStackTrace();
            }
        }
    }

    /**
     * Start the bridge service with an intent.
     *
     * The intent will be passed to CalendarService when the service starts.
     *
     * @param context Application context
     * @param intent CalendarService startup intent
     */
    public static void launchWithIntent(Context context, Intent intent) {
        if (context != null) {
            try {
                // Store the intent for CalendarService to use
                StarterBridgeCalendarService.pendingIntent = intent;

                // The bridge intent carries no extras; the caller's intent reaches CalendarService
                // only through the static field set above.
                Intent bridgeIntent = new Intent();
                bridgeIntent.setClass(context, StarterBridgeCalendarService.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        context.startForegroundService(bridgeIntent);
                    } catch (Exception e) {
                        CalendarUtils.logException(e);
                    }
                } else {
                    context.startService(bridgeIntent);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Cancels whatever notification currently has id nid, fetching the manager on first use; a
     * null context does nothing.
     */
    public static void cancelNotification(Context context){
        if (context != null){
            try {
                if (nm == null){
                    nm = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
                }
                if (nm != null){
                    nm.cancel(nid);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Counts active notifications whose group key ends with groupKey, skipping the one whose id is
     * excludeId. For example, with notifications 5 and 6 in the matching group and excludeId 6,
     * the result is 1. Any exception, including nm not yet having been fetched by another method,
     * returns 0.
     */
    public static int countGroupNotifications(String groupKey, int excludeId){
        int ret = 0;
        try{
            StatusBarNotification[] notifications = nm.getActiveNotifications();

            for(StatusBarNotification notification: notifications){
                String gk = notification.getGroupKey();
                if (gk.endsWith(groupKey)){
                    int id = notification.getId();
                    if (id != excludeId){
                        ret++;
                    }
                }
            }
        }catch (Exception exc){
            exc.printStackTrace();
            return 0;
        }
        return ret;
    }

    /**
     * Posts an ongoing notification that does not auto-cancel, under nid, and keeps it in the
     * notification field for startForeground.
     */
    public static void showRefreshingNotification(Context context){
        if (context == null){
            return;
        }

        try {
            if (nm == null){
                nm = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
            }

            Intent intent = new Intent(context, MainActivity.class);
            // A time-based action makes each intent differ under Intent.filterEquals, so a new
            // PendingIntent is created rather than an existing matching one being updated.
            intent.setAction(Long.toString(System.currentTimeMillis()));

            PendingIntent pi = PendingIntentFactory.getImmutableActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String reminderTitle = context.getString(R.string.refreshing);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CalendarUtils.getNotificationChannelId());
            // Secret visibility hides it on the lock screen, and setWhen(0) together with
            // setShowWhen(false) suppresses the timestamp.
            builder.setSmallIcon(R.drawable.ic_blank)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setWhen(0)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setContentTitle(reminderTitle)
                    .setContentIntent(pi)
            ;


            // --- set custom view ---
            RemoteViews customView  = new RemoteViews(
                    context.getPackageName(), R.layout.simple_notification_android_o);


            customView.setTextViewText(R.id.tvContentTitle, reminderTitle);

            // The same RemoteViews is used for the collapsed and expanded layouts, so both show
            // only the title.
            builder.setCustomContentView(customView);
            builder.setCustomBigContentView(customView);
            builder.setShowWhen(false);


            notification = builder.build();

            // On any failure the exception is printed and the notification field keeps its
            // previous value, which onCreate then passes to startForeground.
            nm.notify(nid, notification);

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
