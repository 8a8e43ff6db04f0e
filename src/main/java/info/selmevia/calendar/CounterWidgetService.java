/*
 * Redraws the counter widget on each queued job. When the screen is on and a counter widget
 * exists, it binds the add, subtract and set controls to broadcasts aimed at CounterWidget. It
 * then shows the current counter value read from AppSettings and pushes the views to all
 * instances.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;
import android.widget.RemoteViews;

public class CounterWidgetService extends JobIntentService {
    private static AppWidgetManager appWidgetManager;
    private PowerManager powerManager;
    private Context context;

    /**
     * Builds a broadcast PendingIntent to CounterWidget. The request code and flags are the same
     * for every call, so the action string alone keeps the three intents distinct.
     */
    private static PendingIntent buildActionIntent(Context context, String action) {
        Intent intent = new Intent(context, CounterWidget.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    static void enqueueCounterUpdate(Context context, Intent work) {
        // Every enqueue of this service uses job ID 10008.
        enqueueWork(context, CounterWidgetService.class, 10008, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        context = this;

        // for counter
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(this);
        }
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }

        ComponentName componentName = new ComponentName(context, CounterWidget.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);

        // Skips the whole redraw while the screen is off or no counter widget is placed.
        if(powerManager.isScreenOn() && widgetIds.length > 0) {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.counter_widget);

            PendingIntent addIntent = buildActionIntent(context, "ACTION_ADD");
            updateViews.setOnClickPendingIntent(R.id.ivAdd, addIntent);
            // The number itself also sends ACTION_ADD, so tapping the count increments it just
            // like the add button.
            updateViews.setOnClickPendingIntent(R.id.tvNumber, addIntent);
            updateViews.setOnClickPendingIntent(R.id.ivSub, buildActionIntent(context, "ACTION_SUBSTRACT"));
            updateViews.setOnClickPendingIntent(R.id.ivConfig, buildActionIntent(context, "ACTION_SET"));

            // The value is read fresh on each job, so a change shows only after the next enqueued
            // update.
            updateViews.setTextViewText(R.id.tvNumber, String.valueOf(AppSettings.getInstance(context).getCounterValue()));


            appWidgetManager.updateAppWidget(componentName, updateViews);

        }


    }
}
