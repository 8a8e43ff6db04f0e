/*
 * Redraws every placed DayWidget with today's date. update stores the context and the static
 * AppWidgetManager, then calls initPowerManager. It then does nothing unless the screen is on and
 * at least one widget exists. Otherwise it builds RemoteViews from one of two layouts and has
 * fillViews write the month, day, weekday, lunar or holiday text and the colours. It then attaches
 * a tap intent that opens AgeActivity and pushes the views to all instances at once.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class DayWidgetUpdater {
    public Context context;
    public PowerManager powerManager;
    /**
     * Static, so it is shared by every updater and replaced on each update call.
     */
    public static AppWidgetManager appWidgetManager;
    public boolean bVoiceClick = false;

    /**
     * Needs context to be set first, as update does. Resources are initialised on every call, but
     * the PowerManager is looked up only once and then reused.
     */
    public final void initPowerManager() {
        CalendarService.initResources(context);

        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
    }

    /**
     * line1 starts as the short month, line2 as the day number and line3 as the short weekday. The
     * branches below may replace them and decide which text view shows each one.
     */
    public final void fillViews(RemoteViews views) {
        Calendar cal = Calendar.getInstance();

        String line1 = CalendarService.monthFormat.format(cal.getTime());

        String line2 = cal.get(Calendar.DATE) + "";
        String line3 = CalendarService.weekdayFormat.format(cal.getTime());

        boolean bAddingLunar;
        boolean bHighlightDay;
        boolean bSpecialDay = false;
        boolean bHoliday = false;
        String currLunar;

        // Lunar mode needs both settings. Festival text wins, and the lunar date text is used only
        // when the festival text is empty.
        if (Settings.isChinese && Settings.lunarCal) {
            LunarDate date = new LunarDate(cal);
            String currLunarMonth = date.getLunarDateText();

            String currLunarYear = date.getFestivalText(
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));

            currLunar = currLunarYear;
            if (currLunar.equals("")) {
                currLunar = currLunarMonth;
            }

            boolean bFirstDay = false;
            boolean bFifteenthDay = false;
            bHighlightDay = false;
            // The first lunar day takes precedence over the fifteenth. When highlight1To15 is off,
            // both flags stay false, so the marker is hidden.
            if (Settings.highlight1To15) {
                if (CalendarUtils.isFirstLunarDay(currLunarMonth)) {
                    bFirstDay = true;
                    bHighlightDay = true;
                } else if (currLunarMonth.contains("十五")) {
                    bFifteenthDay = true;
                    bHighlightDay = true;
                }
            }

            if (bFirstDay) {
                views.setImageViewResource(R.id.ivMaker, R.drawable.ic_1_marker);
                views.setViewVisibility(R.id.ivMaker, View.VISIBLE);
            } else if (bFifteenthDay) {
                views.setImageViewResource(R.id.ivMaker, R.drawable.ic_15_marker);
                views.setViewVisibility(R.id.ivMaker, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.ivMaker, View.GONE);
            }
            bAddingLunar = true;
        } else {
            // Outside lunar mode the month line uses the full Chinese or long format, and the
            // lunar text is cleared.
            if (Settings.isChinese) {
                line1 = CalendarService.chineseMonthFormat.format(cal.getTime());
            } else {
                line1 = CalendarService.monthLongFormat.format(cal.getTime());
            }

            views.setViewVisibility(R.id.tvLunar, View.GONE);
            currLunar = "";
            bAddingLunar = false;
            bHighlightDay = false;
        }


        // a special day replaces the lunar text
        if (Settings.calendarType > 0 && LunarDate.festivalData != null) {
            // Arguments go in the order day, zero-based month, year. A hit sets bSpecialDay, which
            // skips weekday colouring. In non-lunar mode the holiday text is never displayed, but
            // it still affects the colour.
            TextHolder th = CalendarUtils.getHoliday(cal
                            .get(Calendar.DATE),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.YEAR));
            if (th != null) {
                currLunar = th.text;
                bHoliday = CalendarUtils.isHoliday(currLunar);
                bSpecialDay = true;
            }
        }
        if (bHighlightDay) {
            views.setTextViewText(R.id.tvDay, line2);
        } else {
            views.setTextViewText(R.id.tvDay, line2);
        }
        // In lunar mode, tvWeekdayLunar shows the lunar or holiday text and tvMonth combines month
        // and weekday. Dot style joins them with the dot string and falls back to the long weekday
        // format when getWeekdayName returns empty. Otherwise tvWeekdayLunar gets the short
        // weekday and tvMonth gets the month.
        if (bAddingLunar) {
            if (CalendarUtils.isDotStyle()) {
                String weekdayName = CalendarUtils.getWeekdayName(context, cal.get(Calendar.DAY_OF_WEEK));
                if (weekdayName.equals("")) {
                    weekdayName = CalendarService.weekdayLongFormat.format(cal.getTime());
                }
                line3 = line1 + " " + context.getString(R.string.dot) + " " + weekdayName;
            } else {
                line3 = line1 + "    " + CalendarService.weekdayLongFormat.format(cal.getTime());
            }

            views.setTextViewText(R.id.tvWeekdayLunar, currLunar);
            views.setTextViewText(R.id.tvMonth, line3);
        } else {
            views.setTextViewText(R.id.tvWeekdayLunar, line3);
            views.setTextViewText(R.id.tvMonth, line1);
        }

        int greenColor = Color.parseColor("#259b24");

        // Colour starts as the red from prefs. On ordinary days Sunday keeps it, Saturday uses the
        // primary colour and other days use green. A special day that is not a holiday stays red
        // even on a Tuesday, while a holiday falling on a Saturday turns green.
        int color = ColorUtil.getRedFromPrefs();
        int primaryColor = ColorUtil.getPrimaryColorFromPrefs();
        if (!bSpecialDay) {
            switch (cal.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    // Sunday keeps the default color
                    break;
                case Calendar.SATURDAY:
                    color = primaryColor;
                    break;
                default:
                    color = greenColor;
                    break;
            }
        }

        if (bHoliday) {
            color = Color.parseColor("#259b24");
        }

        views.setTextColor(R.id.tvWeekdayLunar, color);
        views.setTextColor(R.id.tvDay, color);
        views.setTextColor(R.id.tcDay, color);
        views.setTextColor(R.id.tvLunar, color);

        try {
            // Set by method name through RemoteViews. Any exception is only printed, and the text
            // colours set above still apply.
            views.setInt(R.id.tvMonth, "setBackgroundColor", color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * context must be assigned before initPowerManager, which reads it. Any exception in the whole
     * body is printed and swallowed, so the widget keeps its previous content.
     */
    public void update(AppWidgetManager _appWidgetManager, Context context, boolean bVoiceClick) {
        try {
            this.context = context;
            appWidgetManager = _appWidgetManager;

            initPowerManager();
            this.bVoiceClick = bVoiceClick;

        ComponentName management = new ComponentName(this.context,
                DayWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(management);

        // When the screen is off or no widget is placed, nothing is redrawn until a later call.
        if (powerManager.isScreenOn()
                && appWidgetIds.length > 0) {
            // The two branches differ only in the layout resource.
            if (CalendarUtils.useAutoSizeLayout()) {
                RemoteViews views = new RemoteViews(
                        this.context.getPackageName(),
                        R.layout.day_widget_auto_size_android8);

                fillViews(views);

                // Add a PendingIntent to open the age screen
                Intent intent1;

                intent1 = new Intent(this.context, AgeActivity.class);

                // Request code 0 with FLAG_UPDATE_CURRENT means each update reuses and refreshes
                // the same pending intent.
                PendingIntent pendingIntent = PendingIntentFactory.getImmutableActivity(this.context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.dayHolderLayout, pendingIntent);

                // Updating by ComponentName applies the same views to every instance.
                appWidgetManager.updateAppWidget(management, views);
            } else
            {
                RemoteViews views = new RemoteViews(
                        this.context.getPackageName(),
                        R.layout.day_widget);

                fillViews(views);

                // Add a PendingIntent to open the age screen
                Intent intent = new Intent(this.context, AgeActivity.class);

                PendingIntent pendingIntent = PendingIntentFactory.getImmutableActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.dayHolderLayout, pendingIntent);

                appWidgetManager.updateAppWidget(management, views);
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
