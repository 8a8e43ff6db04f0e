/*
 * Draws a multi-day hour grid and turns touches into requests posted on eventBus. showDate sets
 * firstDay to a midnight and reloads events, which invalidates the view. onDraw then lays out the
 * grid from the view's size and the screen density, and stores each drawn event rectangle in
 * eventRects with its event at the same index in rectEvents. eventAt, and through it taps and long
 * presses, searches those lists, so hit testing reflects the last draw. The shown days change only
 * when showDate is called.
 */
package com.google.code.yadview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ViewSwitcher;

import com.google.common.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import info.selmevia.calendar.CalendarEventRenderer;
import info.selmevia.calendar.CalendarUtils;
import info.selmevia.calendar.DayViewEvents;
import info.selmevia.calendar.DayViewSupport;

/**
 * The day view: an hour grid of one or more days with a strip for all-day events and the events
 * of those days. A tap on an event posts a ViewEventRequest, a tap on an empty slot an
 * AddEventRequest for that hour (or an all-day one in the strip), and a horizontal swipe a
 * ShowDateEvent for the previous or next days; each date change posts a DateChangeEvent.
 */
public class DayView extends android.view.View {
    /**
     * Sizes in dp that each use multiplies by density: at density 2 the header is 80 px, the
     * all-day strip 56 px and the hour-label column 80 px.
     */
    static final int HEADER_DP = 40;
    static final int ALL_DAY_DP = 28;
    static final int HOUR_LABEL_DP = 40;

    /** The day-view setting (Settings.dayViewSetting). */
    public int dayViewSetting;
    /** The bus the view posts its requests on; the page factory subscribes to it. */
    public EventBus eventBus = new EventBus();

    final ViewSwitcher switcher;
    final int numDays;
    final EventResource eventResource;
    final CalendarEventRenderer.ActivityHolder activityHolder;
    final DayViewSupport.CalendarViewBase factory;
    final boolean chinese;
    final boolean lunar;
    final ChineseTranslator translator;
    final PublicHolidayHelper holidays;
    final int sundayColor;
    final int todayColor;
    final DayViewRenderer dayRenderer;
    final EventRenderer eventRenderer;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final GestureDetector gestures;
    final float density;

    /**
     * Midnight of the first shown day once showDate has run; before that it holds the time of
     * construction.
     */
    Calendar firstDay = Calendar.getInstance();
    List<DayViewEvent> events = new ArrayList<DayViewEvent>();
    /**
     * Hit areas filled by onDraw: entry i of eventRects is where entry i of rectEvents was drawn,
     * and an event spanning several shown days has one entry per column.
     */
    final List<RectF> eventRects = new ArrayList<RectF>();
    final List<DayViewEvent> rectEvents = new ArrayList<DayViewEvent>();
    boolean paused = false;

