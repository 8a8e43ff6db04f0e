/*
 * Pushes the current counter value and three tap actions to every placed instance of the
 * CounterWidget provider. updateWidgets stores the context and the manager, with the manager in a
 * static field shared by every updater. It then fetches the PowerManager once and calls
 * pushWidgetViews, which builds one RemoteViews and applies it to all instances. Nothing is pushed
 * while the screen is off or when no instance is placed.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.RemoteViews;

public class CounterWidgetUpdater {
    public Context context;
    public static AppWidgetManager appWidgetManager;
    public PowerManager powerManager;
    public boolean forceRefresh = false;

    /**
     * Each button gets an explicit broadcast back to CounterWidget. All three share request code 0
     * and stay distinct pending intents because their action strings differ.
     */
    public PendingIntent buildActionPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, CounterWidget.class);
        intent.setAction(action);
        return PendingIntentFactory.getImmutableBroadcast(context, 0, intent, 0);
    }

    public final void initPowerManager()
    {
        // Fetched only once, and it reads the context field, so updateWidgets sets that field
        // first.
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
    }

    public void updateWidgets(final AppWidgetManager appWidgetManager, Context context, boolean forceRefresh) {
        // With a null context or manager the call does nothing and keeps the earlier state.
        if (context!=null && appWidgetManager!=null) {
            this.context = context;
            CounterWidgetUpdater.appWidgetManager = appWidgetManager;

            initPowerManager();

            this.forceRefresh = forceRefresh;

            pushWidgetViews(this.context);
        }

    }

    public final void pushWidgetViews(final Context context2) {
        ComponentName compName = new ComponentName(context, CounterWidget.class);
        int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(compName);

        // A request made while the screen is off is dropped, not kept for later.
        if (powerManager.isScreenOn()) {
            if (allWidgetIds2.length>0) {
                RemoteViews widgetView = new RemoteViews(context2.getPackageName(), R.layout.counter_widget);

                PendingIntent buttonClickPendingIntentAdd = buildActionPendingIntent(context, "ACTION_ADD");

                widgetView.setOnClickPendingIntent(R.id.ivAdd, buttonClickPendingIntentAdd);
                // Tapping the number itself also adds.
                widgetView.setOnClickPendingIntent(R.id.tvNumber, buttonClickPendingIntentAdd);

                PendingIntent buttonClickPendingIntentSubstract = buildActionPendingIntent(context, "ACTION_SUBSTRACT");
                widgetView.setOnClickPendingIntent(R.id.ivSub, buttonClickPendingIntentSubstract);

                PendingIntent buttonClickPendingIntentSet = buildActionPendingIntent(context, "ACTION_SET");
                widgetView.setOnClickPendingIntent(R.id.ivConfig, buttonClickPendingIntentSet);


                Settings config = Settings.getInstance(context);
                widgetView.setTextViewText(R.id.tvNumber, String.valueOf(config.getWidgetCounterValue()));

                // Updating by ComponentName gives every instance of the provider the same views.
                appWidgetManager.updateAppWidget(compName, widgetView);
            }
        }
    }
}
