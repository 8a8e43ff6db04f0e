/*
 * Redraws the two-week home-screen widget as a background job. onHandleWork reloads theme colors
 * into static fields and sets the selected date to today. When the screen is on and a widget
 * exists, it has buildDays lay out fourteen DayCell entries from the start of the week holding
 * today shifted by weekOffset weeks, then queries events between the first and last cell. Only
 * when the time key or the event list differs from the previous run do assignEvents attach events
 * to cells and updateWidget push the RemoteViews. dayIndex links date keys to cell positions and
 * must be filled by buildDays before assignEvents runs.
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

/**
 * Static fields (selected date, colors, lastEvents, lastKey, weekOffset) outlive a single job,
 * while instance fields are filled again on every onHandleWork call.
 */
public class Week2WidgetService extends JobIntentService {
	
	/**
	 * Set to the service itself at the start of onHandleWork; helpers that need resources read it
	 * from here rather than from a parameter.
	 */
	private Context context;
	
	/**
	 * Overwritten with today's date in every job; the month is 1-based, unlike Calendar.MONTH.
	 */
	private static int selectedDay = 0;
	private static int selectedMonth = 0;
	private static int selectedYear = 0;
	
	
	/**
	 * Reloaded from ThemeColors on every job. updateWidget compares cell.textColor with
	 * holidayColor, saturdayColor and specialColor by value, so buildDays and updateWidget must
	 * see the same values.
	 */
	private static int holidayColor;
	private static int saturdayColor;
	private static int weekdayColor;
	private static int specialColor;
	private static int dateColor;
	private static int allDayColor;
	private static int sundayBackground;
	private static int saturdayBackground;
	private static int weekdayBackground;
	private static int todayBackground;
	private static int otherMonthColor;
	private static int defaultTextColor;
	
	/**
	 * Fourteen cells in display order, two rows of seven, rebuilt by buildDays on each job.
	 */
	private ArrayList<DayCell> dayCells;
	/**
	 * Maps DateUtil.dateKey(day, 1-based month, year) to the index of that day in dayCells;
	 * assignEvents uses it to find the cell where an event starts.
	 */
	private Hashtable<String,Integer> dayIndex = new Hashtable<String,Integer>(); 

	/**
	 * The event list from the last redraw; eventsChanged compares it with the fresh query to
	 * decide whether to redraw.
	 */
	private static ArrayList<CalendarEvent> lastEvents;
	private ArrayList<CalendarEvent> events;
	
	/**
	 * Key of the current time at the last redraw; when the fresh key differs, the widget is
	 * redrawn even if no event changed.
	 */
	private static String lastKey ="";
	
	/**
	 * Only the date fields are set from the first and last cell; the time of day stays at the
	 * moment the Calendar was created.
	 */
	private Calendar rangeStart;
	private Calendar rangeEnd;
	
	/**
	 * Reused for every event in updateWidget to split its start time into day, month and year.
	 */
	private Calendar tempCalendar = Calendar.getInstance();
	
	/**
	 * Fetched once and kept for the life of the process.
	 */
	private static AppWidgetManager widgetManager;
	private PowerManager powerManager;
	
	/**
	 * Set from outside to make eventsChanged report a change; cleared at the end of a job that
	 * actually built the cells.
	 */
	public static boolean forceRefresh = false;
	/**
	 * Number of weeks the view is shifted from today; each unit moves the target date by seven
	 * days in buildDays, updateWidget and the holiday-year check.
	 */
	public static int weekOffset = 0;
	
	private int requestCode = new Random().nextInt(999999);
	
	/**
	 * Read from the "forceupdate" intent extra; when true, eventsChanged reports a change without
	 * comparing lists.
	 */
	private boolean forceUpdate = false;
	
	
	/**
	 * Filled in onHandleWork: cellWidth is a seventh of the widget width truncated, and iconSize
	 * is half a cell in dp converted to pixels. For a width of 350, cellWidth is 50 and the icon
	 * uses 25 dp.
	 */
	private int totalWidth = 0;
	private int cellWidth = 0;
	private int iconSize = 0;
	
	
	
	/**
	 * Takes a 1-based month. It shifts the date by weekOffset, backs up to the configured first
	 * weekday, and emits one DayCell per day for fourteen days. Each day's description comes from
	 * the lunar or alternate calendar, the holiday table, or the special-day list, and each day's
	 * text color comes from its column. It fills dayIndex as it goes.
	 */
	private ArrayList<DayCell> buildDays(int day, int month, int year)
	{
		
		
		// Cleared first so keys from a previous build cannot point at positions in the new list.
		dayIndex.clear();
		
		// True only when the alternate calendar is on and at least one of its date or festival
		// parts is shown.
		boolean alt = (AppSettings.showAltCalendar && (AppSettings.showAltDate || AppSettings.showAltFestival)) ? true : false ;
		int firstDay = firstDayOfWeek();
		final ArrayList<DayCell> dayList = new ArrayList<DayCell>();
		
        // The day is set before the month and year, and the month is converted from 1-based to
        // Calendar's 0-based form.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.MONTH, month-1);
        cal.set(Calendar.YEAR, year);
        
        // Midnight is set on both cal and its clone, so the after() comparison below depends on
        // the date alone.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        
        // Example: weekOffset -1 moves the target back seven days and weekOffset 2 moves it
        // forward fourteen.
        cal.add(Calendar.DATE, weekOffset * 7);
        
        
       
		
        // Keeps the target day so the week-start adjustment can be checked against it.
        final Calendar calToday = (Calendar) cal.clone();
        // set the day to first day of week
        cal.set(Calendar.DAY_OF_WEEK, firstDay);
        if( cal.after(calToday) )
        {
        	cal.add(Calendar.DATE, -7);
        }
        
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        Calendar temp = Calendar.getInstance(); 
        temp.setTime(cal.getTime());
        
        if( firstDay == Calendar.SUNDAY)
        {
        	temp.add(Calendar.DATE, -dayOfWeek+1);
        	if( temp.get(Calendar.MONTH) == cal.get(Calendar.MONTH) )
        	{
        		temp.add(Calendar.DATE, -7);
        	}
        }
        else if(firstDay == Calendar.MONDAY)
        {
        	temp.add(Calendar.DATE, -dayOfWeek+2);
        	
        	if( temp.get(Calendar.MONTH) == cal.get(Calendar.MONTH) )
        	{
        		temp.add(Calendar.DATE, -7);
        	}
        }
        
        
        
        // i counts the fourteen days; column and weekRow track the grid position the way
        // updateWidget walks it.
        int i=0;
        boolean first = true;
        boolean showLunar = AppSettings.showLunarSuffix; 
        // Declared outside the loop, so when getDayText returns null for a day the text from the
        // previous cell is kept for it.
        String weekDescription="";
        
        int currentDay=0;
        int currentMonth=0;
        int currentYear=0;
        
        
        int column=0;
        int weekRow=0;
        
        // two weeks of cells
        for(i=1;i<15; i++)
        {
        	
        	currentYear = cal.get(Calendar.YEAR);
		 	currentMonth = cal.get(Calendar.MONTH);
		 	currentDay = cal.get(Calendar.DATE);
		 	dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		 	
		 	// A row holds seven cells, so after the seventh cell the column restarts at zero on
		 	// the next row.
		 	if( column == 7 )
		 	{
		 		weekRow +=1;
		 		column=0;
		 	}
		 	
		 	
		 	
		 	// Caps the grid at two rows. With i running from 1 to 14, weekRow only reaches 1, so
		 	// the loop ends by its bound with exactly fourteen cells.
		 	if( weekRow >= 2 )
		 	{
		 		break;
		 	}
		 	
		 	// roc marks a lunar date string, rocHoliday marks an entry found in the special-day
		 	// list, and special marks entries that DateUtil.isSpecialDay accepts.
		 	boolean roc = false;
			boolean rocHoliday = false;
			boolean festival = AppSettings.useLocalizedLabels && AppSettings.showLunar;
			boolean special = false;
			
			// && binds tighter than ||, so this reads (localized labels and lunar) or alt.
			if( AppSettings.useLocalizedLabels && AppSettings.showLunar || alt )
			{
				
				DayInfo dayInfo = getDayText(currentDay,currentMonth, currentYear);
				
				if( dayInfo != null )
				{
					
					if( showLunar )
					{
						if( DateUtil.isLunarText(dayInfo.dateText) )
						{
							roc = true;
						}
						
					}
					
					// An empty festival falls back to the date text. Otherwise the festival text
					// is used, and a lunar date is appended after a space, e.g. festival "A" with
					// lunar date "B" gives "A B".
					if( dayInfo.festivalText.equals("") )
					{
						// no festival, show the date text only
						weekDescription = dayInfo.dateText;
						festival = false;
					}
					else
					{
						weekDescription = dayInfo.festivalText;
						if( roc )
						{
							weekDescription = weekDescription + " " + dayInfo.dateText;
						}
						festival = true;
					}
					
				}
				
				
			}
			else if( AppSettings.showHolidays )
			{
				// HolidayCache is queried with the 0-based month.
				weekDescription = HolidayCache.getHoliday(currentMonth, currentDay);
			}
			else
			{
				weekDescription = "";
			}
			
			
			// A special-day entry replaces any text chosen above and always makes the cell a
			// public holiday. special is set only when DateUtil.isSpecialDay accepts the name.
			if( AppSettings.specialDaysMode > 0 && HolidayCache.specialDays != null )
			{
				EventInfo eventInfo = DateUtil.getSpecialDay(currentDay, currentMonth, currentYear);
				
				if( eventInfo != null  )
				{
					weekDescription = eventInfo.name;
					special = DateUtil.isSpecialDay(weekDescription);
					rocHoliday = true;
				}
				
			}
			
			// Color comes from the grid column, not the actual weekday. With Sunday first, column
			// 0 is Sunday and column 6 is Saturday; with Monday first, column 6 is Sunday and
			// column 5 is Saturday. A special day overrides both.
			int descColor = defaultTextColor;
			if( (firstDay == Calendar.SUNDAY && column == 0) || (firstDay == Calendar.MONDAY && column == 6) || rocHoliday )
			 {
				descColor = holidayColor;
			}
			else if( firstDay == Calendar.SUNDAY && column == 6 || firstDay == Calendar.MONDAY && column == 5 )
			{
				descColor = saturdayColor;
			}
			
			
			if( special )
			{
				descColor = ThemeColors.getSpecialDayColor();
			}
			
			
			
			
			if( first )
			{
				DateUtil.getCalendar(currentDay, currentMonth, currentYear);
				first = false;
			}
			
			
			
			
			// Cells store a 1-based month; the key put in dayIndex uses the same form so
			// assignEvents can match it.
			final DayCell cell = new DayCell();
			cell.day = currentDay;
			cell.dayOfWeek = dayOfWeek;
			cell.month = currentMonth+1;
			cell.year = currentYear;

			cell.textColor = descColor;
			cell.enabled = true;
			cell.description = weekDescription;
			cell.tag = null;
			cell.festival = festival;
			cell.publicHoliday = rocHoliday;
			
			
			
			cell.special = special;
			dayList.add(cell);
			
			// The index stored is that of the cell just added, i.e. size minus one.
			int position = dayList.size();
			dayIndex.put(DateUtil.dateKey(currentDay, currentMonth + 1, currentYear), position-1);
							
			cal.add(Calendar.DATE, 1);
			
			column++;
        }
        
        
        // Receives the last emitted day with its 0-based month.
        DateUtil.setLastDay(currentDay, currentMonth, currentYear);
        
        return dayList;
	}
	
