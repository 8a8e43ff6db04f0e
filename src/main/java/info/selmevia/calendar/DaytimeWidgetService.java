/*
 * Renders the daytime widget, a header of date, lunar and holiday lines above a list of today's
 * events supplied by DaytimeWidgetRemoteViewsService. onHandleWork reads a forceupdate extra. It
 * proceeds when the screen is on or forcing is requested, and the weekday and date formatters
 * exist. It then builds the views, lets fillDaytimeViews fill the header plus either an almanac
 * panel or a sun-and-moon panel, wires the click targets, pushes the views and tells the list its
 * data changed. fillDaytimeViews writes the two lunar lines in stages: the mode branch first, then
 * holiday text, then Japanese festival text, each able to overwrite or fill what came before.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class DaytimeWidgetService extends JobIntentService {
    /**
     * Static, so later service instances reuse the first manager; the other fields are per
     * instance.
     */
    private static AppWidgetManager appWidgetManager;
    private PowerManager powerManager;
    private Context context;
    /**
     * Lets an update run with the screen off. It is reassigned only from a non-null intent, so a
     * null intent leaves the value set by the previous job on this instance.
     */
    private boolean forceUpdate = false;

    static void enqueueDaytimeUpdate(Context context, Intent work) {
        enqueueWork(context, DaytimeWidgetService.class, 10007, work);
    }

    /**
     * The context parameter shadows the field of the same name; every string lookup here uses the
     * parameter.
     */
    private void fillDaytimeViews(RemoteViews rv, Context context) {
        Calendar calendar = Calendar.getInstance();

        // day weekday
        String dayOfWeekString = CalendarService.weekdayFormat.format(calendar.getTime());
        // date
        String monthString = CalendarService.dateFormat.format(calendar.getTime());
        // festival info
        String festivalLunarInfo = "";

        // lunarDateInfo mirrors the first lunar line and lunarDateInfo2 the second; the holiday
        // and Japanese steps below read both to decide where their text goes.
        String lunarDateInfo = "";
        String lunarDateInfo2 = "";

        // Almanac mode shows the do and don't panel and hides the sun panel; the other branch does
        // the reverse.
        if (CalendarUtil.showAlmanac()) {
            LunarCalendar lc = new LunarCalendar(calendar);
            String monthDay = lc.getMonthDay();
            lunarDateInfo2 = lc.getDateInfo(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE));

            // Here the first line is the localized lunar label plus the month-day, so it is never
            // empty, unlike the other branches.
            lunarDateInfo = context.getString(R.string.lunar_name) + " " + monthDay;

            rv.setTextViewText(R.id.tvDate, monthString);
            rv.setTextViewText(R.id.tvLunarDate, lunarDateInfo);
            rv.setTextViewText(R.id.tvLunarDate2, lunarDateInfo2);
            rv.setTextViewText(R.id.tvWeekday, dayOfWeekString);

            rv.setViewVisibility(R.id.candoLayout, View.VISIBLE);
            rv.setViewVisibility(R.id.sunLayout, View.GONE);

            // Truncates the Calendar to midnight before the almanac lookup; the year, month and
            // date fields read later for holidays and the Japanese line keep their values.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // A null day leaves the almanac text views with whatever the layout defines.
            AlmanacDay almanacDay = new AlmanacProvider().getDay(calendar);

            if (almanacDay != null) {
                // do or do not
                String canString = context.getString(R.string.cando) + ": ";
                String cannotString = context.getString(R.string.cannotdo) + ": ";

                boolean hasDo = !almanacDay.doText.equals("");
                boolean hasDont = !almanacDay.dontText.equals("");

                boolean yearBreak = almanacDay.yearBreak;
                boolean post4 = almanacDay.fourSplit;
                boolean pre4 = almanacDay.fourEnd;
                boolean upsoar = almanacDay.upsoar;

                boolean non_srd_jap = false;
                int lunarMonth = lc.getMonth();
                int lunarDay = lc.getDay();
                // Uses the lunar month and day from the LunarCalendar built before truncation;
                // both refer to the same date.
                non_srd_jap = TabooChecker.isTaboo(lunarMonth, lunarDay);

                // Overwrites these four fields in place with localized text before they are
                // formatted below.
                almanacDay.conflictDay = CalendarUtil.localize(context, almanacDay.conflictDay);
                almanacDay.conflictAnimal = CalendarUtil.localize(context, almanacDay.conflictAnimal);

                almanacDay.doText = CalendarUtil.localize(context, almanacDay.doText);
                almanacDay.dontText = CalendarUtil.localize(context, almanacDay.dontText);

                // good hours
                String goodTimesString = almanacDay.getGoodHours(context.getString(R.string.hour_unit));
                rv.setTextViewText(R.id.tvGoodHour, context.getString(R.string.good_hour) + ": " + goodTimesString);

                // conflict
                if (almanacDay.conflictIndex != -1) {
                    String conflictStringTmp = almanacDay.conflictDay + context.getString(R.string.conflict_day_postfix) + " " + context.getString(R.string.conflict_with) + " " + almanacDay.conflictAnimal + context.getString(R.string.conflict_animal_postfix);
                    rv.setTextViewText(R.id.tvAnimal, conflictStringTmp);
                }

                // The first true flag wins and shows a single warning in place of both lists,
                // checked in order: taboo, fourSplit, fourEnd, yearBreak, upsoar. Only when none
                // applies are the do and don't texts shown. When both texts are empty, neither
                // view's visibility is changed.
                if (non_srd_jap) {
                    rv.setTextViewText(R.id.tvCannotDo, context.getString(R.string.not_do_big_thing_yeung));
                    rv.setViewVisibility(R.id.tvCando, View.GONE);
                    rv.setViewVisibility(R.id.tvCannotDo, View.VISIBLE);
                } else if (post4) {
                    rv.setTextViewText(R.id.tvCannotDo, context.getString(R.string.not_do_big_thing_4split));
                    rv.setViewVisibility(R.id.tvCando, View.GONE);
                    rv.setViewVisibility(R.id.tvCannotDo, View.VISIBLE);
                } else if (pre4) {
                    rv.setTextViewText(R.id.tvCannotDo, context.getString(R.string.not_do_big_thing_4end));
                    rv.setViewVisibility(R.id.tvCando, View.GONE);
                    rv.setViewVisibility(R.id.tvCannotDo, View.VISIBLE);
                } else if (yearBreak) {
                    rv.setTextViewText(R.id.tvCannotDo, context.getString(R.string.not_do_big_thing_year_break));
                    rv.setViewVisibility(R.id.tvCando, View.GONE);
                    rv.setViewVisibility(R.id.tvCannotDo, View.VISIBLE);
                } else if (upsoar) {
                    rv.setTextViewText(R.id.tvCannotDo, context.getString(R.string.not_do_big_thing_upsor));
                    rv.setViewVisibility(R.id.tvCando, View.GONE);
                    rv.setViewVisibility(R.id.tvCannotDo, View.VISIBLE);
                } else if (hasDo && hasDont) {
                    rv.setTextViewText(R.id.tvCando, canString + almanacDay.doText);
                    rv.setTextViewText(R.id.tvCannotDo, cannotString + almanacDay.dontText);
                    rv.setViewVisibility(R.id.tvCando, View.VISIBLE);
                    rv.setViewVisibility(R.id.tvCannotDo, View.VISIBLE);
                } else if (hasDo) {
                    rv.setTextViewText(R.id.tvCando, canString + almanacDay.doText);
                    rv.setViewVisibility(R.id.tvCando, View.VISIBLE);
                    rv.setViewVisibility(R.id.tvCannotDo, View.GONE);
                } else if (hasDont) {
                    rv.setTextViewText(R.id.tvCannotDo, cannotString + almanacDay.dontText);
                    rv.setViewVisibility(R.id.tvCando, View.GONE);
                    rv.setViewVisibility(R.id.tvCannotDo, View.VISIBLE);
                }
            }

        } else {
            rv.setViewVisibility(R.id.sunLayout, View.VISIBLE);
            rv.setViewVisibility(R.id.candoLayout, View.GONE);

            rv.setTextViewText(R.id.tvDate, monthString);
            rv.setTextViewText(R.id.tvWeekday, dayOfWeekString);

            // Outside almanac mode tvLunarDate2 starts empty. Chinese and Japanese modes put the
            // lunar date info in the first line; the plain mode puts the year number there.
            if (AppSettings.chineseCalendar) {
                LunarCalendar lc = new LunarCalendar(calendar);
                lunarDateInfo = lc.getDateInfo(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE));

                rv.setTextViewText(R.id.tvLunarDate, lunarDateInfo);
                rv.setTextViewText(R.id.tvLunarDate2, "");
            } else if (AppSettings.japaneseCalendar) {
                LunarCalendar lc = new LunarCalendar(calendar);
                lunarDateInfo = lc.getDateInfo(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE));
                // Kept for the Japanese step further down, which places it in an empty lunar line.
                festivalLunarInfo = lc.getFestivalInfo();

                rv.setTextViewText(R.id.tvLunarDate, lunarDateInfo);
                rv.setTextViewText(R.id.tvLunarDate2, "");
            } else {
                lunarDateInfo = calendar.get(Calendar.YEAR)+"";

                rv.setTextViewText(R.id.tvLunarDate, lunarDateInfo);
                rv.setTextViewText(R.id.tvLunarDate2, "");
            }

            // sunrise, sunset
            SunTimes riseDT = CalendarUtil.getSunrise(context, "", calendar);
            SunTimes setDT = CalendarUtil.getSunset(context, "", calendar);
            // If either time is missing, both fields show the location-required message rather
            // than a partial result.
            if (riseDT != null && setDT != null) {
                String riseTime = CalendarService.timeFormat.format(riseDT.time.getTime());
                String setTime = CalendarService.timeFormat.format(setDT.time.getTime());
                rv.setTextViewText(R.id.tvSunrise, riseTime);
                rv.setTextViewText(R.id.tvSunset, setTime);
            } else {
                rv.setTextViewText(R.id.tvSunrise, context.getString(R.string.require_location_info));
                rv.setTextViewText(R.id.tvSunset, context.getString(R.string.require_location_info));
            }

            // moon phase
            String moonPhaseString = CalendarUtil.getMoonPhaseName(context, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
            // Calendar.MONTH is zero-based, so one is added: January arrives as 0 and is passed as
            // 1, matching the moon phase name call above.
            int moonResId = CalendarUtil.getMoonPhaseIcon(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
            rv.setImageViewResource(R.id.ivMoonPhase, moonResId);

            rv.setTextViewText(R.id.tvMoonphase, moonPhaseString);
        }

        EventInfo event = null;
        boolean hasEvent = false;
        boolean specialEvent = false;
        // Runs in every mode, after the lines above are set, so a holiday can override them.
        if (AppSettings.holidayMode > 0 && LunarCalendar.holidayTable != null) {
            int calDay = calendar.get(Calendar.DATE);
            int calMonth = calendar.get(Calendar.MONTH);
            int calYear = calendar.get(Calendar.YEAR);

            event = CalendarUtil.getHoliday(calDay, calMonth, calYear);
            if (event != null) {
                // A holiday name that differs from the first line goes into the second line. If it
                // equals the first line, the first line is rewritten and the second cleared, so
                // the name is not shown twice.
                if (!lunarDateInfo.equals(event.name)) {
                    lunarDateInfo2 = event.name;
                    rv.setTextViewText(R.id.tvLunarDate2, lunarDateInfo2);
                } else {
                    rv.setTextViewText(R.id.tvLunarDate, event.name);
                    rv.setTextViewText(R.id.tvLunarDate2, "");
                    lunarDateInfo2 = "";
                }

                specialEvent = CalendarUtil.isSpecialHoliday(event.name);
                hasEvent = true;
            }
        }

        // Japanese lunar info
        if (AppSettings.japaneseCalendar) {
            // show festival info in an empty lunar line
            if (lunarDateInfo.equals("")) {
                // Festival text fills the first empty lunar line; when both lines hold text it is
                // not shown, so a holiday placed in the second line above keeps the festival out.
                rv.setTextViewText(R.id.tvLunarDate, festivalLunarInfo);
            } else if (lunarDateInfo2.equals("")) {
                rv.setTextViewText(R.id.tvLunarDate2, festivalLunarInfo);
            }

            int day = calendar.get(Calendar.DATE);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            // A separate Calendar is built from the same day, month and year; its LunarCalendar
            // yields the Japanese day name and the lunar year.
            Calendar c2 = CalendarUtil.createCalendar(day, month, year);

            LunarCalendar lc2 = new LunarCalendar(c2);
            String jmoonday = lc2.getDayName();
            int jlunaryear = lc2.year;

            // The era is looked up by lunar year, and its name and era year feed the lunar text
            // assembled next.
            JapaneseEra eraJ = JapaneseEraProvider.getEra(context, jlunaryear);

            // info for Japanese Lunar Calendar
            String jlunar = context.getString(R.string.lunar_calendar_short) +" " + eraJ.name + eraJ.year + "年 " + jmoonday + "日 ";

            // name of day
            String namesOfDay = JapaneseNames.getDayNames(year, month, day);
            // The Japanese extra layout is shown only in this mode and hidden otherwise, so its
            // two texts are refreshed on every update that shows it.
            rv.setTextViewText(R.id.tvJapLunar, jlunar);
            rv.setTextViewText(R.id.tvJapName, namesOfDay);
            rv.setViewVisibility(R.id.japLunarExtraWidgetLayout, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.japLunarExtraWidgetLayout, View.GONE);
        }

        // set background
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int black = ColorUtil.getSundayColor();
        int red = ColorUtil.getSaturdayColor();
        // Sunday or any holiday uses getSundayColor, Saturday uses getSaturdayColor, and other
        // days use a color parsed from a fixed string. A special holiday then sets that same fixed
        // color.
        try {
            if (dayOfWeek == Calendar.SUNDAY || hasEvent) {
                rv.setInt(R.id.daytimeWidgetHeaderLayout, "setBackgroundColor", black);
            } else if (dayOfWeek == Calendar.SATURDAY) {
                rv.setInt(R.id.daytimeWidgetHeaderLayout, "setBackgroundColor", red);
            } else {
                int color = Color.parseColor("#aa000000");
                rv.setInt(R.id.daytimeWidgetHeaderLayout, "setBackgroundColor", color);
            }

            if (specialEvent) {
                int red2 = Color.parseColor("#aa000000");
                rv.setInt(R.id.daytimeWidgetHeaderLayout, "setBackgroundColor", red2);
            }
        } catch (Exception e) {
            // A failed setInt is only logged; the texts set above stay in place.
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        context = this;

        CalendarService.initResources(context);

        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(this);
        }
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }

        if (intent != null) {
            // A missing extra reads as false.
            forceUpdate = intent.getBooleanExtra("forceupdate", false);
        }

        // initialized
        if ((forceUpdate || powerManager.isScreenOn()) && CalendarService.weekdayFormat != null && CalendarService.dateFormat != null && context != null) {
            // Reached only when the screen is on or forceupdate was set, and only once the weekday
            // and date formatters exist, since fillDaytimeViews formats with both.
            ComponentName componentName = new ComponentName(context, DaytimeWidget.class);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);

            if (widgetIds.length > 0) {
                Context context = this;
                Intent intent_litv = new Intent(context, DaytimeWidgetRemoteViewsService.class);
                // Gives the adapter intent a data URI built from its own contents; Intent matching
                // compares data but ignores extras, so this keeps the adapter intent distinct.
                intent_litv.setData(Uri.parse(intent_litv.toUri(Intent.URI_INTENT_SCHEME)));

                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.daytime_widget);

                // The host shows emptyView whenever the list adapter returns no rows.
                rv.setEmptyView(R.id.lvCalToday, R.id.emptyView);

                rv.setRemoteAdapter(R.id.lvCalToday, intent_litv);

                // date and lunar calendar
                fillDaytimeViews(rv, context);

                // intent for click [START]
                Intent intentLaunch = new Intent(context, StartActivity.class);
                PendingIntent pendingIntentWidget = PendingIntent.getActivity(context, 0, intentLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
                // A tap on the holder outside the list opens StartActivity.
                rv.setOnClickPendingIntent(R.id.daytimeHolderLayout, pendingIntentWidget);
                // intent for click [END]

                // intent for ListView click
                Intent viewGEventIntent = new Intent(context, ViewGCalendarEventActivity.class);
                // Installed as a template on the list: the fill-in intent of each row from the
                // remote views service is merged into it when that row is tapped.
                PendingIntent viewGEventPendingIntent = PendingIntent.getActivity(context, 0, viewGEventIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                rv.setPendingIntentTemplate(R.id.lvCalToday, viewGEventPendingIntent);

                // The views are pushed before the notify below, so the data refresh reaches
                // widgets already bound to this adapter.
                appWidgetManager.updateAppWidget(componentName, rv);

                // notify list view changes
                AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(new ComponentName(context, DaytimeWidget.class));
                // Makes the host ask the list's remote views factory for fresh rows, so the event
                // list reloads together with the header.
                mAppWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.lvCalToday);
            }

        }
    }
}
