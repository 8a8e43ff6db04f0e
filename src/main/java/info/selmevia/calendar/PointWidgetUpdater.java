/*
 * Redraws every app widget of the PointWidget provider. Each widget gets a list fed by
 * PointWidgetRemoteViewsService, a title, and tap targets that open PointActivity or send list
 * clicks to PointWidgetActionReceiver. updateWidgets is the entry point: it stores the context and
 * the static AppWidgetManager, starts the calendar service, and then calls refreshWidgetViews,
 * which reads both.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PointWidgetUpdater
{
    public Context context;
    /**
     * Static, so every instance shares it, and the latest updateWidgets call sets it for all of
     * them.
     */
    public static AppWidgetManager appWidgetManager;
    public PowerManager powerManager;
    public boolean updateRequested = false;

    public static final int REQUEST_CODE_TEMPLATE = 0;
    public static final int REQUEST_CODE_CLICK = 1;
    
    /**
     * Counts parsed points that neither have an alarm nor sit at position 100; for example, five
     * points with two alarmed and one at 100 give 2. A null DayInfo or an empty weekday gives 0.
     */
    public final int countActiveItems(DayInfo dayInfo)
    {
        int ret = 0;
        if (dayInfo != null)
        {
            ArrayList<ItemState> items = new ArrayList<>();
            
            String weekday = dayInfo.weekday;
            if (!weekday.equals(""))
            {
                items = CalendarUtils.stringToPoints(weekday);
                
                ret = items.size();

                for(int i=0;i!=items.size();++i)
                {
                    ItemState item = items.get(i);
                    if(item.hasAlarm || item.position == 100)
                    {
                        ret--;
                    }
                }

                if(ret<0) ret = 0;
            }
        }
        return ret;
    }

    public final void initServices()
    {
        CalendarService.startCalendarService(context);
        // The PowerManager is fetched once and kept for later calls.
        if(powerManager == null) powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    }

    public void updateWidgets(AppWidgetManager appWidgetManager, Context context, boolean onEnabled) {

        // With a null context or manager the call does nothing, and the earlier state stays as it
        // was.
        if(context != null && appWidgetManager != null)
        {
            this.context = context;
            PointWidgetUpdater.appWidgetManager = appWidgetManager;
            initServices();
            updateRequested = onEnabled;
            refreshWidgetViews(this.context);
        }
    }

    public final RemoteViews buildRemoteViews(Context context,int widgetId )
    {
        Intent intent = new Intent(context, PointWidgetRemoteViewsService.class);
        
        intent.setData(Uri.fromParts("content", String.valueOf(widgetId), null));
        
        Random r = new Random();
        int randomNumber = r.nextInt();
        
        // This URI replaces the one set above. Its random number makes each adapter intent differ
        // under Intent.filterEquals, so the system binds a fresh list factory instead of reusing a
        // cached one.
        intent.setData(Uri.fromParts("random", String.valueOf(randomNumber), null));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.point_widget);
        view.setEmptyView(R.id.lvTodo, R.id.emptyView);
        view.setRemoteAdapter(R.id.lvTodo,intent);
        return view ;
    }

    public final void refreshWidgetViews(Context context)
    {
        // Must run after updateWidgets, which sets this.context and the static manager that the
        // next line reads.
        ComponentName provider = new ComponentName(this.context,PointWidget.class);
        int[] ids = appWidgetManager.getAppWidgetIds(provider);
        int len = ids.length;
        if(len > 0)
        {
            for (int i = 0; i != len; ++i)
            {
                int widgetId = ids[i];
                RemoteViews remoteViews = buildRemoteViews(this.context,widgetId);
                // The day info and the fallback title use the context argument, while the provider
                // and the intents use the stored context.
                DayInfo dayInfo = CalendarUtils.getDayInfo(context, widgetId);
                if(dayInfo != null && !dayInfo.lunarDate.equals(""))
                {
                    remoteViews.setTextViewText(R.id.tvListTitle, dayInfo.lunarDate);
                }
                else
                {
                    remoteViews.setTextViewText(R.id.tvListTitle, context.getString(R.string.point_widget_name_short));
                }

                Intent remoteIntent = new Intent(this.context, PointWidgetActionReceiver.class);
                // The template is mutable so that each list row's fill-in intent can be merged
                // into it before the broadcast is sent.
                remoteViews.setPendingIntentTemplate(R.id.lvTodo, PendingIntentFactory.getMutableBroadcast(this.context, REQUEST_CODE_TEMPLATE, remoteIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                // click on the widget
                Intent clickIntent2 = new Intent(this.context, PointActivity.class);
                clickIntent2.putExtra("id", widgetId);
                clickIntent2.putExtra("mode", "open");
                // NEW_TASK is needed to start an activity from outside an activity context, and
                // CLEAR_TASK removes the task's earlier activities first.
                clickIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // PendingIntents are not told apart by extras. The action holds the time, the mode
                // and the widget id, so "open" and "add" and each widget get PendingIntents of their own.
                clickIntent2.setAction(System.currentTimeMillis() + "-open-" + widgetId);

                // The title and the rest of the layout share one intent, so tapping either opens
                // PointActivity in open mode for this widget.
                remoteViews.setOnClickPendingIntent(R.id.tvListTitle, PendingIntentFactory.getImmutableActivity(this.context, REQUEST_CODE_CLICK, clickIntent2, PendingIntent.FLAG_UPDATE_CURRENT));
                remoteViews.setOnClickPendingIntent(R.id.holderLayout, PendingIntentFactory.getImmutableActivity(this.context, REQUEST_CODE_CLICK, clickIntent2, PendingIntent.FLAG_UPDATE_CURRENT));

                Intent that = new Intent(this.context, PointActivity.class);
                that.putExtra("id", widgetId);
                that.putExtra("mode", "add");
                that.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                that.setAction(System.currentTimeMillis() + "-add-" + widgetId);

                remoteViews.setOnClickPendingIntent(R.id.ivAddIcon, PendingIntentFactory.getImmutableActivity(this.context, REQUEST_CODE_CLICK, that, PendingIntent.FLAG_UPDATE_CURRENT));
                
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }// for
        }
    }// refreshWidgetViews
}
