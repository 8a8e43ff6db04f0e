/*
 * Draws one month as a seven-column grid of day cells for year, week and day screens, and colours
 * those cells from events and festival tables. Setup goes through renderCalendar, which stores the
 * mode flags, calls setSelectedDate, then loadDrawables, then rebuildView. rebuildView inflates
 * the layout, takes the month's DayCell list from the static dayItemCache or builds it with
 * buildDayItems, and binds it to a DayAdapter. In cross-day mode a table keyed by "month/day" maps
 * each day to either a real event id or a festival table id; buildCrossDayEvents builds it from
 * loaded events and from per-year festival tables held in static Hashtables shared by every
 * instance. Touches on the grid go to MonthTouchListener, which reports the pressed row to an
 * OnDayClickListener and posts the selected date on an EventBus.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class MiniMonthView extends LinearLayout
{
	/**
	 * Delay before a tap highlight is cleared by ResetBackgroundThread.
	 */
	public static final long oneSecondMillis = 1 * 1000;
	/**
	 * Largest movement in pixels on either axis, between press and release, that isTap still
	 * counts as a tap.
	 */
	public static final float touchSlop = 20;
	
	public enum ViewMode {YEAR_USE, WEEK_USE, DAY_USE}
    /**
     * Chooses the layout in rebuildView: WEEK_USE inflates the larger mini layout and every other
     * mode the tiny one; WEEK_USE and DAY_USE also get the week number and header text sizing.
     */
    public ViewMode mode = ViewMode.YEAR_USE;
    
    public Context context;
    public LayoutInflater inflater;
    
    /**
     * Today's date with a 1-based month, read again by initToday on every setSelectedDate; the
     * adapter compares each cell against it to draw the today circle.
     */
    public int todayDay = 0;
    public int todayMonth = 0;
    public int todayYear = 0;
    
    /**
     * Selected date with a 1-based month; selectedYear stays 0 until setSelectedDate runs, and
     * hasSelection uses that as its test.
     */
    public int selectedDay = 0;
    public int selectedMonth = 0;
    public int selectedYear = 0;
    
    public Calendar selectedCalendar;
    
	public View rootView;
    public TextView dayOfWeek1;
    public TextView dayOfWeek2;
    public TextView dayOfWeek3;
    public TextView dayOfWeek4;
    public TextView dayOfWeek5;
    public TextView dayOfWeek6;
    public TextView dayOfWeek7;
    public TextView weekNumber;
    
    public ExpandableHeightGridView gridView;
    
    /**
     * When true the grid shows colour-coded days from crossDayEvents instead of a selected day,
     * and the weekday bar is hidden.
     */
    public boolean crossDayMode = false;
    /**
     * Maps "month/day" with a 1-based month and no zero padding, such as "3/5", to either "[EVRX]"
     * plus an event row id or "tableId|name" for a festival; getView reads it only for cells of
     * the selected month and year.
     */
    public Hashtable<String, String> crossDayEvents = new Hashtable<String, String>();
    public ArrayList<CalendarEvent> eventList = new ArrayList<CalendarEvent>();
    
    public Drawable todayBackground;
    public Drawable selectedBackground;
    public Drawable holidayBackground;
    public Drawable todayCircle;
    public Drawable hkStatCircle;
    public Drawable selectedBgDrawable;
    public ColorDrawable selectedPaleBg;
    
    /**
     * Text colours for the Sunday and Saturday columns, read from preferences in loadDrawables.
     * buildDayItems writes them into each cell, so cached cell lists keep the colours they were
     * built with until clearCaches runs.
     */
    public int weekendColor;
    public int saturdayColor;
    
    public boolean isCurrentMonth = false;
    public boolean useFontRequest = false;

    public boolean rangeMode = false;	// weekly mode
    /**
     * In range mode the week from rangeStart to rangeEnd, computed in loadDrawables, is shaded
     * instead of a single selected day, and the touch listener reports its row.
     */
    public Calendar rangeStart;
    public Calendar rangeEnd;
    
    /**
     * One DayCell list per month, keyed by dateKey with the day fixed at 1 and shared by all
     * instances; entries leave only through clearCaches.
     */
    public static Hashtable<String, ArrayList<DayCell>> dayItemCache = new Hashtable<String, ArrayList<DayCell>>();
    public ArrayList<DayCell> dayItems;
    
    public DayAdapter adapter;
    
    public OnDayClickListener dayClickListener;
    
    public static int pressHighlightColor = android.graphics.Color.parseColor("#88fff59d");
    
    /**
     * Supplies findEventById and the eventsById map for cross-day cells; while it is null, event
     * colours are not drawn and collected events are not merged anywhere.
     */
    public MiniYearView yearView;
    
    /**
     * Per-year festival tables keyed by year, each mapping "month/day" to a name; the static
     * synchronized getters below fill them on first use and share them across all instances.
     */
    public static Hashtable<Integer, Hashtable<String, String>> generalFestCache = new Hashtable<Integer, Hashtable<String, String>>();
    public static Hashtable<Integer, Hashtable<String, String>> worshipFestCache = new Hashtable<Integer, Hashtable<String, String>>();
    public static Hashtable<Integer, Hashtable<String, String>> solarTermCache = new Hashtable<Integer, Hashtable<String, String>>();
    public static Hashtable<Integer, Hashtable<String, String>> chineseFestCache = new Hashtable<Integer, Hashtable<String, String>>();
    public static Hashtable<Integer, Hashtable<String, String>> publicHolidayCache = new Hashtable<Integer, Hashtable<String, String>>();
    public static Hashtable<Integer, Hashtable<String, String>> hkStatCache = new Hashtable<Integer, Hashtable<String, String>>();
    
    /**
     * Event source id passed to MiniYearView.loadEvents; the values -999 to -994 name festival
     * tables and make buildCrossDayEvents return null.
     */
    public int festivalType = 0;
    
    /**
     * Background used for a cross-day entry that carries neither the event marker nor a table id;
     * reloadFest replaces it.
     */
    public ColorDrawable generalFestDrawable = new ColorDrawable(YearActivity.generalFestColor);
    
    /**
     * Receives the selected date as a CalendarDate on each tap; while null, taps post nothing and
     * the highlight is not cleared by the timer.
     */
    public EventBus eventBus = null;
    
    /**
     * Factor passed to applyTextScale for each day cell's text; onMeasure lowers it when the month
     * must fit a box of fixed height.
     */
    public float textScale = 9;
    public boolean pressHighlightEnabled = true;
    /**
     * While true, a press neither highlights the grid nor triggers the click report or the date
     * post.
     */
    public boolean touchBlocked = false;
    
    public MiniMonthView(Context context) 
    {
        super(context);
    }
    
    public MiniMonthView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    /**
     * Empties the day-cell cache and the Chinese, public-holiday and general festival caches so
     * they reload on next use; the worship, solar-term and statutory-holiday caches keep their
     * entries.
     */
    public static void clearCaches()
    {
    	try
    	{
    		if (dayItemCache != null)
    			dayItemCache.clear();
    		if (chineseFestCache != null)
    			chineseFestCache.clear();
    		if (publicHolidayCache != null)
    			publicHolidayCache.clear();
    		if (generalFestCache != null)
    			generalFestCache.clear();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    // returns Calendar.SUNDAY or Calendar.MONDAY as the first day of the week
    public static int getWeekStartDay()
    {
    	// Any weekStartIndex other than 1, including 0, yields Sunday.
    	int result = Calendar.SUNDAY;
		if (Settings.weekStartIndex == 0)
		{
			result = Calendar.SUNDAY;
		}
		else if (Settings.weekStartIndex == 1)
    	{
    		result = Calendar.MONDAY;
    	}
		
		return result;
    }
    
    public static DatePickerOptions getDayInfo(int day, int month, int year)
	{
		// Defaults stay in place when calendarType is 0, lunar data is not loaded, getHoliday
		// returns null or any step throws. Any holiday text sets lunarEnabled, a leading "#" sets
		// weekStartSunday and text accepted by isMarkedLabel sets notifyEnabled; buildDayItems
		// turns these flags into cell text colours.
		DatePickerOptions result = new DatePickerOptions();
		
		try
		{
			if(Settings.calendarType > 0)
    		{
				if (LunarDate.lunarData != null)
				{
					TextHolder text = CalendarUtils.getHoliday(day, month, year);
			    	if (text != null)
	    			{
				    	result.lunarEnabled = true;
				    	if (text.text.trim().startsWith("#"))
	    				{
						    result.weekStartSunday = true;
						    // In special mode the "#" marker is stripped before the label test, so
						    // isMarkedLabel sees the bare text.
						    if (Settings.isAnySpecialMode())
						    {
							    text.text = text.text.replace("#", "");
	    			    	}
	    				}
				    	
				    	if (CalendarUtils.isMarkedLabel(text.text))
			    		{
				    		result.notifyEnabled = true;
			    		}
	    			}
				}
	    	}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
    
    /**
     * Loads the statutory holidays of a year once through HolidayLoader and caches them. The
     * synchronized static getters share one class lock, so only one of these loaders runs at a
     * time.
     */
    public static synchronized Hashtable<String, String> getHkStatHolidays(Context context, int year)
    {
    	Hashtable<String, String> result = new Hashtable<String, String>();
    	
        if (hkStatCache.containsKey(year) == false && context != null)
        {
    		ArrayList<ValueBundle> holidays = new ArrayList<ValueBundle>();
    		HolidayLoader.addHolidays(context, holidays, year);
        	for (int i = 0; i != holidays.size(); i++)
            {
        		ValueBundle holiday = holidays.get(i);
                // Key is "secondValue/thirdValue" of each ValueBundle; when two holidays share a
                // key the first label is kept.
                String key = holiday.secondValue + "/" + holiday.thirdValue;    
                String value = holiday.label;
                if (result.containsKey(key) == false)
                	result.put(key, value);
            }
    		
        	hkStatCache.put(year, result);
        	Log.d("calendar", "HK statutory holiday loaded.");
        }
        else
        {
        	result = hkStatCache.get(year);
        	Log.d("calendar", "HK statutory holiday cache hit size: " + result.size());
        }
        
        return result;
    }
    
    /**
     * A null from loadPublicHolidays is not cached, so the load is tried again on the next call,
     * and callers get an empty table instead of null.
     */
    public static synchronized Hashtable<String, String> getPublicHolidays(int year)
    {
    	Hashtable<String, String> yearFestMap = new Hashtable<String, String>();
    	    	
        if (publicHolidayCache.containsKey(year) == false)
        {
        	yearFestMap = LunarDate.loadPublicHolidays(year);
        	
        	if (yearFestMap != null)
        		publicHolidayCache.put(year, yearFestMap);
        }
        else
        {
        	yearFestMap = publicHolidayCache.get(year);
        	Log.d("calendar", "Public holiday hit size: " + yearFestMap.size());
        }
        
        if (yearFestMap == null)
        	return new  Hashtable<String, String>();
        
        return yearFestMap;
    }
    
    /**
     * On a miss, loadGeneralFests fills the static LunarDate.generalFests table, and the table
     * that field then refers to is cached for the year.
     */
    public static synchronized Hashtable<String, String> getGeneralFests(int year)
    {
    	Hashtable<String, String> result = new Hashtable<String, String>();
    	
        if (generalFestCache.containsKey(year) == false)
        {
        	LunarDate.loadGeneralFests(year);
        	result = LunarDate.generalFests;
        	generalFestCache.put(year, result);
        }
        else
        {
        	result = generalFestCache.get(year);
        	Log.d("calendar", "General west fest hit size: " + result.size());
        }
        
        return result;
    }
    
    /**
     * Converts every solar day of the year to its lunar date, looks up the "lunarMonth/lunarDay"
     * key in twWorship and stores each hit under the solar "month/day" key. When twWorship is null
     * nothing is computed or cached and an empty table is returned, so the work is tried again on
     * a later call.
     */
    public static synchronized Hashtable<String, String> getWorshipFests(int year)
    {
    	Hashtable<String, String> result = new Hashtable<String, String>();

        if (worshipFestCache.containsKey(year) == false)
        {
        	if (LunarDate.twWorship != null)
        	{
        		Calendar cal = CalendarUtils.toCalendar(1, 0, year);
            	
            	// The bound allows 366 iterations for a leap year; the year check ends the walk
            	// earlier once the date passes December 31.
            	for (int i = 1; i != 367; i++)
            	{
            		if (cal.get(Calendar.YEAR) != year)
            			break;
            		
            		int solarMonth = cal.get(Calendar.MONTH) + 1;
                	int solarDay = cal.get(Calendar.DAY_OF_MONTH);
    	    		
                	// Chinese date
                	LunarDate lunar = new LunarDate(cal);
                	int currentLunarMonth = lunar.lunarMonth;
                	int currentLunarDay = lunar.lunarDay;
                	String lunarKey = currentLunarMonth + "/" + currentLunarDay;
                	lunarKey = lunarKey.trim();
                	
                	if (LunarDate.twWorship.containsKey(lunarKey))
                	{
                		String value = LunarDate.twWorship.get(lunarKey);
                		String key = solarMonth + "/" + solarDay;
                		
                		if (result.containsKey(key) == false)
                			result.put(key, value);
                	}
                	
                	cal.add(Calendar.DAY_OF_MONTH, 1);
            	}

            	worshipFestCache.put(year, result);
            	Log.d("calendar", "TW worship COMPUTED.");
        	}
        }
        else
        {
        	result = worshipFestCache.get(year);
        	Log.d("calendar", "TW worship cache hit size: " + result.size());
        }
        
        return result;
    }
    
	/**
	 * Copies each source entry into destination as "tableId|name", such as "-999|" followed by the
	 * name, skipping days that already hold an entry, so whatever was added first for a day wins.
	 * Either table being null makes it a no-op.
	 */
	public static void addFestivals(Hashtable<String, String> destination, Hashtable<String, String> source, long tableId) 
	{
		if (source == null || destination == null)
			return;
		
		for (String key : source.keySet()) 
		{
		    if (!destination.containsKey(key))
		    {
		        String value = tableId + "|" + source.get(key);
		        destination.put(key, value);
		    }
		}
	}

	/**
	 * Merges the festival tables named in the semicolon-separated watch list into crossDayEvents
	 * in list order, so an earlier table wins on a shared day. Each id picks one getter; -998,
	 * -996 and -994 need Settings.isChinese, -997 needs Chinese or Japanese, and -999 and -995
	 * always load. A non-numeric item throws in parseLong, which is caught and skips the remaining
	 * items.
	 */
	public static void addVirtualFests(Hashtable<String, String> crossDayEvents, Context context, int year)
	{
		try
		{
			if (!Settings.multiSelectedYearlyWatchList.equals(""))
			{
				Hashtable<String, String> fests = null;
				String[] items = Settings.multiSelectedYearlyWatchList.split(";");	// ex. "-999;-998"
				for (int k = 0; k != items.length; k++)
				{
					String item = items[k];
					
					// Empty items come from a leading, trailing or doubled separator.
					if (item.equals(""))
						continue;
					
					long tableId = Long.parseLong(item);
					
					if (tableId == -999L)
					{
						fests = MiniMonthView.getGeneralFests(year);
						addFestivals(crossDayEvents, fests, tableId);
					}
					else if (tableId == -998L && Settings.isChinese)
					{
						fests = MiniMonthView.getChineseFests(context, year);
						addFestivals(crossDayEvents, fests, tableId);
					}
					else if (tableId == -997L && (Settings.isChinese || Settings.isJapanese))
					{
						fests = MiniMonthView.getSolarTerms(context, year);
						addFestivals(crossDayEvents, fests, tableId);
					}
					else if (tableId == -996L && Settings.isChinese)
					{
						fests = MiniMonthView.getWorshipFests(year);
						addFestivals(crossDayEvents, fests, tableId);
					}
					else if (tableId == -995L)
					{
						fests = MiniMonthView.getPublicHolidays(year);
						addFestivals(crossDayEvents, fests, tableId);
					}
					else if (tableId == -994L && Settings.isChinese)
					{
						fests = MiniMonthView.getHkStatHolidays(context, year);
						addFestivals(crossDayEvents, fests, tableId);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
    		Log.e("calendar", "prepareCrossDayEvent (virtual)... error!");
		}
	}
	
	/**
	 * Builds the cross-day table for one month with a 1-based month: first each loaded event marks
	 * its days with "[EVRX]" plus its row id and is recorded in outEventMap, then the watched
	 * festival tables are merged in. Both steps skip days already present, so events win over
	 * festivals and earlier events over later ones. Returns null without touching outEventMap when
	 * festivalType names a festival table, and refreshCrossDayEvents then keeps its old table.
	 */
	public final Hashtable<String, String> buildCrossDayEvents(Context context, int month, int year, Hashtable<Long, CalendarEvent> outEventMap)
	{
		if (festivalType == -999
				|| festivalType == -998
				|| festivalType == -997
				|| festivalType == -996
				|| festivalType == -995
				|| festivalType == -994)
			return null;
		
		// loadEvents and toCalendar take a 0-based month.
		int selectedMonthIdx = month - 1;
		ArrayList<CalendarEvent> events = MiniYearView.loadEvents(context, selectedMonthIdx, year, festivalType);
		Calendar monthStart = CalendarUtils.toCalendar(1, selectedMonthIdx, year);
		int actualDaysInMonth = monthStart.getActualMaximum(Calendar.DAY_OF_MONTH);
		Hashtable<String, String> crossDayEvents = new Hashtable<String, String>();
		Calendar dayOfTargetMonth = Calendar.getInstance();
		Calendar multiDayEventStartDate = Calendar.getInstance();
		Calendar multiDayEventEndDate = Calendar.getInstance();
		
		// 1. compute event dates of the month
		for (int i = 0; i != events.size(); i++)
		{
			CalendarEvent event = events.get(i);
			
			if (event.isMultiDay())
			{
				try
				{
					// A multi-day event carries its first and last day as day numbers in the
					// accountName and calendarName strings; if either is null or empty the event
					// is skipped, and a non-numeric value is caught below.
					String multiDayStartDateTxt = event.accountName;
					String multiDayEndDateTxt = event.calendarName;
					
					if(multiDayStartDateTxt != null && multiDayEndDateTxt != null && multiDayStartDateTxt.equals("") == false && multiDayEndDateTxt.equals("") == false)
					{
						int multiDayStartDateInteger = Integer.parseInt(multiDayStartDateTxt);
						int multiDayEndDateInteger = Integer.parseInt(multiDayEndDateTxt);
						multiDayEventStartDate = CalendarUtils.fromDayNumber(multiDayStartDateInteger);
						multiDayEventEndDate = CalendarUtils.fromDayNumber(multiDayEndDateInteger);
						// Widening the range to the start of the first day and the end of the last
						// day puts the probe of every covered day inside it.
						multiDayEventStartDate.set(Calendar.HOUR_OF_DAY, 0);
						multiDayEventStartDate.set(Calendar.MINUTE, 0);
						multiDayEventStartDate.set(Calendar.SECOND, 0);
						multiDayEventStartDate.set(Calendar.MILLISECOND, 0);
						multiDayEventEndDate.set(Calendar.HOUR_OF_DAY, 23);
						multiDayEventEndDate.set(Calendar.MINUTE, 59);		// expand to the latest time of a whole day (23:59:59)
						multiDayEventEndDate.set(Calendar.SECOND, 59);		// expand to the latest time of a whole day (23:59:59)
						multiDayEventEndDate.set(Calendar.MILLISECOND, 0);
	
						dayOfTargetMonth.setTime(monthStart.getTime());
						// one second past midnight, so that a start at 00:00:00 counts as "after"
						dayOfTargetMonth.add(Calendar.SECOND, 1);
						// Worked case: for an event from the 3rd to the 5th, the probes on the 1st
						// and 2nd are not after the start and are skipped, the 3rd to the 5th are
						// after the start and not past 23:59:59 of the 5th and get marked, and the
						// 6th is past both so the loop stops. An event that began in an earlier
						// month marks from the 1st; one that ended before the month stops on the
						// 1st.
						for (int dayInMonth = 1; dayInMonth != actualDaysInMonth + 1; dayInMonth++)
						{
							// build the correct date for compare
							dayOfTargetMonth.set(Calendar.DAY_OF_MONTH, dayInMonth);
								
							if (dayOfTargetMonth.after(multiDayEventStartDate) && dayOfTargetMonth.after(multiDayEventEndDate))
								break;// got the last of interest
							
							if (dayOfTargetMonth.after(multiDayEventStartDate))
							{
								String key = (dayOfTargetMonth.get(Calendar.MONTH) + 1) + "/" + dayOfTargetMonth.get(Calendar.DAY_OF_MONTH);
								
								if (crossDayEvents.containsKey(key) == false)
								{
									String value = "[EVRX]" + event.rowId;
									crossDayEvents.put(key, value);
									outEventMap.put(event.rowId, event);
								}
							}
						}// end of for loop to expand date of all days
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else	// non multi day event
			{
				// A single-day event marks only the day of its start time, whatever its end.
				dayOfTargetMonth.setTimeInMillis(event.startMillis);
				String key = (dayOfTargetMonth.get(Calendar.MONTH) + 1) + "/" + dayOfTargetMonth.get(Calendar.DAY_OF_MONTH);
				if (crossDayEvents.containsKey(key) == false)
				{
					String value = "[EVRX]" + event.rowId;
	    			crossDayEvents.put(key, value);
	    			outEventMap.put(event.rowId, event);
				}
			}
		}
		
		// Events are already in the table when the festivals are merged, so on a shared day
		// addFestivals keeps the event entry.
		Log.d("calendar", "prepareCrossDayEvent (virtual)...");
		
		// 2. compute virtual calendars
		addVirtualFests(crossDayEvents, context, year);
		
		Log.d("calendar", "prepareCrossDayEvent (virtual)... finished.");
		
		return crossDayEvents;
	}

	/**
	 * Recreates the view and makes the layout according to the dimension and density for example
	 */
	public final void rebuildView()
	{
		// Preconditions: context must be set, and setSelectedDate and loadDrawables must have run,
		// since the header text, the day colours and the cache key come from their fields;
		// renderCalendar calls them in that order. Each call replaces all child views and the
		// adapter, so the headers come back at their layout sizes even if onMeasure had shrunk
		// them.
		boolean wideScreen = CalendarUtils.isWideLayout(context);
		float scale = CalendarUtils.getScreenScale(context);
		// view from xml
    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	// Removing the children first keeps repeated rebuilds from stacking inflated layouts.
    	this.removeAllViews();
    	
    	if (mode == ViewMode.YEAR_USE)
		{
	    	rootView = inflater.inflate(R.layout.monthview_mini_tiny, null);
		}
		else if (mode == ViewMode.WEEK_USE)
		{
			rootView = inflater.inflate(R.layout.monthview_mini, null);
		}
    	else if (mode == ViewMode.DAY_USE)
		{
    		rootView = inflater.inflate(R.layout.monthview_mini_tiny, null);
		}
    	else
    	{
	    	rootView = inflater.inflate(R.layout.monthview_mini_tiny, null);
    	}
    	
	   this.addView(rootView);
	   
	   dayOfWeek1 = (TextView)rootView.findViewById(R.id.txtDW1);
	   dayOfWeek2 = (TextView)rootView.findViewById(R.id.txtDW2);
	   dayOfWeek3 = (TextView)rootView.findViewById(R.id.txtDW3);
	   dayOfWeek4 = (TextView)rootView.findViewById(R.id.txtDW4);
	   dayOfWeek5 = (TextView)rootView.findViewById(R.id.txtDW5);
	   dayOfWeek6 = (TextView)rootView.findViewById(R.id.txtDW6);
	   dayOfWeek7 = (TextView)rootView.findViewById(R.id.txtDW7);
	   monthTitle =(TextView)rootView.findViewById(R.id.tvMonth);
	   weekdayLayout = (LinearLayout)rootView.findViewById(R.id.weekdayLayout);
	   
	   // Week and day modes show a week number and size the seven weekday letters at 12, or 13
	   // with large text.
	   if (mode == ViewMode.DAY_USE || mode == ViewMode.WEEK_USE)
	   {
		   weekNumber = (TextView)rootView.findViewById(R.id.tvWeekNo);
		   
		   int textSizeToApply = 12;
		   if(CalendarUtils.isLargeText(context))
		   {
			   textSizeToApply = 13;
		   }
		   CalendarUtils.applyTextScale(context, dayOfWeek1, textSizeToApply);
		   CalendarUtils.applyTextScale(context, dayOfWeek2, textSizeToApply);
		   CalendarUtils.applyTextScale(context, dayOfWeek3, textSizeToApply);
		   CalendarUtils.applyTextScale(context, dayOfWeek4, textSizeToApply);
		   CalendarUtils.applyTextScale(context, dayOfWeek5, textSizeToApply);
		   CalendarUtils.applyTextScale(context, dayOfWeek6, textSizeToApply);
		   CalendarUtils.applyTextScale(context, dayOfWeek7, textSizeToApply);
		   if(weekNumber != null)
	       {
	    	   CalendarUtils.applyTextScale(context, weekNumber, textSizeToApply);
	       }
    	   
    	   if(monthTitle != null)
	       {
    		   // Title and week number size is 14 normally; with large text it is 18, lowered to
    		   // 16 on a wide layout at scale 1.3 or below. Worked case: large text, wide layout
    		   // and scale 1.2 give 16.
    		   int textSize2Use = 14;
    		   if(CalendarUtils.isLargeText(context))
    		   {
    			   textSize2Use = 18;
    			   if(scale <= 1.3 && wideScreen == true)
        		   {
    				   textSize2Use = 16;
        		   }
    			   
    			   // Wide, low-density screens with large text get 15dp of bottom padding under
    			   // the week number and title.
    			   if (CalendarUtils.isHighDensity(context) == false)
	    	   		{
    				   if (wideScreen == true)
    				   {
    					  if (weekNumber != null && monthTitle != null)
	    	               {
    						  int defaultPadding = (int) CalendarUtils.dpToPx(context, 15f);
    						  weekNumber.setPadding(weekNumber.getPaddingLeft(), weekNumber.getPaddingTop(),weekNumber.getPaddingRight(), defaultPadding);
	    	                  monthTitle.setPadding(monthTitle.getPaddingLeft(), monthTitle.getPaddingTop(),monthTitle.getPaddingRight(), defaultPadding);
	    	               }
    				   }
	    	   		}
    		   }
    		   else
    		   {
    			   // check wide screen & resolution & view mode to adjust padding of month title and week number
    	    	   if (scale >= 1.6 && wideScreen == true)
    	    	   {
    	    		   // In week mode on a wide layout at scale 1.6 or more, the title and week
    	    		   // number get 5dp of bottom padding, or 12dp from scale 1.75; scale 1.8, for
    	    		   // example, gives 12dp.
    	    		   if (mode == ViewMode.WEEK_USE)
	    	    	   {
    	    			   if(weekNumber != null && monthTitle != null)
        	               {
        	    			   int padding = 5;
        	    			   if(scale >= 1.75)
	    			    	   {
        	    				   padding = 12;
	    			    	   }
        	    			   int defaultPadding = (int) CalendarUtils.dpToPx(context, padding);
	    		               weekNumber.setPadding(weekNumber.getPaddingLeft(), weekNumber.getPaddingTop(),weekNumber.getPaddingRight(), defaultPadding);
	    		               monthTitle.setPadding(monthTitle.getPaddingLeft(), monthTitle.getPaddingTop(),monthTitle.getPaddingRight(), defaultPadding);
        	               }
	    	    	   }
	    	    	   else if (mode == ViewMode.DAY_USE)
	    	    	   {
	    	    		   // In day mode the same screens reveal a spacer view instead of adding
	    	    		   // padding.
	    	    		   View dummyPadding = findViewById(R.id.dummyPaddingView4DayUse);
	    	    		   if(dummyPadding != null)
    	                   {
	    	    			   dummyPadding.setVisibility(VISIBLE);
    	                   }
	    	    	   }
    	    	   }
    		   }
    		   
    		   CalendarUtils.applyTextScale(context, monthTitle, textSize2Use);
    		   if(weekNumber != null)
    	       {
    	    	   CalendarUtils.applyTextScale(context, weekNumber, textSize2Use);
    	       }
	       }
	   }
	   else
	   {
		   // Year mode on a wide, low-density screen pads the bottom of the week number bar by
		   // 15dp.
		   if (wideScreen && !CalendarUtils.isHighDensity(context))
		   {
			   RelativeLayout weekNumberBar = (RelativeLayout) findViewById(R.id.weekNumberBar);
			   if (weekNumberBar != null)
			   {
				   int bottomPadding = (int) CalendarUtils.dpToPx(context, 15f);
				   weekNumberBar.setPadding(weekNumberBar.getPaddingLeft(), weekNumberBar.getPaddingTop(), weekNumberBar.getPaddingRight(), bottomPadding);
			   }
		   }
	   }
	   
	   // Both read weekdayLayout and monthTitle, so they must follow the lookups above.
	   updateWeekdayVisibility();
	   updateTitleVisibility();

    	// view for grid view
    	gridView = (ExpandableHeightGridView)rootView.findViewById(R.id.gridview);
    	
    	updateHeaders();		// also set weekday name column
    	
		// The day is fixed at 1, so every date of a month shares one cache entry, built at most
		// once per month until clearCaches runs.
		String currentKey = CalendarUtils.dateKey(1, selectedMonth, selectedYear);
		
		if (dayItemCache.containsKey(currentKey) == false)
		{	
			dayItems = buildDayItems(context, 1, selectedMonth, selectedYear);
			dayItemCache.put(currentKey, dayItems);
		}
		else
			dayItems = dayItemCache.get(currentKey);
		
		// MonthTouchListener reads gridView, adapter and the range fields of this view when a
		// touch arrives, not when it is created.
		gridView.setOnTouchListener(new MonthTouchListener(this));
		
    	adapter = new DayAdapter(context, dayItems);
        gridView.setAdapter(adapter);
        gridView.setExpanded(true);
        
        // In range mode on a wide layout at scale 1.8 or below, a six-row month of 42 cells hides
        // the weekday bar to save height; otherwise the bar follows updateWeekdayLayout.
        if(rangeMode == true)
        {
        	if (CalendarUtils.isWideLayout(context) && scale <= 1.8F)
        	{
    			if(dayItems != null && dayItems.size() >= 42)
    			{
    				weekdayLayout.setVisibility(GONE);
    			}
    			else
    			{
    				updateWeekdayLayout();
    			}
        	}
        	else
        	{
        		updateWeekdayLayout();
        	}
        }
        else
        {
        	updateWeekdayLayout();
        }
        
        // Runs last, so its hiding wins over the visibility set above.
        hideWeekNumberBar(context);
	}
	
	public TextView monthTitle;
	public LinearLayout weekdayLayout;

	/**
	 * Prepares a month's data without touching the views, for a later refresh(data): the cross-day
	 * table and its event map come from buildCrossDayEvents, and the cell list comes from the
	 * shared cache or from a fresh build that is then cached. crossDayEventMap is created inside
	 * the argument, so the same map is both filled and kept. The result still depends on this
	 * view's festivalType and colours.
	 */
	public MonthData buildMonthData(Context context, int day, int month, int year) {
	    MonthData data = new MonthData();

	    data.month = month;
	    data.year = year;

	    data.crossDayEvents = buildCrossDayEvents(context, month, year, data.crossDayEventMap = new Hashtable<>());

	    String key = CalendarUtils.dateKey(1, month, year);
	    ArrayList<DayCell> items = dayItemCache.get(key);
	    if (items == null) {
	        items = buildDayItems(context, day, month, year);
	        dayItemCache.put(key, items);
	    }
	    data.dayItems = items;

	    return data;
	}

	/**
	 * Builds the full week rows of a month with a 1-based month: leading days of the previous
	 * month, every day of the month, then next-month days until the last row has seven cells, so
	 * the list holds 28, 35 or 42 cells. The day only helps pick the month. Each cell's text
	 * colour comes from its column and from the getDayInfo flags.
	 */
	public final ArrayList<DayCell> buildDayItems(Context context,
	                                         int day,
	                                         int month,
	                                         int year) {

	    int weekStart = getWeekStartDay();

	    ArrayList<DayCell> items = new ArrayList<>();

	    // Calendar setup
	    Calendar calendar = CalendarUtils.newCalendar();

	    calendar.set(Calendar.DAY_OF_MONTH, day);
	    calendar.set(Calendar.MONTH, month - 1);
	    calendar.set(Calendar.YEAR, year);
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);

	    // 0-based month index of the requested date, used for the getDayInfo calls of the month's
	    // own days.
	    int currentMonthIndex = calendar.get(Calendar.MONTH);

	    calendar.set(Calendar.DAY_OF_MONTH, 1);
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.clear(Calendar.MINUTE);
	    calendar.clear(Calendar.SECOND);
	    calendar.clear(Calendar.MILLISECOND);

	    // Weekday of the 1st as a Calendar constant, Sunday = 1 through Saturday = 7.
	    int firstWeekday = calendar.get(Calendar.DAY_OF_WEEK);
	    int maxDay = calendar.getActualMaximum(Calendar.DATE);

	    // Start from previous month Monday/Sunday
	    Calendar preview = CalendarUtils.newCalendar();
	    preview.setTime(calendar.getTime());

	    // Moves preview back to the first cell of the grid; with a Sunday start the shift is
	    // firstWeekday - 1 days, so a month starting on Wednesday (4) moves back 3 days. The extra
	    // week back happens only when the 1st is already the week start, and then no leading days
	    // are emitted, so it does not change the cells.
	    if (weekStart == Calendar.SUNDAY) {

	        preview.add(Calendar.DATE, -firstWeekday + 1);

	        if (preview.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
	            preview.add(Calendar.DATE, -7);
	        }

	    } else if (weekStart == Calendar.MONDAY) {

	        preview.add(Calendar.DATE, -firstWeekday + 2);

	        if (preview.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
	            preview.add(Calendar.DATE, -7);
	        }
	    }

	    // Fix Sunday weekday mapping
	    if (weekStart != Calendar.SUNDAY && weekStart == Calendar.MONDAY) {
	        // With a Monday start, firstWeekday becomes the 1st's column counted from Monday plus
	        // one, with Sunday (1, then 0) mapped to 7; so a month starting on Sunday gets six
	        // leading days and one starting on Monday gets none.
	        firstWeekday -= 1;
	    }

	    if (firstWeekday == 0) {
	        firstWeekday = 7;
	    }

	    int previewYear = preview.get(Calendar.YEAR);
	    int previewMonth = preview.get(Calendar.MONTH) + 1;

	    int currentYear = calendar.get(Calendar.YEAR);
	    int currentDisplayMonth = calendar.get(Calendar.MONTH) + 1;

	    // Column of the next cell, 0 to 6; it picks the weekend and Saturday colours and tells the
	    // trailing loop when the last row is full.
	    int count = 0;

	    // Previous month days
	    for (int i = 1; i < firstWeekday; i++) {

	        // firstWeekday - 1 leading cells are added. Leading cells store the Calendar weekday
	        // in dayOfWeek, while the later loops store the column index there.
	        int itemDay = preview.get(Calendar.DAY_OF_MONTH);
	        int dayOfWeek = preview.get(Calendar.DAY_OF_WEEK);

	        CalendarUtils.traceValue(currentMonthIndex);

	        CalendarUtils.traceValue(itemDay);

	        // previewMonth - 1 passes a 0-based month, as currentMonthIndex does below.
	        DatePickerOptions info = getDayInfo(itemDay, previewMonth - 1, previewYear);

	        int color;

	        // Leading and trailing days use pale colours: the Sunday column or any holiday text
	        // gives transparent red, others light grey; a marked label turns black, and a "#" day
	        // in special mode turns orange, that last rule winning.
	        if ((weekStart == Calendar.SUNDAY && count == 0) ||
	            (weekStart == Calendar.MONDAY && count == 6) ||
	            info.lunarEnabled) {

	            color = ColorUtil.getTransparentRed();

	        } else {

	            ColorUtil.getLightGray();
	            color = Color.LTGRAY;
	        }

	        if (info.notifyEnabled) {
	            ColorUtil.getBlackOpaque();
	            color = Color.BLACK;
	        }

	        if (info.weekStartSunday) {
	            if (Settings.isAnySpecialMode()) {
	                color = ColorUtil.getOrangeAccent();
	            }
	        }

	        addDayItem(items,
	                itemDay,
	                dayOfWeek,
	                previewMonth,
	                previewYear,
	                "",
	                false,
	                0,
	                color,
	                null,
	                info.lunarEnabled,
	                info.notifyEnabled,
	                info.weekStartSunday);

	        preview.add(Calendar.DATE, 1);
	        count++;
	    }

	    // Current month days
	    for (int i = 1; i <= maxDay; i++) {

	        DatePickerOptions info = getDayInfo(i, currentMonthIndex, currentYear);

	        // The column wraps to 0 at the start of each new row.
	        if (count == 7) {
	            count = 0;
	        }

	        int color;

	        // The Sunday column and days with holiday text use weekendColor, the Saturday column
	        // (6 for a Sunday start, 5 for a Monday start) saturdayColor, and the rest black; the
	        // notify and special-mode overrides then apply as for the leading days.
	        if ((weekStart == Calendar.SUNDAY && count == 0) ||
	            (weekStart == Calendar.MONDAY && count == 6) ||
	            info.lunarEnabled) {

	            color = weekendColor;

	        } else if ((weekStart == Calendar.SUNDAY && count == 6) ||
	                   (weekStart == Calendar.MONDAY && count == 5)) {

	            color = saturdayColor;

	        } else {

	            ColorUtil.getOpaqueBlack();
	            color = Color.BLACK;
	        }

	        if (info.notifyEnabled) {
	            ColorUtil.getBlackOpaque();
	            color = Color.BLACK;
	        }

	        if (info.weekStartSunday) {
	            if (Settings.isAnySpecialMode()) {
	                color = ColorUtil.getOrangeAccent();
	            }
	        }

	        addDayItem(items,
	                i,
	                count,
	                currentDisplayMonth,
	                currentYear,
	                "",
	                true,
	                0,
	                color,
	                null,
	                info.lunarEnabled,
	                info.notifyEnabled,
	                info.weekStartSunday);

	        count++;
	    }

	    // Next month days
	    calendar.add(Calendar.MONTH, 1);

	    calendar.get(Calendar.DAY_OF_WEEK);
	    // Moving the calendar one month on gives the next month's length and its year, which rolls
	    // over after December.
	    int maxDayNextMonth = calendar.getActualMaximum(Calendar.DATE);

	    int nextYear = calendar.get(Calendar.YEAR);
	    int nextMonthZeroBase = calendar.get(Calendar.MONTH);
	    int nextMonthDisplay = nextMonthZeroBase + 1;

	    // Adds next-month days until count reaches 7; if the month's last day closed a row, count
	    // is already 7 and nothing is added. Worked case: a Sunday-start month whose last day
	    // falls on Thursday, column 4, gets the 1st and 2nd of the next month in columns 5 and 6.
	    for (int i = 1; i <= maxDayNextMonth; i++) {

	        if (count == 7) {
	            return items;
	        }

	        DatePickerOptions info = getDayInfo(i, nextMonthZeroBase, nextYear);

	        int color;

	        if ((weekStart == Calendar.SUNDAY && count == 0) ||
	            (weekStart == Calendar.MONDAY && count == 6) ||
	            info.lunarEnabled) {

	            color = ColorUtil.getTransparentRed();

	        } else {

	            ColorUtil.getLightGray();
	            color = Color.LTGRAY;
	        }

	        if (info.notifyEnabled) {
	            ColorUtil.getBlackOpaque();
	            color = Color.BLACK;
	        }

	        if (info.weekStartSunday) {
	            if (Settings.isAnySpecialMode()) {
	                color = ColorUtil.getOrangeAccent();
	            }
	        }

	        addDayItem(items,
	                i,
	                count,
	                nextMonthDisplay,
	                nextYear,
	                "",
	                false,
	                0,
	                color,
	                null,
	                info.lunarEnabled,
	                info.notifyEnabled,
	                info.weekStartSunday);

	        count++;
	    }

	    return items;
	}

	/**
	 * Records today's day, 1-based month and year; setSelectedDate calls it, so each date change
	 * reads today again for isCurrentMonth and the today circle.
	 */
	public final void initToday()
	{
		Calendar today = com.google.code.yadview.CalendarNow.with(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		todayDay = today.get(Calendar.DAY_OF_MONTH);
		todayMonth = today.get(Calendar.MONTH) + 1;
		todayYear = today.get(Calendar.YEAR);
	}
	
	/**
	 * Only hides the bar; showing it again is left to updateWeekdayLayout.
	 */
	public final void updateWeekdayVisibility()
	{
		if(crossDayMode == true)
		{
			weekdayLayout.setVisibility(GONE);
		}
	}
	
	public void hideMonthTitle()
	{
		if (monthTitle != null)
    	{
			monthTitle.setVisibility(GONE);
    	}
	}
	
	/**
	 * In week mode with the week bar setting on, the weekday letters are hidden, and a six-row
	 * month of 42 cells at screen scale 1.8 or below also hides the week number bar. Exceptions
	 * are printed and ignored.
	 */
	public final void hideWeekNumberBar(Context context)
   {
		try
		{
			if (context != null && mode == ViewMode.WEEK_USE && CalendarUtils.isWeekBarVisible(context))
		    {
				if (weekdayLayout != null)
				{
					weekdayLayout.setVisibility(View.GONE);
				}
				
				if (dayItems != null && CalendarUtils.getScreenScale(context) <= 1.8)
				{
					if (dayItems.size() == 42)
					{
						RelativeLayout weekNumberBar = (RelativeLayout)rootView.findViewById(R.id.weekNumberBar);
						if (weekNumberBar != null)
						{
							weekNumberBar.setVisibility(View.GONE);
						}
					}
				}
		    }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
   }
	
	/**
	 * Order matters: setSelectedDate sets the month and year that refreshCrossDayEvents and
	 * refreshCalendar read, and the isCurrentMonth flag that updateTitleVisibility reads.
	 */
	public void refreshDate(Context context, int day, int month, int year)
    {
		setSelectedDate(day, month, year);
	    refreshCrossDayEvents();
	    
	    updateTitleVisibility();
	    
	    refreshCalendar();
    }
	
	public void notifyDataChanged()
	{
		try
		{
			Log.d("calendar", "### notifyDataset @ notifyDataset");
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the cross-day table for the selected month, in cross-day mode only. A null result,
	 * from a festivalType that names a festival table, leaves the previous table in place;
	 * collected events go into the year view's id map so getView can find them by row id.
	 */
	public final void refreshCrossDayEvents() 
	{
		if (this.crossDayMode) 
		{
		    Log.d("calendar","prepareCrossDayEvent: " + festivalType);
		
		    Hashtable<Long, CalendarEvent> eventsById = new Hashtable<Long, CalendarEvent>();
		    Hashtable<String, String> builtEvents =
		            buildCrossDayEvents(this.context,
		                    this.selectedMonth,
		                    this.selectedYear,
		                    eventsById);
		
		    if (builtEvents != null)
		        this.crossDayEvents = builtEvents;
		
		    if (this.yearView != null &&
		            this.yearView.eventsById != null) {
		
		        this.yearView.eventsById.putAll(eventsById);
		    }
		}
	}

	/**
	 * Stores the date with a 1-based month and a matching Calendar at midnight, then reads today
	 * again to set isCurrentMonth. Worked case: with today in March, selecting any day of March in
	 * the same year sets it true, any other month false.
	 */
	public final void setSelectedDate(int day, int month, int year) {
	    selectedCalendar = Calendar.getInstance();

	    this.selectedDay = day;
	    this.selectedMonth = month;
	    this.selectedYear = year;

	    selectedCalendar.set(Calendar.YEAR, selectedYear);
	    selectedCalendar.set(Calendar.MONTH, selectedMonth - 1);
	    selectedCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
	    selectedCalendar.set(Calendar.HOUR_OF_DAY, 0);
	    selectedCalendar.set(Calendar.MINUTE, 0);
	    selectedCalendar.set(Calendar.SECOND, 0);
	    selectedCalendar.set(Calendar.MILLISECOND, 0);

	    initToday();

	    isCurrentMonth =
	            (selectedMonth == todayMonth &&
	             selectedYear == todayYear);
	}
	
	/**
	 * Loads cell backgrounds and weekday colours from ColorUtil and resources, so context must be
	 * set first. The today circle is tinted by multiply with the accent colour at alpha 128. In
	 * range mode it also computes the shaded week around the selected date.
	 */
	public final void loadDrawables()
	{
		todayBackground = ColorUtil.getTodayRectMiniDrawable(context);
	    selectedBackground = ColorUtil.getBoxMiniDrawable(context);
	    holidayBackground =  ColorUtil.getSpecialMiniDrawable(context);
	    
	    todayCircle =  context.getResources().getDrawable(R.drawable.today_circle);
	    hkStatCircle = context.getResources().getDrawable(R.drawable.hk_stat_circle);
	    
	    int colorBase = 128;
	    todayCircle.setColorFilter(ColorUtil.getColorWithAlpha(ColorUtil.getPrimaryAccentColor(), colorBase), PorterDuff.Mode.MULTIPLY);
	    selectedBgDrawable = ColorUtil.getSelectedDrawable(context);
	    selectedPaleBg = new ColorDrawable(getResources().getColor(R.color.calendar_box_selected_pale_bg));
	    
	    weekendColor = ColorUtil.getRedFromPrefs();
	    saturdayColor = ColorUtil.getPrimaryColorFromPrefs();
	    
	    if (rangeMode)
	    {
		    // week mode
		    rangeStart = CalendarUtils.toCalendar(selectedDay, selectedMonth - 1, selectedYear);
		    // today holds a copy of the selected date, used below to check that the week start did
		    // not move past it.
		    Calendar today = CalendarUtils.newCalendar();
		    today.setTimeInMillis(rangeStart.getTimeInMillis());
		    
		    // Setting DAY_OF_WEEK moves within the week as the Calendar's own first weekday
		    // defines it, which can land after the selected date; stepping back 7 days then
		    // restores a start on or before it. Worked case: Monday start, a Calendar whose weeks
		    // begin on Sunday and a selected Sunday the 10th; the set gives Monday the 11th, which
		    // is after the 10th, so the start becomes the 4th.
		    int weekStart = getWeekStartDay();
			if (weekStart == Calendar.SUNDAY )
			{
				rangeStart.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			}
	    	else if (weekStart == Calendar.MONDAY)
	    	{
	    		rangeStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
	    	}
			
			if (rangeStart.after(today))
	    	{
				rangeStart.add(Calendar.DAY_OF_MONTH, -7);
	    	}
			
		    // rangeEnd is six days after rangeStart at 23:59:59, so the range covers seven days.
		    rangeEnd = CalendarUtils.newCalendar();
		    rangeEnd.setTimeInMillis(rangeStart.getTimeInMillis());
		    rangeEnd.add(Calendar.DAY_OF_MONTH, 6);
		    rangeEnd.set(Calendar.HOUR_OF_DAY, 23);
		    rangeEnd.set(Calendar.MINUTE, 59);
		    rangeEnd.set(Calendar.SECOND, 59);
		    rangeEnd.clear(Calendar.MILLISECOND);
	    }
	}
	
	/**
	 * Fills the seven weekday headers for the given week start; Chinese mode uses string resources
	 * and other languages use CalendarService.weekdayFormat. The Sunday column gets weekendColor,
	 * the Saturday column saturdayColor and the rest black.
	 */
	public final void updateWeekdayNames(Context context, int weekStart)
	{
		// set weekday column headers
		if (weekStart == Calendar.SUNDAY)	// Sunday, Monday, ... , Saturday
		{
			if (Settings.isChinese == false)
			{
				// change to localized day on device
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				String dayOfWeek1Name = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 2);
				String dayOfWeek2Name = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 3);
				String dayOfWeek3Name = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 4);
				String dayOfWeek4Name = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 5);
				String dayOfWeek5Name = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 6);
				String dayOfWeek6Name = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 7);
				String dayOfWeek7Name = CalendarService.weekdayFormat.format(calendar.getTime());
				
				// If the formatted names are the English abbreviations, single initials are shown
				// instead.
				if (dayOfWeek1Name.equals("Sun") || dayOfWeek2Name.equals("Mon"))
				{
					dayOfWeek1.setText("S");
		    		dayOfWeek2.setText("M");
		    		dayOfWeek3.setText("T");
		    		dayOfWeek4.setText("W");
		    		dayOfWeek5.setText("T");
		    		dayOfWeek6.setText("F");
		    		dayOfWeek7.setText("S");
				}
				else
				{
					dayOfWeek1.setText(dayOfWeek1Name);
		    		dayOfWeek2.setText(dayOfWeek2Name);
		    		dayOfWeek3.setText(dayOfWeek3Name);
		    		dayOfWeek4.setText(dayOfWeek4Name);
		    		dayOfWeek5.setText(dayOfWeek5Name);
		    		dayOfWeek6.setText(dayOfWeek6Name);
		    		dayOfWeek7.setText(dayOfWeek7Name);
				}
			}
			else
			{
				dayOfWeek1.setText(context.getString(R.string.sun));
				dayOfWeek2.setText(context.getString(R.string.mon));
				dayOfWeek3.setText(context.getString(R.string.tue));
				dayOfWeek4.setText(context.getString(R.string.wed));
				dayOfWeek5.setText(context.getString(R.string.thu));
				dayOfWeek6.setText(context.getString(R.string.fri));
				dayOfWeek7.setText(context.getString(R.string.sat));
			}
			
			dayOfWeek1.setTextColor(weekendColor);
			dayOfWeek2.setTextColor(Color.BLACK);
			dayOfWeek3.setTextColor(Color.BLACK);
			dayOfWeek4.setTextColor(Color.BLACK);
			dayOfWeek5.setTextColor(Color.BLACK);
			dayOfWeek6.setTextColor(Color.BLACK);
			dayOfWeek7.setTextColor(saturdayColor);
		}
		else if (weekStart == Calendar.MONDAY)	// Monday, Tuesday, ... , Sunday
		{
			if (Settings.isChinese == false)
			{
				// change to localized day on device
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				String dayOfWeek1Name = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 2);
				String dayOfWeek2Name = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 3);
				String dayOfWeek3Name = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 4);
				String dayOfWeek4Name = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 5);
				String dayOfWeek5Name = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 6);
				String dayOfWeek6Name = CalendarUtils.formatAndSet(calendar, CalendarService.weekdayFormat, Calendar.DAY_OF_WEEK, 7);
				String dayOfWeek7Name = CalendarService.weekdayFormat.format(calendar.getTime());
				
				if (dayOfWeek1Name.equals("Sun") || dayOfWeek2Name.equals("Mon"))
				{
					dayOfWeek1.setText("M");
		    		dayOfWeek2.setText("T");
		    		dayOfWeek3.setText("W");
		    		dayOfWeek4.setText("T");
		    		dayOfWeek5.setText("F");
		    		dayOfWeek6.setText("S");
		    		dayOfWeek7.setText("S");
				}
				else
				{
					// Monday first: each name moves one column left and the first formatted name
					// goes to the last column.
					dayOfWeek1.setText(dayOfWeek2Name);
					dayOfWeek2.setText(dayOfWeek3Name);
					dayOfWeek3.setText(dayOfWeek4Name);
					dayOfWeek4.setText(dayOfWeek5Name);
					dayOfWeek5.setText(dayOfWeek6Name);
					dayOfWeek6.setText(dayOfWeek7Name);
					dayOfWeek7.setText(dayOfWeek1Name);
				}
			}
			else
			{
				dayOfWeek1.setText(context.getString(R.string.mon));
				dayOfWeek2.setText(context.getString(R.string.tue));
				dayOfWeek3.setText(context.getString(R.string.wed));
				dayOfWeek4.setText(context.getString(R.string.thu));
				dayOfWeek5.setText(context.getString(R.string.fri));
				dayOfWeek6.setText(context.getString(R.string.sat));
				dayOfWeek7.setText(context.getString(R.string.sun));
			}
			
			dayOfWeek1.setTextColor(Color.BLACK);
			dayOfWeek2.setTextColor(Color.BLACK);
			dayOfWeek3.setTextColor(Color.BLACK);
			dayOfWeek4.setTextColor(Color.BLACK);
			dayOfWeek5.setTextColor(Color.BLACK);
			dayOfWeek6.setTextColor(saturdayColor);
			dayOfWeek7.setTextColor(weekendColor);
		}
	}
	
	/**
	 * Needs the weekday TextViews and monthTitle found by rebuildView.
	 */
	public final void updateHeaders()
    {
		int weekStart = getWeekStartDay();
		
		// update weekday name
		updateWeekdayNames(context, weekStart);
		
    	// set month title
    	updateTitle(selectedDay, selectedMonth, selectedYear);
    }
	
	/**
	 * Takes the selected month's cells from the cache or a new build and rebinds them; before
	 * rebuildView has made the adapter it only sets the grid expanded.
	 */
	public void refreshCalendar()
	{
		if (adapter != null)
		{
			updateHeaders();
			
			String currentKey = CalendarUtils.dateKey(1, selectedMonth, selectedYear);
			if (dayItemCache.containsKey(currentKey) == false)
			{	
				// buildDayItems uses the day only to pick the month, so the list still fits the
				// day-1 key.
				dayItems = buildDayItems(context, this.selectedDay, selectedMonth, selectedYear);
				dayItemCache.put(currentKey, dayItems);
			}
			else	// hit
			{
				dayItems = dayItemCache.get(currentKey);
			}
			
			adapter.setItems(dayItems);			
			adapter.notifyDataSetChanged();
			
			Log.d("calendar", "### notifyDataset @ recomputeCalendar");
		}
		
		gridView.setExpanded(true);
	}
	
	public boolean hasSelection()
	{
		boolean result = false;
		
		if (this.selectedYear != 0)
			result = true;
		
		return result;
	}
	
	/**
	 * In cross-day mode the title is shown in blue for today's month and black otherwise; range
	 * mode only forces it visible. Nothing here hides it.
	 */
	public final void updateTitleVisibility()
	{
		if (this.crossDayMode)
		{
			monthTitle.setVisibility(VISIBLE);
			
			if (this.isCurrentMonth)
			{
				ColorUtil.getDefaultBlue();
				monthTitle.setTextColor(Color.BLUE);
			}
			else
			{
				monthTitle.setTextColor(Color.BLACK);
			}
		}
		
		if (rangeMode)
		{
			monthTitle.setVisibility(VISIBLE);
		}
	}
	
	public void resetState()
	{

	}

	/**
	 * Cross-day mode always hides the weekday bar; otherwise it follows Settings.showWeekdayBar.
	 */
	public final void updateWeekdayLayout()
	{
		if(crossDayMode == true)
		{
			weekdayLayout.setVisibility(GONE);
			return;
		}
		
		// update weekday bar in Month Mode
	    if (Settings.showWeekdayBar == false)
    	{
    		weekdayLayout.setVisibility(View.GONE);
    	}
	    else
    	{
	    	weekdayLayout.setVisibility(View.VISIBLE);
    	}
	}
	
	/**
	 * Switches the festival source and the fallback background, rebuilds the cross-day table, and
	 * rebinds the cells so getView repaints them. Outside cross-day mode only the fields change
	 * before the rebind.
	 */
	public void reloadFest(ColorDrawable festDrawable, int festivalType)
	{
		this.generalFestDrawable = festDrawable;
		this.festivalType = festivalType;
		refreshCrossDayEvents();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		Log.d("calendar", "### notifyDataset @ reloadFest : [" + selectedMonth + "/" + selectedYear + "] - " + crossDayMode + " - " + festivalType);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * In a box of fixed height, such as the week page's eighth box, the month's texts shrink until
	 * its title, weekday letters and all its week rows fit in the box. The grid's cells are made
	 * afresh at the new textScale.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int boxHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Runs only for an exact height, and stops once the content fits or textScale is 1 or
		// less.
		while (rootView != null && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY && textScale > 1)
		{
			// Measuring with an unspecified height gives the height the content wants, not the box
			// height.
			rootView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			if (rootView.getMeasuredHeight() <= boxHeight)
				break;
			// Worked case: a 300 px box and 400 px of content give fit = min(0.95, 0.75) = 0.75,
			// textScale 9 becomes 6.75 and every text shrinks by a quarter before the next pass.
			// Content of 310 px gives 0.95, so each pass shrinks by at least 5%.
			float fit = Math.min(0.95f, (float) boxHeight / rootView.getMeasuredHeight());
			textScale *= fit;
			scaleTexts(rootView, fit);
			// Setting the adapter again drops the existing cells, so getView inflates new ones at
			// the reduced textScale.
			gridView.setAdapter(adapter);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Multiplies the size of every TextView in the tree by fit, in pixels, so the header texts
	 * shrink along with textScale.
	 */
	private static void scaleTexts(View view, float fit)
	{
		if (view instanceof TextView)
		{
			((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) view).getTextSize() * fit);
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i != ((ViewGroup) view).getChildCount(); i++)
				scaleTexts(((ViewGroup) view).getChildAt(i), fit);
		}
	}
		
	/**
	 * Sets the title from the date with a 1-based month: Chinese or Japanese use monthDayFormat,
	 * Korean longDateFormat, other languages shortDateFormat, and cross-day mode fullDateFormat.
	 * Outside cross-day mode it also writes the week-of-year number when the layout has that view.
	 */
	public final void updateTitle(int day, int month, int year)
	{
		Calendar selectedDate = Calendar.getInstance();
		selectedDate.set(Calendar.DAY_OF_MONTH, day);
		selectedDate.set(Calendar.MONTH, month-1);
		selectedDate.set(Calendar.YEAR, year);
		selectedDate.set(Calendar.HOUR_OF_DAY, 0);
		selectedDate.set(Calendar.MINUTE, 0);
		selectedDate.set(Calendar.SECOND, 0);
		
		String displayMonth = "";
		if (crossDayMode == false)
		{
			if(Settings.isChinese == true || Settings.isJapanese == true)
	    		displayMonth = CalendarService.monthDayFormat.format(selectedDate.getTime());
	    	else if (Settings.isKorean == true)
	    		displayMonth = CalendarService.longDateFormat.format(selectedDate.getTime());
	    	else if (Settings.isJapanese == true || Settings.isChinese == true || Settings.isKorean == true)
	    		displayMonth = CalendarService.dottedDateFormat.format(selectedDate.getTime());
	    	else
	    		displayMonth = CalendarService.shortDateFormat.format(selectedDate.getTime());
			
			if (weekNumber != null && context != null)
			{
				int weekNum = CalendarUtils.getWeekOfYear(selectedDate);
				//try to show localized week number
				if(Settings.isChinese)
				{
					boolean weekBarVisible = CalendarUtils.isWeekBarVisible(context);
					// A narrow Chinese layout with the week bar shows the short prefix followed by
					// the number; otherwise the no_x_week format string wraps the number.
					if (CalendarUtils.isWideLayout(context) == false && weekBarVisible)
					{
						weekNumber.setText(context.getString(R.string.week_short) + String.valueOf(weekNum));
					}
					else
					{
			    		String prefix = context.getString(R.string.no_x_week, String.valueOf(weekNum));
			    		weekNumber.setText(prefix);
					}
				}
				else
				{
					weekNumber.setText(" " + context.getString(R.string.week_short) + "#" + String.valueOf(weekNum));
				}
			}
		}
		else
		{
			displayMonth = CalendarService.fullDateFormat.format(selectedDate.getTime());
		}
		
		monthTitle.setText(displayMonth);
	}
	
	public void setListener(OnDayClickListener listener)
	{
		this.dayClickListener = listener;
	}
	
	/**
	 * Adds padding to the current height and also sets it as the bottom padding; getHeight is 0
	 * before layout, so the result depends on when it is called.
	 */
	public final void padTextView(TextView view, int padding)
	{
		if (view != null)
		{
			try
			{
				view.setHeight(view.getHeight() + padding);
				view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), padding);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public final void setViewTextColor(TextView view, int color)
	{
		view.setTextColor(color);
	}
	
	public final void setViewText(TextView view, String text)
	{
		view.setText(text);
	}
	
/**
 * Computes the solar terms of a year, two per month from SolarTermCalculator, keyed by their
 * "month/day"; titles go through localizeText when the week-number method is not 0. The table
 * enters the cache during the first month and is then filled in place, so the cached entry is the
 * same object that is returned. A null context returns an empty table without caching.
 */
public static synchronized Hashtable<String, String> getSolarTerms(Context context, int year) 
	{
		Hashtable<String, String> festivals = new Hashtable<String, String>();
		
		if (context == null)
			return festivals;
		
		Calendar calendar = Calendar.getInstance();
		
		if (solarTermCache.containsKey(year) == false)
		{
        	try 
        	{
        		int method = CalendarUtils.getWeekNumMethod(context);
        		
				for (int i = 1; i != 13; i++)
		        {	
					EventInfo[] solarTerms = SolarTermCalculator.calculateSolarTerms(year, i);
		          
					{
						calendar.setTime(solarTerms[0].date);
						String key = (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH);
						if (method != 0)
						{
							solarTerms[0].title = CalendarUtils.localizeText(context, solarTerms[0].title);
						}
						festivals.put(key, solarTerms[0].title);
					}
					{
						calendar.setTime(solarTerms[1].date);
						String key = (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH);
						if (method != 0)
						{
							solarTerms[1].title = CalendarUtils.localizeText(context, solarTerms[1].title);
						}
						festivals.put(key, solarTerms[1].title);
					}
		        	
					solarTermCache.put(year, festivals);
				}// end of for i solar term
			} 
        	catch (Exception e) 
			{
				e.printStackTrace();
			}
        }
        else
        {
        	festivals = solarTermCache.get(year);
        	Log.d("calendar", "Solar terms cache hit size: " + festivals.size());
        }
        
        return festivals;
	}

    /**
     * Builds the Chinese festival table of a year in two passes: two solar terms picked by their
     * fixed titles, then lunar festivals from LunarDate.chineseFests mapped to solar days. The
     * result is cached only when chineseFests is loaded; a null context returns an empty table. An
     * exception is printed and the entries gathered so far are returned uncached.
     */
    public static synchronized Hashtable<String, String> getChineseFests(Context context, int year) 
    {
    	Hashtable<String, String> yearFestMap = new Hashtable<String, String>();
    	
    	if (context == null)
    		return yearFestMap;
    	
    	Calendar calendar = Calendar.getInstance();
    	
        if (chineseFestCache.containsKey(year) == false)
        {
        	try 
        	{
        		int method = CalendarUtils.getWeekNumMethod(context);
        		int count = 0;
        		
				for (int i = 1; i != 13; i++)
		        {	
					EventInfo[] solarTerms = SolarTermCalculator.calculateSolarTerms(year, i);
		          
					{
						calendar.setTime(solarTerms[0].date);
						String title = solarTerms[0].title;
						if (method != 0)
						{
							title = CalendarUtils.localizeText(context, title);
						}
						String key = (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH);
						// Only the solar terms whose titles equal these two fixed strings are kept
						// from the 24 examined.
						if (title.equals("冬至") || title.equals("清明"))
						{
							yearFestMap.put(key, title);
						}
					}
					{
						calendar.setTime(solarTerms[1].date);
						String title = solarTerms[1].title;
						String key = (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH);
						if (title.equals("冬至") || title.equals("清明"))
						{
							yearFestMap.put(key, title);
						}
					}
		        }// end of for i solar term
        	
	        	if (LunarDate.chineseFests != null)
				{
	        		Calendar calendar2 = CalendarUtils.toCalendar(1, 0, year);
	            	
	            	long currentMillis = new Date().getTime();
	            	int decemberSixteenth = 0;
	            	
	            	// Walks solar days from January 1 and converts each to a lunar date; j counts
	            	// the days checked, at most 364, while the jumps below pass over stretches of
	            	// the year.
	            	for (int j = 1; j != 365; j++)
	            	{
	            		if (calendar2.get(Calendar.YEAR) != year)
	            			break;
	            		
	            		int solarMonth = calendar2.get(Calendar.MONTH) + 1;
	                	int solarDay = calendar2.get(Calendar.DAY_OF_MONTH);
	    	    		
	                	// Chinese date
	                	LunarDate lunar = new LunarDate(calendar2);
	                	count += 1;
	                	int currentLunarMonth = lunar.lunarMonth;
	                	int currentLunarDay = lunar.lunarDay;
	                	String lunarKey = currentLunarMonth + "/" + currentLunarDay;
	                	lunarKey = lunarKey.trim();
	                	
	                	if (LunarDate.chineseFests.containsKey(lunarKey))
	                	{
	                		String value = LunarDate.chineseFests.get(lunarKey);
	                		String key = solarMonth + "/" + solarDay;
	                		
	                		// A solar term already stored for that day keeps its entry.
	                		if (yearFestMap.containsKey(key) == false)
	                			yearFestMap.put(key, value);
	                		
	                		// Meeting lunar 12/16 early in the solar year arms the stop at lunar
	                		// 9/9 below, so the walk ends there instead of checking the rest of
	                		// the year.
	                		if (lunarKey.equals("12/16"))
	                		{
	                			decemberSixteenth = 1;
	                		}
	                		
	                		// skip ahead over days without festivals
	                		if (lunarKey.equals("1/15"))
		    	    		{
		    					// Jumps 105 days and continues without the daily step; a 1/15
		    					// found on solar 2/24 of a non-leap year makes 6/9 the next day
		    					// checked.
		    					calendar2.add(Calendar.DAY_OF_MONTH, 90);
		    					calendar2.add(Calendar.DAY_OF_MONTH, 15);
		    					continue;
		    	    		}
	                		if (lunarKey.equals("5/5"))
		    	    		{
		    					calendar2.add(Calendar.DAY_OF_MONTH, 60);
		    					continue;
		    	    		}
		    	    		if (lunarKey.equals("7/14") || lunarKey.equals("7/15"))
		    	    		{
		    	    			calendar2.add(Calendar.DAY_OF_MONTH, 25);
		    	    			continue;
		    	    		}
		    	    		if (lunarKey.equals("8/15"))
		    	    		{
		    	    			calendar2.add(Calendar.DAY_OF_MONTH, 20);
		    	    			continue;
		    	    		}
	                		if (lunarKey.equals("9/9") && decemberSixteenth != 0)
		    	    		{
		    	    			break;
		    	    		}
	                	}// end of lunar key in chinese fests
	            		
	                	calendar2.add(Calendar.DAY_OF_MONTH, 1);
	            	}// for each day of year
	            	
	            	long currentMillis2 = new Date().getTime();
	            	// count is the number of days converted, and the logged time is the walk's
	            	// length in milliseconds.
	            	Log.d("calendar", "Time (" + count + "): " + (currentMillis2 - currentMillis));
	            	
	            	chineseFestCache.put(year, yearFestMap);
	            	return yearFestMap;
				}
	        	return yearFestMap;
			} 
        	catch (Exception e) 
			{
				e.printStackTrace();
			}
        }
        else
        {
        	yearFestMap = chineseFestCache.get(year);
        	Log.d("calendar", "Chinese Fest cache hit size: " + yearFestMap.size());
        }
        
        return yearFestMap;
    }
    
    /**
     * Sets up the view: stores context and flags, selects the given date with a 1-based month,
     * loads drawables and colours, then rebuilds the layout. The order is required, since
     * loadDrawables needs the selected date in range mode and rebuildView needs the colours for
     * new cells.
     */
    public void renderCalendar(Context context, ViewMode viewMode, int todayDayOfMonth, int todayMonth, int todayYear, boolean crossDayMode, float textScale, boolean rangeMode, boolean pressHighlightEnabled)
    {
    	Log.d("calendar", "* renderCalendarForStart:  [" + todayMonth + "/" + todayYear + "] - " + crossDayMode);
    	    	
    	this.context = context;
    	this.mode = viewMode;
    	this.crossDayMode = crossDayMode;
    	this.textScale = textScale;
    	this.rangeMode = rangeMode;
    	this.pressHighlightEnabled = pressHighlightEnabled;

    	setSelectedDate(todayDayOfMonth, todayMonth, todayYear);
    	
    	this.loadDrawables();
    	
    	rebuildView();
    }
    
    public final void clearBackground(View view)
    {
    	if(view != null)
    	{
    		view.setBackgroundColor(Color.TRANSPARENT);
    	}
    }
    
    public void blockTouch()
    {
    	this.touchBlocked = true;
    }
    
    public void setTouchBlocked(boolean passed)
    {
    	this.touchBlocked = passed;
    }
    
    /**
     * Holds a cell's views so recycled cells skip findViewById; getView keeps it in the view's
     * tag.
     */
    public static class DayViewHolder
    {
		public TextView dayText;
		public ImageView dotView;
		public RelativeLayout dayBackground;
		
		public DayViewHolder(View view)
		{
			dayText = (TextView) view.findViewById(R.id.txtDay);
			dotView = (ImageView) view.findViewById(R.id.ivDot);
			dayBackground = (RelativeLayout) view.findViewById(R.id.holderLayout);
		}
    }
    
    /**
     * Binds DayCell items to grid cells; every item is disabled, so grid item clicks never fire
     * and taps are left to MonthTouchListener. A cell's background is decided in layers:
     * selection, then the cell's own background, then cross-day colours, then the today circle,
     * each later step overriding the earlier.
     */
    public class DayAdapter extends ArrayAdapter<DayCell> 
    {
    	public LayoutInflater inflater = null;
    	public boolean isDefaultTextSize = true;
    	public Context context;
    	public ArrayList<DayCell> items;
    	
    	public DayAdapter(Context context, ArrayList<DayCell> items) 
    	{
    		super(context, 0);
    		this.context = context;
    		this.items = items;
    		// Takes CalendarUtils.isCompactMode; when false, cross-day cells use 90% of textScale.
    		this.isDefaultTextSize = CalendarUtils.isCompactMode(context);
    	}
    	
    	public final int getEventColor(CalendarEvent event)
    	{
    		return ColorUtil.getTranslucentColor(event.displayColor);
    	}
    	
    	// background color of a virtual festival calendar
    	public final int getFestColor(long tableId)
    	{
    		// Maps a festival table id to its colour from YearActivity; 0 means no colour, and
    		// getView then leaves the background as it was.
    		if (tableId == -999L)
    			return YearActivity.generalFestColor;
    		if (tableId == -998L)
    			return YearActivity.chineseFestColor;
    		if (tableId == -997L)
    			return YearActivity.solarTermFestColor;
    		if (tableId == -996L)
    			return YearActivity.worshipFestColor;
    		if (tableId == -995L)
    			return YearActivity.publicHolidayColor;
    		if (tableId == -994L)
    			return YearActivity.hkStatColor;
    		return 0;
    	}
    	
    	/**
    	 * Replaces the list reference only; callers follow with notifyDataSetChanged.
    	 */
    	public void setItems(ArrayList<DayCell> setItems)
    	{
    		items = setItems;
    	}
    	
    	@Override
		public boolean isEnabled(int position) 
    	{
    		return false;
    	}

    	@Override
    	public boolean areAllItemsEnabled()
    	{
    		return false;
    	}

		@Override
		public int getCount() 
		{
			if (items == null)
				return 0;
			else
				return items.size();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			DayViewHolder dayViewHolder;
			DayCell dayCell = items.get(position);

			if (convertView == null) {
				if (inflater == null) {
					inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				
				// Layout and text size are fixed at inflation, so a recycled view keeps the size
				// of the mode it was made in.
				if (MiniMonthView.isCrossDayMode(MiniMonthView.this)) {
					view = inflater.inflate(R.layout.calendar_day_item_mini_tiny, parent, false);
				} else {
					view = inflater.inflate(R.layout.calendar_day_item_mini, parent, false);
				}

				dayViewHolder = new DayViewHolder(view);

				if (MiniMonthView.this.crossDayMode) {
					if (isDefaultTextSize)
					{
					    CalendarUtils.applyTextScale(context, dayViewHolder.dayText, MiniMonthView.this.textScale);
					}
					else
					{
					    CalendarUtils.applyTextScale(context, dayViewHolder.dayText, MiniMonthView.this.textScale * 0.9f);
					}
				} else {
					CalendarUtils.applyTextScale(context, dayViewHolder.dayText, MiniMonthView.this.textScale);
					
					// Week mode drops the minimum height and padding so rows stay compact.
					if (MiniMonthView.this.mode == ViewMode.WEEK_USE) {
						dayViewHolder.dayText.setMinHeight(0);
						dayViewHolder.dayText.setPadding(0, 0, 0, 0);
					}
				}

				view.setTag(dayViewHolder);

			} else {
				view = convertView;
				dayViewHolder = (DayViewHolder) view.getTag();
			}
			
			if (MiniMonthView.useFontRequestOf(MiniMonthView.this))
			{
				Typeface fontRequestTypeface = App.fontRequestTypeface;
				if (fontRequestTypeface != null)
					dayViewHolder.dayText.setTypeface(fontRequestTypeface);
			}

			dayViewHolder.dayText.setText(String.valueOf(dayCell.day));
			dayViewHolder.dayText.setTextColor(dayCell.textColor);
			
			boolean isSelectedMonth = MiniMonthView.this.selectedMonth == dayCell.month;
			boolean isSelectedYear = MiniMonthView.this.selectedYear == dayCell.year;
			boolean isSelectedDate = false;
			
			// In cross-day mode no cell counts as selected; in range mode a cell is selected when
			// it lies inside rangeStart..rangeEnd; otherwise only the exact selected date is.
			if (crossDayMode || rangeMode)
			{
				if (!crossDayMode && rangeMode)
				{
					Calendar targetCalendar = CalendarUtils.toCalendar(dayCell.day, dayCell.month - 1, dayCell.year);
					
					// set time to prevent compare on date only -- avoid day bound problem
					targetCalendar.set(Calendar.HOUR_OF_DAY, 12);
					targetCalendar.add(Calendar.MINUTE, 1);
					
					if (targetCalendar.after(MiniMonthView.this.rangeStart) && targetCalendar.before(MiniMonthView.this.rangeEnd))
					{
						isSelectedDate = true;
					}
				}
			}
			else
			{
				if (MiniMonthView.this.selectedDay == dayCell.day
						&& isSelectedMonth && isSelectedYear) 
				{
					isSelectedDate = true;
				}
			}
			
			boolean isTodayDate = MiniMonthView.this.todayDay == dayCell.day 
					&& MiniMonthView.this.todayMonth == dayCell.month
					&& MiniMonthView.this.todayYear == dayCell.year;
			
			if (isSelectedDate)
			{
				if(mode == ViewMode.WEEK_USE)
				{
					dayViewHolder.dayBackground.setBackgroundDrawable(selectedPaleBg);
				}
				else
				{
					dayViewHolder.dayBackground.setBackgroundDrawable(selectedBgDrawable);
				}
			}
		
			// Views are recycled, so the background is reset here; dayCell.background, null for
			// cells from buildDayItems, clears any colour left by an earlier cell.
			if (isSelectedDate == false && isTodayDate == false)
			{
				// set holiday background
				dayViewHolder.dayBackground.setBackgroundDrawable(dayCell.background);
			}
			
			if (MiniMonthView.this.crossDayMode)
			{
			    // Cross-day colours apply only to cells of the selected month and year, so leading
			    // and trailing days stay plain.
			    if (MiniMonthView.this.crossDayEvents.size() > 0 && isSelectedMonth && isSelectedYear)
			    {
			        String key = dayCell.month + "/" + dayCell.day;
			        
			        if (MiniMonthView.this.crossDayEvents.containsKey(key))
			        {
			        	if (MiniMonthView.this.yearView != null)
			        	{
			                String value = MiniMonthView.this.crossDayEvents.get(key);
			                if (value.contains("[EVRX]"))
			                {
			                	// a real event: [EVRX] + rowId
			                	try
			                	{
				                	int realEventKeyIx = "[EVRX]".length();	// = 6
				                	// The row id follows the marker; a parse failure or an event
				                	// not found leaves the background as set above.
				                	String realEventKey = value.substring(realEventKeyIx);
				                	long id = Long.parseLong(realEventKey);
				                	CalendarEvent event = MiniMonthView.this.yearView.findEventById(id);
				                	
				                	if (event != null)
				                	{
				                	    int translucentColor =
				                                ColorUtil.getTranslucentColor(
				                                        event.displayColor);
				
				                	    // A translucent colour of 0 is skipped, leaving the
				                	    // earlier background.
				                	    if (translucentColor != 0)
				                	    {
											dayViewHolder.dayBackground.setBackgroundColor(translucentColor);
										}
									}
			                	}
			                	catch (Exception e)
			                	{
			                	}
							}
							else if (value.contains("|"))	// virtual festival: tableId + "|" + name
			                {
			                    // parts[0] is the table id written by addFestivals, such as -999
			                    // for the general table.
			                    String[] parts = value.split("\\|");
			                    String eventIdString = parts[0];            
			                    
			                    if (eventIdString.equals("") == false)
			                    {
			                        long eventId = Long.parseLong(eventIdString);                    
			                        int color = getFestColor(eventId);                    
			                        
			                        if (color != 0)
			                        {
			                            dayViewHolder.dayBackground.setBackgroundColor(color);
			                        }
			                    }
			                }
			                else
			                {
			                	dayViewHolder.dayBackground.setBackgroundDrawable(MiniMonthView.this.generalFestDrawable);
			                }
			            }
			        }// end of if crossDayContains key.		        
			    }//end of crossDayEvent size > 0
			    
			    // The dot is hidden first because a recycled view may still show it from an
			    // earlier cell.
			    dayViewHolder.dotView.setVisibility(GONE);
			    
			    // holiday case
				if (Settings.calendarType == 1 && Settings.multiSelectedYearlyWatchList.contains("-994"))
				{
					// Reads the statutory-holiday cache directly without loading, so dots appear
					// only for years that getHkStatHolidays has already loaded.
					Hashtable<String, String> holidays = hkStatCache.get(dayCell.year);
					if (holidays != null)
					{
						String key = dayCell.month + "/" + dayCell.day;
						if (holidays.containsKey(key))
						{
							dayViewHolder.dotView.setVisibility(VISIBLE);
						}
					}
				}
			}
			
			if (isTodayDate)
			{
				// The today circle is set last, so it overrides selection and cross-day colours.
				dayViewHolder.dayBackground.setBackgroundDrawable(MiniMonthView.this.todayCircle);
			}
			
    		return view;
		}
    } // end of DayAdapter
    
    /**
     * Appends one cell; outside is stored in cell.count, and a null background later clears the
     * cell's background in getView.
     */
    public static void addDayItem(ArrayList<DayCell> items,
            int day,
            int dayOfWeek,
            int month,
            int year,
            String text,
            boolean currentMonth,
            int outside,
            int textColor,
            Drawable background,
            boolean lunarEnabled,
            boolean notifyEnabled,
            boolean weekStartSunday)
{
DayCell cell = new DayCell();

cell.day = day;
cell.dayOfWeek = dayOfWeek;
cell.month = month;
cell.year = year;
cell.count = outside;
cell.textColor = textColor;
cell.currentMonth = currentMonth;
cell.text = text;
cell.background = background;
cell.lunarEnabled = lunarEnabled;
cell.weekStartSunday = weekStartSunday;
cell.notifyEnabled = notifyEnabled;

items.add(cell);
}

    /**
     * Handles every touch on the grid view: the whole grid is highlighted on press, a release
     * reports the row of the pressed cell, and a tap posts the selected date. It returns true for
     * every event, so the grid's own touch handling never runs.
     */
    public static class MonthTouchListener implements View.OnTouchListener
    {
    	public float downX;
    	public float downY;
    	public final MiniMonthView monthView;
    	
    	public MonthTouchListener(MiniMonthView monthView)
    	{
    		this.monthView = monthView;
    	}
    	

    	/**
    	 * Worked case: a release 15 px right and 25 px below the press is not a tap, since 25 >
    	 * 20.
    	 */
    	public final boolean isTap(float x1, float x2, float y1, float y2)
    	{
    		if ((Math.abs(x1 - x2) > touchSlop) || (Math.abs(y1 - y2) > touchSlop))
    			return false;
    		else
    			return true;
    	}
    	
    	public final void startResetTimer(View view)
    	{
    		try
    		{
    			// Each tap starts its own thread, so quick taps each schedule a clear.
    			new ResetBackgroundThread(this, view).start();
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	
    	/**
    	 * The view here is the whole grid, so the press colour covers every cell.
    	 */
    	public final void highlight(View view)
    	{
    		if (monthView.pressHighlightEnabled)
    		{
    			view.setBackgroundColor(pressHighlightColor);
    		}
    	}

    	public final void unhighlight(View view)
    	{
    		if (monthView.pressHighlightEnabled)
    		{
    		    view.setBackgroundColor(Color.TRANSPARENT);
    		}
    	}
    	
    	@Override
		public boolean onTouch(View view, MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Coordinates are recorded even while blocked, so isTap always has a press point.
				downX = ev.getX();
				downY = ev.getY();
	
				if (!MiniMonthView.isTouchBlocked(monthView)) {
					highlight(view);
				}
	
				break;
			}
	
			case MotionEvent.ACTION_UP: {
				if (MiniMonthView.isTouchBlocked(monthView)) {
					break;
				}
				
				if (!monthView.crossDayMode) {
					try {
						if (monthView.dayClickListener != null) {
							float x = ev.getX();
							float y = ev.getY();
							
							// pointToPosition gives the cell index under the release point, and
							// the row is index / 7; index 17, for example, is row 2.
							final int pressedIndex =
									monthView.gridView.pointToPosition(
											(int) x,
											(int) y);
	
							final DayAdapter dayAdapter = monthView.adapter;
	
							if (dayAdapter != null) {
								DayCell dayCell =
								        dayAdapter.items.get(
								                pressedIndex);
	
								Calendar clickedDay = CalendarUtils.toCalendar(dayCell.day, dayCell.month - 1, dayCell.year);
	
								int clickedRow = pressedIndex / 7;
								int selectedIndex = 0;
								
								// selectedRow is the row of the first cell strictly inside
								// rangeStart..rangeEnd; when none is, or the range is null outside
								// range mode, it stays 0, because Calendar.after and before return
								// false for a null argument.
								for (int i = 0;
								     i != dayAdapter.items.size();
								     i++) {
	
								    DayCell day = dayAdapter.items.get(i);
								    Calendar date = 
								            CalendarUtils.toCalendar(
								                    day.day,
								                    day.month - 1,
								                    day.year);
	
									if (date.after(monthView.rangeStart) && date.before(monthView.rangeEnd)) {
										selectedIndex = i;
										break;
									}
								}
	
								int selectedRow = selectedIndex / 7;
	
								monthView.dayClickListener.onDayClick(
								        clickedDay,
								        selectedRow,
								        clickedRow);
							}
						}
					} catch (Exception ex) {
					    // A failure in any step above, including an index outside the list, is
					    // printed and the tap check below still runs.
					    ex.printStackTrace();
					}
				}

				// The posted date is the view's selected date, not the pressed cell; with an
				// EventBus set the reset thread clears the highlight a second later, and a release
				// that was not a tap clears it at once.
				if (isTap(downX, ev.getX(), downY, ev.getY())) {
				    CalendarDate date = new CalendarDate();

				    date.day = monthView.selectedDay;
				    date.month = monthView.selectedMonth;
				    date.year = monthView.selectedYear;

				    EventBus eventBus = monthView.eventBus;

					if (eventBus != null) {
						eventBus.post(date);
						startResetTimer(view);
					}
				} 
				else {
					unhighlight(view);
				}
	
				break;
			}
			default: {
				// Moves and cancels clear the highlight, so a press that turns into a drag loses
				// it at the first move.
				unhighlight(view);
				break;
			}
			}
	
			return true;
		}

    	/**
    	 * Waits oneSecondMillis off the UI thread, then clears the grid background on the UI
    	 * thread; the view's context field must hold an Activity for runOnUiThread. An interrupt
    	 * skips the clear.
    	 */
    	public static class ResetBackgroundThread extends Thread
    	{
    		public final MonthTouchListener listener;
    		public final View view;
    		
    		public ResetBackgroundThread(MonthTouchListener listener, View view)
    		{
    			this.listener = listener;
    			this.view = view;
    		}
    		
    	    @Override
    	    public void run() {
    	        super.run();
    	        
    	        try 
        		{
    	        	Thread.sleep(oneSecondMillis);
                    ((Activity) MiniMonthView.getContext(this.listener.monthView)).runOnUiThread(new ResetBackgroundRunnable(this));
    			} 
        		catch (InterruptedException e) 
    			{
    	    		e.printStackTrace();
    			}
    	    }
    	    
    	    public static class ResetBackgroundRunnable implements Runnable
    	    {
    	    	public final ResetBackgroundThread thread;
    	    	
    	    	public ResetBackgroundRunnable(ResetBackgroundThread thread)
    	    	{
    	    		this.thread = thread;
    	    	}
    	    	
    	    	@Override
    	    	public void run()
    	    	{
    	    		// Clears the background to transparent even when press highlighting is off.
    	    		MiniMonthView.clearViewBackground(this.thread.listener.monthView, this.thread.view);
    	    	}
    	    }
    	}
    }

    public interface OnDayClickListener
    {
    	/**
    	 * firstRow is the row holding the shaded range and row the row of the pressed cell, both
    	 * counted from 0.
    	 */
    	void onDayClick(Calendar calendar, int firstRow, int row);
    }

	/**
	 * Static accessors that read instance fields, used by the nested classes; they add no checks.
	 */
	public static boolean isCrossDayMode(MiniMonthView miniMonthView)
	{
		return miniMonthView.crossDayMode;
	}

	public static void clearViewBackground(MiniMonthView miniMonthView, View view)
	{
		miniMonthView.clearBackground(view);
	}

	public static boolean isTouchBlocked(MiniMonthView miniMonthView)
	{
		return miniMonthView.touchBlocked;
	}

	public static Context getContext(MiniMonthView miniMonthView)
	{
		return miniMonthView.context;
	}

	public static float getTextScale(MiniMonthView miniMonthView)
	{
		return miniMonthView.textScale;
	}

	public static ViewMode getMode(MiniMonthView miniMonthView)
	{
		return miniMonthView.mode;
	}

	public static boolean useFontRequestOf(MiniMonthView miniMonthView)
	{
		return miniMonthView.useFontRequest;
	}

	public static boolean isRangeMode(MiniMonthView miniMonthView)
	{
		return miniMonthView.rangeMode;
	}

	public static int getTodayDay(MiniMonthView miniMonthView)
	{
		return miniMonthView.todayDay;
	}

	public static int getTodayMonth(MiniMonthView miniMonthView)
	{
		return miniMonthView.todayMonth;
	}

	public static int getTodayYear(MiniMonthView miniMonthView)
	{
		return miniMonthView.todayYear;
	}

	public static ColorDrawable getSelectedDrawable(MiniMonthView miniMonthView)
	{
		return miniMonthView.selectedPaleBg;
	}

	public static OnDayClickListener getDayClickListener(MiniMonthView miniMonthView)
	{
		return miniMonthView.dayClickListener;
	}

	public static Drawable getSelectedBgDrawable(MiniMonthView miniMonthView)
	{
		return miniMonthView.selectedBgDrawable;
	}

	public static ColorDrawable getGeneralFestDrawable(MiniMonthView miniMonthView)
	{
		return miniMonthView.generalFestDrawable;
	}

	public static Drawable getTodayCircle(MiniMonthView miniMonthView)
	{
		return miniMonthView.todayCircle;
	}

	public static ExpandableHeightGridView getGridView(MiniMonthView miniMonthView)
	{
		return miniMonthView.gridView;
	}

	public static DayAdapter getAdapter(MiniMonthView miniMonthView)
	{
		return miniMonthView.adapter;
	}

	public static Calendar getRangeStart(MiniMonthView miniMonthView)
	{
		return miniMonthView.rangeStart;
	}

	public static Calendar getRangeEnd(MiniMonthView miniMonthView)
	{
		return miniMonthView.rangeEnd;
	}

	public static int getSelectedDay(MiniMonthView miniMonthView)
	{
		return miniMonthView.selectedDay;
	}

	public static int getSelectedMonth(MiniMonthView miniMonthView)
	{
		return miniMonthView.selectedMonth;
	}

	public static int getSelectedYear(MiniMonthView miniMonthView)
	{
		return miniMonthView.selectedYear;
	}

	/**
	 * Bundle from buildMonthData that refresh(data) applies in one step.
	 */
	public static class MonthData
	{
		public int month;
		public int year;
		public ArrayList<DayCell> dayItems;
		public Hashtable<String, String> crossDayEvents;
		public Hashtable<Long, CalendarEvent> crossDayEventMap;
	}
	
	/**
	 * Shows a prepared month: selects its day 1, takes its cross-day table if present, merges its
	 * events into the year view's map, then rebinds the cells. The cell list is taken only when
	 * the adapter exists, so before rebuildView only the selection and the table change.
	 */
	public void refresh(MiniMonthView.MonthData data) 
	{
		if (data == null)
			return;
		
		setSelectedDate(1, data.month, data.year);

		if (data.crossDayEvents != null)
			this.crossDayEvents = data.crossDayEvents;
		
		if (this.yearView != null && this.yearView.eventsById != null && data.crossDayEventMap != null)
			this.yearView.eventsById.putAll(data.crossDayEventMap);
		
		updateTitleVisibility();
		
		if (this.adapter != null)
		{
			this.updateHeaders();
			
		    this.dayItems = data.dayItems;
	
		    this.adapter.setItems(this.dayItems);
		    this.adapter.notifyDataSetChanged();
		}

		gridView.setExpanded(true);
	}
}
