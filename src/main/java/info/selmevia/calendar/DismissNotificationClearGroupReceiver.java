/*
 * Broadcast receiver whose onReceive returns without acting on the intent.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DismissNotificationClearGroupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
    }
    
}
