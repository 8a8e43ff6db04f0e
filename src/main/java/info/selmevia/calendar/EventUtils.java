package info.selmevia.calendar;

import android.content.Context;

import java.util.Comparator;

/**
 * Shared rules of the day grids (EightDayFragment and the month and week widgets): the order of a
 * day's events, the label and colour flags of a day, and how many lines a cell has left for the
 * day's own description. Months passed in are 0-based, as from Calendar.MONTH.
 */
public class EventUtils {

    /**
     * Week number methods stored in Settings.weekNumMethodIndex, in the order of the settings list.
     */
    public static final int weekNumNone = 0;
    public static final int weekNumJan1 = 1;
    public static final int weekNumFirstThursday = 2;

    /**
     * A cell shows three description lines.
     */
    public static final int CELL_LINES = 3;

    /**
     * All-day events first, then by start time, then by title.
     */
    public static final Comparator<CalendarEvent> eventComparator = new Comparator<CalendarEvent>() {
        @Override
        public int compare(CalendarEvent a, CalendarEvent b) {
            if (a.allDay != b.allDay) {
                return a.allDay == 1L ? -1 : 1;
            }
            if (a.startMillis != b.startMillis) {
                return a.startMillis < b.startMillis ? -1 : 1;
            }
            return String.valueOf(a.getTitle()).compareTo(String.valueOf(b.getTitle()));
        }
    };

    /**
     * Label and flags of one day. When a holiday type is chosen and the date has a holiday text,
     * that text replaces the given one and the day counts as a holiday (lunarEnabled). A leading "#"
     * marks a special day (weekStartSunday), and a marked label is a working day (notifyEnabled).
     */
    public static DatePickerOptions resolveDayLabel(String text, int day, int month, int year,
            String lunarText, boolean isFirstLunarDay) {
        DatePickerOptions result = new DatePickerOptions();
        result.label = text == null ? "" : text;

        if (Settings.calendarType > 0) {
            TextHolder holiday = CalendarUtils.getHoliday(day, month, year);
            if (holiday != null && holiday.text != null && !holiday.text.trim().equals("")) {
                String name = holiday.text.trim();
                result.lunarEnabled = true;
                if (name.startsWith("#")) {
                    result.weekStartSunday = true;
                    name = name.replace("#", "");
                }
                result.notifyEnabled = CalendarUtils.isMarkedLabel(name);
                result.label = name;
            }
        }
        return result;
    }

    /**
     * The day's own description in a cell: its text, or "" when it has none.
     */
    public static String getDayDescription(DayCell cell) {
        if (cell == null || cell.text == null) {
            return "";
        }
        return cell.text.trim();
    }

    /**
     * Lines left for the day's description under the cell's events: 0 when the day has no
     * description, else the cell's lines less one per event (all-day events are skipped when
     * skipAllDay is set).
     */
    public static int getFreeLineCount(DayCell cell, boolean skipAllDay) {
        if (getDayDescription(cell).equals("")) {
            return 0;
        }
        int used = 0;
        if (cell.events != null) {
            for (CalendarEvent event : cell.events) {
                if (!(skipAllDay && event.allDay == 1L)) {
                    used++;
                }
            }
        }
        return Math.max(0, CELL_LINES - used);
    }

    /**
     * True when the day's own text goes before events carried over from an earlier day, that is
     * when events are not set to always cover the holiday text.
     */
    public static boolean isCompactLayout() {
        return !Settings.eventAlwaysCoverHolidayInfo;
    }

    /**
     * A space between two texts when both are present, else nothing.
     */
    public static String getSeparator(String first, String second) {
        if (first == null || second == null || first.equals("") || second.equals("")) {
            return "";
        }
        return " ";
    }

    /**
     * The font scale the user set on the device, applied to widget day numbers.
     */
    public static float getWidgetFontScale(Context context) {
        float scale = context.getResources().getConfiguration().fontScale;
        return scale > 0 ? scale : 1.0f;
    }

    /**
     * Drops the cached day labels, so the grids rebuild them after a setting changes.
     */
    public static void clearCache() {
        if (LunarStore.cache != null) {
            LunarStore.cache.clear();
        }
    }

    /**
     * Reloads the events that the main screen shows, after new data (such as a weather fetch)
     * came in.
     */
    public void refreshEvents() {
        if (App.mainActivity != null) {
            App.mainActivity.reloadPages();
        }
    }
}
