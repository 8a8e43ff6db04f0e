/*
 * Draws a home-screen widget that shows one week of days as seven cells, each with its day number,
 * a secondary label and up to three event lines. onHandleWork runs each job: it sets the static
 * selected date to today, loads theme colors and year data, builds the week with buildDayCells and
 * loads events for the first-to-last-cell range. applyEvents then attaches each event to the cells
 * it starts on or spans, using the date-key index that buildDayCells filled. updateWidget turns
 * the cells into RemoteViews and pushes them to every WeekWidget instance. Static state (colors,
 * weekOffset, cachedEvents, lastStateKey, pendingUpdate) carries across runs and decides whether a
 * redraw is skipped.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public class WeekWidgetService extends JobIntentService {
    /**
     * Today's date, written at the start of every onHandleWork run; the month is 1-based, unlike
     * Calendar.MONTH, so every use either subtracts one or compares it with the 1-based month
     * stored in each DayCell.
     */
    private static int selectedDay = 0;
    private static int selectedMonth = 0;
    private static int selectedYear = 0;

    /**
     * Assigned to this service at the start of onHandleWork; updateWidget and applyEvents read it
     * for strings, intents and event spans, so they must run only after that assignment.
     */
    private Context context;

    /**
     * Fetched on the first run that finds it null and then kept for later runs, because the field
     * is static.
     */
    private static AppWidgetManager appWidgetManager;

    /**
     * Theme colors are reloaded at the start of each onHandleWork run, before any cell is built.
     * buildDayCells stores them in cells and updateWidget compares cell colors against them, so
     * both depend on that order.
     */
    private static int holidayColor;

    private static int saturdayColor;

    /**
     * Set to opaque black in onHandleWork; it colors only the five middle header labels of a
     * Sunday-first week.
     */
    private static int weekdayColor;

    /**
     * Read only in updateWidget, where a day with a note keeps its own cell color for the first
     * description line when that color equals this one.
     */
    private static int weekendColor;

    /**
     * Theme text color with its alpha forced to 200 of 255; used for plain weekday descriptions
     * and for day text shown in place of a spanned event.
     */
    private static int normalTextColor;
    /**
     * Text color for events whose isSpecial() is true; it wins over both the dimmed color and the
     * event's own color.
     */
    private static int specialEventColor;

    /**
     * Day-number color for cells that fall on neither the week's Sunday nor Saturday column and
     * are not holidays.
     */
    private static int defaultDayColor;

    /**
     * Cell background fills, each with alpha forced to 200; updateWidget picks one per cell by day
     * of week, then todayBackground replaces it for today's cell.
     */
    private static int sundayBackground;
    private static int saturdayBackground;
    private static int weekdayBackground;
    private static int todayBackground;

    /**
     * Description color for a day that has a note but whose cell color is not a holiday, Saturday
     * or weekend color.
     */
    private static int altTextColor;

    /**
     * Looked up once per service instance; its screen-on state decides whether onHandleWork draws
     * anything.
     */
    private PowerManager powerManager;

    /**
     * Event list used by the last redraw; hasChanged compares the newly loaded list against it
     * item by item. It is the very list passed to applyEvents, so span flags set there are on
     * these items too.
     */
    private static ArrayList<info.selmevia.calendar.EventItem> cachedEvents;

    private ArrayList<info.selmevia.calendar.EventItem> events;

    /**
     * The displayed week's seven cells in display order, built by buildDayCells and filled with
     * events by applyEvents; list indices are the values stored in dayIndexByKey.
     */
    private ArrayList<info.selmevia.calendar.DayCell> dayCells;

    /**
     * Date string of the last redraw; a run that computes a different string redraws without
     * consulting hasChanged.
     */
    private static String lastStateKey = "";

    /**
     * While true, hasChanged reports a change so the next run redraws. It is cleared at the end of
     * every run that finds the screen on and at least one widget placed, whether or not that run
     * redrew.
     */
    public static boolean pendingUpdate = false;

    /**
     * Gives Calendar.MONDAY only when weekStartSetting is exactly 1; every other value, 0
     * included, gives Calendar.SUNDAY. buildDayCells and updateWidget both branch on just these
     * two results.
     */
    public static int getWeekStartDay() {
        int weekStart = Calendar.SUNDAY;
        if (AppSettings.weekStartSetting != 0 &&
            AppSettings.weekStartSetting == 1) {
            weekStart = Calendar.MONDAY;
        }
        return weekStart;
    }

    /**
     * First and last cell dates, set in onHandleWork after buildDayCells and passed to EventLoader
     * as the query range; their time of day is left at the moment they were created.
     */
    private Calendar rangeStart;
    private Calendar rangeEnd;

    // Number of weeks the widget is moved away from the current week
    public static int weekOffset = 0;

    /**
     * Returns seven cells starting on the week-start day that falls on or before the selected date
     * moved by weekOffset weeks. Each cell carries its secondary text, day-number color and
     * holiday flags, and its date key is mapped to its list index. The index map is cleared first
     * so that days from a previously shown week cannot match when applyEvents looks up event
     * dates.
     */
    private ArrayList<DayCell> buildDayCells(int selectedDay, int selectedMonth, int selectedYear) {
        dayIndexByKey.clear();

        boolean showCustomWeek = false;
        // Simple labels count only when at least one of the alternate text or note options is also
        // on; the same test appears in onHandleWork for loading year data.
        if (AppSettings.simpleLabelsEnabled && (AppSettings.showAltDateText || AppSettings.showAltDateNote)) {
            showCustomWeek = true;
        }
        int weekStart = getWeekStartDay();

        ArrayList<DayCell> monthDayCells = new ArrayList<>();
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
        // The month parameter is 1-based, so it is turned back into Calendar's 0-based value here.
        dateCalendar.set(Calendar.MONTH, selectedMonth - 1);
        dateCalendar.set(Calendar.YEAR, selectedYear);
        dateCalendar.set(Calendar.HOUR_OF_DAY, 0);
        dateCalendar.set(Calendar.MINUTE, 0);
        dateCalendar.set(Calendar.SECOND, 0);

        // Example: weekOffset -2 moves the date 14 days back before its week is located.
        dateCalendar.add(Calendar.DAY_OF_MONTH, weekOffset * 7);

        // Snapshot of the shifted date to compare with the week-start day found next; both keep
        // the same time of day, so only the date decides the comparison.
        Calendar selectedCalendar = (Calendar) dateCalendar.clone();

        // Setting DAY_OF_WEEK moves within the Calendar's own week, which begins on the locale's
        // first day, so the result can land after the selected date.
        dateCalendar.set(Calendar.DAY_OF_WEEK, weekStart);

        // Example: the shifted date is a Sunday, weekStart is Monday and the locale week begins on
        // Sunday; the set above lands on the next day, which is after, so 7 days are taken off to
        // reach the Monday before.
        if (dateCalendar.after(selectedCalendar)) {
            dateCalendar.add(Calendar.DAY_OF_MONTH, -7);
        }

        int startDay = dateCalendar.get(Calendar.DAY_OF_WEEK);

        Calendar weekDateCal = Calendar.getInstance();
        weekDateCal.setTime(dateCalendar.getTime());

        if (weekStart == Calendar.SUNDAY) {
            weekDateCal.add(Calendar.DAY_OF_MONTH, (-startDay + 1));

            if (weekDateCal.get(Calendar.MONTH) == dateCalendar.get(Calendar.MONTH)) {
                weekDateCal.add(Calendar.DAY_OF_MONTH, (-7));
            }

        } else if (weekStart == Calendar.MONDAY) {
            weekDateCal.add(Calendar.DAY_OF_MONTH, (-startDay + 2));

            if (weekDateCal.get(Calendar.MONTH) == dateCalendar.get(Calendar.MONTH)) {
                weekDateCal.add(Calendar.DAY_OF_MONTH, (-7));
            }
        }

        int currentRow = 0;
        int weekDay = 0;
        int numRows = 0;
        String secondaryText = "";
        int color = 0;

        int cy = 0;
        int cm = 0;
        int cd = 0;

        // When on, a shown note is followed by the label text for days whose text isSpecialText
        // accepts.
        boolean displayDayOfWeek = AppSettings.appendDayText;

        // Runs seven times, one day per pass, moving dateCalendar forward one day at the end;
        // weekDay counts 0 to 6 and is the column used to pick the day color.
        for (int k = 1; k < 8; k++) {

            int year = dateCalendar.get(Calendar.YEAR);
            int month = dateCalendar.get(Calendar.MONTH);
            int day = dateCalendar.get(Calendar.DAY_OF_MONTH);
            int dayOfWeek = dateCalendar.get(Calendar.DAY_OF_WEEK);

            if (weekDay == 7) {
                numRows++;
                weekDay = 0;
            }

            if (numRows >= 2) {
                break;
            }

            // Becomes the cell's hasNote flag; a found label resets it to false when the label has
            // no note and to true when it has one.
            boolean updateWeekDay = AppSettings.useLocalizedText && AppSettings.fullLabelsEnabled;

            // Labels are used when localized text and full labels are both on, or when simple
            // labels with an alternate option are on; otherwise the month-day text option applies.
            if (AppSettings.useLocalizedText && AppSettings.fullLabelsEnabled || showCustomWeek) {
                info.selmevia.calendar.DayLabel label = getDayLabel(day, month, year);
                if (label != null) {

                    boolean showDayOfWeek = false;
                    if (displayDayOfWeek &&
                        info.selmevia.calendar.CalendarUtil.isSpecialText(label.text)) {
                        showDayOfWeek = true;
                    }

                    // An empty note means the label's text is shown; otherwise the note is shown,
                    // with the text added after a space when displayDayOfWeek is on and
                    // isSpecialText accepts the text.
                    if (label.note.equals("")) {
                        secondaryText = label.text;

                        updateWeekDay = false;
                    } else {
                        secondaryText = label.note;

                        if (showDayOfWeek) {
                            secondaryText += " " + label.text;
                        }

                        updateWeekDay = true;
                    }
                }
            } else {
                // Without labels, the month-day text is shown only when its option is on, else
                // nothing.
                if (AppSettings.showMonthDayText) {

                    secondaryText = info.selmevia.calendar.DayInfo.getMonthDayText(month, day);
                } else {
                    secondaryText = "";
                }
            }

            boolean holiday = false;
            boolean isHoliday = false;
            // A holiday found for the date replaces whatever secondary text was chosen above;
            // isDayOff on its name decides whether it is also a day off, which changes the number
            // color here and the background in updateWidget.
            if (AppSettings.holidayRegion > 0 && DayInfo.holidayTable != null) {
                info.selmevia.calendar.HolidayInfo holidayInfo = info.selmevia.calendar.CalendarUtil.findHoliday(day, month, year);
                if (holidayInfo != null) {
                    secondaryText = holidayInfo.name;
                    holiday = true;
                    isHoliday = info.selmevia.calendar.CalendarUtil.isDayOff(secondaryText);
                }
            }
            // Column 0 is Sunday in a Sunday-first week and column 6 is Sunday in a Monday-first
            // week; either one, or any holiday, gets holidayColor. Example: Monday-first, weekDay
            // 5 is Saturday and gets saturdayColor.
            if (weekStart == Calendar.SUNDAY &&
                weekDay == 0 ||
                weekStart == Calendar.MONDAY &&
                weekDay == 6 ||
                holiday) {

                color = holidayColor;
            } else if (weekStart == Calendar.SUNDAY &&
                weekDay == 6 ||
                weekStart == Calendar.MONDAY &&
                weekDay == 5) {

                color = saturdayColor;
            } else {
                color = defaultDayColor;
            }

            // The day-off color replaces the column color in the stored cell, so updateWidget's
            // comparisons against holidayColor and saturdayColor do not match such a cell.
            int textColor = color;
            if (isHoliday) {
                textColor = info.selmevia.calendar.ThemeColors.getDayOffColor();
            }

            if (currentRow == 0) {
                info.selmevia.calendar.CalendarUtil.toCalendar(day, month, year);
                currentRow = 1;
            }

            info.selmevia.calendar.DayCell monthDayCell = new info.selmevia.calendar.DayCell();
            monthDayCell.day = day;
            monthDayCell.dayOfWeek = dayOfWeek;
            // Stored 1-based; updateWidget, applyEvents and the key built below all expect that.
            monthDayCell.month = month + 1;
            monthDayCell.year = year;
            monthDayCell.color = textColor;
            monthDayCell.enabled = true;
            monthDayCell.text = secondaryText;
            monthDayCell.tag = null;
            monthDayCell.hasNote = updateWeekDay;
            // isHoliday marks any holiday found; isDayOff marks only those whose name isDayOff
            // accepts.
            monthDayCell.isHoliday = holiday;
            monthDayCell.isDayOff = isHoliday;

            monthDayCells.add(monthDayCell);
            int cellCount = monthDayCells.size();
            // The key uses the 1-based month so it matches the keys applyEvents builds from event
            // start dates.
            String dayKey = info.selmevia.calendar.CalendarUtil.dateKey(day, month + 1, year);
            dayIndexByKey.put(dayKey, cellCount - 1);

            dateCalendar.add(Calendar.DAY_OF_MONTH, 1);

            // Keeps the last processed date so markLastDay receives the week's final day once the
            // loop ends.
            cy = year;
            cm = month;
            cd = day;
            weekDay++;
        }

        info.selmevia.calendar.CalendarUtil.markLastDay(cd, cm, cy);

        return monthDayCells;
    }

    /**
     * Queues work for this service through JobIntentService; every enqueue for this class has to
     * use this same job id.
     */
    static void enqueue(Context context, Intent work) {
        enqueueWork(context, WeekWidgetService.class, 10003, work);
    }

    /**
     * Builds the whole widget view from dayCells and pushes it: the title with month and week
     * number or offset, the weekday header, then for each cell its number, up to three event
     * lines, an icon, text colors and background, and finally the click targets. It reads the
     * static colors and selected date set in onHandleWork and the cells filled by applyEvents, so
     * it must run after both.
     */
    private void updateWidget(Context theContext, AppWidgetManager theAppWidgetManager) {
        RemoteViews theRemoteViews = null;
        // Layout style 0 selects the week_widget layout and every other value selects
        // week_widget_up; both must define the same view ids used below.
        if (AppSettings.widgetLayoutStyle == 0) {
            theRemoteViews = new RemoteViews(theContext.getPackageName(), R.layout.week_widget);
        } else {
            theRemoteViews = new RemoteViews(theContext.getPackageName(), R.layout.week_widget_up);
        }

        int startDay = getWeekStartDay();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
        calendar.set(Calendar.MONTH, selectedMonth - 1);
        calendar.set(Calendar.YEAR, selectedYear);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Uses the same shifted date as buildDayCells, so the week number and month title describe
        // the displayed week rather than today.
        calendar.add(Calendar.DAY_OF_MONTH, weekOffset * 7);

        int weekNumber = info.selmevia.calendar.CalendarUtil.getWeekNumber(calendar);

        String weekString = context.getString(R.string.week) + " " + weekNumber;

        // With localized text the week number goes into the no_x_week string instead of the plain
        // week word followed by the number.
        if (AppSettings.useLocalizedText) {
            weekString = context.getString(R.string.no_x_week, String.valueOf(weekNumber));
        }

        String monthString;

        // Year and month are shown together only when neither localized text nor simple labels are
        // on; otherwise the month format alone is used.
        if (!AppSettings.useLocalizedText && !AppSettings.simpleLabelsEnabled) {
            if (AppSettings.yearFirst) {
                monthString = CalendarService.yearMonthFormat.format(calendar.getTime());
            } else {
                monthString = CalendarService.monthYearFormat.format(calendar.getTime());
            }
        } else {
            monthString = CalendarService.monthFormat.format(calendar.getTime());
        }

        // Away from the current week the title shows the signed offset instead of the week number.
        // Example: weekOffset 3 gives the month, then " (+3", the short week unit and ")";
        // weekOffset -2 gives " (-2" because the negative number prints its own sign.
        if (AppSettings.useLocalizedText || AppSettings.simpleLabelsEnabled) {
            if (weekOffset > 0) {
                monthString = monthString + " (+" + weekOffset + context.getString(R.string.week_unit_short) + ")";
            } else if (weekOffset < 0) {
                monthString = monthString + " (" + weekOffset + context.getString(R.string.week_unit_short) + ")";
            } else {
                monthString = monthString + " " + weekString;
            }
        } else {
            if (weekOffset > 0) {
                monthString = monthString + " (+" + weekOffset + context.getString(R.string.week_unit_short) + ")";
            } else if (weekOffset < 0) {
                monthString = monthString + " (" + weekOffset + context.getString(R.string.week_unit_short) + ")";
            } else {
                monthString = monthString + " " + weekString;
            }
        }

        setText(theRemoteViews, R.id.tvMonth, monthString);

        if (startDay == Calendar.SUNDAY) {

            // S M T W T F S

            if (AppSettings.shortWeekdayLetters) {
                // Sunday-first header; with single letters the columns read Sunday through
                // Saturday.
                setText(theRemoteViews, R.id.txtDW1, "S");
                setText(theRemoteViews, R.id.txtDW2, "M");
                setText(theRemoteViews, R.id.txtDW3, "T");
                setText(theRemoteViews, R.id.txtDW4, "W");
                setText(theRemoteViews, R.id.txtDW5, "T");
                setText(theRemoteViews, R.id.txtDW6, "F");
                setText(theRemoteViews, R.id.txtDW7, "S");
            } else {
                if (!AppSettings.useLocalizedText) {
                    // Only the weekday name of each date is used, so setting DAY_OF_WEEK 1 through
                    // 7 on the current week yields names from Sunday to Saturday in weekdayFormat.
                    Calendar dCal = Calendar.getInstance();
                    dCal.set(Calendar.DAY_OF_WEEK, 1);
                    String firstDayInTheWeek = CalendarService.weekdayFormat.format(dCal.getTime());
                    dCal.set(Calendar.DAY_OF_WEEK, 2);
                    String secondDayInTheWeek = CalendarService.weekdayFormat.format(dCal.getTime());
                    dCal.set(Calendar.DAY_OF_WEEK, 3);
                    String thirdDayInTheWeek = CalendarService.weekdayFormat.format(dCal.getTime());
                    dCal.set(Calendar.DAY_OF_WEEK, 4);
                    String fourthDayInTheWeek = CalendarService.weekdayFormat.format(dCal.getTime());
                    dCal.set(Calendar.DAY_OF_WEEK, 5);
                    String fifthDayInTheWeek = CalendarService.weekdayFormat.format(dCal.getTime());
                    dCal.set(Calendar.DAY_OF_WEEK, 6);
                    String sixthDayInTheWeek = CalendarService.weekdayFormat.format(dCal.getTime());
                    dCal.set(Calendar.DAY_OF_WEEK, 7);
                    String seventhDayInTheWeek = CalendarService.weekdayFormat.format(dCal.getTime());

                    // weekStartSetting 0 keeps Sunday's name first; any other value rotates the
                    // names so Sunday's goes to the last column.
                    if (AppSettings.weekStartSetting == 0) {

                        setText(theRemoteViews, R.id.txtDW1, firstDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW2, secondDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW3, thirdDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW4, fourthDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW5, fifthDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW6, sixthDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW7, seventhDayInTheWeek);
                    } else {
                        setText(theRemoteViews, R.id.txtDW1, secondDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW2, thirdDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW3, fourthDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW4, fifthDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW5, sixthDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW6, seventhDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW7, firstDayInTheWeek);
                    }
                } else {
                    // Localized header strings are placed Sunday to Saturday without the rotation
                    // above.
                    setText(theRemoteViews, R.id.txtDW1, theContext.getString(R.string.sun));
                    setText(theRemoteViews, R.id.txtDW2, theContext.getString(R.string.mon));
                    setText(theRemoteViews, R.id.txtDW3, theContext.getString(R.string.tue));
                    setText(theRemoteViews, R.id.txtDW4, theContext.getString(R.string.wed));
                    setText(theRemoteViews, R.id.txtDW5, theContext.getString(R.string.thu));
                    setText(theRemoteViews, R.id.txtDW6, theContext.getString(R.string.fri));
                    setText(theRemoteViews, R.id.txtDW7, theContext.getString(R.string.sat));
                }
            }

            // In a Sunday-first week the first column takes the holiday color and the last takes
            // the Saturday color, matching the day-number colors chosen in buildDayCells.
            theRemoteViews.setTextColor(R.id.txtDW1, holidayColor);
            theRemoteViews.setTextColor(R.id.txtDW2, weekdayColor);
            theRemoteViews.setTextColor(R.id.txtDW3, weekdayColor);
            theRemoteViews.setTextColor(R.id.txtDW4, weekdayColor);
            theRemoteViews.setTextColor(R.id.txtDW5, weekdayColor);
            theRemoteViews.setTextColor(R.id.txtDW6, weekdayColor);
            theRemoteViews.setTextColor(R.id.txtDW7, saturdayColor);
        } else if (startDay == Calendar.MONDAY) {

            // Monday-first header; Saturday and Sunday sit in the last two columns.
            if (AppSettings.shortWeekdayLetters) {
                setText(theRemoteViews, R.id.txtDW1, "M");
                setText(theRemoteViews, R.id.txtDW2, "T");
                setText(theRemoteViews, R.id.txtDW3, "W");
                setText(theRemoteViews, R.id.txtDW4, "T");
                setText(theRemoteViews, R.id.txtDW5, "F");
                setText(theRemoteViews, R.id.txtDW6, "S");
                setText(theRemoteViews, R.id.txtDW7, "S");
            } else {
                if (AppSettings.useLocalizedText) {
                    setText(theRemoteViews, R.id.txtDW1, theContext.getString(R.string.mon));
                    setText(theRemoteViews, R.id.txtDW2, theContext.getString(R.string.tue));
                    setText(theRemoteViews, R.id.txtDW3, theContext.getString(R.string.wed));
                    setText(theRemoteViews, R.id.txtDW4, theContext.getString(R.string.thu));
                    setText(theRemoteViews, R.id.txtDW5, theContext.getString(R.string.fri));
                    setText(theRemoteViews, R.id.txtDW6, theContext.getString(R.string.sat));
                    setText(theRemoteViews, R.id.txtDW7, theContext.getString(R.string.sun));
                } else {
                    Calendar dCal = Calendar.getInstance();
                    dCal.set(Calendar.DAY_OF_WEEK, 1);
                    String firstDayInTheWeek = CalendarService.weekdayFormat.format(dCal.getTime());
                    dCal.set(Calendar.DAY_OF_WEEK, 2);
                    String secondDayInTheWeek = CalendarService.weekdayFormat.format(dCal.getTime());
                    dCal.set(Calendar.DAY_OF_WEEK, 3);
                    String thirdDayInTheWeek = CalendarService.weekdayFormat.format(dCal.getTime());
                    dCal.set(Calendar.DAY_OF_WEEK, 4);
                    String fourthDayInTheWeek = CalendarService.weekdayFormat.format(dCal.getTime());
                    dCal.set(Calendar.DAY_OF_WEEK, 5);
                    String fifthDayInTheWeek = CalendarService.weekdayFormat.format(dCal.getTime());
                    dCal.set(Calendar.DAY_OF_WEEK, 6);
                    String sixthDayInTheWeek = CalendarService.weekdayFormat.format(dCal.getTime());
                    dCal.set(Calendar.DAY_OF_WEEK, 7);
                    String seventhDayInTheWeek = CalendarService.weekdayFormat.format(dCal.getTime());

                    if (AppSettings.weekStartSetting == 0) {
                        setText(theRemoteViews, R.id.txtDW1, firstDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW2, secondDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW3, thirdDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW4, fourthDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW5, fifthDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW6, sixthDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW7, seventhDayInTheWeek);
                    } else {
                        setText(theRemoteViews, R.id.txtDW1, secondDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW2, thirdDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW3, fourthDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW4, fifthDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW5, sixthDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW6, seventhDayInTheWeek);
                        setText(theRemoteViews, R.id.txtDW7, firstDayInTheWeek);
                    }
                }
            }

            // In a Monday-first week the five weekday labels are black, Saturday takes
            // saturdayColor and the last column, Sunday, takes holidayColor.
            theRemoteViews.setTextColor(R.id.txtDW1, Color.BLACK);
            theRemoteViews.setTextColor(R.id.txtDW2, Color.BLACK);
            theRemoteViews.setTextColor(R.id.txtDW3, Color.BLACK);
            theRemoteViews.setTextColor(R.id.txtDW4, Color.BLACK);
            theRemoteViews.setTextColor(R.id.txtDW5, Color.BLACK);
            theRemoteViews.setTextColor(R.id.txtDW6, saturdayColor);
            theRemoteViews.setTextColor(R.id.txtDW7, holidayColor);
        }

        // The last argument of applyTextSize is false for header labels and true for cell
        // description lines.
        MonthWidgetService.applyTitleTextSize(theRemoteViews, R.id.tvMonth);

        MonthWidgetService.applyTextSize(theRemoteViews, R.id.txtDW1, context, false);
        MonthWidgetService.applyTextSize(theRemoteViews, R.id.txtDW2, context, false);
        MonthWidgetService.applyTextSize(theRemoteViews, R.id.txtDW3, context, false);
        MonthWidgetService.applyTextSize(theRemoteViews, R.id.txtDW4, context, false);
        MonthWidgetService.applyTextSize(theRemoteViews, R.id.txtDW5, context, false);
        MonthWidgetService.applyTextSize(theRemoteViews, R.id.txtDW6, context, false);
        MonthWidgetService.applyTextSize(theRemoteViews, R.id.txtDW7, context, false);

        // The weekday header row and its divider are shown or removed together.
        if (AppSettings.showWeekdayRow) {
            theRemoteViews.setViewVisibility(R.id.topToWeekSpliter, View.VISIBLE);
            theRemoteViews.setViewVisibility(R.id.weekdayLayout, View.VISIBLE);
        } else {
            theRemoteViews.setViewVisibility(R.id.topToWeekSpliter, View.GONE);
            theRemoteViews.setViewVisibility(R.id.weekdayLayout, View.GONE);
        }

        // col is incremented before use, so columns run 1 to 7; row starts at 1 and advances after
        // column 7, so seven cells fill row 1 only.
        int col = 0;
        int row = 1;

        // Display mode 0 titles spanned events only on the week's first cell, paints colored fills
        // behind all-day and multi-day events and turns their text white.
        int displayMode = AppSettings.eventDisplayMode;
        boolean highlightLunarNewDays = false;

        if (displayMode == 0) {
            highlightLunarNewDays = true;
        }

        for (int i = 0; i != dayCells.size(); i++) {
            col++;
            info.selmevia.calendar.DayCell dayCell = dayCells.get(i);

            // View ids are found by building names such as tvDayRow1Col3 and resolving them
            // through getIdentifier, which gives 0 when no view of that name exists in the
            // package.
            String dayViewId = "tvDayRow" + row + "Col" + col;

            int dayResourceId = theContext.getResources().getIdentifier(dayViewId, "id", theContext.getPackageName());
            int desc1ResourceId = theContext.getResources().getIdentifier("tvDesc1Row" + row + "Col" + col, "id", theContext.getPackageName());
            int desc2ResourceId = theContext.getResources().getIdentifier("tvDesc2Row" + row + "Col" + col, "id", theContext.getPackageName());
            int desc3ResourceId = theContext.getResources().getIdentifier("tvDesc3Row" + row + "Col" + col, "id", theContext.getPackageName());

            int imageResourceId = theContext.getResources().getIdentifier("imageRow" + row + "Col" + col, "id", theContext.getPackageName());

            int rlRes = theContext.getResources().getIdentifier("rlRow" + row + "Col" + col, "id", theContext.getPackageName());

            MonthWidgetService.applyTitleTextSize(theRemoteViews, dayResourceId);
            MonthWidgetService.applyTextSize(theRemoteViews, desc1ResourceId, context, true);
            MonthWidgetService.applyTextSize(theRemoteViews, desc2ResourceId, context, true);
            MonthWidgetService.applyTextSize(theRemoteViews, desc3ResourceId, context, true);

            // Used later to color the first description line in holiday color on a weekday with no
            // note and no event name; it is set only when appendDayText is on.
            String secondaryText = String.valueOf(dayCell.text);
            boolean holiday = false;
            if (AppSettings.appendDayText) {
                holiday = (info.selmevia.calendar.CalendarUtil.isSpecialText(secondaryText));
            }

            // Every description starts blank with a transparent background so text or fills from
            // another state are not left behind; setText with an empty string does not change
            // visibility.
            setText(theRemoteViews, desc1ResourceId, "");
            setText(theRemoteViews, desc2ResourceId, "");
            setText(theRemoteViews, desc3ResourceId, "");
            setBackgroundColorSafe(theRemoteViews, desc1ResourceId, 0x00000000);
            setBackgroundColorSafe(theRemoteViews, desc2ResourceId, 0x00000000);
            setBackgroundColorSafe(theRemoteViews, desc3ResourceId, 0x00000000);

            // The cell's own text goes into the first line before events are looked at; an event
            // may overwrite it.
            setText(theRemoteViews, desc1ResourceId, dayCell.text);
            setText(theRemoteViews, dayResourceId, String.valueOf(dayCell.day));
            theRemoteViews.setTextColor(dayResourceId, dayCell.color);

            // Per-cell results of the event pass: whether shown day text has a note, which icon to
            // draw with which tint, and the last event name produced.
            boolean hasLunarNewDay = false;
            int imageResourceIdToDraw = -1;
            int dotColor = 0;
            String eventName = "";

            if (dayCell.events != null && dayCell.events.size() > 0) {
                int todayEventCount = 0;
                ArrayList<info.selmevia.calendar.IconColor> addedColors = new ArrayList<>();

                if (dayCell.events != null) {
                    // Sorts the cell's own event list in place, so slot order and the first icon
                    // follow eventComparator.
                    Collections.sort(dayCell.events, info.selmevia.calendar.SharedData.eventComparator);
                }

                for (int j = 0; j != dayCell.events.size(); j++) {
                    eventName = "";

                    info.selmevia.calendar.EventItem mcEvent = dayCell.events.get(j);

                    // The event's start date decides whether it began on this cell or reached it
                    // by spanning from an earlier day.
                    sharedCalendar.setTimeInMillis(mcEvent.startMillis);
                    int cDay = sharedCalendar.get(Calendar.DAY_OF_MONTH);
                    int cMonth = sharedCalendar.get(Calendar.MONTH);
                    int cYear = sharedCalendar.get(Calendar.YEAR);

                    boolean currentDayOnly = false;

                    // Counted before the name is decided, so events whose name ends up empty still
                    // take a slot.
                    todayEventCount++;

                    // Events beginning on this day always show their title. The fifth such event
                    // stops the loop before it is drawn or its icon collected, leaving
                    // todayEventCount at 5.
                    if (cDay == dayCell.day &&
                        ((cMonth + 1) == dayCell.month) &&
                        cYear == dayCell.year) {
                        eventName = mcEvent.getTitle().trim();
                        eventName = info.selmevia.calendar.CalendarUtil.formatLabel(theContext, eventName).trim();

                        if (todayEventCount > 4) {
                            break;
                        }
                    } else if (highlightLunarNewDays && info.selmevia.calendar.SharedData.isSpanMode()) {
                        if (i == 0) {
                            eventName = mcEvent.getTitle().trim();
                            eventName = info.selmevia.calendar.CalendarUtil.formatLabel(theContext, eventName).trim();
                        } else {
                            if (todayEventCount == 1) {
                                currentDayOnly = true;
                                eventName = dayCell.text;
                                hasLunarNewDay = dayCell.hasNote;
                            }
                        }
                    } else if (highlightLunarNewDays) {
                        if (i == 0) {
                            eventName = mcEvent.getTitle().trim();
                            eventName = info.selmevia.calendar.CalendarUtil.formatLabel(theContext, eventName).trim();
                        }
                    } else {
                        eventName = mcEvent.getTitle().trim();
                        eventName = info.selmevia.calendar.CalendarUtil.formatLabel(theContext, eventName).trim();

                        if (todayEventCount > 4) {
                            break;
                        }
                    }

                    int textColor;
                    // Special events take the special color first, then dimmed events the shared
                    // dimmed color, else the event's own color.
                    if (mcEvent.isSpecial()) {
                        textColor = specialEventColor;
                    } else if (mcEvent.isDimmed()) {
                        textColor = info.selmevia.calendar.EventItem.getDimmedColor();
                    } else {
                        textColor = mcEvent.getColor();
                    }

                    // All-day and multi-day events are drawn on a colored background
                    boolean hasEvent = false;
                    // All-day and multi-day flags are compared with 1; any other value counts as
                    // neither.
                    if ((mcEvent.allDay == 1) ||
                        (mcEvent.multiDay == 1)) {
                        hasEvent = true;
                    }

                    // The fill is derived from the chosen color before the white override below,
                    // so it keeps the event's hue; it is applied only in display mode 0.
                    int bgColor = info.selmevia.calendar.ThemeColors.toBackgroundColor(textColor, 200);
                    if (displayMode == 0) {
                        if (hasEvent) {
                            textColor = 0xFFFFFFFF;
                        }

                        // Day text standing in for a spanned event is white when the day has a
                        // note, else the normal text color.
                        if (currentDayOnly) {
                            if (dayCell.hasNote) {
                                textColor = 0xFFFFFFFF;
                            } else {
                                textColor = normalTextColor;
                            }
                        }
                    }

                    if (todayEventCount == 1) {
                        setText(theRemoteViews, desc1ResourceId, eventName);
                        theRemoteViews.setTextColor(desc1ResourceId, textColor);
                        theRemoteViews.setViewVisibility(desc1ResourceId, View.VISIBLE);

                        if (hasEvent && displayMode == 0) {
                            setBackgroundColorSafe(theRemoteViews, desc1ResourceId, bgColor);
                        }
                    } else if (todayEventCount == 2) {
                        setText(theRemoteViews, desc2ResourceId, eventName);
                        theRemoteViews.setTextColor(desc2ResourceId, textColor);
                        theRemoteViews.setViewVisibility(desc2ResourceId, View.VISIBLE);

                        if (hasEvent && displayMode == 0) {
                            setBackgroundColorSafe(theRemoteViews, desc2ResourceId, bgColor);
                        }
                    } else if (todayEventCount == 3) {
                        setText(theRemoteViews, desc3ResourceId, eventName);
                        theRemoteViews.setTextColor(desc3ResourceId, textColor);
                        theRemoteViews.setViewVisibility(desc3ResourceId, View.VISIBLE);

                        if (hasEvent && displayMode == 0) {
                            setBackgroundColorSafe(theRemoteViews, desc3ResourceId, bgColor);
                        }
                    }

                    // Every processed event with an icon id, including those past the third line,
                    // adds its icon and color here; only the first entry is ever drawn.
                    int colorId = mcEvent.getIconId();
                    if (colorId != -1) {
                        info.selmevia.calendar.IconColor color = new info.selmevia.calendar.IconColor();
                        color.iconId = colorId;
                        color.color = mcEvent.getColor();
                        addedColors.add(color);
                    }
                }

                // With more than one event each line is capped at two lines of text; a single
                // event may wrap to five lines in the first line.
                if (todayEventCount > 1) {
                    setMaxLines(theRemoteViews, desc1ResourceId, 2);
                    setMaxLines(theRemoteViews, desc2ResourceId, 2);
                    setMaxLines(theRemoteViews, desc3ResourceId, 2);
                } else {
                    setMaxLines(theRemoteViews, desc1ResourceId, 5);
                }

                // An icon is drawn only when at most two events were counted; with three or more
                // the image view is blanked below.
                if (todayEventCount <= 2) {
                    if (addedColors.size() > 0) {
                        info.selmevia.calendar.IconColor firstColor = addedColors.get(0);
                        dotColor = firstColor.color;
                        imageResourceIdToDraw = firstColor.iconId;
                    }
                }
            } else {
                setText(theRemoteViews, desc2ResourceId, "");
                theRemoteViews.setViewVisibility(desc2ResourceId, View.GONE);

                setText(theRemoteViews, desc3ResourceId, "");
                theRemoteViews.setViewVisibility(desc3ResourceId, View.GONE);
            }

            if (imageResourceIdToDraw == -1) {
                setBlankImage(theRemoteViews, imageResourceId);
            } else {
                // getIconResource returning -1 means no drawable for the id, and the image is
                // blanked; otherwise a bitmap padded by spacing is drawn and tinted with the first
                // event's color through setColorFilter.
                int imgId = info.selmevia.calendar.CalendarUtil.getIconResource(context, imageResourceIdToDraw);
                if (imgId != -1) {
                    Bitmap bitmap = info.selmevia.calendar.CalendarUtil.createIconBitmap(context, imgId, spacing);
                    theRemoteViews.setImageViewBitmap(imageResourceId, bitmap);
                    theRemoteViews.setInt(imageResourceId, "setColorFilter", dotColor);
                } else {
                    setBlankImage(theRemoteViews, imageResourceId);
                }
            }

            if (eventName == null || eventName.equals("")) {
                if (!dayCell.text.equals("")) {
                    setText(theRemoteViews, desc1ResourceId, info.selmevia.calendar.CalendarUtil.formatLabel(context, secondaryText));
                } else {
                    setText(theRemoteViews, desc1ResourceId, "");
                }

                // Days with a note keep a holiday, Saturday or weekend cell color; other days with
                // a note use white when a spanned event was replaced by noted day text, else
                // altTextColor.
                if (dayCell.hasNote) {
                    if (dayCell.color == holidayColor ||
                        dayCell.color == saturdayColor ||
                        dayCell.color == weekendColor) {
                        theRemoteViews.setTextColor(desc1ResourceId, dayCell.color);
                    } else {
                        if (hasLunarNewDay) {
                            theRemoteViews.setTextColor(desc1ResourceId, Color.WHITE);
                        } else {
                            theRemoteViews.setTextColor(desc1ResourceId, altTextColor);
                        }
                    }
                } else {
                    // Days without a note use the cell color on Saturday and Sunday; on other days
                    // holiday color when the special-text check passed, else the normal text
                    // color.
                    if (dayCell.dayOfWeek == Calendar.SUNDAY || dayCell.dayOfWeek == Calendar.SATURDAY) {
                        theRemoteViews.setTextColor(desc1ResourceId, dayCell.color);
                    } else {
                        if (!holiday) {
                            theRemoteViews.setTextColor(desc1ResourceId, normalTextColor);
                        } else {
                            theRemoteViews.setTextColor(desc1ResourceId, holidayColor);
                        }
                    }
                }
            }

            // A holiday overrides every color chosen above for all three lines.
            if (dayCell.isHoliday) {
                theRemoteViews.setTextColor(desc1ResourceId, holidayColor);
                theRemoteViews.setTextColor(desc2ResourceId, holidayColor);
                theRemoteViews.setTextColor(desc3ResourceId, holidayColor);
            }

            // Base background by actual day of week, independent of the column the cell sits in.
            if (dayCell.dayOfWeek == Calendar.SUNDAY) {
                setBackgroundColor(theRemoteViews, rlRes, sundayBackground);
            } else if (dayCell.dayOfWeek == Calendar.SATURDAY) {
                setBackgroundColor(theRemoteViews, rlRes, saturdayBackground);
            } else {
                setBackgroundColor(theRemoteViews, rlRes, weekdayBackground);
            }

            // Both sides use a 1-based month; when weekOffset is not zero the cells belong to
            // another week and no cell matches.
            boolean isToday =
                (dayCell.month == selectedMonth &&
                    dayCell.year == selectedYear &&
                    dayCell.day == selectedDay);

            if (isToday) {
                setBackgroundColor(theRemoteViews, rlRes, todayBackground);
            } else {
                // Outside today, a day off gets the weekday fill and any other holiday gets the
                // Sunday fill.
                if (dayCell.isDayOff) {
                    setBackgroundColor(theRemoteViews, rlRes, weekdayBackground);
                } else {
                    if (dayCell.isHoliday) {
                        setBackgroundColor(theRemoteViews, rlRes, sundayBackground);
                    }
                }
            }

            if (col == 7) {
                row++;
                col = 0;
            }
        }

        // Only row 1 is filled by the loop, so row2 is kept hidden while still holding its space.
        theRemoteViews.setViewVisibility(R.id.row2, View.INVISIBLE);

        // Tapping the widget body opens StartActivity.
        Intent goToEventActivity = new Intent(context, StartActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, goToEventActivity, 0);
        theRemoteViews.setOnClickPendingIntent(R.id.holderLinearLayout, pendingIntent);

        // Navigation and reload taps go to WeekWidgetButtonReceiver as broadcasts, told apart by
        // their boolean extras.
        Intent prevIntent = new Intent(context, WeekWidgetButtonReceiver.class);
        prevIntent.putExtra("prev", true);
        Intent nextIntent = new Intent(context, WeekWidgetButtonReceiver.class);
        nextIntent.putExtra("next", true);
        Intent dummyIntent = new Intent(context, WeekWidgetButtonReceiver.class);
        nextIntent.putExtra("dummy", true);
        Intent refreshIntent = new Intent(context, WeekWidgetButtonReceiver.class);
        refreshIntent.putExtra("reset", true);
        // The add button opens the event editor prefilled with the current time, a timed event, no
        // name and no icon, with the widget flag set.
        Intent addIntent = new Intent(context, AddGCalendarEventActivity.class);
        addIntent.putExtra("mode", "add_dayview");
        addIntent.putExtra("allday", false);
        addIntent.putExtra("startmillis", Calendar.getInstance().getTimeInMillis());
        addIntent.putExtra("eventname", "");
        addIntent.putExtra("icon", -1);
        addIntent.putExtra("forcetime", false);
        addIntent.putExtra("widget", true);

        theRemoteViews.setOnClickPendingIntent(R.id.btnAdd, PendingIntent.getActivity(context, 0, addIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Each PendingIntent gets its own request code because extras are not part of
        // PendingIntent identity; with one shared code FLAG_UPDATE_CURRENT would give them all the
        // last intent's extras.
        theRemoteViews.setOnClickPendingIntent(R.id.btnNext, PendingIntent.getBroadcast(context, 1, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        theRemoteViews.setOnClickPendingIntent(R.id.btnPrev, PendingIntent.getBroadcast(context, 2, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        theRemoteViews.setOnClickPendingIntent(R.id.topRelativeLayout, PendingIntent.getBroadcast(context, 3, dummyIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        PendingIntent reload = PendingIntent.getBroadcast(context, 4, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The month title and the refresh button share one PendingIntent carrying the reset extra.
        theRemoteViews.setOnClickPendingIntent(R.id.tvMonth, reload);
        theRemoteViews.setOnClickPendingIntent(R.id.btnRefresh, reload);

        // Update the widget
        theAppWidgetManager.updateAppWidget(new ComponentName(context, WeekWidget.class), theRemoteViews);
    }

    /**
     * Clears a cell's icon by showing the ic_blank drawable.
     */
    private static void setBlankImage(RemoteViews remoteViews, int imageResId) {
        remoteViews.setImageViewResource(imageResId, R.drawable.ic_blank);
    }

    /**
     * Sets a view's background through the setBackgroundColor method call recorded in RemoteViews.
     */
    private static void setBackgroundColor(RemoteViews remoteViews, int textResId, int color) {
        remoteViews.setInt(textResId, "setBackgroundColor", color);
    }

    /**
     * Sets the text and makes the view visible only for non-empty text; empty or null text leaves
     * visibility as it was, so hiding a view takes a separate setViewVisibility call.
     */
    private static void setText(RemoteViews remoteViews, int textResId, String text) {
        remoteViews.setTextViewText(textResId, text);

        if (text != null && !text.equals("")) {
            remoteViews.setViewVisibility(textResId, View.VISIBLE);
        }
    }

    /**
     * Attaches each loaded event to the cells it covers. An event whose start date has a cell is
     * added there, then to later cells inside its time span when it spans days. An event starting
     * outside the week is checked against every cell and added where the cell date falls strictly
     * inside its span. Spanned copies are the same event objects with spanned and spanUid set.
     */
    private void applyEvents(List<info.selmevia.calendar.EventItem> mcEvents) {
        // Maps a day key to that cell's dimmed flag; the net effect is that a cell is dimmed when
        // any event starting on it is dimmed. Example: events dimmed false, true, false leave the
        // cell dimmed.
        Hashtable<String, Boolean> holidays = new Hashtable<>();

        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        if (mcEvents != null) {
            for (int i = 0; i != mcEvents.size(); i++) {
                if (dayIndexByKey != null) {
                    info.selmevia.calendar.EventItem event = mcEvents.get(i);

                    startCal.setTimeInMillis(event.startMillis);
                    endCal.setTimeInMillis(event.endMillis);

                    // All-day events take their dates from the stored date keys instead of the
                    // millisecond times, with the end moved to 23:59:59 so the whole end day
                    // counts as inside.
                    if (event.allDay == 1) {
                        startCal = info.selmevia.calendar.CalendarUtil.fromDateKey(Integer.parseInt(event.startDateKey));
                        endCal = info.selmevia.calendar.CalendarUtil.fromDateKey(Integer.parseInt(event.endDateKey));

                        endCal.set(Calendar.HOUR_OF_DAY, 23);
                        endCal.set(Calendar.MINUTE, 59);
                        endCal.set(Calendar.SECOND, 59);
                    }

                    int startDay = startCal.get(Calendar.DAY_OF_MONTH);
                    int startMonth = startCal.get(Calendar.MONTH);
                    int startYear = startCal.get(Calendar.YEAR);

                    // Built with the 1-based month, the same way buildDayCells builds its keys, so
                    // a start inside the displayed week finds its cell.
                    String startDayKey = info.selmevia.calendar.CalendarUtil.dateKey(startDay, startMonth + 1, startYear);
                    if (dayIndexByKey.containsKey(startDayKey)) {
                        int index = dayIndexByKey.get(startDayKey);

                        if (dayCells != null) {
                            info.selmevia.calendar.DayCell targetCell = dayCells.get(index);
                            // The event's color and the event itself are added to the cell it
                            // starts on.
                            targetCell.eventColors.add(event.getColor());

                            targetCell.events.add(event);
                            // Keeps any dimmed result for the day sticky across later events
                            // starting on the same day.
                            if (holidays.containsKey(startDayKey)) {
                                boolean isHoliday = holidays.get(startDayKey);

                                if (isHoliday) {
                                    targetCell.dimmed = true;
                                } else {
                                    targetCell.dimmed = event.isDimmed();
                                    holidays.put(startDayKey, targetCell.dimmed);
                                }
                            } else {
                                targetCell.dimmed = event.isDimmed();
                                holidays.put(startDayKey, targetCell.dimmed);
                            }
                            dayCells.set(index, targetCell);
                        }

                        // spansMultipleDays decides from both times and both date keys whether
                        // later cells need checking.
                        boolean spansDays = CalendarUtil.spansMultipleDays(context, event.startMillis, event.endMillis, event.startDateKey, event.endDateKey);
                        if (spansDays) {
                            // The map holds one entry per cell, so its size serves as the cell
                            // count; only cells after the start cell are checked.
                            for (int z = index + 1; z < dayIndexByKey.size(); z++) {
                                info.selmevia.calendar.DayCell targetCell = dayCells.get(z);

                                Calendar spanCal = info.selmevia.calendar.CalendarUtil.toCalendar(targetCell.day, targetCell.month - 1, targetCell.year);
                                // Both comparisons are strict, so a cell whose calendar time
                                // equals the start or end is skipped.
                                if (spanCal.after(startCal) && spanCal.before(endCal)) {
                                    // Timed events are marked as spanned and record their uid as
                                    // spanUid; all-day events are added without those marks.
                                    if (event.allDay == 0) {
                                        targetCell.eventColors.add(event.getColor());

                                        event.spanned = true;
                                        event.spanUid = event.uid;

                                        targetCell.events.add(event);
                                    } else {
                                        targetCell.events.add(event);
                                    }
                                }
                            }
                        }
                    } else {
                        // The event starts on a day with no cell, for example before the displayed
                        // week, so every cell is tested against its span.
                        try {
                            Calendar cal = Calendar.getInstance();
                            for (int sy = 0; sy != dayCells.size(); sy++) {
                                info.selmevia.calendar.DayCell targetCell = dayCells.get(sy);
                                // A timed event covers a cell when the cell's 00:00:01 falls
                                // strictly between start and end. Example: an event running from
                                // Monday 22:00 to Wednesday 10:00 in a week starting Tuesday is
                                // added to Tuesday and Wednesday but not Thursday.
                                if (event.allDay == 0) {
                                    cal.set(Calendar.DAY_OF_MONTH, targetCell.day);
                                    cal.set(Calendar.MONTH, targetCell.month - 1);
                                    cal.set(Calendar.YEAR, targetCell.year);

                                    cal.set(Calendar.HOUR_OF_DAY, 0);
                                    cal.set(Calendar.MINUTE, 0);
                                    cal.set(Calendar.SECOND, 1);

                                    if (cal.after(startCal) && cal.before(endCal)) {
                                        if (event.allDay == 0) {
                                            targetCell.eventColors.add(event.getColor());

                                            event.spanned = true;
                                            event.spanUid = event.uid;

                                            targetCell.events.add(event);
                                        }
                                    }
                                } else {
                                    // All-day event
                                    try {
                                        // All-day events without both date keys are skipped for
                                        // this cell.
                                        if (event.startDateKey != null && event.endDateKey != null) {
                                            if (!event.startDateKey.equals("") && !event.endDateKey.equals("")) {
                                                int startKey = Integer.parseInt(event.startDateKey);
                                                int endKey = Integer.parseInt(event.endDateKey);

                                                Calendar startDate = info.selmevia.calendar.CalendarUtil.fromDateKey(startKey);
                                                startDate.set(Calendar.HOUR_OF_DAY, 0);
                                                startDate.set(Calendar.MINUTE, 0);
                                                startDate.set(Calendar.SECOND, 0);
                                                startDate.set(Calendar.MILLISECOND, 0);

                                                Calendar endDate = info.selmevia.calendar.CalendarUtil.fromDateKey(endKey);

                                                endDate.set(Calendar.HOUR_OF_DAY, 23);
                                                endDate.set(Calendar.MINUTE, 59);
                                                endDate.set(Calendar.SECOND, 59);
                                                endDate.set(Calendar.MILLISECOND, 0);

                                                // The cell date is rebuilt through a date key so it
                                                // compares on the same footing as the event's key
                                                // dates.
                                                cal = info.selmevia.calendar.CalendarUtil.fromDateKey(info.selmevia.calendar.CalendarUtil.toDateKey(targetCell.day, targetCell.month - 1, targetCell.year));

                                                // The cell must fall strictly after the start day's
                                                // midnight and strictly before 23:59:59 of the end
                                                // day.
                                                if (cal.after(startDate)) {
                                                    if (cal.before(endDate)) {
                                                        targetCell.eventColors.add(event.getColor());

                                                        event.spanned = true;
                                                        event.spanUid = event.uid;

                                                        targetCell.events.add(event);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A key that fails to parse skips only this cell; the
                                        // outer loop goes on.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Full labels take precedence over simple labels; with neither enabled, or when building the
     * label throws, the result is null and buildDayCells leaves the secondary text from before.
     */
    private static info.selmevia.calendar.DayLabel getDayLabel(int day, int month, int year) {

        info.selmevia.calendar.DayLabel dayLabel = null;

        try {
            if (AppSettings.fullLabelsEnabled) {
                dayLabel = createLabelFull(year, month, day);
            } else if (AppSettings.simpleLabelsEnabled) {
                dayLabel = createLabelSimple(year, month, day);
            }
        } catch (Exception ecx) {
            ecx.printStackTrace();
        }

        return dayLabel;
    }

    /**
     * Caps a text view's line count through the setMaxLines method call recorded in RemoteViews.
     */
    private static void setMaxLines(RemoteViews remoteViews, int textResId, int maxLines) {
        remoteViews.setInt(textResId, "setMaxLines", maxLines);
    }

    /**
     * Widget width from settings; onHandleWork divides it by seven to get rowCount and the icon
     * spacing.
     */
    private int cellCount = 0;
    /**
     * Read from the forceupdate extra; when true hasChanged reports a change regardless of the
     * events.
     */
    private boolean forceUpdate = false;

    /**
     * Maps a date key, built with a 1-based month, to the index of its cell in dayCells;
     * applyEvents relies on it to place events.
     */
    private Hashtable<String, Integer> dayIndexByKey = new Hashtable<>();

    /**
     * Reused by updateWidget to split each event's start time into day, month and year.
     */
    private Calendar sharedCalendar = Calendar.getInstance();

    private int instanceId = new Random().nextInt(999999);

    /**
     * Reports whether a redraw is needed on the same day: true when forced, when pendingUpdate is
     * set, when no cache exists, when sizes differ, or when any pair at the same index differs in
     * uid, color, flags, state, start time or revision. Only a full match gives false. The
     * comparison is by position, so the same events in another order count as a change.
     */
    private boolean hasChanged() {
        if (forceUpdate) {
            return true;
        } else {
            if (pendingUpdate) {
                return true;
            } else {
                try {
                    if (cachedEvents != null) {
                        if (cachedEvents.size() == events.size()) {
                            for (int x = 0; x != cachedEvents.size(); x++) {
                                info.selmevia.calendar.EventItem oldEvent = cachedEvents.get(x);
                                info.selmevia.calendar.EventItem newEvent = events.get(x);

                                if (oldEvent.uid.equals(newEvent.uid) &&
                                    oldEvent.getColor() == newEvent.getColor() &&
                                    oldEvent.flags == newEvent.flags &&
                                    oldEvent.state == newEvent.state &&
                                    oldEvent.startMillis == newEvent.startMillis &&
                                    oldEvent.revision == newEvent.revision) {

                                } else {
                                    return true;
                                }
                            }
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                } catch (Exception ecb) {
                    // Any exception while comparing is logged and treated as a change.
                    ecb.printStackTrace();
                }
                return true;
            }
        }
    }

    /**
     * Returns the full label for a date from the shared cache, or builds it from DayInfo and
     * stores it. The text is getDateText; the note combines the date note and the month-day note.
     * A failure stores an empty label, so the failing day is not rebuilt on later calls.
     */
    private static info.selmevia.calendar.DayLabel createLabelFull(int year, int month, int day) {
        info.selmevia.calendar.DayLabel dayLabel;

        // Key uses year, 1-based month and day joined by slashes; month index 0 produces "/1/" in
        // the key.
        String dKey = year + "/" + (month + 1) + "/" + day;

        if (info.selmevia.calendar.SharedData.dayLabelCache != null && info.selmevia.calendar.SharedData.dayLabelCache.containsKey(dKey)) {
            dayLabel = info.selmevia.calendar.SharedData.dayLabelCache.get(dKey);
        } else {
            Calendar date = Calendar.getInstance();
            date.set(Calendar.YEAR, year);
            date.set(Calendar.MONTH, month);
            date.set(Calendar.DAY_OF_MONTH, day);

            try {
                info.selmevia.calendar.DayInfo p = new info.selmevia.calendar.DayInfo(date);

                String dow = p.getDateText();
                String lunarDate = p.getDateNote(year, month, day);
                String lunarYear = p.getMonthDayNote(month, day);

                dayLabel = new info.selmevia.calendar.DayLabel();
                dayLabel.text = dow;
                // Note rules: both parts empty gives an empty note, one empty gives the other, and
                // both set gives lunarDate alone when lunarYear already contains it, else
                // lunarDate, a separator from getSeparator and lunarYear.
                if (lunarYear.equals("") && lunarDate.equals("")) {
                    dayLabel.note = "";
                } else {
                    if (!lunarYear.equals("") && lunarDate.equals("")) {
                        dayLabel.note = lunarYear;
                    } else {
                        if (lunarYear.equals("") && !lunarDate.equals("")) {
                            dayLabel.note = lunarDate;
                        } else {
                            if (!lunarYear.contains(lunarDate)) {
                                dayLabel.note = lunarDate + SharedData.getSeparator(lunarDate, lunarYear) + lunarYear;
                            } else {
                                dayLabel.note = lunarDate;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                dayLabel = new info.selmevia.calendar.DayLabel();
                dayLabel.text = "";
                dayLabel.note = "";
            }
            info.selmevia.calendar.SharedData.dayLabelCache.put(dKey, dayLabel);
        }

        return dayLabel;
    }

    /**
     * Padding in pixels for icon bitmaps, computed from rowCount on each run.
     */
    private int spacing = 0;

    /**
     * Same as setBackgroundColor but catches and logs exceptions, so one failing view does not
     * stop the cell loop.
     */
    private static void setBackgroundColorSafe(RemoteViews remoteViews, int textResId, int color) {
        try {
            remoteViews.setInt(textResId, "setBackgroundColor", color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the simple label for a date from the shared cache, or builds it from DayInfo: the
     * alternate text only when showAltDateText is on and the alternate note only when
     * showAltDateNote is on, each empty otherwise. A failure stores an empty label.
     */
    private static info.selmevia.calendar.DayLabel createLabelSimple(int year, int month, int day) {
        info.selmevia.calendar.DayLabel dayLabel;

        String dKey = year + "/" + (month + 1) + "/" + day;

        if (info.selmevia.calendar.SharedData.dayLabelCache != null && info.selmevia.calendar.SharedData.dayLabelCache.containsKey(dKey)) {
            dayLabel = info.selmevia.calendar.SharedData.dayLabelCache.get(dKey);
        } else {
            Calendar date = Calendar.getInstance();
            date.set(Calendar.YEAR, year);
            date.set(Calendar.MONTH, month);
            date.set(Calendar.DAY_OF_MONTH, day);

            try {
                info.selmevia.calendar.DayInfo p = new info.selmevia.calendar.DayInfo(date);

                String dow = "";
                String lunarDate = "";
                if (AppSettings.showAltDateText) {
                    dow = p.getAltDateText();
                }

                if (AppSettings.showAltDateNote) {
                    lunarDate = p.getAltDateNote(year, month, day);
                }

                dayLabel = new info.selmevia.calendar.DayLabel();
                dayLabel.text = dow;
                dayLabel.note = lunarDate;

            } catch (Exception e) {
                e.printStackTrace();
                dayLabel = new info.selmevia.calendar.DayLabel();
                dayLabel.text = "";
                dayLabel.note = "";
            }
            info.selmevia.calendar.SharedData.dayLabelCache.put(dKey, dayLabel);
        }

        return dayLabel;
    }

    /**
     * Runs one widget refresh. It sets today as the selected date, loads year data and colors, and
     * returns without drawing when the screen is off or no widget is placed. Otherwise it builds
     * the week, loads events for it and redraws when the date string changed or hasChanged reports
     * a change.
     */
    @Override
    protected void onHandleWork(Intent work) {
        context = this;

        // Resources must be set up before any formats or strings of CalendarService are used
        // below.
        CalendarService.initResources(context);

        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(this);
        }

        {
            // The month is stored 1-based here, matching DayCell.month and the checks in
            // updateWidget.
            Calendar curMCalendar = Calendar.getInstance();
            curMCalendar.set(Calendar.HOUR_OF_DAY, 0);
            curMCalendar.set(Calendar.MINUTE, 0);
            curMCalendar.set(Calendar.SECOND, 0);
            selectedDay = curMCalendar.get(Calendar.DAY_OF_MONTH);
            selectedMonth = curMCalendar.get(Calendar.MONTH) + 1;
            selectedYear = curMCalendar.get(Calendar.YEAR);
        }

        boolean showCustomWeek = false;
        if (AppSettings.simpleLabelsEnabled && (AppSettings.showAltDateText || AppSettings.showAltDateNote)) {
            showCustomWeek = true;
        }

        // Year data is loaded only when a label or month-day option needs it, and only for the
        // year of the shifted date; it is skipped when that year is already loaded.
        if (AppSettings.fullLabelsEnabled || showCustomWeek || AppSettings.showMonthDayText) {
            Calendar dateCalendar = Calendar.getInstance();

            dateCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
            dateCalendar.set(Calendar.MONTH, selectedMonth - 1);
            dateCalendar.set(Calendar.YEAR, selectedYear);

            dateCalendar.set(Calendar.HOUR_OF_DAY, 0);
            dateCalendar.set(Calendar.MINUTE, 0);
            dateCalendar.set(Calendar.SECOND, 0);

            dateCalendar.add(Calendar.DAY_OF_MONTH, weekOffset * 7);

            int year = dateCalendar.get(Calendar.YEAR);

            if (year != info.selmevia.calendar.DayInfo.loadedYear) {
                info.selmevia.calendar.DayInfo.loadYear(year);
            }
        }

        // Colors are reloaded on each run so theme changes show on the next redraw.
        holidayColor = info.selmevia.calendar.ThemeColors.getHolidayColor();

        saturdayColor = info.selmevia.calendar.ThemeColors.getSaturdayColor();

        weekdayColor = 0xFF000000;

        weekendColor = info.selmevia.calendar.ThemeColors.getWeekendColor();

        normalTextColor = info.selmevia.calendar.ThemeColors.withAlpha(info.selmevia.calendar.ThemeColors.getTextColor(), 200);
        info.selmevia.calendar.ThemeColors.loadColors();
        specialEventColor = info.selmevia.calendar.ThemeColors.getSpecialEventColor();

        // Alpha 200 of 255 is forced on each background so the widget stays partly see-through.
        sundayBackground = info.selmevia.calendar.ThemeColors.withAlpha(info.selmevia.calendar.ThemeColors.getSundayBackground(), 200);
        saturdayBackground = info.selmevia.calendar.ThemeColors.withAlpha(info.selmevia.calendar.ThemeColors.getSaturdayBackground(), 200);
        weekdayBackground = info.selmevia.calendar.ThemeColors.withAlpha(info.selmevia.calendar.ThemeColors.getWeekdayBackground(), 200);
        todayBackground = info.selmevia.calendar.ThemeColors.withAlpha(info.selmevia.calendar.ThemeColors.getTodayBackground(), 200);
        altTextColor = info.selmevia.calendar.ThemeColors.getAltTextColor();
        defaultDayColor = info.selmevia.calendar.ThemeColors.getDefaultDayColor();

        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }

        // Example: widgetWidth 300 gives rowCount 42 (300 / 7 truncated) and spacing of 21 dp
        // converted to pixels.
        cellCount = AppSettings.widgetWidth;
        rowCount = (int) (cellCount / 7.0f);
        spacing = (int) info.selmevia.calendar.CalendarUtil.dpToPx(context, rowCount * 0.5f);

        // With no intent the flag keeps its value from this instance's previous run.
        if (work != null) {
            forceUpdate = work.getBooleanExtra("forceupdate", false);
        }

        ComponentName thisWidget = new ComponentName(context, WeekWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // With the screen off or no widget placed nothing is built or drawn, and pendingUpdate
        // stays set for a later run.
        if (powerManager.isScreenOn() && (appWidgetIds.length > 0)) {
            Context c = context;
            AppWidgetManager wm = appWidgetManager;

            // The cells must exist before the event range and applyEvents, which both read them.
            dayCells = buildDayCells(selectedDay, selectedMonth, selectedYear);

            if (dayCells != null) {
                // Today's date string; a new value forces a redraw even when the events are
                // unchanged.
                String stateKey = info.selmevia.calendar.CalendarUtil.formatDate(Calendar.getInstance());

                if (dayCells != null) {
                    // The range spans the first cell to the last cell, converting their 1-based
                    // months back to Calendar months.
                    DayCell firstDay = dayCells.get(0);

                    int startMonth = firstDay.month;
                    int startDay = firstDay.day;
                    int startYear = firstDay.year;
                    rangeStart = Calendar.getInstance();
                    rangeStart.set(Calendar.DAY_OF_MONTH, startDay);
                    rangeStart.set(Calendar.MONTH, startMonth - 1);
                    rangeStart.set(Calendar.YEAR, startYear);


                    DayCell lastDayCell = dayCells.get(dayCells.size() - 1);

                    int endMonth = lastDayCell.month;
                    int endDay = lastDayCell.day;
                    int endYear = lastDayCell.year;
                    rangeEnd = Calendar.getInstance();
                    rangeEnd.set(Calendar.DAY_OF_MONTH, endDay);
                    rangeEnd.set(Calendar.MONTH, endMonth - 1);
                    rangeEnd.set(Calendar.YEAR, endYear);
                }

                EventLoader.prepare(context, false);

                // The loaded list becomes both events and, on redraw, cachedEvents.
                events = EventLoader.loadEvents(context.getContentResolver(), context, rangeStart, rangeEnd);

                // On the same date string a redraw happens only when hasChanged reports a change;
                // the cache, cells and view are then updated in that order.
                if (stateKey.equals(lastStateKey)) {
                    if (hasChanged()) {
                        lastStateKey = stateKey;
                        cachedEvents = events;
                        applyEvents(events);

                        updateWidget(c, wm);
                    }
                } else {
                    // A new date string always refreshes the cache, applies events and redraws.
                    lastStateKey = stateKey;
                    cachedEvents = events;
                    applyEvents(events);

                    updateWidget(c, wm);
                }
            }

            // Cleared after every run that reached this point, whether or not it redrew.
            pendingUpdate = false;
        }
    }

    /**
     * Widget width divided by seven, truncated; used only to compute spacing.
     */
    private int rowCount = 0;
}