	/**
	 * Builds a full RemoteViews tree from dayCells: the title with month and week, the weekday
	 * header, and each cell's number, up to three text slots, mark icon and background, plus the
	 * button intents. It then replaces every instance of Week2Widget. It reads cell.events, so
	 * assignEvents must run first.
	 */
	private void updateWidget(Context context, AppWidgetManager manager)
	{
		RemoteViews views;
		
		
		// widgetLayout 0 picks one layout and any other value the alternate one; both must define
		// the same view ids.
		if( AppSettings.widgetLayout == 0 )
		{
			views = new RemoteViews(context.getPackageName(), R.layout.week2_widget);
		}
		else
		{
			views = new RemoteViews(context.getPackageName(), R.layout.week2_widget_up);
		}
		
		 
		String tempMonth;
		
		int firstDay = firstDayOfWeek();
		
		// The same offset date as buildDays, so the title names the month of the shifted target,
		// not of the week's first cell.
		Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, selectedDay);
        cal.set(Calendar.MONTH, selectedMonth-1);
        cal.set(Calendar.YEAR, selectedYear);
        
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        
        cal.add(Calendar.DATE, weekOffset * 7);
        
        // The week number follows DateUtil.getWeekNumber on the shifted date.
        int weekNumber = DateUtil.getWeekNumber(cal);
		
        // The plain label is "<week text> <n>"; localized labels use a format string instead.
        String week = context.getString(R.string.week) + " " + String.valueOf(weekNumber);
        
        if( AppSettings.useLocalizedLabels )
		{
			week = context.getString(R.string.no_x_week, String.valueOf(weekNumber));
		}
        
        // Localized or alternate-calendar display always uses the localized month format;
        // otherwise a setting chooses between the two other formats.
        if( AppSettings.useLocalizedLabels || AppSettings.showAltCalendar )
        {
        	tempMonth = CalendarService.localizedMonthFormat.format(cal.getTime());
        }
        else
        {
        
	        if( AppSettings.useAlternateMonthFormat)
	        {
	        	tempMonth = CalendarService.alternateMonthFormat.format(cal.getTime());
	        }
	        else
	        {
	        	tempMonth = CalendarService.monthFormat.format(cal.getTime()); 
        	}
        }
        
        // set month title
        if( AppSettings.useLocalizedLabels || AppSettings.showAltCalendar )
        {
        	// An offset of 2 yields "<month> (+2<unit>)", an offset of -1 yields "<month>
        	// (-1<unit>)" because the negative number prints its own sign, and 0 yields "<month>
        	// <week label>".
        	String tempWeek = tempMonth;
        	
        	if( weekOffset > 0 )
        	{
        		tempWeek += " (+" + weekOffset + context.getString(R.string.week_unit_short) + ")";
        	}
        	else if( weekOffset < 0 )
        	{
        		tempWeek += " (" + weekOffset + context.getString(R.string.week_unit_short) + ")";
        	}
        	else
        	{
        		tempWeek += " " + week;
        	}
        		
        	setText(views, R.id.tvMonth, tempWeek);
        	
        }
        else
        {
        	String tempWeek = tempMonth;
        	
        	if( weekOffset > 0 )
        	{
        		tempWeek += " (+" + weekOffset + context.getString(R.string.week_unit_short) + ")";
        	}
        	else if( weekOffset < 0 )
        	{
        		tempWeek += " (" + weekOffset + context.getString(R.string.week_unit_short) + ")";
        	}
        	else
        	{
        		tempWeek += " " + week;
        	}
        	
        	setText(views, R.id.tvMonth, tempWeek);
        	
        }
        
        
        
