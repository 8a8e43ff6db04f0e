/*
 * Rebuilds the clock-and-day home screen widget each time a queued job runs. onHandleWork loads
 * the CalendarService resources and does nothing unless the screen is on and at least one widget
 * is placed. It then fills a fresh RemoteViews with the formatted date, the weekday, an optional
 * lunar or holiday line and two click targets, and pushes it to every instance at once.
 * getAlarmClockIntent supplies the clock's tap target by probing for known clock activities. In
 * Japanese mode the static lunarCache keeps the lunar text per date, so repeat updates on the same
 * day skip the LunarCalendar work.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Hashtable;

public class ClockdayWidgetService extends JobIntentService {
    /**
     * Static, so the manager fetched on the first job is reused by later service instances;
     * powerManager and context are per instance and are set again in onHandleWork.
     */
    private static AppWidgetManager appWidgetManager;
    private PowerManager powerManager;
    private Context context;
    /**
     * Maps a key from CalendarUtil.getDateKey to the lunar line text. It is filled only in the
     * Japanese branch and is never cleared, so each distinct date adds one entry.
     */
    private static Hashtable<String, String> lunarCache = new Hashtable<String, String>();

    /**
     * Returns a launcher intent aimed at an installed clock activity. It returns null when none of
     * the listed components exists, or when any unexpected exception is caught and logged.
     */
    private static Intent getAlarmClockIntent(Context context) {
        Intent result = null;

        try {
            boolean found = false;
            PackageManager pm = context.getPackageManager();

            final Intent alarmClockIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            final String[][] alarmClocks = new String[][]{
                    {"HTC Alarm ClockDT", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
                    {"Standar Alarm ClockDT", "com.android.deskclock", "com.android.deskclock.AlarmClock"},
                    {"Froyo Nexus Alarm ClockDT", "com.google.android.deskclock", "com.android.deskclock.DeskClock"},
                    {"Moto Blur Alarm ClockDT", "com.motorola.blur.alarmclock",  "com.motorola.blur.alarmclock.AlarmClock"},
                    {"Samsung Galaxy S", "com.sec.android.app.clockpackage","com.sec.android.app.clockpackage.ClockPackage"}};

            // the last installed clock app found wins
            for (int i=0;i<alarmClocks.length;i++) {
                // Column 1 of each row is a package name and column 2 an activity class name.
                String packageName = alarmClocks[i][1];
                String className = alarmClocks[i][2];
                try {
                    ComponentName cn = new ComponentName(packageName, className);
                    // Used only as an existence test: it throws NameNotFoundException when the
                    // package or activity is absent, which skips setComponent and leaves found
                    // unchanged.
                    pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
                    alarmClockIntent.setComponent(cn);

                    found = true;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }

            // found keeps the bare ACTION_MAIN launcher intent, which has no component, from being
            // returned.
            if (found)
                result = alarmClockIntent;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    static void enqueueClockdayUpdate(Context context, Intent work) {
        // Every enqueue of this service uses job ID 10011; JobIntentService expects one fixed ID
        // per service class.
        enqueueWork(context, ClockdayWidgetService.class, 10011, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        context = this;

        // Runs on every job before the CalendarService formatters are read below.
        CalendarService.initResources(context);

        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(this);
        }
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        try {
            ComponentName componentName = new ComponentName(context, ClockdayWidget.class);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);

            // While the screen is off or no widget is placed, nothing is built and the job simply
            // ends.
            if(powerManager.isScreenOn() && widgetIds.length > 0) {
                RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.clockday_widget);

                Intent intentLaunch = new Intent(context, StartActivity.class);
                // Tapping the holder layout opens StartActivity; the analog clock gets its own
                // target below when a clock app is found.
                updateViews.setOnClickPendingIntent(R.id.clockDayHolderLayout, PendingIntent.getActivity(context, 0, intentLaunch, PendingIntent.FLAG_UPDATE_CURRENT));

                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DATE);

                String monthString = CalendarService.dateFormat.format(calendar.getTime());
                String dayOfWeekString = CalendarService.weekdayFormat.format(calendar.getTime());

                updateViews.setTextViewText(R.id.tvDate, monthString);
                updateViews.setTextViewText(R.id.tvWeekday, dayOfWeekString);

                Intent alarmIntent = getAlarmClockIntent(context);

                // When no clock activity is found, this update sets no separate click target on
                // the analog clock.
                if (alarmIntent != null) {
                    updateViews.setOnClickPendingIntent(R.id.analogClock, PendingIntent.getActivity(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }

                // Chinese mode prefers the day's date info and falls back to the lunar month-day
                // text when getDateInfo returns an empty string.
                if (AppSettings.chineseCalendar && AppSettings.showLunar) {
                    LunarCalendar lc = new LunarCalendar(calendar);
                    String monthDay = lc.getMonthDay();
                    String lunarDateInfo = lc.getDateInfo(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE));
                    if (! lunarDateInfo.equals("")) {
                        monthDay = lunarDateInfo;
                    }
                    updateViews.setTextViewText(R.id.tvLunar, monthDay);
                    updateViews.setViewVisibility(R.id.tvLunar, View.VISIBLE);
                } else if (AppSettings.japaneseCalendar) {
                    // cache lunar text by date

                    String code = CalendarUtil.getDateKey(calendar);
                    String lunar = "";
                    // A hit reuses the text computed earlier for the same date key, even when that
                    // text is an empty string.
                    if (lunarCache.containsKey(code)) {
                        lunar = lunarCache.get(code);
                    } else {
                        LunarCalendar lc = new LunarCalendar(calendar);
                        String festivalLunarInfo = "";
                        if (AppSettings.showFestival) {
                            festivalLunarInfo = lc.getFestivalInfo();
                        }
                        String lunarDateInfo = lc.getDateInfo(year, month, day);
                        // Festival text is used only when there is no date info and festival
                        // display is on; otherwise the date info, possibly empty, is cached and
                        // shown.
                        if (lunarDateInfo.equals("") && !festivalLunarInfo.equals("")) {
                            lunarDateInfo = festivalLunarInfo;
                            lunarCache.put(code, lunarDateInfo);
                        } else {
                            lunarCache.put(code, lunarDateInfo);
                        }

                        lunar = lunarDateInfo;
                    }

                    updateViews.setTextViewText(R.id.tvLunar, lunar);
                    updateViews.setViewVisibility(R.id.tvLunar, View.VISIBLE);
                } else {
                    // In neither lunar mode the line is hidden, unless a holiday below shows it
                    // again.
                    updateViews.setViewVisibility(R.id.tvLunar, View.GONE);
                }

                // Runs after the lunar branches, so a holiday name replaces any lunar text and
                // forces the line visible; with no holiday the earlier text stays.
                if (AppSettings.holidayMode > 0 && LunarCalendar.holidayTable != null) {
                    EventInfo event = CalendarUtil.getHoliday(day, month, year);
                    if (event != null) {
                        updateViews.setTextViewText(R.id.tvLunar, event.name);
                        updateViews.setViewVisibility(R.id.tvLunar, View.VISIBLE);
                    }
                }

                // Applies one set of views to all instances of the provider rather than to each
                // widget ID separately.
                appWidgetManager.updateAppWidget(componentName, updateViews);
            }


        } catch (Exception e) {
            // Any failure is only logged, so the widget keeps its previous content.
            e.printStackTrace();
        }
    }
}
