/*
 * Renders a two-week calendar home-screen widget: it works out which fourteen days to show,
 * attaches calendar events to those days, and pushes one RemoteViews tree to every Week2Widget
 * instance. update is the entry point; it runs init (resources, today's date, lunar year data,
 * colors, power manager, dimensions) and then, only while the screen is on and at least one widget
 * exists, calls loadAndUpdate. loadAndUpdate builds the day cells, derives the query range from
 * them, loads events, and redraws only when the refresh key or the event list changed. Much of the
 * state is static and shared across renderer instances: the selected date, weekOffset, the
 * previous event list and the refresh flags.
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

import com.google.code.yadview.CalendarNow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

/**
 * One instance serves one update pass; fields filled by buildDayCells and assignEvents are read
 * later by drawWidget within the same pass.
 */
public class Week2WidgetRenderer
{
  /**
   * gridHeight, rowHeight and margin are filled by initDimensions; margin is passed on to the
   * event icon drawing.
   */
  public int gridHeight = 0;
  public int rowHeight = 0;
  public int margin = 0;
  /**
   * Today's date as written by initToday, with selectedMonth 1-based; every date computed here
   * starts from it and adds weekOffset weeks.
   */
  public static int selectedDay, selectedMonth, selectedYear;
  /**
   * Fourteen cells in display order, index 0 being the top-left cell; these indexes are the values
   * stored in dateIndexMap.
   */
  public ArrayList<DayCell> dayCells;
  public ArrayList<CalendarEvent> events;
  public Context context;

  public Calendar calendar = Calendar.getInstance();

  public static AppWidgetManager appWidgetManager;

  /**
   * Event list from the previous redraw; needsRedraw compares it with the fresh query result
   * before loadAndUpdate overwrites it.
   */
  public static ArrayList<CalendarEvent> allEvents;
  
  /**
   * Maps CalendarUtils.dateKey(day, 1-based month, year) to the index of that day's cell in
   * dayCells; rebuilt by buildDayCells and read by assignEvents.
   */
  public Hashtable<String, Integer> dateIndexMap = new Hashtable<String, Integer>();
  
  /**
   * Number of whole weeks the view is shifted from today; a negative value moves back, e.g. -2
   * shifts the shown days 14 days earlier.
   */
  public static int weekOffset = 0;

  /**
   * Checked by needsRedraw and set back to false at the end of every loadAndUpdate, so it forces
   * one redraw only.
   */
  public static boolean forceRefresh = false;   // force refresh
  /**
   * Key from CalendarUtils.getLunarKey taken at the last redraw; a different key on a later pass
   * forces a redraw even when the events are unchanged.
   */
  public static String lastRefreshKey = "";

  //colors
  public static int sundayColor, saturdayColor, blackColor, otherMonthColor, greyColor, lightGreyColor, secondaryColor, grayColor;
  public static int sundayBgColor, saturdayBgColor, defaultBgColor, todayBgColor, highlightColor, greenColor;
  public static int defaultTextColor;

  /**
   * Id passed with each EventLoader.queryEventsCachedByRange call.
   */
  public int randomId = new Random().nextInt(999999);

  public PowerManager powerManager;

  /**
   * Copied from update's argument; when true, needsRedraw returns true at once.
   */
  public boolean forceUpdate = false;

  /**
   * View id to the last non-empty text set through setText during the current drawWidget pass;
   * hideDuplicateDescs reads it to compare slots.
   */
  public Hashtable<Integer, String> viewTexts = new Hashtable<Integer, String>();

  // Calendar query range
  public Calendar rangeStart, rangeEnd;

  // first and last day shown
  public Calendar weekStartCalendar, weekEndCalendar;

  public static final int rootLayoutId = 0;
  public static final int headerRowId = 1;
  public static final int contentRowId = 2;
  public static final int footerRowId = 3;
  public static final int spacerRowId = 4;

  /**
   * Caps scale at 1.2 with no lower bound, so 0.5 passes through unchanged while 1.5 becomes 1.2.
   */
  public static double clampScale(double scale) {
    return scale > 1.2 ? 1.2 : scale;
  }

  /**
   * Converts the view's current size to sp, multiplies, truncates to int and floors at 10; e.g. 14
   * sp with scale 1.5 is clamped to 1.2, giving 16.8 and then 16. A scale of exactly 1 returns
   * without touching the view.
   */
  public static void scaleTextSize(Context context, TextView tv, double scale) {
    if (scale == 1)
      return;
    scale = clampScale(scale);
    int size = (int) (CalendarUtils.pxToSp(context, tv.getTextSize()) * scale);
    tv.setTextSize(size < 10 ? 10 : size);
  }
  
  /**
   * Both arguments are required; if either is null nothing is drawn. The context is stored before
   * init because init and its helpers read this.context.
   */
  public void update(AppWidgetManager appWidgetManager, Context context, boolean forceUpdate)
  {
    if (context == null || appWidgetManager == null)
      return;

    this.context = context;
    Week2WidgetRenderer.appWidgetManager = appWidgetManager;

    int[] myWidget = null;
    // init must run before the screen check because it is what fills powerManager on first use.
    init();

    this.forceUpdate = forceUpdate;

    // Only Week2Widget instances are counted; when there are none, no events are loaded.
    myWidget = appWidgetManager.getAppWidgetIds(new ComponentName(this.context, Week2Widget.class));

    if (myWidget != null && this.context != null && powerManager.isScreenOn() == true)
    {
      if (myWidget.length > 0)
      {
        loadAndUpdate(this.context, appWidgetManager);
      }
    }
  }
  
  /**
   * Order matters: initToday sets the selected date that prepareLunarYear reads, and initColors
   * must precede any drawing. viewTexts is reset for the new pass.
   */
  public final void init()
  {
    CalendarService.initResources(context);

    this.viewTexts = new Hashtable<Integer, String>();

    initToday();             // init calendar
    prepareLunarYear();

    initColors(this.context);

    
    if (this.powerManager == null)
      powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);

