/*
 * Provides the home-screen sticky-note widgets. Refreshing goes through updateWidgets, which other
 * classes also call and which skips StickynoteWidgetHelper when no widget is placed. A broadcast
 * with the CONFIG_KEY action opens the editor for the note id it carries, and deleting widgets
 * cancels each one's note through CalendarService.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Stickynote widget
 */
public class StickynoteWidget extends AppWidgetProvider {
	public static final String CONFIG_KEY = "STICKYNOTE_CONFIG";
	public boolean isUpdating = false;

	/**
	 * force goes straight to refreshWidgets; exceptions are printed, so callers never see them.
	 */
	public static void updateWidgets(final Context context, final boolean force){
		if(context==null) return;
		try{
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );
			if( appWidgetManager != null ){
				ComponentName componentName = new ComponentName(context, StickynoteWidget.class);

				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
				if( appWidgetIds != null && appWidgetIds.length > 0 ){
					StickynoteWidgetHelper widgetHelper = new StickynoteWidgetHelper();
					widgetHelper.refreshWidgets(appWidgetManager, context, force);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate( context, appWidgetManager, appWidgetIds );
		updateWidgets(context, true);
	}

	/**
	 * The config button of a note widget opens that note's editor, which holds the note settings.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (CONFIG_KEY.equals(intent.getAction())) {
			Intent edit = new Intent(context, StickynoteEditActivity.class);
			// -999 is passed on when the broadcast has no id extra.
			edit.putExtra("id", intent.getIntExtra("id", -999));
			// NEW_TASK is required to start an activity from a receiver's context; CLEAR_TASK
			// clears any existing task for the editor before it opens.
			edit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(edit);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		if(appWidgetIds==null) return;
		if(context==null) return;

		try{
			for (int appWidgetId : appWidgetIds) {

				// A null context or id array returns earlier. An exception here is caught outside
				// the loop, so the remaining ids are skipped.
				CalendarService.cancelNote(appWidgetId, context);

			}

		}catch(Exception exception){
			exception.printStackTrace();
		}
	}
}
