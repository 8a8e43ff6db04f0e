/*
 * Builds and pushes the mini-month home-screen widget from a background job. onHandleWork sets the
 * selected date to today, reloads holidays when the shown year changes, and reads theme colors. If
 * the screen is on and at least one widget is placed, it calls refreshWidget. That method lays out
 * a grid of DayCell objects in row-major order: leading days of the previous month, every day of
 * the shown month, then trailing days that complete the last week. It records each cell's grid
 * index in dayIndexMap, queries events for the grid's date range, and redraws only when the date
 * string changed or needsRefresh finds a difference. Redrawing runs assignEventsToDays and then
 * updateWidgetViews. Static fields such as monthOffset, forceRefresh, previousEvents and lastTitle
 * keep their values between work items within the process.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

/**
 * Each enqueued intent is handled by onHandleWork on a background thread. Instance fields that
 * hold grid state are rebuilt on every refresh, while the static fields below carry state from one
 * refresh to the next.
 */
public class MinimonthWidgetService extends JobIntentService {

    /**
     * Set to the service itself at the start of onHandleWork; refreshWidget, assignEventsToDays
     * and updateWidgetViews all read it, so it must be assigned before any of them runs.
     */
    private Context context;
    /**
     * Obtained once and then reused by every later work item in the same process.
     */
    private static AppWidgetManager appWidgetManager;

    /**
     * Grid cells in display order, seven per row; the position of a cell in this list is the value
     * dayIndexMap stores for its date.
     */
    private ArrayList<DayCell> dayCells;
    private Calendar calendar;
    // Previous events for change detection
    private static ArrayList<CalendarEvent> previousEvents;
    
    /**
     * Formatted current date from the last redraw; when the day changes, the string differs and
     * forces a redraw even if the event list is unchanged.
     */
    private static String lastTitle = "";
    /**
     * Filled from the theme in onHandleWork and used for events that report a default color.
     */
    private static int defaultEventColor;
    private static int todayBackgroundColor;

    /**
     * Maps DateUtil.dateKey(day, 1-based month, year) to the zero-based index of that date's cell
     * in dayCells; cleared at the start of every refreshWidget.
     */
    private Hashtable<String, Integer> dayIndexMap = new Hashtable<String, Integer>();
    private int randomSeed;
    /**
     * First and last cell dates of the grid, used as the bounds of the event query.
     */
    private Calendar rangeStart;
    private Calendar rangeEnd;
    
    /**
     * Number of months added to the current month to choose the shown month; 0 shows the current
     * month and -1 the previous one. Being public and static, it can be changed from outside this
     * class and survives between work items.
     */
    public static int monthOffset = 0;
    /**
     * Today's date with a 1-based month, set at the start of each onHandleWork; cells matching it
     * are drawn as today.
     */
    private static int selectedDay = 0;
    private static int selectedMonth = 0;
    private static int selectedYear = 0;
    private ArrayList<CalendarEvent> events;
    /**
     * Read from the intent extra "forceupdate"; when true, needsRefresh always asks for a redraw.
     */
    private boolean forceUpdate;
    
    /**
     * Makes needsRefresh return true; it is reset at the end of every refreshWidget, so one
     * request causes at most one forced redraw.
     */
    public static boolean forceRefresh = false;

    private PowerManager powerManager;

    public MinimonthWidgetService() {
        super();
        calendar = Calendar.getInstance();
        randomSeed = new Random().nextInt(999999);
        forceUpdate = false;
    }
    
    /**
     * The index passed in is the list size right after the cell was added, so subtracting one
     * gives the new cell's position. For example, the first cell gives size 1 and is stored as 0.
     * A second cell with the same date key overwrites the earlier entry.
     */
    private void putDayIndex(int day, int month, int year, int index) {

        String dateString = DateUtil.dateKey(day, month, year);
        dayIndexMap.put(dateString, Integer.valueOf(index - 1));
    }
    
