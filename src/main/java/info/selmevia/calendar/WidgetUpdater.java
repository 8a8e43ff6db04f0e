/*
 * Redraws the DigitalclockWidget instances with the current time, a date line chosen by calendar
 * mode, and an optional second line for lunar text or a holiday. onUpdate stores the context and
 * manager, fills missing services through initServices, and calls updateWidget only while the
 * screen is on and at least one widget is placed. updateWidget builds one RemoteViews, sets a tap
 * action opening AgeActivity, and pushes it to every instance of the provider. The manager, time
 * formats and lunar cache are static, so all WidgetUpdater objects share them.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

public class WidgetUpdater {
    public Context context;
    /**
     * Static and overwritten by every onUpdate; updateWidget reads it, so onUpdate, or
     * initServices with context set, has to run first.
     */
    public static AppWidgetManager appWidgetManager = null;
    /**
     * Per instance, unlike appWidgetManager; fetched once by initServices and reused.
     */
    public PowerManager powerManager = null;
    /**
     * Both formats are created on first use in updateWidget and then reused by every instance.
     */
    public static SimpleDateFormat timeFormat12 = null;
    public static SimpleDateFormat timeFormat24 = null;
    
    /**
     * Keyed by CalendarUtils.getLunarKey; Hashtable synchronizes get and put and rejects null keys
     * or values.
     */
    public static Hashtable<String, LunarDate> lunarCache = new Hashtable<String, LunarDate>();

    public WidgetUpdater() {
    }

    public WidgetUpdater(int ignored) {
    }
    
    /**
     * Needs context set first, since CalendarService.initResources, getInstance and
     * getSystemService all use it. Each manager is fetched only while it is still null.
     */
    public final void initServices() {
        CalendarService.initResources(context);
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(context);   
        }
        
        if (powerManager == null) {
            powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);  
        }
    }
    
    /**
     * Does nothing when either argument is null. The given manager replaces the static one before
     * initServices runs, so initServices keeps it.
     */
    public void onUpdate(final AppWidgetManager appWidgetManager, Context context) {
        if (context == null || appWidgetManager == null) {
            return;
        }
        
        this.context = context;
        WidgetUpdater.appWidgetManager = appWidgetManager;
        initServices();
        ComponentName comName = new ComponentName(this.context, DigitalclockWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(comName);
        if (appWidgetIds != null) {
            context = this.context;
            if (context == null) {
                return;
            }
            // Nothing is redrawn while the screen is off or when no widget of this provider is
            // placed.
            if (powerManager.isScreenOn() && appWidgetIds.length > 0) {
                updateWidget(context);
            }
        }
    }

    public final void updateWidget(Context context) {
        
        ComponentName comName = new ComponentName(context, DigitalclockWidget.class);
        // Ids are fetched again because updateWidget is public and can be called directly; it
        // still needs the static manager and powerManager set.
        int[] appWidgetIds =appWidgetManager.getAppWidgetIds(comName);
        boolean hasWidgets = false;
        
        if (powerManager.isScreenOn() && appWidgetIds.length > 0) {
            hasWidgets = true;
        }
        
        if (hasWidgets) {
            int iRemoteViewsId = R.layout.digitalclock_widget_with_17_textclock;
        
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), iRemoteViewsId);
            
            // tap the widget to open the age calculator
            Intent intent = new Intent(context, AgeActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each refresh match and update the same
            // PendingIntent instead of adding a new one.
            PendingIntent pi = PendingIntentFactory.getImmutableActivity(context, 0
                    , intent, 0|PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.holderLayout, pi);
            
            Calendar cal = Calendar.getInstance();

            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, January being 0, and is passed unchanged to
            // formatLunarDate and getHoliday.
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            
            String currentTime;
            // Follows the device's 12/24-hour setting. With Locale.US, 14:05 shows as "14:05" in
            // 24-hour mode and "2:05" in 12-hour mode, which has no AM/PM marker.
            if (DateFormat.is24HourFormat(context)) {
                if (timeFormat24 == null) {
                    timeFormat24 = new SimpleDateFormat("HH:mm", Locale.US);
                }
                currentTime = timeFormat24.format(cal.getTime()).toString();
            } else {
                if (timeFormat12 == null) {
                    timeFormat12 = new SimpleDateFormat("h:mm", Locale.US);
                }
                currentTime = timeFormat12.format(cal.getTime()).toString();
            }
            
            boolean isLunar = CalendarUtils.isLunarMode(context);
            String date = "";
            String lunar = "";
            String date2 = "";
            
            if (isLunar) {
                // prepareYear runs before any LunarDate for this year is looked up or built.
                LunarDate.prepareYear(year);
                
                String key = CalendarUtils.getLunarKey(cal);
                LunarDate lunarDate = null;
                // A cache hit reuses the stored LunarDate; a miss builds one from cal and stores
                // it.
                if (lunarCache.containsKey(key)) {
                    lunarDate = lunarCache.get(key);
                } else {
                    lunarDate = new LunarDate(cal);
                    lunarCache.put(key, lunarDate);
                }

                String lunarText;
                if (lunarDate != null) {
                    lunar = lunarDate.getShortText();
                    lunarText = lunarDate.formatLunarDate(year, month, day);
                } else {
                    lunarText = "";
                }

                date = CalendarService.dottedDateFormat.format(cal.getTime()) + " "
                        + CalendarService.weekdayFormat.format(cal.getTime());

                // Second line: the localized lunar label, the short text, then the full lunar
                // date.
                date2 = context.getString(R.string.lunar_name) + " " + lunar + " " + lunarText;

                remoteViews.setViewVisibility(R.id.tvDate2, View.VISIBLE);
                // lunar now holds the full lunar text, which the holiday check below compares
                // against.
                lunar = lunarText;
            } else if (Settings.isJapanese) {
                LunarDate.prepareYear(year);
                
                String key = CalendarUtils.getLunarKey(cal);
                LunarDate lunarDate = null;
                if (lunarCache.containsKey(key)) {
                    lunarDate = lunarCache.get(key);
                } else {
                    lunarDate = new LunarDate(cal);
                    lunarCache.put(key, lunarDate);
                }

                if (lunarDate != null) {
                    lunar = lunarDate.formatLunarDate(year, month, day);
                }

                String weekday = CalendarService.weekdayShortFormat.format(cal.getTime());
                String dateText = CalendarService.dottedDateFormat.format(cal.getTime());

                String solarTerm = "";
                if (Settings.sixYuk) {
                    if (lunarDate != null) {
                        solarTerm = lunarDate.getSolarTermText();
                    }
                }

                // A lunar text of 5 or more characters moves to its own line, shorter text stays
                // after the weekday, and with no lunar text the solar term, empty unless
                // Settings.sixYuk, takes its place.
                if (!lunar.equals("")) {
                    if (lunar.length() >= 5) {
                        date = dateText + " " + weekday + "\n" + lunar;
                    } else {
                        date = dateText + " " + weekday + " " + lunar;
                    }
                } else {
                    date = dateText + " " + weekday + " " + solarTerm;
                }

                // trim drops the trailing space left when the appended part is empty, so "<date>
                // <weekday> " becomes "<date> <weekday>".
                date = date.trim();

                remoteViews.setViewVisibility(R.id.tvDate2, View.GONE);
            } else if (Settings.isKorean) {
                date = CalendarService.koreanDateFormat.format(cal.getTime()) + " " + CalendarService.weekdayFormat.format(cal.getTime());

                remoteViews.setViewVisibility(R.id.tvDate2, View.GONE);
            } else {
                date = CalendarService.defaultDateFormat.format(cal.getTime()) + " " + CalendarService.weekdayFormat.format(cal.getTime());

                remoteViews.setViewVisibility(R.id.tvDate2, View.GONE);
            }

            
            // show the holiday name in the widget
            if (Settings.calendarType > 0 && LunarDate.currentLunar != null) {
                // Checked in every mode, so a holiday can show tvDate2 even in Japanese, Korean or
                // default mode; in lunar mode it replaces the lunar second line.
                TextHolder holidayTextHolder = CalendarUtils.getHoliday(day, month, year);
                // A holiday whose text equals lunar is skipped, so the same words are not shown
                // twice.
                if (holidayTextHolder != null && !holidayTextHolder.text.equals(lunar)) {
                    date2 = holidayTextHolder.text;
                    remoteViews.setViewVisibility(R.id.tvDate2, View.VISIBLE);
                }
            }
            
            remoteViews.setTextViewText(R.id.tvTime, currentTime);
            remoteViews.setTextViewText(R.id.tvDate1, date);
            // date2 stays empty in the non-lunar modes when there is no holiday, matching the GONE
            // visibility set above.
            remoteViews.setTextViewText(R.id.tvDate2, date2);
            
            // Updating by ComponentName sends these views to every placed instance of
            // DigitalclockWidget at once.
            appWidgetManager.updateAppWidget(comName, remoteViews);
        }
    }
}
