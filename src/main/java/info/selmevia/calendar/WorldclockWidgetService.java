/*
 * Shows the time in four configured zones on every world-clock widget. onHandleWork loads the
 * world-clock preferences and maps each zone setting to a city name and a TimeZone. It points one
 * of four static formatters at each zone and formats the same instant with all four. One
 * RemoteViews is then applied to the whole provider. Nothing is drawn while the screen is off.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class WorldclockWidgetService extends JobIntentService
{
	private Context context;
	private static AppWidgetManager appWidgetManager;
	private PowerManager powerManager;

	/**
	 * The four formatters are built once from this pattern when the class loads, so a later change
	 * to the field does not reach them. "E H:mm" gives the abbreviated weekday and 24-hour time,
	 * e.g. "Tue 9:05" in an English locale.
	 */
	public static String timeFormatPattern = "E H:mm";
	/**
	 * These formatters are static and shared; each update resets their time zones before
	 * formatting, so they follow the current settings.
	 */
	private static DateFormat clockFormat1 = new SimpleDateFormat(timeFormatPattern, Locale.getDefault());
	private static DateFormat clockFormat2 = new SimpleDateFormat(timeFormatPattern, Locale.getDefault());
	private static DateFormat clockFormat3 = new SimpleDateFormat(timeFormatPattern, Locale.getDefault());
	private static DateFormat clockFormat4 = new SimpleDateFormat(timeFormatPattern, Locale.getDefault());
	
    static void enqueue(Context context, Intent work) {
		enqueueWork(context, WorldclockWidgetService.class, 10009, work);
    }
	@Override
	protected void onHandleWork(@NonNull Intent intent)
	{
		context = this;			

		CalendarService.initResources(context);
		
		if (appWidgetManager == null) {
			appWidgetManager = AppWidgetManager.getInstance(this);
		}
		
		if (powerManager == null) {
			powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
		}


		RemoteViews views = null;
		ComponentName widget = null;
		int[] allWidgetIds = null;

		// remote views
		Context _c = context;
		widget = new ComponentName(context, WorldclockWidget.class);
		allWidgetIds = appWidgetManager.getAppWidgetIds(widget);

		// Returns before any view is built, so while the screen is off the widgets keep their last
		// drawn times.
		if (!powerManager.isScreenOn())
		{
			return;
		}

		if ((allWidgetIds.length > 0))
		{
			// One RemoteViews is applied to the whole provider, so every instance shows the same
			// clocks.
			views = new RemoteViews(_c.getPackageName(), R.layout.worldclock_widget);
			
			// Create an Intent to launch the world clock settings
			Intent dynamicClickIntent = new Intent(context, WorldclockPreferenceActivity.class);
			
			PendingIntent DynamicPendingClickIntent = PendingIntent.getActivity(context, 0, 
					dynamicClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			views.setOnClickPendingIntent(R.id.holderLayout, DynamicPendingClickIntent);		
				
			WorldclockPreferenceActivity.loadPreferences(context);
					
			// get city 1 to 4
			int cityIndex1 = WorldclockPreferenceActivity.getCityIndex(AppSettings.worldclockZone1);
			int cityIndex2 = WorldclockPreferenceActivity.getCityIndex(AppSettings.worldclockZone2);
			int cityIndex3 = WorldclockPreferenceActivity.getCityIndex(AppSettings.worldclockZone3);
			int cityIndex4 = WorldclockPreferenceActivity.getCityIndex(AppSettings.worldclockZone4);
			
			// set city text
			views.setTextViewText(R.id.tvCity1, WorldclockPreferenceActivity.cityNames[cityIndex1]);
			views.setTextViewText(R.id.tvCity2, WorldclockPreferenceActivity.cityNames[cityIndex2]);
			views.setTextViewText(R.id.tvCity3, WorldclockPreferenceActivity.cityNames[cityIndex3]);
			views.setTextViewText(R.id.tvCity4, WorldclockPreferenceActivity.cityNames[cityIndex4]);
			
			// get corresponding timezone
			TimeZone timeZone1 = TimeZone.getTimeZone(AppSettings.worldclockZone1);
			TimeZone timeZone2 = TimeZone.getTimeZone(AppSettings.worldclockZone2);
			TimeZone timeZone3 = TimeZone.getTimeZone(AppSettings.worldclockZone3);
			TimeZone timeZone4 = TimeZone.getTimeZone(AppSettings.worldclockZone4);
			
			// One instant is taken so all four clocks show the same moment, e.g. 12:00 UTC shown
			// as a different hour in each zone.
			Calendar calendar = Calendar.getInstance();			
			
			clockFormat1.setTimeZone(timeZone1);
			clockFormat2.setTimeZone(timeZone2);
			clockFormat3.setTimeZone(timeZone3);
			clockFormat4.setTimeZone(timeZone4);
			
			views.setTextViewText(R.id.tvClock1, clockFormat1.format(calendar.getTime()));
			views.setTextViewText(R.id.tvClock2, clockFormat2.format(calendar.getTime()));
			views.setTextViewText(R.id.tvClock3, clockFormat3.format(calendar.getTime()));
			views.setTextViewText(R.id.tvClock4, clockFormat4.format(calendar.getTime()));

			appWidgetManager.updateAppWidget(widget, views);
		}
	}
}
