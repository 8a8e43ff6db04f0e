/*
 * Redraws all placed GoodhourWidget instances with one RemoteViews that shows twelve two-hour
 * periods of the day. updateWidget first puts every period in a base state, with a red dot on the
 * period that holds the current hour. It then adds a green dot and a "good" label to each period
 * named by the day almanac's lucky indices. The static colour fields are filled in on each call,
 * before the drawing passes read them. Nothing is drawn while the screen is off or when no widget
 * is placed.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;

public class GoodhourWidgetUpdater {

    private Context context;
    /**
     * Set from the argument on each call, or from AppWidgetManager.getInstance when that argument
     * is null.
     */
    private static AppWidgetManager appWidgetManager;
    private PowerManager powerManager;

    /**
     * Maps an hour of day to its period 1 to 12, where period 1 spans 23:00 to 00:59. For example,
     * hour 14 gives 8 (13:00 to 14:59). An hour outside 0 to 23 falls through to the default of 1.
     */
    private static int hourToSlot(int hour_) {
        int t_ = 1;

        if (hour_ == 23 || hour_ == 0) {//23:00 – 00:59
            t_ = 1;
        } else if (hour_ == 1 || hour_ == 2) {//01:00 – 02:59
            t_ = 2;
        } else if (hour_ == 3 || hour_ == 4) {//03:00 – 04:59
            t_ = 3;
        } else if (hour_ == 5 || hour_ == 6) {//05:00 – 06:59
            t_ = 4;
        } else if (hour_ == 7 || hour_ == 8) {//07:00 – 08:59
            t_ = 5;
        } else if (hour_ == 9 || hour_ == 10) {//09:00 – 10:59
            t_ = 6;
        } else if (hour_ == 11 || hour_ == 12) {//11:00 – 12:59
            t_ = 7;
        } else if (hour_ == 13 || hour_ == 14) {//13:00 – 14:59
            t_ = 8;
        } else if (hour_ == 15 || hour_ == 16) {//15:00 – 16:59
            t_ = 9;
        } else if (hour_ == 17 || hour_ == 18) {//17:00 – 18:59
            t_ = 10;
        } else if (hour_ == 19 || hour_ == 20) {//19:00 – 20:59
            t_ = 11;
        } else if (hour_ == 21 || hour_ == 22) {//21:00 – 22:59
            t_ = 12;
        }

        return t_;
    }

    /**
     * Looks up the dot view of a period by the resource name "tvTimeDot" plus its number.
     * Resources.getIdentifier returns 0 when no view has that name.
     */
    private static int getDotViewId(Context context, int slot) {
        return context.getResources().getIdentifier("tvTimeDot" + slot, "id", context.getPackageName());
    }

    /**
     * Sets the background through RemoteViews' setInt. The callers pass 0, which is a fully
     * transparent colour.
     */
    private static void setViewBackground(RemoteViews updateViews, int id, int color) {
        updateViews.setInt(id, "setBackgroundColor", color);
    }

    private static int slotCounter = 0;
    /**
     * Colour of the "good" label, assigned at the start of every updateWidget call.
     */
    private static int highlightColor = 0;
    private static int lastIndex = 0;
    /**
     * Colour of the blanked period labels in the first pass.
     */
    private static int dimTextColor = 0;
    private static int textColor = 0;

    /**
     * Looks up the small label view under a period by the resource name "tvST" plus its number,
     * which is 1 to 12.
     */
    private static int getTextViewId(Context context, int slot)
    {
        return context.getResources().getIdentifier("tvST" + slot, "id", context.getPackageName());
    }

    /**
     * Draws every placed GoodhourWidget. Any failure is printed and dropped, leaving the widget as
     * it was.
     */
    public void updateWidget(AppWidgetManager _appWidgetManager, Context context, boolean widgetUpdated) {
        try {
            this.context = context;
            appWidgetManager = _appWidgetManager;

            CalendarService.initResources(context);

            slotCounter = 0;
            highlightColor = Color.parseColor("#ffc107");
            lastIndex = 0;
            dimTextColor = Color.parseColor("#88e0e0e0");
            textColor = context.getResources().getColor((R.color.goodhour_widget_time_text_color));

            if (appWidgetManager==null) {
                appWidgetManager = AppWidgetManager.getInstance(context);
            }

            if (powerManager==null) {
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }
            Context context_ = context;
            ComponentName thisWidget = new ComponentName(context, GoodhourWidget.class);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // Both checks must pass, or the widgets keep whatever they last showed.
            if (powerManager.isScreenOn() && allWidgetIds.length > 0) {
                // Build the widget update for today
                RemoteViews updateViews = new RemoteViews(context_.getPackageName(), R.layout.goodhour_widget);

                // A tap opens the app through its entry gate.
                Intent intent = new Intent(context, AgeActivity.class);

                updateViews.setOnClickPendingIntent(R.id.holderLayout,
                        PendingIntentFactory.getImmutableActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                Calendar today = Calendar.getInstance();
                int hour = today.get(Calendar.HOUR_OF_DAY);

                int slot = hourToSlot(hour);
                int vYear = today.get(Calendar.YEAR);
                int vMonth = today.get(Calendar.MONTH); // 0-11
                int vDay = today.get(Calendar.DAY_OF_MONTH); // 1-31

                // Hour 23 already belongs to period 1, which runs on into the next day, so the
                // almanac is taken for tomorrow.
                if (hour == 23) {
                    today.add(Calendar.DAY_OF_MONTH, 1);
                    //+1 day
                }

                DayAlmanac df = new AlmanacCalculator().getAlmanacInfo(today);

                ArrayList<Integer> l_ = df.getLuckyIndices();

                // Becomes true once the current period is drawn, so that every later period's time
                // text turns white.
                boolean hasPlacedGreenNow = false;

                // The first pass gives each period its base look: a blank dimmed label, a hidden
                // dot, transparent backgrounds, and a bold white time with a red dot for the
                // current period only.
                for (int i = 0; i != 12; i++) {
                    int timeId = context_.getResources().getIdentifier("tvTime" + (i + 1), "id", context.getPackageName());
                    int stId = getTextViewId(context_, i + 1);
                    int dotId = getDotViewId(context_, i + 1);

                    String tx = "";
                    // Each label is the start hour of its period. For example, i = 0 gives "23"
                    // and i = 5 gives "09", two hours per step after the first.
                    if (i == 0)
                        tx = "23";
                    else if (i == 1)
                        tx = "01";
                    else if (i == 2)
                        tx = "03";
                    else if (i == 3)
                        tx = "05";
                    else if (i == 4)
                        tx = "07";
                    else if (i == 5)
                        tx = "09";
                    else if (i == 6)
                        tx = "11";
                    else if (i == 7)
                        tx = "13";
                    else if (i == 8)
                        tx = "15";
                    else if (i == 9)
                        tx = "17";
                    else if (i == 10)
                        tx = "19";
                    else if (i == 11)
                        tx = "21";

                    SpannableString cs2 = new SpannableString(tx);

                    updateViews.setTextViewText(stId, " ");
                    updateViews.setTextColor(stId, dimTextColor);

                    if (slot == (i + 1)) {
                        cs2.setSpan(new StyleSpan(Typeface.BOLD), 0, tx.length(), 0);

                        updateViews.setImageViewResource(dotId, R.drawable.reddot);
                        updateViews.setViewVisibility(dotId, View.VISIBLE);
                        updateViews.setTextColor(timeId, Color.WHITE);
                        hasPlacedGreenNow = true;
                    } else {
                        cs2.setSpan(new StyleSpan(Typeface.NORMAL), 0, tx.length(), 0);
                        updateViews.setViewVisibility(dotId, View.GONE);

                        // For example, at 14:00 the current period is 8. Periods 1 to 7 take
                        // textColor, and periods 8 to 12 are white.
                        if (!hasPlacedGreenNow) {
                            updateViews.setTextColor(timeId, textColor);
                        } else {
                            updateViews.setTextColor(timeId, Color.WHITE);
                        }
                    }
                    updateViews.setTextViewText(timeId,cs2);
                    setViewBackground(updateViews, timeId, 0);
                    setViewBackground(updateViews, stId, 0);
                }

                // Each lucky index is read as an hour and mapped with hourToSlot. When it lands on
                // the current period, the green dot replaces the red one.
                for (int i = 0; i != l_.size(); i++) {
                    int goodIndex = l_.get(i);

                    slot = hourToSlot(goodIndex);
                    int dotId = getDotViewId(context_, slot);

                    updateViews.setImageViewResource(dotId, R.drawable.greendot);
                    updateViews.setViewVisibility(dotId, View.VISIBLE);

                    int stId = getTextViewId(context_, slot);

                    // Gives the blank label from the first pass the localised "good" text in
                    // highlightColor.
                    updateViews.setTextViewText(stId, context_.getString(R.string.good));
                    setViewBackground(updateViews, stId, 0);

                    updateViews.setTextColor(stId, highlightColor);
                }

                // Updating by ComponentName applies the same views to every instance of the widget
                // at once.
                appWidgetManager.updateAppWidget(thisWidget, updateViews);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
