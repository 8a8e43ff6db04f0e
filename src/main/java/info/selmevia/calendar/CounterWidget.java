package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Tally counter widget. Its buttons are broadcasts to this provider: add one, take one away (not
 * below zero), or open the counter settings. The value is kept in Settings.widgetCounterValue.
 */
public class CounterWidget extends AppWidgetProvider {
	public static final String ACTION_ADD = "ACTION_ADD";
	public static final String ACTION_SUBSTRACT = "ACTION_SUBSTRACT";
	public static final String ACTION_SET = "ACTION_SET";

	/**
	 * Redraws every placed counter widget; does nothing when none is placed.
	 */
	public static void updateWidgets(Context context, boolean forceRefresh) {
		if (context == null) {
			return;
		}
		try {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			if (appWidgetManager == null) {
				return;
			}
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CounterWidget.class));
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				new CounterWidgetUpdater().updateWidgets(appWidgetManager, context, forceRefresh);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		updateWidgets(context, true);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String action = intent.getAction();
		if (ACTION_ADD.equals(action) || ACTION_SUBSTRACT.equals(action)) {
			Settings settings = Settings.getInstance(context);
			int value = settings.getWidgetCounterValue() + (ACTION_ADD.equals(action) ? 1 : -1);
			settings.setWidgetCounterValue(Math.max(0, value));
			updateWidgets(context, true);
		} else if (ACTION_SET.equals(action)) {
			Intent config = new Intent(context, ConfigCounterPreferenceActivity.class);
			config.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(config);
		}
	}
}
