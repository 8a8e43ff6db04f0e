/*
 * Broadcast receiver driven by an alarm that re-arms itself. Each delivery schedules the next
 * wakeup two hours ahead, refreshes alerts, and starts the calendar service through a bridge when
 * needed. Scheduling happens only on API 26 and later. It uses an elapsed-realtime alarm that may
 * fire in idle mode, so wall-clock changes do not shift it. launchEmptyActivity opens an empty
 * activity in a new task when the current state calls for it.
 */
package info.selmevia.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.safedk.android.utils.Logger;

import info.selmevia.calendar.alerts.AlertReceiver;

/**
 * Receiver woken by an alarm allowed while idle, rescheduled every 2 hours.
 */
public class WakeupDozeReceiver extends BroadcastReceiver {

    /**
     * The same request code and intent with FLAG_UPDATE_CURRENT give the same pending intent, so
     * each new schedule replaces the earlier alarm instead of adding another.
     */
    public static final int REQUEST_CODE = 11011;

    public static void scheduleWakeup(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 26 && context != null) {
                Intent intent = new Intent(context, WakeupDozeReceiver.class);
                PendingIntent pi = PendingIntentFactory.getImmutableBroadcast(context, REQUEST_CODE, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    // 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours after the current
                    // elapsed time.
                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 2 * 60 * 60 * 1000L, pi);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void launchEmptyActivity(Context context) {
        CalendarService s = CalendarService.instance;
        if (!MainActivity.skipBackgroundWork)
        {
            CalendarUtils.refreshState(context);
            if (context != null)
            {
                if (!CalendarUtils.shouldLaunchEmptyActivity(context))
                {
                    return;
                }

                Intent i = new Intent(context, EmptyActivity.class);
                // NEW_TASK is needed when starting an activity from a non-activity context such as
                // this receiver.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivityLogged(context, i);
            }
        }
    }

    public final void startServiceIfNeeded(Context context) {
        try {
            CalendarUtils.initService(context);
            // The bridge is used only on API 26 through 32, and only when no service instance
            // exists yet.
            if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 33 && CalendarService.instance == null) {
                StarterBridgeCalendarService.startBridge(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
        // Re-arming first keeps the two-hour chain going even if a later step throws.
        scheduleWakeup(context);
        AlertReceiver.refreshAlerts(context);
        startServiceIfNeeded(context);
    }

    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored and no activity is started.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
