/*
 * Provides the point list widget. Each system update request, and each explicit call from the edit
 * screens, goes through updateWidgets. That method redraws all of this provider's widgets at once
 * through PointWidgetUpdater, instead of only the ids passed in.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class PointWidget extends AppWidgetProvider {


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidgets(context, true);
    }

    public static void updateWidgets(Context context, boolean hasContent) {
        if (context == null) return;

        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetManager != null) {
                ComponentName thisWidget = new ComponentName(context, PointWidget.class);
                int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                // With no placed instances of this provider there is nothing to redraw, so the
                // updater is never built.
                if (allWidgetIds == null || allWidgetIds.length <= 0) return;

                PointWidgetUpdater updater = new PointWidgetUpdater();
                updater.updateWidgets(appWidgetManager, context, hasContent);
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so callers in activities and receivers carry
            // on.
            e.printStackTrace();
        }

    }
}