        // first day of the week is Sunday
        if( firstDay == Calendar.SUNDAY )
        {
        	// Single letters are fixed in English order regardless of locale.
        	if( AppSettings.shortWeekdayLabels )
    		{
        		setText(views, R.id.txtDW1, "S");
    			setText(views, R.id.txtDW2, "M");
    			setText(views, R.id.txtDW3, "T");
    			setText(views, R.id.txtDW4, "W");
    			setText(views, R.id.txtDW5, "T");
    			setText(views, R.id.txtDW6, "F");
    			setText(views, R.id.txtDW7, "S"); 
    		}
        	else if( !AppSettings.useLocalizedLabels )
        	{
        		         		
        		// Each name is formatted from a Calendar moved to that weekday, so
        		// CalendarService.weekdayFormat decides how the names are spelled.
        		Calendar cal2 = Calendar.getInstance();
        		cal2.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        		String s1 = CalendarService.weekdayFormat.format(cal2.getTime());
        		cal2.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        		String s2 = CalendarService.weekdayFormat.format(cal2.getTime());
        		
        		cal2.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
        		String s3 = CalendarService.weekdayFormat.format(cal2.getTime());
        		
        		cal2.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        		String s4 = CalendarService.weekdayFormat.format(cal2.getTime());
        		
        		cal2.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
        		String s5 = CalendarService.weekdayFormat.format(cal2.getTime());
        		
        		cal2.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        		String s6 = CalendarService.weekdayFormat.format(cal2.getTime());
        		
        		cal2.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        		String s7 = CalendarService.weekdayFormat.format(cal2.getTime());

        		// weekStart 0 keeps Sunday first; any other value rotates the names so Monday
        		// leads and Sunday is last.
        		if( AppSettings.weekStart==0)
    			{
    				setText(views, R.id.txtDW1, s1);
            		setText(views, R.id.txtDW2, s2);
            		setText(views, R.id.txtDW3, s3);
            		setText(views, R.id.txtDW4, s4);
            		setText(views, R.id.txtDW5, s5);
            		setText(views, R.id.txtDW6, s6);
            		setText(views, R.id.txtDW7, s7);
    			}
    			else
    			{
    				setText(views, R.id.txtDW1, s2);
            		setText(views, R.id.txtDW2, s3);
            		setText(views, R.id.txtDW3, s4);
            		setText(views, R.id.txtDW4, s5);
            		setText(views, R.id.txtDW5, s6);
            		setText(views, R.id.txtDW6, s7);
            		setText(views, R.id.txtDW7, s1);
    			}
        		        		
        		
        	}
        	else
        	{
        		setText(views, R.id.txtDW1, context.getString(R.string.sun));
    			setText(views, R.id.txtDW2, context.getString(R.string.mon));
    			setText(views, R.id.txtDW3, context.getString(R.string.tue));
    			setText(views, R.id.txtDW4, context.getString(R.string.wed));
    			setText(views, R.id.txtDW5, context.getString(R.string.thu));
    			setText(views, R.id.txtDW6, context.getString(R.string.fri));
    			setText(views, R.id.txtDW7, context.getString(R.string.sat));
        	}
        	
        	// With Sunday first, the first header uses the holiday color, the last uses the
        	// Saturday color and the rest use weekdayColor.
        	views.setTextColor(R.id.txtDW1, holidayColor);
        	views.setTextColor(R.id.txtDW2, weekdayColor);
        	views.setTextColor(R.id.txtDW3, weekdayColor);
        	views.setTextColor(R.id.txtDW4, weekdayColor);
        	views.setTextColor(R.id.txtDW5, weekdayColor);
        	views.setTextColor(R.id.txtDW6, weekdayColor);
        	views.setTextColor(R.id.txtDW7, saturdayColor);
        	
        }
        else if(firstDay == Calendar.MONDAY )
        {
        	// Reached only when weekStart is 1, since firstDayOfWeek returns Monday for that value
        	// alone.
        	if( AppSettings.shortWeekdayLabels )
    		{
        		setText(views, R.id.txtDW1, "M");
    			setText(views, R.id.txtDW2, "T");
    			setText(views, R.id.txtDW3, "W");
    			setText(views, R.id.txtDW4, "T");
    			setText(views, R.id.txtDW5, "F");
    			setText(views, R.id.txtDW6, "S");
    			setText(views, R.id.txtDW7, "S"); 
    		}
        	else
        	{
        		
        		if( AppSettings.useLocalizedLabels )
        		{
        		
	        		setText(views, R.id.txtDW1, context.getString(R.string.mon));
	    			setText(views, R.id.txtDW2, context.getString(R.string.tue));
	    			setText(views, R.id.txtDW3, context.getString(R.string.wed));
	    			setText(views, R.id.txtDW4, context.getString(R.string.thu));
	    			setText(views, R.id.txtDW5, context.getString(R.string.fri));
	    			setText(views, R.id.txtDW6, context.getString(R.string.sat));
	    			setText(views, R.id.txtDW7, context.getString(R.string.sun));
        			
        		}
        		else
        		{
        			Calendar cal2 = Calendar.getInstance();
            		cal2.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            		String s1 = CalendarService.weekdayFormat.format(cal2.getTime());
            		cal2.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            		String s2 = CalendarService.weekdayFormat.format(cal2.getTime());
            		
            		cal2.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
            		String s3 = CalendarService.weekdayFormat.format(cal2.getTime());
            		
            		cal2.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
            		String s4 = CalendarService.weekdayFormat.format(cal2.getTime());
            		
            		cal2.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            		String s5 = CalendarService.weekdayFormat.format(cal2.getTime());
            		
            		cal2.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            		String s6 = CalendarService.weekdayFormat.format(cal2.getTime());
            		
            		cal2.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            		String s7 = CalendarService.weekdayFormat.format(cal2.getTime());

            		// Inside this branch weekStart is 1, so the rotated order with Monday first is
            		// the one shown.
            		if( AppSettings.weekStart==0)
        			{
        				setText(views, R.id.txtDW1, s1);
                		setText(views, R.id.txtDW2, s2);
                		setText(views, R.id.txtDW3, s3);
                		setText(views, R.id.txtDW4, s4);
                		setText(views, R.id.txtDW5, s5);
                		setText(views, R.id.txtDW6, s6);
                		setText(views, R.id.txtDW7, s7);
        			}
        			else
        			{
        				setText(views, R.id.txtDW1, s2);
                		setText(views, R.id.txtDW2, s3);
                		setText(views, R.id.txtDW3, s4);
                		setText(views, R.id.txtDW4, s5);
                		setText(views, R.id.txtDW5, s6);
                		setText(views, R.id.txtDW6, s7);
                		setText(views, R.id.txtDW7, s1);
        			}
            		        			
        		}
        		
        		
        	}
        	
        	// With Monday first, the sixth header is Saturday and the seventh is Sunday, colored
        	// as a holiday.
        	views.setTextColor(R.id.txtDW1, Color.BLACK);
        	views.setTextColor(R.id.txtDW2, Color.BLACK);
        	views.setTextColor(R.id.txtDW3, Color.BLACK);
        	views.setTextColor(R.id.txtDW4, Color.BLACK);
        	views.setTextColor(R.id.txtDW5, Color.BLACK);
        	views.setTextColor(R.id.txtDW6, saturdayColor);
        	views.setTextColor(R.id.txtDW7, holidayColor);
        	
        }
        
        
        // apply text size
        MonthWidgetService.applyTitleTextSize(views, R.id.tvMonth);
        // The weekday headers use the non-description size (false); the cell description slots
        // below pass true.
        MonthWidgetService.applyTextSize(views, R.id.txtDW1, this.context, false);
        MonthWidgetService.applyTextSize(views, R.id.txtDW2, this.context, false);
        MonthWidgetService.applyTextSize(views, R.id.txtDW3, this.context, false);
        MonthWidgetService.applyTextSize(views, R.id.txtDW4, this.context, false);
        MonthWidgetService.applyTextSize(views, R.id.txtDW5, this.context, false);
        MonthWidgetService.applyTextSize(views, R.id.txtDW6, this.context, false);
        MonthWidgetService.applyTextSize(views, R.id.txtDW7, this.context, false);
        