    public DayView(Context context, ViewSwitcher switcher, int numDays, EventResource eventResource,
               CalendarEventRenderer.ActivityHolder activityHolder, DayViewSupport.CalendarViewBase factory,
               boolean chinese, boolean lunar, int calendarType, ChineseTranslator translator,
               PublicHolidayHelper holidays, int sundayColor, int todayColor) {
        super(context);
        this.switcher = switcher;
        this.numDays = Math.max(1, numDays);
        this.eventResource = eventResource;
        this.activityHolder = activityHolder;
        this.factory = factory;
        this.chinese = chinese;
        this.lunar = lunar;
        this.translator = translator;
        this.holidays = holidays;
        this.sundayColor = sundayColor;
        this.todayColor = todayColor;
        this.dayRenderer = factory.buildDayViewRenderer();
        this.eventRenderer = factory.buildEventRenderer();
        this.density = context.getResources().getDisplayMetrics().density;
        setFocusable(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press on empty space does nothing; on an event the renderer is told which
                // one before the context menu opens.
                DayViewEvent event = eventAt(e.getX(), e.getY());
                if (event != null) {
                    eventRenderer.onEventSelected(event);
                    showContextMenu();
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Only a mostly horizontal fling changes days: a leftward swipe (negative vx) goes
                // forward, a rightward one goes back.
                if (Math.abs(vx) > Math.abs(vy)) {
                    move(vx < 0 ? 1 : -1);
                    return true;
                }
                return false;
            }
        });
        setOnTouchListener((v, event) -> gestures.onTouchEvent(event));
    }

    /**
     * Adds the zone offset to get local wall-clock millis, then counts whole days; floorDiv keeps
     * instants before 1970 on the right day. Example: local midnight in UTC+2 is 7200000 ms before
     * a UTC day boundary, and adding the offset lands it on that day instead of the previous one.
     */
    static int julianDay(Calendar day) {
        long local = day.getTimeInMillis() + day.getTimeZone().getOffset(day.getTimeInMillis());
        return (int) Math.floorDiv(local, 86400000L) + CalendarUtils.EPOCH_JULIAN_DAY;
    }

    /** Shows the days from date on and loads their events. */
    public void showDate(Calendar date, boolean animate, boolean scroll) {
        // Works on a clone so the caller's calendar is untouched, then truncates to midnight in
        // that calendar's zone.
        firstDay = (Calendar) date.clone();
        firstDay.set(Calendar.HOUR_OF_DAY, 0);
        firstDay.set(Calendar.MINUTE, 0);
        firstDay.set(Calendar.SECOND, 0);
        firstDay.set(Calendar.MILLISECOND, 0);
        reloadEvents();
        eventBus.post(new DayViewEvents.DateChangeEvent(numDays, (Calendar) firstDay.clone()));
    }

    /** The number of days from the shown first day to date. */
    public int daysFromFirstDay(Calendar date) {
        // Comparing Julian days rather than millis keeps daylight-saving days from skewing the
        // count; dates before the first day give negative numbers.
        return julianDay(date) - julianDay(firstDay);
    }

    public Calendar getFirstDay() {
        return (Calendar) firstDay.clone();
    }

    public List<DayViewEvent> getEvents() {
        return events;
    }

    /** Asks for the days numDays before (-1) or after (1) the shown ones. */
    public void move(int direction) {
        // firstDay is not changed here, and a whole page is skipped: with three days shown, -1
        // asks for the date three days earlier.
        Calendar target = (Calendar) firstDay.clone();
        target.add(Calendar.DATE, direction * numDays);
        eventBus.post(new DayViewEvents.ShowDateEvent(target));
    }

    public void reloadEvents() {
        if (eventResource != null) {
            events = eventResource.loadEvents(getContext(), julianDay(firstDay), numDays);
        }
        redraw();
    }

    public void redraw() {
        invalidate();
    }

    /** Resumes: the events are read again, as they may have changed meanwhile. */
    public void resume() {
        paused = false;
        reloadEvents();
    }

    public void pause() {
        paused = true;
    }

    public void clearEvents() {
        // The hit areas are dropped too, so taps find nothing until the next draw; the view is not
        // invalidated here.
        events = new ArrayList<DayViewEvent>();
        eventRects.clear();
        rectEvents.clear();
    }

    float headerHeight() {
        return HEADER_DP * density;
    }

    float allDayBottom() {
        return headerHeight() + ALL_DAY_DP * density;
    }

    float hourHeight() {
        // The space below the all-day strip is split into 24 rows, at least 1 px so divisions by
        // it stay finite before layout. Example: height 1000 px at density 2 leaves 864 px, so 36
        // px per hour.
        return Math.max(1, (getHeight() - allDayBottom()) / 24f);
    }

    float columnWidth() {
        return Math.max(1, (getWidth() - HOUR_LABEL_DP * density) / numDays);
    }

    float columnLeft(int column) {
        return HOUR_LABEL_DP * density + column * columnWidth();
    }

    /** The title of a day column: weekday and date, then the public holiday or the translated lunar text. */
    String dayTitle(Calendar day) {
        // Weekday and day of month in the default locale; the holiday is looked up with Calendar's
        // 0-based month and appended, translated when a translator is set.
        String title = new SimpleDateFormat("EEE d", Locale.getDefault()).format(day.getTime());
        String holiday = holidays == null ? null
                : holidays.computePublicHoliday(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
        if (holiday != null && !holiday.isEmpty()) {
            title = title + " " + (translator != null ? translator.translateStringByPref(getContext(), holiday) : holiday);
        }
        return title;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float hour = hourHeight();
        float colWidth = columnWidth();
        // Column lefts are truncated to whole pixels for the grid renderer, and every column is
        // marked to be drawn fully; the grid has 24 rows starting below the all-day strip.
        int[] lefts = new int[numDays];
        boolean[] fully = new boolean[numDays];
        for (int i = 0; i < numDays; i++) {
            lefts[i] = (int) columnLeft(i);
            fully[i] = true;
        }
        paint.setColor(Color.LTGRAY);
        if (dayRenderer != null) {
            dayRenderer.drawGridLines(canvas, paint, lefts, colWidth, hour, (int) allDayBottom(), 24, 0, true, true, fully);
        }
        paint.setTextSize(12 * density);
        paint.setColor(Color.GRAY);
        for (int i = 0; i < 24; i++) {
            // Locale.US keeps the labels as two ASCII digits; the baseline sits one text height
            // below the row's top, so each label falls inside its row.
            canvas.drawText(String.format(Locale.US, "%02d", i), 4 * density, allDayBottom() + i * hour + paint.getTextSize(), paint);
        }
        Calendar today = Calendar.getInstance();
        for (int d = 0; d < numDays; d++) {
            Calendar day = (Calendar) firstDay.clone();
            day.add(Calendar.DATE, d);
            boolean isToday = julianDay(day) == julianDay(today);
            boolean isHoliday = day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || (holidays != null
                    && holidays.IsPublicHoliday(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), day.get(Calendar.YEAR)));
            paint.setColor(isToday ? todayColor : isHoliday ? sundayColor : Color.DKGRAY);
            canvas.drawText(dayTitle(day), columnLeft(d) + 4 * density, headerHeight() - 12 * density, paint);
        }
        eventRects.clear();
        rectEvents.clear();
        for (DayViewEvent event : events) {
            for (int d = 0; d < numDays; d++) {
                Calendar day = (Calendar) firstDay.clone();
                day.add(Calendar.DATE, d);
                // Day bounds come from adding a calendar day, so a daylight-saving day is 23 or 25
                // hours long.
                long dayStart = day.getTimeInMillis();
                day.add(Calendar.DATE, 1);
                long dayEnd = day.getTimeInMillis();
                // Skips days the event does not touch: it starts at or after the day's end, or
                // ends at or before its start. A zero-length event exactly at the day's midnight
                // has begin equal to dayStart and is still drawn.
                if (event.begin >= dayEnd || (event.end <= dayStart && event.begin != dayStart)) {
                    continue;
                }
                RectF rect;
                if (event.allDay) {
                    rect = new RectF(columnLeft(d) + 1, headerHeight() + 1, columnLeft(d) + colWidth - 1, allDayBottom() - 1);
                } else {
                    // An event begun on an earlier day is clipped to the top, and one ending later
                    // is clipped to the bottom. Example with 36 px per hour: 9:30 to 10:00 spans
                    // 342 to 360 px below the strip, and a 10-minute event at 9:30 ending at 348
                    // px is stretched to the half-row minimum of 360 px.
                    float top = allDayBottom() + Math.max(0, event.begin - dayStart) / 3600000f * hour;
                    float bottom = allDayBottom() + Math.min(dayEnd - dayStart, event.end - dayStart) / 3600000f * hour;
                    rect = new RectF(columnLeft(d) + 1, top, columnLeft(d) + colWidth - 1, Math.max(bottom, top + hour / 2));
                }
                paint.setColor(eventRenderer.getColor(event));
                canvas.drawRect(rect, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(eventRenderer.getTitle(event), rect.left + 2 * density, rect.top + paint.getTextSize(), paint);
                eventRects.add(rect);
                rectEvents.add(event);
            }
        }
    }

    /** The event drawn at a point, or null. */
    public DayViewEvent eventAt(float x, float y) {
        // Searching backwards returns the topmost, last drawn, event where rectangles overlap.
        for (int i = eventRects.size() - 1; i >= 0; i--) {
            if (eventRects.get(i).contains(x, y)) {
                return rectEvents.get(i);
            }
        }
        return null;
    }

    /** An event opens; an empty slot asks for a new event at that hour, or all day in the strip. */
    public void tap(float x, float y) {
        DayViewEvent event = eventAt(x, y);
        if (event != null) {
            eventBus.post(new DayViewEvents.ViewEventRequest(event, event.begin));
            return;
        }
        if (x < HOUR_LABEL_DP * density || y < headerHeight()) {
            return;
        }
        // The column comes from the x offset past the labels, capped at the last column. Example:
        // x 700 px with 213 px columns after an 80 px label column gives (700 - 80) / 213 = 2.
        int column = Math.min(numDays - 1, (int) ((x - HOUR_LABEL_DP * density) / columnWidth()));
        Calendar start = (Calendar) firstDay.clone();
        start.add(Calendar.DATE, column);
        // In the strip the request is for midnight of that day. Below it, the row index picks the
        // hour, capped at 23, and the minutes stay 0 from firstDay. Example: y 500 px with the
        // strip ending at 136 px and 36 px rows gives 10:00.
        boolean allDay = y < allDayBottom();
        if (!allDay) {
            start.set(Calendar.HOUR_OF_DAY, Math.min(23, (int) ((y - allDayBottom()) / hourHeight())));
        }
        eventBus.post(new DayViewEvents.AddEventRequest(start.getTimeInMillis(), allDay));
    }
}
