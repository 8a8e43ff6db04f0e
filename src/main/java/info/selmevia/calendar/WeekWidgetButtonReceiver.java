/*
 * Handles the week widget's buttons by adjusting WeekWidgetRenderer.weekOffset and re-rendering
 * through WeekWidget.updateWidgets. The extras are checked in the order prev, next, reset, dummy,
 * so an intent carrying both "reset" and "dummy" is treated as a reset.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WeekWidgetButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) {
            return;
        }

        // For example, two "next" taps from 0 leave the offset at 2. An intent with no recognised
        // extra still redraws.
        if (intent.getBooleanExtra("prev", false)) {
            WeekWidgetRenderer.weekOffset--;
        }
        else if (intent.getBooleanExtra("next", false)) {
            WeekWidgetRenderer.weekOffset++;
        }
        else if (intent.getBooleanExtra("reset", false)) {
            WeekWidgetRenderer.weekOffset = 0;
        }
        else if (intent.getBooleanExtra("dummy", false)) {
            // Only a "dummy" tap skips the redraw.
            return;
        }

        WeekWidget.updateWidgets(context, true);
    }
}
