/*
 * Home-screen widget provider that hands all drawing to Week2WidgetRenderer. The static
 * updateWidgets is the shared entry point: both the system's onUpdate and
 * Week2WidgetButtonReceiver call it. It draws only when at least one instance of this widget is
 * placed.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class Week2Widget extends AppWidgetProvider {

    public Week2Widget () {
        super();
    }

    /**
     * Returns without work when the context is null, the manager is missing, or no widget
     * instances exist. An exception thrown while rendering is printed rather than passed to the
     * caller.
     */
    static public void updateWidgets(final Context context, boolean trySync) {
        if (context == null) {
            return;
        }
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetManager == null) {
                return;
            }

            ComponentName thisWidget = new ComponentName(context, Week2Widget.class);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            if (allWidgetIds == null || allWidgetIds.length <= 0) {
                return;
            }

            // A new renderer is made on each call. The week position is kept in the renderer's
            // static weekOffset, so it carries over between calls.
            Week2WidgetRenderer renderer = new Week2WidgetRenderer();
            renderer.update(appWidgetManager, context, trySync);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The supplied ids are not passed on; updateWidgets looks up all of this provider's ids
        // itself.
        updateWidgets(context, true);
    }
}
