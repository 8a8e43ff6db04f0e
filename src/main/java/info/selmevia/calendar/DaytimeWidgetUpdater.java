/*
 * Refreshes every placed DaytimeWidget with today's date panel. updateWidgets stores the context
 * and manager, lets initServices set up CalendarService and a cached PowerManager, and then stops
 * early if the screen is off on an unforced update or if the date formats are missing. It builds
 * one RemoteViews whose event list is backed by DaytimeWidgetRemoteViewsService, and fillViews
 * writes the date rows into it. With the almanac on, fillViews hands off to bindDayFortune;
 * otherwise it writes sunrise, sunset and moon phase. The same views, with click intents attached,
 * go to all instances at once, and the list is then told to reload.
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
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

// Helper class for updating the Daytime app widget.
public class DaytimeWidgetUpdater
{

    /**
     * Context from the latest updateWidgets call. initServices and fillViews read it, so it must
     * be set before either runs.
     */
    public Context context;
    public boolean forceUpdate = false;
    /**
     * Static, so the assignment in updateWidgets replaces the manager for every instance of this
     * class, not just this one.
     */
    public static AppWidgetManager appWidgetManager;
    /**
     * Fetched on first need by initServices and reused on later calls.
     */
    public PowerManager powerManager;


    /**
     * Passes the stored context to CalendarService.initialize, then fetches the PowerManager only
     * when none is cached yet. context must already be set, since getSystemService is called on it
     * in that case.
     */
    public final void initServices()
    {
        CalendarService.initialize(context);

        PowerManager powerManager = this.powerManager;
        if (powerManager == null)
        {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.powerManager = powerManager;
        }
    }

    /**
     * Pushes one RemoteViews to every instance. It returns without a change when either argument
     * is null, when the screen is off and forceUpdate is false, or when CalendarService has no
     * weekday or date format.
     */
    public void updateWidgets(AppWidgetManager appWidgetManager, Context context, boolean forceUpdate)
    {
        if (context == null || appWidgetManager == null)
        {
            return;
        }

        this.context = context;
        this.appWidgetManager = appWidgetManager;

        // Must come before the screen check below, which calls isScreenOn on the PowerManager this
        // sets up.
        initServices();

        this.forceUpdate = forceUpdate;

        // Only unforced updates are dropped while the screen is off; forceUpdate=true skips this
        // single check and none of the others.
        if(forceUpdate==false)
        {
            if (powerManager.isScreenOn()==false)
            {
                return;
            }
        }

        // fillViews formats with both weekdayFormat and dateFormat, so the update stops here if
        // either is null.
        if(CalendarService.weekdayFormat==null)
        {
            return;
        }

        if(CalendarService.dateFormat==null)
        {
            return;
        }

        if(this.context==null)
        {
            return;
        }

        ComponentName thisWidget = new ComponentName(this.context, DaytimeWidget.class);

        // An empty array means no instance is placed, and then nothing is built or sent.
        int appWidgetIds[] = appWidgetManager.getAppWidgetIds(thisWidget);

        if(appWidgetIds.length > 0)
        {
            // One RemoteViews goes to all instances through the ComponentName form of
            // updateAppWidget, so every instance shows identical content.
            RemoteViews rv = buildRemoteViews(this.context);
            fillViews(rv,this.context);

            // Create an Intent to launch AgeActivity
            Intent intent = new Intent(this.context, AgeActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT, so repeated updates reuse and refresh the
            // same PendingIntent instead of stacking new ones.
            PendingIntent pendingIntent = PendingIntentFactory.getImmutableActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Attach an on-click listener to the widget layout
            rv.setOnClickPendingIntent(R.id.daytimeHolderLayout, pendingIntent);

            // Create a click template for the event list items
            Intent clickIntent = new Intent(this.context, ViewGCalendarEventActivity.class);

            // Obtained through getMutableActivity, unlike the layout click intent. A collection
            // template is merged with each row's fill-in intent, and that merge needs a mutable
            // PendingIntent.
            PendingIntent clickPI = PendingIntentFactory.getMutableActivity(this.context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            rv.setPendingIntentTemplate(R.id.lvCalToday, clickPI);

            // Instruct the appWidgetManager to update widget
            appWidgetManager.updateAppWidget(thisWidget, rv);

            // Makes the list's RemoteViewsFactory reload its data for every instance id, so the
            // event rows refresh along with the header text.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(this.context, DaytimeWidget.class)), R.id.lvCalToday);
        }
    }

    /**
     * Fills the almanac rows for one day: good hours, the conflict line, and the can-do and
     * cannot-do texts or a single special-day warning. It truncates the given Calendar in place.
     * Nothing is written when getAlmanacInfo returns null, and then the rows keep their layout
     * defaults.
     */
    public final void bindDayFortune(RemoteViews rv, Calendar calendar, LunarDate lunarDate, Context context)
    {
        // Zeroes only the time of day, which changes the caller's Calendar too. The date fields
        // stay the same, so fillViews still reads the same day after this call.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        AlmanacCalculator almanacCalculator = new AlmanacCalculator();
        DayAlmanac dayAlmanac = almanacCalculator.getAlmanacInfo(calendar);

        if (dayAlmanac != null)
        {
            String cando = context.getString(R.string.cando)+": ";
            String cannotDo = context.getString(R.string.cannotdo)+": ";

            boolean haveCando = true, haveCannotdo = true;

            // Whether a list is empty is decided on the raw strings, before localizeText rewrites
            // them below.
            if(dayAlmanac.canDo.equals(""))
            {
                haveCando = false;
            }

            if(dayAlmanac.cannotDo.equals(""))
            {
                haveCannotdo = false;
            }

            boolean isYearBreakDay = dayAlmanac.yearBreak;
            boolean is4Split = dayAlmanac.fourSplit;
            boolean is4End = dayAlmanac.fourEnd;
            boolean isUpsorDay = dayAlmanac.upsor;
            // isFixedDate gets the lunar month and day from lunarDate, not the Gregorian ones.
            boolean isYeung = com.google.code.yadview.FestivalDates.isFixedDate(lunarDate.getLunarMonth(), lunarDate.getLunarDay());

            // Localizes in place, overwriting the DayAlmanac fields with display text.
            dayAlmanac.conflictDay = CalendarUtils.localizeText(context,dayAlmanac.conflictDay);
            dayAlmanac.conflictAnimal = CalendarUtils.localizeText(context,dayAlmanac.conflictAnimal);

            dayAlmanac.canDo = CalendarUtils.localizeText(context,dayAlmanac.canDo);
            dayAlmanac.cannotDo = CalendarUtils.localizeText(context,dayAlmanac.cannotDo);

            String tvGoodHour = dayAlmanac.getGoodHours(context.getString(R.string.hour_unit));
            rv.setTextViewText(R.id.tvGoodHour, context.getString(R.string.good_hour)+": "+tvGoodHour);

            // -1 means there is no conflict entry. tvAnimal then keeps its layout text, because rv
            // is freshly inflated on each update.
            if(dayAlmanac.conflictIndex!=-1)
            {
                String content = dayAlmanac.conflictDay+context.getString(R.string.conflict_day_postfix)+" "+context.getString(R.string.conflict_with)+" "+dayAlmanac.conflictAnimal+context.getString(R.string.conflict_animal_postfix);

                rv.setTextViewText(R.id.tvAnimal, content);
            }

            // Special days are checked in a fixed priority: fixed lunar date, fourSplit, fourEnd,
            // yearBreak, then upsor. The first match shows only its warning in tvCannotDo and
            // hides tvCando, whatever the lists contain.
            if (isYeung)
            {
                rv.setTextViewText(R.id.tvCannotDo, context.getString(R.string.not_do_big_thing_yeung));
                rv.setViewVisibility(R.id.tvCando, View.GONE);
                rv.setViewVisibility(R.id.tvCannotDo, View.VISIBLE);
            }
            else if (is4Split)
            {
                rv.setTextViewText(R.id.tvCannotDo, context.getString(R.string.not_do_big_thing_4split));
                rv.setViewVisibility(R.id.tvCando, View.GONE);
                rv.setViewVisibility(R.id.tvCannotDo, View.VISIBLE);
            }
            else if (is4End)
            {
                rv.setTextViewText(R.id.tvCannotDo, context.getString(R.string.not_do_big_thing_4end));
                rv.setViewVisibility(R.id.tvCando, View.GONE);
                rv.setViewVisibility(R.id.tvCannotDo, View.VISIBLE);
            }
            else if (isYearBreakDay)
            {
                rv.setTextViewText(R.id.tvCannotDo, context.getString(R.string.not_do_big_thing_year_break));
                rv.setViewVisibility(R.id.tvCando, View.GONE);
                rv.setViewVisibility(R.id.tvCannotDo, View.VISIBLE);
            }
            else if (isUpsorDay)
            {
                rv.setTextViewText(R.id.tvCannotDo, context.getString(R.string.not_do_big_thing_upsor));
                rv.setViewVisibility(R.id.tvCando, View.GONE);
                rv.setViewVisibility(R.id.tvCannotDo, View.VISIBLE);
            }
            else
            {
                // If both lists are empty, none of these branches runs, so both views keep their
                // layout text and visibility.
                if (haveCando && haveCannotdo)
                {
                    rv.setTextViewText(R.id.tvCando, cando + dayAlmanac.canDo);
                    rv.setTextViewText(R.id.tvCannotDo, cannotDo + dayAlmanac.cannotDo);

                    rv.setViewVisibility(R.id.tvCando, View.VISIBLE);
                    rv.setViewVisibility(R.id.tvCannotDo, View.VISIBLE);
                }
                else if(haveCando)
                {
                    rv.setTextViewText(R.id.tvCando, cando + dayAlmanac.canDo);
                    rv.setViewVisibility(R.id.tvCando, View.VISIBLE);
                    rv.setViewVisibility(R.id.tvCannotDo, View.GONE);
                }
                else if(haveCannotdo)
                {
                    rv.setTextViewText(R.id.tvCannotDo, cannotDo + dayAlmanac.cannotDo);
                    rv.setViewVisibility(R.id.tvCando, View.GONE);
                    rv.setViewVisibility(R.id.tvCannotDo, View.VISIBLE);
                }
            }
        }
    }

    /**
     * Inflates daytime_widget and binds lvCalToday to DaytimeWidgetRemoteViewsService, with
     * emptyView shown while the list has no rows. The caller still has to attach click intents and
     * send the result.
     */
    public final RemoteViews buildRemoteViews(Context context)
    {
        // Here we setup the intent which points to the DaytimeWidgetRemoteViewsService which will
        // provide the views for this collection.
        Intent intent = new Intent(context, DaytimeWidgetRemoteViewsService.class);
        // When intents are compared, the extras are ignored, so we need to embed the extras
        // into the data so that the extras will not be ignored.

        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.daytime_widget);

        rv.setEmptyView(R.id.lvCalToday, R.id.emptyView);
        rv.setRemoteAdapter(R.id.lvCalToday, intent);

        // The empty view is displayed when the collection has no items.
        // It should be in the same layout used to instantiate the RemoteViews
        // object above.

        return rv;
    }

    public final void placeholder(Context context)
    {
    }

    /**
     * Writes today's values, taken from a fresh Calendar.getInstance(), into rv. The almanac
     * branch shows lunar text and the fortune layout; the other branch shows a lunar or year
     * label, sun times and moon phase. A holiday name may then overwrite a lunar row, the Japanese
     * lunar block is shown or hidden, and the header is coloured. It requires non-null
     * weekdayFormat and dateFormat, and the sun branch also uses timeFormat.
     */
    public final void fillViews(RemoteViews rv, Context context)
    {
        final Calendar calendar = Calendar.getInstance();

        String sDayWeek = CalendarService.weekdayFormat.format(calendar.getTime());
        String sDate = CalendarService.dateFormat.format(calendar.getTime());

        int year = calendar.get(Calendar.YEAR);
        // Zero-based month, so January is 0. The moon-phase calls add 1; getLunarDateText,
        // getHoliday and toCalendar receive it unchanged.
        int monthOfYear = (calendar.get(Calendar.MONTH));
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // lunarDateText and lunarDateText2 record what the two lunar rows show, so the holiday and
        // japLunar steps below can tell which row is still free.
        String lunarDateText = "";
        String lunarDate2 = "";

        String lunarDateText2 = "";

        boolean isHoliday = false;

        if(CalendarUtils.showAlmanac(context))
        {
            LunarDate lunarDate = new LunarDate(calendar);

            String sLunarName = lunarDate.getLunarName();

            lunarDateText2 =  lunarDate.getLunarDateText(year,monthOfYear,dayOfMonth);

            lunarDateText = context.getString(R.string.lunar_name)+" "+sLunarName;
            rv.setTextViewText(R.id.tvDate, sDate);
            rv.setTextViewText(R.id.tvLunarDate, lunarDateText);
            rv.setTextViewText(R.id.tvLunarDate2, lunarDateText2);
            
            rv.setTextViewText(R.id.tvWeekday, sDayWeek);

            // Almanac mode shows candoLayout and hides sunLayout; the else branch does the
            // reverse, so only one of the two is ever visible.
            rv.setViewVisibility(R.id.candoLayout, View.VISIBLE);
            rv.setViewVisibility(R.id.sunLayout, View.GONE);

            bindDayFortune(rv, calendar, lunarDate, context);
        }
        else
        {
            rv.setViewVisibility(R.id.sunLayout, View.VISIBLE);
            rv.setViewVisibility(R.id.candoLayout, View.GONE);

            rv.setTextViewText(R.id.tvDate, sDate);
            rv.setTextViewText(R.id.tvWeekday, sDayWeek);

            // lunarCal wins over japLunar. With neither set, the top lunar row shows only the
            // Gregorian year number.
            if(Settings.lunarCal)
            {
                LunarDate lunarDate = new LunarDate(calendar);
                lunarDateText =  lunarDate.getLunarDateText(year,monthOfYear,dayOfMonth);
                rv.setTextViewText(R.id.tvLunarDate, lunarDateText);
                rv.setTextViewText(R.id.tvLunarDate2, "");
            }
            else if(Settings.japLunar)
            {
                LunarDate lunarDate = new LunarDate(calendar);
                lunarDateText =  lunarDate.getLunarDateText(year,monthOfYear,dayOfMonth);
                // The extra text is held in lunarDate2 and placed in the japLunar block below,
                // after the holiday step has had a chance to claim a row.
                lunarDate2 = lunarDate.getExtraText();
                rv.setTextViewText(R.id.tvLunarDate, lunarDateText);
                rv.setTextViewText(R.id.tvLunarDate2, "");
            }
            else
            {
                lunarDateText = String.valueOf(calendar.get(Calendar.YEAR));
                rv.setTextViewText(R.id.tvLunarDate, lunarDateText);
                rv.setTextViewText(R.id.tvLunarDate2, "");
            }

            DateEntry2 sunriseInfo = CalendarUtils.getSunriseEntry(context, "", calendar);
            DateEntry2 sunsetInfo = CalendarUtils.getSunsetEntry(context, "", calendar);

            // If either sun entry is null, both rows show the require_location_info string instead
            // of a time.
            if(sunriseInfo!=null && sunsetInfo!=null)
            {
                rv.setTextViewText(R.id.tvSunrise, CalendarService.timeFormat.format(sunriseInfo.date.getTime()));
                rv.setTextViewText(R.id.tvSunset, CalendarService.timeFormat.format(sunsetInfo.date.getTime()));
            }
            else
            {
                rv.setTextViewText(R.id.tvSunrise, context.getString(R.string.require_location_info));
                rv.setTextViewText(R.id.tvSunset, context.getString(R.string.require_location_info));
            }

            // set moon phase text

            String moonPhase = CalendarUtils.getMoonPhaseName(context, year, monthOfYear+1, dayOfMonth);
            // Both moon-phase calls take a one-based month, hence monthOfYear+1.
            int moonPhaseImgResId = CalendarUtils.getMoonPhaseIcon(context, year, monthOfYear+1, dayOfMonth);
            rv.setImageViewResource(R.id.ivMoonPhase, moonPhaseImgResId);
            rv.setTextViewText(R.id.tvMoonphase, moonPhase);

        }

        // set holiday
        int type = 0;
        // Holidays are looked up only when calendarType is positive and LunarDate.holidayMap has
        // been loaded.
        if(Settings.calendarType>0 && LunarDate.holidayMap!=null)
        {
            TextHolder textHolder = CalendarUtils.getHoliday(dayOfMonth, monthOfYear, year);

            if (textHolder != null)
            {
                type = 1;

                // A holiday name that differs from the top row goes to the second row. One equal
                // to it is written to the top row and the second row is cleared, so the name is
                // not shown twice.
                if (lunarDateText.equals(textHolder.text) == false)
                {
                    rv.setTextViewText(R.id.tvLunarDate2, textHolder.text);
                    lunarDateText2 = textHolder.text;
                } else
                {
                    rv.setTextViewText(R.id.tvLunarDate, textHolder.text);
                    rv.setTextViewText(R.id.tvLunarDate2, "");
                    lunarDateText2 = "";
                }

                // type=1 marks any holiday for the red header. isHoliday, set from isMinorHoliday,
                // later forces the neutral header instead.
                isHoliday = CalendarUtils.isMinorHoliday(textHolder.text);
            }
        }

        // lunarDate2 fills the first free lunar row: the top row if lunarDateText is empty, else
        // the second row if nothing claimed it. Only the non-almanac japLunar path assigns
        // lunarDate2; in other cases it writes an empty string.
        if(Settings.japLunar)
        {
            if (lunarDateText.equals(""))
            {
                rv.setTextViewText(R.id.tvLunarDate, lunarDate2);
            } else if (lunarDateText2.equals(""))
            {
                rv.setTextViewText(R.id.tvLunarDate2, lunarDate2);
            }

            int mDay = calendar.get(Calendar.DAY_OF_MONTH);
            int mMonth = calendar.get(Calendar.MONTH);
            int mYear = calendar.get(Calendar.YEAR);

            // toCalendar takes day, month and year in that order, with the zero-based month.
            Calendar lunarCalendar = CalendarUtils.toCalendar(mDay, mMonth, mYear);
            LunarDate lunarDate = new LunarDate(lunarCalendar);

            String day = lunarDate.getDayName();
            GanZhiYear gan = GanZhiUtils.getYearInfo(context, lunarDate.lunarYear);
            // The year label is the lunar year's stem and branch followed by fixed suffix
            // characters; the day name gets its own suffix on the next line.
            String nayYear = gan.stem + gan.branch + "\u5e74 ";

            String lunar = context.getString(R.string.lunar_calendar_short) + " " + nayYear + day + "\u65e5 ";
            rv.setTextViewText(R.id.tvJapLunar, lunar);

            // formatLunarMonthDay is given the one-based Gregorian month and day here, not lunar
            // values.
            String sDateWithDayName = LunarDateFormatter.formatLunarMonthDay(mMonth + 1, mDay);
            rv.setTextViewText(R.id.tvJapName, sDateWithDayName);

            rv.setViewVisibility(R.id.japLunarExtraWidgetLayout, View.VISIBLE);
        }
        else
        {
            rv.setViewVisibility(R.id.japLunarExtraWidgetLayout, View.GONE);
        }

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        int colorSunday = ColorUtil.getRedFromPrefs();
        int colorSaturday = ColorUtil.getPrimaryColorFromPrefs();

        // Header colour: Sunday or any holiday uses the red preference, Saturday the primary
        // colour, and other days semi-transparent black. Any exception from these calls is
        // printed, and the header then keeps the colour it had when the exception was thrown.
        try
        {
            // set date text color
            if (dayOfWeek == Calendar.SUNDAY || type == 1)
            {
                rv.setInt(R.id.daytimeWidgetHeaderLayout, "setBackgroundColor", colorSunday);
            }
            else if (dayOfWeek == Calendar.SATURDAY)
            {
                rv.setInt(R.id.daytimeWidgetHeaderLayout, "setBackgroundColor", colorSaturday);

            }
            else
            {
                rv.setInt(R.id.daytimeWidgetHeaderLayout, "setBackgroundColor", Color.parseColor("#aa000000"));
            }

            // Runs after the weekday choice, so a minor holiday resets even a Sunday or holiday
            // header to the neutral colour.
            if (isHoliday)
            {
                rv.setInt(R.id.daytimeWidgetHeaderLayout, "setBackgroundColor", Color.parseColor("#aa000000"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
