/*
 * Redraws daytime widgets through the static updateWidgets. It skips work when no instance is
 * placed and otherwise passes the manager and allWidgets flag to a new DaytimeWidgetUpdater,
 * printing and swallowing any exception.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class DaytimeWidget extends AppWidgetProvider {

	public static void updateWidgets(Context ctx, boolean allWidgets) {
        if (ctx == null)
            return;
        try {
        	
            AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
            if (manager == null)
                return;
            
            ComponentName thisWidget = new ComponentName(ctx, DaytimeWidget.class);

            int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
            if (appWidgetIds == null || appWidgetIds.length <= 0)
                return;

            final DaytimeWidgetUpdater wu = new DaytimeWidgetUpdater();
            wu.updateWidgets(manager, ctx, allWidgets);
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }	
	
    @Override
    public void onUpdate(Context ctx, AppWidgetManager manager, int[] appWidgetIds) {
        super.onUpdate(ctx, manager, appWidgetIds);
        
        // Updates are scheduled on every system update pass before the redraw, even when no widget
        // instance turns out to be placed.
        CalendarService.scheduleUpdates(ctx);
        
        updateWidgets(ctx, true);
    }
	
}
