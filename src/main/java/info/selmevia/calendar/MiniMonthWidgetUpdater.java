/*
 * Builds and pushes a month-grid home-screen widget. The month shown is the selected date, which
 * is reset to today on each update, shifted by monthOffset months. The grid is padded with
 * neighbouring-month days to whole weeks. onUpdate calls initState and then refreshWidget.
 * refreshWidget builds the cells and their date index, derives the grid's date range, and queries
 * events for it. Only when the lunar key changes or needsRefresh reports a change does it attach
 * events to cells and render them into RemoteViews with navigation buttons. The selected date,
 * offset, refresh flag, last key and previous event list are static, so each new instance compares
 * against results left by the one before.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

public class MiniMonthWidgetUpdater {
    /**
     * Drawn once per instance in the constructor from 0 to 999998 and handed to
     * EventLoader.queryEventsCachedByRange with each query.
     */
    public int randomId = 0;
    // ---------------------------------------------
    // Colors / flags / state
    // ---------------------------------------------
    static public int weekdayTextColor;
    /**
     * These palette fields are static, so all instances share them; initColors overwrites them on
     * every initState call.
     */
    static public int dayTextColor;
    static public int blackColor;
    static public int normalBgColor;
    static public int borderColor;
    static public int lightGrayColor;
    static public int selectedColor;
    static public int grayColor;
    static public int colorB;
    static public int colorC;
    static public int colorD;
    static public int todayColor;
    static public int linkColor;

    /**
     * Makes needsRefresh return true; refreshWidget clears it at the end of every refresh, whether
     * or not the views were redrawn.
     */
    static public boolean forceRefresh;

    /**
     * Number of months added to the selected date to choose the shown month, for example -1 for
     * the previous month. buildMonthCells, ensureYearLoaded and setMonthTitle all apply it the
     * same way.
     */
    static public int monthOffset;

    /**
     * Per-instance request to redraw even when events look unchanged; set by onUpdate after
     * initState, or by readForceUpdate.
     */
    public boolean forceUpdate = false;

    /**
     * Compared with MonthWidgetUpdater.getFirstDayOfWeek(); in buildMonthCells only START_SUNDAY
     * and START_MONDAY move the grid's first cell and pick which columns get weekend colours.
     */
    public static final int START_LOCALE = 0;
    public static final int START_SUNDAY = 1;
    public static final int START_MONDAY = 2;

    /**
     * The month is 1-based (1 to 12), unlike Calendar.MONTH, so every use subtracts or adds 1 when
     * crossing to a Calendar.
     */
    static public int selectedDay;
    static public int selectedMonth;
    static public int selectedYear;

    // ---------------------------------------------
    // Runtime state
    // ---------------------------------------------
    public Calendar calendar;
    /**
     * Lunar key of the last redraw; when the key computed in refreshWidget differs, the widget is
     * redrawn without consulting needsRefresh.
     */
    static public String lastKey = "";

    /**
     * Cells in display order, seven per row, left to right then top to bottom, so the list holds
     * 28, 35 or 42 entries.
     */
    public ArrayList<DayCell> dayCells;
    /**
     * Maps CalendarUtils.dateKey(day, 1-based month, year) to the position of that date in
     * dayCells; it is cleared and refilled by buildMonthCells.
     */
    public Hashtable<String, Integer> dateIndex = new Hashtable<String, Integer>();

    /**
     * Dates of the first and last grid cells; only the date fields are set, so the time of day
     * stays at the moment the Calendar was created.
     */
    public Calendar rangeStart;
    public Calendar rangeEnd;
    public ArrayList<CalendarEvent> lastEvents; // events from the latest query
    /**
     * Static copy of the event list from the last redraw, compared against lastEvents by
     * needsRefresh to decide whether to redraw.
     */
    static public ArrayList<CalendarEvent> cachedEvents;
    public Context context;
    /**
     * Stored by onUpdate so later calls can reach the manager without it being passed in.
     */
    static public AppWidgetManager widgetManager;
    /**
     * Fetched lazily by initState; onUpdate skips the refresh while the screen is off.
     */
    public PowerManager powerManager;

    /**
     * The working Calendar is reused by updateWidgetViews, and the random id is fixed for the
     * lifetime of this instance.
     */
    public MiniMonthWidgetUpdater() {
        calendar = Calendar.getInstance();

        Random rand = new Random();
        randomId = rand.nextInt(999999);
    }

    /**
     * Entry point for a widget update. It returns early on a null context or manager. It refreshes
     * only when at least one widget of this provider exists and the screen is on.
     */
    public void onUpdate(AppWidgetManager widgetManager, Context context,
                               boolean forceUpdate) {
        if (context == null || widgetManager == null) {
            return;
        }
        this.context = context;
        MiniMonthWidgetUpdater.widgetManager = widgetManager;

        // initState reads the context field, so it must follow the assignment above; it also
        // resets the selected date to today, before any grid is built.
        initState();
        this.forceUpdate = forceUpdate;

        ComponentName thisWidget = new ComponentName(this.context, MinimonthWidget.class);
        int[] allWidgetIds = widgetManager.getAppWidgetIds(thisWidget);

        // powerManager is non-null here because initState fills it.
        if (allWidgetIds != null && this.context != null && powerManager.isScreenOn()) {
            // Build cells + range + event fill
            if (allWidgetIds.length > 0) {
                refreshWidget(this.context, widgetManager);
            }
        }
    }

    /**
     * Reads the "forceupdate" boolean extra, defaulting to false; a failed read also yields false,
     * and a null intent leaves the current value untouched.
     */
    public final void readForceUpdate(Intent intent) {
        if (intent != null) {
            try {
                forceUpdate = intent.getBooleanExtra("forceupdate", false);
            } catch (Exception e) {
                forceUpdate = false;
            }
        }
    }

    /**
     * Returns true when either flag is set, or when the new query differs from the cached one. A
     * null cachedEvents falls through to true. A null lastEvents throws inside the try, and that
     * exception is caught, so it also ends in true.
     */
    public final boolean needsRefresh() {
        if (this.forceUpdate) {
            return true;
        }
        if (forceRefresh) {
            return true;
        }

        try {
            if (cachedEvents != null) {
                if (cachedEvents.size() != lastEvents.size()) {
                    return true;
                }

                // Pairs are compared by position, so the same events in a different order count as
                // a change. Only title, colour, eventId, startMillis and hasAlarm are compared; a
                // change in any other field does not trigger a redraw.
                for (int i = 0; i != cachedEvents.size(); i++) {
                    CalendarEvent t1 = cachedEvents.get(i);
                    CalendarEvent t2 = lastEvents.get(i);

                    if (!t1.getTitle().equals(t2.getTitle()) ||
                            ((t1.getColor() != t2.getColor()) ||
                                    (t1.eventId != t2.eventId) ||
                                    (t1.eventId != t2.eventId) ||
                                    (t1.startMillis != t2.startMillis) ||
                                    (t1.hasAlarm != t2.hasAlarm))
                    ) {
                        return true;
                    } // if different events
                } // for
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Returns the grid for the month at (startDay, startMonth, startYear) plus monthOffset:
     * leading days of the previous month, every day of the shown month, then trailing days of the
     * next month until the last row holds seven cells. It rebuilds dateIndex as cells are added,
     * so dateIndex only matches the returned list.
     */
    public final ArrayList<DayCell> buildMonthCells(Context context, int startDay, int startMonth, int startYear) {
        ArrayList<DayCell> dayCells;

        dateIndex.clear();

        if (Settings.isJapanese && !Settings.sixYuk) {
            boolean japTerm = Settings.japTermFest;
        }

        int start6Yuk = MonthWidgetUpdater.getFirstDayOfWeek();
        dayCells = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, startDay);
        cal.set(Calendar.MONTH, startMonth - 1);
        cal.set(Calendar.YEAR, startYear);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        // The month is shifted before the day is set to 1, and Calendar.add clamps the day rather
        // than overflowing. For example, 31 January plus one month gives 28 or 29 February, so
        // shownMonth stays on February.
        cal.add(Calendar.MONTH, monthOffset);
        int shownMonth = cal.get(Calendar.MONTH);

        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        // First day of the following month; the trailing cells take their day of week from it as
        // it advances.
        Calendar nextCal = Calendar.getInstance();
        nextCal.setTime(cal.getTime());
        nextCal.add(Calendar.MONTH, 1);

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this is the column of
        // day 1 in a Sunday-first week, counted from 1.
        int howManyBlanks = cal.get(Calendar.DAY_OF_WEEK);
        int thisMonthMaxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar tempCal = Calendar.getInstance();

        tempCal.setTime(cal.getTime());
        // With a Sunday start and day 1 on a Wednesday (4), tempCal moves back 3 days to the
        // Sunday that opens the first row. When day 1 is itself a Sunday, the offset is 0 and
        // tempCal is moved back a further week.
        if (start6Yuk == START_SUNDAY) {
            tempCal.add(Calendar.DATE, -howManyBlanks + 1);
            // month starts on the first day of the week: show a full week of the previous month
            if (tempCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) {
                tempCal.add(Calendar.DATE, -7);
            }
        } else if (start6Yuk == START_MONDAY) {
            tempCal.add(Calendar.DATE, -howManyBlanks + 2);
            // month starts on the first day of the week: show a full week of the previous month
            if (tempCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) {
                tempCal.add(Calendar.DATE, -7);
            }
        }

        // After this step, howManyBlanks minus one is the number of leading cells. For example,
        // with a Monday start and day 1 on a Wednesday, 4 becomes 3, giving two leading cells
        // (Monday and Tuesday).
        if (start6Yuk == START_MONDAY) {
            howManyBlanks--;
        }

        // Only a Monday start with day 1 on a Sunday reaches 0 here; 7 yields six leading cells,
        // which fill the Monday-to-Saturday slots before that Sunday.
        if (howManyBlanks == 0) {
            howManyBlanks = 7;
        }

        boolean highlight = Settings.highlight1To15;

        // Read once because all leading cells fall in the single month just before the shown one.
        // prevMonth is 0-based for getDayInfo and LunarDate, while prevMonth2 is 1-based for cells
        // and keys.
        int prevYear = tempCal.get(Calendar.YEAR);
        int prevMonth = tempCal.get(Calendar.MONTH);
        int prevMonth2 = prevMonth + 1;
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int month2 = month + 1;
        // Column of the next cell, from 0 to 6; it carries across all three loops so that weekend
        // colouring and the end-of-row test stay aligned.
        int num = 0;

        // days of the previous month
        for (int z = 1; z < howManyBlanks; z++) {
            // Leading cells default to grey text; the steps below may replace it with red, keep
            // black, or switch to orange.
            int foreColor = Color.GRAY;
            String bigDate = "";
            int finalColor = Color.BLACK;

            int day = tempCal.get(Calendar.DAY_OF_MONTH);
            int dayOfWeek = tempCal.get(Calendar.DAY_OF_WEEK);

            CalendarUtils.zeroPad(shownMonth);
            CalendarUtils.zeroPad(day);

            if (Settings.useLocalHolidays) {
                bigDate = LunarDate.getDayLabel(prevYear, prevMonth, day);
            }

            DatePickerOptions dayInfo = MiniMonthView.getDayInfo(day, prevMonth, prevYear);

            // The Sunday column (0 for a Sunday start, 6 for a Monday start) or a lunarEnabled day
            // gets the translucent red.
            if (start6Yuk == START_SUNDAY && num == 0 || start6Yuk == START_MONDAY && num == 6
                    || dayInfo.lunarEnabled) {
                foreColor = ColorUtil.getTransparentRed();
            }

            // A notifyEnabled day keeps the black set above; otherwise the chosen foreground is
            // used.
            if (dayInfo.notifyEnabled) {
                ColorUtil.getBlackOpaque();
            } else {
                finalColor = foreColor;
            }

            // Applied last, so orange overrides every earlier colour when both conditions hold.
            if (dayInfo.weekStartSunday && Settings.isAnySpecialMode()) {
                finalColor = ColorUtil.getOrangeAccent();
            }

            // Cells store the 1-based month, while getDayInfo above received the 0-based one.
            addDayCell(dayCells, day, dayOfWeek, prevMonth2, prevYear, bigDate, false, 0,
                    finalColor, null, false, dayInfo.lunarEnabled, dayInfo.notifyEnabled, dayInfo.weekStartSunday);
            // Called after the add, so the size minus one inside mapDayIndex is this cell's index.
            mapDayIndex(day, prevMonth2, prevYear, dayCells.size());
            tempCal.add(Calendar.DATE, 1);
            num++;
        }

        // days of the shown month
        for (int z = 1; z <= thisMonthMaxDays; z++) {
            // Reset at the start of an iteration, so after this loop num is 1 to 7; 7 means the
            // month ended exactly at the end of a row.
            if (num == 7) {
                num = 0;
            }

            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

            String bigDate;
            if (Settings.useLocalHolidays) {
                bigDate = LunarDate.getDayLabel(year, month, z);
            } else {
                bigDate = "";
            }

            DatePickerOptions dayInfo = MiniMonthView.getDayInfo(z, month, year);

            int finalBgColor;
            if ((start6Yuk == START_SUNDAY && num == 0) || (start6Yuk == START_MONDAY && num == 6)
                    || dayInfo.lunarEnabled) {
                finalBgColor = ColorUtil.getRedFromPrefs();
            } else if ((start6Yuk == START_SUNDAY && num == 6) || (start6Yuk == START_MONDAY && num == 5)) {
                // Saturday column (6 for a Sunday start, 5 for a Monday start) uses the primary
                // colour. The red rule above has precedence, then notify and orange override in
                // that order.
                finalBgColor = ColorUtil.getPrimaryColorFromPrefs();
            } else {
                ColorUtil.getOpaqueBlack();
                finalBgColor = Color.BLACK;
            }

            if (dayInfo.notifyEnabled) {
                ColorUtil.getBlackOpaque();
                finalBgColor = Color.BLACK;
            }

            if (dayInfo.weekStartSunday && Settings.isAnySpecialMode()) {
                finalBgColor = ColorUtil.getOrangeAccent();
            }

            int drawable = 0;
            // Compares against the 1-based month2. Since the selected date is today and cal was
            // shifted by monthOffset, a highlight appears only when the shown month is the
            // selected one.
            if (selectedDay == z && selectedMonth == month2 && selectedYear == year) {
                drawable = ColorUtil.getGreenFromPrefs();
            }

            addDayCell(dayCells, z, dayOfWeek, month2, year, bigDate, true, drawable, finalBgColor, null, false,
                    dayInfo.lunarEnabled, dayInfo.notifyEnabled, dayInfo.weekStartSunday);
            mapDayIndex(z, month2, year, dayCells.size());

            cal.add(Calendar.DATE, 1);
            num++;
        } // for - days of month

        // days of the next month until the last week is full
        cal.add(Calendar.MONTH, 1);

        cal.get(Calendar.DAY_OF_WEEK);
        // After the main loop cal sits on the 1st of the following month, so one more month
        // measures the month after that. The value only bounds this loop, which stops once num
        // reaches 7.
        int nextMonthMaxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.add(Calendar.MONTH, -1);

        // cal is back on the 1st of the month right after the shown one, so these name the
        // trailing cells' month.
        int nextYear = cal.get(Calendar.YEAR);
        int nextMonth = cal.get(Calendar.MONTH);
        int nextMonth2 = nextMonth + 1;

        // Adds 7 minus num cells. For example, with a Sunday start, a 31-day month beginning on a
        // Wednesday has 3 leading cells. The main loop ends with num at 6, so one trailing cell
        // gives 35 cells.
        for (int z = 1; z <= nextMonthMaxDays; z++) {
            if (num == 7) {
                return dayCells;
            }

            String bigDate = Settings.useLocalHolidays ? LunarDate.getDayLabel(nextYear, nextMonth, z) : "";

            DatePickerOptions dayInfo = MiniMonthView.getDayInfo(z, nextMonth, nextYear);

            int nextDayOfWeek = nextCal.get(Calendar.DAY_OF_WEEK);

            int finalColor3;
            if ((start6Yuk == START_SUNDAY && num == 0) || (start6Yuk == START_MONDAY && num == 6)
                    || dayInfo.lunarEnabled) {
                finalColor3 = ColorUtil.getTransparentRed();
            } else {
                finalColor3 = Color.GRAY;
            }

            if (dayInfo.notifyEnabled) {
                ColorUtil.getBlackOpaque();
                finalColor3 = Color.BLACK;
            }

            if (dayInfo.weekStartSunday && Settings.isAnySpecialMode()) {
                finalColor3 = ColorUtil.getOrangeAccent();
            }

            addDayCell(dayCells, z, nextDayOfWeek, nextMonth2, nextYear, bigDate, false, 0, finalColor3, null, false,
                    dayInfo.lunarEnabled, dayInfo.notifyEnabled, dayInfo.weekStartSunday);
            mapDayIndex(z, nextMonth2, nextYear, dayCells.size());

            nextCal.add(Calendar.DATE, 1);
            num++;
        } // for

        return dayCells;
    } // build month cells

    /**
     * Copies the arguments into a new DayCell and appends it. Note the renames: border becomes
     * highlightColor, foreColor becomes textColor, thisMonth becomes inMonth, iconText becomes
     * label, and holiday becomes lunarEnabled.
     */
    public static void addDayCell(ArrayList<DayCell> dayCells,
                                  int day,
                                  int dayOfWeek,
                                  int month,
                                  int year,
                                  String iconText,
                                  boolean thisMonth,
                                  int border,
                                  int foreColor,
                                  Drawable iconDrawable,
                                  boolean special,
                                  boolean holiday,
                                  boolean notifyEnabled,
                                  boolean weekStartSunday
    ) {

        DayCell dc = new DayCell();

        dc.day = day;
        dc.dayOfWeek = dayOfWeek;

        dc.month = month;
        dc.year = year;

        dc.highlightColor = border;
        dc.textColor = foreColor;

        dc.inMonth = thisMonth;

        dc.label = iconText;
        dc.icon = iconDrawable;

        dc.special = special;
        dc.lunarEnabled = holiday;

        dc.weekStartSunday = weekStartSunday;
        dc.notifyEnabled = notifyEnabled;

        dayCells.add(dc);
    }

    /**
     * completeSize is the list size after the cell was added, so the stored index is the last
     * position. A repeated key would overwrite the earlier entry, but grid dates are distinct.
     */
    public final void mapDayIndex(int day, int month, int year, int completeSize) {
        int num = completeSize - 1;
        String key = CalendarUtils.dateKey(day, month, year);
        dateIndex.put(key, num);
    }

    // ------------------------------------------------------------
    // ENSURE YEAR LOADED
    // ------------------------------------------------------------
    public final void ensureYearLoaded() {
        // Lunar data is needed when any of these settings is on; the year checked is that of the
        // selected date shifted by monthOffset, matching the month buildMonthCells shows.
        boolean s6Yuk = Settings.isJapanese && (Settings.sixYuk == true);
        boolean japTerm = Settings.japTermFest && Settings.isJapanese;

        if (Settings.lunarCal || s6Yuk || japTerm || Settings.useLocalHolidays) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DATE, selectedDay);
            cal.set(Calendar.MONTH, selectedMonth - 1);
            cal.set(Calendar.YEAR, selectedYear);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.add(Calendar.MONTH, monthOffset);

            int year = cal.get(Calendar.YEAR);

            // Loads only when the year differs from LunarDate.loadedYear, so repeated updates
            // within one year skip the load.
            if (year != LunarDate.loadedYear) {
                LunarDate.loadYear(year);
            }
        }
    }

    /**
     * The order matters. setTodayFromCalendar fills the selected date that ensureYearLoaded reads,
     * and the context field must already be set, as onUpdate does first.
     */
    public final void initState() {
        CalendarService.initialize(context);
        setTodayFromCalendar();
        ensureYearLoaded(); // load lunar data if needed

        initColors(context);

        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
    }

    // ============================================================
    //  CALENDAR RANGE HELPERS
    // ============================================================
    public final void updateRangeCalendars() {
        // Takes the first and last cells of dayCells as the query range; when dayCells is null,
        // the previous range values are kept. The month is stored 1-based in cells, hence the
        // minus 1.
        if (dayCells != null) {
            DayCell start = dayCells.get(0);
            int m = start.month;
            int d = start.day;
            int y = start.year;
            rangeStart = Calendar.getInstance();
            rangeStart.set(Calendar.DAY_OF_MONTH, d);
            rangeStart.set(Calendar.MONTH, m - 1);
            rangeStart.set(Calendar.YEAR, y);

            DayCell end = dayCells.get(dayCells.size() - 1);
            m = end.month;
            d = end.day;
            y = end.year;
            rangeEnd = Calendar.getInstance();
            rangeEnd.set(Calendar.DAY_OF_MONTH, d);
            rangeEnd.set(Calendar.MONTH, m - 1);
            rangeEnd.set(Calendar.YEAR, y);
        }
    }

    // ============================================================
    // COLOR INITIALIZE
    // ============================================================
    public final void initColors(Context ctx) {

        // Recomputed on every initState call, so each update takes the values ColorUtil returns at
        // that moment.
        weekdayTextColor = ColorUtil.getRedFromPrefs();
        dayTextColor = ColorUtil.getPrimaryColorFromPrefs();
        blackColor = Color.BLACK;
        normalBgColor = ColorUtil.getTransparentRed();

        borderColor = ColorUtil.withAlpha(Color.parseColor("#bdbdbd"), 200);
        lightGrayColor = Color.LTGRAY;
        selectedColor = ColorUtil.getGreenFromPrefs();
        grayColor = Color.GRAY;

        colorB = ColorUtil.withAlpha(ColorUtil.getSecondaryAccentColor(), 200);
        colorC = ColorUtil.withAlpha(ColorUtil.getPrimaryAccentColor(), 200);
        colorD = ColorUtil.withAlpha(ColorUtil.getQuaternaryAccentColor(), 200);
        todayColor = ColorUtil.withAlpha(ColorUtil.getTertiaryAccentColor(), 200);

        linkColor = Color.parseColor("#439C08"); // green
    }

    // ============================================================
    // EVENT ASSIGNMENT LOGIC
    // ============================================================
    public final void assignEventsToDays(List<CalendarEvent> eventList) {
        // Per start-day key, records whether an event already assigned to that day had an alarm,
        // so the cell's hasReminder becomes the OR of its events.
        Hashtable<String, Boolean> hashMap = new Hashtable<>();

        Calendar eventStartCal = Calendar.getInstance();
        Calendar eventEndCal = Calendar.getInstance();

        if (eventList != null) {
            // Each event is attached to the cell of its start date, if that date is in the grid.
            // Multi-day events are also added to later cells that fall strictly inside the event.
            // When the start date is outside the grid, every cell is tested for falling inside the
            // event.
            for (int x = 0; x != eventList.size(); x++) {

                if (dateIndex != null) {
                    CalendarEvent event = eventList.get(x);

                    eventStartCal.setTimeInMillis(event.startMillis);
                    eventEndCal.setTimeInMillis(event.endMillis);

                    // All-day events take their dates from day numbers stored in accountName and
                    // calendarName. Both must parse as int here, because this parse is not inside
                    // a try.
                    if (event.allDay == 1L) {
                        eventStartCal = CalendarUtils.fromDayNumber(
                                Integer.parseInt(event.accountName));
                        eventEndCal = CalendarUtils.fromDayNumber(
                                Integer.parseInt(event.calendarName));

                        // The end is stretched to 23:59:59 so that the last day of an all-day
                        // event counts as inside it.
                        eventEndCal.set(Calendar.HOUR_OF_DAY, 23);
                        eventEndCal.set(Calendar.MINUTE, 59);
                        eventEndCal.set(Calendar.SECOND, 59);
                    }

                    // The month is shifted to 1-based so the key matches the ones built by
                    // mapDayIndex.
                    String key = CalendarUtils.dateKey(eventStartCal.get(Calendar.DAY_OF_MONTH),
                            eventStartCal.get(Calendar.MONTH) + 1, eventStartCal.get(Calendar.YEAR));

                    if (dateIndex.containsKey(key)) {
                        int idx = dateIndex.get(key);

                        if (dayCells != null) {

                            DayCell cell = dayCells.get(idx);
                            cell.colors.add(event.getColor());
                            cell.events.add(event);
                            // Example: the first event on a day has no alarm, so hasReminder is
                            // false. A second event with an alarm sets it to true. A third event
                            // without an alarm finds true in the map and leaves it true.
                            if (hashMap.containsKey(key)) {
                                boolean isSelected = hashMap.get(key);
                                if (isSelected) {
                                    cell.hasReminder = true;
                                } else {
                                    cell.hasReminder = event.hasAlarm;
                                    hashMap.put(key, cell.hasReminder);
                                }
                            } else {
                                cell.hasReminder = event.hasAlarm;
                                hashMap.put(key, cell.hasReminder);
                            }

                            dayCells.set(idx, cell);
                        }

                        // event spanning several days: add it to the following cells too
                        if (CalendarUtils.isMultiDayEvent(context, event.startMillis, event.endMillis,
                                event.accountName, event.calendarName)) {

                            // Walks forward from the start cell to the end of the grid without
                            // stopping at the event's end; cells outside the event are skipped by
                            // the date test.
                            while (true) {
                                idx++;
                                // dateIndex holds one key per cell, so its size equals the number
                                // of cells.
                                if (idx >= dateIndex.size()) {
                                    break;
                                }

                                DayCell dc = dayCells.get(idx);

                                Calendar dayCal = CalendarUtils.toCalendar(dc.day, dc.month - 1, dc.year);

                                // The comparisons are strict, so a cell exactly at the start or
                                // end instant is not added.
                                if (dayCal.after(eventStartCal)
                                        && dayCal.before(eventEndCal)) {
                                    // Timed events colour the cell and are marked as spanned.
                                    // All-day events are only added to the cell's event list,
                                    // without a colour.
                                    if (event.allDay == 0L) {
                                        dc.colors.add(event.getColor());

                                        event.spanned = true;
                                        event.spannedTitle = event.getTitle();

                                        dc.events.add(event);
                                        continue;
                                    }
                                    dc.events.add(event);
                                }
                            }
                        }
                    } // if found idx of hash map instantly
                    else {
                        // start day is outside the grid: check every cell
                        try {
                            // Start date before or after the grid: every cell is tested on its
                            // own, so an event that began earlier still shows on the visible days
                            // it covers.
                            Calendar currentCal = Calendar.getInstance();

                            for (int cellIdx = 0; cellIdx != dayCells.size(); cellIdx++) {

                                DayCell dc = dayCells.get(cellIdx);

                                // Cell time is set to 00:00:01, so for example a timed event
                                // running from the previous evening to 09:00 covers the cell's
                                // day, while one ending at midnight exactly does not.
                                if (event.allDay == 0L) {
                                    currentCal.set(Calendar.DAY_OF_MONTH, dc.day);
                                    currentCal.set(Calendar.MONTH, dc.month - 1);
                                    currentCal.set(Calendar.YEAR, dc.year);
                                    currentCal.set(Calendar.HOUR_OF_DAY, 0);
                                    currentCal.set(Calendar.MINUTE, 0);
                                    currentCal.set(Calendar.SECOND, 1);

                                    if (currentCal.after(eventStartCal)
                                            && currentCal.before(eventEndCal)) {
                                        dc.colors.add(event.getColor());

                                        event.spanned = true;
                                        event.spannedTitle = event.getTitle();

                                        dc.events.add(event);
                                    }
                                } else {
                                    try {
                                        // An all-day event without both day numbers is skipped for
                                        // this cell; a parse failure is caught below, and the loop
                                        // moves on.
                                        if (event.accountName == null || event.calendarName == null
                                                || event.accountName.equals("") || event.calendarName.equals("")) {
                                            continue;
                                        }
                                        int startDayNumber = Integer.parseInt(event.accountName);
                                        int endDayNumber = Integer.parseInt(event.calendarName);

                                        Calendar startCal = CalendarUtils.fromDayNumber(startDayNumber);
                                        startCal.set(Calendar.HOUR_OF_DAY, 0);
                                        startCal.set(Calendar.MINUTE, 0);
                                        startCal.set(Calendar.SECOND, 0);
                                        startCal.set(Calendar.MILLISECOND, 0);

                                        Calendar endCal = CalendarUtils.fromDayNumber(endDayNumber);
                                        endCal.set(Calendar.HOUR_OF_DAY, 23);
                                        endCal.set(Calendar.MINUTE, 59);
                                        endCal.set(Calendar.SECOND, 59);
                                        endCal.set(Calendar.MILLISECOND, 0);

                                        // The cell's date goes through the same day-number
                                        // conversion as the event bounds, so all three Calendars
                                        // come from one source.
                                        currentCal = CalendarUtils.fromDayNumber(
                                                CalendarUtils.toDayNumber(dc.day, dc.month - 1, dc.year));
                                        // The cell must lie strictly after the 00:00 start and
                                        // strictly before the 23:59:59 end.
                                        if (!currentCal.after(startCal) || !currentCal.before(endCal)) {
                                            continue;
                                        }

                                        dc.colors.add(event.getColor());

                                        try {
                                            event.spanned = true;
                                            event.spannedTitle = event.getTitle();

                                            dc.events.add(event);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } // else
                }
            } // for - whole list
        }
    }

    /**
     * Resolves the day-number TextView for a 1-based row and column by name, for example row 2,
     * column 3 gives tvDayRow2Col3. getIdentifier returns 0 when no such id exists.
     */
    public final int getDayCellId(Context context, int row, int col) {
        String resName = "tvDayRow" + row + "Col" + col;
        return context.getResources().getIdentifier(resName, "id", context.getPackageName());
    }

    /**
     * Colour used for a cell's event stripe, derived from the event's own colour.
     */
    public final int getEventColor(CalendarEvent event) {
        return ColorUtil.getTranslucentColor(event.getColor());
    }

    /**
     * Resolves the container view of the cell at the same row and column; event and today colours
     * are painted on it.
     */
    public final int getRowId(Context context, int row, int col) {
        String resName = "rlRow" + row + "Col" + col;
        return context.getResources().getIdentifier(resName, "id", context.getPackageName());
    }

    /**
     * Renders dayCells into a new RemoteViews for the minimonth layout, attaches the click
     * handlers, and pushes the result to all instances of the provider.
     */
    public final void updateWidgetViews(Context context, AppWidgetManager widgetManager) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.minimonth_widget);

        setMonthTitle(context, views);

        int colNum = 0;
        int rowNum = 1;

        // Cells are placed row by row. colNum is incremented first, so index 0 lands at row 1,
        // column 1, and index 8 at row 2, column 2.
        for (int z = 0; z != dayCells.size(); z++) {
            colNum++;
            DayCell dc = dayCells.get(z);

            final int dayCellId = getDayCellId(context, rowNum, colNum);
            final int rowId = getRowId(context, rowNum, colNum);

            // Each cell starts with a 0 (transparent) background, before the event and today
            // colours are layered on.
            setCellColor(views, dayCellId, 0);
            setCellColor(views, rowId, 0);
            setText(views, dayCellId, String.valueOf(dc.day));
            setTextColor(views, dayCellId, dc.textColor);

            if (dc.events != null && dc.events.size() > 0) {

                // Sorting with EventUtils.eventComparator decides which event comes first, and
                // only that one colours the cell.
                if (dc.events != null && dc.events.size() > 1) {
                    // sort events
                    Collections.sort(dc.events, EventUtils.eventComparator);
                }

                for (int k = 0; k != dc.events.size(); k++) {
                    if (k < 1) {
                        CalendarEvent event = dc.events.get(k);

                        calendar.setTimeInMillis(event.startMillis);
                        calendar.get(Calendar.DAY_OF_MONTH);
                        calendar.get(Calendar.MONTH);
                        calendar.get(Calendar.YEAR);

                        // A completed event paints grey instead of its own colour.
                        final int color = event.isCompleted() ? grayColor : getEventColor(event);

                        if (!dc.inMonth) {
                            ColorUtil.getTranslucentColor(ColorUtil.getTranslucentColor(color));
                        } // if - another month

                        setCellColor(views, rowId, color);
                    }
                }
            } // if - ready to paint event color

            boolean cellSelected = dc.month == selectedMonth &&
                    dc.year == selectedYear &&
                    dc.day == selectedDay;

            // Applied after the event colour, so today's cell shows todayColor even when it has
            // events.
            if (cellSelected) {
                setBackgroundResource(views, dayCellId, R.drawable.today_circle_light);
                setBackgroundColor(views, rowId, todayColor);
            }

            if (colNum == 7) {
                rowNum++;
                colNum = 0;
            }
        }

        // 28 cells means four rows, so rows 5 and 6 are hidden. 35 cells means five rows. Any
        // other count, which is 42 from buildMonthCells, shows all six. For example, a 28-day
        // February starting on Sunday with a Sunday start has no padding and gives 28 cells.
        boolean test2 = dayCells.size() == 28;
        boolean test = dayCells.size() == 35;

        if (test2) {
            hideView(views, R.id.row5);
            hideView(views, R.id.row6);
        } else if (test) {
            showView(views, R.id.row5);
            hideView(views, R.id.row6);
        } else {
            showView(views, R.id.row5);
            showView(views, R.id.row6);
        }

        // Tapping tvDummy opens AgeActivity.
        Intent yadIntent = new Intent(context, AgeActivity.class);
        PendingIntent refreshPendingIntent = PendingIntentFactory.getImmutableActivity(context, 0, yadIntent, 0);

        views.setOnClickPendingIntent(R.id.tvDummy, refreshPendingIntent);

        // The three button intents target the same receiver and differ only in their extras.
        Intent prevIntent = new Intent(context, MiniMonthWidgetButtonReceiver.class);
        prevIntent.putExtra("prev_mini", true);

        Intent nextIntent = new Intent(context, MiniMonthWidgetButtonReceiver.class);
        nextIntent.putExtra("next_mini", true);

        Intent resetIntent = new Intent(context, MiniMonthWidgetButtonReceiver.class);
        resetIntent.putExtra("reset_mini", true);

        // Intent equality for PendingIntent ignores extras, so distinct request codes 0, 1 and 2
        // keep the next, prev and reset broadcasts from replacing one another.
        views.setOnClickPendingIntent(R.id.btnNext, PendingIntentFactory.getImmutableBroadcast(
                context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.btnPrev, PendingIntentFactory.getImmutableBroadcast(
                context, 1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.tvMonth, PendingIntentFactory.getImmutableBroadcast(
                context, 2, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Finally update ALL widgets
        ComponentName thisWidget = new ComponentName(this.context, MinimonthWidget.class);
        // Updating by ComponentName applies the same views to every instance of this provider.
        widgetManager.updateAppWidget(thisWidget, views);
    }

    public final void hideView(RemoteViews views, int id) {
        views.setViewVisibility(id, View.GONE);
    }

    public final void showView(RemoteViews views, int id) {
        views.setViewVisibility(id, View.VISIBLE);
    }

    /**
     * Builds the grid and the query range, and always queries events. It redraws only when the
     * lunar key changed or needsRefresh finds a difference. Afterwards it clears forceRefresh.
     */
    public final void refreshWidget(final Context context, AppWidgetManager widgetManager) {
        // Query events + build UI
        dayCells = buildMonthCells(
                context, selectedDay, selectedMonth, selectedYear
        );

        // Key for the current moment, not for the shown month; when it changes, the widget is
        // redrawn whatever needsRefresh would say.
        String key = CalendarUtils.getLunarKey(Calendar.getInstance());

        // Must run after dayCells is replaced, because the range comes from its first and last
        // cells.
        updateRangeCalendars();

        EventLoader.refreshCalendarCache(
                this.context, false
        );
        lastEvents = EventLoader.queryEventsCachedByRange(
                this.context.getContentResolver(), this.context, randomId, rangeStart, rangeEnd
        );

        // When the key changed, needsRefresh is not evaluated, because of the short-circuit or.
        if (!key.equals(lastKey) || needsRefresh()) {
            lastKey = key;
            // The cached list is the same object as lastEvents, not a copy, and becomes the
            // baseline for the next comparison.
            cachedEvents = lastEvents;

            assignEventsToDays(lastEvents);

            try {
                updateWidgetViews(context, widgetManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } // if lastkey ==

        // Cleared even when nothing was redrawn, so the flag forces at most one refresh.
        forceRefresh = false;
    }

    /**
     * Exceptions from setInt are printed and swallowed, so a failed call leaves that view as it
     * was and rendering continues.
     */
    public final void setBackgroundColor(RemoteViews views, int viewId, int color) {
        try {
            views.setInt(viewId, "setBackgroundColor", color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setBackgroundResource(RemoteViews views, int viewId, int resId) {
        try {
            views.setInt(viewId, "setBackgroundResource", resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The title is the selected date shifted by monthOffset and formatted with the Chinese month
     * format for Chinese and Japanese settings. Otherwise CalendarService.monthFormat is used.
     */
    public final void setMonthTitle(Context context, RemoteViews views) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, selectedDay);
        cal.set(Calendar.MONTH, selectedMonth - 1);
        cal.set(Calendar.YEAR, selectedYear);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        cal.add(Calendar.MONTH, monthOffset);

        String dateDisplay;

        if (Settings.isChinese) {
            dateDisplay = CalendarService.chineseMonthFormat.format(cal.getTime());
        } else if (Settings.isJapanese) {
            dateDisplay = CalendarService.chineseMonthFormat.format(cal.getTime());
        } else {
            dateDisplay = CalendarService.monthFormat.format(cal.getTime());
        }

        // A non-zero offset appends the count and the short month unit. For example, +2 gives "
        // (+2" + unit + ")", and -3 gives " (-3" + unit + ")", since the negative number carries
        // its own sign.
        if (Settings.isChinese || Settings.isJapanese) {
            if (monthOffset > 0) {
                StringBuilder builder = new StringBuilder(dateDisplay).append(" (+").append(monthOffset);
                dateDisplay = builder.append(this.context.getString(R.string.month_unit_short)).append(")").toString();
            } else if (monthOffset < 0) {
                StringBuilder builder = new StringBuilder(dateDisplay).append(" (").append(monthOffset);
                dateDisplay = builder.append(this.context.getString(R.string.month_unit_short)).append(")").toString();
            }
        } else {
            if (monthOffset > 0) {
                StringBuilder builder = new StringBuilder(dateDisplay).append(" (+").append(monthOffset);
                dateDisplay = builder.append(this.context.getString(R.string.month_unit_short)).append(")").toString();
            } else if (monthOffset < 0) {
                StringBuilder builder = new StringBuilder(dateDisplay).append(" (").append(monthOffset);
                dateDisplay = builder.append(this.context.getString(R.string.month_unit_short)).append(")").toString();
            }
        }

        setText(views, R.id.tvMonth, dateDisplay);
    }

    /**
     * Same call as setBackgroundColor; updateWidgetViews uses it to reset and to paint cell
     * colours.
     */
    public void setCellColor(RemoteViews views, int id, int color) {
        try {
            views.setInt(id, "setBackgroundColor", color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTextColor(RemoteViews views, int id, int color) {
        views.setTextColor(id, color);
    }

    public void setText(RemoteViews views, int id, String text) {
        views.setTextViewText(id, text);
    }

    // selectedDay/Month/Year become today
    public final void setTodayFromCalendar() {
        Calendar instance = com.google.code.yadview.CalendarNow.with(
                Calendar.HOUR_OF_DAY, 0,
                Calendar.MINUTE, 0
        );

        instance.set(
                Calendar.SECOND, 0
        );

        // Calendar.MONTH is 0-based, so one is added to keep selectedMonth 1-based, for example a
        // Calendar.MONTH of 11 gives 12.
        selectedDay = instance.get(Calendar.DAY_OF_MONTH);
        selectedMonth = instance.get(Calendar.MONTH) + 1;
        selectedYear = instance.get(Calendar.YEAR);
    } // setTodayFromCalendar
}
