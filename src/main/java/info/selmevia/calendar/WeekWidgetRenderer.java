/*
 * Builds a one-week calendar widget as RemoteViews and pushes it to every instance of the
 * WeekWidget provider. onUpdate stores the context and manager, initState loads resources, today's
 * date, lunar data, colors and row metrics, then refreshWidget builds seven DayCell objects for
 * the week shifted by weekOffset and queries events for that range. It redraws only when today's
 * lunar key changed or needsRedraw finds a difference from the cached event list. indexEvents
 * attaches events to cells through dateIndex, which buildDayCells fills, and buildRemoteViews
 * turns cells into text lines, icons, backgrounds and button intents. The selected date,
 * weekOffset, colors, lastDateKey, cachedEvents and forceRefresh are static, so they are shared by
 * every renderer instance.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

/**
 * Builds and updates the RemoteViews of the week widget.
 */
public class WeekWidgetRenderer {
    /**
     * Events returned by the latest range query in refreshWidget; needsRedraw compares them
     * position by position with cachedEvents.
     */
    public ArrayList<CalendarEvent> events;
    /**
     * Lunar key of today at the last redraw; refreshWidget redraws whenever the current key
     * differs from it.
     */
    public static String lastDateKey = "";
    /**
     * Event list kept from the last redraw; while it is null, needsRedraw always reports a change.
     */
    public static ArrayList<CalendarEvent> cachedEvents;
    /**
     * Cells of the displayed week in column order, replaced by buildDayCells on each refresh and
     * filled with events by indexEvents.
     */
    public ArrayList<DayCell> dayCells;
    /**
     * Query bounds set by updateDateRange from the first and last cell; only date fields are set,
     * so both keep the current time of day.
     */
    public Calendar startDate, endDate;
    /**
     * Scratch calendar reused in buildRemoteViews to split each event's start millis into day,
     * month and year.
     */
    public Calendar calendar = Calendar.getInstance();

    /**
     * Maps a dateKey of day, 1-based month and year to the zero-based cell position; cleared at
     * the start of buildDayCells, and its size bounds the multi-day walk in indexEvents.
     */
    public Hashtable<String, Integer> dateIndex = new Hashtable<>();
    public Calendar firstCellDate, lastCellDate;
    /**
     * Random value in the range 0 to 999998 chosen once per renderer and passed to the cached
     * event query.
     */
    public int randomId = new Random().nextInt(999999);

    /**
     * Today's date with a 1-based month, rewritten by setTodayFromCalendar on every initState; the
     * shown week is this date plus weekOffset weeks.
     */
    public static int selectedDay, selectedMonth, selectedYear;
    /**
     * Signed number of weeks to shift from today; prefetchLunarYear, buildDayCells and bindHeader
     * each add weekOffset * 7 days, so -2 shows the week fourteen days back.
     */
    public static int weekOffset = 0;

    /**
     * Fetched lazily in initState; onUpdate refreshes only while the screen is on.
     */
    public PowerManager powerManager;
    public Context context;
    public static AppWidgetManager appWidgetManager;
    /**
     * When set, needsRedraw reports a change; refreshWidget clears it at the end whether or not it
     * redrew.
     */
    public static boolean forceRefresh;

    /**
     * Per-call redraw request taken from onUpdate or from the intent extra in
     * readForceUpdateExtra.
     */
    public boolean forceUpdate = false;

    /**
     * Colors shared by all renderers and reloaded from preferences by initColors on every
     * initState.
     */
    public static int normalTextColor, weekendTextColor, dayOfWeekColor, holidayColor, secondaryColor;
    public static int dimColor, accentColor, allDayColor, defaultTextColor;
    public static int sundayBackgroundColor, saturdayBackgroundColor, weekdayBackgroundColor, todayBackgroundColor;
    public static int highlightBackgroundColor;
    public static int greenColor;
    /**
     * Row sizing derived from the week font setting by computeRowMetrics; rowPadding is passed to
     * the event icon drawing.
     */
    public int fontSizeStep = 0;
    public int rowHeight = 0, rowPadding = 0;
    /**
     * View id to the last non-empty text written through setTextSafe; recreated for each render so
     * hideDuplicateRow compares only texts of the current drawing.
     */
    public Hashtable<Integer, String> viewTexts = new Hashtable<>();

    public static final int modeNone = 0;
    public static final int modeSummary = 1;
    public static final int modeDetail = 2;
    public static final int modeCompact = 3;
    public static final int modeFull = 4;

    /**
     * Holds no setup; onUpdate must run first so that context, colors and the selected date are
     * set.
     */
    public WeekWidgetRenderer() {}

    /**
     * Converts the current pixel size to sp, multiplies by the capped scale, truncates to a whole
     * sp and never goes below 10sp; for example 14sp at scale 1.5 is capped to 1.2, giving 16.8
     * and then 16sp. A scale of exactly 1.0 leaves the view untouched.
     */
    public static void scaleTextSize(Context context, TextView tv, double scale) {
        if (scale == 1.0) return;
        double clampedScale = clampScale(scale);
        int textSizeSp = (int) (CalendarUtils.pxToSp(context, tv.getTextSize()) * clampedScale);
        if (textSizeSp < 10) textSizeSp = 10;  // Minimum readable size
        tv.setTextSize(textSizeSp);
    }

    /**
     * Caps only growth at 1.2; values below 1 pass through unchanged, so shrinking is limited only
     * by the 10sp floor in scaleTextSize.
     */
    public static double clampScale(double scale){
        if (scale > 1.2){
            scale = 1.2;
        }
        return scale;
    }

    /**
     * Copies every argument into a new DayCell and appends it; several parameters land in
     * differently named fields, such as hasLunar in isChineseCalendar and isHoliday in isRedDay.
     */
    public static void addDayCell(ArrayList<DayCell> dayCells, int day, int dayOfWeek, int month, int year,
                           String text, boolean from_same_month, int extra, int color, Drawable image,
                           boolean hasLunar, boolean isHoliday, boolean isOrangeDay, boolean isGrayDay,
                           String festivalColor, boolean isWeekNumber) {

        DayCell dayCell = new DayCell();
        dayCell.day = day;
        dayCell.dayOfWeek = dayOfWeek;
        dayCell.month = month;
        dayCell.year = year;
        dayCell.extra = extra;
        dayCell.color = color;
        dayCell.from_same_month = from_same_month;
        dayCell.text = text;
        dayCell.image = image;
        dayCell.isChineseCalendar = hasLunar;
        dayCell.isRedDay = isHoliday;
        dayCell.isWeekNumber = isWeekNumber;
        dayCell.isOrangeDay = isOrangeDay;
        dayCell.isGrayDay = isGrayDay;
        dayCell.festivalColor = festivalColor;

        dayCells.add(dayCell);
    }

