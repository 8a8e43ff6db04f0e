/*
 * Draws a month calendar home-screen widget as queued background work. onHandleWork sets shared
 * static state (today's date, theme colors, cell sizing) and the force flag, then calls
 * refreshWidget only while the screen is on and at least one MonthWidget exists. refreshWidget
 * builds DayCell entries for whole weeks around the shown month (today moved by monthOffset),
 * indexes them in dayIndexMap and queries the events of that span. When the date changed or
 * needsRefresh finds the events differ from cachedEvents, assignEventsToDays attaches events to
 * cells and updateWidgetViews pushes the RemoteViews.
 */
package info.selmevia.calendar;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

public class MonthWidgetService extends JobIntentService 
{
	/**
	 * Holds AppSettings.monthWidgetWidth; onHandleWork divides it by 7 to get cellWidth.
	 */
	private int cellHeight = 0;
	private int cellWidth = 0;
	/**
	 * Pixel size passed to DateUtil.loadIcon for a cell's icon bitmap, derived in onHandleWork as
	 * dpToPx(cellWidth * 0.5).
	 */
	private int cellTextSize = 0;
	/**
	 * Set to the service itself at the start of onHandleWork; every method reading this.context
	 * depends on that having happened first.
	 */
	private Context context;
	/**
	 * Reused in updateWidgetViews to split each event's start time into day, month and year.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Today's date with a 1-based month, rewritten on every onHandleWork; being static, the static
	 * helpers and later instances see the last job's values.
	 */
	private static int todayDay = 0;
	private static int todayMonth = 0;
	private static int todayYear = 0;
	/**
	 * Fetched once per process on first use and reused by later jobs.
	 */
	private static AppWidgetManager widgetManager;
	/**
	 * Events from the latest query; needsRefresh compares them with cachedEvents before
	 * cachedEvents is replaced.
	 */
	private ArrayList<CalendarEvent> events;
	/**
	 * Cells in display order, seven per week row, built by refreshWidget and read by
	 * assignEventsToDays and updateWidgetViews.
	 */
	private ArrayList<DayCell> dayCells;
	/**
	 * Maps DateUtil.dayKey(day, 1-based month, year) to that date's zero-based position in
	 * dayCells; refreshWidget clears it first so no key points into an older list.
	 */
	private Hashtable<String, Integer> dayIndexMap = new Hashtable<String, Integer>();
	/**
	 * Bounds of the event query, set in refreshWidget from the first and last cells.
	 */
	private Calendar startCalendar;
	private Calendar endCalendar;
	private int randomId = new Random().nextInt(999999);
	/**
	 * Read from the job intent's "forceupdate" extra; when true, needsRefresh reports a change
	 * without comparing events.
	 */
	private boolean forceUpdate = false;
	/**
	 * Today's date as formatted by DateUtil.formatDate at the last redraw; a different string on a
	 * later job forces a redraw even when the events match.
	 */
	private static String lastUpdateKey = "";
	/**
	 * Public so other code can ask for a redraw; refreshWidget clears it at the end of each pass,
	 * whether or not it redrew.
	 */
	public static boolean forceRefresh = false;
	/**
	 * Months the shown grid is moved from the current month, e.g. -1 shows last month; it also
	 * adds a signed suffix to the title.
	 */
	public static int monthOffset = 0;
	private PowerManager powerManager;
	/**
	 * Theme colors stored by onHandleWork before any drawing, so updateWidgetViews can compare a
	 * cell's stored color against them.
	 */
	private static int sundayColor;
	private static int saturdayColor;
	private static int weekdayColor;
	private static int lightTextColor;
	private static int eventTextColor;
	private static int defaultTextColor;
	private static int holidayColor;
	private static int eventBackgroundColor;
	private static int sundayBackgroundColor;
	private static int saturdayBackgroundColor;
	private static int todayRectangleColor;
	private static int otherMonthTextColor;
	/**
	 * The event list drawn last; static so the next job can compare its fresh query against it.
	 */
	private static ArrayList<CalendarEvent> cachedEvents;

	/**
	 * Caps a text scale at 1.2 with no lower limit; e.g. 1.5 gives 1.2 and 0.8 stays 0.8.
	 */
	private static double clampScale(double scale) {
		if (scale > 1.2) return 1.2;
		return scale;
	}

	/**
	 * Maps AppSettings.m_WeekStartDay to a Calendar day constant: 0 gives 1 (Calendar.SUNDAY), 1
	 * gives 2 (Calendar.MONDAY) and any other value falls back to 1. Grid layout, column coloring
	 * and header labels all branch on this result.
	 */
	public static int getWeekStart() {
		return AppSettings.m_WeekStartDay == 0
				? 1
				: (AppSettings.m_WeekStartDay == 1 ? 2 : 1);
	}

