/*
 * Holds only public fields and no behaviour, so nothing ties one slot to another: a grid sees just
 * the slots it set itself. Unset slots keep Java defaults (0, false, null), except hiddenIndex and
 * the three lists.
 */
package info.selmevia.calendar;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * One day cell of a week or month grid (EightDayFragment, MiniMonthView and the month/week widgets).
 * The month is 1-based. Each grid fills its own slots through its addDay helper, so the class holds
 * the union of the names the grids use.
 */
public class DayCell {

    /**
     * Date parts are plain ints with no range check here; each one is 0 until a grid sets it.
     */
    public int day;
    public int month;
    public int year;
    public int dayOfWeek;
    public int weekDay;

    public String text;
    public String label;
    public String description;
    public String festivalColor;
    public String lunarText;
    public String lunarDayName;
    public String tag;

    public int color;
    public int textColor;
    public int borderColor;
    public int highlightColor;
    public int imageId;
    public int extra;
    public int row;
    public int count;
    /**
     * Starts at -1 so an unset value is told apart from index 0.
     */
    public int hiddenIndex = -1;

    /**
     * Drawables stay null until a grid assigns them.
     */
    public Drawable drawable;
    public Drawable background;
    public Drawable icon;
    public Drawable image;

    /**
     * These month flags are separate fields; setting one leaves the others false, so writer and
     * reader must agree on the same name.
     */
    public boolean inMonth;
    public boolean currentMonth;
    public boolean inCurrentMonth;
    public boolean isCurrentMonth;
    public boolean from_same_month;
    public boolean active;
    public boolean enabled;

    public boolean hasLunar;
    public boolean lunarEnabled;
    public boolean notifyEnabled;
    public boolean weekStartSunday;
    public boolean isChineseCalendar;
    public boolean specialLabel;
    public boolean highlightLunar;

    /**
     * The same holds for the holiday and day-type flags: no code derives one from another.
     */
    public boolean isHoliday;
    public boolean holiday;
    public boolean isRedDay;
    public boolean isHolidayDay;
    public boolean hasHoliday;
    public boolean publicHoliday;
    public boolean festival;
    public boolean hasFestival;
    public boolean isDayOff;
    public boolean workday;
    public boolean workingDay;
    public boolean isOrangeDay;
    public boolean isGrayDay;
    public boolean observance;
    public boolean special;
    public boolean specialDay;
    public boolean isSpecialDay;
    public boolean isCustomDay;
    public boolean isEventDay;
    public boolean isWeekNumber;
    public boolean isMarked;
    public boolean isAlternate;
    public boolean highlighted;

    public boolean hasHighlightedEvent;
    public boolean hasImportantEvent;
    public boolean important;
    public boolean hasRemarks;
    public boolean hasReminder;
    public boolean hasNote;
    public boolean hasAllDay;
    public boolean hasDayMark;
    public boolean hasHolidayCalendarEvent;
    public boolean dimmed;

    /**
     * Each cell gets its own empty lists at construction, so callers can add to or iterate them
     * without a null check.
     */
    public ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
    public ArrayList<Integer> eventColors = new ArrayList<Integer>();
    public ArrayList<Integer> colors = new ArrayList<Integer>();
}
