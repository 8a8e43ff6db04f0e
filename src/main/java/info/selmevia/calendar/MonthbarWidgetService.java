/*
 * Draws a two-week day strip into every month-bar widget. The strip starts on the configured
 * week-start day, moved back a week when that day lands after the current instant. onHandleWork
 * reloads the shared static colors from AppSettings, builds one RemoteViews, fills fourteen
 * numbered cells day by day, and pushes the result to the whole provider at once. Weekday labels
 * come either from string resources or from getShortWeekday, which shares its cached formatter
 * with CalendarService. Nothing is drawn while the screen is off.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MonthbarWidgetService extends JobIntentService
{
	private Context context;
	private static AppWidgetManager appWidgetManager;
	/**
	 * These static colors are reassigned at the start of each onHandleWork from AppSettings before
	 * any cell uses them, so the zero initial values are never drawn.
	 */
	private static int normalColor = 0;
	private static int sundayColor = 0;
	private static int saturdayColor = 0;
	private static int sundayLightColor = 0;
	private static int saturdayLightColor = 0;
	private static int defaultColor;
	
	private PowerManager powerManager;

	
	/**
	 * Returns the weekday of cal upper-cased and cut to two characters, e.g. a formatted "Mon"
	 * becomes "MO". The "E" formatter is created lazily in the default locale and cached in
	 * CalendarService.weekdayFormat. On any exception it falls back to fixed English codes chosen
	 * by wDay, or null for an unrecognised value.
	 */
	private String getShortWeekday(Calendar cal, int wDay) {
		String result = null;
		
		try {
			if (CalendarService.weekdayFormat == null) {
				CalendarService.weekdayFormat = new SimpleDateFormat("E", Locale.getDefault());
			}
			
			result = CalendarService.weekdayFormat.format(cal.getTime());
			if(result != null){
				result = result.toUpperCase();
			}
			if (result.length() >= 2) {
				result = result.substring(0, 2);
			}

		} catch (Exception e) {
			e.printStackTrace();
			
			if (wDay == Calendar.SUNDAY) {
				result = "SU";
			} else if (wDay == Calendar.SATURDAY) {
				result = "SA";
			} else if (wDay == Calendar.MONDAY) {
				result = "MO";
			} else if (wDay == Calendar.TUESDAY) {
				result = "TU";
			} else if (wDay == Calendar.WEDNESDAY) {
				result = "WE";
			} else if (wDay == Calendar.THURSDAY) {
				result = "TH";
			} else if (wDay == Calendar.FRIDAY) {
				result = "FR";
			} else {
				result = null;
			}
		}

		return result;
	};
	
	/**
	 * Lazily creates the abbreviated-month formatter in the default locale and caches it in
	 * CalendarService.monthFormat, where other code reading that field shares it.
	 */
	private static SimpleDateFormat getMonthFormat(){
		if(CalendarService.monthFormat==null){
			CalendarService.monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
		}
		return CalendarService.monthFormat;
	}

    /**
     * JobIntentService requires every enqueue for one service class to use the same job id.
     */
    static void enqueue(Context context, Intent work) {
		enqueueWork(context, MonthbarWidgetService.class, 10005, work);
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
		
		normalColor =  Color.WHITE;
		defaultColor =  0xffbdbdbd;

		// Theme 0 with color mode 1 uses a fixed palette. Any other combination derives weekend
		// colors from ColorUtil's Sunday and Saturday colors, and the light variants used for past
		// days are computed from those.
		if(AppSettings.widgetTheme == 0&&AppSettings.widgetColorMode ==1){
			sundayColor = Color.parseColor("#f69988");
			saturdayColor = Color.parseColor("#72d572");
			sundayLightColor =Color.parseColor("#FFCCBC");
			saturdayLightColor =Color.parseColor("#B9F6CA");
			
		}else{
			sundayColor = ColorUtil.adjustColor(ColorUtil.getSundayColor(), 0.5);
			saturdayColor = ColorUtil.adjustColor(ColorUtil.getSaturdayColor(), 0.5);
			
			sundayLightColor =ColorUtil.lightenColor(sundayColor, 80);
			saturdayLightColor =ColorUtil.lightenColor(saturdayColor, 80);
			
		}
		
		RemoteViews views = null;
		ComponentName widget = null;
		int[] allWidgetIds = null;

		// remote views
		Context _c = context;
		widget = new ComponentName(context, MonthbarWidget.class);
		allWidgetIds = appWidgetManager.getAppWidgetIds(widget);

		// Returns before any view is built, so while the screen is off the widgets keep their last
		// drawn state.
		if (!powerManager.isScreenOn())
		{
			return;
		}

		if ((allWidgetIds.length > 0))
		{
			// One RemoteViews is applied to the whole provider, so every instance shows the same
			// strip.
			views = new RemoteViews(_c.getPackageName(), R.layout.monthbar_widget);
			
			// Create an Intent to launch StartActivity
			Intent dynamicClickIntent = new Intent(context, StartActivity.class);
			
			PendingIntent DynamicPendingClickIntent = PendingIntent.getActivity(context, 0, 
					dynamicClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			views.setOnClickPendingIntent(R.id.holderLayout, DynamicPendingClickIntent);

			// stays true once today has been reached, so only the days before today are dimmed
			boolean todayFound = false;
			
			Calendar today = Calendar.getInstance();
			// Calendar loop
			Calendar calendar = Calendar.getInstance();
			
			// MONTH is zero-based, hence the +1; wMonth below follows the same convention and is
			// passed to DateUtil as wMonth-1.
			int currentMonth = today.get(Calendar.MONTH) + 1;
			int currentDay = today.get(Calendar.DAY_OF_MONTH);

			// Setting DAY_OF_WEEK stays within the current week as the locale defines it, so the
			// result can fall after today. For example, with a Sunday-first locale, today a Sunday
			// and a Monday start, it lands on tomorrow and is moved back seven days.
			calendar.set(Calendar.DAY_OF_WEEK, WeekWidgetService.getWeekStartDay());

			if (calendar.after(today))
			{
				calendar.add(Calendar.DATE, -7);
			}

			for (int i = 0; i != 7 * 2; i++)
			{
				boolean isSunday = false;
				boolean isSaturday = false;

				// Cell views are looked up by name, so the layout must define tvTimeDot1..14,
				// tvDay1..14 and tvWeek1..14; getIdentifier returns 0 for a missing one.
				int resId = context.getResources().getIdentifier("tvTimeDot"+ (i + 1), "id", context.getPackageName());
				int tvDayResId = context.getResources().getIdentifier("tvDay"+ (i + 1), "id", context.getPackageName());
				int tvWeekResId = context.getResources().getIdentifier("tvWeek"+ (i + 1), "id", context.getPackageName());				
						
				int wDay = calendar.get(Calendar.DAY_OF_MONTH);
					int wMonth = calendar.get(Calendar.MONTH)+1;
					int wYear = calendar.get(Calendar.YEAR);
				int wDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

				// isSunday and isSaturday record which light shade to use if the day is dimmed as
				// past further down.
				if (wDayOfWeek == Calendar.SUNDAY) {
					views.setTextColor(tvDayResId, sundayColor);
					views.setTextColor(tvWeekResId, sundayColor);
					isSunday = true;
				} else if (wDayOfWeek == Calendar.SATURDAY) {
					views.setTextColor(tvDayResId, saturdayColor);
					views.setTextColor(tvWeekResId, saturdayColor);
					isSaturday = true;
				} else {
					
					views.setTextColor(tvDayResId, normalColor);
					views.setTextColor(tvWeekResId, normalColor);
				}
				
				boolean isHoliday = false;
					if (AppSettings.holidayRegion > 0) {
						isHoliday = DateUtil.isHoliday(wDay, wMonth-1, wYear);
					}

				// A holiday is colored and dimmed like a Sunday, unless DateUtil also marks it a
				// makeup workday, which reverts it to the normal color.
				if(isHoliday){
					views.setTextColor(tvDayResId, sundayColor);
					views.setTextColor(tvWeekResId, sundayColor);
					isSunday = true;
					
					boolean isBalance = DateUtil.isMakeupWorkday(wDay, wMonth-1, wYear);
					if(isBalance){
						views.setTextColor(tvDayResId, normalColor);
						views.setTextColor(tvWeekResId, normalColor);
						isSunday = false;
					}
				}

				// set day of week
				
				
				views.setTextViewText(tvWeekResId, AppSettings.useLocalizedWeekday ? (wDayOfWeek == Calendar.SUNDAY ? context
												.getString(R.string.sun)
												: (wDayOfWeek == Calendar.SATURDAY ? context
														.getString(R.string.sat)
														: (wDayOfWeek == Calendar.MONDAY ? context
																.getString(R.string.mon)
																: (wDayOfWeek == Calendar.TUESDAY ? context
																		.getString(R.string.tue)
																		: (wDayOfWeek == Calendar.WEDNESDAY ? context
																				.getString(R.string.wed)
																				: (wDayOfWeek == Calendar.THURSDAY ? context
																							.getString(R.string.thu)
																							: (wDayOfWeek == Calendar.FRIDAY ? context
																									.getString(R.string.fri)
																									: null))))))) 
																									:  getShortWeekday(calendar, wDayOfWeek)
																									);
				
				SpannableString s = new SpannableString(
						String.valueOf(wDay));

				views.setImageViewResource(resId, R.drawable.greendot);
				
				// Today is matched by month and day of month. On a match the number is bolded, the
				// dot is shown, and the month header is set from this cell's date, upper-cased
				// with Locale.US.
				if (currentMonth == wMonth && currentDay == wDay) {
					views.setViewVisibility(resId, View.VISIBLE);
					s.setSpan(new StyleSpan(Typeface.BOLD), 0,
							String.valueOf(wDay).length(), 0);
					views.setTextViewText(tvDayResId, s);
					
					
					String mMonth = getMonthFormat().format(calendar.getTime()).toUpperCase(Locale.US);
					views.setTextViewText(R.id.tvMonthBody, mMonth);

					todayFound = true;
				} else {
					s.setSpan(new StyleSpan(Typeface.NORMAL), 0,
							String.valueOf(wDay).length(), 0);
					views.setTextViewText(tvDayResId, s);
					views.setViewVisibility(resId, View.GONE);
				}

				// Cells before today get the light shades, e.g. a past Saturday uses
				// saturdayLightColor and a past weekday the gray defaultColor; today and later
				// keep the colors set above.
				if (todayFound == false) {
					if (isSunday) {
						views.setTextColor(tvDayResId, sundayLightColor);
						views.setTextColor(tvWeekResId, sundayLightColor);
						
					} else if (isSaturday) {
						views.setTextColor(tvDayResId, saturdayLightColor);
						views.setTextColor(tvWeekResId, saturdayLightColor);
						
					} else {
						views.setTextColor(tvDayResId, defaultColor);
						views.setTextColor(tvWeekResId, defaultColor);

					}

				}

				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}

			appWidgetManager.updateAppWidget(widget, views);
		}
	}
		
}
