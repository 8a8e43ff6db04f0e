package info.selmevia.calendar;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import java.util.ArrayList;

public class PointCheckIntentService extends IntentService {
	
	private int appWidgetId=-1;
	private int position=-1;
	private ArrayList<ItemState> todoItems;
	private DayInfo listRecord = null;

	public PointCheckIntentService() {
		super("PointCheckIntentService");
	}

	public PointCheckIntentService(String name) {
		super(name);
	}
	
	
	/**
	 * Sets each item's count to its list index, then passes the renumbered list to
	 * PointActivity.updatePoints.
	 */
	private void updateItemPositions(){
		for (int k = 0; k != todoItems.size(); k++) {
			todoItems.get(k).count = k;
		}
		
		PointActivity.updatePoints(todoItems);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		appWidgetId = intent.getIntExtra("appWidgetId", -1);
		position = intent.getIntExtra("position", -1);
		
		// Both extras must be present; -1 marks a missing one.
		if((appWidgetId != -1)&&(position != -1)){
			todoItems = new ArrayList<ItemState>();
			
			listRecord = new TodoDatabaseHelper(this).getTodoByWidgetId(appWidgetId);
			if (listRecord != null) {
				if (!listRecord.weekday.equals("")) {
					todoItems = CalendarUtils.stringToPoints(listRecord.weekday);
				}
			}

			if (todoItems != null) {
				boolean toggled;
				// An out-of-range position, including any position on an empty list, throws here,
				// so nothing is saved.
				try {
					ItemState item = todoItems.get(position);					
					item.hasAlarm = !item.hasAlarm;
					toggled = true;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					toggled = false;
				}
				
				if (toggled) {
					updateItemPositions();
					
					String listData = CalendarUtils.pointsToString(todoItems);
					// Saves only non-empty data, and only for widget ids other than -1 and -999.
					if ((listData != null) && (!listData.equals("")) && (appWidgetId != -1) && (appWidgetId != -999)) {
						if (listRecord != null) {
							TodoDatabaseHelper ls = new TodoDatabaseHelper(this);				
							listRecord.weekday = listData;
							ls.updateTodo(listRecord);
						}
					}
				}
			}
			
			// Runs whether or not the toggle succeeded, so lvTodo reloads from whatever is stored.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(PointCheckIntentService.this);
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,R.id.lvTodo);
		}
	}
}
