/*
 * Handles the month widget's navigation broadcasts. prev, next or reset extras move
 * MonthWidgetUpdater.monthOffset back by one, forward by one or to zero, then redraw the widgets
 * asynchronously through MonthWidget.updateWidgets.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MonthWidgetButtonReceiver extends BroadcastReceiver {
	public final void refreshWidget(Context context) {  
		boolean async = true; 
		MonthWidget.updateWidgets(context, async);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || context == null)
			return;
		
		// Flags are checked in the order prev, next, reset. An intent flagged only dummy, or with
		// none of these flags, leaves the offset and the widgets unchanged.
		if (intent.getBooleanExtra("prev", false) == true) {
			MonthWidgetUpdater.monthOffset--;
            refreshWidget(context);            
		} else if (intent.getBooleanExtra("next", false) == true){
			MonthWidgetUpdater.monthOffset++;
            refreshWidget(context);            
            
		} else if (intent.getBooleanExtra("reset", false) == true){
			MonthWidgetUpdater.monthOffset = 0;
            refreshWidget(context);
		} else if (intent.getBooleanExtra("dummy", false) == true) {			
		}

	}		
}