    /**
     * Stores the context and the static manager, loads state, then refreshes only when the
     * provider has at least one widget id and the screen is on.
     */
    public void onUpdate(AppWidgetManager appWidgetManager, Context context, boolean forceUpdate) {

        // Defensive null checks
        if (context == null || appWidgetManager == null) {
            return;
        }

        // The context must be stored before initState, because initState and its callees read
        // this.context.
        this.context = context;
        WeekWidgetRenderer.appWidgetManager = appWidgetManager;
        // initState resets the selected date to today each time, so the shown week is always today
        // shifted by weekOffset.
        initState();

        this.forceUpdate = forceUpdate;
        ComponentName widget = new ComponentName(this.context, WeekWidget.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(widget);

        // powerManager is non-null here because initState fetched it; with the screen off nothing
        // is drawn and forceRefresh stays set for a later call.
        if (allWidgetIds != null && this.context != null && powerManager.isScreenOn()
                && allWidgetIds.length > 0) {
            refreshWidget(this.context, appWidgetManager);
        }

    }

    /**
     * setTodayFromCalendar has to run before prefetchLunarYear, which reads the selected date it
     * sets; colors and metrics are loaded before any drawing uses them.
     */
    public final void initState() {
        CalendarService.initResources(context);
        viewTexts = new Hashtable<>();
        setTodayFromCalendar();
        prefetchLunarYear();
        initColors(context);
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        computeRowMetrics();
    }

    /**
     * When lunar, Japanese or alternate calendar labels are on, computes today plus weekOffset
     * weeks at midnight and loads that year's lunar data only if it differs from
     * LunarDate.loadedYear. For example, a day late in December with offset +1 can land in the
     * next year and trigger loading it.
     */
    public final void prefetchLunarYear() {
        boolean isJapaneseActive = Settings.isJapanese && (Settings.sixYuk || Settings.japTermFest);
        if (Settings.lunarCal || isJapaneseActive || Settings.showAltCalendar) {
            Calendar targetCal = Calendar.getInstance();
            targetCal.set(Calendar.DAY_OF_MONTH, selectedDay);
            targetCal.set(Calendar.MONTH, selectedMonth - 1);
            targetCal.set(Calendar.YEAR, selectedYear);
            targetCal.set(Calendar.HOUR_OF_DAY, 0);
            targetCal.set(Calendar.MINUTE, 0);
            targetCal.set(Calendar.SECOND, 0);
            targetCal.add(Calendar.DATE, weekOffset * 7);
            int targetYear = targetCal.get(Calendar.YEAR);
            if (targetYear != LunarDate.loadedYear) {
                LunarDate.loadYear(targetYear);
            }
        }
    }

    /**
     * rowHeight is the font step divided by 7 and truncated, and rowPadding is half of that in dp
     * converted to pixels and truncated; a font step of 21 gives rowHeight 3 and 1.5dp of padding.
     */
    public final void computeRowMetrics() {
        fontSizeStep = Settings.weekFontSize;
        rowHeight = (int) (fontSizeStep / 7f);
        rowPadding = (int) CalendarUtils.dpToPx(context, rowHeight * 0.5f);
    }

    /**
     * Most colors come from preference-backed helpers, and several are given alpha 200 out of 255
     * so they draw partly transparent over the widget background.
     */
    public final void initColors(Context context) {
        normalTextColor = ColorUtil.getRedFromPrefs();
        weekendTextColor = ColorUtil.getPrimaryColorFromPrefs();
        dayOfWeekColor = Color.BLACK;
        holidayColor = ColorUtil.getTransparentRed();
        secondaryColor = ColorUtil.withAlpha(Color.parseColor("#bdbdbd"), 200);
        dimColor = Color.LTGRAY;
        accentColor = ColorUtil.getGreenFromPrefs();
        allDayColor = Color.GRAY;
        sundayBackgroundColor = ColorUtil.withAlpha(ColorUtil.getSecondaryAccentColor(), 200);
        saturdayBackgroundColor = ColorUtil.withAlpha(ColorUtil.getPrimaryAccentColor(), 200);
        weekdayBackgroundColor = ColorUtil.withAlpha(ColorUtil.getQuaternaryAccentColor(), 200);
        todayBackgroundColor = ColorUtil.withAlpha(ColorUtil.getTertiaryAccentColor(), 200);
        highlightBackgroundColor = Color.parseColor("#FFF3E0");
        greenColor = Color.parseColor("#439C08");
        defaultTextColor = Color.BLACK;
    }

    /**
     * Only the date fields are read afterwards, so zeroing the time does not change the result;
     * the month is stored 1-based.
     */
    public final void setTodayFromCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        selectedDay = cal.get(Calendar.DATE);
        selectedMonth = cal.get(Calendar.MONTH) + 1;
        selectedYear = cal.get(Calendar.YEAR);
    }

    /**
     * Builds the cells first because updateDateRange and the later indexing both read dayCells and
     * dateIndex; events are queried on every call, but indexing and drawing happen only on a new
     * day or a detected change.
     */
    public final void refreshWidget(Context context, AppWidgetManager appWidgetManager) {
        dayCells = buildDayCells(context, selectedDay, selectedMonth, selectedYear);
        String todayKey = CalendarUtils.getLunarKey(Calendar.getInstance());
        updateDateRange();
        EventLoader.refreshCalendarCache(this.context, false);
        events = EventLoader.queryEventsCachedByRange(this.context.getContentResolver(), this.context,
                randomId, startDate, endDate);
        // The comparison uses the freshly queried events before cachedEvents is replaced, so the
        // order of these statements decides whether changes are seen.
        if (!todayKey.equals(lastDateKey) || needsRedraw()) {
            lastDateKey = todayKey;
            cachedEvents = events;
            indexEvents(events);
            buildRemoteViews(context, appWidgetManager);
        }
        forceRefresh = false;
    }

    /**
     * Shifts the input date by weekOffset weeks, moves back to the configured first weekday, then
     * emits one DayCell per day for seven days while recording each date's position in dateIndex.
     * Month values are handled 1-based for cells and keys and 0-based when passed to lunar
     * lookups. It also sets firstCellDate and lastCellDate.
     */
    public final ArrayList<DayCell> buildDayCells(Context context, int inputDay, int inputMonth, int inputYear) {
        dateIndex.clear();

        int firstDayOfWeek = getWeekStartDay();

        ArrayList<DayCell> cells = new ArrayList<>();

        int rowIndex = 0;

        Calendar referenceCal = Calendar.getInstance();
        referenceCal.set(Calendar.DATE, inputDay);
        referenceCal.set(Calendar.MONTH, inputMonth - 1);
        referenceCal.set(Calendar.YEAR, inputYear);
        referenceCal.set(Calendar.HOUR_OF_DAY, 0);
        referenceCal.set(Calendar.MINUTE, 0);
        referenceCal.set(Calendar.SECOND, 0);
        referenceCal.add(Calendar.DATE, weekOffset * 7);

        // Keeps the shifted date before it is moved to the week start, so the move can be checked
        // against it.
        Calendar todayCal = (Calendar) referenceCal.clone();
        // Calendar resolves a DAY_OF_WEEK inside the week defined by its locale, so it can land
        // after the shifted date; on a Sunday with a Monday week start in a Sunday-first locale it
        // moves to the next day, and the check below steps back seven days to the previous Monday.
        referenceCal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);

        if (referenceCal.after(todayCal))
            referenceCal.add(Calendar.DATE, -7);

        int dayOfWeek = referenceCal.get(Calendar.DAY_OF_WEEK);

        Calendar monthStartCal = Calendar.getInstance();
        monthStartCal.setTime(referenceCal.getTime());

        // start of the first row; computed but not used further
        if (firstDayOfWeek == Calendar.SUNDAY) {
            monthStartCal.add(Calendar.DATE, -dayOfWeek + 1);

            if (monthStartCal.get(Calendar.MONTH) == referenceCal.get(Calendar.MONTH))
                monthStartCal.add(Calendar.DATE, -7);
        }
        else if (firstDayOfWeek == Calendar.MONDAY) {
            monthStartCal.add(Calendar.DATE, -dayOfWeek + 2);

            if (monthStartCal.get(Calendar.MONTH) == referenceCal.get(Calendar.MONTH))
                monthStartCal.add(Calendar.DATE, -7);
        }

        int month = 0, day = 0, lastYear = 0;

        boolean fetchCalHoliday = Settings.highlight1To15;
        boolean hasImportant = false;
        String text = "";
        String extra;
        boolean grayHoliday;
        boolean ch, jp, hasFestival;

