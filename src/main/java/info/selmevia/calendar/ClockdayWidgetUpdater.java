/*
 * Refreshes every instance of the clock-and-date home screen widget. updateWidgets stores the
 * context and widget manager, initializes CalendarService and the power manager, then calls
 * updateWidgetViews, which builds one RemoteViews with date, weekday, tap targets and a lunar or
 * holiday line and pushes it to all instances at once. updateWidgetViews reads the context, the
 * static appWidgetManager and powerManager, so updateWidgets or equivalent setup must run first.
 * lunarCache and appWidgetManager are static and shared across instances of this class.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Hashtable;

public class ClockdayWidgetUpdater {
    public static AppWidgetManager appWidgetManager;
    public Context context;
    public boolean pendingUpdate = false;
    public PowerManager powerManager;
    /**
     * Written here only by the Japanese branch of updateWidgetViews, keyed by
     * CalendarUtils.getLunarKey; empty results are stored too, so a date with nothing to show is
     * not recomputed on each refresh.
     */
    public static Hashtable<String, String> lunarCache = new Hashtable<>();

    /**
     * Looks for an intent that would open the system alarm clock
     */
    public static final Intent findClockAppIntent(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

            boolean hasValidArgs = false;
            // Each row holds a label, a package and an activity class; only the package and class
            // columns are read.
            final String[][] keys = new String[][]{
                    {"HTC Alarm ClockDT", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
                    {"Standar Alarm ClockDT", "com.android.deskclock", "com.android.deskclock.AlarmClock"},
                    {"Froyo Nexus Alarm ClockDT", "com.google.android.deskclock", "com.android.deskclock.DeskClock"},
                    {"Moto Blur Alarm ClockDT", "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock"},
                    {"Samsung Galaxy S", "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage"}};

            // The loop does not stop at the first match, so when several rows resolve,
            // setComponent is overwritten each time and the intent ends up pointing at the last
            // one; if the second and fifth rows both exist, the fifth wins.
            for (final String[] args : keys) {
                try {
                    String strPackage = args[1];
                    String strClass = args[2];
                    ComponentName compName = new ComponentName(strPackage, strClass);
                    // Used only as an existence probe: it throws NameNotFoundException when the
                    // activity is absent, which skips the row, and its return value is discarded.
                    packageManager.getActivityInfo(compName, PackageManager.GET_META_DATA);
                    intent.setComponent(compName);
                    hasValidArgs = true;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }

            return hasValidArgs ? intent : null;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return null;
    }

    /**
     * CalendarService.initialize runs on every call, while the power manager is fetched once and
     * reused.
     */
    public final void initServices() {
        CalendarService.initialize(context);
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
    }




    public void updateWidgets(AppWidgetManager appWidgetManager, Context context, boolean pendingUpdate) {
        // A null argument returns before any field is touched, so the previous context and manager
        // stay in place.
        if (context == null  ||  appWidgetManager == null) {
            return;
        }

        this.context = context;
        ClockdayWidgetUpdater.appWidgetManager = appWidgetManager;

        initServices();
        this.pendingUpdate = pendingUpdate;

        // Failures while building views are printed and swallowed, leaving the widget with its
        // previous content.
        try {
            updateWidgetViews(this.context);
        }

        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public final void updateWidgetViews(Context context) {
        ComponentName thisWidget = new ComponentName(this.context, ClockdayWidget.class);
        // The ids serve only to check that a widget exists; the update targets the component, so
        // every instance receives the same views.
        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);


        // Only execute if screen is ON and widgets exist
        if (powerManager.isScreenOn() &&  widgetIds.length > 0) {


            // Build the widget update for today
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clockday_widget);


            // Tapping the widget opens AgeActivity
            Intent launchCalendar = new Intent(this.context, AgeActivity.class);
            views.setOnClickPendingIntent(R.id.clockDayHolderLayout, PendingIntentFactory.getImmutableActivity(this.context, 0, launchCalendar, PendingIntent.FLAG_UPDATE_CURRENT));


            // One Calendar snapshot feeds the date text, the lunar lookup and the holiday lookup,
            // so they all describe the same day.
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, e.g. 2 for March, and is passed on unchanged to
            // getSpecialText and getHoliday.
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            String date = CalendarService.dateFormat.format(calendar.getTime());
            String dayName = CalendarService.weekdayFormat.format(calendar.getTime());

            views.setTextViewText(R.id.tvDate, date);
            views.setTextViewText(R.id.tvWeekday, dayName);


            // clock redirect to system alarm clock
            Intent clockAppIntent = findClockAppIntent(this.context);
            if (clockAppIntent != null) {
                views.setOnClickPendingIntent(R.id.analogClock, PendingIntentFactory.getImmutableActivity(this.context, 0, clockAppIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            // Lunar date text
            // Chinese
            if (Settings.isChinese  &&  Settings.lunarCal) {
                LunarDate lunarDate = new LunarDate(calendar);
                String lunarStr = lunarDate.getFullText();
                String special = lunarDate.getSpecialText(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // A non-empty special text replaces the full lunar text; an empty one leaves the
                // full text shown.
                lunarStr = (!special.equals("")) ? special : lunarStr;
                views.setTextViewText(R.id.tvLunar, lunarStr);
                views.setViewVisibility(R.id.tvLunar, View.VISIBLE);
            }


            // Japanese
            else if (Settings.isJapanese) {
                String key = CalendarUtils.getLunarKey(calendar);

                String result = "";
                if (lunarCache.containsKey(key)) {
                    result = lunarCache.get(key);
                }

                else {
                    LunarDate lunarDate = new LunarDate(calendar);
                    String sixYukStr = "";
                    if (Settings.sixYuk) {
                        sixYukStr = lunarDate.getSixYukText();
                    }

                    String special = lunarDate.getSpecialText(year, month, day);

                    // sixYukStr is used only when there is no special text and it is itself
                    // non-empty; otherwise the special text is used, even when empty. With
                    // Settings.sixYuk off, sixYukStr stays empty, so the result is the special
                    // text or an empty string.
                    if (special.equals("")  &&  !sixYukStr.equals("")) {
                        result = sixYukStr;
                        lunarCache.put(key, result);
                    }

                    else {
                        result = special;
                        lunarCache.put(key, result);
                    }
                }

                views.setTextViewText(R.id.tvLunar, result);
                views.setViewVisibility(R.id.tvLunar, View.VISIBLE);
            }



            // Hide the lunar text view
            else {
                views.setViewVisibility(R.id.tvLunar, View.GONE);
            }


            // Holiday text replaces the lunar text when available
            if (Settings.calendarType > 0) {
                if (LunarDate.data != null) {
                    TextHolder holidayText = CalendarUtils.getHoliday(day, month, year);
                    if (holidayText != null) {
                        views.setTextViewText(R.id.tvLunar, holidayText.text);
                        views.setViewVisibility(R.id.tvLunar, View.VISIBLE);
                    }

                }

            }


            // Nothing is pushed when the screen is off or no widget exists, so the widget keeps
            // its last content until the next call.
            appWidgetManager.updateAppWidget(thisWidget, views);
        }
    }
}
