/*
 * Refreshes all placed instances of this widget through LuckyWidgetUpdater, both when the system
 * sends an update and when other code calls the static updateWidgets.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class LuckyWidget extends AppWidgetProvider {

   @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The given ids are not used; updateWidgets looks up the ids for this provider itself.
        updateWidgets(context, true);

    }

    /**
     * Does nothing for a null context or when no instance is placed. Any exception is printed and
     * swallowed rather than thrown to the caller.
     */
    public static void updateWidgets(Context context, boolean updateRemoteViews) {
        if (context == null)
            return;

        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetManager != null) {

                ComponentName watchWidget = new ComponentName(context, LuckyWidget.class);

                int[] ids = appWidgetManager.getAppWidgetIds(watchWidget);
                if (ids != null && ids.length > 0) {
                    LuckyWidgetUpdater updater = new LuckyWidgetUpdater();
                    updater.updateWidgets(appWidgetManager, context, updateRemoteViews);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