    /**
     * Exceptions are printed rather than thrown, so a failed background call on one view does not
     * stop the rest of the widget from being built.
     */
    private static void setViewBackground(RemoteViews view, int viewid, int color) {
        try {
            view.setInt(viewid, "setBackgroundColor", color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a new cell, so grid order is the order of calls; callers follow each call with
     * putDayIndex using the new list size to keep the index map in step.
     */
    private static void addDayCell(ArrayList<DayCell> dayCells, int day, int weekDay, int month, int year, String holidayName, 
            boolean isCurrentMonth, int drawableId, int color, Drawable bitmap, boolean isEventDay, boolean hasHoliday, boolean isHolidayDay) {
        
        DayCell dayCell = new DayCell();
        dayCell.day = day;
        dayCell.weekDay = weekDay;
        dayCell.month = month;
        dayCell.year = year;
        dayCell.color = color;
        dayCell.isCurrentMonth = isCurrentMonth;
        dayCell.text = holidayName;
        dayCell.drawable = null;
        dayCell.isEventDay = false;
        dayCell.hasHoliday = hasHoliday;
        dayCell.isHolidayDay = isHolidayDay;

        dayCells.add(dayCell);
    }
    
    /**
     * For each event, finds the cell where it starts through dayIndexMap and adds the event and
     * its color there. For multi-day events, it then walks the later cells and adds the event to
     * each cell whose date lies strictly between the event's start and end. When the start date
     * has no cell, it scans every cell instead. Example: a timed event from the 3rd to the 5th
     * lands on the 3rd's cell and then on later cells inside that span.
     */
    private void assignEventsToDays(List<CalendarEvent> events) {
        
        // this table records whether that day has an event from a holiday calendar
        Hashtable<String, Boolean> hasHolidayCalendarList = new Hashtable<String, Boolean>();
                    
        // These two calendars are reused across events for timed events; all-day events replace
        // them with new calendars built from their date numbers.
        Calendar fromCal = Calendar.getInstance();
        Calendar toCal = Calendar.getInstance();
        if (events != null) {
            for (int j = 0; j != events.size(); j++) {
                
                if (dayIndexMap == null) break;
                
                CalendarEvent event = events.get(j);
                
                fromCal.setTimeInMillis(event.begin);
                toCal.setTimeInMillis(event.end);
                // All-day events are placed by their startDate and endDate numbers rather than
                // millisecond times. The end is pushed to 23:59:59 so the last day's cell still
                // compares as before the end.
                if(event.allDay == 1)
                {
                    fromCal = DateUtil.fromDateNumber(Integer.parseInt(event.startDate));
                    toCal = DateUtil.fromDateNumber(Integer.parseInt(event.endDate));
                    
                    toCal.set(Calendar.HOUR_OF_DAY, 23);
                    toCal.set(Calendar.MINUTE, 59);
                    toCal.set(Calendar.SECOND, 59);
                }

                // Month is shifted to 1-based here to match the keys written by putDayIndex.
                String dateString = DateUtil.dateKey(fromCal.get(Calendar.DATE), fromCal.get(Calendar.MONTH)+1, fromCal.get(Calendar.YEAR));
                if (dayIndexMap.containsKey(dateString)) {   
                    
                    // This local holds a cell index and hides the static selectedDay for the rest
                    // of the block.
                    int selectedDay = dayIndexMap.get(dateString);

                    if (dayCells != null) {
                        DayCell dayCell = dayCells.get(selectedDay);
                        dayCell.eventColors.add(Integer.valueOf(event.getColor()));

                        dayCell.events.add(event);

                        // Only take the event's holiday calendar flag when that day has no holiday calendar event yet
                        if (hasHolidayCalendarList.containsKey(dateString)) {
                            // Once a day is recorded as having a holiday-calendar event, it stays
                            // true for later events on that day. Example: a holiday event followed
                            // by an ordinary one leaves the flag true, and an ordinary event
                            // followed by a holiday event turns it true.
                            if (hasHolidayCalendarList.get(dateString) == true) {
                                dayCell.hasHolidayCalendarEvent = true;
                                
                            } else {
                                dayCell.hasHolidayCalendarEvent = event.isHolidayCalendar();
                                hasHolidayCalendarList.put(dateString, dayCell.hasHolidayCalendarEvent);
                            }
                        }
                        else {
                            dayCell.hasHolidayCalendarEvent = event.isHolidayCalendar();
                            hasHolidayCalendarList.put(dateString, dayCell.hasHolidayCalendarEvent); 
                        }

                        dayCells.set(selectedDay, dayCell);
                    }

                    // The event's start cell is already filled above; only events that cover more
                    // than one day go on to later cells.
                    if (DateUtil.spansMultipleDays(this.context, event.begin, event.end, event.startDate, event.endDate))
                    {
                        // more cell selection for the same event which is belong to other cell(s)
                        for (int i = selectedDay + 1; i < dayIndexMap.size(); i++)
                        {
                            DayCell dayCell0 = dayCells.get(i);
                            Calendar cal = DateUtil.toCalendar(dayCell0.day, dayCell0.month - 1, dayCell0.year);
                            
                            if ((cal.after(fromCal)) && (cal.before(toCal)))
                            {
                                // Timed events add their color and are marked as continued.
                                // All-day events are only appended to the cell's list, so they add
                                // no extra color to continuation cells.
                                if (event.allDay == 0)
                                {
                                    dayCell0.eventColors.add(Integer.valueOf(event.getColor()));
                                    // The same event object is shared by every cell that holds it,
                                    // so setting continued here is also seen through the start
                                    // cell's list.
                                    event.continued = true; 
                                    event.continuedTitle = event.title;
                                    dayCell0.events.add(event);
                                }
                                else
                                {
                                    dayCell0.events.add(event);
                                }
                            }
                        }
                    }
                } else {
                    // the event starts before the shown range, so mark every cell it covers
                    try
                    {
                        // The calendar is reused for every cell, and its date fields are
                        // overwritten before each comparison.
                        Calendar cal = Calendar.getInstance();
                        for (int i = 0; i != dayCells.size(); i++) {
                            DayCell dayCell0 = dayCells.get(i);
                            
                            if(event.allDay == 0)
                            {
                                // The cell is represented at 00:00:01, so a timed event that began
                                // before that moment on the cell's day, including one at exactly
                                // midnight, counts as covering the cell.
                                cal.set(Calendar.DAY_OF_MONTH, dayCell0.day);
                                cal.set(Calendar.MONTH, dayCell0.month - 1);
                                cal.set(Calendar.YEAR, dayCell0.year);
                                cal.set(Calendar.HOUR_OF_DAY, 0);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 1);
                                
                                if (cal.after(fromCal))
                                {
                                    if (cal.before(toCal))
                                    {
                                        dayCell0.eventColors.add(Integer.valueOf(event.getColor()));
                                        event.continued = true;
                                        event.continuedTitle = event.title;
                                        dayCell0.events.add(event);
                                    }
                                }                        
                            }
                            else
                            {
                                try
                                {
                                    // An all-day event without both date numbers cannot be placed;
                                    // continue moves on to the next cell, not the next event.
                                    if (event.startDate == null || event.endDate == null || event.startDate.equals("") || event.endDate.equals(""))
                                    {
                                        continue;
                                    }
                                    int f0 = Integer.parseInt(event.startDate);
                                    int d0 = Integer.parseInt(event.endDate);
                                    Calendar dayStart = DateUtil.fromDateNumber(f0);
                                    dayStart.set(Calendar.HOUR_OF_DAY, 0);
                                    dayStart.set(Calendar.MINUTE, 0);
                                    dayStart.set(Calendar.SECOND, 0);
                                    dayStart.set(Calendar.MILLISECOND, 0);

                                    Calendar dayEnd = DateUtil.fromDateNumber(d0);
                                    dayEnd.set(Calendar.HOUR_OF_DAY, 23);
                                    dayEnd.set(Calendar.MINUTE, 59);
                                    dayEnd.set(Calendar.SECOND, 59);
                                    dayEnd.set(Calendar.MILLISECOND, 0);

                                    // The round trip through a date number gives a calendar for
                                    // the cell's day, which is then compared strictly against
                                    // midnight of the start day and 23:59:59 of the end day.
                                    cal =  DateUtil.fromDateNumber(DateUtil.toDateNumber(dayCell0.day, dayCell0.month - 1, dayCell0.year));
                                    if ((cal.after(dayStart)) && (cal.before(dayEnd)))
                                    {
                                        dayCell0.eventColors.add(Integer.valueOf(event.getColor()));
                                        event.continued = true;
                                        event.continuedTitle = event.title;
                                        dayCell0.events.add(event);
                                    }
                                }
                                catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } // end try
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                } // end else
            } // end for           
        }
    }

    /**
     * Returns true when either force flag is set. Otherwise it compares the previous and current
     * event lists pair by pair on title, color, event and calendar ids, begin time and
     * lastModified. It returns false only when both lists have the same size and every pair
     * matches. It returns true when there is no previous list, when the sizes differ, or when the
     * comparison throws, for example on a null list or title.
     */
    private boolean needsRefresh()
    {
        boolean needsRefresh = true;

        if (forceUpdate)
        {
            return true;
        }
        
        if (forceRefresh)
        {
            return true;
        }

        try
        {
            if (previousEvents != null)
            {
                // Lists are compared by position, so the same events in a different order also
                // count as a change.
                if (previousEvents.size() == events.size())
                {
                    for (int i = 0; i != previousEvents.size(); i++)
                    {
                        CalendarEvent event = previousEvents.get(i);
                        CalendarEvent event1 = events.get(i);

                        if ((!(event.title.equals(event1.title))) || (event.getColor() != event1.getColor())
                                || (event.eventId != event1.eventId) ||  (event.calendarId != event1.calendarId)
                                || (event.begin != event1.begin) || (event.lastModified != event1.lastModified))
                        {
                            return true;
                        }               
                    }
                    
                    return false;
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return needsRefresh;
    }

    /**
     * Builds a new RemoteViews from the widget layout and fills the month title and each cell's
     * day number, text color and background. It hides or shows grid rows to fit the cell count,
     * attaches click intents, and hands the result to every placed instance of MinimonthWidget.
     */
    private void updateWidgetViews(Context context, AppWidgetManager appWidgetManager) {

        RemoteViews view = new RemoteViews(context.getPackageName(),
                (R.layout.minimonth_widget));

        // The title month is today moved by monthOffset; Calendar.add clamps the day, so January
        // 31 with offset +1 becomes the last day of February and still shows February.
        Calendar monthTxtCalThumbnail = Calendar.getInstance();
        monthTxtCalThumbnail.set(Calendar.DAY_OF_MONTH, selectedDay);
        monthTxtCalThumbnail.set(Calendar.MONTH, selectedMonth - 1);
        monthTxtCalThumbnail.set(Calendar.YEAR, selectedYear);
        monthTxtCalThumbnail.set(Calendar.HOUR_OF_DAY, 0);
        monthTxtCalThumbnail.set(Calendar.MINUTE, 0);
        monthTxtCalThumbnail.set(Calendar.SECOND, 0);
        monthTxtCalThumbnail.add(Calendar.MONTH, monthOffset);    
        
        String monthTxtCal = "";
        // Either alternate-calendar setting selects the alternate month format; otherwise the
        // plain month format is used.
        if (AppSettings.useAlternateMonthTitle)
        {
            monthTxtCal = CalendarService.alternateMonthFormat.format(monthTxtCalThumbnail.getTime());
        }
        else if (AppSettings.showAlternateCalendar)
        {
            monthTxtCal = CalendarService.alternateMonthFormat.format(monthTxtCalThumbnail.getTime());  
        }
        else
        {
            monthTxtCal = CalendarService.monthFormat.format(monthTxtCalThumbnail.getTime());
        }
        
        // A nonzero offset is appended as a suffix. For example, offset 2 gives " (+2" followed by
        // the short month unit and ")", while -3 prints its own minus sign as " (-3…)". Offset 0
        // adds nothing.
        if (AppSettings.useAlternateMonthTitle || AppSettings.showAlternateCalendar)
        {
            if (monthOffset > 0)
            {
                monthTxtCal += " (+" + monthOffset + this.context.getString(R.string.month_unit_short) + ")";
            }
            else if (monthOffset < 0)
            {
                monthTxtCal += " (" + monthOffset + this.context.getString(R.string.month_unit_short) + ")";
            }
        }
        else
        {
            if (monthOffset > 0)
            {
                monthTxtCal += " (+" + monthOffset + this.context.getString(R.string.month_unit_short) + ")";
            }
            else if (monthOffset < 0)
            {
                monthTxtCal += " (" + monthOffset + this.context.getString(R.string.month_unit_short) + ")";
            }
        }
        view.setTextViewText(R.id.tvMonth, monthTxtCal);
        
        // Views are found by name from row and column, with row starting at 1 and column raised
        // before use. The first cell therefore maps to tvDayRow1Col1, and the ninth cell (index 8)
        // maps to row 2, column 2.
        int row = 1;
        int col = 0;
        for (int i = 0; i != dayCells.size(); i++)
        {
            col++;
            DayCell dayCell = dayCells.get(i);

            boolean isToday = false;

            // getIdentifier returns 0 when no view has that name.
            int idTextView = context.getResources().getIdentifier(
                    "tvDayRow" + row + "Col" + col, "id", context.getPackageName());

            int idRelativeLayout = context.getResources().getIdentifier(
                    "rlRow" + row + "Col" + col, "id", context.getPackageName());
            
            // Color 0 is fully transparent ARGB, so both backgrounds start empty before any event
            // color or today color is applied below.
            setViewBackground(view, idTextView, 0);
            setViewBackground(view, idRelativeLayout, 0);

            view.setTextViewText(idTextView, String.valueOf(dayCell.day));
            
            view.setTextColor(idTextView, dayCell.color);

            // Fill in the background color of the first event.
            if (dayCell.events != null && dayCell.events.size() > 0)
            {
                if (dayCell.events != null && dayCell.events.size() > 1)
                {
                    // Sorting decides which event comes first, and only that first event sets the
                    // cell background, because the loop below stops after index 0.
                    Collections.sort(dayCell.events, EventComparators.eventOrder);
                }

                for (int k = 0; k != dayCell.events.size(); k++)
                {
                    if (k > 0)
                        break;
                    
                    CalendarEvent event = dayCell.events.get(k);

                    calendar.setTimeInMillis(event.begin);
                    calendar.get(Calendar.DAY_OF_MONTH);
                    calendar.get(Calendar.MONTH);
                    calendar.get(Calendar.YEAR);

                    int eventColor;
                    // Events with a default color use the theme's default event color; others
                    // resolve their color index through ThemeColors.
                    if (event.hasDefaultColor())
                        eventColor = defaultEventColor;
                    else
                        eventColor = ThemeColors.resolveColor(event.colorIndex);

                    if (!dayCell.isCurrentMonth)
                    {
                        ThemeColors.resolveColor(ThemeColors.resolveColor(eventColor));
                    }

                    // The first event's color fills the whole cell layout, not just the number.
                    setViewBackground(view, idRelativeLayout, eventColor);
                }
            }
            // End 
            
            if (dayCell.month == selectedMonth 
                    && dayCell.year == selectedYear 
                    && dayCell.day == selectedDay)
            {
                isToday = true;
            }

            if (isToday)
            {
                // If that day is today, then make it different color
                // to make it noticeable.
                try
                {
                    // Today gets a circle drawable behind its number, and its layout background is
                    // replaced with the today color, which covers any event color set above.
                    view.setInt(idTextView, "setBackgroundResource", R.drawable.today_circle_light);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }

                try
                {
                    view.setInt(idRelativeLayout, "setBackgroundColor", todayBackgroundColor);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // column overflow
            if (col == 7)
            {
                row++;
                col = 0;

            }
        }
        
        // The row count follows from the cell count. A 28-day February that starts on the week's
        // first day fills exactly 4 rows, 35 cells need 5, and any other count shows all 6.
        if (dayCells.size() == 28) // 4 row
        {
            view.setViewVisibility(R.id.row5, View.GONE);
            view.setViewVisibility(R.id.row6, View.GONE);
        }
        else if (dayCells.size() == 35) // 5 row
        {
            view.setViewVisibility(R.id.row5, View.VISIBLE);
            view.setViewVisibility(R.id.row6, View.GONE);
        }
        else // 6 row
        {            
            view.setViewVisibility(R.id.row5, View.VISIBLE);
            view.setViewVisibility(R.id.row6, View.VISIBLE);
        }

        // Tapping the tvDummy view opens StartActivity.
        Intent dummyIntent = new Intent(context, StartActivity.class);

        PendingIntent piDummy = PendingIntent.getActivity(context, 0,
                dummyIntent, 0);

        view.setOnClickPendingIntent(R.id.tvDummy, piDummy);

        // add button
       Intent modeIntentPrev = new Intent(context, MiniMonthWidgetButtonReceiver.class);
       // The three button intents target the same receiver and differ only in their boolean extra,
       // which tells the receiver which button was pressed.
       modeIntentPrev.putExtra("prev_mini", true);
        
       Intent modeIntentNext = new Intent(context,  MiniMonthWidgetButtonReceiver.class);
       modeIntentNext.putExtra("next_mini", true);
        
       Intent modeIntentReset = new Intent(context,  MiniMonthWidgetButtonReceiver.class);
       modeIntentReset.putExtra("reset_mini", true);

        // Distinct request codes 0, 1 and 2 keep the three broadcasts as separate PendingIntents.
        // Intents that differ only in extras match each other, so with one request code
        // FLAG_UPDATE_CURRENT would make all three buttons send the last extras.
        view.setOnClickPendingIntent(R.id.btnNext, PendingIntent.getBroadcast(
                context, 0, modeIntentNext, PendingIntent.FLAG_UPDATE_CURRENT));
        view.setOnClickPendingIntent(R.id.btnPrev, PendingIntent.getBroadcast(
                context, 1, modeIntentPrev, PendingIntent.FLAG_UPDATE_CURRENT));
        
        view.setOnClickPendingIntent(R.id.tvMonth, PendingIntent.getBroadcast(
                context, 2, modeIntentReset, PendingIntent.FLAG_UPDATE_CURRENT));

        // Instruct the widget manager to update the widget
        ComponentName widget = new ComponentName(this.context,
                MinimonthWidget.class);
        // Updating by ComponentName applies the same view to every placed instance of the widget.
        appWidgetManager.updateAppWidget(widget, view);
    }
    
    /**
     * Lays out the grid for the shown month, fetches events for the grid's range, and redraws when
     * the day changed or the events differ. It uses the static selected date and monthOffset,
     * which onHandleWork sets before calling it.
     */
    private void refreshWidget(Context context, AppWidgetManager appWidgetManager0) {

        final int day = selectedDay;
        final int month = selectedMonth;
        final int year = selectedYear;

        // Cleared so that keys from a previously shown month cannot point at indices in the new
        // grid.
        dayIndexMap.clear();
    
        boolean enableLunar = AppSettings.showAlternateCalendar && !AppSettings.showAlternateDates;

        int weekStart = MonthWidgetService.getWeekStart();
        
        ArrayList<DayCell> dayCells = new ArrayList<DayCell>();

        // Starts from today and moves by monthOffset; monthTmp is the shown month, zero-based.
        Calendar calendarTmp = Calendar.getInstance();
        calendarTmp.set(Calendar.DAY_OF_MONTH, day);
        calendarTmp.set(Calendar.MONTH, month - 1);
        calendarTmp.set(Calendar.YEAR, year);
        calendarTmp.set(Calendar.HOUR_OF_DAY, 0);
        calendarTmp.set(Calendar.MINUTE, 0);
        calendarTmp.set(Calendar.SECOND, 0);
        
        calendarTmp.add(Calendar.MONTH, monthOffset);
        int monthTmp = calendarTmp.get(Calendar.MONTH);
        
        // Moves to the 1st of the shown month at midnight, the anchor for all three loops below.
        calendarTmp.set(Calendar.DAY_OF_MONTH, 1);
        calendarTmp.set(Calendar.HOUR_OF_DAY, 0);
        calendarTmp.clear(Calendar.MINUTE);
        calendarTmp.clear(Calendar.SECOND);
        calendarTmp.clear(Calendar.MILLISECOND);

        // Starts on the 1st of the following month and advances with each trailing cell to supply
        // its weekday.
        Calendar calendarNextMonth = Calendar.getInstance();
        calendarNextMonth.setTime(calendarTmp.getTime());
        calendarNextMonth.add(Calendar.MONTH, 1);

        // Calendar.SUNDAY is 1 through Calendar.SATURDAY at 7.
        int weekDay = calendarTmp.get(Calendar.DAY_OF_WEEK);
        // Holds the number of days in the shown month here and bounds the main loop; it is
        // reassigned later for the trailing loop.
        int previousMonthDayCount = calendarTmp.getActualMaximum(Calendar.DAY_OF_MONTH);
        // column of the next cell in the week row
        int column = 0;

        Calendar prevCalendar = Calendar.getInstance();
        prevCalendar.setTime(calendarTmp.getTime());

        // Steps back to the week's first day on or before the 1st. If that lands on the 1st
        // itself, it steps back a further 7 days. Example: with a Sunday start and the 1st on a
        // Wednesday (4), it moves back 3 days to the previous month's last Sunday.
        if (weekStart == 1) {
            prevCalendar.add(Calendar.DAY_OF_MONTH, -weekDay + 1);
            if (prevCalendar.get(Calendar.MONTH) == calendarTmp
                    .get(Calendar.MONTH))
                prevCalendar.add(Calendar.DAY_OF_MONTH, -7);
        } else if (weekStart == 2) {
            prevCalendar.add(Calendar.DAY_OF_MONTH, -weekDay + 2);
            if (prevCalendar.get(Calendar.MONTH) == calendarTmp
                    .get(Calendar.MONTH))
                prevCalendar.add(Calendar.DAY_OF_MONTH, -7);
        }

        // With a Monday start, weekDay is shifted so Monday is 1 and Saturday is 6, and Sunday's 0
        // becomes 7 below. Example: a 1st falling on Sunday gives 7, so six leading cells are
        // drawn.
        if (weekStart != 1) {
            if (weekStart == 2)
                --weekDay;
        }

        if (weekDay == 0)
            weekDay = 7;

        // Year and 1-based month of the leading padding days, taken from the stepped-back
        // calendar.
        int imediteYear = prevCalendar.get(Calendar.YEAR);
        int imediteMonth = prevCalendar.get(Calendar.MONTH) + 1;

        // Shown month as 1-based, plus its year, for the main loop's cells and keys.
        int monthTmp2 = monthTmp + 1;
        int yearTmp2 = calendarTmp.get(Calendar.YEAR);

        // Draws weekDay - 1 leading cells from the previous month, so the 1st lands in its weekday
        // column.
        for (int j = 1; j < weekDay; j++) {
            int preDay = prevCalendar.get(Calendar.DAY_OF_MONTH);
            int dow = prevCalendar.get(Calendar.DAY_OF_WEEK);

            String lnText = "" + DateUtil.twoDigits(monthTmp) + "/"
                    + DateUtil.twoDigits(preDay);
            
            String holidayName = "";
            // The holiday text comes from HolidayCache when enabled; if a region is set and
            // findHoliday finds an entry, that entry's name replaces it.
            if (AppSettings.showHolidays) 
                holidayName = HolidayCache.getText(imediteMonth - 1, preDay);

            boolean hasHoliday = false;
            boolean isHolidayDay = false;
            if (AppSettings.holidayRegion > 0 && HolidayCache.entries != null) {

                EventInfo lunarEvent = DateUtil.findHoliday(preDay, imediteMonth - 1, imediteYear);
                if (lunarEvent != null) {
                    hasHoliday = true;
                    holidayName = lunarEvent.name;
                    isHolidayDay = DateUtil.isHoliday(holidayName);
                }
            }

            int color0;
            // The Sunday column (first with a Sunday start, last with a Monday start) and any day
            // with a holiday use the other-month Sunday color; other padding days are gray.
            if ((weekStart == 1 && column == 0) || (weekStart == 2 && column == 6) || hasHoliday)
                color0 = ThemeColors.otherMonthSundayTextColor();
            else
                color0 = Color.GRAY;

            // A day that isHoliday accepts takes the holiday color over every other choice.
            if (isHolidayDay)
                color0 = ThemeColors.holidayTextColor();

            addDayCell(
                    dayCells, 
                    preDay,
                    dow,
                    imediteMonth, 
                    imediteYear, 
                    holidayName, 
                    false, 
                    0, 
                    color0, 
                    null, 
                    false, 
                    hasHoliday,
                    isHolidayDay);
            // The list size after the add is the new cell's index plus one, which putDayIndex
            // turns back into the index.
            putDayIndex(preDay, imediteMonth, imediteYear, dayCells.size());
            prevCalendar.add(Calendar.DAY_OF_MONTH, +1);
            column++;
        }
 

        int color;
        int i = 0;
        for (i = 1; i <= previousMonthDayCount; ++i) {

            // column counts across all cells, so it is wrapped here at the start of each new week.
            if (column == 7)
                column = 0;

            color = 0;

            // calendarTmp advances one day per pass, so this is the weekday of day i.
            int dayOfWeek = calendarTmp.get(Calendar.DAY_OF_WEEK);
            
            String holidayName = "";
            if (AppSettings.showHolidays) 
                holidayName = HolidayCache.getText(monthTmp2 - 1, i);

            boolean hasHoliday = false;
            boolean isHolidayDay = false;
            if (AppSettings.holidayRegion > 0 && HolidayCache.entries != null) {
                EventInfo lunarEvent  = DateUtil.findHoliday(i, monthTmp2 - 1, yearTmp2);
                
                if (lunarEvent != null) {
                    hasHoliday = true;
                    holidayName = lunarEvent .name;
                    isHolidayDay = DateUtil.isHoliday(holidayName);
                }
            }

            int color0;
            // Sundays and holiday days use the Sunday color, and Saturdays (column 6 with a Sunday
            // start, column 5 with a Monday start) use the Saturday color.
            if ((weekStart == 1 && column == 0) || (weekStart == 2 && column == 6) || hasHoliday)
                color0 = ThemeColors.sundayTextColor();
            else if ((weekStart == 1 && column == 6) || (weekStart == 2 && column == 5))
                color0 = ThemeColors.saturdayTextColor();
            else
                color0 = ThemeColors.weekdayTextColor();

            if (isHolidayDay)
                color0 = ThemeColors.holidayTextColor();

            // Only today's cell gets the today color; every other cell keeps 0.
            if ((day == i) && (month == monthTmp2) && (year == yearTmp2))
                color = ThemeColors.todayColor();

            

            addDayCell(dayCells, i, dayOfWeek, monthTmp2,
                    yearTmp2,
                    holidayName, 
                    true, 
                    color,
                    color0, 
                    null, 
                        false,
                    hasHoliday,
                    isHolidayDay);
            
            putDayIndex(i, monthTmp2, yearTmp2, dayCells.size());
                    
            calendarTmp.add(Calendar.DAY_OF_MONTH, 1);
            column++;
        }

        
        // After the main loop, calendarTmp already sits on the 1st of the following month, so this
        // reads the length of the month after that and then steps back. The trailing loop ends
        // when the row is full, after at most six cells, so any month length works as its bound.
        calendarTmp.add(Calendar.MONTH, 1);
        calendarTmp.get(Calendar.DAY_OF_WEEK);
        previousMonthDayCount = calendarTmp.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendarTmp.add(Calendar.MONTH, -1);
        
        // Year and 1-based month of the following month, used for the trailing cells' labels and
        // keys.
        imediteYear = calendarTmp.get(Calendar.YEAR);
        imediteMonth = calendarTmp.get(Calendar.MONTH) + 1;
        
        
        // Continues from the column the main loop left off at and stops once the week row is
        // complete; when the month ends on the last column, no trailing cells are added.
        for (i = 1; i <= previousMonthDayCount && column != 7; i++, column++) {
            
            String holidayName = "";
            if (AppSettings.showHolidays) 
                holidayName = HolidayCache.getText(imediteMonth - 1, i);

            boolean hasHoliday = false;
            boolean isHolidayDay = false;
            if (AppSettings.holidayRegion > 0 && HolidayCache.entries != null) {

                EventInfo lunarEvent  = DateUtil.findHoliday(i, imediteMonth - 1, imediteYear);
                if (lunarEvent  != null) {
                    hasHoliday = true;
                    holidayName = lunarEvent .name;
                    isHolidayDay = DateUtil.isHoliday(holidayName);
                }

            }

            // Comes from calendarNextMonth, which advances one day per trailing cell at the bottom
            // of the loop.
            int weekDay2 = calendarNextMonth.get(Calendar.DAY_OF_WEEK);

            int color0;
            if ((weekStart == 1 && column == 0) || (weekStart == 2 && column == 6) || hasHoliday)
                color0 = ThemeColors.otherMonthSundayTextColor();
            else
                color0 = Color.GRAY;

            if (isHolidayDay)
                color0 = ThemeColors.holidayTextColor();

            addDayCell(
                    dayCells, 
                    i, 
                    weekDay2, 
                    imediteMonth, 
                    imediteYear, 
                    holidayName, 
                    false, 
                    0, 
                    color0,
                    null,
                    false,
                    hasHoliday,
                    isHolidayDay);
            
            putDayIndex(i, imediteMonth, imediteYear, dayCells.size());
                    
            calendarNextMonth.add(Calendar.DAY_OF_MONTH, 1);
        }
 

        // Publishes the new grid to the field read by assignEventsToDays and updateWidgetViews.
        this.dayCells = dayCells;

        if (this.dayCells != null) {
            // Today's formatted date; comparing it with lastTitle forces a redraw once per new
            // day.
            String spinnerStr = DateUtil.formatDate(Calendar.getInstance());

            if (dayCells != null) {
                // The first and last cells give the query range. Only day, month and year are set,
                // so the time of day stays at the moment getInstance was called.
                DayCell dc0 = dayCells.get(0);
                int month0 = dc0.month;
                int day0 = dc0.day;
                int year0 = dc0.year;
                rangeStart = Calendar.getInstance();
                rangeStart.set(Calendar.DAY_OF_MONTH, day0);
                rangeStart.set(Calendar.MONTH, month0 - 1);
                rangeStart.set(Calendar.YEAR, year0);

                DayCell dcEnd = dayCells.get(dayCells.size() - 1);
                int monthEnd = dcEnd.month;
                int dayEnd = dcEnd.day;
                int yearEnd = dcEnd.year;
                rangeEnd = Calendar.getInstance();
                rangeEnd.set(Calendar.DAY_OF_MONTH, dayEnd);
                rangeEnd.set(Calendar.MONTH, monthEnd - 1);
                rangeEnd.set(Calendar.YEAR, yearEnd);
            }

            // Providers are prepared before the events for the grid range are read.
            CalendarProvider.prepare(this.context, false);
            final ContentResolver cr = this.context.getContentResolver();
            events = CalendarProvider.getEvents(cr, this.context, rangeStart, rangeEnd);
            
            // On a redraw, previousEvents is replaced, so needsRefresh always compares against the
            // list that was last drawn.
            if (!spinnerStr.equals(lastTitle) || needsRefresh())
            {
                lastTitle = spinnerStr;
                previousEvents = events;
                // Load events
                assignEventsToDays(events);

                try {
                        
                    // A failure while building views is printed, and refreshWidget still goes on
                    // to clear forceRefresh.
                    updateWidgetViews(context, appWidgetManager0); 
                        
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        // Cleared whether or not a redraw happened.
        forceRefresh = false;
    }

    /**
     * Runs once per enqueued intent. It sets shared state, loads holidays and colors, and redraws
     * only when the screen is on and a widget is placed. If nothing is drawn, forceRefresh keeps
     * its value for the next run.
     */
    @Override
    protected void onHandleWork(Intent intent) {

        // The service is itself a Context, and the helper methods read it through this field.
        context = this; 

        if (appWidgetManager == null)
            appWidgetManager = AppWidgetManager.getInstance(this);

        // The selected date is always today; the month shown is chosen separately by monthOffset.
        Calendar today = Calendar.getInstance();
        selectedDay = today.get(Calendar.DAY_OF_MONTH);
        selectedMonth = today.get(Calendar.MONTH) + 1;
        selectedYear = today.get(Calendar.YEAR);

        // Holidays must also be loaded when the alternate calendar shows its dates or holidays.
        boolean isIslamic = (AppSettings.showAlternateCalendar
                && (AppSettings.showAlternateDates || AppSettings.showAlternateHolidays));

        // reload holidays if the shown year has changed
        if (AppSettings.showSpecialDays || isIslamic || AppSettings.showHolidays) {
            // The shown year is today moved by monthOffset, so December with offset +1 loads the
            // next year's holidays. A reload happens only when that year differs from the loaded
            // one.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, selectedDay);
            cal.set(Calendar.MONTH, selectedMonth - 1);
            cal.set(Calendar.YEAR, selectedYear);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.add(Calendar.MONTH, monthOffset);
            int newYear = cal.get(Calendar.YEAR);
             
            if (newYear != HolidayCache.loadedYear)
            {   
                HolidayCache.loadYear(newYear);
            }
        }
        
        ThemeColors.sundayTextColor();
        ThemeColors.saturdayTextColor();
        ThemeColors.otherMonthSundayTextColor();
        
        ThemeColors.withAlpha(ThemeColors.titleBarColor(), 200);
                
        ThemeColors.titleTextColor();
        ThemeColors.todayColor();
        // Kept in a static field for updateWidgetViews, where events with a default color use it.
        defaultEventColor = ThemeColors.defaultEventColor();
        
        ThemeColors.withAlpha(ThemeColors.backgroundColor(), 200);
        ThemeColors.withAlpha(ThemeColors.headerColor(), 200);
        ThemeColors.withAlpha(ThemeColors.gridLineColor(), 200);

        // An alpha of 200 out of 255 makes today's cell background partly see-through.
        todayBackgroundColor = ThemeColors.withAlpha(
                ThemeColors.todayBackgroundColor(), 200);
        ThemeColors.accentColor();
        
        if (powerManager == null)
            powerManager = (PowerManager) this.context
                .getSystemService(Context.POWER_SERVICE); 

        // Sets the selected date to today again; the values differ from the earlier ones only if
        // midnight passed in between.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        selectedDay = c.get(Calendar.DAY_OF_MONTH);
        selectedMonth = c.get(Calendar.MONTH) + 1;
        selectedYear = c.get(Calendar.YEAR);
        
        // Must run before refreshWidget, because needsRefresh reads forceUpdate.
        this.readForceUpdate(intent);
      
        ComponentName thisWidget = new ComponentName(this.context, MinimonthWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        
        
        // No drawing happens while the screen is off or when no instance of the widget is placed.
        if (powerManager.isScreenOn()) {
            if (appWidgetIds.length > 0)
            {
                refreshWidget(this.context, appWidgetManager);
            }
        }
    }
    
    /**
     * A missing extra gives false, and an error while reading it also gives false; a null intent
     * leaves the current value unchanged.
     */
    private void readForceUpdate(Intent intent) {
        try {
            if (intent != null)
                this.forceUpdate = intent.getBooleanExtra("forceupdate", false);
        }
        catch(Exception ex)
        {
            this.forceUpdate = false;
        }
    }
 
    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = 10004;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueUpdate(Context context0, Intent intentRef) {
        // JobIntentService needs the same job ID for every enqueue to a given service class, so
        // all callers go through this method with JOB_ID.
        enqueueWork(context0, MinimonthWidgetService.class, JOB_ID, intentRef);
    }    
}
