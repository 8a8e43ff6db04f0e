/*
 * Home-screen widget provider that redraws its widgets through GoodhourWidgetUpdater, both on
 * system update broadcasts and on direct updateWidgets calls.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class GoodhourWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		updateWidgets(context, true);
	}

	/**
	 * Does nothing for a null context or when no widget of this provider is placed. Any exception
	 * is printed and dropped, so callers are not affected.
	 */
	public static void updateWidgets(Context appContext, boolean widgetUpdated) {

		try {
			if (appContext != null) {
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(appContext);
				if (appWidgetManager != null) {

					// en: Check if there is any widget has been added.
					// ch: 确定是否有部件显示
					int[] appWidgetIds = appWidgetManager
							.getAppWidgetIds(new ComponentName(appContext,
									GoodhourWidget.class));
					if (appWidgetIds != null && appWidgetIds.length > 0) {
						GoodhourWidgetUpdater updater = new GoodhourWidgetUpdater();
						updater.updateWidget(appWidgetManager, appContext, widgetUpdated);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
