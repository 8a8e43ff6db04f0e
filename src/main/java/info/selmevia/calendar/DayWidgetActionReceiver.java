/*
 * Receiver whose onReceive does nothing. commitPrefs stores the default preferences in a field,
 * opens an editor on them and commits it synchronously without any edits.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DayWidgetActionReceiver extends BroadcastReceiver {

	public SharedPreferences prefs;

    @Override
    public void onReceive(final Context ctx, final Intent intent) {
    }
    
    public final void commitPrefs(Context ctx) {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.commit();
    }
}
