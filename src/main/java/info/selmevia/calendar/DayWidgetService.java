/*
 * Renders the day widget. onHandleWork checks that the screen is on and a widget exists, then
 * calls fillViews. fillViews computes today's month line, the day number, a weekday-or-lunar line,
 * an optional lunar marker icon and one shared color. A click target to StartActivity is then
 * added before the views go to all instances. Holiday data, when loaded, replaces the lunar text
 * and changes the color choice.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class DayWidgetService extends JobIntentService {
    private static AppWidgetManager appWidgetManager;
    private PowerManager powerManager;
    private Context context;

    static void enqueueDayUpdate(Context context, Intent work) {
        enqueueWork(context, DayWidgetService.class, 10006, work);
    }

    /**
     * Static and keeps no state: everything comes from the current Calendar, the AppSettings flags
     * and the CalendarService formatters.
     */
    private static void fillViews(RemoteViews rv) {
        // set date information
        Calendar c = Calendar.getInstance();
        String month = CalendarService.monthFormat.format(c.getTime());
        String day = c.get(Calendar.DATE) + "";
        String dayOfWeekString = CalendarService.weekdayFormat.format(c.getTime());

        String lunarInfo = "";
        boolean lunarEnabled = false;
        boolean first = false, fifteen = false;
        // Only this branch shows lunar text in place of the weekday; the other two just pick a
        // month format and hide tvLunar.
        if (AppSettings.chineseCalendar && AppSettings.showLunar) {
            LunarCalendar lc = new LunarCalendar(c);
            String monthDay = lc.getMonthDay();
            lunarInfo = lc.getDateInfo(c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DATE));
            if (lunarInfo.equals("")) {
                // Empty date info falls back to the lunar month-day text.
                lunarInfo = monthDay;
            }

            // A marker is chosen only when the setting is on. The first lunar day takes precedence
            // over the fifteenth, and with neither the icon is hidden.
            if (AppSettings.showLunarMarker) {
                if (CalendarUtil.isFirstDayOfMonth(monthDay)) {
                    first = true;
                } else if (CalendarUtil.isFifteenthDay(monthDay)) {
                    fifteen = true;
                }
            }
            if (first) {
                rv.setImageViewResource(R.id.ivMaker, R.drawable.ic_1_marker);
                rv.setViewVisibility(R.id.ivMaker, View.VISIBLE);
            } else if (fifteen) {
                rv.setImageViewResource(R.id.ivMaker, R.drawable.ic_15_marker);
                rv.setViewVisibility(R.id.ivMaker, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.ivMaker, View.GONE);
            }

            lunarEnabled = true;
        } else  if (AppSettings.chineseCalendar) {
            month = CalendarService.chineseMonthFormat.format(c.getTime());
            lunarEnabled = false;
            rv.setViewVisibility(R.id.tvLunar, View.GONE);
        } else {
            month = CalendarService.defaultMonthFormat.format(c.getTime());
            lunarEnabled = false;
            rv.setViewVisibility(R.id.tvLunar, View.GONE);
        }

        EventInfo event = null;
        boolean hasEvent = false;
        boolean specialEvent = false;
        // A holiday name replaces lunarInfo, but it reaches the widget only when lunar mode is on;
        // otherwise the weekday is shown instead.
        if (AppSettings.holidayMode > 0 && LunarCalendar.holidayTable != null) {
            int calDay = c.get(Calendar.DATE);
            int calMonth = c.get(Calendar.MONTH);
            int calYear = c.get(Calendar.YEAR);

            event = CalendarUtil.getHoliday(calDay, calMonth, calYear);
            if (event != null) {
                lunarInfo = event.name;
                specialEvent = CalendarUtil.isSpecialHoliday(event.name);
                hasEvent = true;
            }
        }

        // day of month
        rv.setTextViewText(R.id.tvDay, day);

        if (lunarEnabled) {
            // In lunar mode the month line gets the extra month format appended after four spaces.
            month = month + "    " + CalendarService.monthExtraFormat.format(c.getTime());

            // lunar info
            rv.setTextViewText(R.id.tvWeekdayLunar, lunarInfo);

            // month info
            rv.setTextViewText(R.id.tvMonth, month);
        } else {
            // day of week
            rv.setTextViewText(R.id.tvWeekdayLunar, dayOfWeekString);

            // month info
            rv.setTextViewText(R.id.tvMonth, month);
        }

        // set colors
        int black = ColorUtil.getSundayColor();
        int red = ColorUtil.getSaturdayColor();
        int specialColor = Color.parseColor("#259b24");

        // Sunday or any holiday takes getSundayColor, Saturday takes getSaturdayColor, and other
        // days take specialColor; a special holiday then overrides to specialColor. Example: a
        // Saturday holiday that isSpecialHoliday rejects gets the getSundayColor value, not the
        // Saturday one.
        int dayOfWeekColor = black;
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SUNDAY || hasEvent) {
            dayOfWeekColor = black;
        } else if (dayOfWeek == Calendar.SATURDAY) {
            dayOfWeekColor = red;
        } else {
            dayOfWeekColor = specialColor;
        }
        if (specialEvent) {
            dayOfWeekColor = specialColor;
        }
        // One color goes to the three text views and to the month background.
        rv.setTextColor(R.id.tvWeekdayLunar, dayOfWeekColor);
        rv.setTextColor(R.id.tvDay, dayOfWeekColor);
        rv.setTextColor(R.id.tvLunar, dayOfWeekColor);

        try {
            // setBackgroundColor is invoked by name through RemoteViews; a failure is logged, and
            // the text colors set above still apply.
            rv.setInt(R.id.tvMonth, "setBackgroundColor", dayOfWeekColor);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            context = this;

            CalendarService.initResources(context);

            if (appWidgetManager == null) {
                appWidgetManager = AppWidgetManager.getInstance(this);
            }
            if (powerManager == null) {
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }

            ComponentName componentName = new ComponentName(context, DayWidget.class);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);
            // No update is built while the screen is off or no day widget is placed.
            if (powerManager.isScreenOn() && widgetIds.length > 0) {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.day_widget);

                fillViews(rv);

                // intent for click
                Intent intentLaunch = new Intent(context, StartActivity.class);
                // Set after fillViews, so a tap anywhere on the holder opens StartActivity.
                rv.setOnClickPendingIntent(R.id.dayHolderLayout, PendingIntent.getActivity(context, 0, intentLaunch, PendingIntent.FLAG_UPDATE_CURRENT));

                appWidgetManager.updateAppWidget(componentName, rv);

            }
        } catch (Exception e) {
            // Any exception is logged, and the widget keeps its last views.
            e.printStackTrace();
        }
    }
}
