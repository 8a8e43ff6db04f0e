/*
 * App widget provider whose redraws go through the static updateWidgets. That method finds this
 * provider's placed instances and returns quietly when there are none. Otherwise it hands the
 * manager and the allWidgets flag to a new DayWidgetUpdater, printing and swallowing any
 * exception.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class DayWidget extends AppWidgetProvider {

    public boolean pending = false;
	
    public static void updateWidgets(Context ctx, boolean allWidgets) {
        if (ctx == null)
            return;
        try {
        	
            AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
            if (manager == null)
                return;
            
            ComponentName thisWidget = new ComponentName(ctx, DayWidget.class);

            int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
            if (appWidgetIds == null || appWidgetIds.length <= 0)
                return;

            final DayWidgetUpdater wu = new DayWidgetUpdater();
            wu.update(manager, ctx, allWidgets);
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
    @Override
    public void onUpdate(Context ctx, AppWidgetManager manager, int[] appWidgetIds) {
        super.onUpdate(ctx, manager, appWidgetIds);
        // The given ids are ignored; updateWidgets looks up the installed ids itself and requests
        // all widgets.
        updateWidgets(ctx, true);
    }
	
}