    initDimensions();
  }

  /**
   * Loads lunar data for the year of the shown week rather than today's: the selected date is
   * shifted by weekOffset * 7 days, so with weekOffset 1 a date in the last days of a year falls
   * into the next year, and that year is loaded. Nothing happens unless the lunar calendar, a
   * Japanese option or local holidays is on, and loading is skipped when LunarDate.cachedYear
   * already matches.
   */
  public final void prepareLunarYear()
  {
    int jpnInfo = 0;
    // jpnInfo is 1 only for the Japanese language with at least one of its two options on.
    if (Settings.isJapanese && (Settings.sixYuk || Settings.japTermFest) == true)
      jpnInfo = 1;

    if (Settings.lunarCal || jpnInfo == 1 || Settings.useLocalHolidays)
    {
      Calendar sysCal = Calendar.getInstance();
      sysCal.set(Calendar.DAY_OF_MONTH, selectedDay);
      sysCal.set(Calendar.MONTH, selectedMonth - 1);
      sysCal.set(Calendar.YEAR, selectedYear);
      sysCal.set(Calendar.HOUR_OF_DAY, 0);
      sysCal.set(Calendar.MINUTE, 0);
      sysCal.set(Calendar.SECOND, 0);

      // shift several weeks
      sysCal.add(Calendar.DAY_OF_MONTH, (weekOffset * 7));
      
      int y = sysCal.get(Calendar.YEAR);

      if (y != LunarDate.cachedYear)
      {
        LunarDate.loadYear(y);
      }
    }
  }

  /**
   * Recomputes all shared static colors from preferences on every pass; background colors get
   * alpha 200 so that whatever lies behind the widget shows through.
   */
  public final void initColors(Context context)
  {
    sundayColor = ColorUtil.getRedFromPrefs();
    saturdayColor = ColorUtil.getPrimaryColorFromPrefs();
    blackColor = Color.BLACK;
    otherMonthColor = ColorUtil.getTransparentRed();
    greyColor = ColorUtil.withAlpha(Color.parseColor("#bdbdbd"), 200);
    lightGreyColor = Color.LTGRAY;
    secondaryColor = ColorUtil.getGreenFromPrefs();
    grayColor = Color.GRAY;

    sundayBgColor = ColorUtil.withAlpha(ColorUtil.getSecondaryAccentColor(), 200);
    saturdayBgColor = ColorUtil.withAlpha(ColorUtil.getPrimaryAccentColor(), 200);
    defaultBgColor = ColorUtil.withAlpha(ColorUtil.getQuaternaryAccentColor(), 200);
    todayBgColor = ColorUtil.withAlpha(ColorUtil.getTertiaryAccentColor(), 200);
    highlightColor = Color.parseColor("#FFF3E0");
    greenColor = Color.parseColor("#439C08");

    defaultTextColor = Color.BLACK;
  }

  /**
   * Sets the static selected date to the current day with a 1-based month; weekOffset is applied
   * later by each user of the date, not here.
   */
  public final void initToday()
  {
    Calendar cal = CalendarNow.with(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE,
            0);
    cal.set(Calendar.SECOND, 0);

    selectedDay = cal.get(Calendar.DATE);
    selectedMonth = cal.get(Calendar.MONTH) + 1;
    selectedYear = cal.get(Calendar.YEAR);
  }

  /**
   * Events are queried on every pass, but the widget is redrawn only when the refresh key changed
   * or needsRedraw reports a difference; forceRefresh is cleared either way.
   */
  public final void loadAndUpdate(Context context, AppWidgetManager appWidgetManager)
  {
    dayCells = buildDayCells(context, selectedDay, selectedMonth, selectedYear);

    String newRefreshKey = CalendarUtils.getLunarKey(Calendar.getInstance());

    // updateRange reads dayCells, so it must follow buildDayCells.
    updateRange();

    EventLoader.refreshCalendarCache(this.context, false);

    events = EventLoader.queryEventsCachedByRange(this.context.getContentResolver(), this.context, randomId, rangeStart, rangeEnd);

    // needsRedraw must be evaluated before allEvents is replaced, because it compares the old list
    // with the new one.
    if (!newRefreshKey.equals(Week2WidgetRenderer.lastRefreshKey) || needsRedraw())
    {
      Week2WidgetRenderer.lastRefreshKey = newRefreshKey;

      allEvents = events;

      assignEvents(allEvents);

      drawWidget(context, appWidgetManager);
    }

    Week2WidgetRenderer.forceRefresh = false;
  }

  /**
   * Catches and logs any exception from setting the color, unlike setBackgroundColor below which
   * lets it propagate.
   */
  public void setBackgroundColorSafe(RemoteViews rv, int viewId, int color)
  {
    try
    {
      rv.setInt(viewId, "setBackgroundColor", color);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void setTextColor(RemoteViews rv, int viewId, int color)
  {
    rv.setTextColor(viewId, color);
  }

  /**
   * Empty or null text is still sent to the view, but it is neither recorded nor made visible, so
   * a view hidden earlier stays hidden and its earlier viewTexts entry remains.
   */
  public void setText(RemoteViews rv, int viewId, String text)
  {
    rv.setTextViewText(viewId, text);

    if (text != null && !text.equals(""))
      this.viewTexts.put(viewId, text);

    if (text != null && !text.equals(""))
      rv.setViewVisibility(viewId, View.VISIBLE);
  }

  /**
   * weekDrawIndex is Calendar.SUNDAY (1) or Calendar.MONDAY (2) as returned by getWeekStartDay;
   * any other value leaves the headers untouched. In both layouts the Sunday column gets
   * sundayColor and the Saturday column saturdayColor.
   */
  public final void setWeekdayHeaders(Context c, int weekDrawIndex, RemoteViews rv)
  {
    if (weekDrawIndex == 1)
    {
      // English uses fixed single letters; Chinese uses string resources; other languages format
      // weekday names with CalendarService.weekdayFormat.
      if (Settings.isEnglish)
      {
        setText(rv, R.id.txtDW1, "S");
        setText(rv, R.id.txtDW2, "M");
        setText(rv, R.id.txtDW3, "T");
        setText(rv, R.id.txtDW4, "W");
        setText(rv, R.id.txtDW5, "T");
        setText(rv, R.id.txtDW6, "F");
        setText(rv, R.id.txtDW7, "S");
      }
      else if (Settings.isChinese)
      {
        setText(rv, R.id.txtDW1, c.getString(R.string.sun));
        setText(rv, R.id.txtDW2, c.getString(R.string.mon));
        setText(rv, R.id.txtDW3, c.getString(R.string.tue));
        setText(rv, R.id.txtDW4, c.getString(R.string.wed));
        setText(rv, R.id.txtDW5, c.getString(R.string.thu));
        setText(rv, R.id.txtDW6, c.getString(R.string.fri));
        setText(rv, R.id.txtDW7, c.getString(R.string.sat));
      }
      else
      {
        // cal is moved to Sunday and then stepped through the weekdays; d7 is formatted after the
        // last call has left cal on Saturday (Calendar.SUNDAY + 6).
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

        String d1 = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, Calendar.SUNDAY + 1);
        String d2 = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, Calendar.SUNDAY + 2);
        String d3 = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, Calendar.SUNDAY + 3);
        String d4 = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, Calendar.SUNDAY + 4);
        String d5 = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, Calendar.SUNDAY + 5);
        String d6 = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, Calendar.SUNDAY + 6);
        String d7 = CalendarService.weekdayFormat.format(cal.getTime());

        // weekStartIndex 0 lists d1 to d7 in order; any other value rotates the list by one so d1
        // lands in the last column.
        if (Settings.weekStartIndex == 0)
        {
          setText(rv, R.id.txtDW1, d1);
          setText(rv, R.id.txtDW2, d2);
          setText(rv, R.id.txtDW3, d3);
          setText(rv, R.id.txtDW4, d4);
          setText(rv, R.id.txtDW5, d5);
          setText(rv, R.id.txtDW6, d6);
          setText(rv, R.id.txtDW7, d7);
        }
        else
        {
          setText(rv, R.id.txtDW1, d2);
          setText(rv, R.id.txtDW2, d3);
          setText(rv, R.id.txtDW3, d4);
          setText(rv, R.id.txtDW4, d5);
          setText(rv, R.id.txtDW5, d6);
          setText(rv, R.id.txtDW6, d7);
          setText(rv, R.id.txtDW7, d1);
        }
      }

      setTextColor(rv, R.id.txtDW1, sundayColor);
      setTextColor(rv, R.id.txtDW2, blackColor);
      setTextColor(rv, R.id.txtDW3, blackColor);
      setTextColor(rv, R.id.txtDW4, blackColor);
      setTextColor(rv, R.id.txtDW5, blackColor);
      setTextColor(rv, R.id.txtDW6, blackColor);
      setTextColor(rv, R.id.txtDW7, saturdayColor);
    }
    else if (weekDrawIndex == 2)
    {
      // Monday-first row, so Saturday and Sunday are the last two columns and get the weekend
      // colors at the end.
      if (Settings.isEnglish)
      {
        setText(rv, R.id.txtDW1, "M");
        setText(rv, R.id.txtDW2, "T");
        setText(rv, R.id.txtDW3, "W");
        setText(rv, R.id.txtDW4, "T");
        setText(rv, R.id.txtDW5, "F");
        setText(rv, R.id.txtDW6, "S");
        setText(rv, R.id.txtDW7, "S");
      }
      else if (Settings.isChinese)
      {
        setText(rv, R.id.txtDW1, c.getString(R.string.mon));
        setText(rv, R.id.txtDW2, c.getString(R.string.tue));
        setText(rv, R.id.txtDW3, c.getString(R.string.wed));
        setText(rv, R.id.txtDW4, c.getString(R.string.thu));
        setText(rv, R.id.txtDW5, c.getString(R.string.fri));
        setText(rv, R.id.txtDW6, c.getString(R.string.sat));
        setText(rv, R.id.txtDW7, c.getString(R.string.sun));
      }
      else
      {
        // Same formatting as the Sunday-first branch; the rotation below again depends on
        // Settings.weekStartIndex.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

        String d1 = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, Calendar.SUNDAY + 1);
        String d2 = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, Calendar.SUNDAY + 2);
        String d3 = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, Calendar.SUNDAY + 3);
        String d4 = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, Calendar.SUNDAY + 4);
        String d5 = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, Calendar.SUNDAY + 5);
        String d6 = CalendarUtils.formatAndSet(cal, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, Calendar.SUNDAY + 6);
        String d7 = CalendarService.weekdayFormat.format(cal.getTime());

        if (Settings.weekStartIndex == 0)
        {
          setText(rv, R.id.txtDW1, d1);
          setText(rv, R.id.txtDW2, d2);
          setText(rv, R.id.txtDW3, d3);
          setText(rv, R.id.txtDW4, d4);
          setText(rv, R.id.txtDW5, d5);
          setText(rv, R.id.txtDW6, d6);
          setText(rv, R.id.txtDW7, d7);
        }
        else
        {
          setText(rv, R.id.txtDW1, d2);
          setText(rv, R.id.txtDW2, d3);
          setText(rv, R.id.txtDW3, d4);
          setText(rv, R.id.txtDW4, d5);
          setText(rv, R.id.txtDW5, d6);
          setText(rv, R.id.txtDW6, d7);
          setText(rv, R.id.txtDW7, d1);
        }
      }

      setTextColor(rv, R.id.txtDW1, Color.BLACK);
      setTextColor(rv, R.id.txtDW2, Color.BLACK);
      setTextColor(rv, R.id.txtDW3, Color.BLACK);
      setTextColor(rv, R.id.txtDW4, Color.BLACK);
      setTextColor(rv, R.id.txtDW5, Color.BLACK);
      setTextColor(rv, R.id.txtDW6, saturdayColor);
      setTextColor(rv, R.id.txtDW7, sundayColor);
    }
  }

  public final void setBlankImage(RemoteViews rv, int viewId)
  {
    rv.setImageViewResource(viewId, R.drawable.ic_blank);
  }

  public void setImageBitmap(RemoteViews rv, int viewId, Bitmap bitmap)
  {
    rv.setImageViewBitmap(viewId, bitmap);
  }

  public final void setMaxLines(RemoteViews views, int viewId, int maxLines)
  {
    views.setInt(viewId, "setMaxLines", maxLines);
  }

  /**
   * Returns true when forced, on the first pass (allEvents null), when the list lengths differ, or
   * when any pair at the same position differs in title, color, modification or stamp time, start
   * time or description. Comparison is by position, so a reordered query result also counts as a
   * change. Any exception during the comparison yields true as well.
   */
  public final boolean needsRedraw()
  {
    try
    {
      if (forceUpdate)
        return true;

      if (Week2WidgetRenderer.forceRefresh)
        return true;

      if (allEvents != null)
      {
        if (allEvents.size() != events.size())
          return true;
        else
        {
          for (int i = 0; i != allEvents.size(); i++)
          {
            CalendarEvent e1 = allEvents.get(i);
            CalendarEvent e2 = events.get(i);

            if (!e1.rawTitle.equals(e2.rawTitle) || e1.getColor() != e2.getColor())
            {
              return true;
            }

            if (e1.lastModifiedMillis != e2.lastModifiedMillis
                    || e1.dtStampMillis != e2.dtStampMillis
                    || e1.startMillis != e2.startMillis
                    || e1.description != e2.description)
            {
              return true;
            }
          }
        }

        return false;
      }

      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return true;
  }

  public final void setBackgroundColor(RemoteViews views, int viewId, int color)
  {
    views.setInt(viewId, "setBackgroundColor", color);
  }

  public final void setSize(RemoteViews views, int viewId, int width, int height)
  {
    views.setInt(viewId, "setWidth", width);
    views.setInt(viewId, "setHeight", height);
  }

  /**
   * Header text is the month name of the shifted date followed either by the week number, as in
   * "<month> <week label> 12", or by the offset when not on the current week: weekOffset 2 gives "
   * (+2<unit>)" and -1 gives " (-1<unit>)", the minus coming from the number itself.
   */
  public final void updateHeader(Context context, RemoteViews views)
  {
    int weekDrawIndex = getWeekStartDay();

    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.DAY_OF_MONTH, selectedDay);
    cal.set(Calendar.MONTH, selectedMonth - 1);
    cal.set(Calendar.YEAR, selectedYear);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);

    // shift several weeks
    cal.add(Calendar.DAY_OF_MONTH, (weekOffset * 7));

    // Week number of the shifted date; Chinese replaces the "week N" text with its own formatted
    // string.
    int weekOfYear = CalendarUtils.getWeekOfYear(cal);
    String weekOfText = this.context.getString(R.string.week) + " "
            + String.valueOf(weekOfYear);

    if (Settings.isChinese)
      weekOfText = this.context.getString(R.string.no_x_week, String.valueOf(weekOfYear));

    String d1 = "";

    // Chinese and Japanese share one month format, Korean has its own, all other languages use
    // monthFormat.
    if (Settings.isChinese || Settings.isJapanese)
      d1 = CalendarService.chineseMonthFormat.format(cal.getTime());
    else if (Settings.isKorean)
      d1 = CalendarService.koreanMonthFormat.format(cal.getTime());
    else
      d1 = CalendarService.monthFormat.format(cal.getTime());

    String dateStr = "";

    if (Settings.isChinese || Settings.isJapanese)
    {
      if (weekOffset > 0)
      {
        dateStr = d1 + " (+" + weekOffset + this.context.getString(R.string.week_unit_short) + ")";
      }
      else if (weekOffset < 0)
      {
        dateStr = d1 + " (" + weekOffset + this.context.getString(R.string.week_unit_short) + ")";
      }
      else
      {
        dateStr = d1 + " " + weekOfText;
      }
    }
    else
    {
      if (weekOffset > 0)
      {
        dateStr = d1 + " (+" + weekOffset + this.context.getString(R.string.week_unit_short) + ")";
      }
      else if (weekOffset < 0)
      {
        dateStr = d1 + " (" + weekOffset + this.context.getString(R.string.week_unit_short) + ")";
      }
      else
      {
        dateStr = d1 + " " + weekOfText;
      }
    }

    // setText also records the header in viewTexts and makes it visible.
    setText(views, R.id.tvMonth, dateStr);

    // Weekday names first, then text sizes for the month title and all seven weekday labels.
    setWeekdayHeaders(context, weekDrawIndex, views);

    MonthWidgetUpdater.applyHeaderTextSize(views, R.id.tvMonth);

    MonthWidgetUpdater.applyDayTextSize(views, R.id.txtDW1, this.context, false);
    MonthWidgetUpdater.applyDayTextSize(views, R.id.txtDW2, this.context, false);
    MonthWidgetUpdater.applyDayTextSize(views, R.id.txtDW3, this.context, false);
    MonthWidgetUpdater.applyDayTextSize(views, R.id.txtDW4, this.context, false);
    MonthWidgetUpdater.applyDayTextSize(views, R.id.txtDW5, this.context, false);
    MonthWidgetUpdater.applyDayTextSize(views, R.id.txtDW6, this.context, false);
    MonthWidgetUpdater.applyDayTextSize(views, R.id.txtDW7, this.context, false);
  }

  /**
   * With the bar off, the splitter is hidden through hideView and the weekday row set to GONE, so
   * both take no space.
   */
  public final void updateWeekdayVisibility(Context context, RemoteViews rv)
  {
    if (Settings.showWeekdayBar)
    {
      rv.setViewVisibility(R.id.topToWeekSpliter, View.VISIBLE);
      rv.setViewVisibility(R.id.weekdayLayout, View.VISIBLE);
      return;
    }

    hideView(rv, R.id.topToWeekSpliter);
    rv.setViewVisibility(R.id.weekdayLayout, View.GONE);
  }

  /**
   * Looks up cell view ids by resource name, e.g. row 2 column 3 gives "tvDayRow2Col3";
   * getIdentifier returns 0 when no such id exists. The sibling methods follow the same pattern
   * with other prefixes.
   */
  public final int getDayViewId(Context context, int row, int col)
  {
    int days = context.getResources().getIdentifier(
            "tvDayRow" + row + "Col" + col, "id", context.getPackageName());
    return days;
  }

  public final int getDesc1ViewId(Context context, int row, int col)
  {
    int desc1 = context.getResources().getIdentifier(
            "tvDesc1Row" + row + "Col" + col, "id", context.getPackageName());
    return desc1;
  }

  public final int getDesc2ViewId(Context context, int row, int col)
  {
    int desc2 = context.getResources().getIdentifier(
            "tvDesc2Row" + row + "Col" + col, "id", context.getPackageName());
    return desc2;
  }

  public final int getDesc3ViewId(Context context, int row, int col)
  {
    int desc3 = context.getResources().getIdentifier(
            "tvDesc3Row" + row + "Col" + col, "id", context.getPackageName());
    return desc3;
  }

  public final int getImageViewId(Context context, int row, int col)
  {
    int imageId = context.getResources().getIdentifier(
            "imageRow" + row + "Col" + col, "id", context.getPackageName());
    return imageId;
  }

  public final int getCellLayoutId(Context context, int row, int col)
  {
    int rlId = context.getResources().getIdentifier("rlRow" + row + "Col" + col,
            "id", context.getPackageName());
    return rlId;
  }

  public final void hideView(RemoteViews rv, int iId)
  {
    rv.setViewVisibility(iId, View.GONE);
  }

  public final void makeInvisible(RemoteViews rv, int iId)
  {
    rv.setViewVisibility(iId, View.INVISIBLE);
  }

  public final void showView(RemoteViews rv, int iId)
  {
    rv.setViewVisibility(iId, View.VISIBLE);
  }

  /**
   * Draws every cell into a freshly inflated RemoteViews: the day number, up to three description
   * slots for event titles or the day label, an optional event icon, and the cell background. Then
   * it wires the click targets and sends the tree to the widget manager.
   */
  public final void drawWidget(Context context, AppWidgetManager appWidgetManager)
  {
    this.viewTexts = new Hashtable<Integer, String>();

    RemoteViews rv;
    // dayBoxStyleIndex 0 picks week2_widget, anything else week2_widget_up; both layouts must
    // define every id looked up below.
    if (Settings.dayBoxStyleIndex == 0)
    {
      rv = new RemoteViews(context.getPackageName(), R.layout.week2_widget);
    }
    else
    {
      rv = new RemoteViews(context.getPackageName(), R.layout.week2_widget_up);
    }

    updateHeader(context, rv);

    updateWeekdayVisibility(context, rv);

    boolean blockStyle = isBlockStyle();

    // week and day are 1-based grid coordinates; day returns to 1 on the next week after 7, so
    // cell index 8 maps to row 2, column 2.
    int week = 1;
    int day = 0;

    for (int i = 0; i != this.dayCells.size(); i++)
    {
      day += 1;

      DayCell cell = this.dayCells.get(i);

      final int dayId = getDayViewId(context, week, day);
      final int desc1 = getDesc1ViewId(context, week, day);
      final int desc2 = getDesc2ViewId(context, week, day);
      final int desc3 = getDesc3ViewId(context, week, day);
      final int imageId = getImageViewId(context, week, day);
      final int rlId = getCellLayoutId(context, week, day);

      MonthWidgetUpdater.applyDayTextSize(rv, desc1, this.context, true);
      MonthWidgetUpdater.applyDayTextSize(rv, desc2, this.context, true);
      MonthWidgetUpdater.applyDayTextSize(rv, desc3, this.context, true);

      String newName = String.valueOf(cell.label);

      // importantDay is taken from the cell only when the 1st/15th highlight option is on, and
      // decides the label color in applyDayLabel.
      boolean importantDay = false;

      if (Settings.highlight1To15)
      {
        importantDay = cell.highlightLunar;
      }

      // Clears the three description slots and their backgrounds, then puts the day label into
      // desc1 as the default content.
      setText(rv, desc1, "");
      setText(rv, desc2, "");
      setText(rv, desc3, "");
      setBackgroundColorSafe(rv, desc1, 0);
      setBackgroundColorSafe(rv, desc2, 0);
      setBackgroundColorSafe(rv, desc3, 0);

      setText(rv, desc1, cell.label);
      setText(rv, dayId, String.valueOf(cell.day));
      MonthWidgetUpdater.applyDayNumberStyle(rv, dayId, cell.day);

      setTextColor(rv, dayId, cell.color);

      String afterEvent;

      int dcolor;

      boolean whiteText;
      int colorId;

      if (cell.events != null && cell.events.size() > 0)
      {
        ArrayList<EventColorEntry> eventColors = new ArrayList<EventColorEntry>();

        if (cell.events != null)
          Collections.sort(cell.events, EventUtils.eventComparator);

        // minLines, from EventUtils.getFreeLineCount, decides below where the day label goes and
        // how many lines each slot gets; it drops to 0 when an event's text equals the day
        // description or the event is a holiday.
        int minLines = EventUtils.getFreeLineCount(cell, false);

        String adesc = EventUtils.getDayDescription(cell);

        afterEvent = "";
        int eventCount = 0;
        whiteText = false;

        // Events 1 to 3 go into desc1 to desc3; a fourth still counts toward eventCount and icons.
        // In the branches that show a title, the loop breaks once eventCount passes 4.
        for (int j = 0; j != cell.events.size(); j++)
        {
          CalendarEvent event = cell.events.get(j);

          calendar.setTimeInMillis(event.startMillis);

          int d = calendar.get(Calendar.DAY_OF_MONTH);
          int m = calendar.get(Calendar.MONTH);
          int y = calendar.get(Calendar.YEAR);

          eventCount++;

          boolean drawGrey;

          // An event starting on this cell's own date always shows its title.
          if (d == cell.day && m + 1 == cell.month && y == cell.year)
          {
            afterEvent = event.getTitle().trim();
            afterEvent = CalendarUtils.localizeText(this.context, afterEvent).trim();

            if (eventCount > 4)
              break;

            drawGrey = false;
          }
          else if (blockStyle && EventUtils.isCompactLayout())
          {
            if (i == 0)
            {
              afterEvent = event.getTitle().trim();
              afterEvent = CalendarUtils.localizeText(this.context, afterEvent).trim();
              drawGrey = false;
            }
            else if (eventCount == 1)
            {
              // continuing event: show the day's own label instead
              afterEvent = cell.label;
              whiteText = cell.specialLabel;
              drawGrey = true;
            }
            else
            {
              afterEvent = "";
              drawGrey = false;
            }
          }
          else
          {
            // Other events that started elsewhere: non-block style shows every title, block style
            // only on the first cell.
            if (!blockStyle)
            {
              afterEvent = event.getTitle().trim();
              afterEvent = CalendarUtils.localizeText(this.context, afterEvent).trim();

              if (eventCount > 4)
                break;
            }
            else if (i == 0)
            {
              afterEvent = event.getTitle().trim();
              afterEvent = CalendarUtils.localizeText(this.context, afterEvent).trim();
            }
            else
            {
              afterEvent = "";
            }

            drawGrey = false;
          }

          // Color priority: completed events are grey, then important ones red, else the event's
          // own color.
          int useColor;

          // handle event status
          if (event.isCompleted())
          {
            useColor = grayColor;
          }
          else if (event.isImportant())
          {
            useColor = Color.RED;
          }
          else
          {
            useColor = event.getColor();
          }

          // Holiday here means all-day or importance 1; in block style these get white text on
          // bgColor, the text color at alpha 200.
          boolean isHoliday = event.allDay == 1L
                  || event.importance == 1;

          int bgColor = ColorUtil.getColorWithAlpha(useColor, 200);

          if (blockStyle)
          {
            if (isHoliday)
              useColor = Color.WHITE;

            if (drawGrey)
            {
              if (cell.specialLabel)
              {
                useColor = Color.WHITE;
              }
              else
              {
                useColor = greyColor;
              }
            }
          }

          // eventCount picks the slot; the background is set only for holiday events in block
          // style.
          if (eventCount == 1)
          {
            setText(rv, desc1, afterEvent);
            setTextColor(rv, desc1, useColor);
            rv.setViewVisibility(desc1, View.VISIBLE);

            if (isHoliday && blockStyle)
            {
              setBackgroundColorSafe(rv, desc1, bgColor);
            }
          }
          else if (eventCount == 2)
          {
            setText(rv, desc2, afterEvent);
            setTextColor(rv, desc2, useColor);
            rv.setViewVisibility(desc2, View.VISIBLE);

            if (isHoliday && blockStyle)
            {
              setBackgroundColorSafe(rv, desc2, bgColor);
            }
          }
          else if (eventCount == 3)
          {
            setText(rv, desc3, afterEvent);
            setTextColor(rv, desc3, useColor);
            rv.setViewVisibility(desc3, View.VISIBLE);

            if (isHoliday && blockStyle)
            {
              setBackgroundColorSafe(rv, desc3, bgColor);
            }
          }

          // A non-empty text equal to the day description, or any holiday event, leaves no room
          // for the day label.
          if (afterEvent.equals("") == false)
          {
            if (afterEvent.equals(adesc) || event.isHoliday())
            {
              minLines = 0;
            }
          }

          // Index -1 means no icon; other events are collected with their color for the cell icon.
          int iconIndex = event.getIndex();

          if (iconIndex != -1)
          {
            EventColorEntry entry = new EventColorEntry();
            entry.iconIndex = iconIndex;
            entry.color = event.getColor();
            eventColors.add(entry);
          }
        }

        // With free lines, the day label goes into the slot after the events (desc2 after one
        // event, desc3 after two). Line limits follow minLines: 3 or more gives one line per slot,
        // 2 gives two lines each, 1 gives desc1 three lines, desc2 two and desc3 one.
        if (minLines > 0)
        {
          if (eventCount == 1)
          {
            applyDayLabel(rv, whiteText, cell, desc2, newName, importantDay);
          }
          else if (eventCount == 2)
          {
            applyDayLabel(rv, whiteText, cell, desc3, newName, importantDay);
          }

          if (minLines >= 3)
          {
            setMaxLines(rv, desc1, 1);
            setMaxLines(rv, desc2, 1);
            setMaxLines(rv, desc3, 1);
          }
          else if (minLines == 2)
          {
            setMaxLines(rv, desc1, 2);
            setMaxLines(rv, desc2, 2);
            setMaxLines(rv, desc3, 2);
          }
          else if (minLines == 1)
          {
            setMaxLines(rv, desc1, 3);
            setMaxLines(rv, desc2, 2);
            setMaxLines(rv, desc3, 1);
          }
        }
        else
        {
          // No free lines: two lines per slot when there are several events, or up to five lines
          // in desc1 for a single event.
          if (eventCount > 1)
          {
            setMaxLines(rv, desc1, 2);
            setMaxLines(rv, desc2, 2);
            setMaxLines(rv, desc3, 2);
          }
          else
          {
            setMaxLines(rv, desc1, 5);
          }
        }

        // The icon from the first collected entry is used when eventCount is at most 2, or when
        // eventCount plus minLines is at most 2, and at least one event had an icon index;
        // otherwise colorId is -1 and a blank image is set.
        if ((eventCount <= 2 || (eventCount > 2 && ((eventCount + minLines) <= 2))) && eventColors.size() > 0)
        {
          EventColorEntry entry = eventColors.get(0);
          dcolor = entry.color;
          colorId = entry.iconIndex;
        }
        else
        {
          colorId = -1;
          dcolor = 0;
        }

        // Runs after all slots are filled so it can compare their final recorded texts.
        hideDuplicateDescs(rv, desc1, desc2, desc3);
      }
      else
      {
        // hide desc2, desc3 anyway
        setText(rv, desc2, "");
        rv.setViewVisibility(desc2, View.GONE);

        setText(rv, desc3, "");
        rv.setViewVisibility(desc3, View.GONE);

        // Without events desc1 keeps the day label; afterEvent is empty, so applyDayLabel below
        // styles it.
        afterEvent = "";
        colorId = -1;
        dcolor = 0;
        whiteText = false;
      }

      if (colorId != -1)
        MonthWidgetUpdater.applyEventIcon(context, rv, imageId, colorId, dcolor, this.margin);
      else
        rv.setImageViewResource(imageId, R.drawable.ic_blank);

      // afterEvent holds the text of the last event processed, so when that event produced no
      // text, desc1 is overwritten with the day label even though other events were drawn.
      if ((afterEvent == null || afterEvent.equals("")))
      {
        applyDayLabel(rv, whiteText, cell, desc1, newName, importantDay);
      }

      // Holiday cells recolor all three slots, overriding the event colors set above.
      if (cell.holiday)
      {
        setTextColor(rv, desc1, sundayColor);
        setTextColor(rv, desc2, sundayColor);
        setTextColor(rv, desc3, sundayColor);
      }

      // reset background color
      if (cell.dayOfWeek == Calendar.SUNDAY)
      {
        rv.setInt(rlId, "setBackgroundColor", sundayBgColor);
      }
      else if (cell.dayOfWeek == Calendar.SATURDAY)
      {
        rv.setInt(rlId, "setBackgroundColor", saturdayBgColor);
      }
      else
      {
        rv.setInt(rlId, "setBackgroundColor", defaultBgColor);
      }

      // These checks override the weekday background in order: selected date (today, whatever
      // weekOffset is), working day, special day in a special mode, holiday; only the first match
      // applies.
      if (cell.month == selectedMonth && cell.year == selectedYear
              && cell.day == selectedDay)
      {
        rv.setInt(rlId, "setBackgroundColor", todayBgColor);
      }
      else if (cell.workingDay)
      {
        rv.setInt(rlId, "setBackgroundColor", defaultBgColor);
      }
      else if (cell.specialDay && Settings.isAnySpecialMode())
      {
        rv.setInt(rlId, "setBackgroundColor", highlightColor);
      }
      else if (cell.holiday)
      {
        rv.setInt(rlId, "setBackgroundColor", sundayBgColor);
      }

      if (day == 7)
      {
        week += 1;
        day = 0;
      }
    }

    // Tapping the holder area opens AgeActivity.
    Intent ag1 = new Intent(context, AgeActivity.class);
    PendingIntent pendingIntent1 = PendingIntentFactory.getImmutableActivity(context, 0, ag1, 0);

    rv.setOnClickPendingIntent(info.selmevia.calendar.R.id.holderLinearLayout, pendingIntent1);

    Intent intent5 = new Intent(context, Week2WidgetButtonReceiver.class);
    intent5.putExtra("prev", true);

    Intent intent1 = new Intent(context, Week2WidgetButtonReceiver.class);
    intent1.putExtra("next", true);

    Intent intent6 = new Intent(context, Week2WidgetButtonReceiver.class);
    intent6.putExtra("dummy", true);

    Intent intent3 = new Intent(context, Week2WidgetButtonReceiver.class);
    intent3.putExtra("reset", true);

    // The add button opens event creation at the moment of drawing, not at the shown week.
    Intent intent2 = new Intent(context, ShortcutAddEventActivity.class);
    intent2.putExtra("mode", "add_dayview");
    intent2.putExtra("allday", false);
    intent2.putExtra("startmillis", Calendar.getInstance().getTimeInMillis());
    intent2.putExtra("eventname", "");
    intent2.putExtra("iconNum", -1);
    intent2.putExtra("forcetime", false);
    intent2.putExtra("widget", true);

    rv.setOnClickPendingIntent(info.selmevia.calendar.R.id.btnAdd, PendingIntentFactory.getImmutableActivity(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT));

    // Each broadcast gets its own request code (1 to 4) because intents differing only in extras
    // count as equal when PendingIntents are matched; with a shared code, FLAG_UPDATE_CURRENT
    // would make all buttons carry the same extras.
    PendingIntent pendingIntent2 = PendingIntentFactory.getImmutableBroadcast(context, 1, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
    rv.setOnClickPendingIntent(info.selmevia.calendar.R.id.btnNext, pendingIntent2);

    PendingIntent pendingIntent5 = PendingIntentFactory.getImmutableBroadcast(context, 2, intent5, PendingIntent.FLAG_UPDATE_CURRENT);
    rv.setOnClickPendingIntent(info.selmevia.calendar.R.id.btnPrev, pendingIntent5);

    PendingIntent pendingIntent6 = PendingIntentFactory.getImmutableBroadcast(context, 3, intent6, PendingIntent.FLAG_UPDATE_CURRENT);
    rv.setOnClickPendingIntent(info.selmevia.calendar.R.id.topRelativeLayout, pendingIntent6);

    PendingIntent pendingIntent3 = PendingIntentFactory.getImmutableBroadcast(context, 4, intent3, PendingIntent.FLAG_UPDATE_CURRENT);
    // tvMonth and btnRefresh share the "reset" broadcast.
    rv.setOnClickPendingIntent(info.selmevia.calendar.R.id.tvMonth, pendingIntent3);

    rv.setOnClickPendingIntent(info.selmevia.calendar.R.id.btnRefresh,
            pendingIntent3);

    // Updating by ComponentName applies rv to every Week2Widget instance at once.
    ComponentName thisWidget = new ComponentName(this.context,
            Week2Widget.class);

    // Instruct the widget manager to update the widget
    appWidgetManager.updateAppWidget(thisWidget, rv);
  }
  
  /**
   * Writes the day label into viewId and picks its color. Nothing happens when views or cell is
   * null.
   */
  public final void applyDayLabel(RemoteViews views, boolean whiteText,
                        DayCell cell, int viewId, String newName, boolean highlight)
  {

    if (views == null || cell == null)
      return;

    // handle top name
    if (cell.label.equals("") == false)
    {
      // newName is String.valueOf(cell.label) from drawWidget; cell.label must be non-null here
      // since equals is called on it.
      setText(views, viewId, CalendarUtils.localizeText(this.context, newName));
    }
    else
    {
      setText(views, viewId, "");
    }

    // handle top color
    if (cell.specialLabel)
    {
      // For lunar or special labels, the weekend and other-month colors are kept; any other cell
      // color becomes white (on grey block bars) or green.
      int useColor = cell.color;

      if (useColor == sundayColor || useColor == Week2WidgetRenderer.saturdayColor
              || useColor == otherMonthColor)
      {
        setTextColor(views, viewId, useColor);
      }
      else
      {
        if (whiteText)
        {
          setTextColor(views, viewId, Color.WHITE);
        }
        else
        {
          setTextColor(views, viewId, greenColor);
        }
      }
    }
    else
    {
      // Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7, so weekend cells keep their cell color.
      // buildDayCells always passes active as true, so for its cells only sundayColor or greyColor
      // result here.
      if (cell.dayOfWeek == 1 || cell.dayOfWeek == 7)
      {
        setTextColor(views, viewId, cell.color);
      }
      else if (highlight)
      {
        if (cell.active)
        {
          setTextColor(views, viewId, sundayColor);
        }
        else
        {
          setTextColor(views, viewId, otherMonthColor);
        }
      }
      else
      {
        if (cell.active)
        {
          setTextColor(views, viewId, greyColor);
        }
        else
        {
          setTextColor(views, viewId, lightGreyColor);
        }
      }
    }
  }

  /**
   * Maps Settings.weekStartIndex 0 to Sunday and 1 to Monday; any other value falls back to
   * Sunday.
   */
  public static int getWeekStartDay() {
    int weekStartIndex = Settings.weekStartIndex;
    switch (weekStartIndex) {
      case 0:
        return Calendar.SUNDAY;
      case 1:
        return Calendar.MONDAY;
      default:
        return Calendar.SUNDAY;
    }
  }

  /**
   * Block style means dayDrawIndex 0; it changes how multi-day events and holiday backgrounds are
   * drawn.
   */
  public final boolean isBlockStyle()
  {
    return Settings.dayDrawIndex == 0;
  }

  /**
   * Builds 14 cells, two rows of seven starting on the configured first weekday of the week
   * containing the shifted selected date, and fills dateIndexMap and
   * weekStartCalendar/weekEndCalendar on the way.
   */
  public final ArrayList<DayCell> buildDayCells(Context context, int selectedDayOfMonth, int selectedMonth, int selectedYear)
  {
    this.dateIndexMap.clear();

    boolean isJapanese = Settings.isJapanese;

    int year = 0;

    int jpnInfo = 0;

    if (isJapanese && (Settings.sixYuk || Settings.japTermFest))
      jpnInfo = 1;

    int weekDrawIndex = getWeekStartDay();

    ArrayList<DayCell> userNames = new ArrayList<DayCell>();

    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.DAY_OF_MONTH, selectedDayOfMonth);
    cal.set(Calendar.MONTH, selectedMonth - 1);
    cal.set(Calendar.YEAR, selectedYear);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);

    // shift several weeks
    cal.add(Calendar.DAY_OF_MONTH, (weekOffset * 7));

    // cal1 keeps the shifted date so the week start can be checked against it.
    Calendar cal1 = (Calendar) cal.clone();

    // Setting DAY_OF_WEEK moves within the week defined by the locale's first day; e.g. with a
    // Sunday-first locale, Monday start and a shifted date on a Sunday, this lands on the
    // following Monday, which is after cal1, so the next step goes back 7 days.
    cal.set(Calendar.DAY_OF_WEEK, weekDrawIndex);    // first day of week

    // make sure it is the proper week
    if (cal.after(cal1))
    {
      cal.add(Calendar.DAY_OF_MONTH, -7);
    }

    int dw = cal.get(Calendar.DAY_OF_WEEK);

    Calendar beforeWeek = Calendar.getInstance();
    beforeWeek.setTime(cal.getTime());

    if (weekDrawIndex == Calendar.SUNDAY)
    {
      beforeWeek.add(Calendar.DAY_OF_MONTH, -dw + 1);

      if (beforeWeek.get(Calendar.MONTH) == cal.get(Calendar.MONTH))
      {
        beforeWeek.add(Calendar.DAY_OF_MONTH, -7);
      }
    }
    else if (weekDrawIndex == Calendar.MONDAY)
    {
      beforeWeek.add(Calendar.DAY_OF_MONTH, -dw + 2);

      if (beforeWeek.get(Calendar.MONTH) == cal.get(Calendar.MONTH))
      {
        beforeWeek.add(Calendar.DAY_OF_MONTH, -7);
      }
    }

    boolean boldFontHightlight = Settings.highlight1To15;

    int dayOfMonth = 0;
    int weekRow = 0;
    int day = 0;
    int month = 0;
    boolean firstDay = true;
    boolean highlightLunar = false;
    String lunarStr = "";

    // Runs 14 times; dayOfMonth here is the column 0 to 6, and at 7 it resets while weekRow moves
    // to the second row.
    for (int i = 1; i < 15; i++)
    {
      int y = cal.get(Calendar.YEAR);
      int m = cal.get(Calendar.MONTH);
      int d = cal.get(Calendar.DAY_OF_MONTH);
      int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

      if (dayOfMonth == 7)
      {
        weekRow++;
        dayOfMonth = 0;
      }

      if (weekRow >= 2)
      {
        break;
      }

      boolean showLunar = Settings.isChinese && Settings.lunarCal;

      boolean highlightEnabled = Settings.highlight1To15;

      boolean isFirstLunarDay;
      String roc;

      // Lunar or Japanese day info applies for Chinese with the lunar calendar or when jpnInfo is
      // set; otherwise local solar holidays, else no label.
      if ((Settings.isChinese && Settings.lunarCal) || jpnInfo != 0)
      {
        LabeledRecord ld = getLunarInfo(d, m, y);

        if (ld != null)
        {
          // highlightLunar keeps its value from the previous day when neither lunar nor Japanese
          // info applies, since only this branch assigns it.
          highlightLunar = highlightEnabled && CalendarUtils.isFirstOrFifteenth(ld);

          if (ld.holidayText == null)
            ld.holidayText = "";

          // Without a holiday the label is the day text, or the month text on lunar day 1, and
          // showLunar is false; with a holiday the label is the holiday text, plus the day text
          // when highlighted, or holiday and month combined on lunar day 1, and showLunar is true.
          if (ld.holidayText.equals(""))
          {
            lunarStr = ld.dayText;

            if (ld.lunarDay == 1)
            {
              lunarStr = ld.monthText;
            }

            showLunar = false;
          }
          else
          {
            lunarStr = ld.holidayText;

            if (highlightLunar)
            {
              lunarStr += " " + ld.dayText;
            }

            if (ld.lunarDay == 1)
              lunarStr = CalendarUtils.combineLabels(ld.holidayText, ld.monthText);

            showLunar = true;
          }

          roc = ld.dayText;

          if (roc == null)
            roc = "";

          isFirstLunarDay = ld.lunarDay == 1;
        }
        else
        {
          roc = "";
          isFirstLunarDay = false;
          highlightLunar = false;
        }
      }
      else if (Settings.useLocalHolidays)
      {
        // Solar holiday
        lunarStr = LunarDate.getSolarHoliday(y, m, d);
        roc = "";
        isFirstLunarDay = false;
      }
      else
      {
        lunarStr = "";
        roc = "";
        isFirstLunarDay = false;
      }

      // resolveDayLabel supplies the final label and the flags passed into the cell below.
      DatePickerOptions nldd = EventUtils.resolveDayLabel(lunarStr, d, m, y, roc, isFirstLunarDay);

      lunarStr = nldd.label;

      int digitColor;

      // Sunday-colored digits for the Sunday column (column 0 in Sunday-first weeks, 6 in
      // Monday-first) or when nldd.lunarEnabled; Saturday color for column 6 or 5 respectively;
      // nldd.notifyEnabled then forces black.
      if ((weekDrawIndex == Calendar.SUNDAY && dayOfMonth == 0)
              || (weekDrawIndex == Calendar.MONDAY && dayOfMonth == 6)
              || nldd.lunarEnabled)
      {
        digitColor = sundayColor;
      }
      else if ((weekDrawIndex == Calendar.SUNDAY && dayOfMonth == 6)
              || (weekDrawIndex == Calendar.MONDAY && dayOfMonth == 5))
      {
        digitColor = saturdayColor;
      }
      else
      {
        digitColor = defaultTextColor;
      }

      if (nldd.notifyEnabled)
      {
        ColorUtil.getBlackColor();
        digitColor = Color.BLACK;
      }

      // weekStartCalendar is the first cell's date; weekEndCalendar is set from the last one after
      // the loop.
      if (firstDay)
      {
        weekStartCalendar = CalendarUtils.toCalendar(d, m, y);
        firstDay = false;
      }

      // Argument mapping: active is always true, nldd.lunarEnabled becomes holiday,
      // nldd.notifyEnabled becomes workingDay and nldd.weekStartSunday becomes specialDay.
      addDayCell(userNames, d, dayOfWeek, m + 1, y, lunarStr, true, 0, digitColor,
              null, showLunar, nldd.lunarEnabled, nldd.notifyEnabled, highlightLunar, roc,
              nldd.weekStartSunday);

      // userNames.size() is 1 after the first add, so putDateIndex stores index 0 for it.
      putDateIndex(d, m + 1, y, userNames.size());

      cal.add(Calendar.DAY_OF_MONTH, 1);

      dayOfMonth += 1;

      day = d;
      year = y;
      month = m;
    }

    weekEndCalendar = CalendarUtils.getEndCalendar(day, month, year);

    return userNames;
  }

  /**
   * Creates one DayCell from the arguments and appends it; month is 1-based. showLunar is stored
   * as specialLabel and lunarDay as lunarDayName.
   */
  public static void addDayCell(ArrayList<DayCell> userNames, int daysCount, int dayOfWeek, int month, int year,
                        String special, boolean isT, int imageId, int color, Drawable drawable, boolean showLunar,
                        boolean isHoliday, boolean isWorkingDay, boolean highlightLunar, String lunarDay,
                        boolean isSpecialDay)
  {
    DayCell userName = new DayCell();
    userName.day = daysCount;
    userName.dayOfWeek = dayOfWeek;
    userName.month = month;
    userName.year = year;
    userName.imageId = imageId;
    userName.color = color;
    userName.active = isT;
    userName.label = special;
    userName.icon = drawable;
    userName.specialLabel = showLunar;
    userName.holiday = isHoliday;
    userName.specialDay = isSpecialDay;
    userName.workingDay = isWorkingDay;
    userName.highlightLunar = highlightLunar;

    userName.lunarDayName = lunarDay;

    userNames.add(userName);
  }

  /**
   * Stores count - 1, the index of the cell just appended; assignEvents must build its keys with
   * the same 1-based month for lookups to match.
   */
  public final void putDateIndex(int day, int month, int year, int count)
  {
    String key = CalendarUtils.dateKey(day, month, year);

    dateIndexMap.put(key, count - 1);
  }

  /**
   * rowHeight is a seventh of the configured portrait width in dp, e.g. 350 gives 50, and margin
   * is half of that converted to pixels.
   */
  public final void initDimensions()
  {
    gridHeight = Settings.portraitWidthDp;

    rowHeight = (int)(gridHeight / 7.0f);

    margin = (int) CalendarUtils.dpToPx(this.context, rowHeight * 0.5f);
  }

  /**
   * Query range runs from the first cell's date to the last cell's; only date fields are set, the
   * time of day stays as returned by getInstance.
   */
  public final void updateRange()
  {
    if (this.dayCells != null)
    {
      DayCell daycell = this.dayCells.get(0);
      int firstMonth = daycell.month;
      int firstDay = daycell.day;
      int firstYear = daycell.year;

      this.rangeStart = Calendar.getInstance();
      this.rangeStart.set(Calendar.DAY_OF_MONTH, firstDay);
      this.rangeStart.set(Calendar.MONTH, firstMonth - 1);
      this.rangeStart.set(Calendar.YEAR, firstYear);

      daycell = this.dayCells.get(this.dayCells.size() - 1);
      int lastMonth = daycell.month;
      int lastDay = daycell.day;
      int lastYear = daycell.year;

      this.rangeEnd = Calendar.getInstance();
      this.rangeEnd.set(Calendar.DAY_OF_MONTH, lastDay);
      this.rangeEnd.set(Calendar.MONTH, lastMonth - 1);
      this.rangeEnd.set(Calendar.YEAR, lastYear);
    }
  }

  /**
   * Attaches each event to the cell of its start date and to later shown days it spans; events
   * that start before the first shown day are matched by scanning every cell. Cells receive the
   * event and its color, and a cell is marked important when any event starting on it is
   * important.
   */
  public final void assignEvents(List<CalendarEvent> events)
  {
    Hashtable<String, Boolean> specialFlag = new Hashtable<String, Boolean>();

    String date = "";
    int columnIndex = 0;

    Calendar start = Calendar.getInstance();
    Calendar end = Calendar.getInstance();

    if (events != null)
    {
      for (int j = 0; j != events.size(); j++)
      {
        if (this.dateIndexMap == null)
          continue;

        CalendarEvent e = events.get(j);

        // short cut handling
        start.setTimeInMillis(e.startMillis);
        end.setTimeInMillis(e.endMillis);

        // All-day events carry their start and end day numbers in accountName and calendarName;
        // they are parsed as integers and the end is stretched to 23:59:59.
        if (e.allDay == 1L)
        {
          start = CalendarUtils.fromDayNumber(Integer.parseInt(e.accountName));
          end = CalendarUtils.fromDayNumber(Integer.parseInt(e.calendarName));

          end.set(Calendar.HOUR_OF_DAY, 23);
          end.set(Calendar.MINUTE, 59);
          end.set(Calendar.SECOND, 59);
        }
        // end shortcut handling

        date = CalendarUtils.dateKey(
                start.get(Calendar.DAY_OF_MONTH),
                (1 + start.get(Calendar.MONTH)),
                start.get(Calendar.YEAR));

        // The start date is on screen: attach the event to that cell.
        if (this.dateIndexMap.containsKey(date))
        {
          columnIndex = (this.dateIndexMap.get(date));

          if (this.dayCells != null)
          {
            DayCell cell = this.dayCells.get(columnIndex);

            cell.eventColors.add(Integer.valueOf(e.getColor()));

            cell.events.add(e);

            // specialFlag makes importance an OR over the date's events: for [important, normal]
            // the cell stays true, for [normal, important] it goes false then true.
            if (specialFlag.containsKey(date))
            {
              if (specialFlag.get(date))
              {
                cell.important = true;
              }
              else
              {
                cell.important = e.isImportant();
                specialFlag.put(date, cell.important);
              }
            }
            else
            {
              cell.important = e.isImportant();
              specialFlag.put(date, cell.important);
            }

            this.dayCells.set(columnIndex, cell);
          }

          // Multi-day events also go to every later cell whose midnight lies strictly between
          // start and end; timed copies get hasLocation set and extraText set to the title on the
          // shared event object.
          if (CalendarUtils.isMultiDayEvent(this.context, e.startMillis, e.endMillis, e.accountName, e.calendarName))
          {
            for (int i = columnIndex + 1; i < this.dateIndexMap.size(); i++)
            {
              DayCell cell = this.dayCells.get(i);

              Calendar entryC = CalendarUtils.toCalendar(cell.day, cell.month - 1, cell.year);

              if (entryC.after(start) == true && entryC.before(end) == true)
              {
                if (e.allDay == 0L)
                {
                  cell.eventColors.add(Integer.valueOf(e.getColor()));

                  e.hasLocation = true;
                  e.extraText = e.rawTitle;

                  cell.events.add(e);
                }
                else
                  cell.events.add(e);
              }
            }
          }
        }
        else
        {
          // The start date is not shown, e.g. the event began before the first cell, so every cell
          // is tested against the event's span instead.
          try
          {
            Calendar entryC = Calendar.getInstance();

            for (int i = 0; i != this.dayCells.size(); i++)
            {
              DayCell cell = this.dayCells.get(i);

              if (e.allDay == 0L)
              {
                // Timed events test the cell at 00:00:01 strictly between start and end, so an
                // event ending exactly at midnight does not reach that day.
                entryC.set(Calendar.DAY_OF_MONTH, cell.day);
                entryC.set(Calendar.MONTH, cell.month - 1);
                entryC.set(Calendar.YEAR, cell.year);
                entryC.set(Calendar.HOUR_OF_DAY, 0);
                entryC.set(Calendar.MINUTE, 0);
                entryC.set(Calendar.SECOND, 1);

                if (entryC.after(start) == true && entryC.before(end) && e.allDay == 0L)
                {
                  cell.eventColors.add(Integer.valueOf(e.getColor()));

                  e.hasLocation = true;
                  e.extraText = e.rawTitle;
                  cell.events.add(e);
                }
              }
              else
              {
                try
                {
                  // All-day events without day numbers in accountName or calendarName are skipped
                  // for this cell.
                  if (e.accountName == null || e.calendarName == null) continue;
                  if (e.accountName.equals("") == true || e.calendarName.equals("") == true) continue;

                  int accountIndex = Integer.parseInt(e.accountName);
                  int calendarIndex = Integer.parseInt(e.calendarName);

                  Calendar eventStart = CalendarUtils.fromDayNumber(accountIndex);
                  eventStart.set(Calendar.HOUR_OF_DAY, 0);
                  eventStart.set(Calendar.MINUTE, 0);
                  eventStart.set(Calendar.SECOND, 0);
                  eventStart.set(Calendar.MILLISECOND, 0);

                  Calendar eventEnd = CalendarUtils.fromDayNumber(calendarIndex);
                  eventEnd.set(Calendar.HOUR_OF_DAY, 23);
                  eventEnd.set(Calendar.MINUTE, 59);
                  eventEnd.set(Calendar.SECOND, 59);
                  eventEnd.set(Calendar.MILLISECOND, 0);

                  // The cell date is turned into a day number and back so it is built the same way
                  // as the event bounds.
                  entryC = CalendarUtils.fromDayNumber(CalendarUtils.toDayNumber(cell.day, cell.month - 1, cell.year));

                  if (entryC.after(eventStart) == true && entryC.before(eventEnd) == true)
                  {
                    cell.eventColors.add(Integer.valueOf(e.getColor()));

                    try
                    {
                      e.hasLocation = true;
                      e.extraText = e.rawTitle;

                      cell.events.add(e);
                    }
                    catch (Exception e2)
                    {
                      e2.printStackTrace();
                    }
                  }
                }
                catch (Exception e2)
                {
                  e2.printStackTrace();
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
   * month is 0-based as from Calendar.MONTH. The lunar calendar takes precedence over the Japanese
   * info; any exception yields null, as does having neither option.
   */
  public static LabeledRecord getLunarInfo(int day, int month, int year)
  {
    try
    {
      if (Settings.lunarCal)
        return buildDayInfo(year, month, day);
      else if (Settings.isJapanese)
        return buildBasicDayInfo(year, month, day);
      else
        return null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Japanese day info: the day text is the rokuyo when sixYuk is on, the holiday text the Japanese
   * holiday when japTermFest is on, each empty otherwise. Results are cached in LunarStore.cache
   * under "year/1-based month/day"; on failure a record with empty texts is cached, so the failure
   * is not retried for that day.
   */
  public static LabeledRecord buildBasicDayInfo(int y, int m, int d)
  {
    String key = y + "/" + (m + 1) + "/" + d;

    if (LunarStore.cache != null && LunarStore.cache.get(key) != null)
    {
      return LunarStore.cache.get(key);
    }

    Calendar c1 = CalendarNow.with(Calendar.YEAR, y, Calendar.MONTH, m);

    LabeledRecord nc = null;

    c1.set(Calendar.DAY_OF_MONTH, d);

    try
    {
      LunarDate ld = new LunarDate(c1);

      String rokuyo = Settings.sixYuk ? ld.getRokuyo() : "";

      String term = Settings.japTermFest ? ld.getJapaneseHoliday(y, m, d) : "";

      nc = new LabeledRecord();

      nc.dayText = rokuyo;

      nc.holidayText = term;
      nc.lunarDay = ld.day;
      nc.lunarMonth = ld.month;
      nc.monthText = ld.getMonthName();
    }
    catch (Exception e)
    {
      e.printStackTrace();

      nc = new LabeledRecord();
      nc.dayText = "";
      nc.holidayText = "";
    }

    LunarStore.cache.put(key, nc);

    return nc;
  }

  /**
   * Chinese lunar day info with the same cache key and failure handling as buildBasicDayInfo; the
   * holiday text merges the solar term and the festival.
   */
  public static LabeledRecord buildDayInfo(int y, int m, int d)
  {
    String key = y + "/" + (m + 1) + "/" + d;

    if (LunarStore.cache != null && LunarStore.cache.get(key) != null)
    {
      return LunarStore.cache.get(key);
    }

    Calendar c1 = CalendarNow.with(Calendar.YEAR, y, Calendar.MONTH, m);

    String roc = "";

    LabeledRecord nc = null;

    c1.set(Calendar.DAY_OF_MONTH, d);

    try
    {
      LunarDate ld = new LunarDate(c1);

      String dayName = ld.getDayName(ld.day);

      roc = ld.getFestival(y, m, d);

      String term = ld.getSolarTerm(y, m, d);

      nc = new LabeledRecord();

      nc.dayText = dayName;

      nc.lunarDay = ld.day;
      nc.lunarMonth = ld.month;
      nc.monthText = ld.getMonthName();

      // Empty term and festival give ""; one of them alone is used as is; with both, term +
      // separator + festival, unless the term already contains the festival, in which case the
      // festival alone, e.g. term "A" and festival "B" give "A", separator, "B".
      if (term.equals("") == true && roc.equals("") == true)
      {
        nc.holidayText = "";
      }
      else if (term.equals("") == false && roc.equals("") == true)
      {
        nc.holidayText = term;
      }
      else if (term.equals("") && roc.equals("") == false)
      {
        nc.holidayText = roc;
      }
      else
      {
        if (term.contains(roc) == false)
        {
          nc.holidayText = term + EventUtils.getSeparator(roc, term) + roc;
        }
        else
        {
          nc.holidayText = roc;
        }
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();

      nc = new LabeledRecord();
      nc.dayText = "";
      nc.holidayText = "";
    }

    LunarStore.cache.put(key, nc);

    return nc;
  }
  
  /**
   * Hides a slot whose recorded text repeats an earlier slot in the same cell: desc3 when it
   * equals desc2 or desc1, desc2 when it equals desc1. A slot with no recorded text counts as "",
   * so two empty slots also compare equal and the later one is hidden.
   */
  public final void hideDuplicateDescs(RemoteViews rv, int descId1, int descId2, int descId3)
  {
    if (rv == null) return;

    try {
      if (this.viewTexts == null) return;

      String t1 = "";
      String t2 = "";
      String t3 = "";

      if (this.viewTexts.containsKey(descId1))
      {
        t1 = this.viewTexts.get(descId1);
      }

      if (this.viewTexts.containsKey(descId2))
      {
        t2 = this.viewTexts.get(descId2);
      }

      if (this.viewTexts.containsKey(descId3))
      {
        t3 = this.viewTexts.get(descId3);
      }

      if (t1 == null) t1 = "";
      if (t2 == null) t2 = "";
      if (t3 == null) t3 = "";

      if (t3.equals(t2) || t3.equals(t1))
      {
        rv.setViewVisibility(descId3, View.GONE);
      }

      if (t2.equals(t1))
      {
        rv.setViewVisibility(descId2, View.GONE);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

}