        // Shows or hides the header row and the divider above it together.
        if( AppSettings.showWeekdayHeader )
        {
        	views.setViewVisibility(R.id.topToWeekSpliter, View.VISIBLE);
        	
        	views.setViewVisibility(R.id.weekdayLayout, View.VISIBLE);
        }
        else
        {
        	views.setViewVisibility(R.id.topToWeekSpliter, View.GONE);
        	views.setViewVisibility(R.id.weekdayLayout, View.GONE);
        }
        
        // Holds the text of the event being placed. After the event loop, its last value decides
        // whether the day description is shown as a fallback.
        String e = "";
        
        int column = 0;
        int row =1;
        
       
        // eventDisplayMode 0 turns on the mode where all-day events get a colored background with
        // white text and spanned events are titled only in the first cell.
        boolean reverseOrder = AppSettings.eventDisplayMode == 0 ? true : false;
        
	 	
	 	// column runs 1 to 7 and row 1 to 2, matching layout ids such as "tvDayRow1Col3".
	 	// getIdentifier returns 0 when an id is missing from the layout.
	 	for(int p=0; p!=dayCells.size(); p++)
		 {
	 		
	 		boolean festival = false;
	 		
	 		e = "";
	 			 			
			
			column++;
			
			DayCell cell = dayCells.get(p);
			 
			 // Per cell: the day number, three description slots, the mark image and the cell
			 // container whose background is painted.
			 int dismissId = context.getResources().getIdentifier("tvDayRow" + row  + "Col" + column, "id", context.getPackageName());
			 int dismissId2 = context.getResources().getIdentifier("tvDesc1Row" + row  + "Col" + column, "id", context.getPackageName());
			 int dismissId3 = context.getResources().getIdentifier("tvDesc2Row" + row  + "Col" + column, "id", context.getPackageName());
			 int dismissId4 = context.getResources().getIdentifier("tvDesc3Row" + row  + "Col" + column, "id", context.getPackageName());
			 int dismissId5 = context.getResources().getIdentifier("imageRow" + row  + "Col" + column, "id", context.getPackageName());
			 int dismissId6 = context.getResources().getIdentifier("rlRow" + row  + "Col" + column, "id", context.getPackageName());
			
			 
			 MonthWidgetService.applyTitleTextSize(views, dismissId);
			 MonthWidgetService.applyTextSize(views, dismissId2, this.context, true);
			 MonthWidgetService.applyTextSize(views, dismissId3, this.context, true);
			 MonthWidgetService.applyTextSize(views, dismissId4, this.context, true);
			
			 
			 // String.valueOf turns a null description into the text "null" rather than throwing.
			 String desc = String.valueOf(cell.description);
			 
			 boolean roc = false; 
				
				// A lunar description on a weekday is later drawn in the holiday color.
				if( AppSettings.showLunarSuffix )
				{
					roc = DateUtil.isLunarText(desc);
				}
				
				
			
				// The RemoteViews replace the whole widget, so every slot is reset here. Clearing
				// text does not hide a slot, because setText only changes visibility for non-empty
				// text.
				setText(views, dismissId2, "");
				setText(views, dismissId3, "");
				setText(views, dismissId4, "");
				
				setBackgroundColorSafely(views, dismissId2, 0);
				setBackgroundColorSafely(views, dismissId3, 0);
				setBackgroundColorSafely(views, dismissId4, 0);
				
				// The day description goes in the first slot by default; an event assigned to slot
				// one overwrites it.
				setText(views, dismissId2, cell.description);
				 
				 
				setText(views, dismissId, String.valueOf(cell.day));
				 
					views.setTextColor(dismissId, cell.textColor);	
				
				
				// Each event takes the next slot in comparator order; its text and color depend on
				// whether it starts on this cell and on the display mode.
				if( cell.events != null && cell.events.size() > 0 )
			   {
					
					ArrayList<EventMark> eventMarks = new ArrayList<EventMark>();
					
					if( cell.events != null )
					{
						// Sorting in place before numbering decides which events reach the three
						// visible slots.
						Collections.sort(cell.events, EventComparators.eventComparator);
					}
					
					int eventCount = 0;
					for(int k=0; k!=cell.events.size(); k++)
					{
						
						e = "";
						
						CalendarEvent ce = cell.events.get(k);
						
						
						
						// Used to tell events starting on this day from events spanning in from an
						// earlier day.
						tempCalendar.setTimeInMillis(ce.startMillis);
						
						int eventDay = tempCalendar.get(Calendar.DATE);
						int eventMonth = tempCalendar.get(Calendar.MONTH);
						int eventYear = tempCalendar.get(Calendar.YEAR);
						
						
						eventCount +=1;
						
						boolean secondEvent = false;
						
						
			
						
						// An event that starts on this day always shows its title.
						if( eventDay == cell.day && eventMonth+1 == cell.month && eventYear == cell.year )
						{
							e = ce.getTitle().trim();
							e = DateUtil.formatText(this.context, e).trim();
							
							// Only slots one to three exist. A fourth event still adds its mark,
							// and the loop stops when the fifth is reached.
							if( eventCount > 4 )
							 {
								 break;
							 } 
							
						}
						else
						{
							// The event began earlier. In the first cell of the grid its title is
							// shown. In later cells the first event puts the day description back
							// into slot one and sets secondEvent; further spanned events leave e
							// empty, so their slot is shown blank.
							if( reverseOrder && EventComparators.isDescriptionFirst() )
					 		{
					 			
					 			if( p == 0 )
					 			{
					 				e = ce.getTitle().trim();
					 				e = DateUtil.formatText(this.context, e).trim();
					 			}
					 			else
					 			{
					 				if( eventCount == 1 )
					 				{
					 					secondEvent = true;
					 					e = cell.description;
					 					festival = cell.festival;
					 				}
					 			}
					 		}
							else if( reverseOrder )
					 		{
					 			// Without description-first, a spanned event is titled only in the
					 			// first cell and leaves its slot blank elsewhere.
					 			if( p == 0 )
					 			{
					 				e = ce.getTitle().trim();
					 				e = DateUtil.formatText(this.context, e).trim();
					 			}
					 			
					 		}
							else
							{
								
								// In the other display mode every event is titled on every day it
								// covers.
								e = ce.getTitle().trim();
								e = DateUtil.formatText(this.context, e).trim();
				 				
								
								 if( eventCount > 4 )
								 {
									 break;
								 } 
							 
							}
							
						}
						
						
						
						
						
						// A highlighted event uses allDayColor, an all-day event the shared
						// default color, and anything else its own color.
						int c;
						if( ce.isHighlighted() )
						{
							c = allDayColor; 
						}
						else if( ce.isAllDay() )
						{
							c = CalendarEvent.getDefaultAllDayColor();
						}
						else
						{
							c = ce.getColor();
						}
						
						// Either all-day flag counts for the background rule below.
						boolean allDayEvent;
						if( ce.allDay == 1 || ce.allDayType == 1)
						{
							allDayEvent = true;
						}
						else
						{
							allDayEvent = false;
						}
						
						// Background for all-day slots, derived from the event color with the 200
						// argument passed to ThemeColors.
						int tempColor = ThemeColors.toBackgroundColor(c,200); 
						
						// Reverse mode draws all-day text in white on tempColor. A slot that fell
						// back to the description uses white for festivals and dateColor
						// otherwise.
						if( reverseOrder )
						{
							c = allDayEvent ? Color.WHITE : c;
							if( secondEvent )
							{
								c = cell.festival ? Color.WHITE : dateColor;
							}
						}
						
						// Only the first three events are drawn; a fourth is counted but has no
						// slot.
						if( eventCount == 1 )
						{
							setText(views, dismissId2, e);
							views.setTextColor(dismissId2, c);
							views.setViewVisibility(dismissId2, View.VISIBLE);
							
							if( allDayEvent && reverseOrder )
							{
								setBackgroundColorSafely(views, dismissId2, tempColor);
							}
						}
						else if( eventCount == 2 )
						{
							setText(views, dismissId3, e);
							views.setTextColor(dismissId3, c);
							views.setViewVisibility(dismissId3, View.VISIBLE);
							
							if( allDayEvent && reverseOrder )
							{
								setBackgroundColorSafely(views, dismissId3, tempColor);
							}
						}
						else if( eventCount == 3 )
						{
							setText(views, dismissId4, e);
							views.setTextColor(dismissId4, c);
							views.setViewVisibility(dismissId4, View.VISIBLE);
							
							
							
							if( allDayEvent && reverseOrder )
							{
								setBackgroundColorSafely(views, dismissId4, tempColor);
							}
						}
						
						// A mark id of -1 means the event has no icon.
						int markId = ce.getMarkId();
						if( markId != -1 )
			    	 	{
						   	EventMark em = new EventMark();
					    	em.markId = markId;
					    	em.color = ce.getColor();
					    	eventMarks.add(em);
			    	 	}
						
					}
					
					int markId = -1;
					int markColor = 0;
					
					// Several events share the cell at two lines each, while a single event may
					// use five lines in the first slot.
					if( eventCount > 1 )
					{
						
						setMaxLines(views, dismissId2, 2);
						setMaxLines(views, dismissId3, 2);
						setMaxLines(views, dismissId4, 2);
					}
					else
					{
						setMaxLines(views, dismissId2, 5);
					}
					
					
					// The icon appears only when the cell has at most two events, and it is the
					// mark of the first event that had one.
					if( eventCount <= 2 && eventMarks.size() > 0 )
					{
						
						for( int h=0; h!=eventMarks.size(); h++)
						{
							EventMark em = eventMarks.get(h);
							markId = em.markId;
							markColor = em.color;
							break;
						}
					}
					
					
					// The bitmap is scaled to iconSize and tinted with the event color through the
					// ImageView's setColorFilter.
					if( markId != -1 )
			    	{
					   int resId = DateUtil.getMarkResource(this.context, markId);
					   
					   if( resId != -1 )
					   {
						   Bitmap bitmap = DateUtil.loadMarkBitmap(this.context, resId, iconSize);
						   views.setImageViewBitmap(dismissId5, bitmap);
						   views.setInt(dismissId5, "setColorFilter", markColor);
					   }
					   else
					   {
						   // no icon resource, show a blank image
						   setBlankImage(views, dismissId5);
					   }
					}
					else
					{
						setBlankImage(views, dismissId5);
					}
					
					
					
			   }
			   else
			   {
					
					// With no events, slots two and three are hidden so the description in slot
					// one gets the space.
					setText(views, dismissId3, "");
					views.setViewVisibility(dismissId3, View.GONE);
					
					setText(views, dismissId4, "");
					views.setViewVisibility(dismissId4, View.GONE);
					
					setBlankImage(views, dismissId5);
				   
			   }
				
				// Reached when no event text was written last, either because the cell has no
				// events or because the final event left e empty. The description is then drawn in
				// slot one with the color rules below.
				if( e == null || e.equals("") )
				{
					if( !cell.description.equals("") )
					{
						setText(views, dismissId2, DateUtil.formatText(this.context, desc));
					}
					else
					{
						setText(views, dismissId2, "");
					}
					
					// A festival keeps a holiday, Saturday or special color. Otherwise it is white
					// when it replaced a spanned event in reverse mode, and otherMonthColor when
					// it did not.
					if( cell.festival )
					{
						
						if( cell.textColor == holidayColor || cell.textColor == saturdayColor || cell.textColor == specialColor )
						{
							views.setTextColor(dismissId2, cell.textColor);
						}
						else
						{
							if( festival )
							{
								// secondEvent color
								views.setTextColor(dismissId2, Color.WHITE);
							}
							else
							{
								views.setTextColor(dismissId2, otherMonthColor);
							}
							
						}	
						
					}
					else if( cell.dayOfWeek==Calendar.SUNDAY || cell.dayOfWeek == Calendar.SATURDAY )
					{
						views.setTextColor(dismissId2, cell.textColor);
					}
					else
					{
					
						// On weekdays a lunar description gets the holiday color and other text
						// gets dateColor; weekend cells keep the color chosen in buildDays.
						if( !roc )
						{
							views.setTextColor(dismissId2, dateColor);
						}
						else
						{
							views.setTextColor(dismissId2, holidayColor);
						}
											
					}
					
					
				}
				
			 
				
				 // Public holidays recolor all three slots, overriding event colors set above.
				 if( cell.publicHoliday )
				 {
					 
					 views.setTextColor(dismissId2, holidayColor);
					 views.setTextColor(dismissId3, holidayColor);
					 views.setTextColor(dismissId4, holidayColor);
				 }
				 
				 
				
				 // The base background follows the real weekday, unlike the text color, which
				 // follows the column.
				 if( cell.dayOfWeek == Calendar.SUNDAY )
				 {
					 setBackgroundColor(views, dismissId6, sundayBackground);
				 }
				 else if( cell.dayOfWeek == Calendar.SATURDAY )
				 {
					 setBackgroundColor(views, dismissId6, saturdayBackground);
				 }
				 else
				 {
					 setBackgroundColor(views, dismissId6, weekdayBackground);
				 }
				
				
				// The selected date is today, so this highlights the current day; an offset week
				// that does not include today gets no highlight. Today wins over special, and
				// special wins over public holiday.
				boolean today = cell.month == selectedMonth && cell.year == selectedYear && cell.day == selectedDay;
				 if( today )
				 {
					 setBackgroundColor(views, dismissId6, todayBackground);
				 }
				 else if( cell.special )
				 {
					 setBackgroundColor(views, dismissId6, weekdayBackground);
				 }
				 else if( cell.publicHoliday )
				 {
					 setBackgroundColor(views, dismissId6, sundayBackground);
				 }
				
				
				
				// Same wrap as in buildDays, so row and column match the layout ids of the next
				// cell.
				if( column == 7 )
				{
					column = 0;
					row +=1;
				}
			
				
			
		 }//end for 
        
        
	 	// Launch when clicked
        views.setOnClickPendingIntent(R.id.holderLinearLayout, PendingIntent.getActivity(context,0 /* Request code */, new Intent(context,StartActivity.class),0));

        
        
       
        // Every broadcast PendingIntent targets the same receiver, and extras do not make
        // PendingIntents distinct. The separate request codes 1 to 4 keep FLAG_UPDATE_CURRENT from
        // merging them into one.
        Intent prevIntent = new Intent(context, Week2WidgetButtonReceiver.class);
        prevIntent.putExtra("prev", true);
    	
