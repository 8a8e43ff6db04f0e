/*
 * Reacts to screen broadcasts unless the "exit" preference is set. Unlocking refreshes the
 * notification, the alerts and the state. Screen-on does that and also resyncs the calendar. Every
 * other action, unlock included, goes to CalendarUtils.handleScreenChange.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import info.selmevia.calendar.CalendarSync.CalendarRefresher;

public class ScreenReceiver extends BroadcastReceiver {

	public SharedPreferences prefs = null;

	@Override
	public void onReceive(final Context context, Intent intent) {

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// With "exit" true, only the garbage collection request at the end runs.
		if (!prefs.getBoolean("exit", false)) {

			try {
				if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
					refreshCalendarService(context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				refreshCalendarService(context);
				CalendarRefresher.refresh(context);
			} else {

				// Reached for every action that is not SCREEN_ON, so a USER_PRESENT broadcast
				// triggers both refreshCalendarService above and this call.
				CalendarUtils.handleScreenChange(context);
			}
		}

		System.gc();
	}

	public final void refreshCalendarService(Context context) {
		CalendarService.refreshNotification(context);
		info.selmevia.calendar.alerts.AlertReceiver.refreshAlerts(context);
		CalendarUtils.refreshState(context);
	}
}