	/**
	 * Uses the full loader when showLunar is on, otherwise the basic one when lunarOptionsMode is
	 * on; returns null when neither applies or a loader throws, and every caller checks for null
	 * before using the result.
	 */
	private static DayInfo getDayInfo(int day, int month, int year) {
		DayInfo d = null;
		try {
			if (AppSettings.showLunar) {
				d = loadDayInfoFull(year, month, day);
			} else if (AppSettings.lunarOptionsMode) {
				d = loadDayInfoBasic(year, month, day);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;
	}

	/**
	 * Callers pass the list size right after adding a cell, so index - 1 is that cell's zero-based
	 * position; e.g. the first cell gives size 1 and is stored as 0.
	 */
	private void putDayIndex(int day, int month, int year, int index) {
		dayIndexMap.put(DateUtil.dayKey(day, month, year), index - 1);
	}

	/**
	 * Builds the grid and the event query, then redraws only when needed; it reads today's date,
	 * context and the static colors, so onHandleWork must have set them first.
	 */
	private void refreshWidget(Context context2, AppWidgetManager widgetManager2) {
		int backgroundColor;
		int mx = todayDay;
		int my = todayMonth;
		int yy = todayYear;
		String dt = "";

		this.dayIndexMap.clear();

		// Equivalent to lunarOptionsMode && (showSolarFestival || showLunarDate); when true, each
		// cell's text comes from getDayInfo.
		boolean chineseToShow = (((!AppSettings.lunarOptionsMode) || (!AppSettings.showSolarFestival)) ? (AppSettings.lunarOptionsMode
				&& AppSettings.showLunarDate) ? (byte) 1 : (byte) 0
				: (byte) 1) == (byte) 1 ? true : false;

		int weekStart = getWeekStart();

		ArrayList<DayCell> newDayCells = new ArrayList();

		// The numeric fields used on these Calendars are the standard java.util.Calendar
		// constants: 1 YEAR, 2 MONTH, 5 DAY_OF_MONTH, 7 DAY_OF_WEEK, 11 HOUR_OF_DAY, 12 MINUTE, 13
		// SECOND, 14 MILLISECOND.
		Calendar instance = Calendar.getInstance();
		instance.set(5, mx);
		instance.set(Calendar.MONTH, my - 1);
		instance.set(1, yy);
		instance.set(11, 0);
		instance.set(12, 0);
		instance.set(13, 0);
		// Moves from today to the shown month; the day is reset to 1 right after, so a shorter
		// target month clamping the day does not change the result.
		instance.add(2, monthOffset);
		int anotherMonthYear = instance.get(2);
		instance.set(5, 1);
		instance.set(11, 0);
		instance.clear(12);
		instance.clear(13);
		instance.clear(14);

		// First day of the month after the shown one; it supplies the weekday of each trailing
		// cell and moves one day per trailing cell.
		Calendar cc = Calendar.getInstance();
		cc.setTime(instance.getTime());
		cc.add(2, 1);
		// am is the weekday of the 1st, 1 for Sunday to 7 for Saturday, and x is the shown month's
		// length.
		int am = instance.get(7);
		int x = instance.getActualMaximum(5);
		// iRow is the column within the current week, 0 to 6 from the week's first day; it decides
		// Sunday and Saturday coloring and when the last week is full.
		int iRow = 0;

		Calendar ci = Calendar.getInstance();
		ci.setTime(instance.getTime());

		int beforeDays;

		// Moves ci back to the week start on or before the 1st. Sunday start, 1st on a Tuesday (am
		// 3): ci lands two days earlier. Monday start, 1st on a Sunday (am 1): -am + 2 lands on
		// Monday the 2nd, still in the month, so the extra -7 moves it to the Monday six days
		// before the 1st.
		if (weekStart == 1) {
			ci.add(5, -am + 1);
			if (ci.get(2) == instance.get(2)) {
				ci.add(5, -7);
			}
		} else if (weekStart == 2) {
			ci.add(5, -am + 2);
			if (ci.get(2) == instance.get(2)) {
				ci.add(5, -7);
			}
		}

		// beforeDays - 1 is the number of leading cells, since the loop below runs while b <
		// beforeDays; e.g. Sunday start with the 1st on a Tuesday gives 3, so two cells.
		if (weekStart == 1)
			beforeDays = am;
		else if (weekStart == 2)
			beforeDays = am - 1;
		else
			beforeDays = am;

		// A Monday-start month whose 1st is a Sunday yields 0 above; raising it to 7 fills the
		// first row with six previous-month days.
		if (beforeDays == 0) {
			beforeDays = 7;
		}

		int b = 1;
		boolean holiday = AppSettings.markHolidays;
		// Leading days lie at most six days before the 1st, so they share one month and year, read
		// once here; months go 1-based to putDayIndex and addDayCell and 0-based to the lookups.
		int iCi = ci.get(1);

		int iCiM = (ci.get(2) + 1);
		int i = instance.get(1);
		int iM = instance.get(2) + 1;

		while (b < beforeDays) {
			int day = ci.get(5);
			int dw = ci.get(7);
			new StringBuilder().append(DateUtil.pad(anotherMonthYear)).append("/")
					.append(DateUtil.pad(day));
			boolean b2 = false;
			int event = 0;

			// Text source order: lunar and festival info when native names with lunar or
			// chineseToShow apply, else the holiday name, else nothing; a custom day found below
			// replaces whichever text was chosen.
			if (((AppSettings.nativeNamesMode) && (AppSettings.showLunar))
					|| chineseToShow) {
				DayInfo dayInfo;

				dayInfo = getDayInfo(day, iCiM - 1, iCi);

				if (dayInfo != null) {
					// A day name that DateUtil.isHolidayText accepts makes the name follow the
					// festival text, e.g. festival F and name N give "F N".
					if (holiday && DateUtil.isHolidayText(dayInfo.name)) {
						event = 1;
					}

					if (dayInfo.festival != null) {

						if (dayInfo.festival.equals("")) {
							dt = dayInfo.name;
							b2 = false;
						} else {
							dt = dayInfo.festival;

							if (event == 1) {
								dt = dt + " " + dayInfo.name;
							}

							// b2 becomes the cell's hasFestival flag and is set only when festival
							// text is shown.
							b2 = true;
						}
					}
				}

			} else if (AppSettings.showHolidays) {
				String hdn = HolidayCache.getHolidayName(iCiM - 1, day);
				dt = hdn;
			} else {
				dt = "";
			}

			boolean eventDayColor = false;
			boolean specialDayColor = false;

			// Custom days are checked only when some are configured and loaded; a match replaces
			// the text, switches to holiday coloring, and isSpecialDay picks the stronger special
			// coloring.
			if (AppSettings.customDayCount > 0 && HolidayCache.customDays != null) {
				EventInfo evt = DateUtil.findCustomDay(day, iCiM - 1, iCi);

				if (evt != null) {
					eventDayColor = true;
					dt = evt.description;

					specialDayColor = DateUtil.isSpecialDay(dt);
				}
			}

			// Color priority for a leading cell: special day, then custom day, then the Sunday
			// column, then the plain other-month color, since later assignments win.
			int num = ThemeColors.getOtherMonthDayColor();

			// With a Sunday start, Sunday is column 0; with a Monday start it is column 6.
			if (((weekStart == 1) && (iRow == 0)) || ((weekStart == 2) && (iRow == 6))) {
				num = ThemeColors.getOtherMonthHolidayColor();
			}

			if (eventDayColor) {
				num = ThemeColors.getOtherMonthHolidayColor();
			}

			if (specialDayColor) {
				num = ThemeColors.getSpecialDayColor();
			}

			addDayCell(newDayCells, day, dw, iCiM, iCi, dt, false, 0, num, null, b2, eventDayColor, specialDayColor);

			putDayIndex(day, iCiM, iCi, newDayCells.size());

			ci.add(5, 1);
			iRow++;
			b++;
		}

		// Days of the shown month. iRow wraps to 0 at the top of an iteration, so after the last
		// day it can be exactly 7, meaning the week ended on the month's last day.
		for (int i2 = 1; i2 <= x; i2++) {
			if (iRow == 7) {
				iRow = 0;
			}

			int dw = instance.get(7);

			boolean b2 = false;
			boolean hd = false;

			if (((AppSettings.nativeNamesMode) && (AppSettings.showLunar))
					|| chineseToShow) {

				DayInfo dayInfo;

				dayInfo = getDayInfo(i2, iM - 1, i);

				if (dayInfo != null) {
					if (holiday && DateUtil.isHolidayText(dayInfo.name)) {
						hd = true;
					}

					// Null festival and name become empty strings so the equals check and
					// concatenation below work on them.
					if (dayInfo.festival == null) {
						dayInfo.festival = "";
					}

					if (dayInfo.name == null) {
						dayInfo.name = "";
					}
				}

				if (dayInfo != null) {

					if (dayInfo.festival.equals("")) {
						dt = dayInfo.name;
						b2 = false;
					} else {
						dt = dayInfo.festival;

						if ((hd)) {
							dt = dt + " " + dayInfo.name;
						}
						b2 = true;
					}
				}

			} else if (AppSettings.showHolidays) {
				String hdn = HolidayCache.getHolidayName(iM - 1, i2);
				dt = hdn;
			} else {
				dt = "";
			}

			boolean eventDayColor = false;
			boolean specialDayColor = false;

			if (AppSettings.customDayCount > 0 && HolidayCache.customDays != null) {
				EventInfo evt = DateUtil.findCustomDay(i2, iM - 1, i);

				if (evt != null) {
					eventDayColor = true;
					dt = evt.description;

					specialDayColor = DateUtil.isSpecialDay(dt);
				}
			}

			int num = ThemeColors.getWeekdayColor();

			// Sunday is column 0 or 6 and Saturday column 6 or 5, for Sunday and Monday starts
			// respectively; custom and special days then override as for leading cells.
			if (((weekStart == 1) && (iRow == 0)) || ((weekStart == 2) && (iRow == 6))) {
				num = ThemeColors.getSundayColor();
			} else if (((weekStart == 1) && (iRow == 6)) || ((weekStart == 2) && (iRow == 5))) {
				num = ThemeColors.getSaturdayColor();
			}

			if (eventDayColor) {
				num = ThemeColors.getSundayColor();
			}

			if (specialDayColor) {
				num = ThemeColors.getSpecialDayColor();
			}

			if (todayDay == i2 && todayMonth == iM && todayYear == i) {
				backgroundColor = ThemeColors.getTodayColor();
			} else {
				backgroundColor = 0;
			}

			addDayCell(newDayCells, i2, dw, iM, i, dt, true, backgroundColor, num, null, b2, eventDayColor, specialDayColor);

			putDayIndex(i2, iM, i, newDayCells.size());

			// Advancing day by day leaves instance on the 1st of the next month, which the
			// trailing block below relies on.
			instance.add(5, 1);
			iRow++;
		}

		// These moves leave instance on the next month's 1st again; n only bounds the loop, since
		// the iRow == 7 check stops it after at most six cells and every month has at least 28
		// days.
		instance.add(Calendar.MONTH, 1);

		instance.get(7);

		int n = instance.getActualMaximum(5);

		instance.add(Calendar.MONTH, -1);

		// Year and 1-based month of the next month, shared by every trailing cell.
		int i5 = instance.get(1);

		int i6 = instance.get(2) + 1;

		for (int i7 = 1; i7 <= n; i7++) {
			// iRow at 7 means the last row is full; if the shown month ended on the week's last
			// day this breaks at once and no trailing cells are added.
			if (iRow == 7) {
				break;
			}

			boolean hd = false;
			boolean b2 = false;

			if (((AppSettings.nativeNamesMode) && (AppSettings.showLunar))
					|| chineseToShow) {
				DayInfo dayInfo = null;

				dayInfo = getDayInfo(i7, i6 - 1, i5);
				if (dayInfo != null) {
					if (holiday && (DateUtil.isHolidayText(dayInfo.name))) {
						hd = true;
					}

					if ((dayInfo.festival.equals(""))) {
						dt = dayInfo.name;
						b2 = false;
					} else {
						dt = dayInfo.festival;
						if (hd) {
							dt = dt + " " + dayInfo.name;
						}
						b2 = true;
					}
				}
			} else if (AppSettings.showHolidays) {

				String hdn = HolidayCache.getHolidayName(i6 - 1, i7);
				dt = hdn;
			} else {
				dt = "";
			}

			boolean eventDayColor = false;
			boolean specialDayColor = false;

			if (AppSettings.customDayCount > 0 && HolidayCache.customDays != null) {
				EventInfo evt = DateUtil.findCustomDay(i7, i6 - 1, i5);

				if (evt != null) {
					eventDayColor = true;
					dt = evt.description;

					specialDayColor = DateUtil.isSpecialDay(dt);
				}
			}

			// Trailing cells take their weekday from cc, which started on the next month's 1st and
			// moves one day per cell.
			int nextMonthDays2 = cc.get(7);

			int num = ThemeColors.getOtherMonthDayColor();
			if (((weekStart == 1) && (iRow == 0)) || ((weekStart == 2) && (iRow == 6))) {
				num = ThemeColors.getOtherMonthHolidayColor();
			}

			if (eventDayColor) {
				num = ThemeColors.getOtherMonthHolidayColor();
			}

			if (specialDayColor) {
				num = ThemeColors.getSpecialDayColor();
			}

			addDayCell(newDayCells, i7, nextMonthDays2, i6, i5, dt, false, 0, num, null, b2, eventDayColor, specialDayColor);

			putDayIndex(i7, i6, i5, newDayCells.size());

			cc.add(Calendar.DAY_OF_MONTH, 1);

			iRow++;
		}

		// Leading cells plus month days plus trailing cells fill whole weeks, so dayCells holds
		// 28, 35 or 42 entries; e.g. a 28-day February starting on the week's first day gives 28,
		// and 6 leading days with 31 month days give 42.
		this.dayCells = newDayCells;
		if (dayCells != null) {
			Calendar calStart = Calendar.getInstance();
			// Today's date string, compared with lastUpdateKey so a new day always causes one
			// redraw.
			String calEndStr = DateUtil.formatDate(calStart);

			if (dayCells != null) {
				DayCell firstDayCell = dayCells.get(0);
				int sM = firstDayCell.month;
				int sD = firstDayCell.day;
				int sY = firstDayCell.year;

				// The query range runs from the start of the first cell's day to the end of the
				// last cell's day.
				startCalendar = Calendar.getInstance();
				startCalendar.set(Calendar.DAY_OF_MONTH, sD);
				startCalendar.set(Calendar.MONTH, sM - 1);
				startCalendar.set(Calendar.YEAR, sY);
				startCalendar.set(Calendar.HOUR_OF_DAY, 0);
				startCalendar.set(Calendar.MINUTE, 0);
				startCalendar.set(Calendar.SECOND, 0);
				startCalendar.set(Calendar.MILLISECOND, 0);

				DayCell lastDayCell = dayCells.get(dayCells.size() - 1);
				int eM = lastDayCell.month;
				int eD = lastDayCell.day;
				int eY = lastDayCell.year;

				endCalendar = Calendar.getInstance();
				endCalendar.set(Calendar.DAY_OF_MONTH, eD);
				endCalendar.set(Calendar.MONTH, eM - 1);
				endCalendar.set(Calendar.YEAR, eY);
				endCalendar.set(Calendar.HOUR_OF_DAY, 23);
				endCalendar.set(Calendar.MINUTE, 59);
				endCalendar.set(Calendar.SECOND, 59);
				endCalendar.set(Calendar.MILLISECOND, 999);

			}

			// Events are queried on every pass, even when nothing is redrawn, because needsRefresh
			// compares this fresh list with the cached one.
			CalendarProvider.init(this.context, false);
			events = CalendarProvider.queryEvents(this.context.getContentResolver(), this.context, startCalendar, endCalendar);

			// A new day redraws without comparing events; otherwise needsRefresh decides.
			// cachedEvents is replaced only after that comparison and only when a redraw follows.
			if (!calEndStr.equals(lastUpdateKey) || (needsRefresh())) {
				lastUpdateKey = calEndStr;
				cachedEvents = events;

				// Events must be attached to dayCells before updateWidgetViews reads each cell's
				// events.
				assignEventsToDays(events);

				// A failure while building the views is printed, and the widget keeps what it
				// showed before.
				try {
					updateWidgetViews(context2, widgetManager2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		// Cleared even when no redraw happened, so a request is consumed by the next pass that
		// reaches this point.
		MonthWidgetService.forceRefresh = false;
	}

	/**
	 * Queues work on JobIntentService under job id 10001; the same id has to be used for every
	 * enqueue of this service class.
	 */
	static void enqueueUpdate(Context context, Intent intent) {
		enqueueWork(
				context, MonthWidgetService.class, 10001, intent);
	}
	
	/**
	 * Keeps the earlier value when intent is null; a missing extra reads as false.
	 */
	private void readForceUpdate(Intent intent) {
		if (intent != null) {
			try {
				forceUpdate = intent.getBooleanExtra("forceupdate", false);

			} catch (Exception e) {
				forceUpdate = false;
			}
		}
	}

	/**
	 * Sets a title size of 16 sp times the clamped scale, truncated; e.g. scale 1.5 is capped to
	 * 1.2, giving 19. Before Jelly Bean, which lacks setTextViewTextSize, it calls
	 * TextView.setTextSize by name, which also takes sp, and ignores any failure.
	 */
	@SuppressLint("NewApi")
	public static void applyTitleTextSize(RemoteViews views, int id) {
		int defaultTextSize = 16;
		double textSizeScale = AppSettings.textSizeScale;
		textSizeScale = clampScale(textSizeScale);
		defaultTextSize = (int) (defaultTextSize * textSizeScale);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, defaultTextSize);
		} else {
			try {
				views.setFloat(id, "setTextSize", defaultTextSize);
			} catch (Exception ex) {
			}
		}
	}

	private static void setViewBackground(RemoteViews views, int id, int color) {
		views.setInt(id, "setBackgroundColor", color);
	}

	/**
	 * Uses the scale clamped between 0.95 and 1.2, times 10 and truncated, so 9 to 12 sp; with
	 * autoFit and a context it is further multiplied by EventComparators.getTextScale, e.g. 10
	 * with a scale of 1.5 gives 15.
	 */
	@SuppressLint("NewApi")
	public static void applyTextSize(RemoteViews views, int id, Context context, boolean autoFit) {
		double textSizeScale = clampScale(AppSettings.textSizeScale);

		if (textSizeScale <= 0.95) {
			textSizeScale = 0.95f;
		}

		int defaultTextSize = (int) (textSizeScale * 10.0);

		if (autoFit && context != null) {
			float scale = EventComparators.getTextScale(context);

			if (scale != 1f)
				defaultTextSize = (int) (defaultTextSize * scale);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, defaultTextSize);
		} else {
			try {
				views.setFloat(id, "setTextSize", defaultTextSize);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Always sets the text but only ever makes the view VISIBLE, and only for non-empty text;
	 * empty or null text leaves visibility unchanged, so callers hide views themselves with
	 * setViewVisibility.
	 */
	private static void setTextOrHide(RemoteViews views, int id, String text) {
		views.setTextViewText(id, text);
		if (text != null && !text.equals("")) {
			views.setViewVisibility(id, View.VISIBLE);
		}
	}

	/**
	 * Appends one DayCell with the date, 1-based month, weekday and text color; holiday becomes
	 * hasFestival, event2 isCustomDay and specialDay isSpecialDay, which updateWidgetViews reads
	 * for coloring.
	 */
	private static void addDayCell(ArrayList<DayCell> dc, int day, int dw, int month, int year, String desc, boolean inMonth,
								  int backgroundColor, int foreColor,
								  Drawable icon,
								  boolean holiday, boolean event2, boolean specialDay) {
		DayCell dc2 = new DayCell();
		dc2.day = day;
		dc2.dayOfWeek = dw;
		dc2.month = month;
		dc2.year = year;
		dc2.textColor = foreColor;
		dc2.inMonth = inMonth;
		dc2.description = desc;
		dc2.icon = null;

		dc2.hasFestival = (holiday);
		dc2.isCustomDay = event2;
		dc2.isSpecialDay = specialDay;
		dc.add(dc2);
	}

	/**
	 * An event starting inside the grid goes to its start cell and, when DateUtil.isMultiDay says
	 * so, to each later cell whose date lies strictly inside its span. An event starting before
	 * the grid is tested against every cell instead. Timed spanning events also add their color to
	 * covered cells and get spansDays and spanKey set.
	 */
	private void assignEventsToDays(List<CalendarEvent> events) {
		int index;
		// Remembers per day whether any event so far had a day mark, so a cell's hasDayMark ends
		// true if any of its events has one; e.g. events without, with, then without a mark leave
		// it true.
		Hashtable<String, Boolean> dayHasWeekEndMark = new Hashtable<String, Boolean>();
		Calendar evtStart = Calendar.getInstance();
		Calendar evtEnd = Calendar.getInstance();
		if (events != null) {
			for (index = 0; index != events.size(); index++) {
				if (dayIndexMap == null) {
					continue;
				}
				CalendarEvent evt = events.get(index);
				evtStart.setTimeInMillis(evt.startMillis);
				evtEnd.setTimeInMillis(evt.endMillis);

				// All-day events use their startDay and endDay numbers through
				// DateUtil.fromDayNumber instead of the millis, and the end moves to 23:59:59 so
				// the whole last day is inside the span.
				if (evt.allDay == 1) {
					evtStart = DateUtil.fromDayNumber(Integer.parseInt(evt.startDay));
					evtEnd = DateUtil.fromDayNumber(Integer.parseInt(evt.endDay));

					evtEnd.set(Calendar.HOUR_OF_DAY, 23);
					evtEnd.set(Calendar.MINUTE, 59);
					evtEnd.set(Calendar.SECOND, 59);
				}

				// Uses the same 1-based month as putDayIndex so the lookup matches the stored
				// keys.
				String key = DateUtil.dayKey(evtStart.get(Calendar.DAY_OF_MONTH), (evtStart.get(Calendar.MONTH) + 1), evtStart.get(Calendar.YEAR));

				if (dayIndexMap.containsKey(key)) {
					int dayIndex = dayIndexMap.get(key);

					if (dayCells != null) {
						DayCell tmpDC = dayCells.get(dayIndex);
						tmpDC.eventColors.add(Integer.valueOf(evt.getColor()));
						tmpDC.events.add(evt);

						if (dayHasWeekEndMark.containsKey(key)) {
							if (dayHasWeekEndMark.get(key)) {
								tmpDC.hasDayMark = true;
							} else {
								tmpDC.hasDayMark = evt.hasDayMark();
								dayHasWeekEndMark.put(key, tmpDC.hasDayMark);
							}
						} else {
							tmpDC.hasDayMark = evt.hasDayMark();
							dayHasWeekEndMark.put(key, tmpDC.hasDayMark);
						}

						dayCells.set(dayIndex, tmpDC);

					}

					// Only cells after the start cell are checked; timed events add their color
					// and span markers, while all-day events are only listed on the covered cells.
					if (DateUtil.isMultiDay(context, evt.startMillis, evt.endMillis, evt.startDay, evt.endDay)) {
						for (int i = dayIndex + 1; i < dayIndexMap.size(); i++) {
							DayCell dc = dayCells.get(i);
							Calendar tmpCal = DateUtil.toCalendar(dc.day, dc.month - 1, dc.year);

							if (tmpCal.after(evtStart) && tmpCal.before(evtEnd)) {
								if (evt.allDay == 0) {
									dc.eventColors.add(Integer.valueOf(evt.getColor()));
									evt.spansDays = true;
									evt.spanKey = evt.eventId;

									dc.events.add(evt);
								} else {
									dc.events.add(evt);
								}
							}

						}
					}

				} else {
					// add this event to all possible days of this month

					try {
						Calendar tmpCal = Calendar.getInstance();

						for (int i = 0; i != dayCells.size(); i++) {

							DayCell dc = dayCells.get(i);

							// Each cell is tested at 00:00:01 of its day, so it counts when that
							// moment falls strictly inside the event; e.g. an event from 10:00 two
							// days before the first cell until 09:00 on the second cell covers the
							// first and second cells only.
							if (evt.allDay == 0) {
								tmpCal.set(Calendar.DAY_OF_MONTH, dc.day);
								tmpCal.set(Calendar.MONTH, dc.month - 1);
								tmpCal.set(Calendar.YEAR, dc.year);
								tmpCal.set(Calendar.HOUR_OF_DAY, 0);
								tmpCal.set(Calendar.MINUTE, 0);
								tmpCal.set(Calendar.SECOND, 1);

								if (tmpCal.after(evtStart) && tmpCal.before(evtEnd)) {
									dc.eventColors.add(Integer.valueOf(evt.getColor()));
									evt.spansDays = true;
									evt.spanKey = evt.eventId;
									dc.events.add(evt);
								}

							} else {

								try {
									// Events without day numbers are skipped for this cell; the
									// span runs from the start day at midnight to 23:59:59 on the
									// end day, and the cell date goes through the same day-number
									// conversion before the strict comparison.
									if (evt.startDay == null || evt.endDay == null
											|| evt.startDay.equals("") || evt.endDay.equals("")) {
										continue;
									}
									int sT = Integer.parseInt(evt.startDay);
									int eT = Integer.parseInt(evt.endDay);

									Calendar sC = DateUtil.fromDayNumber(sT);

									sC.set(Calendar.HOUR_OF_DAY, 0);
									sC.set(Calendar.MINUTE, 0);
									sC.set(Calendar.SECOND, 0);
									sC.set(Calendar.MILLISECOND, 0);

									Calendar eC = DateUtil.fromDayNumber(eT);

									eC.set(Calendar.HOUR_OF_DAY, 23);
									eC.set(Calendar.MINUTE, 59);
									eC.set(Calendar.SECOND, 59);
									eC.set(Calendar.MILLISECOND, 0);

									tmpCal = DateUtil.fromDayNumber(DateUtil.toDayNumber(dc.day, dc.month - 1, dc.year));

									if (tmpCal.after(sC) && tmpCal.before(eC)) {
										dc.eventColors.add(Integer.valueOf(evt.getColor()));
										evt.spansDays = true;
										evt.spanKey = evt.eventId;
										dc.events.add(evt);
									}
								} catch (Exception e) {
									// A bad value affects only the current cell; the outer catch
									// ends the scan for this one event only.
									e.printStackTrace();
								}
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	/**
	 * Returns cached info for the key "year/month+1/day" or builds it: name from getDayName,
	 * festival from the solar term and lunar festival. If only one is non-empty it is used; if
	 * both, the term plus a separator plus the lunar text, unless the lunar text already contains
	 * the term, which gives the term alone. A failure gives empty name and festival, and that
	 * result is cached as well.
	 */
	private static DayInfo loadDayInfoFull(int year, int month, int day) {
		String dayKey = "";
		DayInfo dayInfo;
		dayKey = year + "/" + (month + 1) + "/"
				+ day;

		if (EventComparators.dayInfoCache != null
				&& EventComparators.dayInfoCache.containsKey(dayKey)) {
			dayInfo = EventComparators.dayInfoCache.get(dayKey);
		} else {
			HolidayCache curDayLunarCache = null;

			Calendar cal = null;
			cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, day);

			curDayLunarCache = null;

			try {
				curDayLunarCache = new HolidayCache(cal);
				String holidayName = curDayLunarCache.getDayName();
				String solarTerm = curDayLunarCache.getSolarTerm(year, month, day);
				String lunarFestivalOrChineseNumber = curDayLunarCache.getLunarFestival(month, day);
				dayInfo = new DayInfo();
				dayInfo.name = holidayName;

				if (lunarFestivalOrChineseNumber.equals("")
						&& solarTerm.equals("")) {
					dayInfo.festival = "";
				} else if (!(lunarFestivalOrChineseNumber.equals("")) && solarTerm.equals("")) {
					dayInfo.festival = (lunarFestivalOrChineseNumber);
				} else if (lunarFestivalOrChineseNumber.equals("") && !(solarTerm.equals(""))) {
					dayInfo.festival = (solarTerm);
				} else if (!lunarFestivalOrChineseNumber.contains(solarTerm)) {
					dayInfo.festival = solarTerm + EventComparators.getSeparator(solarTerm, lunarFestivalOrChineseNumber)
							+ lunarFestivalOrChineseNumber;
				} else {
					dayInfo.festival = solarTerm;
				}
			} catch (Exception e) {
				e.printStackTrace();
				dayInfo = new DayInfo();
				dayInfo.name = ("");
				dayInfo.festival = ("");
			}
			EventComparators.dayInfoCache.put(dayKey, dayInfo);
		}
		return dayInfo;
	}

	private void updateWidgetViews(Context context, AppWidgetManager appWidgetManager) {
		RemoteViews views;
		// Layout 0 selects month_widget and any other value month_widget_up; both must hold the
		// same view ids used below.
		if (AppSettings.widgetLayout == 0) {
			views = new RemoteViews(context.getPackageName(), R.layout.month_widget);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.month_widget_up);
		}

		int weekStart = getWeekStart();

		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, todayDay);
		c.set(Calendar.MONTH, todayMonth - 1);
		c.set(Calendar.YEAR, todayYear);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);

		// The title date is today moved by monthOffset, matching the month built in refreshWidget.
		c.add(Calendar.MONTH, monthOffset);

		String title = "";

		if (AppSettings.nativeNamesMode) {
			title = CalendarService.monthYearFormat.format(c.getTime());
		} else if (AppSettings.altTitleMode) {
			title = CalendarService.monthYearFormatAlt.format(c.getTime());
		} else if (AppSettings.lunarOptionsMode) {
			title = CalendarService.monthYearFormat.format(c.getTime());
		} else {
			title = CalendarService.monthYearFormatDefault.format(c.getTime());
		}

		// The suffix shows the offset with its sign and the short unit, e.g. 2 gives " (+2" plus
		// unit plus ")" and -1 gives " (-1" plus unit plus ")", the minus coming from the number
		// itself.
		if (AppSettings.nativeNamesMode || AppSettings.lunarOptionsMode) {
			if (monthOffset > 0) {
				title = title + " (+" + monthOffset + this.context.getString(R.string.month_unit_short) + ")";
			} else if (monthOffset < 0) {
				title = title + " (" + monthOffset + this.context.getString(R.string.month_unit_short) + ")";
			}
		} else {
			if (monthOffset > 0) {
				title = title + " (+" + monthOffset + this.context.getString(R.string.month_unit_short) + ")";
			} else if (monthOffset < 0) {
				title = title + " (" + monthOffset + this.context.getString(R.string.month_unit_short) + ")";
			}
		}

		setTextOrHide(views, R.id.tvMonth, title);

		// Header labels follow the grid's first column; full names come from string resources when
		// nativeNamesMode is on, otherwise from weekdayFormat applied to a Calendar moved to each
		// weekday.
		if (weekStart == 1) {
			if (AppSettings.shortWeekdayNames) {
				setTextOrHide(views, R.id.txtDW1, "S");
				setTextOrHide(views, R.id.txtDW2, "M");
				setTextOrHide(views, R.id.txtDW3, "T");
				setTextOrHide(views, R.id.txtDW4, "W");
				setTextOrHide(views, R.id.txtDW5, "T");
				setTextOrHide(views, R.id.txtDW6, "F");
				setTextOrHide(views, R.id.txtDW7, "S");
			} else if (AppSettings.nativeNamesMode) {
				setTextOrHide(views, R.id.txtDW1, context.getString(R.string.sun));
				setTextOrHide(views, R.id.txtDW2, context.getString(R.string.mon));
				setTextOrHide(views, R.id.txtDW3, context.getString(R.string.tue));
				setTextOrHide(views, R.id.txtDW4, context.getString(R.string.wed));
				setTextOrHide(views, R.id.txtDW5, context.getString(R.string.thu));
				setTextOrHide(views, R.id.txtDW6, context.getString(R.string.fri));
				setTextOrHide(views, R.id.txtDW7, context.getString(R.string.sat));
			} else {
				String d1 = "";
				String d2 = "";
				String d3 = "";
				String d4 = "";
				String d5 = "";
				String d6 = "";
				String d7 = "";

				Calendar dwTime = Calendar.getInstance();

				dwTime.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				d1 = CalendarService.weekdayFormat.format(dwTime.getTime());
				dwTime.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				d2 = CalendarService.weekdayFormat.format(dwTime.getTime());
				dwTime.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
				d3 = CalendarService.weekdayFormat.format(dwTime.getTime());
				dwTime.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
				d4 = CalendarService.weekdayFormat.format(dwTime.getTime());
				dwTime.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
				d5 = CalendarService.weekdayFormat.format(dwTime.getTime());
				dwTime.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
				d6 = CalendarService.weekdayFormat.format(dwTime.getTime());
				dwTime.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
				d7 = CalendarService.weekdayFormat.format(dwTime.getTime());

				// Formatted names are ordered by m_WeekStartDay: 0 starts at Sunday, any other
				// value starts at Monday with Sunday last.
				if (AppSettings.m_WeekStartDay == 0) {
					setTextOrHide(views, R.id.txtDW1, d1);
					setTextOrHide(views, R.id.txtDW2, d2);
					setTextOrHide(views, R.id.txtDW3, d3);
					setTextOrHide(views, R.id.txtDW4, d4);
					setTextOrHide(views, R.id.txtDW5, d5);
					setTextOrHide(views, R.id.txtDW6, d6);
					setTextOrHide(views, R.id.txtDW7, d7);
				} else {
					setTextOrHide(views, R.id.txtDW1, d2);
					setTextOrHide(views, R.id.txtDW2, d3);
					setTextOrHide(views, R.id.txtDW3, d4);
					setTextOrHide(views, R.id.txtDW4, d5);
					setTextOrHide(views, R.id.txtDW5, d6);
					setTextOrHide(views, R.id.txtDW6, d7);
					setTextOrHide(views, R.id.txtDW7, d1);
				}
			}

			// Sunday start: the first header gets the Sunday color and the last the Saturday
			// color.
			views.setTextColor(R.id.txtDW1, sundayColor);
			views.setTextColor(R.id.txtDW2, weekdayColor);
			views.setTextColor(R.id.txtDW3, weekdayColor);
			views.setTextColor(R.id.txtDW4, weekdayColor);
			views.setTextColor(R.id.txtDW5, weekdayColor);
			views.setTextColor(R.id.txtDW6, weekdayColor);
			views.setTextColor(R.id.txtDW7, saturdayColor);
		} else if (weekStart == 2) {
			if (AppSettings.shortWeekdayNames) {
				setTextOrHide(views, R.id.txtDW1, "M");
				setTextOrHide(views, R.id.txtDW2, "T");
				setTextOrHide(views, R.id.txtDW3, "W");
				setTextOrHide(views, R.id.txtDW4, "T");
				setTextOrHide(views, R.id.txtDW5, "F");
				setTextOrHide(views, R.id.txtDW6, "S");
				setTextOrHide(views, R.id.txtDW7, "S");
			} else if (AppSettings.nativeNamesMode) {
				setTextOrHide(views, R.id.txtDW1, context.getString(R.string.mon));
				setTextOrHide(views, R.id.txtDW2, context.getString(R.string.tue));
				setTextOrHide(views, R.id.txtDW3, context.getString(R.string.wed));
				setTextOrHide(views, R.id.txtDW4, context.getString(R.string.thu));
				setTextOrHide(views, R.id.txtDW5, context.getString(R.string.fri));
				setTextOrHide(views, R.id.txtDW6, context.getString(R.string.sat));
				setTextOrHide(views, R.id.txtDW7, context.getString(R.string.sun));
			} else {
				String d1 = "";
				String d2 = "";
				String d3 = "";
				String d4 = "";
				String d5 = "";
				String d6 = "";
				String d7 = "";

				Calendar dwTime = Calendar.getInstance();

				dwTime.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				d1 = CalendarService.weekdayFormat.format(dwTime.getTime());
				dwTime.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				d2 = CalendarService.weekdayFormat.format(dwTime.getTime());
				dwTime.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
				d3 = CalendarService.weekdayFormat.format(dwTime.getTime());
				dwTime.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
				d4 = CalendarService.weekdayFormat.format(dwTime.getTime());
				dwTime.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
				d5 = CalendarService.weekdayFormat.format(dwTime.getTime());
				dwTime.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
				d6 = CalendarService.weekdayFormat.format(dwTime.getTime());
				dwTime.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
				d7 = CalendarService.weekdayFormat.format(dwTime.getTime());

				if (AppSettings.m_WeekStartDay == 0) {
					setTextOrHide(views, R.id.txtDW1, d1);
					setTextOrHide(views, R.id.txtDW2, d2);
					setTextOrHide(views, R.id.txtDW3, d3);
					setTextOrHide(views, R.id.txtDW4, d4);
					setTextOrHide(views, R.id.txtDW5, d5);
					setTextOrHide(views, R.id.txtDW6, d6);
					setTextOrHide(views, R.id.txtDW7, d7);
				} else {
					setTextOrHide(views, R.id.txtDW1, d2);
					setTextOrHide(views, R.id.txtDW2, d3);
					setTextOrHide(views, R.id.txtDW3, d4);
					setTextOrHide(views, R.id.txtDW4, d5);
					setTextOrHide(views, R.id.txtDW5, d6);
					setTextOrHide(views, R.id.txtDW6, d7);
					setTextOrHide(views, R.id.txtDW7, d1);
				}
			}

			// Monday start: the last two headers are Saturday then Sunday.
			views.setTextColor(R.id.txtDW1, Color.BLACK);
			views.setTextColor(R.id.txtDW2, Color.BLACK);
			views.setTextColor(R.id.txtDW3, Color.BLACK);
			views.setTextColor(R.id.txtDW4, Color.BLACK);
			views.setTextColor(R.id.txtDW5, Color.BLACK);
			views.setTextColor(R.id.txtDW6, saturdayColor);
			views.setTextColor(R.id.txtDW7, sundayColor);
		}

		applyTitleTextSize(views, R.id.tvMonth);
		applyTextSize(views, R.id.txtDW1, this.context, false);
		applyTextSize(views, R.id.txtDW2, this.context, false);
		applyTextSize(views, R.id.txtDW3, this.context, false);
		applyTextSize(views, R.id.txtDW4, this.context, false);
		applyTextSize(views, R.id.txtDW5, this.context, false);
		applyTextSize(views, R.id.txtDW6, this.context, false);
		applyTextSize(views, R.id.txtDW7, this.context, false);

		// The splitter and the weekday row are shown or hidden together.
		if (AppSettings.showWeekdayHeader) {
			views.setViewVisibility(R.id.topToWeekSpliter,
					android.view.View.VISIBLE);
			views.setViewVisibility(R.id.weekdayLayout,
					android.view.View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.topToWeekSpliter,
					android.view.View.GONE);
			views.setViewVisibility(R.id.weekdayLayout,
					android.view.View.GONE);
		}

		/* loop through dayCells */
		int col = 0;
		// col runs 1 to 7 and row 1 to 6; col is raised before use, so the first cell is row 1,
		// column 1.
		int row = 1;

		int i = 0;

		boolean includeAllOtherMonthsDaysOfEvents = false;

		// Mode 0 also puts events that started on an earlier day into later cells' text and gives
		// all-day events a colored band.
		if (AppSettings.monthViewMode == 0) {
			includeAllOtherMonthsDaysOfEvents = true;
		} else {
			includeAllOtherMonthsDaysOfEvents = false;
		}

		for (i = 0; i != dayCells.size(); i++) {
			// set when the day's festival text replaces the first event line
			boolean festivalInDesc = false;
			col++;
			DayCell dc = dayCells.get(i);

			// View ids are looked up by name; e.g. the ninth cell (i = 8) is row 2, column 2,
			// giving "tvDayRow2Col2". The layout must define these ids for rows 1 to 6 and columns
			// 1 to 7, since getIdentifier returns 0 for a missing name.
			int idRectanlgeArea = context.getResources().getIdentifier("tvDayRow" + row + "Col" + col, "id",
					context.getPackageName());
			int idDesc1 = context.getResources().getIdentifier("tvDesc1Row" + row + "Col" + col, "id",
					context.getPackageName());
			int idDesc2 = context.getResources().getIdentifier("tvDesc2Row" + row + "Col" + col, "id",
					context.getPackageName());
			int idDesc3 = context.getResources().getIdentifier("tvDesc3Row" + row + "Col" + col, "id",
					context.getPackageName());
			int idImage = context.getResources().getIdentifier("imageRow" + row + "Col" + col, "id",
					context.getPackageName());

			int idCol = context.getResources().getIdentifier("rlRow" + row + "Col" + col, "id",
					context.getPackageName());

			// Day numbers use the title size; the three description slots use autoFit sizing.
			applyTitleTextSize(views, idRectanlgeArea);

			applyTextSize(views, idDesc1, this.context, true);
			applyTextSize(views, idDesc2, this.context, true);
			applyTextSize(views, idDesc3, this.context, true);

			String holidayDesc = String.valueOf(dc.description);
			// True when holiday marking is on and the description passes DateUtil.isHolidayText;
			// used for the fallback text color below.
			boolean isWeekEnd = false;
			boolean isHoliday = AppSettings.markHolidays;
			if (isHoliday) {
				isWeekEnd = DateUtil.isHolidayText(holidayDesc);
			}

			// Every slot starts empty with a transparent background, then slot 1 gets the day's
			// description as its default text.
			setTextOrHide(views, idDesc1, "");
			setTextOrHide(views, idDesc2, "");
			setTextOrHide(views, idDesc3, "");
			setCellBackgroundColor(views, idDesc1, 0);
			setCellBackgroundColor(views, idDesc2, 0);
			setCellBackgroundColor(views, idDesc3, 0);
			setTextOrHide(views, idDesc1, dc.description);
			setTextOrHide(views, idRectanlgeArea, String.valueOf(dc.day));
			views.setTextColor(idRectanlgeArea, dc.textColor);

			int tmpImageId = -1;
			int tmpImageColor = Color.TRANSPARENT;
			String eventDesc = "";

			boolean isAllDay;
			boolean isHolidayText;
			CalendarEvent evt;
			int j, eId;
			int dotC;

			if (dc.events != null && (dc.events.size() > 0)) {

				ArrayList<EventMark> markList = new ArrayList<EventMark>();
				/* loop each event of one day */

				if (dc.events != null && dc.events.size() > 1) {
					// Sorted so the slots follow EventComparators.eventOrder.
					Collections.sort(dc.events, EventComparators.eventOrder);
				}

				// j counts the events handled for this day and picks slot 1, 2 or 3; events past
				// the third fill no slot but can still add icon marks.
				j = 0;
				for (eId = 0; eId != dc.events.size(); eId++) {
					eventDesc = "";
					evt = dc.events.get(eId);

					calendar.setTimeInMillis(evt.startMillis);
					int dd = calendar.get(Calendar.DAY_OF_MONTH);
					int mm = calendar.get(Calendar.MONTH);
					int yy = calendar.get(Calendar.YEAR);

					isHolidayText = false;

					j++;

					// Events starting on this cell's day show their title; once j passes 4 the
					// loop stops, so a fifth event ends the scan.
					if (dd == dc.day && mm + 1 == dc.month && yy == dc.year) {
						eventDesc = evt.getTitle().trim();
						eventDesc = DateUtil.localize(this.context, eventDesc).trim();
						if (j > 4) {
							break;
						}
					} else if (includeAllOtherMonthsDaysOfEvents) {
						// Events continuing from an earlier day: the grid's first cell shows the
						// title; with preferHolidayText other cells put the day's description in
						// slot 1 for the first event, and later continuing events leave their slot
						// text empty.
						if (EventComparators.preferHolidayText()) {
							if (i == 0) {
								eventDesc = evt.getTitle().trim();
								eventDesc = DateUtil.localize(this.context, eventDesc).trim();
							} else {
								if (j == 1) {
									eventDesc = dc.description;
									isHolidayText = true;
									festivalInDesc = dc.hasFestival;
								}
							}
						} else {
							if (i == 0) {
								eventDesc = evt.getTitle().trim();
								eventDesc = DateUtil.localize(this.context, eventDesc).trim();
							}
						}
					} else {
						// Other view modes show every event's title, again stopping once j passes
						// 4.
						eventDesc = evt.getTitle().trim();
						eventDesc = DateUtil.localize(this.context, eventDesc).trim();
						if (j > 4) {
							break;
						}
					}

					// Holiday events use holidayColor, day-marked events the day-mark color,
					// others their own color; dotC is that color lightened by 200, used as an
					// all-day background.
					int textColor;
					if (evt.isHoliday()) {
						textColor = (holidayColor);
					} else if (evt.hasDayMark()) {
						textColor = (CalendarEvent.getDayMarkColor());
					} else {
						textColor = evt.getColor();
					}
					isAllDay = false;

					if (evt.allDay == 1 || evt.allDayType == 1) {
						isAllDay = true;
					}

					dotC = ThemeColors.lighten(textColor, 200);

					// In mode 0, all-day events get white text on a dotC background, and
					// description text placed in slot 1 is white on festival days and
					// eventTextColor otherwise.
					if (includeAllOtherMonthsDaysOfEvents) {
						if (isAllDay)
							textColor = (Color.WHITE);
						if (isHolidayText) {
							if (dc.hasFestival) {
								textColor = (Color.WHITE);
							} else {
								textColor = (eventTextColor);
							}
						}
					}

					if (j == 1) {
						setTextOrHide(views, idDesc1, eventDesc);
						views.setTextColor(idDesc1, textColor);
						views.setViewVisibility(idDesc1, android.view.View.VISIBLE);
						if (isAllDay && includeAllOtherMonthsDaysOfEvents) {
							setCellBackgroundColor(views, idDesc1, dotC);
						}
					} else if (j == 2) {
						setTextOrHide(views, idDesc2, eventDesc);
						views.setTextColor(idDesc2, textColor);
						views.setViewVisibility(idDesc2, android.view.View.VISIBLE);

						if (isAllDay && includeAllOtherMonthsDaysOfEvents) {
							setCellBackgroundColor(views, idDesc2, dotC);
						}
					} else if (j == 3) {
						setTextOrHide(views, idDesc3, eventDesc);
						views.setTextColor(idDesc3, textColor);
						views.setViewVisibility(idDesc3, android.view.View.VISIBLE);
						if (isAllDay && includeAllOtherMonthsDaysOfEvents) {
							setCellBackgroundColor(views, idDesc3, dotC);
						}
					}

					// Events whose icon id is not -1 are collected as marks with their color.
					int iconId = evt.getIconId();
					if (iconId != -1) {

						EventMark em = new EventMark();
						em.iconId = iconId;
						em.color = evt.getColor();
						markList.add(em);
					}
				}

				// Several events get one line each; a single event may wrap to three lines in slot
				// 1.
				if (j > 1) {
					setMaxLines(views, idDesc1, 1);
					setMaxLines(views, idDesc2, 1);
					setMaxLines(views, idDesc3, 1);
				} else {
					setMaxLines(views, idDesc1, 3);
				}

				// An icon is shown only when the day has at most two events, using the first
				// marked event's icon and color.
				if (j <= 2) {
					if (markList.size() > 0) {
						EventMark em = markList.get(0);
						tmpImageColor = em.color;
						tmpImageId = em.iconId;
					}
				}

			} else {
				// With no events, slots 2 and 3 are hidden explicitly because setTextOrHide never
				// hides.
				setTextOrHide(views, idDesc2, "");
				views.setViewVisibility(idDesc2, android.view.View.GONE);
				setTextOrHide(views, idDesc3, "");
				views.setViewVisibility(idDesc3, android.view.View.GONE);
			}

			// The mark's id maps through DateUtil.getIconResource to a drawable; -1 means none,
			// and the blank image is set instead.
			if (tmpImageId != -1) {
				int tmpImageId2 = DateUtil.getIconResource(this.context, tmpImageId);
				if (tmpImageId2 != -1) {
					// The bitmap is sized by cellTextSize and tinted with the event's color
					// through setColorFilter.
					Bitmap bm = DateUtil.loadIcon(this.context, tmpImageId2, cellTextSize);

					views.setImageViewBitmap(idImage, bm);
					views.setInt(idImage, "setColorFilter", tmpImageColor);
				} else {
					setBlankImage(views, idImage);
				}
			} else {
				setBlankImage(views, idImage);
			}

			// eventDesc holds the last handled event's text, so this fallback runs both for days
			// without events and when that last event left its text empty; slot 1 then shows the
			// localized description.
			if (eventDesc == null || eventDesc.equals("")) {
				if (!dc.description.equals("")) {
					setTextOrHide(views, idDesc1, DateUtil.localize(this.context, holidayDesc));
				} else {
					setTextOrHide(views, idDesc1, "");
				}

				// Festival cells keep the cell's own color when it is the Sunday, Saturday or
				// light color; otherwise slot 1 is white when the festival replaced an event line
				// and otherMonthTextColor when not. Without a festival, Sunday and Saturday cells
				// (dayOfWeek 1 and 7) keep the cell color, and the rest depend on holiday marking
				// and whether the day is in the shown month.
				if (dc.hasFestival) {
					if (dc.textColor == sundayColor || dc.textColor == saturdayColor
							|| dc.textColor == lightTextColor) {
						views.setTextColor(idDesc1, dc.textColor);
					} else {
						if (festivalInDesc) {
							views.setTextColor(idDesc1, Color.WHITE);
						} else {
							views.setTextColor(idDesc1, otherMonthTextColor);
						}
					}

				} else if (dc.dayOfWeek == 1 || dc.dayOfWeek == 7) {
					views.setTextColor(idDesc1, dc.textColor);
				} else if (isHoliday) {
					if (isWeekEnd) {
						if (dc.inMonth) {
							views.setTextColor(idDesc1, sundayColor);
						} else {
							views.setTextColor(idDesc1, lightTextColor);
						}
					} else {
						if (dc.inMonth) {
							views.setTextColor(idDesc1, eventTextColor);
						} else {
							views.setTextColor(idDesc1, defaultTextColor);
						}
					}
				} else {
					if (dc.inMonth) {
						views.setTextColor(idDesc1, eventTextColor);
					} else {
						views.setTextColor(idDesc1, defaultTextColor);
					}
				}
			}

			// Custom days override all three slot colors, stronger inside the shown month and
			// light outside it.
			if (dc.isCustomDay) {
				if (dc.inMonth) {
					views.setTextColor(idDesc1, sundayColor);
					views.setTextColor(idDesc2, sundayColor);
					views.setTextColor(idDesc3, sundayColor);
				} else {
					views.setTextColor(idDesc1, lightTextColor);
					views.setTextColor(idDesc2, lightTextColor);
					views.setTextColor(idDesc3, lightTextColor);
				}
			}

			boolean isThisDayToday = false;

			// Backgrounds are set in steps: weekday or other-month color, then today, then special
			// or custom days unless the cell is today; RemoteViews applies calls in order, so the
			// last one on idCol wins.
			if (dc.inMonth) {
				if (dc.dayOfWeek == 1) {
					setViewBackground(views, idCol, sundayBackgroundColor);
				} else if (dc.dayOfWeek == 7) {
					setViewBackground(views, idCol, saturdayBackgroundColor);
				} else
					setViewBackground(views, idCol, eventBackgroundColor);
			} else {
				setViewBackground(views, idCol, Color.parseColor("#AAf8f8f8"));
			}

			if (dc.month == todayMonth && dc.year == todayYear && dc.day == todayDay) {
				setViewBackground(views, idCol, todayRectangleColor);
				isThisDayToday = true;
			}

			if (!isThisDayToday) {
				if (dc.isSpecialDay) {
					setViewBackground(views, idCol, saturdayBackgroundColor);
				} else if (dc.isCustomDay) {
					setViewBackground(views, idCol, eventBackgroundColor);
				}
			}

			// After the seventh column the next cell starts a new row.
			if (col == 7) {
				col = 0;
				row++;
			}
		}

		// Unused week rows are hidden: 28 cells use four rows, 35 use five, 42 use all six.
		if (dayCells.size() == 28) {
			views.setViewVisibility(R.id.row5, android.view.View.GONE);
			views.setViewVisibility(R.id.row6, android.view.View.GONE);
		} else if (dayCells.size() == 35) {
			views.setViewVisibility(R.id.row5, android.view.View.VISIBLE);
			views.setViewVisibility(R.id.row6, android.view.View.GONE);
		} else {
			views.setViewVisibility(R.id.row5, android.view.View.VISIBLE);
			views.setViewVisibility(R.id.row6, android.view.View.VISIBLE);
		}


		// Tapping the widget's root opens StartActivity.
		Intent intent = new Intent(context, StartActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,intent, 0);
		views.setOnClickPendingIntent(R.id.holderLinearLayout, pendingIntent);

		Intent onClickIntent2 = new Intent(context
				,
				MonthWidgetButtonReceiver.class);

		onClickIntent2.putExtra("prev", true);

		Intent onClickIntent = new Intent(context
				,
				MonthWidgetButtonReceiver.class);
		onClickIntent.putExtra("next", true);

		Intent onClickIntent3 = new Intent(context
				,
				MonthWidgetButtonReceiver.class);
		onClickIntent.putExtra("dummy", true);

		Intent aintent6 = new Intent(context,
				MonthWidgetButtonReceiver.class);
		aintent6.putExtra("reset", true);

		// The add button opens the event editor in "add_dayview" mode, starting at the current
		// time and marked as coming from the widget.
		Intent intent2 = new Intent(context, AddGCalendarEventActivity.class);
		intent2.putExtra("mode", "add_dayview");
		intent2.putExtra("allday", false);
		intent2.putExtra("startmillis", Calendar.getInstance().getTimeInMillis());
		intent2.putExtra("eventname", "");
		intent2.putExtra("icon", -1);
		intent2.putExtra("forcetime", false);
		intent2.putExtra("widget", true);
		PendingIntent pi2 = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btnAdd, pi2);

		// Each broadcast has its own request code because PendingIntent matching ignores extras;
		// with a shared code, FLAG_UPDATE_CURRENT would give every button the last intent's
		// extras.
		PendingIntent pi = PendingIntent.getBroadcast(context, 1, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btnNext, pi);

		PendingIntent pi2_2 = PendingIntent.getBroadcast(context, 2, onClickIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btnPrev, pi2_2);

		PendingIntent pi3 = PendingIntent.getBroadcast(context, 3, onClickIntent3, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.topRelativeLayout, pi3);

		// The title and the refresh button share the same "reset" broadcast.
		PendingIntent pendingintent = PendingIntent.getBroadcast(context, 4, aintent6, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.tvMonth, pendingintent);
		views.setOnClickPendingIntent(R.id.btnRefresh, pendingintent);

		// Updating by ComponentName replaces the views of every MonthWidget instance.
		ComponentName widgetName = new ComponentName(this.context, MonthWidget.class);
		appWidgetManager.updateAppWidget(widgetName, views);
	}

	private static void setBlankImage(RemoteViews views, int idImage) {
		views.setImageViewResource(idImage, R.drawable.ic_blank);
	}

	private static void setMaxLines(RemoteViews views, int id, int value) {

		views.setInt(id, "setMaxLines", value);

	}

	/**
	 * True when either force flag is set, no cached list exists, the counts differ, or any
	 * same-position pair differs in id, color, version, status, start time or flags. Position
	 * matters, so the same events in another order count as a change; an exception while comparing
	 * also returns true.
	 */
	private boolean needsRefresh() {

		boolean result = false;

		if (forceUpdate) {
			result = true;
		} else if (forceRefresh) {
			result = true;
		} else {

			try {
				if (cachedEvents != null) {
					if (cachedEvents.size() == events.size()) {
						for (int i = 0; i != cachedEvents.size(); i++) {
							CalendarEvent evtA = cachedEvents.get(i);
							CalendarEvent evtB = events.get(i);
							if (evtA.eventId.equals(evtB.eventId) == false || evtA.getColor() != evtB.getColor() ||
									evtA.version != evtB.version
									|| evtA.status != evtB.status || evtA.startMillis != evtB.startMillis
									|| evtA.flags != evtB.flags) {
								result = true;
								break;
							}
						}
					} else {
						// event count not the same, need redraw
						result = true;
					}
				} else {
					result = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result = true;
			}

		}

		return result;
	}

	/**
	 * name is the solar festival when showSolarFestival is on and festival the lunar date when
	 * showLunarDate is on, empty otherwise. It uses the same key format and cache as
	 * loadDayInfoFull, so whichever loader fills a date first supplies it to both.
	 */
	private static DayInfo loadDayInfoBasic(int year, int month, int day) {
		DayInfo dayInfo;
		String dayKey = "";
		dayKey = year + "/" + (month + 1) + "/" + day;
		if (EventComparators.dayInfoCache != null
				&& EventComparators.dayInfoCache.containsKey(dayKey)) {
			dayInfo = EventComparators.dayInfoCache.get(dayKey);
		} else {
			HolidayCache cal2 = null;
			String dbSolarFestivalDesc = "";
			Calendar cal = null;
			cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);

			cal.set(Calendar.DAY_OF_MONTH, day);
			cal2 = null;
			try {
				cal2 = new HolidayCache(cal);
				dbSolarFestivalDesc = "";

				if (AppSettings.showSolarFestival) {
					dbSolarFestivalDesc = cal2.getSolarFestival();
				}
				String lunarFestivalOrChineseNumber = "";
				if (AppSettings.showLunarDate) {
					lunarFestivalOrChineseNumber = cal2
							.getLunarDate(year, month, day);
				}

				dayInfo = new DayInfo();
				dayInfo.name = (dbSolarFestivalDesc);
				dayInfo.festival = (lunarFestivalOrChineseNumber);
			} catch (Exception e) {
				e.printStackTrace();
				dayInfo = new DayInfo();
				dayInfo.name = ("");
				dayInfo.festival = ("");
			}

			EventComparators.dayInfoCache.put(dayKey, dayInfo);
		}
		return dayInfo;
	}

	/**
	 * Prints and ignores any exception raised while adding the background action.
	 */
	private static void setCellBackgroundColor(RemoteViews views, int id,
                                               int color) {
		try {
			views.setInt(id, "setBackgroundColor", color);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs once per queued job: sets context and resources, loads holiday data for the shown year
	 * when needed, stores colors, today's date, sizes and the force flag, then refreshes;
	 * refreshWidget depends on all of these being set first.
	 */
	@Override
	protected void onHandleWork(Intent intent) {
		this.context = this;

		CalendarService.initResources(context);
		if (widgetManager == null) {
			widgetManager = AppWidgetManager.getInstance(this);
		}

		boolean chineseToShow = (((!AppSettings.lunarOptionsMode) || (!AppSettings.showSolarFestival)) ? (AppSettings.lunarOptionsMode
				&& AppSettings.showLunarDate) ? (byte) 1 : (byte) 0
				: (byte) 1) == (byte) 1 ? true : false;

		// Holiday data is loaded for the shown month's year, today plus monthOffset, e.g. offset 1
		// in December loads the next year; skipped when that year is already cached.
		if (AppSettings.showLunar || chineseToShow || AppSettings.showHolidays) {
			Calendar instance = Calendar.getInstance();
			todayDay = instance.get(5);
			todayMonth = instance.get(2) + 1;
			todayYear = instance.get(Calendar.YEAR);
			instance.set(5, todayDay);
			instance.set(2, todayMonth - 1);
			instance.set(Calendar.YEAR, todayYear);
			instance.set(11, 0);
			instance.set(12, 0);
			instance.set(13, 0);
			instance.add(2, monthOffset);
			int year = instance.get(Calendar.YEAR);
			if (year != HolidayCache.cachedYear) {
				HolidayCache.loadYear(year);
			}
		}

		// Colors are read into static fields before any drawing; the event, background and today
		// colors get alpha 200.
		sundayColor = ThemeColors.getSundayColor();
		saturdayColor = ThemeColors.getSaturdayColor();
		weekdayColor = Color.BLACK;
		lightTextColor = ThemeColors.getOtherMonthHolidayColor();
		eventTextColor = ThemeColors.withAlpha(ThemeColors.getEventColor(), 200);
		defaultTextColor = ThemeColors.getDefaultTextColor();
		ThemeColors.getTodayColor();
		holidayColor = ThemeColors.getHolidayColor();
		eventBackgroundColor = ThemeColors.withAlpha(ThemeColors.getEventBackgroundColor(), 200);
		sundayBackgroundColor = ThemeColors.withAlpha(ThemeColors.getSundayBackgroundColor(), 200);
		saturdayBackgroundColor = ThemeColors.withAlpha(ThemeColors.getSaturdayBackgroundColor(), 200);
		todayRectangleColor = ThemeColors.withAlpha(ThemeColors.getTodayBackgroundColor(), 200);
		otherMonthTextColor = ThemeColors.getOtherMonthTextColor();


		if (powerManager == null) {
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		}

		// Today's date is read again here so it is set even when the holiday block above was
		// skipped.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		todayDay = c.get(Calendar.DAY_OF_MONTH);
		todayMonth = c.get(Calendar.MONTH) + 1;
		todayYear = c.get(Calendar.YEAR);

		// E.g. a width setting of 350 gives cellWidth 50 and cellTextSize dpToPx(25).
		cellHeight = AppSettings.monthWidgetWidth;
		cellWidth = (int) ((float) cellHeight / 7.0F);
		cellTextSize = (int) DateUtil.dpToPx(context,
				(float) cellWidth * 0.5F);

		// Read before refreshWidget because needsRefresh checks forceUpdate.
		readForceUpdate(intent);

		ComponentName widgetName = new ComponentName(this.context, MonthWidget.class);
		int[] ids = widgetManager.getAppWidgetIds(widgetName);

		// No redraw while the screen is off or no widget exists; forceRefresh then stays set, so
		// the request waits for the next job that does refresh.
		if (powerManager.isScreenOn() && ids.length > 0)
		{
			refreshWidget(context, widgetManager);
		}
	}
}
