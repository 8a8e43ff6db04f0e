/*
 * Handles the mini month widget's navigation broadcasts. A prev_mini, next_mini or reset_mini
 * extra moves the shared MiniMonthWidgetUpdater.monthOffset back by one, forward by one or to
 * zero. It then redraws every placed widget through MinimonthWidget.updateWidgets in async mode.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MiniMonthWidgetButtonReceiver extends BroadcastReceiver {
	
	public final void refreshWidget(Context context) {  
		boolean async = true; 
		MinimonthWidget.updateWidgets(context, async);
	}	    	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || context == null)
			return;
		
		// An intent flagged dummy is ignored before the navigation flags are read. Otherwise the
		// first true flag, checked in the order prev, next, reset, is applied.
		boolean dummy = intent.getBooleanExtra("dummy", false);
		if (dummy == true)
			return;
		
		if (intent.getBooleanExtra("prev_mini", false) == true) {
			MiniMonthWidgetUpdater.monthOffset--;	            
            refreshWidget(context);            
		} else if (intent.getBooleanExtra("next_mini", false) == true) {
			MiniMonthWidgetUpdater.monthOffset++;  		                 
            refreshWidget(context);            
		} else if (intent.getBooleanExtra("reset_mini", false) == true) {
			MiniMonthWidgetUpdater.monthOffset = 0;  			
            refreshWidget(context);            
		}
	}	

}
