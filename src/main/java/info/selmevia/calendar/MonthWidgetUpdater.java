/*
 * Draws a home-screen month calendar through RemoteViews, one screen-wide picture per update.
 * onUpdate stores the context and manager, runs initWidgetState (text cache, today's date, lunar
 * year data, colours, cell sizes) and, if the screen is on and widgets exist, calls refreshWidget.
 * refreshWidget builds a grid of DayCell objects for the shown month, shifted from today by the
 * static monthOffset and padded with days of the neighbouring months to whole weeks. It then loads
 * events for that date range and, only when the date key or the events changed, attaches events to
 * cells and pushes new RemoteViews. Colours, today's date, the last render key, the last drawn
 * events and the month offset are static, so they are shared by every instance and must be
 * refreshed in this order before drawing.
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
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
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
 * Instance fields hold one render pass (cells, date index, events, text cache), while the static
 * fields carry state between passes and instances. A new updater therefore still sees the previous
 * lastRenderKey and currentEvents, and can skip redrawing.
 */
public class MonthWidgetUpdater {

	/**
	 * Header size in sp before scaling: clampScale(fontScaleRatio) * 16, so a ratio of 1.0 gives
	 * 16 sp and any ratio above 1.2 gives (int) 19.2 = 19 sp.
	 */
	public final static int BASE_FONT_SIZE = 16;
	/**
	 * Base for description text, which is clamped scale * 10 sp. It is also the lower bound that
	 * scaleTextView enforces.
	 */
	public final static int MIN_FONT_SIZE = 10;
	/**
	 * Indexed by Settings.dayFontIndex in applyDayNumberStyle. Entry 0 holds null rather than a
	 * family name, and an index outside 0..3 throws.
	 */
	public final static String[] DAY_FONT_FAMILIES = {null, "sans-serif", "serif", "monospace"};

	/**
	 * Set by onUpdate before initWidgetState runs. Several methods read this field instead of
	 * their own context parameter, so it must not be null when drawing.
	 */
	public Context context;

	/**
	 * Holds the lunar key of the date at the last redraw. It is static, so comparing it in
	 * refreshWidget skips redraws across updater instances until the date changes.
	 */
	public static String lastRenderKey = "";

	/**
	 * Replaced on every onUpdate with the manager passed in.
	 */
	public static AppWidgetManager widgetManager;

	/**
	 * Fetched once in initWidgetState. onUpdate returns without drawing while isScreenOn() is
	 * false.
	 */
	public PowerManager powerManager;

	/**
	 * Copied from onUpdate's argument after initWidgetState. When true, needsRedraw returns true
	 * even if the date and events are unchanged.
	 */
	public boolean forceUpdate = false;
	/**
	 * Copy of Settings.portraitWidthDp taken by computeCellSizes.
	 */
	public int configuredSize = 0;
	/**
	 * One seventh of the configured width, truncated: 350 gives 50, and 353 also gives 50.
	 */
	public int cellSize = 0;
	/**
	 * Pixel value of half a cell width, passed as icon padding to applyEventIcon. With a 50 cell
	 * size this is dpToPx(25).
	 */
	public int cellPadding = 0;

	// 已设置到各视图的文本缓存
	public Hashtable<Integer, String> views = new Hashtable<Integer, String>();
	/**
	 * All are assigned on each initColors call. They are static, so every instance reads the
	 * colours of the most recent update.
	 */
	public static int primaryTextColor, secondaryTextColor, greyColor, blackColor, mutedColor, sundayColor, lightGreyColor,
			saturdayColor, weekdayColor, todayColor, specialDayColor, accentColor, grayColor, greenColor;

	/**
	 * Span from the first to the last grid cell, used as the event query range. Only the date
	 * fields are set, so the time of day is whatever it was when computeRange ran.
	 */
	public Calendar rangeStart, rangeEnd;

	public final static int TYPE_NONE = 0;
	public final static int TYPE_ONE = 1;
	public final static int TYPE_TWO = 2;
	public final static int TYPE_THREE = 3;

	/**
	 * Today's date with a 1-based month, written by loadToday. It is compared against
	 * DayCell.month, which is also 1-based.
	 */
	public static int todayDay, todayMonth, todayYear;

	public final static int MODE_DARK = 4;
	/**
	 * Static one-shot flag that forces the next needsRedraw to return true. refreshWidget clears
	 * it at the end whether or not it drew.
	 */
	public static boolean forceRefresh;

	/**
	 * Maps CalendarUtils.dateKey(day, 1-based month, year) to the zero-based position in dayCells.
	 * Each date appears once per page, so its size equals the number of cells.
	 */
	public Hashtable<String, Integer> dateIndex = new Hashtable<String, Integer>();
	/**
	 * Grid cells in row-major order, seven per row. The count is 28, 35 or 42, which decides how
	 * many rows pushWidgetUpdate shows.
	 */
	public ArrayList<DayCell> dayCells;
	/**
	 * Scratch calendar reused by pushWidgetUpdate to split each event's start into day, month and
	 * year.
	 */
	public Calendar calendar = Calendar.getInstance();

	/**
	 * Per-instance number in 0..999998 handed to queryEventsCachedByRange with each query.
	 */
	public int randomId = new Random().nextInt(999999);
	/**
	 * Months between today's month and the month shown. buildMonthCells, updateYearCache and
	 * updateMonthTitle all add it, so all three describe the same month only while it is unchanged
	 * between them.
	 */
	public static int monthOffset = 0;

	/**
	 * Events loaded by the latest refreshWidget, before the redraw decision is made.
	 */
	public ArrayList<CalendarEvent> events;
	/**
	 * Static copy of the event list that was last drawn. needsRedraw compares the new events
	 * against it.
	 */
	public static ArrayList<CalendarEvent> currentEvents;

