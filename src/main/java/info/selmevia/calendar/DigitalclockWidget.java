/*
 * Redraws clock widgets through the static updateWidgets. It returns early on a null context, a
 * missing manager or no placed instances. Otherwise it runs a new WidgetUpdater, constructed with
 * 0, against the manager, printing and swallowing any exception; onUpdate only delegates to it.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class DigitalclockWidget extends AppWidgetProvider {

    public static void updateWidgets(final Context ctx) {
        if (ctx == null) {
            return;
        }

        try {
            final AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
            if (manager == null) {
                return;
            }

            final ComponentName widget = new ComponentName(ctx, DigitalclockWidget.class);

            // The ids are fetched only to skip the update when no instance of this provider is
            // placed.
            int[] appWidgets = manager.getAppWidgetIds(widget);

            if (appWidgets == null || appWidgets.length <= 0) {
                return;
            }

            final WidgetUpdater wu = new WidgetUpdater(0);
            wu.onUpdate(manager, ctx);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onUpdate(final Context ctx, final AppWidgetManager manager, final int[] appWidgetIds) {
        super.onUpdate(ctx, manager, appWidgetIds);

        // Ignores the given ids and redraws through updateWidgets.
        DigitalclockWidget.updateWidgets(ctx);

    }

}
