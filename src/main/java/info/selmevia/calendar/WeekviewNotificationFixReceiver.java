/*
 * Broadcast receiver that, when CalendarUtils allows it and calendar notifications are on,
 * refreshes the calendar data, shows the calendar notification again and schedules the next
 * refresh.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WeekviewNotificationFixReceiver extends BroadcastReceiver {
    public static int requestCode = 1110112;
    public WeekviewNotificationFixReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Exits before touching Settings when CalendarUtils reports the fix should not run.
            if (!CalendarUtils.shouldRunNotificationFix()) {
                return;
            }

            // Preferences are loaded first because the static Settings.calendarNotification is
            // read right after.
            Settings.getInstance(context).initPreferences();
            if (Settings.calendarNotification) {
                // The data is refreshed before the notification is built, and the next refresh is
                // scheduled last. Any exception in these steps is printed and swallowed.
                CalendarService.refreshData(context);
                NotificationCalendarWorker.showNotification(context, "alm");
                CalendarService.scheduleRefresh(context);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