	/**
	 * The manager and context must both be non-null. The early checks after initWidgetState stop
	 * the draw when there are no widget ids or the screen is off, and in those cases lastRenderKey
	 * and currentEvents stay as they were.
	 */
	public void onUpdate(AppWidgetManager appWidgetManager, Context context, boolean isForceUpdate) {
		if (context == null || appWidgetManager == null) {
			return;
		}

		// Stored before initWidgetState, because that method and the ones it calls read
		// this.context.
		this.context = context;
		MonthWidgetUpdater.widgetManager = appWidgetManager;

		initWidgetState();
		// Assigned after initWidgetState, so the flag from this call is the one needsRedraw sees.
		forceUpdate = isForceUpdate;
		// Looks up all instances of MonthWidget. One rendering is later pushed to all of them
		// through the same ComponentName.
		int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this.context, MonthWidget.class));

		if (widgetIds == null) {
			return;
		}
		if (this.context == null) {
			return;
		}
		if (!powerManager.isScreenOn()) {
			return;
		}

		// An empty id array means no widget is placed, so nothing is built or queried.
		if (widgetIds.length > 0) {
			refreshWidget(this.context, appWidgetManager);
		}
	}

	/**
	 * The order matters: resources first, then today's date, because updateYearCache reads
	 * todayDay, todayMonth and todayYear. Colours come next, and the power manager only on the
	 * first call.
	 */
	public final void initWidgetState() {
		CalendarService.initResources(context);
		// 重置文本缓存
		this.views = new Hashtable<Integer, String>();

		loadToday();
		updateYearCache();
		initColors(context);
		if (powerManager == null) {
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		}

		computeCellSizes();
	}

	/**
	 * Colours taken from ColorUtil preference getters are re-read here on each update.
	 * buildMonthCells and applyCellColor later compare cell colours against these values, so both
	 * must come from the same preference state.
	 */
	public final void initColors(Context context) {
		primaryTextColor = ColorUtil.getRedFromPrefs();
		secondaryTextColor = ColorUtil.getPrimaryColorFromPrefs();
		blackColor = Color.BLACK;
		// The same getter that buildMonthCells uses for faded Sunday and holiday cells outside the
		// month. applyCellColor recognises that text colour by comparing it with this value.
		mutedColor = ColorUtil.getTransparentRed();
		greyColor = ColorUtil.withAlpha(Color.parseColor("#bdbdbd"), 200);
		lightGreyColor = Color.LTGRAY;
		accentColor = ColorUtil.getGreenFromPrefs();
		grayColor = Color.GRAY;
		// Background colours for cells take alpha 200 of 255 on top of the accent colours from
		// preferences.
		sundayColor = ColorUtil.withAlpha(ColorUtil.getSecondaryAccentColor(), 200);
		saturdayColor = ColorUtil.withAlpha(ColorUtil.getPrimaryAccentColor(), 200);
		weekdayColor = ColorUtil.withAlpha(ColorUtil.getQuaternaryAccentColor(), 200);
		todayColor = ColorUtil.withAlpha(ColorUtil.getTertiaryAccentColor(), 200);
		greenColor = Color.parseColor("#439C08");
		specialDayColor = Color.parseColor("#FFF3E0");
	}

	public final void computeCellSizes() {
		// 计算格子大小与内边距
		configuredSize = Settings.portraitWidthDp;
		// Dividing by 7f and casting truncates toward zero. A width below 7 gives a cell size of
		// 0.
		cellSize = (int) (configuredSize / 7f);
		cellPadding = (int) CalendarUtils.dpToPx(context, cellSize * 0.5f);
	}

	/**
	 * If buildMonthCells has not run yet, the range keeps its previous values, or stays null on a
	 * fresh instance. Cell months are 1-based, so one is subtracted for Calendar.MONTH.
	 */
	public final void computeRange() {
		if (dayCells != null) {
			DayCell fromDayCell = dayCells.get(0);
			int fromMonth = fromDayCell.month;
			int fromDay = fromDayCell.day;
			int fromYear = fromDayCell.year;
			rangeStart = Calendar.getInstance();
			rangeStart.set(Calendar.DAY_OF_MONTH, fromDay);
			rangeStart.set(Calendar.MONTH, fromMonth - 1);
			rangeStart.set(Calendar.YEAR, fromYear);

			// The last cell is the final trailing day of the next month, or the last day of the
			// shown month when it ends a row.
			DayCell toDayCell = dayCells.get(dayCells.size() - 1);
			int toMonth = toDayCell.month;
			int toDay = toDayCell.day;
			int toYear = toDayCell.year;
			rangeEnd = Calendar.getInstance();
			rangeEnd.set(Calendar.DAY_OF_MONTH, toDay);
			rangeEnd.set(Calendar.MONTH, toMonth - 1);
			rangeEnd.set(Calendar.YEAR, toYear);
		}
	}

	// Main entry point for rendering the month widget
	public final void refreshWidget(Context context, AppWidgetManager appWidgetManager) {
		// 构建当前页面的所有日期单元
		dayCells = buildMonthCells(context, todayDay, todayMonth, todayYear);

		// The key is derived from the current date, so it changes once per day. A day change
		// forces a redraw even when the events are identical.
		String currentKey = CalendarUtils.getLunarKey(Calendar.getInstance());

		// 计算当前页面的日期区间
		computeRange();

		// The calendar cache is refreshed before the range query below, so the query reads current
		// data.
		EventLoader.refreshCalendarCache(this.context, false);

		// 读取区间内的所有事件
		events = EventLoader.queryEventsCachedByRange(this.context.getContentResolver(), this.context, randomId, rangeStart, rangeEnd);

		// 日期未变且事件无变化时不重新绘制
		if (!currentKey.equals(lastRenderKey) || needsRedraw()) {
			// The key and the event list are stored before drawing. If pushWidgetUpdate throws,
			// the same unchanged state will not trigger another attempt until the date or the
			// events change.
			lastRenderKey = currentKey;
			currentEvents = events;
			// Attaches events to the cells built at the start of this call. It must run after
			// computeRange and the query, because it relies on dateIndex and dayCells from that
			// build.
			assignEventsToDays(currentEvents);

			try {
				// Any exception while building or pushing views is printed and dropped, so the
				// widget keeps its previous picture.
				pushWidgetUpdate(context, appWidgetManager);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cleared on every path, so a forced refresh applies to exactly one refreshWidget call.
		forceRefresh = false;
	}

	/**
	 * Called only when the date key is unchanged, because the || in refreshWidget short-circuits.
	 * The two forcing flags win first; after that, any difference in count, or in title, colour,
	 * id, start time or status at the same position, means a redraw. A reordering of equal events
	 * also counts as a change.
	 */
	public final boolean needsRedraw() {
		if (forceUpdate) {
			return true;
		}
		if (forceRefresh) {
			return true;
		}
		boolean needRedraw = false;
		try {
			// No earlier drawn list, for example on first use in the process, always needs
			// drawing.
			if (currentEvents != null) {
				if (currentEvents.size() != this.events.size()) {
					needRedraw = true;
				} else {
					// same number of events, check if any is changed
					for (int i = 0; i != currentEvents.size(); i++) {
						CalendarEvent e1 = currentEvents.get(i);
						CalendarEvent e2 = this.events.get(i);
						if (!e1.getTitle().equals(e2.getTitle()) || e1.getColor() != e2.getColor()
								|| e1.eventId != e2.eventId || e1.eventId != e2.eventId
								|| e1.startMillis != e2.startMillis || e1.status != e2.status) {
							needRedraw = true;
							break;
						}
					}
				}
			} else {
				// no previous data, need draw
				needRedraw = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			needRedraw = true;
		}
		return needRedraw;
	}

	/**
	 * 构建当前页面的日期单元格列表（上月补位、本月、下月补位），并记录日期到索引的映射。
	 */
	public final ArrayList<DayCell> buildMonthCells(Context context, int day, int month,
													int year) {
		// The index is rebuilt with the cells, so stale positions from another month cannot point
		// into the new grid.
		dateIndex.clear();

		// Japanese labels are used only when the language is Japanese and at least one of the
		// six-day names or term festivals is switched on.
		boolean isShowJapEngCal = (Settings.isJapanese && (Settings.sixYuk || Settings.japTermFest)) ? true : false;

		// 周开始日期：1==日，2==周一
		int weekStartDaySetting = getFirstDayOfWeek();

		// months calculation
		ArrayList<DayCell> cells = new ArrayList<DayCell>();

		// Starts from today's date; the monthOffset shift follows at midnight. Calendar.add keeps
		// the day valid, so January 31 shifted by one month becomes the last day of February.
		Calendar targetCal = Calendar.getInstance();
		targetCal.set(Calendar.DATE, day);
		targetCal.set(Calendar.MONTH, month - 1);
		targetCal.set(Calendar.YEAR, year);
		targetCal.set(Calendar.HOUR_OF_DAY, 0);
		targetCal.set(Calendar.MINUTE, 0);
		targetCal.set(Calendar.SECOND, 0);
		targetCal.add(Calendar.MONTH, monthOffset);

		// Zero-based month after the shift.
		int currMonth = targetCal.get(Calendar.MONTH);

		// 调整日历此月起始时间
		targetCal.set(Calendar.DAY_OF_MONTH, 1);
		targetCal.set(Calendar.HOUR_OF_DAY, 0);
		targetCal.clear(Calendar.MINUTE);
		targetCal.clear(Calendar.SECOND);
		targetCal.clear(Calendar.MILLISECOND);

		// First day of the following month. Its DAY_OF_WEEK, stepped one day at a time, supplies
		// the weekday of the trailing cells.
		Calendar nextMonthCal = Calendar.getInstance();
		nextMonthCal.setTime(targetCal.getTime());
		nextMonthCal.add(Calendar.MONTH, 1);

		// 本月第一天是星期几
		int startingWeekDay = targetCal.get(Calendar.DAY_OF_WEEK);

		int daysInMonth = targetCal.getActualMaximum(Calendar.DAY_OF_MONTH);

		// 上个月
		Calendar prevMonthCal = Calendar.getInstance();
		// Backs up to the first grid column. With a Sunday start and the 1st on a Wednesday (4),
		// it moves back 3 days to a Sunday. When that lands in the same month (the 1st is itself
		// the week start), it moves back 7 more days; the leading loop then runs zero times for a
		// Sunday start, or six times for a Monday start.
		prevMonthCal.setTime(targetCal.getTime());
		if (weekStartDaySetting == 1) {
			prevMonthCal.add(Calendar.DAY_OF_MONTH, -startingWeekDay + 1);
			if (prevMonthCal.get(Calendar.MONTH) == targetCal.get(Calendar.MONTH)) {
				prevMonthCal.add(Calendar.DAY_OF_MONTH, -7);
			}
		} else if (weekStartDaySetting == 2) {
			// With a Monday start and the 1st on a Sunday (1), adding +1 reaches the 2nd, which is
			// still this month. The extra -7 then gives the Monday before the 1st.
			prevMonthCal.add(Calendar.DAY_OF_MONTH, -startingWeekDay + 2);
			if (prevMonthCal.get(Calendar.MONTH) == targetCal.get(Calendar.MONTH)) {
				prevMonthCal.add(Calendar.DAY_OF_MONTH, -7);
			}
		}

		// 设置日期序号
		if (weekStartDaySetting == 1) {
			// 保持不变
		} else if (weekStartDaySetting == 2) {
			// Turns the weekday into the 1-based column of the 1st under a Monday start: Wednesday
			// 4 becomes column 3, and Sunday 1 becomes 0, which is corrected to 7 below.
			startingWeekDay--;
		}
		// After this step the leading loop adds startingWeekDay - 1 cells. Column 7 means six
		// previous-month days before a Sunday 1st.
		if (startingWeekDay == 0) {
			startingWeekDay = 7;
		}

		boolean is1stTo15thDayHighlighted = Settings.highlight1To15;

		// Zero-based month and year of the first leading cell, handed to getDayInfo and
		// resolveDayLabel. The 1-based number goes into DayCell and dateIndex.
		int prevYear = prevMonthCal.get(Calendar.YEAR);
		int prevMonth = prevMonthCal.get(Calendar.MONTH);
		int prevMonthNumber = prevMonth + 1;

		int currYear = targetCal.get(Calendar.YEAR);
		int currMonth2 = targetCal.get(Calendar.MONTH);
		int currMonthNumber = currMonth2 + 1;

		// 描述文本在各循环间沿用
		String dayDesc = "";
		int cellIndex = 0;

		// Fills the columns before the 1st with previous-month days. cellIndex counts the column
		// from 0 and stays below 7 in this loop.
		for (int row = 1; row < startingWeekDay; row++) {
			int fadedColor = Color.LTGRAY;
			int loopTextColor = Color.BLACK;

			int loopDay = prevMonthCal.get(Calendar.DAY_OF_MONTH);
			int loopWeekDay = prevMonthCal.get(Calendar.DAY_OF_WEEK);

			CalendarUtils.zeroPad(currMonth);
			CalendarUtils.zeroPad(loopDay);

			boolean hasFestival;
			boolean isFirstLunarDay;
			String lunarText;
			boolean isHighlight;

			// Label rules, which the other two loops repeat. With no festival, the label is the
			// lunar day text, or the month name on lunar day 1. With a festival, it is the
			// festival text, plus the day text when highlighted, or festival combined with month
			// name on lunar day 1.
			if ((Settings.isChinese && Settings.lunarCal) || isShowJapEngCal) {
				LabeledRecord labeledRecord = getDayInfo(loopDay, prevMonth, prevYear);
				// If getDayInfo returns null, dayDesc is not touched here and keeps the previous
				// cell's text going into resolveDayLabel.
				if (labeledRecord != null) {
					if (is1stTo15thDayHighlighted && CalendarUtils.isFirstOrFifteenth(labeledRecord)) {
						isHighlight = true;
					} else {
						isHighlight = false;
					}
					// The record is cached in LunarStore, so normalising festivalText here also
					// changes the cached object.
					if (labeledRecord.festivalText == null) {
						labeledRecord.festivalText = "";
					}
					if (labeledRecord.festivalText.equals("")) {
						dayDesc = labeledRecord.dayText;
						if (labeledRecord.lunarDay == 1) {
							dayDesc = labeledRecord.monthText;
						}
						hasFestival = false;
					} else {
						dayDesc = labeledRecord.festivalText;
						if (isHighlight) {
							dayDesc = dayDesc + " " + labeledRecord.dayText;
						}
						if (labeledRecord.lunarDay == 1) {
							dayDesc = CalendarUtils.combineLabels(labeledRecord.festivalText, labeledRecord.monthText);
						}
						hasFestival = true;
					}
					lunarText = labeledRecord.dayText;
					if (lunarText == null) {
						lunarText = "";
					}
					isFirstLunarDay = labeledRecord.lunarDay == 1;
				} else {
					lunarText = "";
					isHighlight = false;
					hasFestival = false;
					isFirstLunarDay = false;
				}
			} else if (Settings.useLocalHolidays) {
				// Previous-month holiday lookup: takes the zero-based month, like getDayInfo.
				dayDesc = LunarDate.getLocalHoliday(prevYear, prevMonth, loopDay);
				lunarText = "";
				isHighlight = false;
				hasFestival = false;
				isFirstLunarDay = false;
			} else {
				lunarText = "";
				isHighlight = false;
				hasFestival = false;
				isFirstLunarDay = false;
				dayDesc = "";
			}

			// resolveDayLabel yields the final label and three flags. lunarEnabled becomes
			// DayCell.holiday, notifyEnabled becomes workday, and weekStartSunday becomes
			// observance, through addDayCell's parameter order.
			DatePickerOptions dayLabel = EventUtils.resolveDayLabel(dayDesc, loopDay, prevMonth, prevYear, lunarText, isFirstLunarDay);
			dayDesc = dayLabel.label;

			// Faded colour for out-of-month days: transparent red for the Sunday column (column 0
			// with a Sunday start, column 6 with a Monday start) or for a holiday, and light grey
			// otherwise.
			if ((weekStartDaySetting != 1 || cellIndex != 0) && ((weekStartDaySetting != 2 || cellIndex != 6) && !dayLabel.lunarEnabled)) {
				ColorUtil.getLightGray();
			} else {
				fadedColor = ColorUtil.getTransparentRed();
			}
			// A workday keeps the initial black text. Any other leading day takes the faded colour
			// chosen above.
			if (dayLabel.notifyEnabled) {
				ColorUtil.getBlackOpaque();
			} else {
				loopTextColor = fadedColor;
			}

			// Leading cells are outside the shown month and get no border.
			addDayCell(cells, loopDay, loopWeekDay, prevMonthNumber, prevYear, dayDesc, false, 0,
					loopTextColor, null, hasFestival, dayLabel.lunarEnabled, dayLabel.notifyEnabled,
					isHighlight, lunarText, dayLabel.weekStartSunday);

			// cells.size() is passed after the add, and putDateIndex subtracts one, so the key
			// maps to the cell just added.
			putDateIndex(loopDay, prevMonthNumber, prevYear, cells.size());
			prevMonthCal.add(Calendar.DATE, 1);

			cellIndex++;
		}

		// this month
		for (int dayOfMonth = 1; dayOfMonth <= daysInMonth; dayOfMonth++) {
			if (cellIndex == 7) {
				cellIndex = 0;
			}

			// targetCal is advanced one day per pass, so its weekday matches dayOfMonth.
			int weekDay = targetCal.get(Calendar.DAY_OF_WEEK);

			boolean isHighlight;
			boolean isFirstLunarDay;
			boolean hasFestival;
			String lunarText;

			if ((Settings.isChinese && Settings.lunarCal) || isShowJapEngCal) {
				LabeledRecord labeledRecord = getDayInfo(dayOfMonth, currMonth2, currYear);
				if (labeledRecord != null) {
					if (is1stTo15thDayHighlighted && CalendarUtils.isFirstOrFifteenth(labeledRecord)) {
						isHighlight = true;
					} else {
						isHighlight = false;
					}
					if (labeledRecord.festivalText == null) {
						labeledRecord.festivalText = "";
					}
					// In this loop dayText is set to "" before any use, so the highlighted label
					// and lunarText never hold null.
					if (labeledRecord.dayText == null) {
						labeledRecord.dayText = "";
					}
					if (labeledRecord.festivalText.equals("")) {
						dayDesc = labeledRecord.dayText;
						if (labeledRecord.lunarDay == 1) {
							dayDesc = labeledRecord.monthText;
						}
						hasFestival = false;
					} else {
						dayDesc = labeledRecord.festivalText;
						if (isHighlight) {
							dayDesc = dayDesc + " " + labeledRecord.dayText;
						}
						if (labeledRecord.lunarDay == 1) {
							dayDesc = CalendarUtils.combineLabels(labeledRecord.festivalText, labeledRecord.monthText);
						}
						hasFestival = true;
					}
					lunarText = labeledRecord.dayText;
					if (lunarText == null) {
						lunarText = "";
					}
					isFirstLunarDay = labeledRecord.lunarDay == 1;
				} else {
					lunarText = "";
					hasFestival = false;
					isHighlight = false;
					isFirstLunarDay = false;
				}
			} else {
				if (Settings.useLocalHolidays) {
					dayDesc = LunarDate.getLocalHoliday(currYear, currMonth2, dayOfMonth);
					lunarText = "";
				} else {
					dayDesc = "";
					lunarText = "";
				}
				hasFestival = false;
				isHighlight = false;
				isFirstLunarDay = false;
			}

			DatePickerOptions dayLabel = EventUtils.resolveDayLabel(dayDesc, dayOfMonth, currMonth2, currYear, lunarText, isFirstLunarDay);
			dayDesc = dayLabel.label;

			int loopTextColor;
			// Sunday column or holiday takes the red preference colour. The Saturday column (6
			// with a Sunday start, 5 with a Monday start) takes the primary preference colour, and
			// other days are black. A workday flag then overrides to black.
			if ((weekStartDaySetting == 1 && cellIndex == 0) || (weekStartDaySetting == 2 && cellIndex == 6) || dayLabel.lunarEnabled) {
				loopTextColor = ColorUtil.getRedFromPrefs();
			} else if ((weekStartDaySetting == 1 && cellIndex == 6) || (weekStartDaySetting == 2 && cellIndex == 5)) {
				loopTextColor = ColorUtil.getPrimaryColorFromPrefs();
			} else {
				ColorUtil.getBlackOpaque();
				loopTextColor = Color.BLACK;
			}
			if (dayLabel.notifyEnabled) {
				ColorUtil.getBlackOpaque();
				loopTextColor = Color.BLACK;
			}

			int borderColor;
			// Only today's cell gets a non-zero border colour. The 1-based month matches
			// todayMonth.
			if (todayDay == dayOfMonth && todayMonth == currMonthNumber && todayYear == currYear) {
				borderColor = ColorUtil.getGreenFromPrefs();
			} else {
				borderColor = 0;
			}
			addDayCell(cells, dayOfMonth, weekDay, currMonthNumber, currYear, dayDesc, true, borderColor,
					loopTextColor, null, hasFestival, dayLabel.lunarEnabled, dayLabel.notifyEnabled, isHighlight,
					lunarText, dayLabel.weekStartSunday);

			putDateIndex(dayOfMonth, currMonthNumber, currYear, cells.size());
			// Steps to the next date. After the last day this leaves targetCal on the 1st of the
			// following month.
			targetCal.add(Calendar.DATE, 1);

			cellIndex++;
		}

		// next month
		targetCal.add(Calendar.MONTH, 1);
		targetCal.get(Calendar.DAY_OF_WEEK);
		int nextDaysInMonth = targetCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		targetCal.add(Calendar.MONTH, -1);

		int nextYear = targetCal.get(Calendar.YEAR);
		int nextMonth = targetCal.get(Calendar.MONTH);
		int nextMonthNumber = nextMonth + 1;

		// Trailing days fill the rest of the last row and stop when cellIndex reaches 7. If the
		// shown month ends in the last column, cellIndex is already 7 and no cells are added, so
		// the total stays a multiple of 7.
		for (int dayOfMonth = 1; dayOfMonth <= nextDaysInMonth; dayOfMonth++) {
			if (cellIndex == 7) {
				break;
			}

			boolean isHighlight;
			boolean isFirstLunarDay;
			boolean hasFestival;
			String lunarText;

			if ((Settings.isChinese && Settings.lunarCal) || isShowJapEngCal) {
				LabeledRecord labeledRecord = getDayInfo(dayOfMonth, nextMonth, nextYear);
				if (labeledRecord != null) {
					if (is1stTo15thDayHighlighted && CalendarUtils.isFirstOrFifteenth(labeledRecord)) {
						isHighlight = true;
					} else {
						isHighlight = false;
					}
					if (labeledRecord.festivalText == null) {
						labeledRecord.festivalText = "";
					}
					if (labeledRecord.festivalText.equals("")) {
						dayDesc = labeledRecord.dayText;
						if (labeledRecord.lunarDay == 1) {
							dayDesc = labeledRecord.monthText;
						}
						hasFestival = false;
					} else {
						dayDesc = labeledRecord.festivalText;
						if (isHighlight) {
							dayDesc = dayDesc + " " + labeledRecord.dayText;
						}
						if (labeledRecord.lunarDay == 1) {
							dayDesc = CalendarUtils.combineLabels(labeledRecord.festivalText, labeledRecord.monthText);
						}
						hasFestival = true;
					}
					lunarText = labeledRecord.dayText;
					if (lunarText == null) {
						lunarText = "";
					}
					isFirstLunarDay = labeledRecord.lunarDay == 1;
				} else {
					lunarText = "";
					isHighlight = false;
					isFirstLunarDay = false;
					hasFestival = false;
				}
			} else {
				if (Settings.useLocalHolidays) {
					dayDesc = LunarDate.getLocalHoliday(nextYear, nextMonth, dayOfMonth);
					lunarText = "";
				} else {
					dayDesc = "";
					lunarText = "";
				}
				hasFestival = false;
				isHighlight = false;
				isFirstLunarDay = false;
			}

			DatePickerOptions dayLabel = EventUtils.resolveDayLabel(dayDesc, dayOfMonth, nextMonth, nextYear, lunarText, isFirstLunarDay);
			dayDesc = dayLabel.label;

			// Trailing cells take their weekday from nextMonthCal, which started at the 1st of the
			// following month.
			int weekDay = nextMonthCal.get(Calendar.DAY_OF_WEEK);

			int loopTextColor;
			// Out-of-month colours again: transparent red for the Sunday column or a holiday,
			// light grey otherwise, and black for workdays.
			if ((weekStartDaySetting == 1 && cellIndex == 0) || (weekStartDaySetting == 2 && cellIndex == 6) || dayLabel.lunarEnabled) {
				loopTextColor = ColorUtil.getTransparentRed();
			} else {
				ColorUtil.getLightGray();
				loopTextColor = Color.LTGRAY;
			}
			if (dayLabel.notifyEnabled) {
				ColorUtil.getBlackOpaque();
				loopTextColor = Color.BLACK;
			}

			addDayCell(cells, dayOfMonth, weekDay, nextMonthNumber, nextYear, dayDesc, false, 0,
					loopTextColor, null, hasFestival, dayLabel.lunarEnabled, dayLabel.notifyEnabled,
					isHighlight, lunarText, dayLabel.weekStartSunday);

			putDateIndex(dayOfMonth, nextMonthNumber, nextYear, cells.size());
			nextMonthCal.add(Calendar.DATE, 1);

			cellIndex++;
		}
		return cells;
	}

	// 将事件分配到对应日期的单元格
	public final void assignEventsToDays(List<CalendarEvent> eventList) {
		// Per date key, the last important flag written to a cell. Once any event on a date is
		// important, later events on that date cannot clear day.important.
		Hashtable<String, Boolean> importantMarkers = new Hashtable<String, Boolean>();
		Calendar startTime = Calendar.getInstance();
		Calendar endTime = Calendar.getInstance();
		if (eventList != null) {
			for (int i = 0; i != eventList.size(); i++) {
				if (dateIndex == null) {
					continue;
				}
				CalendarEvent e = eventList.get(i);
				// Timed events use their millisecond bounds as they are.
				startTime.setTimeInMillis(e.startMillis);
				endTime.setTimeInMillis(e.endMillis);

				// For all-day events, accountName and calendarName are parsed as day numbers for
				// the first and last day. They must hold integers, and the end is pushed to
				// 23:59:59 so the whole last day lies inside the range.
				if (e.allDay == 1L) {
					startTime = CalendarUtils.fromDayNumber(Integer.parseInt(e.accountName));
					endTime = CalendarUtils.fromDayNumber(Integer.parseInt(e.calendarName));
					endTime.set(Calendar.HOUR_OF_DAY, 23);
					endTime.set(Calendar.MINUTE, 59);
					endTime.set(Calendar.SECOND, 59);
				}

				int startDay = startTime.get(Calendar.DATE);
				// One is added to match the 1-based month used by putDateIndex.
				int startMonth = startTime.get(Calendar.MONTH) + 1;
				int startYear = startTime.get(Calendar.YEAR);
				String key = CalendarUtils.dateKey(startDay, startMonth, startYear);
				// The start date is on this page: the event goes into that cell, and multi-day
				// spans are spread forward from it.
				if (dateIndex.containsKey(key)) {
					int index = dateIndex.get(key);
					if (dayCells != null) {
						DayCell day = dayCells.get(index);
						// The colour is added once per event on its start cell. Colours of spanned
						// days are added below only for timed events.
						day.eventColors.add(e.getColor());
						day.events.add(e);
						boolean important = false;
						if (importantMarkers.containsKey(key)) {
							important = importantMarkers.get(key);
							if (important) {
								day.important = true;
							} else {
								important = e.isImportant();
								day.important = important;
								importantMarkers.put(key, important);
							}
						} else {
							important = e.isImportant();
							day.important = important;
							importantMarkers.put(key, important);
						}
						dayCells.set(index, day);
					}

					// 多日事件：同时加入后续落在事件区间内的单元格
					boolean isMultiDayEvent = CalendarUtils.isMultiDayEvent(context, e.startMillis, e.endMillis, e.accountName, e.calendarName);
					// Scans only the cells after the start cell. A cell is included when its
					// CalendarUtils.toCalendar time lies strictly after the start and strictly
					// before the end.
					if (isMultiDayEvent) {
						int nextIndex = index + 1;
						for (; nextIndex < dateIndex.size(); nextIndex++) {
							DayCell nextCell = dayCells.get(nextIndex);
							Calendar nextCellCal = CalendarUtils.toCalendar(nextCell.day, nextCell.month - 1,
									nextCell.year);
							if (nextCellCal.after(startTime) && nextCellCal.before(endTime)) {

								// Timed spans add a colour and mark the shared event object as
								// spanned, which the start cell sees as well. All-day spans add
								// only the event.
								if (e.allDay == 0L) {
									nextCell.eventColors.add(e.getColor());
									e.spanned = true;
									e.spannedTitle = e.getTitle();
									nextCell.events.add(e);
								} else {
									nextCell.events.add(e);
								}
							}
						}
					}

				} else {

					// 起始日期不在本页时，逐个单元格检查是否落在事件区间内
					try {
						// The start is before the page, or on a date not in the grid. Every cell
						// is tested against the event range.
						Calendar cc1 = Calendar.getInstance();
						for (int i1 = 0; i1 != dayCells.size(); i1++) {
							DayCell day = dayCells.get(i1);

							if (e.allDay == 0L) {
								// Timed case: each cell is tested at 00:00:01 of its date.
								// Example: an event from 10:00 on the day before the page until
								// 09:00 on the second cell's date covers the first two cells.
								cc1.set(Calendar.DATE, day.day);
								cc1.set(Calendar.MONTH, day.month - 1);
								cc1.set(Calendar.YEAR, day.year);
								cc1.set(Calendar.HOUR_OF_DAY, 0);
								cc1.set(Calendar.MINUTE, 0);
								cc1.set(Calendar.SECOND, 1);

								if (cc1.after(startTime) && cc1.before(endTime)) {
									day.eventColors.add(e.getColor());
									e.spanned = true;
									e.spannedTitle = e.getTitle();
									day.events.add(e);
								}
							} else {
								try {
									String f = e.accountName;
									String d = e.calendarName;
									// All-day case: needs both day-number fields non-empty. The
									// range runs from 00:00:00.000 on the first day to
									// 23:59:59.000 on the last, and is compared with the cell's
									// date rebuilt through day numbers.
									if (f != null && d != null && !f.equals("") && !d.equals("")) {
										int f1 = Integer.parseInt(e.accountName);
										int d1 = Integer.parseInt(e.calendarName);
										Calendar rangeFrom = CalendarUtils.fromDayNumber(f1);
										rangeFrom.set(Calendar.HOUR_OF_DAY, 0);
										rangeFrom.set(Calendar.MINUTE, 0);
										rangeFrom.set(Calendar.SECOND, 0);
										rangeFrom.set(Calendar.MILLISECOND, 0);

										Calendar rangeTo = CalendarUtils.fromDayNumber(d1);
										rangeTo.set(Calendar.HOUR_OF_DAY, 23);
										rangeTo.set(Calendar.MINUTE, 59);
										rangeTo.set(Calendar.SECOND, 59);
										rangeTo.set(Calendar.MILLISECOND, 0);

										int f2 = CalendarUtils.toDayNumber(day.day, day.month - 1, day.year);
										cc1 = CalendarUtils.fromDayNumber(f2);

										if (cc1.after(rangeFrom) && cc1.before(rangeTo)) {
											day.eventColors.add(e.getColor());
											try {
												e.spanned = true;
												e.spannedTitle = e.getTitle();
												day.events.add(e);
											} catch (Exception e2) {
												e2.printStackTrace();
											}
										}
									}
								} catch (Exception e1) {
									e1.printStackTrace();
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

	// - Draw the actual widget using remote views

	public final void pushWidgetUpdate(Context context, AppWidgetManager appWidgetManager) {
		// Cleared so hideEmptyDescriptions only sees texts written in this draw.
		this.views = new Hashtable<Integer, String>();
		RemoteViews remoteViews;
		// Style index 0 picks month_widget, and every other value picks month_widget_up. Both must
		// contain the view names built by the id helpers below.
		if (Settings.dayBoxStyleIndex == 0) {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.month_widget);
		} else {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.month_widget_up);
		}

		updateMonthTitle(context, remoteViews);
		updateWeekdayBarVisibility(context, remoteViews);
		boolean drawDescriptionInSingleLine = isSingleLineMode();
		// Row and column are 1-based to match the layout's view names. The column is bumped before
		// use and reset after the seventh cell.
		int row = 1;
		int colIndex = 0;
		for (int cellIndex = 0; cellIndex != dayCells.size(); cellIndex++) {
			colIndex++;
			DayCell dayCell = dayCells.get(cellIndex);
			// Ids are looked up by name, such as tvDayRow2Col3. getIdentifier returns 0 when the
			// layout has no such view.
			int dayViewId = dayViewId(context, row, colIndex);
			int desc1Id = eventTitleId(context, row, colIndex);
			int desc2Id = eventSecondaryId(context, row, colIndex);
			int desc3Id = eventTertiaryId(context, row, colIndex);
			int imageId = eventIconId(context, row, colIndex);
			int rlId = cellBackgroundId(context, row, colIndex);

			applyDayTextSize(remoteViews, desc1Id, context, true);
			applyDayTextSize(remoteViews, desc2Id, context, true);
			applyDayTextSize(remoteViews, desc3Id, context, true);

			// Copy of the day label taken before event titles overwrite the first line.
			// applyCellColor uses it to put the label back into a spare line.
			String originalDescription = String.valueOf(dayCell.text);
			boolean isImportantDay;
			if (Settings.highlight1To15) {
				isImportantDay = dayCell.highlighted;
			} else {
				isImportantDay = false;
			}

			// 先清空文本与背景，避免沿用上次的内容
			setText(remoteViews, desc1Id, "");
			setText(remoteViews, desc2Id, "");
			setText(remoteViews, desc3Id, "");
			setBackgroundColorSafe(remoteViews, desc1Id, 0x00000000);
			setBackgroundColorSafe(remoteViews, desc2Id, 0x00000000);
			setBackgroundColorSafe(remoteViews, desc3Id, 0x00000000);

			setText(remoteViews, desc1Id, dayCell.text);
			setText(remoteViews, dayViewId, String.valueOf(dayCell.day));
			// Rewrites the day number set just above as a spanned string with the chosen font and
			// size.
			applyDayNumberStyle(remoteViews, dayViewId, dayCell.day);

			setTextColor(remoteViews, dayViewId, dayCell.textColor);

			String d1Text;
			int eventColor;
			int validIconeExist;
			boolean isD1TextHoliday;
			ArrayList<CalendarEvent> cellEvents = dayCell.events;
			if (cellEvents != null && cellEvents.size() > 0) {
				ArrayList<EventColorEntry> iconList = new ArrayList<EventColorEntry>();
				if (dayCell.events != null && dayCell.events.size() > 1) {
					// Sorted in place with EventUtils.eventComparator, so the first events in this
					// order win the three text lines and the first icon.
					Collections.sort(dayCell.events, EventUtils.eventComparator);
				}
				// Number of spare lines for the day label. It is reset to 0 below when an event
				// line already shows that label or the event is a holiday.
				int emptyEventDesc = EventUtils.getFreeLineCount(dayCell, false);

				String dateAvailSpaceSensitive = EventUtils.getDayDescription(dayCell);

				d1Text = "";
				int actualShowedEvent = 0;
				isD1TextHoliday = false;

				// actualShowedEvent counts every event visited, including ones written as blank
				// lines. Only counts 1 to 3 reach a view. In the branches that break, a fifth
				// event stops the loop before it sets a colour or adds an icon.
				for (int ii = 0; ii != dayCell.events.size(); ii++) {
					CalendarEvent de = dayCell.events.get(ii);
					calendar.setTimeInMillis(de.startMillis);
					int shownDay = calendar.get(Calendar.DATE);
					int shownMonth = calendar.get(Calendar.MONTH);
					int shownYear = calendar.get(Calendar.YEAR);

					actualShowedEvent++;

					boolean showDayText;
					// The event starts on this cell's date, so its localized title is shown.
					if (shownDay == dayCell.day && shownMonth + 1 == dayCell.month && shownYear == dayCell.year) {
						String content = de.getTitle().trim();
						d1Text = CalendarUtils.localizeText(this.context, content).trim();

						if (actualShowedEvent > 4) {
							break;
						}
						showDayText = false;
					} else if (drawDescriptionInSingleLine && EventUtils.isCompactLayout()) {
						if (cellIndex == 0) {
							String content = de.getTitle().trim();
							d1Text = CalendarUtils.localizeText(this.context, content).trim();
							showDayText = false;
						} else if (actualShowedEvent == 1) {
							d1Text = dayCell.text;
							isD1TextHoliday = dayCell.hasFestival;
							showDayText = true;
						} else {
							d1Text = "";
							showDayText = false;
						}
					} else {
						// Multi-line mode shows every title. In single-line mode, spanned titles
						// appear only in the first grid cell.
						if (!drawDescriptionInSingleLine) {
							String content = de.getTitle().trim();
							d1Text = CalendarUtils.localizeText(this.context, content).trim();

							if (actualShowedEvent > 4) {
								break;
							}
						} else if (cellIndex == 0) {
							String content = de.getTitle().trim();
							d1Text = CalendarUtils.localizeText(this.context, content).trim();
						} else {
							d1Text = "";
						}
						showDayText = false;
					}

					// Completed events are grey, important ones red, and the rest use their own
					// colour.
					if (de.isCompleted()) {
						eventColor = grayColor;
					} else if (de.isImportant()) {
						eventColor = Color.RED;
					} else {
						eventColor = de.getColor();
					}
					// An event counts as all-day for styling when allDay is 1 or importance is 1.
					boolean isAllDayEvent = (de.allDay == 1L || de.importance == 1) ? true
							: false;

					// Computed from the event colour before the white override below, so a white
					// all-day line sits on a translucent band of the event colour.
					int backgroundColor = ColorUtil.withAlpha(eventColor, 200);

					// In single-line mode, all-day text turns white over its band. A day-label
					// line is white on a festival day and grey otherwise.
					if (drawDescriptionInSingleLine) {
						// 全天事件使用白色文本
						if (isAllDayEvent) {
							eventColor = Color.WHITE;
						}
						if (showDayText) {
							eventColor = dayCell.hasFestival ? Color.WHITE : greyColor;
						}
					}

					if (actualShowedEvent == 1) {
						setText(remoteViews, desc1Id, d1Text);
						setTextColor(remoteViews, desc1Id, eventColor);
						remoteViews.setViewVisibility(desc1Id, View.VISIBLE);
						if (isAllDayEvent && drawDescriptionInSingleLine) {
							setBackgroundColorSafe(remoteViews, desc1Id, backgroundColor);
						}
					} else if (actualShowedEvent == 2) {
						setText(remoteViews, desc2Id, d1Text);
						setTextColor(remoteViews, desc2Id, eventColor);
						remoteViews.setViewVisibility(desc2Id, View.VISIBLE);
						if (isAllDayEvent && drawDescriptionInSingleLine) {
							setBackgroundColorSafe(remoteViews, desc2Id, backgroundColor);
						}
					} else if (actualShowedEvent == 3) {
						setText(remoteViews, desc3Id, d1Text);
						setTextColor(remoteViews, desc3Id, eventColor);
						remoteViews.setViewVisibility(desc3Id, View.VISIBLE);
						if (isAllDayEvent && drawDescriptionInSingleLine) {
							setBackgroundColorSafe(remoteViews, desc3Id, backgroundColor);
						}
					}

					// A line that already shows the day description, or a holiday event, leaves no
					// room to repeat the label. The spare-line count drops to 0.
					if (!d1Text.equals("") && (d1Text.equals(dateAvailSpaceSensitive) || de.isHoliday())) {
						emptyEventDesc = 0;
					}

					// Icons are collected with the event's own colour, not the grey or red text
					// colour.
					int icon = de.getIndex();
					if (icon != -1) {
						EventColorEntry ecv = new EventColorEntry();
						ecv.icon = icon;
						ecv.color = de.getColor();
						iconList.add(ecv);
					}
				}

				// 剩余行显示日期描述
				if (emptyEventDesc > 0) {
					// The label goes into the first free line: the second line after one event,
					// the third after two. After three events there is no free line left.
					if (actualShowedEvent == 1) {
						applyCellColor(remoteViews, isD1TextHoliday, dayCell, desc2Id, originalDescription,
								isImportantDay);
					} else if (actualShowedEvent == 2) {
						applyCellColor(remoteViews, isD1TextHoliday, dayCell, desc3Id, originalDescription,
								isImportantDay);
					}

					// Line limits based on spare lines: three or more give one line each, two give
					// two lines each, and one gives 3, 2 and 1 lines for the first, second and
					// third.
					if (emptyEventDesc >= 3) {
						remoteViews.setInt(desc1Id, "setMaxLines", 1);
						remoteViews.setInt(desc2Id, "setMaxLines", 1);
						remoteViews.setInt(desc3Id, "setMaxLines", 1);
					} else if (emptyEventDesc == 2) {
						remoteViews.setInt(desc1Id, "setMaxLines", 2);
						remoteViews.setInt(desc2Id, "setMaxLines", 2);
						remoteViews.setInt(desc3Id, "setMaxLines", 2);
					} else if (emptyEventDesc == 1) {
						remoteViews.setInt(desc1Id, "setMaxLines", 3);
						remoteViews.setInt(desc2Id, "setMaxLines", 2);
						remoteViews.setInt(desc3Id, "setMaxLines", 1);
					}
				} else if (actualShowedEvent > 1) {
					remoteViews.setInt(desc1Id, "setMaxLines", 1);
					remoteViews.setInt(desc2Id, "setMaxLines", 1);
					remoteViews.setInt(desc3Id, "setMaxLines", 1);
				} else {
					remoteViews.setInt(desc1Id, "setMaxLines", 3);
				}

				// The icon is shown only when few lines are used. It uses the first collected icon
				// and its event colour.
				if ((actualShowedEvent <= 2 || actualShowedEvent + emptyEventDesc <= 2)
						&& iconList.size() > 0) {
					EventColorEntry mIconItem = iconList.get(0);
					eventColor = mIconItem.color;
					validIconeExist = mIconItem.icon;
				} else {
					validIconeExist = -1;
					eventColor = 0;
				}

				// 隐藏与其他行重复的文本
				hideEmptyDescriptions(remoteViews, desc1Id, desc2Id, desc3Id);
			} else {
				// With no events, only the first line remains, and it still holds the day label
				// written earlier.
				setText(remoteViews, desc2Id, "");
				remoteViews.setViewVisibility(desc2Id, View.GONE);

				setText(remoteViews, desc3Id, "");
				remoteViews.setViewVisibility(desc3Id, View.GONE);

				d1Text = "";
				validIconeExist = -1;
				eventColor = 0;
				isD1TextHoliday = false;
			}

			// 仅当有有效事件图标时显示
			if (validIconeExist != -1) {
				applyEventIcon(context, remoteViews, imageId, validIconeExist, eventColor, cellPadding);
			} else {
				// The blank drawable replaces any icon left from an earlier render.
				remoteViews.setImageViewResource(imageId, R.drawable.ic_blank);
			}

			// When the first line has no event text, the localized label goes there with the
			// colour rules of applyCellColor.
			if (d1Text == null || d1Text.equals("")) {
				applyCellColor(remoteViews, isD1TextHoliday, dayCell, desc1Id, originalDescription,
						isImportantDay);
			}

			// On holidays, all three lines take the red preference colour, or the muted red
			// outside the shown month. This overrides the event colours set above.
			if (dayCell.holiday) {
				if (dayCell.inCurrentMonth) {
					setTextColor(remoteViews, desc1Id, primaryTextColor);
					setTextColor(remoteViews, desc2Id, primaryTextColor);
					setTextColor(remoteViews, desc3Id, primaryTextColor);
				} else {
					setTextColor(remoteViews, desc1Id, mutedColor);
					setTextColor(remoteViews, desc2Id, mutedColor);
					setTextColor(remoteViews, desc3Id, mutedColor);
				}
			} else {
				if (isImportantDay) {
					if (dayCell.inCurrentMonth) {
						setTextColor(remoteViews, desc1Id, primaryTextColor);
					} else {
						setTextColor(remoteViews, desc1Id, mutedColor);
					}
				}
			}

			// Base background by weekday for shown-month cells, and a fixed translucent colour
			// outside it. The checks that follow override it in order: today, then workday, then
			// observance (only in a special mode), then holiday.
			if (dayCell.inCurrentMonth) {
				if (dayCell.weekDay == Calendar.SUNDAY) {
					remoteViews.setInt(rlId, "setBackgroundColor", sundayColor);
				} else if (dayCell.weekDay == Calendar.SATURDAY) {
					remoteViews.setInt(rlId, "setBackgroundColor", saturdayColor);
				} else {
					remoteViews.setInt(rlId, "setBackgroundColor", weekdayColor);
				}
			} else {
				remoteViews.setInt(rlId, "setBackgroundColor", Color.parseColor("#AAf8f8f8"));
			}
			if (dayCell.month == todayMonth && dayCell.year == todayYear && dayCell.day == todayDay) {
				remoteViews.setInt(rlId, "setBackgroundColor", todayColor);
			} else if (dayCell.workday) {
				remoteViews.setInt(rlId, "setBackgroundColor", weekdayColor);
			} else if (dayCell.observance && Settings.isAnySpecialMode()) {
				remoteViews.setInt(rlId, "setBackgroundColor", specialDayColor);
			} else if (dayCell.holiday) {
				remoteViews.setInt(rlId, "setBackgroundColor", sundayColor);
			}

			// After the seventh column the next cell starts a new row.
			if (colIndex == 7) {
				row++;
				colIndex = 0;
			}
		}

		// Hides unused rows: 28 cells need four rows, 35 need five, and anything else uses all
		// six.
		if (dayCells.size() == 28) {
			remoteViews.setViewVisibility(R.id.row5, View.GONE);
			remoteViews.setViewVisibility(R.id.row6, View.GONE);
		} else if (dayCells.size() == 35) {
			remoteViews.setViewVisibility(R.id.row5, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.row6, View.GONE);
		} else {
			remoteViews.setViewVisibility(R.id.row5, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.row6, View.VISIBLE);
		}

		// Connect click handlers
		// ------------------------

		Intent colorIntent = new Intent(context, AgeActivity.class);
		// Tapping the whole grid opens AgeActivity. Request code 0 is shared with the add button's
		// activity intent.
		PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, colorIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.holderLinearLayout, pendingIntent);

		Intent buttonIntent = new Intent(context, MonthWidgetButtonReceiver.class);
		buttonIntent.putExtra("prev", true);
		Intent buttonIntent2 = new Intent(context, MonthWidgetButtonReceiver.class);
		buttonIntent2.putExtra("next", true);
		Intent buttonIntent3 = new Intent(context, MonthWidgetButtonReceiver.class);
		buttonIntent2.putExtra("dummy", true);
		Intent buttonIntent4 = new Intent(context, MonthWidgetButtonReceiver.class);
		buttonIntent4.putExtra("reset", true);

		// Pressing widget's add button
		String desc = "";
		Intent iv = new Intent(context, ShortcutAddEventActivity.class);
		iv.putExtra("mode", "add_dayview");
		iv.putExtra("allday", false);
		// The start time is fixed when the widget is drawn. FLAG_UPDATE_CURRENT replaces the
		// extras of an existing PendingIntent with the same request code.
		iv.putExtra("startmillis", Calendar.getInstance().getTimeInMillis());
		iv.putExtra("eventname", desc);
		iv.putExtra("iconNum", -1);
		iv.putExtra("forcetime", false);
		iv.putExtra("widget", true);

		pendingIntent = PendingIntentFactory.getActivity(context, 0, iv, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btnAdd, pendingIntent);

		// 点击下一/上一月按钮
		pendingIntent = PendingIntentFactory.getBroadcast(context, 1, buttonIntent2,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btnNext, pendingIntent);
		pendingIntent = PendingIntentFactory.getBroadcast(context, 2, buttonIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btnPrev, pendingIntent);

		pendingIntent = PendingIntentFactory.getBroadcast(context, 3, buttonIntent3,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.topRelativeLayout, pendingIntent);

		pendingIntent = PendingIntentFactory.getBroadcast(context, 4, buttonIntent4,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// The month title and the refresh button share the intent with the reset extra.
		remoteViews.setOnClickPendingIntent(R.id.tvMonth, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.btnRefresh, pendingIntent);

		// Pushes one RemoteViews to every MonthWidget instance at once.
		appWidgetManager.updateAppWidget(new ComponentName(this.context, MonthWidget.class), remoteViews);
	}

	/**
	 * Hides repeated lines using the cache of texts written in this draw. A line with no cached
	 * text compares as "", so two empty lines count as equal. Blank writes don't update the cache,
	 * so a line last cleared still compares by its earlier text.
	 */
	public final void hideEmptyDescriptions(RemoteViews remoteViews, int desc1Id, int desc2Id, int desc3Id) {
		if (remoteViews == null) {
			return;
		}
		try {
			if (views != null) {
				boolean cache0 = views.containsKey(desc1Id);
				String desc1Text = "";
				if (cache0) {
					desc1Text = views.get(desc1Id);
				}

				cache0 = views.containsKey(desc2Id);
				String desc2Text = "";
				if (cache0) {
					desc2Text = views.get(desc2Id);
				}
				String desc3Text = "";
				cache0 = views.containsKey(desc3Id);
				if (cache0) {
					desc3Text = views.get(desc3Id);
				}

				if (desc1Text == null) {
					desc1Text = "";
				}
				if (desc2Text == null) {
					desc2Text = "";
				}
				if (desc3Text == null) {
					desc3Text = "";
				}

				// The third line is hidden when it repeats either line above. The second is hidden
				// when it repeats the first. The first line is never hidden here.
				if (desc3Text.equals(desc2Text) || desc3Text.equals(desc1Text)) {
					remoteViews.setViewVisibility(desc3Id, View.GONE);
				}
				if (desc2Text.equals(desc1Text)) {
					remoteViews.setViewVisibility(desc2Id, View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean isSingleLineMode() {
		// Single-line mode only when dayDrawIndex is 0.
		return Settings.dayDrawIndex == 0;
	}

	public final int dayViewId(Context context, int row, int col) {
		// Resolves the view id by name from the row and column. Returns 0 if the active layout
		// lacks the name.
		return context.getResources().getIdentifier("tvDayRow" + row + "Col" + col, "id", context.getPackageName());
	}

	public final int eventTitleId(Context context, int row, int col) {
		return context.getResources().getIdentifier("tvDesc1Row" + row + "Col" + col, "id", context.getPackageName());
	}

	public final int eventSecondaryId(Context context, int row, int col) {
		return context.getResources().getIdentifier("tvDesc2Row" + row + "Col" + col, "id", context.getPackageName());
	}

	public final int eventTertiaryId(Context context, int row, int col) {
		return context.getResources().getIdentifier("tvDesc3Row" + row + "Col" + col, "id", context.getPackageName());
	}

	public final int eventIconId(Context context, int row, int col) {
		return context.getResources().getIdentifier("imageRow" + row + "Col" + col, "id", context.getPackageName());
	}

	public final int cellBackgroundId(Context context, int row, int col) {
		return context.getResources().getIdentifier("rlRow" + row + "Col" + col, "id", context.getPackageName());
	}

	/**
	 * Weekday number in Calendar terms: index 0 gives Sunday (1), index 1 gives Monday (2), and
	 * any other index leaves Sunday.
	 */
	public static int getFirstDayOfWeek() {
		// 起始日期：1=周日，2=周一
		int day = Calendar.SUNDAY;
		int weekStartIndex = Settings.weekStartIndex;
		if (weekStartIndex == 0) {
			day = 1;
		} else if (weekStartIndex == 1) {
			day = 2;
		}
		return day;
	}

	/**
	 * Loads LunarDate data only for the year of the shown month (today plus monthOffset).
	 * Adjacent-year days padded into a December or January page use whatever year is cached.
	 */
	public final void updateYearCache() {
		// 显示年份变化时重新加载该年的农历与节日数据
		boolean isShowJapEngCal = (Settings.isJapanese && (Settings.sixYuk || Settings.japTermFest)) ? true : false;

		// Any lunar, Japanese or local-holiday labelling needs the year data. Otherwise nothing is
		// loaded.
		boolean requiresLunarRefresh = Settings.lunarCal || isShowJapEngCal
				|| Settings.useLocalHolidays;
		if (requiresLunarRefresh) {
			Calendar cacheCal = Calendar.getInstance();
			cacheCal.set(Calendar.DAY_OF_MONTH, todayDay);
			cacheCal.set(Calendar.MONTH, todayMonth - 1);
			cacheCal.set(Calendar.YEAR, todayYear);
			cacheCal.set(Calendar.HOUR_OF_DAY, 0);
			cacheCal.set(Calendar.MINUTE, 0);
			cacheCal.set(Calendar.SECOND, 0);
			cacheCal.add(Calendar.MONTH, monthOffset);
			int currentYear = cacheCal.get(Calendar.YEAR);
			// Reloads only when the year differs from LunarDate.cachedYear, so paging within a
			// year costs nothing.
			if (currentYear != LunarDate.cachedYear) {
				LunarDate.loadYear(currentYear);
			}
		}
	}

	/**
	 * Only the date fields are read, so the cleared time fields do not affect the result.
	 */
	public final void loadToday() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		todayDay = today.get(Calendar.DAY_OF_MONTH);
		todayMonth = today.get(Calendar.MONTH) + 1;
		todayYear = today.get(Calendar.YEAR);
	}

	public final void updateMonthTitle(Context context, RemoteViews remoteViews) {
		int firstDayOfWeek = getFirstDayOfWeek();
		Calendar monthCal = Calendar.getInstance();
		monthCal.set(Calendar.DAY_OF_MONTH, todayDay);
		monthCal.set(Calendar.MONTH, todayMonth - 1);
		monthCal.set(Calendar.YEAR, todayYear);
		monthCal.set(Calendar.HOUR_OF_DAY, 0);
		monthCal.set(Calendar.MINUTE, 0);
		monthCal.set(Calendar.SECOND, 0);
		// Same shift as buildMonthCells, so the title names the month in the grid.
		monthCal.add(Calendar.MONTH, monthOffset);

		String monthText = "";
		if (Settings.isChinese) {
			monthText = CalendarService.chineseMonthFormat.format(monthCal.getTime());
		} else if (Settings.isKorean) {
			monthText = CalendarService.koreanMonthFormat.format(monthCal.getTime());
		} else if (Settings.isJapanese) {
			monthText = CalendarService.chineseMonthFormat.format(monthCal.getTime());
		} else {
			monthText = CalendarService.monthFormat.format(monthCal.getTime());
		}

		// Both branches append the offset with its sign and the short month unit. An offset of 2
		// gives " (+2<unit>)", -3 gives " (-3<unit>)", and 0 adds nothing.
		if (Settings.isChinese || Settings.isJapanese) {
			if (monthOffset > 0) {
				monthText = new StringBuilder().append(monthText).append(" (+").append(monthOffset).append(this.context.getString(R.string.month_unit_short)).append(")")
						.toString();
			} else if (monthOffset < 0) {
				monthText = new StringBuilder().append(monthText).append(" (").append(monthOffset).append(this.context.getString(R.string.month_unit_short)).append(")")
						.toString();
			}
		} else {
			if (monthOffset > 0) {
				monthText = new StringBuilder().append(monthText).append(" (+").append(monthOffset).append(this.context.getString(R.string.month_unit_short)).append(")")
						.toString();
			} else if (monthOffset < 0) {
				monthText = monthText + " (" + monthOffset + this.context.getString(R.string.month_unit_short) + ")";
			}
		}
		setText(remoteViews, R.id.tvMonth, monthText);
		updateWeekdayHeader(context, firstDayOfWeek, remoteViews);

		applyHeaderTextSize(remoteViews, R.id.tvMonth);
		// Weekday header labels are sized without the portrait factor, unlike cell descriptions.
		applyDayTextSize(remoteViews, R.id.txtDW1, this.context, false);
		applyDayTextSize(remoteViews, R.id.txtDW2, this.context, false);
		applyDayTextSize(remoteViews, R.id.txtDW3, this.context, false);
		applyDayTextSize(remoteViews, R.id.txtDW4, this.context, false);
		applyDayTextSize(remoteViews, R.id.txtDW5, this.context, false);
		applyDayTextSize(remoteViews, R.id.txtDW6, this.context, false);
		applyDayTextSize(remoteViews, R.id.txtDW7, this.context, false);
	}

	public final void updateWeekdayHeader(Context context, int firstDayOfWeek, RemoteViews remoteViews) {
		// Only 1 (Sunday) or 2 (Monday) reach here from getFirstDayOfWeek, so one of the two
		// branches always runs.
		if (firstDayOfWeek == Calendar.SUNDAY) {
			// 周日为一周第一天
			if (Settings.isEnglish) {
				setText(remoteViews, R.id.txtDW1, "S");
				setText(remoteViews, R.id.txtDW2, "M");
				setText(remoteViews, R.id.txtDW3, "T");
				setText(remoteViews, R.id.txtDW4, "W");
				setText(remoteViews, R.id.txtDW5, "T");
				setText(remoteViews, R.id.txtDW6, "F");
				setText(remoteViews, R.id.txtDW7, "S");
			} else if (Settings.isChinese) {
			setText(remoteViews, R.id.txtDW1, context.getString(R.string.sun));
			setText(remoteViews, R.id.txtDW2, context.getString(R.string.mon));
			setText(remoteViews, R.id.txtDW3, context.getString(R.string.tue));
			setText(remoteViews, R.id.txtDW4, context.getString(R.string.wed));
			setText(remoteViews, R.id.txtDW5, context.getString(R.string.thu));
			setText(remoteViews, R.id.txtDW6, context.getString(R.string.fri));
			setText(remoteViews, R.id.txtDW7, context.getString(R.string.sat));
			} else {
				// Other languages build weekday names with CalendarService.weekdayFormat. The
				// column order follows Settings.weekStartIndex, which also decides firstDayOfWeek.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				String sun = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, 7, 2);
				String mon = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, 7, 3);
				String tue = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, 7, 4);
				String wed = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, 7, 5);
				String thu = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, 7, 6);
				String fri = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, 7, 7);
				String sat = CalendarService.weekdayFormat.format(cal.getTime());

				if (Settings.weekStartIndex == 0) {
					setText(remoteViews, R.id.txtDW1, sun);
					setText(remoteViews, R.id.txtDW2, mon);
					setText(remoteViews, R.id.txtDW3, tue);
					setText(remoteViews, R.id.txtDW4, wed);
					setText(remoteViews, R.id.txtDW5, thu);
					setText(remoteViews, R.id.txtDW6, fri);
					setText(remoteViews, R.id.txtDW7, sat);
				} else {
					setText(remoteViews, R.id.txtDW1, mon);
					setText(remoteViews, R.id.txtDW2, tue);
					setText(remoteViews, R.id.txtDW3, wed);
					setText(remoteViews, R.id.txtDW4, thu);
					setText(remoteViews, R.id.txtDW5, fri);
					setText(remoteViews, R.id.txtDW6, sat);
					setText(remoteViews, R.id.txtDW7, sun);
				}
			}
			// With a Sunday start, the first column takes the red preference colour and the last
			// (Saturday) the primary preference colour.
			setTextColor(remoteViews, R.id.txtDW1, primaryTextColor);
			setTextColor(remoteViews, R.id.txtDW2, blackColor);
			setTextColor(remoteViews, R.id.txtDW3, blackColor);
			setTextColor(remoteViews, R.id.txtDW4, blackColor);
			setTextColor(remoteViews, R.id.txtDW5, blackColor);
			setTextColor(remoteViews, R.id.txtDW6, blackColor);
			setTextColor(remoteViews, R.id.txtDW7, secondaryTextColor);
		} else if (firstDayOfWeek == Calendar.MONDAY) {
			// 周一为一周第一天
			if (Settings.isEnglish) {
				setText(remoteViews, R.id.txtDW1, "M");
				setText(remoteViews, R.id.txtDW2, "T");
				setText(remoteViews, R.id.txtDW3, "W");
				setText(remoteViews, R.id.txtDW4, "T");
				setText(remoteViews, R.id.txtDW5, "F");
				setText(remoteViews, R.id.txtDW6, "S");
				setText(remoteViews, R.id.txtDW7, "S");
			} else if (Settings.isChinese) {
			setText(remoteViews, R.id.txtDW1, context.getString(R.string.mon));
			setText(remoteViews, R.id.txtDW2, context.getString(R.string.tue));
			setText(remoteViews, R.id.txtDW3, context.getString(R.string.wed));
			setText(remoteViews, R.id.txtDW4, context.getString(R.string.thu));
			setText(remoteViews, R.id.txtDW5, context.getString(R.string.fri));
			setText(remoteViews, R.id.txtDW6, context.getString(R.string.sat));
			setText(remoteViews, R.id.txtDW7, context.getString(R.string.sun));
			} else {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				String sun = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, 7, 2);
				String mon = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, 7, 3);
				String tue = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, 7, 4);
				String wed = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, 7, 5);
				String thu = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, 7, 6);
				String fri = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, 7, 7);
				String sat = CalendarService.weekdayFormat.format(cal.getTime());

				if (Settings.weekStartIndex == 0) {
					setText(remoteViews, R.id.txtDW1, sun);
					setText(remoteViews, R.id.txtDW2, mon);
					setText(remoteViews, R.id.txtDW3, tue);
					setText(remoteViews, R.id.txtDW4, wed);
					setText(remoteViews, R.id.txtDW5, thu);
					setText(remoteViews, R.id.txtDW6, fri);
					setText(remoteViews, R.id.txtDW7, sat);
				} else {
					setText(remoteViews, R.id.txtDW1, mon);
					setText(remoteViews, R.id.txtDW2, tue);
					setText(remoteViews, R.id.txtDW3, wed);
					setText(remoteViews, R.id.txtDW4, thu);
					setText(remoteViews, R.id.txtDW5, fri);
					setText(remoteViews, R.id.txtDW6, sat);
					setText(remoteViews, R.id.txtDW7, sun);
				}
			}
			// With a Monday start, Saturday is column 6 and Sunday column 7, matching the colours
			// buildMonthCells gives those columns.
			setTextColor(remoteViews, R.id.txtDW1, Color.BLACK);
			setTextColor(remoteViews, R.id.txtDW2, Color.BLACK);
			setTextColor(remoteViews, R.id.txtDW3, Color.BLACK);
			setTextColor(remoteViews, R.id.txtDW4, Color.BLACK);
			setTextColor(remoteViews, R.id.txtDW5, Color.BLACK);
			setTextColor(remoteViews, R.id.txtDW6, secondaryTextColor);
			setTextColor(remoteViews, R.id.txtDW7, primaryTextColor);
		}
	}

	@SuppressLint("NewApi")
	public static void applyHeaderTextSize(RemoteViews remoteViews, int viewId) {
		// Example: a ratio of 0.8 gives (int) 12.8 = 12 sp, and 1.5 is clamped to 1.2, giving 19
		// sp.
		double fontScale = clampScale(Settings.fontScaleRatio);
		int size = (int) (fontScale * BASE_FONT_SIZE);
		remoteViews.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, size);
	}

	/**
	 * A day box's number: the header size moved one sp a step by the day number size (index 5 is
	 * normal), in the digit font (Settings.dayFontIndex, in the order of boxDigitFontArray).
	 */
	public static void applyDayNumberStyle(RemoteViews remoteViews, int viewId, int day) {
		// Example: ratio 1.0 and adjustment index 7 give 16 + 7 - 5 = 18 sp. Index 5 leaves the
		// header size.
		int size = (int) (clampScale(Settings.fontScaleRatio) * BASE_FONT_SIZE) + Settings.dayBoxFontSizeAdjustmentIndex - 5;
		remoteViews.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, size);
		SpannableString number = new SpannableString(String.valueOf(day));
		// The span is what the widget shows as the number. A dayFontIndex outside the array's
		// range throws here.
		number.setSpan(new TypefaceSpan(DAY_FONT_FAMILIES[Settings.dayFontIndex]), 0, number.length(), 0);
		remoteViews.setTextViewText(viewId, number);
	}

	@SuppressLint("NewApi")
	public static void applyDayTextSize(RemoteViews remoteViews, int viewId, Context context, boolean usePortraitScale) {
		// The scale is clamped to 0.95..1.2 before multiplying by 10: ratio 1.0 gives 10 sp, 1.2
		// gives 12 sp, and 0.5 gives (int) 9.5 = 9 sp.
		double _fontScaleRatio = clampScale(Settings.fontScaleRatio);
		// 最小缩放比例 0.95
		if (_fontScaleRatio <= 0.95) {
			_fontScaleRatio = 0.95f;
		}
		int dateTextSize = (int) (_fontScaleRatio * MIN_FONT_SIZE);
		// Cell descriptions also take the widget font scale from EventUtils, and a factor of
		// exactly 1 is skipped. Weekday headers pass false and keep the plain size.
		if (usePortraitScale && context != null) {
			float portraitScale = EventUtils.getWidgetFontScale(context);
			if (portraitScale != 1.0f) {
				dateTextSize = (int) (dateTextSize * portraitScale);
			}
		}
		remoteViews.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, dateTextSize);
	}

	/**
	 * Caps only the upper end at 1.2. Values below, including zero or negative, pass through
	 * unchanged.
	 */
	public static double clampScale(double scaleRatio) {
		double overFontSize = 1.2;
		if (scaleRatio > overFontSize) {
			return overFontSize;
		}
		return scaleRatio;
	}

	/**
	 * Works on a live TextView, not RemoteViews. The current size is converted from px back to sp
	 * before scaling, so 14 sp at ratio 1.2 becomes (int) 16.8 = 16 sp, and results below 10 are
	 * raised to 10.
	 */
	public static void scaleTextView(Context context, TextView textView, double scaleRatio) {
		if (scaleRatio == 1.0) {
			return;
		}
		double _fontScaleRatio = clampScale(scaleRatio);

		// 换算回 sp 后再缩放
		int newFontSize = (int) (CalendarUtils.pxToSp(context, textView.getTextSize()) * _fontScaleRatio);
		if (newFontSize < MIN_FONT_SIZE) {
			newFontSize = MIN_FONT_SIZE;
		}
		textView.setTextSize(newFontSize);
	}

	/**
	 * Parameter names differ from the fields they fill: isHoliday sets holiday, isWorkday sets
	 * workday, and showSpecialDayColor sets observance. The cell's events and eventColors lists
	 * must come ready from DayCell, since assignEventsToDays adds to them.
	 */
	public static void addDayCell(ArrayList<DayCell> dayViews, int day, int weekDay, int month, int year,
			String specialDay, boolean inCurrentMonth, int cellBorderColor, int cellTextColor,
			Drawable cellDrawable, boolean hasFestival, boolean isHoliday, boolean isWorkday, boolean isHighlighted,
			String lunarText, boolean showSpecialDayColor) {

		DayCell dayCell = new DayCell();
		dayCell.day = day;
		dayCell.weekDay = weekDay;
		dayCell.month = month;
		dayCell.year = year;

		dayCell.borderColor = cellBorderColor;
		dayCell.textColor = cellTextColor;
		dayCell.inCurrentMonth = inCurrentMonth;

		dayCell.text = specialDay;
		dayCell.drawable = cellDrawable;
		dayCell.hasFestival = hasFestival;
		dayCell.holiday = isHoliday;

		dayCell.observance = showSpecialDayColor;
		dayCell.workday = isWorkday;

		dayCell.highlighted = isHighlighted;
		dayCell.lunarText = lunarText;

		dayViews.add(dayCell);
	}

	/**
	 * The month is zero-based. When lunarCal is on, Chinese data is used even for a Japanese
	 * locale. Any exception is printed and turned into null, which callers treat as "no label".
	 */
	public static LabeledRecord getDayInfo(int day, int month, int year) {
		try {
			if (Settings.lunarCal) {
				return getChineseDayInfo(year, month, day);
			}
			if (Settings.isJapanese) {
				return getJapaneseDayInfo(year, month, day);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static LabeledRecord getChineseDayInfo(int year, int month, int day) {
		// The cache key uses a 1-based month, such as "2024/3/5" for month index 2. It is shared
		// with getJapaneseDayInfo, so whichever builds a date first fills the cache for both.
		String key = year + "/" + (month + 1) + "/" + day;
		Hashtable<String, LabeledRecord> cache = LunarStore.cache;
		if (cache != null && cache.get(key) != null) {
			return LunarStore.cache.get(key);
		}
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		LabeledRecord record;
		try {
			LunarDate lunarDate = new LunarDate(calendar);
			String dayName = lunarDate.getDayName(lunarDate.lunarDay);
			String lunarFestival = lunarDate.getLunarFestival(year, month, day);
			String solarFestival = lunarDate.getSolarFestival(year, month, day);
			record = new LabeledRecord();
			record.dayText = dayName;
			record.lunarDay = lunarDate.lunarDay;
			record.lunarMonth = lunarDate.lunarMonth;
			record.monthText = lunarDate.getMonthName();
			// Merges solar and lunar festivals. When only one is present, it is used alone. When
			// the solar text does not contain the lunar text, they are joined with a separator;
			// when it does contain it, only the lunar text is kept.
			if (solarFestival.equals("") && lunarFestival.equals("")) {
				record.festivalText = "";
			} else if (!solarFestival.equals("") && lunarFestival.equals("")) {
				record.festivalText = solarFestival;
			} else if (solarFestival.equals("") && !lunarFestival.equals("")) {
				record.festivalText = lunarFestival;
			} else if (!solarFestival.contains(lunarFestival)) {
				record.festivalText = solarFestival + EventUtils.getSeparator(lunarFestival, solarFestival) + lunarFestival;
			} else {
				record.festivalText = lunarFestival;
			}
		} catch (Exception e) {
			e.printStackTrace();
			record = new LabeledRecord();
			record.dayText = "";
			record.festivalText = "";
		}
		// Fallback records built after an exception are cached too, so a failing day is not
		// recomputed on later pages. The put requires LunarStore.cache to be non-null.
		LunarStore.cache.put(key, record);
		return record;
	}

	public static LabeledRecord getJapaneseDayInfo(int year, int month, int day) {
		String key = year + "/" + (month + 1) + "/" + day;
		Hashtable<String, LabeledRecord> cache = LunarStore.cache;
		if (cache != null && cache.get(key) != null) {
			return LunarStore.cache.get(key);
		}
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		LabeledRecord record;
		try {
			LunarDate lunarDate = new LunarDate(calendar);
			// Each part is included only when its setting is on, and otherwise stays "".
			String sixDayName = Settings.sixYuk ? lunarDate.getSixDayName() : "";
			String festival = Settings.japTermFest ? lunarDate.getJapaneseFestival(year, month, day) : "";
			record = new LabeledRecord();
			record.dayText = sixDayName;
			record.festivalText = festival;
			record.lunarDay = lunarDate.lunarDay;
			record.lunarMonth = lunarDate.lunarMonth;
			record.monthText = lunarDate.getMonthName();
		} catch (Exception e) {
			e.printStackTrace();
			record = new LabeledRecord();
			record.dayText = "";
			record.festivalText = "";
		}
		// Records are cached whatever the Japanese settings were when they were built. A later
		// settings change keeps the cached labels for dates already seen.
		LunarStore.cache.put(key, record);
		return record;
	}

	public static void applyEventIcon(Context context, RemoteViews remoteViews, int viewId, int icon, int color,
			int padding) {

		// An icon number that maps to no resource gives -1, and the image is blanked.
		int iconId = CalendarUtils.getIconResId(context, icon);
		if (iconId != -1) {
			CalendarUtils.setIconPadding(context, remoteViews, viewId, padding);
			Bitmap bm = CalendarUtils.createIconBitmap(context, iconId, padding);
			remoteViews.setImageViewBitmap(viewId, bm);

			// Normally the icon is tinted with the event colour. When Settings.isBothEnabled() is
			// true, a transparent filter is applied instead. Styling then follows the same layout
			// choice as pushWidgetUpdate.
			if (!Settings.isBothEnabled()) {
				remoteViews.setInt(viewId, "setColorFilter", color);
				if (Settings.dayBoxStyleIndex == 0) {
					CalendarUtils.styleIcon(context, remoteViews, viewId);
				} else {
					CalendarUtils.styleIconUp(context, remoteViews, viewId);
				}
			} else {
				remoteViews.setInt(viewId, "setColorFilter", Color.TRANSPARENT);
				if (Settings.dayBoxStyleIndex == 0) {
					CalendarUtils.styleIcon(context, remoteViews, viewId);
				} else {
					CalendarUtils.styleIconUp(context, remoteViews, viewId);
				}
			}
		} else {
			// 无图像
			clearImage(remoteViews, viewId);
		}
	}

	public final void putDateIndex(int day, int month, int year, int index) {
		String text = CalendarUtils.dateKey(day, month, year);
		// Callers pass the list size after adding, so index - 1 is the new cell's zero-based
		// position. A repeated date would overwrite its earlier entry.
		dateIndex.put(text, index - 1);
	}

	public final void showView(RemoteViews appWidgetView, int id) {
		appWidgetView.setViewVisibility(id, View.VISIBLE);
	}

	public final void hideView(RemoteViews appWidgetView, int id) {
		appWidgetView.setViewVisibility(id, View.GONE);
	}

	public final void setMaxLines(RemoteViews remoteViews, int viewId, int lines) {
		remoteViews.setInt(viewId, "setMaxLines", lines);
	}

	public void setImageBitmap(RemoteViews remoteViews, int viewId, Bitmap bitmap) {
		remoteViews.setImageViewBitmap(viewId, bitmap);
	}

	public final void setBackgroundColor(RemoteViews remoteViews, int viewId, int color) {
		remoteViews.setInt(viewId, "setBackgroundColor", color);
	}

	/**
	 * Exceptions from setInt are printed and ignored, so one bad view id does not stop the whole
	 * cell.
	 */
	public void setBackgroundColorSafe(RemoteViews remoteViews, int viewId, int color) {
		try {
			remoteViews.setInt(viewId, "setBackgroundColor", color);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTextColor(RemoteViews remoteViews, int viewId, int color) {
		remoteViews.setTextColor(viewId, color);
	}

	/**
	 * Non-empty text is recorded in the views cache and makes the view visible. An empty or null
	 * text only clears the view's text; it leaves both visibility and the cached value unchanged.
	 */
	public void setText(RemoteViews remoteViews, int viewId, String text) {
		remoteViews.setTextViewText(viewId, text);
		if (text != null && !text.equals("")) {
			views.put(viewId, text);
		}
		if (text != null && !text.equals("")) {
			remoteViews.setViewVisibility(viewId, View.VISIBLE);
		}
	}

	public final void updateWeekdayBarVisibility(Context context, RemoteViews remoteViews) {
		if (Settings.showWeekdayBar) {
			remoteViews.setViewVisibility(R.id.topToWeekSpliter, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.weekdayLayout, View.VISIBLE);
		} else {
			hideView(remoteViews, R.id.topToWeekSpliter);
			remoteViews.setViewVisibility(R.id.weekdayLayout, View.GONE);
		}
	}

	public static void clearImage(RemoteViews remoteViews, int id) {
		if (remoteViews != null) {
			remoteViews.setImageViewResource(id, R.drawable.ic_blank);
		}
	}

	/**
	 * Writes the day label into the given line and colours it. The label is written only when the
	 * cell's text is non-empty, and is localized first.
	 */
	public final void applyCellColor(RemoteViews remoteViews, boolean isHoliday, DayCell dayCell, int originalDescViewId,
			String originalDescription, boolean isImportantDay) {
		if (remoteViews == null || dayCell == null) {
			return;
		}
		if (!dayCell.text.equals("")) {
			setText(remoteViews, originalDescViewId, CalendarUtils.localizeText(this.context, originalDescription));
		} else {
			setText(remoteViews, originalDescViewId, "");
		}

		if (dayCell.hasFestival) {
			// These three colours are the ones buildMonthCells gives to Saturday, to Sunday or
			// holiday, and to faded out-of-month days. Such festival labels keep the cell's own
			// colour; other festival labels are white when the caller marks the line as a holiday,
			// and green otherwise.
			if (dayCell.textColor == primaryTextColor
					|| dayCell.textColor == secondaryTextColor
					|| dayCell.textColor == mutedColor) {
				// 保持红/蓝文本
				setTextColor(remoteViews, originalDescViewId, dayCell.textColor);
			} else {
				if (isHoliday) {
					setTextColor(remoteViews, originalDescViewId, Color.WHITE);
				} else {
					setTextColor(remoteViews, originalDescViewId, greenColor);
				}
			}
		} else if (dayCell.weekDay == Calendar.SUNDAY || dayCell.weekDay == Calendar.SATURDAY) {
			setTextColor(remoteViews, originalDescViewId, dayCell.textColor);
		} else {
			if (!isImportantDay) {
				if (dayCell.inCurrentMonth) {
					setTextColor(remoteViews, originalDescViewId, greyColor);
				} else {
					setTextColor(remoteViews, originalDescViewId, lightGreyColor);
				}
			} else {
				if (dayCell.inCurrentMonth) {
					setTextColor(remoteViews, originalDescViewId, primaryTextColor);
				} else {
					setTextColor(remoteViews, originalDescViewId, mutedColor);
				}
			}
		}
	}

}
