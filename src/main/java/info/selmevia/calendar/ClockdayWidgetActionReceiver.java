/*
 * A broadcast receiver that does nothing with incoming broadcasts; initPreferences only loads the
 * default shared preferences into the field and commits an edit with no changes.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ClockdayWidgetActionReceiver extends BroadcastReceiver {
	public SharedPreferences preferences;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
	public final void initPreferences(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().commit();
	}
}
