/*
 * Reports whether any of the app's home-screen widgets is placed by asking AppWidgetManager for
 * the ids of each widget provider class in turn. The manager is cached in a static field on first
 * use and shared by later calls.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

public class WidgetPresenceChecker {
    public static AppWidgetManager appWidgetManager;
    public static PowerManager powerManager;

    public static boolean hasAnyWidget(Context mContext) {
        // Stops at the first class with at least one placed widget. An exception anywhere in the
        // check makes the method answer true, as if a widget were placed.
        try {
            List<Class> widgetClasses = new ArrayList<>();
            widgetClasses.add(DayWidget.class);
            widgetClasses.add(WeekWidget.class);
            widgetClasses.add(Week2Widget.class);
            widgetClasses.add(MonthWidget.class);
            widgetClasses.add(DaytimeWidget.class);
            widgetClasses.add(PointWidget.class);
            widgetClasses.add(StickynoteWidget.class);
            widgetClasses.add(MinimonthWidget.class);
            widgetClasses.add(MonthbarWidget.class);
            widgetClasses.add(DigitalclockWidget.class);
            widgetClasses.add(LuckyWidget.class);
            widgetClasses.add(CounterWidget.class);
            widgetClasses.add(GoodhourWidget.class);
            widgetClasses.add(WorldclockWidget.class);
            widgetClasses.add(ClockdayWidget.class);

            for (int i = 0; i != widgetClasses.size(); i++) {
                Class widgetClass = widgetClasses.get(i);
                int widgetCount = countWidgetsFor(mContext, widgetClass);
                if (widgetCount > 0) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();

            return true;
        }
    }

   /**
    * Returns the number of placed widgets for the class. It returns 0 for a null Context, when
    * none are placed, or on a failure, which is printed.
    */
   public static int countWidgetsFor(Context c, Class widgetClass) {
      if (c != null) {
         try {
            if (appWidgetManager == null) {
               appWidgetManager = AppWidgetManager.getInstance(c);
            }
            ComponentName mWidget = new ComponentName(c, widgetClass);
            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(mWidget);
            if (appWidgetIds.length > 0) {
               return appWidgetIds.length;
            }
         } catch (Exception er) {
            er.printStackTrace();
         }
      }

      return 0;
   }
}
