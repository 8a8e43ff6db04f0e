/*
 * Handles taps on the two-week widget's buttons by changing the shared
 * Week2WidgetRenderer.weekOffset and then redrawing. The extras are checked in the order prev,
 * next, dummy, reset, and only the first true one applies.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Week2WidgetButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) {
            return;
        }

        // For example, an offset of 0 becomes -1 after "prev", and "reset" sets it back to 0. An
        // intent with none of these extras still redraws.
        if (intent.getBooleanExtra("prev", false)) {
            Week2WidgetRenderer.weekOffset--;
        }
        else if (intent.getBooleanExtra("next", false)) {
            Week2WidgetRenderer.weekOffset++;
        }
        else if (intent.getBooleanExtra("dummy", false)) {
            // A "dummy" tap returns before the redraw, so it changes nothing.
            return;
        }
        else if (intent.getBooleanExtra("reset", false)) {
            Week2WidgetRenderer.weekOffset = 0;
        }

        Week2Widget.updateWidgets(context, true);
    }
}
