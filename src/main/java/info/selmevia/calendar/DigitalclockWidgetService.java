/*
 * Refreshes every placed digital-clock home-screen widget with the current time and a date line,
 * as background work queued through enqueue. Each onHandleWork call reads the current moment once
 * and picks one of three date layouts from the lunar-mode, inline-lunar and alternate-format
 * settings. It may then replace the second date line with a matching event title, and it pushes
 * one RemoteViews to all widget instances at once. The AppWidgetManager, the two time formatters
 * and the per-date HolidayCache map are static, so later runs in the same process reuse them.
 * CalendarService.initResources is called first, ahead of any use of CalendarService's date
 * formats.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

public class DigitalclockWidgetService extends JobIntentService{
    private Context context;
    private static AppWidgetManager appWidgetManager;
    private PowerManager powerManager;
    private static SimpleDateFormat timeFormat24;
    private static SimpleDateFormat timeFormat12;
    private static Hashtable<String, HolidayCache> lunarCache = new Hashtable<String, HolidayCache>();

    /**
     * Queues work for this service under the fixed job ID 10010; JobIntentService expects one ID
     * to be used for all work sent to a given class, and LuckyWidgetService uses 10014.
     */
    static void enqueue(Context context, Intent work) {
        JobIntentService.enqueueWork(context, DigitalclockWidgetService.class, 10010, work);
    }

    @Override
    protected void onHandleWork(Intent work) {
        // The service is its own Context; the field is reassigned on every job, so context and
        // context_ below always refer to this instance.
        this.context = this;

        CalendarService.initResources(context);

        // Created once and kept in the static field, so later jobs in the same process skip the
        // lookup.
        if (appWidgetManager==null) {
            appWidgetManager = AppWidgetManager.getInstance(this);
        }

        if (powerManager==null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        Context context_ = context;
        ComponentName thisWidget = new ComponentName(context, DigitalclockWidget.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // While the screen is off, or when no widget of this provider is placed, nothing is built
        // and the job ends without an update.
        if (powerManager.isScreenOn() && allWidgetIds.length > 0) {
            // Build the widget update for today
            RemoteViews updateViews = new RemoteViews(context_.getPackageName(), R.layout.digitalclock_widget);

            //When user clicks on widget, go to StartActivity
            Intent intent = new Intent(context, StartActivity.class);

            // Tapping anywhere in holderLayout opens StartActivity; with request code 0 and
            // FLAG_UPDATE_CURRENT, repeated runs refresh the same PendingIntent instead of
            // creating new ones.
            updateViews.setOnClickPendingIntent(R.id.holderLayout,
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            // One Calendar snapshot feeds the time, the date, the lunar lookups and the event
            // search, so every field on the widget describes the same instant.
            Calendar today = Calendar.getInstance();
            int vYear = today.get(Calendar.YEAR);
            int vMonth = today.get(Calendar.MONTH); // 0-11
            int vDay = today.get(Calendar.DAY_OF_MONTH); // 1-31

            String tim2 = "";

            // Follows the device's 24-hour setting: at 13:05 the first pattern gives "13:05" and
            // the second gives "1:05", with no AM/PM marker; Locale.US keeps the digits ASCII
            // whatever the device locale.
            if (DateFormat.is24HourFormat(context_)) {
                if (timeFormat24 == null)
                    timeFormat24 = new SimpleDateFormat("HH:mm", Locale.US);
                tim2 = timeFormat24.format(today.getTime()).toString();
            } else {
                if (timeFormat12 == null)
                    timeFormat12 =new SimpleDateFormat("h:mm", Locale.US);
                tim2 = timeFormat12.format(today.getTime()).toString();
            }

            String fortune = "";
            String tim3 = "";
            String tim4 = "";
            // Full lunar mode puts the solar date and day of week in tvDate1, then shows tvDate2
            // with the lunar_name label, the lunar date and the fortune.
            if (CalendarUtils.isLunarMode()) {
                HolidayCache.loadYear(vYear);
                String currentDate_ = CalendarUtils.toDateKey(today);
                HolidayCache holidayCache = null;
                // Reuses the HolidayCache stored under today's date key, or builds one for today
                // and stores it, so later runs on the same day skip the construction.
                if (lunarCache.containsKey(currentDate_))
                    holidayCache = lunarCache.get(currentDate_);
                else {
                    holidayCache = new HolidayCache(today);
                    lunarCache.put(currentDate_, holidayCache);
                }
                String lunarDate = holidayCache.getLunarDate();
                fortune = holidayCache.getFortune(vYear, vMonth, vDay);

                tim3 = CalendarService.dateFormat.format(today.getTime()) + " " + CalendarService.dayOfWeekFormat.format(today.getTime());
                tim4 = context_.getString(R.string.lunar_name) + " " + lunarDate + " " + fortune;

                updateViews.setViewVisibility(R.id.tvDate2, View.VISIBLE);
            } else if (AppSettings.inlineLunarMode) {
                HolidayCache.loadYear(vYear);
                String currentDate_ = CalendarUtils.toDateKey(today);
                HolidayCache holidayCache = null;
                if (lunarCache.containsKey(currentDate_))
                    holidayCache = lunarCache.get(currentDate_);
                else {
                    holidayCache = new HolidayCache(today);
                    lunarCache.put(currentDate_, holidayCache);
                }
                fortune = holidayCache.getFortune(vYear, vMonth, vDay);
                String weekday = CalendarService.weekdayFormat.format(today.getTime());
                String dateString = CalendarService.dateFormat.format(today.getTime());

                String holidayName = "";
                // The holiday name is fetched only when the setting is on, and it appears only
                // when the fortune is empty.
                if (AppSettings.showHolidayName) {
                    holidayName = holidayCache.getHolidayName();
                }

                // With an empty fortune the line is "date weekday holiday". A 3-character fortune
                // stays on the same line as "date weekday xyz". A fortune of 5 or more characters
                // moves to a second line after a newline.
                String date__;
                if (fortune.equals(""))
                    date__ = dateString + " " + weekday + " " + holidayName;
                else if (fortune.length() >= 5)
                    date__ = dateString + " " + weekday + "\n" + fortune;
                else
                    date__ = dateString + " " + weekday + " " + fortune;
                // Drops the trailing space left when the holiday name is empty or turned off.
                date__ = date__.trim();

                tim3 = date__;
                updateViews.setViewVisibility(R.id.tvDate2, View.GONE);
            } else {
                // Plain mode uses the default date pattern, or the alternate one when that setting
                // is on, followed by the day of week.
                String date_ = CalendarService.defaultDateFormat.format(today.getTime());
                if (AppSettings.useAlternateDateFormat) {
                    date_ = CalendarService.alternateDateFormat.format(today.getTime());
                }
                date_ = date_ + " " + CalendarService.dayOfWeekFormat.format(today.getTime());

                tim3 = date_;
                updateViews.setViewVisibility(R.id.tvDate2, View.GONE);
            }

            // Runs only when event display is enabled and holiday data is loaded. A found event
            // whose title differs from the fortune overwrites tim4 and makes tvDate2 visible in
            // every mode, including the two that hid it above; a title equal to the fortune is
            // skipped so the same text does not appear twice.
            if ((AppSettings.eventDisplayMode > 0) && HolidayCache.holidayData!=null) {
                EventInfo e = CalendarUtils.findEvent(vDay, vMonth, vYear);

                if (e != null) {
                    if (!e.title.equals(fortune)) {
                        tim4 = e.title;
                        updateViews.setViewVisibility(R.id.tvDate2, View.VISIBLE);
                    }
                }
            }

            updateViews.setTextViewText(R.id.tvTime, tim2);
            updateViews.setTextViewText(R.id.tvDate1, tim3);
            updateViews.setTextViewText(R.id.tvDate2, tim4);

            // Updating by ComponentName sends the same views to every instance of this widget
            // rather than to each ID separately.
            appWidgetManager.updateAppWidget(thisWidget, updateViews);
        }
    }
}
