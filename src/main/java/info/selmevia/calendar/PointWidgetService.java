/*
 * Rebuilds every point-list widget, each with its own RemoteViews updated by widget id. For each
 * id it binds lvTodo to PointWidgetRemoteViewsService and sets the title from the widget's
 * ListRecord. Taps open PointActivity in open or add mode, and list-row clicks go to
 * PointWidgetActionReceiver.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.widget.RemoteViews;

import java.util.Random;

public class PointWidgetService extends JobIntentService {

	private Context context;
	private static AppWidgetManager appWidgetManager;

	private PowerManager powerManager;
					

	/**
	 * JobIntentService requires the same job id for every enqueue of this service.
	 */
	static void enqueue(Context context, Intent work) {
		enqueueWork(context, PointWidgetService.class, 10012, work);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		context = this;
		CalendarService.initResources(context);

		if (appWidgetManager == null) {
			appWidgetManager = AppWidgetManager.getInstance(this);
		}

		if (powerManager == null) {
			powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
		}

		boolean forceUpdate = false;
		if (intent != null) {
			forceUpdate = intent.getBooleanExtra("forceupdate", false);
		}

		RemoteViews views = null;
		ComponentName widget = null;

		// remote views
		Context _c = context;
		widget = new ComponentName(context, PointWidget.class);

		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(widget);

		if ((allWidgetIds.length > 0)) {

				for (int widgetId : allWidgetIds) {

					views = new RemoteViews(_c.getPackageName(),
							R.layout.point_widget);

					// Set up the RemoteViews object to use a RemoteViews adapter.
					// This adapter connects
					// to a RemoteViewsService through the specified intent.
					// This is how you populate the data.
					Intent svcIntent = new Intent(_c, PointWidgetRemoteViewsService.class);

					// Intent.filterEquals compares data, so a random data URI makes this adapter
					// intent differ from the previous update's. The second setData replaces the
					// first, and the widget id reaches the service through the extra below.
					svcIntent.setData(Uri.fromParts("content",
							String.valueOf(widgetId), null));
					svcIntent.setData(Uri.fromParts("random",
							String.valueOf(new Random().nextInt()), null));

					// Add the widget ID to the intent extras.
					svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							widgetId);
					// emptyView is shown whenever the adapter returns no rows.
					views.setEmptyView(R.id.lvTodo, R.id.emptyView);
					views.setRemoteAdapter(R.id.lvTodo, svcIntent);

					ListRecord listRecord = DateUtil.getListRecord(_c, widgetId);
					String listName = null;
					// A missing record or an empty name falls back to the short widget name
					// string.
					if (listRecord != null) {
						if (!listRecord.name.equals("")) {
							listName = listRecord.name;
						}
					}

					if (listName != null) {
						views.setTextViewText(R.id.tvListTitle, listName);

					} else {
						views.setTextViewText(R.id.tvListTitle,
								getString(R.string.point_widget_name_short));
					}
					
					// Template for list-row clicks: with setPendingIntentTemplate, each row's
					// fill-in intent supplies the per-row extras, so this intent carries none.
					Intent checkIntent = new Intent(context, PointWidgetActionReceiver.class);		
					PendingIntent checkPendingIntent = PendingIntent.getBroadcast(context, 0, checkIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					
					views.setPendingIntentTemplate(R.id.lvTodo, checkPendingIntent);


					// NEW_TASK is required to start an activity from a service context, and
					// CLEAR_TASK replaces any task already holding PointActivity.
					Intent dynamicClickIntent = new Intent(context,
							PointActivity.class);
					dynamicClickIntent.putExtra("id", widgetId);
					dynamicClickIntent.putExtra("mode", "open");

					dynamicClickIntent
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					// Extras do not count when PendingIntents are matched. The action, built from
					// mode, widget id and time, keeps each widget's request-code-1 intents from
					// collapsing into one carrying another widget's id or mode.
					dynamicClickIntent.setAction("open" + widgetId + "_" + System.currentTimeMillis());

					PendingIntent DynamicPendingClickIntent = PendingIntent
							.getActivity(context, 1, dynamicClickIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);

					// The title and the whole holder share the same open intent.
					views.setOnClickPendingIntent(R.id.tvListTitle,
							DynamicPendingClickIntent); 
												

					// Open the list when the widget is tapped
					views.setOnClickPendingIntent(R.id.holderLayout,
							DynamicPendingClickIntent);

					// Built like the open intent but in add mode. Its action starts with "add", so
					// it stays distinct from the open intent despite the shared request code 1.
					Intent addClickIntent = new Intent(context,
							PointActivity.class);
					
					addClickIntent.putExtra("id", widgetId);
					addClickIntent.putExtra("mode", "add");

					addClickIntent
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					addClickIntent.setAction("add" + widgetId + "_" + System.currentTimeMillis());

					PendingIntent addPendingClickIntent = PendingIntent
							.getActivity(context, 1, addClickIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);

					views.setOnClickPendingIntent(R.id.ivAddIcon,addPendingClickIntent);

					// Instruct the widget manager to update the widget
					appWidgetManager.updateAppWidget(widgetId, views);
				}
		}
	}
}
