/*
 * Widget provider whose refreshes, whether the system requests them or other code calls the static
 * updateWidgets, hand the work to ClockdayWidgetUpdater only when at least one widget of this
 * provider is placed.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class ClockdayWidget extends AppWidgetProvider {	
	public boolean refreshing = false;
		
	public static void updateWidgets(Context context, boolean keepCurrentPage) {
		try {
			// A null context or manager, or any exception, ends the call without updating.
			if (context == null)
				return;
			
			
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			if (manager == null)
	      		return;
	      	
	      	ComponentName widget = new ComponentName(context, ClockdayWidget.class);
	      	int[] ids = manager.getAppWidgetIds(widget);
	      	if (ids != null && ids.length > 0) {
		      	ClockdayWidgetUpdater updater = new ClockdayWidgetUpdater();
				updater.updateWidgets(manager, context, keepCurrentPage);
	      	}		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Override the superclass method called when the widget needs to be updated and refresh
	 * all widgets of this provider.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// System-requested updates pass true for keepCurrentPage.
		updateWidgets(context, true);
	}
}
