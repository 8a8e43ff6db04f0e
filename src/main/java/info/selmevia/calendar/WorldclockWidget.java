/*
 * Provides the world-clock home-screen widget. The static updateWidgets method is called both by
 * the system update callback and by the preference screen when it pauses. It redraws through
 * WorldClockWidgetUpdater only when at least one widget instance exists.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class WorldclockWidget extends AppWidgetProvider {
	
	public static void updateWidgets(Context context, boolean isFrequent)
    {
    	// A null context, a missing manager or any exception ends the refresh quietly, apart from
    	// a printed stack trace, so callers such as onPause are not interrupted.
    	if (context == null)
    		return;
    	
    	try
    	{
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    	
	    	if (appWidgetManager == null)
	    		return;
	    	
	        ComponentName component = new ComponentName(context, WorldclockWidget.class);
	        int[] ids = appWidgetManager.getAppWidgetIds(component);
	        		
	        // The updater redraws all instances itself, so the ids are only used to check that at
	        // least one widget is placed.
	        if (ids != null && ids.length > 0)
	        {
	        	WorldClockWidgetUpdater updater = new WorldClockWidgetUpdater(); 
	        	updater.update(appWidgetManager, context, isFrequent);
	        }
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
    		int[] appWidgetIds)
    {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// The passed appWidgetIds are not used; updateWidgets looks up every instance itself.
		updateWidgets(context, true);
    }
}