        // day loop
        for (int i = 1; i < 8; i++) {
            int year = referenceCal.get(Calendar.YEAR);
            month = referenceCal.get(Calendar.MONTH);
            day = referenceCal.get(Calendar.DATE);
            dayOfWeek = referenceCal.get(Calendar.DAY_OF_WEEK);
            Drawable image = null;

            int column = (i - 1) % 7;
            if (column == 0 && i > 1)
                rowIndex++;  //跳下一行

            if (rowIndex >= 2) {  // one row only
                break;
            }

            // Converts the 0-based Calendar month to 1-based; lookups below pass month - 1 to go
            // back to 0-based.
            month++;
            int color;

            ch = Settings.isChinese && Settings.lunarCal;
            jp = Settings.isJapanese && (Settings.sixYuk || Settings.japTermFest);
            hasFestival = ch;

            // Chinese lunar or Japanese labels come from getDayInfo; with neither, an alternate
            // calendar text or an empty label is used.
            if (ch || jp) {
                LabeledRecord dayInfo = getDayInfo(day, month - 1, year);
                if (dayInfo != null) {
                    hasImportant = fetchCalHoliday && CalendarUtils.isFirstOrFifteenth(dayInfo);

                    // Normalizes a null festival so the empty-string test below picks the plain
                    // lunar label.
                    if (dayInfo.festivalText == null) dayInfo.festivalText = "";

                    // Without a festival the label is the lunar day name, or the month name on
                    // lunar day 1; with one, the festival is shown, the lunar day is appended when
                    // highlighting of the 1st and 15th applies, and on lunar day 1 the festival is
                    // combined with the month name instead.
                    if (dayInfo.festivalText.equals("")) {
                        text = dayInfo.lunarText;
                        if (dayInfo.lunarDay == 1) {
                            text = dayInfo.monthName;
                        }
                        hasFestival = false;
                    } else {
                        text = dayInfo.festivalText;
                        if (hasImportant)
                            text = text + " " + dayInfo.lunarText;
                        if (dayInfo.lunarDay == 1) {
                            text = CalendarUtils.combineLabels(dayInfo.festivalText, dayInfo.monthName);
                        }
                        hasFestival = true;
                    }

                    extra = dayInfo.lunarText;
                    if (extra == null) extra = "";

                    // Lunar day 1 marks a month start, which is passed on to resolveDayLabel as
                    // the grayHoliday flag.
                    grayHoliday = dayInfo.lunarDay == 1;
                } else {
                    extra = "";
                    grayHoliday = false;
                    hasImportant = false;
                }
            } else if (Settings.showAltCalendar) {
                text = LunarDate.getAltCalendarText(year, month - 1, day);
                extra = "";
                grayHoliday = false;
            } else {
                text = "";
                extra = "";
                grayHoliday = false;
            }

            // resolveDayLabel returns the final label plus flags that drive color and cell flags
            // below; its label replaces the text built above.
            DatePickerOptions dayInfoObj = EventUtils.resolveDayLabel(text, day, month - 1, year, extra, grayHoliday);

            text = dayInfoObj.label;

            // The Sunday column is column 0 with a Sunday start and column 6 with a Monday start;
            // it and any day flagged by lunarEnabled get normalTextColor, while the Saturday
            // column gets weekendTextColor.
            if ((firstDayOfWeek == Calendar.SUNDAY && column == 0) || (firstDayOfWeek == Calendar.MONDAY && column == 6) || dayInfoObj.lunarEnabled)
                color = normalTextColor;
            else if ((firstDayOfWeek == Calendar.SUNDAY && column == 6) || (firstDayOfWeek == Calendar.MONDAY && column == 5)) {
                color = weekendTextColor;
            } else {
                color = defaultTextColor;
            }

            // A day flagged by notifyEnabled is drawn in black whatever its column.
            if (dayInfoObj.notifyEnabled) {
                ColorUtil.getBlackOpaque();
                color = Color.BLACK;
            }

            if (i == 1) {
                firstCellDate = CalendarUtils.toCalendar(day, month - 1, year);
            }

            // Arguments land positionally: hasFestival in isChineseCalendar, lunarEnabled in
            // isRedDay, notifyEnabled in isOrangeDay, hasImportant in isGrayDay, the lunar text in
            // festivalColor and weekStartSunday in isWeekNumber.
            addDayCell(cells, day, dayOfWeek, month, year, text, true, 0, color, image, hasFestival, dayInfoObj.lunarEnabled, dayInfoObj.notifyEnabled, hasImportant, extra, dayInfoObj.weekStartSunday);
            // cells.size() after the add is the 1-based position of the new cell; indexDate stores
            // it minus one, with the same 1-based month that indexEvents uses in its keys.
            indexDate(day, month, year, cells.size());
            referenceCal.add(Calendar.DATE, 1);
            lastYear = year;
        }

        // day, month and lastYear still hold the values of the seventh cell, because they are
        // assigned before the calendar advances.
        lastCellDate = CalendarUtils.getEndCalendar(day, month - 1, lastYear);

