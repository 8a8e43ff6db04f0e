/*
 * Redraws this app's month-bar home screen widgets. The system reaches this through onUpdate, and
 * other code can call the static updateWidgets directly. updateWidgets asks AppWidgetManager which
 * widget ids belong to this provider and hands the drawing to MonthbarWidgetHelper only when at
 * least one exists. Any exception is printed and swallowed, so a failed refresh never reaches the
 * caller.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class MonthbarWidget extends AppWidgetProvider {


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The appWidgetIds passed in are not forwarded. The static path looks the ids up again and
        // always requests a batch update.
        updateWidgets(context, true);
    }

    /**
     * A null context returns at once, so callers need no null check of their own.
     */
    public static void updateWidgets(Context context, boolean pBatchUpdate)
    {
        if(context == null)
        {
            return;
        }
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetManager != null) {
                ComponentName thisAppWidget = new ComponentName(context.getPackageName(), MonthbarWidget.class.getName());
                int appWidgetIds[] = appWidgetManager.getAppWidgetIds(thisAppWidget);

                // With no placed widgets the array is empty, so no helper is created and nothing
                // is drawn.
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    MonthbarWidgetHelper monthWidgetHelper = new MonthbarWidgetHelper();
                    monthWidgetHelper.updateWidgets(appWidgetManager, context, pBatchUpdate);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