    	Intent nextIntent = new Intent(context, Week2WidgetButtonReceiver.class);
        nextIntent.putExtra("next", true);
        
        Intent dummyIntent = new Intent(context, Week2WidgetButtonReceiver.class);
        nextIntent.putExtra("dummy", true);
        
        Intent resetIntent = new Intent(context, Week2WidgetButtonReceiver.class);
        resetIntent.putExtra("reset", true);
        
        // Opens the add-event screen in day-view mode at the current time, marked as started from
        // the widget.
        Intent addIntent = new Intent(context, AddGCalendarEventActivity.class);
        
        
        addIntent.putExtra("mode", "add_dayview");
	    addIntent.putExtra("allday", false);
	    addIntent.putExtra("startmillis", Calendar.getInstance().getTimeInMillis());
	    addIntent.putExtra("eventname", "");
	    addIntent.putExtra("icon", -1);
	    addIntent.putExtra("forcetime", false);
	    addIntent.putExtra("widget", true);
        
        
        // Request code 0 here does not clash with the launcher intent because the target
        // activities differ.
        views.setOnClickPendingIntent(R.id.btnAdd,
    			PendingIntent.getActivity(context, 0,
    					addIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        
        views.setOnClickPendingIntent(R.id.btnNext,
    			PendingIntent.getBroadcast(context, 1,
    					nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.btnPrev,
    			PendingIntent.getBroadcast(context, 2,
    					prevIntent,PendingIntent.FLAG_UPDATE_CURRENT));
        
        
        // Disable onclick for first line
        views.setOnClickPendingIntent(R.id.topRelativeLayout,
    			PendingIntent.getBroadcast(context, 3,
    					dummyIntent,PendingIntent.FLAG_UPDATE_CURRENT));
        
        // The month title and the refresh button share one reset broadcast.
        PendingIntent pending = PendingIntent.getBroadcast(context, 4, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.tvMonth, pending);
        views.setOnClickPendingIntent(R.id.btnRefresh, pending);

        // Addressing the provider component updates every placed instance with the same views.
        manager.updateAppWidget(new ComponentName(this.context, Week2Widget.class), views);
        

	}//end update

	/**
	 * Shows an empty drawable so no mark from a previous render is left.
	 */
	private static void setBlankImage(RemoteViews views, int id)
	{
		views.setImageViewResource(id, R.drawable.ic_blank);
	}

	/**
	 * Calls the view's setBackgroundColor through RemoteViews.
	 */
	private static void setBackgroundColor(RemoteViews views, int id, int color)
	{
		views.setInt(id, "setBackgroundColor", color);
	}

	/**
	 * Non-empty text also makes the view visible. Empty or null text leaves visibility unchanged,
	 * so callers hide slots explicitly with GONE.
	 */
	private static void setText(RemoteViews views, int id, String text)
	{
		views.setTextViewText(id, text);

		if( text!=null && !text.equals("") )
		{
			views.setViewVisibility(id, View.VISIBLE);
		}
	}



	/**
	 * Needs dayCells and dayIndex from buildDays. An event whose start date is in the grid goes
	 * into that cell, and multi-day events are copied into later cells inside their range. An
	 * event starting outside the grid is tested against every cell. Timed events that spill into
	 * other cells are marked spanned with spanKey set to their eventKey.
	 */
	private void assignEvents(List<CalendarEvent> events)
	{
		 
		// Tracks per day key whether an all-day event was seen. Once true it stays true: a timed
		// event followed by an all-day one first stores false, then true.
		final Hashtable<String,Boolean> eventDays = new Hashtable<String,Boolean>(); 
		
		// create a new calendar because Calendar is mutable
		Calendar eventCalendarStart = Calendar.getInstance();
		Calendar eventCalendarEnd = Calendar.getInstance();
		 
		if( events != null )
		{
			 for( int i=0; i!=events.size(); i++ )
			 {
				 
				if( dayIndex == null)
				{
					break;
				}
				 
				CalendarEvent ce = events.get(i);
				
				eventCalendarStart.setTimeInMillis(ce.startMillis);
				eventCalendarEnd.setTimeInMillis(ce.endMillis);
				 
				// All-day events use the startDate and endDate integers instead of the millis, and
				// the end is moved to 23:59:59 so its last day counts.
				if( ce.allDay == 1 )
				{
					eventCalendarStart = DateUtil.parseDate(Integer.parseInt(ce.startDate));
					eventCalendarEnd = DateUtil.parseDate(Integer.parseInt(ce.endDate));
					
					eventCalendarEnd.set(Calendar.HOUR_OF_DAY,23);
					eventCalendarEnd.set(Calendar.MINUTE,59);
					eventCalendarEnd.set(Calendar.SECOND,59);
				}
				 
				
				// Same key form as buildDays (day, 1-based month, year), so a hit means the event
				// starts on a visible day.
				final String key = DateUtil.dateKey(eventCalendarStart.get(Calendar.DAY_OF_MONTH), eventCalendarStart.get(Calendar.MONTH) + 1, eventCalendarStart.get(Calendar.YEAR));
				if( dayIndex.containsKey(key))
				{
							
					int p = dayIndex.get(key); 
					if( dayCells != null )
					{
						DayCell cell = dayCells.get(p);
						
					 	cell.colors.add(ce.getColor());
					 	cell.events.add(ce);
						
						
						// If an all-day event was seen on this day, the cell keeps hasAllDay;
						// otherwise the latest event's flag is stored.
						if( eventDays.containsKey(key))
						{
							boolean hasAllDays = eventDays.get(key);
							if( hasAllDays )
							{
								cell.hasAllDay = true;
							}
							else
							{
								cell.hasAllDay = ce.isAllDay();
								eventDays.put(key,cell.hasAllDay);
							}
						}
						else
						{
							cell.hasAllDay = ce.isAllDay();
							eventDays.put(key,cell.hasAllDay);
							
						}

						dayCells.set(p, cell);
					}//end if
							 
					// span across 2 or more days
					if(DateUtil.isMultiDay(this.context, ce.startMillis, ce.endMillis, ce.startDate, ce.endDate) )
					{
						// Only cells after the start cell are checked; dayIndex holds one key per
						// cell, so its size equals the number of cells. A cell counts when its
						// date lies strictly between the start and the end.
						for(int q=p+1; q<dayIndex.size(); q++)
						{
							
							DayCell cell2 = dayCells.get(q);
							final Calendar cal = DateUtil.getCalendar(cell2.day, cell2.month-1, cell2.year);
							if( cal.after(eventCalendarStart) && cal.before(eventCalendarEnd))
							{
								
								if( ce.allDay == 0 )
								{
								 	cell2.colors.add(ce.getColor());
								 	ce.spanned = true;
								 	ce.spanKey = ce.eventKey;
								 	cell2.events.add(ce);
								}
								else
								{
									cell2.events.add(ce);
								}
								
							}
						}
					}
				}//if(dayIndex.containsKey(key))
				else
				{	
				 	// need to loop for multiple days for enddate, repeat
				 	Calendar startCalendar = null;
				 	Calendar endCalendar = null;
				 	
				 	try
				 	{
				 	// The start falls before or after the grid, so every cell is tested. A timed
				 	// event covers a cell when 00:00:01 of that day lies strictly inside the
				 	// event. Example: an event from Sunday 20:00 to Tuesday 10:00 shows on Monday
				 	// and Tuesday but not Wednesday.
				 	Calendar calendar = Calendar.getInstance();
				 	
				 	for(int q=0; q!=dayCells.size(); q++)
					{
				 	
					 	DayCell tempCell = dayCells.get(q);
					 	if(ce.allDay == 0 )
					 	{
	
						 	calendar.set(Calendar.DAY_OF_MONTH, tempCell.day  );
						 	calendar.set(Calendar.MONTH, tempCell.month-1);
						 	calendar.set(Calendar.YEAR, tempCell.year );
						 	
						 	calendar.set(Calendar.HOUR_OF_DAY,0);
						 	calendar.set(Calendar.MINUTE,0);
						 	// Using one second past midnight keeps an event that ends exactly at
						 	// midnight off the following day.
						 	calendar.set(Calendar.SECOND, 1);
		
						 	if( calendar.after(eventCalendarStart) && calendar.before(eventCalendarEnd) && ce.allDay == 0 )
							{
							 	tempCell.colors.add(ce.getColor());
							 	ce.spanned = true;
							 	ce.spanKey = ce.eventKey;
							 	
							 	tempCell.events.add(ce);
							}
					 	}//end if 
					 	else
					 	{
					 		
					 		// for all day event only
					 		try
					 		{
	 
					 			// All-day bounds run from 00:00:00 of startDate to 23:59:59 of
					 			// endDate, and the cell's date is built through the same DateUtil
					 			// parsing.
					 			if( ce.startDate != null && ce.endDate != null && !ce.startDate.equals("") && !ce.endDate.equals(""))
					 			{
					 			int st = Integer.parseInt(ce.startDate);
					 			int ed = Integer.parseInt(ce.endDate);
					 			
					 			startCalendar = DateUtil.parseDate(st);
						 	
					 			startCalendar.set(Calendar.HOUR_OF_DAY,0);
					 			startCalendar.set(Calendar.MINUTE,0);
					 			startCalendar.set(Calendar.SECOND, 0);
					 			startCalendar.set(Calendar.MILLISECOND, 0);
						 	
					 			endCalendar =  DateUtil.parseDate(ed);
						 		
						 		
					 			endCalendar.set(Calendar.HOUR_OF_DAY,23);
					 			endCalendar.set(Calendar.MINUTE,59);
					 			endCalendar.set(Calendar.SECOND, 59);
					 			endCalendar.set(Calendar.MILLISECOND, 0);
						 	
					 			calendar = DateUtil.parseDate(DateUtil.toDateInt(tempCell.day, tempCell.month-1, tempCell.year));
					 			
					 			if( calendar.after(startCalendar) && calendar.before(endCalendar))
					 			{
									tempCell.colors.add(ce.getColor());
								 	ce.spanned = true;
								 	ce.spanKey = ce.eventKey;
								 	tempCell.events.add(ce);
					 			}
				 			
					 			}
					 		}
					 		catch(Exception e)
					 		{
					 			// A parse failure skips only this cell; the next cell is still
					 			// tried.
					 			e.printStackTrace();
					 		}
					 		
					
					 	}//end else
					}//end for
				}
			 	catch(Exception e)
			 	{
			 		// Any other failure stops the scan for this event, and the loop moves on to
			 		// the next event.
			 		e.printStackTrace();
			 	}
					
					
				}//else
				
				 
			 }//end for loop events				 
		}
	}
	
	
	/*
	 * Loop through Lastevents and new events for change of event
	 */
	private boolean eventsChanged()
	{
		// forceUpdate and forceRefresh short-circuit to a change. Otherwise the lists must have
		// the same size and match pairwise in order on key, color, location, description, start
		// time and recurrence.
		boolean isChanged = false;
		
		if( forceUpdate)
		{
			isChanged = true;
			return isChanged;
		}
		
		
		if( forceRefresh )
		{
			return true;
		}
		
		try
		{
			// With no previous list, as on the first run in a process, a redraw is always
			// requested.
			if( lastEvents != null )
			{
				if( lastEvents.size() == events.size() )
				{
					// Comparison is by position, so the same events in a different order count as
					// a change.
					for(int i=0; i!=lastEvents.size(); i++ )	
					{
						CalendarEvent e1 = lastEvents.get(i);
						CalendarEvent e2 = events.get(i);
						// Any exception, such as a null current list, is caught below and also
						// counts as a change.
						if( !e1.eventKey.equals(e2.eventKey)
								||  e1.getColor() != e2.getColor()
								|| e1.location != e2.location
								|| e1.description != e2.description
								|| e1.startMillis != e2.startMillis
								|| e1.recurrence != e2.recurrence)
						{
							isChanged = true;
							break;
						}
					} // end for
				}
				else
				{
					isChanged = true;
				}
			}
			else
			{
				isChanged = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			isChanged = true;
		}
		
		return isChanged;
	}
	
	
	/**
	 * weekStart 1 gives Monday; 0 or any other value gives Sunday.
	 */
	private static int firstDayOfWeek()
	{
		int firstDay = Calendar.SUNDAY;
        
        if( AppSettings.weekStart != 0 )
    	{
        	if( AppSettings.weekStart == 1 )
        	{
        		firstDay = Calendar.MONDAY;
        	}
    	}
        
        return firstDay;
	}
	
	
	
	/**
	 * Lunar info takes precedence over the alternate calendar. Null comes back when neither is
	 * enabled or the lookup throws.
	 */
	private static DayInfo getDayText(int currentDay, int currentMonth, int currentYear)
	{
	
		DayInfo dayInfo = null;
		 try
		 {
		if( AppSettings.showLunar )
		{
		 	dayInfo = getLunarDayInfo(currentYear, currentMonth, currentDay);
		}
		else if( AppSettings.showAltCalendar )
		{
			dayInfo = getAltDayInfo(currentYear, currentMonth, currentDay);
		}
	 	
		 }
		 catch(Exception e)
		 {
			e.printStackTrace(); 
		 }
		
		return dayInfo;
	}
	
		
	/**
	 * Calls TextView.setMaxLines on the remote view.
	 */
	private static void setMaxLines(RemoteViews views, int dismissId, int line)
	{
		views.setInt(dismissId, "setMaxLines", line);
	}
	
	 /**
	  * Takes a 0-based month. The result is cached under "year/month+1/day", so each date is
	  * computed once per cache lifetime.
	  */
	 private static DayInfo getLunarDayInfo(int year, int month, int dayOfMonth)
	 {
		 
		 final String key = year + "/" + (month+1) + "/" + dayOfMonth;
		 DayInfo dayInfo;
		 
		 if(EventComparators.dayInfoCache != null && EventComparators.dayInfoCache.containsKey(key))
		 {
			 dayInfo = EventComparators.dayInfoCache.get(key);
			 
		 }
		 else
		 {
			 
			 Calendar cal = Calendar.getInstance();
		 	 cal.set(Calendar.YEAR, year);
		 	 cal.set(Calendar.MONTH, month);
		 	 cal.set(Calendar.DAY_OF_MONTH,  dayOfMonth);
		 	 
		 	
		 	 try
		 	 {
		 	
		 	HolidayCache hc = new HolidayCache(cal);
		 	String dt = hc.getLunarDate();
		 	String h = hc.getLunarFestival(year, month, dayOfMonth);
		 	String f = hc.getSolarFestival(month, dayOfMonth);
		 	
		 	dayInfo = new DayInfo();
		 	dayInfo.dateText = dt;
		 	
		 	 // Both empty gives "", and a single non-empty one is used as is. Both present are
		 	 // joined lunar first with a separator, unless the solar text already contains the
		 	 // lunar text; then the lunar text alone is used.
		 	 if( f.equals("") && h.equals("") )
			 {
		 		 dayInfo.festivalText = "";
			 }
		 	 else if( !f.equals("") && h.equals("") )
			 {
		 		 dayInfo.festivalText = f;
			 }
			 else if( f.equals("") && !h.equals("") )
			 {
				 dayInfo.festivalText = h;
			 }
			 else
			 {
				 if( !f.contains(h) )
				{
					 dayInfo.festivalText = h + 
							 EventComparators.getSeparator(h,f)
							  + f;
				}
				else
				{
					 dayInfo.festivalText = h;
				} 
				 
			 }
		 	 
		 	 
		 	 }
		 	 catch(Exception e)
		 	 {
		 		e.printStackTrace();
		 		// On failure, empty texts are cached, so the date is not tried again while the
		 		// entry remains.
		 		dayInfo = new DayInfo();
		 		dayInfo.dateText = "";
		 		dayInfo.festivalText = "";
		 	 }
			 
		 	EventComparators.dayInfoCache.put(key, dayInfo); 
		 	
		 }
		 
	 	return dayInfo;
	 }
	 
	
	 /**
	  * Exceptions while recording the background action are printed and ignored, so one slot
	  * cannot stop the render.
	  */
	 private static void setBackgroundColorSafely(RemoteViews views, int dismissId, int color)
	 {
		 try
		 {
			 views.setInt(dismissId, "setBackgroundColor", color);
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
	 }
	 
	 /**
	  * Fills only the parts enabled in AppSettings, leaving the other text empty. It caches the
	  * result like the lunar lookup.
	  */
	 private static DayInfo getAltDayInfo(int year, int month, int dayOfMonth)
	 {
		 		 
		 final String key = year + "/" + (month+1) + "/" + dayOfMonth;
		 DayInfo dayInfo;
		 
		 if(EventComparators.dayInfoCache != null && EventComparators.dayInfoCache.containsKey(key))
		 {
			 dayInfo = EventComparators.dayInfoCache.get(key);
			 
		 }
		 else
		 {
			 
			 Calendar cal = Calendar.getInstance();
		 	 cal.set(Calendar.YEAR, year);
		 	 cal.set(Calendar.MONTH, month);
		 	 cal.set(Calendar.DAY_OF_MONTH,  dayOfMonth);
		 	 
		 	
		 	 try
		 	 {
		 	
		 	HolidayCache hc = new HolidayCache(cal);
		 	String dt = "";
		 	if( AppSettings.showAltDate )
		 	{
		 		dt = hc.getAltDate();
		 	}
		 	
		 	String f = "";
		 	if( AppSettings.showAltFestival )
		 	{ 	
		 		f = hc.getAltFestival(year, month,dayOfMonth);
		 	}
		 	
		 	dayInfo = new DayInfo();
		 	dayInfo.dateText = dt;
		 	dayInfo.festivalText = f;
		 	
		 	 }
		 	 catch(Exception e)
		 	 {
		 		e.printStackTrace();
		 		dayInfo = new DayInfo();
		 		dayInfo.dateText = "";
		 		dayInfo.festivalText = "";
		 	 }
			 
		 	EventComparators.dayInfoCache.put(key, dayInfo); 
		 	
		 }
		 
	 	return dayInfo;
	 }
	 
	
	 /**
	  * JobIntentService ties a job id to one service class, so 10002 must not be reused by another
	  * service in the app.
	  */
	 static void enqueue(Context context, Intent intent) {
	     enqueueWork(context, Week2WidgetService.class, 10002, intent);
	 }

	 /**
	  * Runs on the worker thread. Order matters: resources, holiday year and colors first, then
	  * today's date and widget size, then the cell build, event query, change check, event
	  * assignment and render.
	  */
	 @Override
	 protected void onHandleWork(Intent intent) {
	 	
	 
		 this.context = this;
		
		 // Sets up the CalendarService formats that updateWidget uses for the month and weekday
		 // names.
		 CalendarService.initResources(context);
		 
		if( widgetManager == null )
		{
			widgetManager = AppWidgetManager.getInstance(Week2WidgetService.this);
		}
		
		boolean alt = (AppSettings.showAltCalendar && (AppSettings.showAltDate || AppSettings.showAltFestival)) ? true : false ;
		 
		// Holidays are loaded for the year of the shifted target date, and only when that year
		// differs from the one already loaded.
		if( AppSettings.showLunar || alt || AppSettings.showHolidays )
		{
			Calendar cal = Calendar.getInstance();
	        cal.set(Calendar.DAY_OF_MONTH, selectedDay);
	        cal.set(Calendar.MONTH, selectedMonth-1);
	        cal.set(Calendar.YEAR, selectedYear);
	        
	        cal.set(Calendar.HOUR_OF_DAY, 0);
	        cal.set(Calendar.MINUTE, 0);
	        cal.set(Calendar.SECOND, 0);
	        
	        cal.add(Calendar.DATE, weekOffset * 7);
	        
	        int currentYear = cal.get(Calendar.YEAR);
	        if( currentYear != (HolidayCache.loadedYear) )
			{
				HolidayCache.loadYear(currentYear);			
			}
		}
		
		
		
		 
		// Colors are read again on every job, so theme changes take effect at the next run.
		holidayColor = ThemeColors.getHolidayColor();
		
		saturdayColor = ThemeColors.getSaturdayColor();
		
		weekdayColor = Color.BLACK;
		
		specialColor = ThemeColors.getSpecialColor();
		
		dateColor = ThemeColors.adjustColor(ThemeColors.getDateColor(),200);
		ThemeColors.getEventColor();
		allDayColor = ThemeColors.getAllDayColor();
		
		sundayBackground = ThemeColors.adjustColor(ThemeColors.getSundayBackground(), 200);
		saturdayBackground = ThemeColors.adjustColor(ThemeColors.getSaturdayBackground(),200);
		weekdayBackground = ThemeColors.adjustColor(ThemeColors.getWeekdayBackground(),200);
		todayBackground = ThemeColors.adjustColor(ThemeColors.getTodayBackground(),200);
		otherMonthColor = ThemeColors.getOtherMonthColor();
		
		defaultTextColor = ThemeColors.getDefaultTextColor();
		
		if(powerManager == null)
		{
			powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		}
		 
		// Only the date of this Calendar is used; the selected date always becomes today, with a
		// 1-based month.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		 
		selectedDay = cal.get(Calendar.DATE);
		selectedMonth = cal.get(Calendar.MONTH) + 1;
		selectedYear = cal.get(Calendar.YEAR);
		 
		// Integer width divided by seven and truncated; the icon is half a cell, converted from dp
		// to pixels.
		totalWidth = AppSettings.widgetWidth;
		cellWidth = (int)(totalWidth/7.0f) ;
		iconSize = (int)DateUtil.dpToPx(context, cellWidth * 0.5f);
		
		// A missing extra means false, so forceUpdate must be set on each request that needs it.
		if( intent != null )
		{
			forceUpdate = intent.getBooleanExtra("forceupdate",false);
		}
		 
	 	 // Collects the ids of every placed instance; with none, no work is done.
	 	 ComponentName thisWidget = new ComponentName(context, Week2Widget.class);
         
         // Get all ids
         int[] appWidgetIds = widgetManager.getAppWidgetIds(thisWidget); 
         
         // While the screen is off or no widget exists nothing is drawn, and forceRefresh stays
         // set for a later job.
         boolean screenOn = powerManager.isScreenOn();
         if( screenOn && appWidgetIds.length > 0 )
         {
        	final Context cx = this.context;
        	final AppWidgetManager wm = widgetManager;
        	
        	
        	// Fills dayCells and dayIndex; assignEvents depends on both.
        	dayCells = buildDays(selectedDay, selectedMonth, selectedYear);
    		
    		
    		if( dayCells != null )
    		{
    			
    			// Computed from the current time, not from the offset week.
    			Calendar calendar = Calendar.getInstance();
    			final String key = DateUtil.toKey(calendar);
    			
    			
    			
    			if( dayCells != null )
    			{
    				// The query range is the date of the first cell through the date of the last
    				// cell.
    				DayCell cell = dayCells.get(0);
    				int firstMonth = cell.month;
    				int firstDay = cell.day;
    				int firstYear = cell.year;
    				
    				rangeStart = Calendar.getInstance();
    		    	rangeStart.set(Calendar.DATE, firstDay);
    		    	rangeStart.set(Calendar.MONTH, firstMonth -1);
    		    	rangeStart.set(Calendar.YEAR, firstYear);
    		    	
    				DayCell cell2 = dayCells.get(dayCells.size()-1);
    				int lastMonth = cell2.month;
    				int lastDay = cell2.day;
    				int lastYear = cell2.year;
    				
    				rangeEnd = Calendar.getInstance();
    				rangeEnd.set(Calendar.DATE, lastDay);
    				rangeEnd.set(Calendar.MONTH, lastMonth -1);
    				rangeEnd.set(Calendar.YEAR, lastYear);
    				
    				
    				
    			}
    			
    			// Prepares the provider, then loads events for the visible range.
    			CalendarProvider.prepare(context, false);
    			events = CalendarProvider.getEvents(context.getContentResolver(), this.context, rangeStart, rangeEnd);
    			
        		// || short-circuits, so eventsChanged is only evaluated when the key is unchanged.
        		if( !key.equals(lastKey)
        				|| eventsChanged() )
        		{
	    	        // The new key and list are stored before drawing, so the next job compares
	    	        // against this run.
	    	        lastKey = key;
	    	        
	    	        lastEvents = events;
    	        
	    	        // Must run before updateWidget, which reads the events attached to each cell.
	    	        assignEvents(events);
	    	        
	    	        updateWidget(cx, wm);
	 
                }
    			
    		}
    		// A forced refresh is used up once the cells have been built, whether or not a redraw
    		// followed.
    		forceRefresh = false;
         }
	 }
	 
}