        return cells;
    }

    /**
     * Fills the seven weekday labels in column order and colors the Sunday and Saturday columns to
     * match the day number colors chosen in buildDayCells. English uses single letters, Chinese
     * uses string resources, and other languages format names from CalendarService.weekdayFormat.
     */
    public final void setWeekdayHeaders(Context context, int firstDayOfWeek, RemoteViews rv) {
        // firstDayOfWeek comes from getWeekStartDay, which maps every weekStartIndex other than 1
        // to Sunday, so this branch also runs for indexes above 1, and those take the Monday-first
        // label order in the inner check below.
        if (firstDayOfWeek == Calendar.SUNDAY) {
            if (Settings.isEnglish) {
                setTextSafe(rv, R.id.txtDW1, "S");
                setTextSafe(rv, R.id.txtDW2, "M");
                setTextSafe(rv, R.id.txtDW3, "T");
                setTextSafe(rv, R.id.txtDW4, "W");
                setTextSafe(rv, R.id.txtDW5, "T");
                setTextSafe(rv, R.id.txtDW6, "F");
                setTextSafe(rv, R.id.txtDW7, "S");
            }
            else {
                if (!Settings.isChinese) {
                    // Each formatAndSet call receives the next DAY_OF_WEEK value in turn, starting
                    // from a calendar set to 1, and the Saturday label is formatted from the
                    // calendar as the last call leaves it.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.DAY_OF_WEEK, 1);
                    String sunday = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 2);
                    String monday = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 3);
                    String tuesday = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 4);
                    String wednesday = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 5);
                    String thursday = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 6);
                    String friday = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 7);
                    String saturday = CalendarService.weekdayFormat.format(calendar.getTime());

                    if (Settings.weekStartIndex == 0) {// Sunday first
                        setTextSafe(rv, R.id.txtDW1, sunday);
                        setTextSafe(rv, R.id.txtDW2, monday);
                        setTextSafe(rv, R.id.txtDW3, tuesday);
                        setTextSafe(rv, R.id.txtDW4, wednesday);
                        setTextSafe(rv, R.id.txtDW5, thursday);
                        setTextSafe(rv, R.id.txtDW6, friday);
                        setTextSafe(rv, R.id.txtDW7, saturday);
                    }
                    else {
                        setTextSafe(rv, R.id.txtDW1, monday);
                        setTextSafe(rv, R.id.txtDW2, tuesday);
                        setTextSafe(rv, R.id.txtDW3, wednesday);
                        setTextSafe(rv, R.id.txtDW4, thursday);
                        setTextSafe(rv, R.id.txtDW5, friday);
                        setTextSafe(rv, R.id.txtDW6, saturday);
                        setTextSafe(rv, R.id.txtDW7, sunday);
                    }
                }
                else {
                    setTextSafe(rv, R.id.txtDW1, context.getString(R.string.sun));
                    setTextSafe(rv, R.id.txtDW2, context.getString(R.string.mon));
                    setTextSafe(rv, R.id.txtDW3, context.getString(R.string.tue));
                    setTextSafe(rv, R.id.txtDW4, context.getString(R.string.wed));
                    setTextSafe(rv, R.id.txtDW5, context.getString(R.string.thu));
                    setTextSafe(rv, R.id.txtDW6, context.getString(R.string.fri));
                    setTextSafe(rv, R.id.txtDW7, context.getString(R.string.sat));
                }
            }

            // With a Sunday start the first column is Sunday and the last is Saturday, matching
            // the column colors in buildDayCells.
            setTextColor(rv, R.id.txtDW1, normalTextColor);
            setTextColor(rv, R.id.txtDW2, dayOfWeekColor);
            setTextColor(rv, R.id.txtDW3, dayOfWeekColor);
            setTextColor(rv, R.id.txtDW4, dayOfWeekColor);
            setTextColor(rv, R.id.txtDW5, dayOfWeekColor);
            setTextColor(rv, R.id.txtDW6, dayOfWeekColor);
            setTextColor(rv, R.id.txtDW7, weekendTextColor);
        }
        else if (firstDayOfWeek ==  Calendar.MONDAY) {
            if (Settings.isEnglish) {
                setTextSafe(rv, R.id.txtDW1, "M");
                setTextSafe(rv, R.id.txtDW2, "T");
                setTextSafe(rv, R.id.txtDW3, "W");
                setTextSafe(rv, R.id.txtDW4, "T");
                setTextSafe(rv, R.id.txtDW5, "F");
                setTextSafe(rv, R.id.txtDW6, "S");
                setTextSafe(rv, R.id.txtDW7, "S");
            }
            else if (Settings.isChinese ) {
                setTextSafe(rv, R.id.txtDW1, context.getString(R.string.mon));
                setTextSafe(rv, R.id.txtDW2, context.getString(R.string.tue));
                setTextSafe(rv, R.id.txtDW3, context.getString(R.string.wed));
                setTextSafe(rv, R.id.txtDW4, context.getString(R.string.thu));
                setTextSafe(rv, R.id.txtDW5, context.getString(R.string.fri));
                setTextSafe(rv, R.id.txtDW6, context.getString(R.string.sat));
                setTextSafe(rv, R.id.txtDW7, context.getString(R.string.sun));
            }
            else {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_WEEK, 1);
                String sunday = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 2);
                String monday = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 3);
                String tuesday = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 4);
                String wednesday = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 5);
                String thursday = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 6);
                String friday = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 7);
                String saturday = CalendarService.weekdayFormat.format(calendar.getTime());
                if (Settings.weekStartIndex == 0) {// Sunday first
                    setTextSafe(rv, R.id.txtDW1, sunday);
                    setTextSafe(rv, R.id.txtDW2, monday);
                    setTextSafe(rv, R.id.txtDW3, tuesday);
                    setTextSafe(rv, R.id.txtDW4, wednesday);
                    setTextSafe(rv, R.id.txtDW5, thursday);
                    setTextSafe(rv, R.id.txtDW6, friday);
                    setTextSafe(rv, R.id.txtDW7, saturday);
                }
                else {
                    setTextSafe(rv, R.id.txtDW1, monday);
                    setTextSafe(rv, R.id.txtDW2, tuesday);
                    setTextSafe(rv, R.id.txtDW3, wednesday);
                    setTextSafe(rv, R.id.txtDW4, thursday);
                    setTextSafe(rv, R.id.txtDW5, friday);
                    setTextSafe(rv, R.id.txtDW6, saturday);
                    setTextSafe(rv, R.id.txtDW7, sunday);
                }
            }
            // With a Monday start column 6 is Saturday and column 7 is Sunday, which swaps where
            // the two weekend colors go.
            setTextColor(rv, R.id.txtDW1, Color.BLACK);
            setTextColor(rv, R.id.txtDW2, Color.BLACK);
            setTextColor(rv, R.id.txtDW3, Color.BLACK);
            setTextColor(rv, R.id.txtDW4, Color.BLACK);
            setTextColor(rv, R.id.txtDW5, Color.BLACK);
            setTextColor(rv, R.id.txtDW6, weekendTextColor);
            setTextColor(rv, R.id.txtDW7, normalTextColor);
        }
    }

    /**
     * Index 1 selects Monday; 0 and every other value select Sunday.
     */
    public static int getWeekStartDay() {
        if (Settings.weekStartIndex == 0)
            return Calendar.SUNDAY;
        if (Settings.weekStartIndex == 1)
            return Calendar.MONDAY;
        return Calendar.SUNDAY;
    }

    /**
     * Lunar data takes precedence: a Japanese locale with lunarCal on still gets lunar records.
     * The month is 0-based, and any exception gives null, which buildDayCells treats as a day
     * without labels.
     */
    public static LabeledRecord getDayInfo(int day, int month, int year) {
        try {
            if (Settings.lunarCal) {
                return loadLunarDayInfo(year, month, day);

            } else if (Settings.isJapanese) {
                return loadDayInfoSimple(year, month, day);

            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the cached record for a key such as year/3/5 for month index 2 and day 5, or builds
     * one from LunarDate and caches it. loadDayInfoSimple uses the same key format, so whichever
     * fills a date first serves both.
     */
    public static LabeledRecord loadLunarDayInfo(int year, int month, int day) {
        int lunarDate;
        String cacheKey = year + "/" + (month + 1) + "/" + day;
        LabeledRecord result;

        if (LunarStore.cache != null && LunarStore.cache.get(cacheKey) != null) {
            return LunarStore.cache.get(cacheKey);
        }

        Calendar calendar = com.google.code.yadview.CalendarNow
                .with(Calendar.YEAR, year, Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

         try {
             LunarDate date = new LunarDate(calendar);

             lunarDate = date.day;
             String lunar = date.getDayName(date.day);
             String holiday = date.getFestival(year, month, day);
             String twentyfourHoliday = date.getSolarTerm(year, month, day);

             result = new LabeledRecord();

             result.lunarText = lunar;
             result.lunarDay = lunarDate;
             result.lunarMonth = date.month;
             result.monthName = date.getMonthName();

             // combine the solar term and the festival when both are present
             if (twentyfourHoliday.equals("") && holiday.equals(""))
                 result.festivalText = "";
             else if (!twentyfourHoliday.equals("") && holiday.equals(""))
                 result.festivalText = twentyfourHoliday ;
             else if (twentyfourHoliday.equals("") && !holiday.equals(""))
                 result.festivalText = holiday;
             else if (!twentyfourHoliday.contains(holiday))
                 result.festivalText = twentyfourHoliday + EventUtils.getSeparator(holiday, twentyfourHoliday) + holiday;
             else
                 result.festivalText = holiday;

         } catch (Exception e) {
             e.printStackTrace();
             // A failed date still gets a record with empty texts, and it is cached below, so the
             // same date is not recomputed on later lookups.
             result = new LabeledRecord();
             result.lunarText = "";
             result.festivalText = "";
         }

         LunarStore.cache.put(cacheKey, result);

        return result;
    }

    /**
     * Builds Japanese day labels: the lunar text holds the six-day label only when sixYuk is on,
     * and the festival holds the Japanese holiday only when japTermFest is on. Results and
     * failures are cached the same way as in loadLunarDayInfo.
     */
    public static LabeledRecord loadDayInfoSimple(int year, int month, int day) {
        int lunarDate;
        LabeledRecord result;

        String cacheKey = year + "/" + (month + 1) + "/" + day;

        if (LunarStore.cache != null && LunarStore.cache.get(cacheKey) != null) {
            return LunarStore.cache.get(cacheKey);
        }

        Calendar calendar = com.google.code.yadview.CalendarNow
                .with(Calendar.YEAR, year, Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        try {
            LunarDate date = new LunarDate(calendar);
            String lunar = "";
            if (Settings.sixYuk)
                lunar = date.getSixYuk();

            String holiday = "";
            if (Settings.japTermFest)
                holiday = date.getJapaneseHoliday(year, month, day);

            lunarDate = date.day;
            result = new LabeledRecord();
            result.lunarText = lunar;
            result.festivalText = holiday;
            result.lunarDay = lunarDate;
            result.lunarMonth = date.month;
            result.monthName = date.getMonthName();

        } catch (Exception e) {
            e.printStackTrace();
            result = new LabeledRecord();
            result.lunarText = "";
            result.festivalText = "";
        }

        LunarStore.cache.put(cacheKey, result);

        return result;
    }

    /**
     * Inflates one of two layouts, fills the header and each day cell by looking up per-cell view
     * ids by name, sets text, colors, icons and backgrounds, wires the buttons and pushes the
     * result to every widget instance. It reads dayCells after indexEvents has attached events,
     * and resets viewTexts so hideDuplicateRow sees only this drawing.
     */
    public final void buildRemoteViews(Context context, AppWidgetManager appWidgetManager) {
        RemoteViews weekView;
        viewTexts = new Hashtable<>();

        if (Settings.dayBoxStyleIndex == 0)
            weekView = new RemoteViews(context.getPackageName(), R.layout.week_widget);
        else
            weekView = new RemoteViews(context.getPackageName(), R.layout.week_widget_up);

        bindHeader(context, weekView);

        applyWeekdayBarVisibility(context, weekView);

        boolean isDefaultStyle = isDefaultWeekStyle();

        // With seven cells row stays 1 and column runs 1 to 7, so the ids looked up are names such
        // as tvDesc2Row1Col4.
        int row = 1;
        int column = 0;

        // loop over the days
        for (int index = 0; index != dayCells.size(); index++) {
            column ++;
            DayCell cell = dayCells.get(index);

            int tvDayRowid = getDayRowViewId(context, row, column);
            int tvDesc1RowId = getDesc1ViewId(context, row, column);
            int tvDesc2RowId = getDesc2ViewId(context, row, column);
            int tvDesc3RowId = getDesc3ViewId(context, row, column);
            int tvImageRowId= getImageViewId(context, row, column);
            int rlRowId= getRowViewId(context, row, column);
            MonthWidgetUpdater.applyDayTextSize(weekView, tvDesc1RowId, this.context, true);
            MonthWidgetUpdater.applyDayTextSize(weekView, tvDesc2RowId, this.context, true);
            MonthWidgetUpdater.applyDayTextSize(weekView, tvDesc3RowId, this.context, true);
            String cellText = String.valueOf(cell.text);
            boolean highlight;
            // Highlighting depends on the cell's isGrayDay flag, set from the 1st/15th check in
            // buildDayCells, and only when that setting is on.
            if (Settings.highlight1To15)
                highlight = cell.isGrayDay;
            else
                highlight = false;

            // pre-set to blank
            setTextSafe(weekView, tvDesc1RowId, "");
            setTextSafe(weekView, tvDesc2RowId, "");
            setTextSafe(weekView, tvDesc3RowId, "");
            setBackgroundColorSafe(weekView, tvDesc1RowId, Color.TRANSPARENT);
            setBackgroundColorSafe(weekView, tvDesc2RowId, Color.TRANSPARENT);
            setBackgroundColorSafe(weekView, tvDesc3RowId, Color.TRANSPARENT);

            setTextSafe(weekView, tvDesc1RowId, cell.text);

            setTextSafe(weekView, tvDayRowid, String.valueOf(cell.day));
            MonthWidgetUpdater.applyDayNumberStyle(weekView, tvDayRowid, cell.day);
            setTextColor(weekView, tvDayRowid, cell.color);

            int iconColor;
            int colorIndex;
            boolean specialCase;
            String eventName;

            // Sorts the cell's events, then walks them: events starting on this date show their
            // titles, while events that began earlier are shown or blanked by style. Only the
            // first three slots receive text; later events still affect counters, colors and
            // icons.
            if (cell.events != null && cell.events.size() > 0) {
                ArrayList<EventColorEntry> colorEntryList = new ArrayList<>();

                if (cell.events != null)
                    Collections.sort(cell.events, EventUtils.eventComparator);

                // rowsNeeded is the number of free lines reported for the cell; it later decides
                // where the day label goes and how many lines each slot may use.
                int rowsNeeded = EventUtils.getFreeLineCount(cell, false);

                String eventCellText = EventUtils.getDayDescription(cell);

                eventName = "";
                int eventInRow = 0;
                specialCase = false;

                for (int eventIndex = 0; eventIndex != cell.events.size(); eventIndex++) {
                    CalendarEvent event = cell.events.get(eventIndex);
                    calendar.setTimeInMillis(event.startMillis);

                    String text;

                    int dayOfMonth = calendar.get(Calendar.DATE);
                    int monthValue = calendar.get(Calendar.MONTH);
                    int yearValue = calendar.get(Calendar.YEAR);

                    // eventInRow counts every processed event, including blanked ones, so the
                    // fifth event starting on this date stops the loop before being drawn.
                    eventInRow++;
                    boolean isContinuation;
                    if ((dayOfMonth == cell.day && monthValue + 1 == cell.month && yearValue == cell.year)) {
                        text = event.getTitle().trim();
                        eventName = CalendarUtils.localizeText(this.context, text);
                        eventName = eventName.trim();

                        if (eventInRow > 4)
                            break;
                        isContinuation = false;
                    }
                    else if (isDefaultStyle && EventUtils.isCompactLayout()) {
                        if (index == 0) {
                            text = event.getTitle().trim();
                            eventName = CalendarUtils.localizeText(this.context, text);
                            eventName = eventName.trim();
                            isContinuation = false;
                        }
                        else if (eventInRow == 1) {
                            eventName = cell.text;
                            specialCase = cell.isChineseCalendar;
                            isContinuation = true;
                        }
                        else {
                            eventName = "";
                            isContinuation = false;
                        }
                    }
                    else {
                        // Non-default styles always show titles; the default non-compact style
                        // shows a title only in the first cell and blanks the rest.
                        if (!isDefaultStyle) {
                            text = event.getTitle().trim();
                            eventName = CalendarUtils.localizeText(this.context, text);
                            eventName = eventName.trim();

                            if (eventInRow > 4)
                                break;
                        }
                        else if (index == 0) {
                            text = event.getTitle().trim();
                            eventName = CalendarUtils.localizeText(this.context, text);
                            eventName = eventName.trim();
                        }
                        else {
                            eventName = "";
                        }
                        isContinuation = false;
                    }

                    int eventColor;

                    // Completed events are drawn gray and important ones red; otherwise the
                    // event's own color is used.
                    if (event.isCompleted())
                        eventColor = allDayColor;
                    else if (event.isImportant())
                        eventColor = Color.RED;
                    else
                        eventColor = event.getColor();

                    // This local flag covers all-day events and importance 1, unlike
                    // event.isImportant above; in the default style these draw in white text on
                    // the event color at alpha 200.
                    boolean isImportant = event.allDay == 1L || event.importance == 1;
                    int newBackgroundColor = ColorUtil.getColorWithAlpha(eventColor, 200);

                    if (isDefaultStyle) {
                        if (isImportant)
                            eventColor = Color.WHITE;

                        // Continuation lines in the default style use white on Chinese calendar
                        // cells and secondaryColor elsewhere.
                        if (isContinuation) {
                            if (cell.isChineseCalendar)
                                eventColor = Color.WHITE;
                            else
                                eventColor = secondaryColor;
                        }
                    }

                    if (eventInRow == 1) {
                        setTextSafe(weekView, tvDesc1RowId, eventName);
                        setTextColor(weekView, tvDesc1RowId, eventColor);
                        weekView.setViewVisibility(tvDesc1RowId, View.VISIBLE);

                        if (isImportant && isDefaultStyle)
                            setBackgroundColorSafe(weekView, tvDesc1RowId, newBackgroundColor);
                    }
                    else if (eventInRow == 2) {
                        setTextSafe(weekView, tvDesc2RowId, eventName);
                        setTextColor(weekView, tvDesc2RowId, eventColor);
                        weekView.setViewVisibility(tvDesc2RowId, View.VISIBLE);

                        if (isImportant && isDefaultStyle)
                            setBackgroundColorSafe(weekView, tvDesc2RowId, newBackgroundColor);
                    }
                    else if (eventInRow == 3) {
                        setTextSafe(weekView, tvDesc3RowId, eventName);
                        setTextColor(weekView, tvDesc3RowId, eventColor);
                        weekView.setViewVisibility(tvDesc3RowId, View.VISIBLE);

                        if (isImportant && isDefaultStyle)
                            setBackgroundColorSafe(weekView, tvDesc3RowId, newBackgroundColor);
                    }

                    // When the shown name repeats the day description or the event is a holiday,
                    // the label needs no extra line, so rowsNeeded drops to 0 and the day label is
                    // not placed under the events.
                    if (!eventName.equals("") && (eventName.equals(eventCellText) || event.isHoliday()))
                        rowsNeeded = 0;

                    // Only events with an icon index contribute entries; the first one collected
                    // decides the cell's icon below.
                    int iconIndex = event.getIndex();
                    if (iconIndex != -1)  {
                        EventColorEntry entry = new EventColorEntry();
                        entry.iconIndex = iconIndex;
                        entry.color = event.getColor();
                        colorEntryList.add(entry);
                    }
                }

                // With free lines left, the day label goes under the last event line, slot 2 after
                // one event or slot 3 after two. The line limits then share the space: three or
                // more free lines give 1 line per slot, two give 2 each, and one gives 3, 2 and 1.
                if (rowsNeeded > 0) {
                    if (eventInRow == 1) {
                        applyDayColors(weekView, specialCase, cell, tvDesc2RowId, cellText, highlight);
                    }
                    else if (eventInRow == 2) {
                        applyDayColors(weekView, specialCase, cell, tvDesc3RowId, cellText, highlight);
                    }

                    if (rowsNeeded >= 3) {
                        weekView.setInt(tvDesc1RowId, "setMaxLines", 1);
                        weekView.setInt(tvDesc2RowId, "setMaxLines", 1);
                        weekView.setInt(tvDesc3RowId, "setMaxLines", 1);
                    }
                    else if (rowsNeeded == 2) {
                        weekView.setInt(tvDesc1RowId, "setMaxLines", 2);
                        weekView.setInt(tvDesc2RowId, "setMaxLines", 2);
                        weekView.setInt(tvDesc3RowId, "setMaxLines", 2);
                    }
                    else if (rowsNeeded == 1) {
                        weekView.setInt(tvDesc1RowId, "setMaxLines", 3);
                        weekView.setInt(tvDesc2RowId, "setMaxLines", 2);
                        weekView.setInt(tvDesc3RowId, "setMaxLines", 1);
                    }
                }
                else {
                    if (eventInRow > 1) {
                        weekView.setInt(tvDesc1RowId, "setMaxLines", 2);
                        weekView.setInt(tvDesc2RowId, "setMaxLines", 2);
                        weekView.setInt(tvDesc3RowId, "setMaxLines", 2);
                    }
                    else {
                        weekView.setInt(tvDesc1RowId, "setMaxLines", 5);
                    }
                }

                // colors - get 1st value only
                if (eventInRow > 2 && eventInRow + rowsNeeded > 2 || colorEntryList.size() <= 0) {
                    colorIndex = -1;
                    iconColor = 0;
                }
                else {
                    EventColorEntry field = colorEntryList.get(0);
                    iconColor = field.color;
                    colorIndex = field.iconIndex;
                }

                hideDuplicateRow(weekView, tvDesc1RowId, tvDesc2RowId, tvDesc3RowId);

            } else {  // no events
                setTextSafe(weekView, tvDesc2RowId, "");
                weekView.setViewVisibility(tvDesc2RowId, View.GONE);
                setTextSafe(weekView, tvDesc3RowId, "");
                weekView.setViewVisibility(tvDesc3RowId, View.GONE);
                eventName = "";
                colorIndex = -1;
                iconColor = 0;
                specialCase = false;
            }

            if (colorIndex != -1) {
                MonthWidgetUpdater.applyEventIcon(context, weekView, tvImageRowId, colorIndex, iconColor, rowPadding);
            }
            else {
                weekView.setImageViewResource(tvImageRowId, R.drawable.ic_blank);
            }

            if (eventName == null || eventName.equals(""))
            {
                applyDayColors(weekView, specialCase, cell, tvDesc1RowId, cellText, highlight);
            }

            // Red days recolor all three lines, overriding event colors chosen above.
            if (cell.isRedDay)
            {
                setTextColor(weekView, tvDesc1RowId, normalTextColor);
                setTextColor(weekView, tvDesc2RowId, normalTextColor);
                setTextColor(weekView, tvDesc3RowId, normalTextColor);
            }

            // The base background follows the weekday; the checks below override it in priority
            // order: today, then orange days, then week-number cells in a special mode, then red
            // days.
            int dayOfWeek = cell.dayOfWeek;
            if (dayOfWeek == Calendar.SUNDAY)
                weekView.setInt(rlRowId, "setBackgroundColor", sundayBackgroundColor);
            else if (dayOfWeek == Calendar.SATURDAY)
                weekView.setInt(rlRowId, "setBackgroundColor", saturdayBackgroundColor);
            else
                weekView.setInt(rlRowId, "setBackgroundColor", weekdayBackgroundColor);

             /* today background */
            if (cell.month == selectedMonth && cell.year == selectedYear && cell.day == selectedDay) {
                weekView.setInt(rlRowId, "setBackgroundColor", todayBackgroundColor);
            }
            else if (cell.isOrangeDay) {
                weekView.setInt(rlRowId, "setBackgroundColor", weekdayBackgroundColor);
            }
            else if (cell.isWeekNumber && Settings.isAnySpecialMode()) {
                weekView.setInt(rlRowId, "setBackgroundColor", highlightBackgroundColor);
            }
            else if (cell.isRedDay) {
                weekView.setInt(rlRowId, "setBackgroundColor", sundayBackgroundColor);
            }

            if (column == 7) {
                row++;
                column = 0;
            }
        }

        // The layout's second row is hidden but keeps its space, since only one row of cells is
        // filled.
        weekView.setViewVisibility(R.id.row2, View.INVISIBLE);

        weekView.setOnClickPendingIntent(R.id.holderLinearLayout,
                PendingIntentFactory.getActivity(context, 0, new Intent(context, AgeActivity.class), 0));

         /* 上一页 */
        Intent prevIntent = new Intent(context, WeekWidgetButtonReceiver.class);
        prevIntent.putExtra("prev", true);

         /* 下一页 */
        Intent nextIntent = new Intent(context, WeekWidgetButtonReceiver.class);
        nextIntent.putExtra("next", true);

         /* 标题栏 */
        Intent topIntent = new Intent(context, WeekWidgetButtonReceiver.class);
        topIntent.putExtra("dummy", true);

         /* 重置 */
        Intent resetIntent = new Intent(context, WeekWidgetButtonReceiver.class);
        resetIntent.putExtra("reset", true);

        /* 行程 */
        Intent intentAdd = new Intent(context, ShortcutAddEventActivity.class);
        intentAdd.putExtra("mode", "add_dayview");
        intentAdd.putExtra("allday", false);
        intentAdd.putExtra("startmillis", Calendar.getInstance().getTimeInMillis());
        intentAdd.putExtra("eventname", "");
        intentAdd.putExtra("iconNum", -1);
        intentAdd.putExtra("forcetime", false);
        intentAdd.putExtra("widget", true);

        weekView.setOnClickPendingIntent(R.id.btnAdd, PendingIntentFactory.getActivity(context, 0, intentAdd, PendingIntent.FLAG_UPDATE_CURRENT));
        weekView.setOnClickPendingIntent(R.id.btnNext, PendingIntentFactory.getBroadcast(context, 1, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        weekView.setOnClickPendingIntent(R.id.btnPrev, PendingIntentFactory.getBroadcast(context, 2, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        weekView.setOnClickPendingIntent(R.id.topRelativeLayout, PendingIntentFactory.getBroadcast(context, 3, topIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // One reset intent serves both the month title and the refresh button.
        PendingIntent piReset = PendingIntentFactory.getBroadcast(context, 4, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        weekView.setOnClickPendingIntent(R.id.tvMonth, piReset);
        weekView.setOnClickPendingIntent(R.id.btnRefresh, piReset);

        // Updating by ComponentName applies the same views to every instance of the provider.
        appWidgetManager.updateAppWidget(new ComponentName(this.context, WeekWidget.class), weekView);
    }

    /**
     * Always sets the text, but records it in viewTexts and makes the view visible only when it is
     * non-empty; an empty text leaves visibility as it was.
     */
    public void setTextSafe(RemoteViews weekView, int resId, String text) {
        weekView.setTextViewText(resId, text);

        if (text != null && !text.equals("")) {
            viewTexts.put(resId, text);
        }

        if (text != null && !text.equals(""))
            weekView.setViewVisibility(resId, View.VISIBLE);
    }

    /**
     * Exceptions from recording the background change are printed and ignored, so one failing view
     * does not stop the rest of the drawing.
     */
    public void setBackgroundColorSafe(RemoteViews weekView, int resId, int color) {
        try {
            weekView.setInt(resId, "setBackgroundColor", color);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setTextColor(RemoteViews weekView, int resId, int color) {
        weekView.setTextColor(resId, color);
    }

    /**
     * The per-cell helpers below build a view name from a prefix, the row and the column and
     * resolve it through getIdentifier, which returns 0 when no such id exists.
     */
    public final int getDayRowViewId(Context context, int row, int col) {
        return context.getResources().getIdentifier("tvDayRow" + row + "Col" + col, "id", context.getPackageName());
    }

    public final int getDesc1ViewId(Context context, int row, int col) {
        return context.getResources().getIdentifier("tvDesc1Row" + row + "Col" + col, "id", context.getPackageName());
    }

    public final int getDesc2ViewId(Context context, int row, int col) {
        return context.getResources().getIdentifier("tvDesc2Row" + row + "Col" + col, "id", context.getPackageName());
    }

    public final int getDesc3ViewId(Context context, int row, int col) {
        return context.getResources().getIdentifier("tvDesc3Row" + row + "Col" + col, "id", context.getPackageName());
    }

    public final int getImageViewId(Context context, int row, int col) {
        return context.getResources().getIdentifier("imageRow" + row + "Col" + col, "id", context.getPackageName());
    }

    public final int getRowViewId(Context context, int row, int col) {
        return context.getResources().getIdentifier("rlRow" + row + "Col" + col, "id", context.getPackageName());
    }

    /**
     * Forced flags and a missing cache count as changed; otherwise the lists must match in size
     * and, at each position, in title, color, modification and stamp times, start time and
     * description. Comparison is positional, so a reordered list also counts as changed, and any
     * exception, such as a null title, is treated as a change.
     */
    public final boolean needsRedraw() {
        if (forceUpdate)
            return true;
        if (forceRefresh)
            return true;
        try {
            if (cachedEvents != null) {
                if (cachedEvents.size() != events.size()) {
                    return true;
                }
                for (int i = 0; i != cachedEvents.size(); i++) {
                    CalendarEvent prevEvent = cachedEvents.get(i);
                    CalendarEvent nextEvent = events.get(i);
                    if (!prevEvent.rawTitle.equals(nextEvent.rawTitle) ||
                            prevEvent.getColor() != nextEvent.getColor() ||
                            prevEvent.lastModifiedMillis != nextEvent.lastModifiedMillis ||
                            prevEvent.dtStampMillis != nextEvent.dtStampMillis ||
                            prevEvent.startMillis != nextEvent.startMillis ||
                            prevEvent.description != nextEvent.description) {
                        return true;
                    }
                }
            } else {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public final void setIconBlank(RemoteViews views, int resId) {
        views.setImageViewResource(resId, R.drawable.ic_blank);
    }

    public void setImageBitmap(RemoteViews views, int resId, Bitmap bitmap) {
        views.setImageViewBitmap(resId, bitmap);
    }

    public final void setBackgroundColor(RemoteViews views, int resId, int backgroundColorId) {
        views.setInt(resId, "setBackgroundColor", backgroundColorId);
    }

    /**
     * Both values go through method names called on the target view, so the view must offer
     * setWidth and setHeight.
     */
    public final void setSize(RemoteViews views, int rowId, int width, int height) {
        views.setInt(rowId, "setWidth", width);
        views.setInt(rowId, "setHeight", height);
    }

    public final void setMaxLines(RemoteViews views, int textId, int maxLines) {
        views.setInt(textId, "setMaxLines", maxLines);
    }

    public final void hideDuplicateRow(RemoteViews weekView, int tvDesc1RowId, int tvDesc2RowId, int tvDesc3RowId) {
        if (weekView ==  null || viewTexts == null)
            return;

        try {
            String oneText = "";
            if (viewTexts.containsKey(tvDesc1RowId))
                oneText = viewTexts.get(tvDesc1RowId);

            String twoText = "";
            if (viewTexts.containsKey(tvDesc2RowId))
                twoText = viewTexts.get(tvDesc2RowId);

            String threeText = "";
            if (viewTexts.containsKey(tvDesc3RowId))
                threeText = viewTexts.get(tvDesc3RowId);

            if (oneText == null) oneText = "";
            if (twoText == null) twoText = "";
            if (threeText == null) threeText = "";

            if (threeText.equals(twoText) || threeText.equals(oneText))
                weekView.setViewVisibility(tvDesc3RowId, View.GONE);

            if (twoText.equals(oneText))
                weekView.setViewVisibility(tvDesc2RowId, View.GONE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the localized label, or nothing for an empty label, into the given view, which at
     * each call in this class is a description line, then colors it. Chinese calendar cells keep a
     * normal, weekend or holiday color, and otherwise use white for continuation lines or green.
     */
    public final void applyDayColors(RemoteViews weekView, boolean specialCase, DayCell cell, int tvDayRowId, String cellText, boolean highlight) {
        if (weekView ==  null || cell ==  null)
            return;

        if (!cell.text.equals(""))
            setTextSafe(weekView, tvDayRowId, CalendarUtils.localizeText(context, cellText));
        else
            setTextSafe(weekView, tvDayRowId, "");

        if (cell.isChineseCalendar) {
            if (cell.color == normalTextColor || cell.color == weekendTextColor || cell.color == holidayColor) {
                setTextColor(weekView, tvDayRowId, cell.color);
            }
            else {
                if (specialCase)
                    setTextColor(weekView, tvDayRowId, Color.WHITE);
                else
                    setTextColor(weekView, tvDayRowId, greenColor);
            }
        }
        else {
            // Other cells keep their color on weekends; weekdays use secondaryColor or dimColor by
            // month membership, and highlighted days use normalTextColor or holidayColor instead.
            int dayOfWeek = cell.dayOfWeek;
            if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
                setTextColor(weekView, tvDayRowId, cell.color);
            }
            else {
                if (!highlight) {
                    if (cell.from_same_month) {
                        setTextColor(weekView, tvDayRowId, secondaryColor);
                    }
                    else {
                        setTextColor(weekView, tvDayRowId, dimColor);
                    }
                }
                else {
                    if (cell.from_same_month)
                        setTextColor(weekView, tvDayRowId, normalTextColor);
                    else
                        setTextColor(weekView, tvDayRowId, holidayColor);
                }
            }
        }
    }

    /**
     * Needs at least one cell, because it reads the first and last entries directly; month fields
     * are converted back to 0-based for Calendar.
     */
    public final void updateDateRange() {
        if (dayCells != null) {
            DayCell cell = dayCells.get(0);
            int month = cell.month;
            int day = cell.day;
            int year = cell.year;
            startDate = Calendar.getInstance();
            startDate.set(Calendar.DAY_OF_MONTH, day);
            startDate.set(Calendar.MONTH, month - 1);
            startDate.set(Calendar.YEAR, year);

            cell = dayCells.get(dayCells.size() - 1);
            month = cell.month;
            day = cell.day;
            year = cell.year;
            endDate = Calendar.getInstance();
            endDate.set(Calendar.DAY_OF_MONTH, day);
            endDate.set(Calendar.MONTH, month - 1);
            endDate.set(Calendar.YEAR, year);
        }
    }

    /**
     * Attaches each event to the cell of its start date through dateIndex and then to later cells
     * it covers, or, when its start lies outside the week, scans every cell for coverage. All-day
     * events take their start and end from day numbers held in accountName and calendarName, with
     * the end moved to 23:59:59. Cells gather colors and events, and hasImportantEvent is set for
     * cells whose events are important.
     */
    public final void indexEvents(List<CalendarEvent> events)
    {
        Hashtable<String, Boolean> importantDates = new Hashtable<String, Boolean>();
        Calendar eventStart = Calendar.getInstance();
        Calendar eventEnd = Calendar.getInstance();

        // loop thru using event as root
        if (events != null)
        {
            for (int i = 0; i != events.size(); i++)
            {
                if (dateIndex == null) continue;

                CalendarEvent event = events.get(i);
                eventStart.setTimeInMillis(event.startMillis);
                eventEnd.setTimeInMillis(event.endMillis);

                // All-day events are placed by the day numbers in these fields instead of their
                // millis; a non-numeric value throws from parseInt.
                if (event.allDay == 1L) {
                    eventStart= CalendarUtils.fromDayNumber(Integer.parseInt(event.accountName));
                    eventEnd= CalendarUtils.fromDayNumber(Integer.parseInt(event.calendarName));
                    eventEnd.set(Calendar.HOUR_OF_DAY, 23);
                    eventEnd.set(Calendar.MINUTE, 59);
                    eventEnd.set(Calendar.SECOND, 59);
                }

                String dateKey = CalendarUtils.dateKey(
                        eventStart.get(Calendar.DAY_OF_MONTH),
                        eventStart.get(Calendar.MONTH) + 1,
                        eventStart.get(Calendar.YEAR)
                );

                if (dateIndex.containsKey(dateKey))
                {
                    int startIndex = dateIndex.get(dateKey);
                    int key = startIndex;

                    if (dayCells != null)
                    {
                        DayCell cell = dayCells.get(startIndex);
                        cell.colors.add(event.getColor());
                        cell.events.add(event);

                        // importantDates remembers per start date whether any event so far was
                        // important: once true it stays true, otherwise the current event's flag
                        // is stored.
                        if (importantDates.containsKey(dateKey))
                        {
                            if (importantDates.get(dateKey))
                                cell.hasImportantEvent = true;
                            else {
                                cell.hasImportantEvent = event.isImportant();
                                importantDates.put(dateKey, cell.hasImportantEvent);
                            }
                        }
                        else {
                            cell.hasImportantEvent = event.isImportant();
                            importantDates.put(dateKey, cell.hasImportantEvent);
                        }
                        dayCells.set(startIndex, cell);
                    }

                    // add the event to the following days it spans
                    if (CalendarUtils.isMultiDayEvent(context, event.startMillis, event.endMillis, event.accountName, event.calendarName))
                    {
                        while (true)
                        {
                            key ++;
                            if (key >= dateIndex.size())
                                break;

                            DayCell dayCell = dayCells.get(key);
                            Calendar targetDate = CalendarUtils.toCalendar(dayCell.day, dayCell.month - 1, dayCell.year);

                            if (targetDate.after(eventStart) && targetDate.before(eventEnd)) {
                                // Timed continuation entries also add a color, set hasLocation and
                                // copy the raw title into extraText; all-day ones are only added
                                // to the list.
                                if (event.allDay == 0L) {
                                    dayCell.colors.add(event.getColor());
                                    event.hasLocation = true;
                                    event.extraText = event.rawTitle;
                                    dayCell.events.add(event);
                                } else {
                                    dayCell.events.add(event);
                                }
                            }
                        }
                    }
                }
                else {  // event date not in the index
                    try
                    {
                        Calendar cellCalendar = Calendar.getInstance();
                        for (int j = 0; j != dayCells.size(); j++)
                        {
                            DayCell dayCell = dayCells.get(j);
                            // For a timed event starting before the week, each cell is tested at
                            // 00:01 past midnight, so an event still running at the start of the
                            // day is included.
                            if (event.allDay == 0L) {
                                cellCalendar.set(Calendar.DAY_OF_MONTH, dayCell.day);
                                cellCalendar.set(Calendar.MONTH, dayCell.month - 1);
                                cellCalendar.set(Calendar.YEAR, dayCell.year);
                                cellCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                cellCalendar.set(Calendar.MINUTE, 0);
                                cellCalendar.set(Calendar.SECOND, 1);

                                if (cellCalendar.after(eventStart) && cellCalendar.before(eventEnd) && event.allDay == 0L) {
                                    dayCell.colors.add(event.getColor());
                                    event.hasLocation = true;
                                    event.extraText = event.rawTitle;
                                    dayCell.events.add(event);
                                }
                            }
                            else {
                                try {
                                    // All-day events without both day numbers are skipped rather
                                    // than parsed.
                                    if (event.accountName == null || event.calendarName == null ||
                                            event.accountName.equals("") || event.calendarName.equals("")) {
                                        continue;
                                    }
                                    int startKey = Integer.parseInt(event.accountName);
                                    int endKey = Integer.parseInt(event.calendarName);
                                    Calendar eventCalendar = CalendarUtils.fromDayNumber(startKey);
                                    eventCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                    eventCalendar.set(Calendar.MINUTE, 0);
                                    eventCalendar.set(Calendar.SECOND, 0);
                                    eventCalendar.set(Calendar.MILLISECOND, 0);
                                    Calendar eventCalendar2 = CalendarUtils.fromDayNumber(endKey);
                                    eventCalendar2.set(Calendar.HOUR_OF_DAY, 23);
                                    eventCalendar2.set(Calendar.MINUTE, 59);
                                    eventCalendar2.set(Calendar.SECOND, 59);
                                    eventCalendar2.set(Calendar.MILLISECOND, 0);
                                    cellCalendar = CalendarUtils.fromDayNumber(CalendarUtils.toDayNumber(dayCell.day, dayCell.month - 1, dayCell.year));

                                    // A cell is skipped unless its day is strictly after the start
                                    // day at midnight and strictly before the end day at 23:59:59.
                                    if (!cellCalendar.after(eventCalendar) || !cellCalendar.before(eventCalendar2)) {
                                        continue;
                                    }
                                    dayCell.colors.add(event.getColor());
                                    try {
                                        event.hasLocation = true;
                                        event.extraText = event.rawTitle;
                                        dayCell.events.add(event);
                                    }
                                    catch (Exception e2){
                                        e2.printStackTrace();
                                    }
                                }
                                catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * index is the 1-based list size just after the cell was added, so the stored position is
     * zero-based and can be used directly with dayCells.get.
     */
    public final void indexDate(int day, int month, int year, int index)
    {
        dateIndex.put(CalendarUtils.dateKey(day, month, year), index - 1);
    }

    public final void hideView(RemoteViews weekView, int resViewId) {
        weekView.setViewVisibility(resViewId, View.GONE);
    }

    public final void makeViewInvisible(RemoteViews weekView, int resViewId) {
        weekView.setViewVisibility(resViewId, View.INVISIBLE);
    }

    public final void showView(RemoteViews weekView, int resViewId) {
        weekView.setViewVisibility(resViewId, View.VISIBLE);
    }

    /**
     * Computes the same shifted date as buildDayCells and shows its month followed by either the
     * offset or the week number: offset -2 appends " (-2" plus the short week unit and ")", since
     * the negative number brings its own sign, while offset 0 appends the localized week string.
     * Then it fills and sizes the weekday labels.
     */
    public final void bindHeader(Context context, RemoteViews weekView) {
        int firstDayOfWeek = getWeekStartDay();

        Calendar dateCal = Calendar.getInstance();
        dateCal.set(Calendar.DATE, selectedDay);
        dateCal.set(Calendar.MONTH, selectedMonth - 1);
        dateCal.set(Calendar.YEAR, selectedYear);
        dateCal.set(Calendar.HOUR_OF_DAY, 0);
        dateCal.set(Calendar.MINUTE, 0);
        dateCal.set(Calendar.SECOND, 0);
        dateCal.add(Calendar.DATE, weekOffset * 7);

        int weekNumber = CalendarUtils.getWeekOfYear(dateCal);
        String weekString = this.context.getString(R.string.week) + " " + String.valueOf(weekNumber);
        // Chinese uses a formatted resource with the number filled in, instead of the word
        // followed by the number.
        if (Settings.isChinese)
            weekString = this.context.getString(R.string.no_x_week, String.valueOf(weekNumber));

        String monthText = "";

        // Chinese and Japanese share one month format, Korean has its own, and every other
        // language uses the default one.
        if (Settings.isChinese || Settings.isJapanese) {
            monthText = CalendarService.chineseMonthFormat.format(dateCal.getTime());
        } else if (Settings.isKorean) {
            monthText = CalendarService.koreanMonthFormat.format(dateCal.getTime());
        } else {
            monthText = CalendarService.monthFormat.format(dateCal.getTime());
        }

        if (Settings.isChinese || Settings.isJapanese) {
            if (weekOffset > 0)
                monthText = monthText + " (+"+ weekOffset + this.context.getString(R.string.week_unit_short) + ")";
            else if (weekOffset < 0)
                monthText = monthText + " ("+ weekOffset + this.context.getString(R.string.week_unit_short) +  ")";
            else
                monthText = monthText + " " + weekString;
        }
        else {
            if (weekOffset > 0)
                monthText = monthText + " (+"+ weekOffset + this.context.getString(R.string.week_unit_short) + ")";
            else if (weekOffset < 0)
                monthText = monthText + " ("+ weekOffset + this.context.getString(R.string.week_unit_short) +  ")";
            else
                monthText = monthText + " " + weekString;
        }

        setTextSafe(weekView, R.id.tvMonth, monthText);

        setWeekdayHeaders(context, firstDayOfWeek, weekView);
        MonthWidgetUpdater.applyHeaderTextSize(weekView, R.id.tvMonth);
        MonthWidgetUpdater.applyDayTextSize(weekView, R.id.txtDW1, this.context, false);
        MonthWidgetUpdater.applyDayTextSize(weekView, R.id.txtDW2, this.context, false);
        MonthWidgetUpdater.applyDayTextSize(weekView, R.id.txtDW3, this.context, false);
        MonthWidgetUpdater.applyDayTextSize(weekView, R.id.txtDW4, this.context, false);
        MonthWidgetUpdater.applyDayTextSize(weekView, R.id.txtDW5, this.context, false);
        MonthWidgetUpdater.applyDayTextSize(weekView, R.id.txtDW6, this.context, false);
        MonthWidgetUpdater.applyDayTextSize(weekView, R.id.txtDW7, this.context, false);
    }

    /**
     * Shows or removes both the weekday bar and the divider above it together, so the header
     * spacing stays consistent.
     */
    public final void applyWeekdayBarVisibility(Context context, RemoteViews weekView) {
        if (Settings.showWeekdayBar)
        {
            weekView.setViewVisibility(R.id.topToWeekSpliter, View.VISIBLE);
            weekView.setViewVisibility(R.id.weekdayLayout, View.VISIBLE);
        }
        else
        {
            hideView(weekView, R.id.topToWeekSpliter);
            weekView.setViewVisibility(R.id.weekdayLayout, View.GONE);
        }
    }

    /**
     * A missing extra reads as false and clears an earlier request; a null intent leaves
     * forceUpdate unchanged.
     */
    public final void readForceUpdateExtra(Intent intent) {
        if (intent != null)
            this.forceUpdate = intent.getBooleanExtra("forceupdate", false);
    }

    /**
     * Draw index 0 selects the default style, which changes how continuing and important events
     * are drawn in buildRemoteViews.
     */
    public final boolean isDefaultWeekStyle() {
        return Settings.dayDrawIndex == 0;
    }
}
