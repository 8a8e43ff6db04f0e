/*
 * App widget provider for the month widget. updateWidgets is the common entry point, used both by
 * the system update callback and by MonthWidgetButtonReceiver.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class MonthWidget extends AppWidgetProvider { 
	public static void updateWidgets(Context context, boolean async) {        
		if (context == null) {
			return;
		}		
	 
		try {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);  
			if (appWidgetManager == null)
			{
				return;
			}
	    
			// The updater runs only when at least one widget of this provider is placed, and it
			// draws the widgets from the manager itself. Any exception is only logged.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MonthWidget.class));
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				MonthWidgetUpdater updater = new MonthWidgetUpdater();
				updater.onUpdate(appWidgetManager, context, async);		        
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	    super.onUpdate(context, appWidgetManager, appWidgetIds);
	    // The ids passed in are not used; updateWidgets looks them up again and runs
	    // asynchronously.
	    updateWidgets(context, true);
	}    
}
