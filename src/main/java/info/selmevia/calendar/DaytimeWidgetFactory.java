/*
 * Builds the rows of a home-screen collection widget listing calendar events from today through
 * daysAhead days later, grouped under date headers. The constructor and onDataSetChanged both run
 * loadEvents, which refreshes the theme colors and the day fields before replacing the events
 * list. getViewAt then uses that shared state to bind one row at a time. It compares the date
 * parts of neighbouring events to decide whether the row shows a header and whether it shows a
 * splitter. It also fills in a click intent carrying the event id and its date.
 */
package info.selmevia.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;


import com.google.code.yadview.CalendarNow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class DaytimeWidgetFactory implements RemoteViewsService.RemoteViewsFactory { 
	
	public Context context = null;	
	/**
	 * Reused by every getViewAt call as scratch calendars for the bound event's start and end, so
	 * rows must be bound one after another, not concurrently.
	 */
	public Calendar startCalendar = Calendar.getInstance(), endCalendar = Calendar.getInstance();
	public boolean isEmpty = false;
	public int instanceSeed;
	public int iconSize;	
	
	/**
	 * Static, so a change affects every factory instance the next time it loads events.
	 */
	public static int daysAhead = 30; // default: 30
	public ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
	
	/**
	 * todayMonth is stored 1-12, unlike Calendar.MONTH, so comparisons with Calendar-based APIs
	 * subtract one.
	 */
	public int todayDay = 0, todayMonth = 0, todayYear = 0;
	public String dayUnit = "";
	public int pastEventColor = Color.LTGRAY;		
	public int holidayBgColor = 0;
	public int weekendBgColor = 0;
	public int holidayTextColor = 0;
	public int weekendTextColor = 0;
	
	/**
	 * Converts 25dp to pixels using the current context, so context must be set before this runs.
	 */
	public final void initIconSize()
	{
		iconSize = (int)CalendarUtils.dpToPx(context, 25f);
	}	
	
	public DaytimeWidgetFactory(Context context, Intent intent) {
		this.context = context;
		
		// Gives a value from 0 to 999998 that is passed with every event query of this instance.
		Random instanceRand = new Random();
		instanceSeed = instanceRand.nextInt(999999);
		
		CalendarService.initResources(context);
		loadEvents();
		initIconSize();		
	}
		
	
	/**
	 * Returns an empty string for zero and otherwise a sign followed by the magnitude with dayUnit
	 * appended; for example -2 gives "-2" plus the unit, and 3 gives "+3" plus the unit.
	 */
	public final String formatDayOffset(int days)
	{		
		boolean isPositive = (days > 0);
		int intValue = Math.abs(days);
		String str = StringBuilderHelper.newStringBuilder(intValue).append(dayUnit).toString();
		
    	// Checked after building str, so the zero case discards that text.
    	if (intValue == 0)
    	{	
    		return "";    		
    	}
    	else
    	{
    		if (isPositive)
    			return "+" + str;
    		else
    			return "-" + str;
    	}				
	}
	
	/**
	 * Must run before any row is bound, because dayUnit and all header colors are only set here.
	 */
	public final void initThemeColors()
	{				
		dayUnit = context.getString(R.string.day_unit_short);		
		Settings.getInstance(context).initPreferences();
		pastEventColor = Color.GRAY;
		// This index pair selects a fixed palette; any other combination takes the accent and text
		// colors from the user's preferences through ColorUtil.
		if (Settings.sundayBgColorIndex == 0 && Settings.saturdayBgColorIndex == 1)
		{
			holidayBgColor = Color.parseColor("#ffcdd2");
			holidayTextColor = Color.parseColor("#ff2200");
			weekendBgColor = Color.parseColor("#a5d6a7");
			weekendTextColor = Color.DKGRAY;
		}
		else 
		{
			holidayBgColor = ColorUtil.getSecondaryAccentColor();
			weekendBgColor = ColorUtil.getPrimaryAccentColor();
			holidayTextColor = ColorUtil.getRedFromPrefs();
			weekendTextColor = ColorUtil.getPrimaryColorFromPrefs();
		}				
	}	
	
	/**
	 * Sets today's date fields, queries events between today's day number and the day number
	 * daysAhead days later, and replaces the events list with the result.
	 */
	public void loadEvents()
	{
		// create the date range		
		initThemeColors();
		
		Calendar today = Calendar.getInstance();	    
		Calendar nextDate = Calendar.getInstance();
		nextDate.setTime(today.getTime());					
		
		todayDay = today.get(Calendar.DAY_OF_MONTH);	    
	    todayMonth = today.get(Calendar.MONTH) + 1; // 1-12
	    todayYear = today.get(Calendar.YEAR); 
	    
	    // Calendar.add rolls over month and year, so with 30 days ahead, 20 December gives 19
	    // January of the next year.
	    nextDate.add(Calendar.DAY_OF_MONTH, daysAhead);	   	    	    	    	    	   	    	
	    
	    int startDayStamp = 0;
	    int endDayStamp = 0;
	    // Both stamps pass the zero-based Calendar.MONTH, unlike todayMonth.
	    startDayStamp = CalendarUtils.toDayNumber(today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH), today.get(Calendar.YEAR));
	    endDayStamp = CalendarUtils.toDayNumber(nextDate.get(Calendar.DAY_OF_MONTH), nextDate.get(Calendar.MONTH), nextDate.get(Calendar.YEAR));	    
    	
    	ContentResolver cr = context.getContentResolver();
    	
    	events = EventLoader.queryEventsByDayUncached(cr, context, instanceSeed, startDayStamp, endDayStamp);
	    
	    // An empty result marks the factory as empty.
	    if (events.size() == 0)
	    {
	    	isEmpty = true;
	    }	    	    
	    
	}
	
	/**
	 * Shows how many whole days the event starts after today's midnight, with an empty prefix.
	 */
	public final void setDaysAwayText(RemoteViews view, CalendarEvent event, Calendar start)
	{
		Calendar now = CalendarNow.with(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		int daysAwayInt = 0;		
		// Integer division truncates toward zero: a start 3 days and 10 hours after midnight gives
		// 3, and a start earlier today gives 0, which formatDayOffset turns into an empty string.
		daysAwayInt = (int)((start.getTimeInMillis() - now.getTimeInMillis()) / (1000 * 60 * 60 * 24));					
		
		String daysAwayStr = formatDayOffset(daysAwayInt);
    	String prefix = "";
    	    	
    	view.setTextViewText(R.id.tvPrefix, prefix);
    	view.setTextViewText(R.id.tvTime, daysAwayStr);
    	
    	view.setViewVisibility(R.id.compactLayout, View.VISIBLE);	    	
	}
	
	/**
	 * Checks in order: all-day events show the "today" text, events starting today show their
	 * start time, events already past show their end time after a dash, and anything else hides
	 * the compact layout.
	 */
	public final void setRelativeDateText(RemoteViews view, CalendarEvent event, Calendar start)
	{
		if (event.allDay == 1L)
		{
			String dateStr = context.getString(R.string.today);
			view.setTextViewText(R.id.tvPrefix, "");
	    	view.setTextViewText(R.id.tvTime, dateStr);    	
	    	
	    	view.setViewVisibility(R.id.compactLayout, View.VISIBLE);
		}
		else if (event.isStartedOn(todayDay,todayMonth-1,todayYear))
		{
			// On a 12-hour clock the AM/PM marker goes into the prefix view, so the two text views
			// together show the full time.
			String dateStr = CalendarService.timeOnlyFormat.format(start.getTime());
	    	String prefix = "";
	    	
	    	if (!CalendarService.is24Hour)
	    	{	    	    
	    		prefix = CalendarService.amPmFormat.format(start.getTime());
	    	}
	    	
	    	view.setTextViewText(R.id.tvPrefix, prefix);
	    	view.setTextViewText(R.id.tvTime, dateStr);
	    	view.setViewVisibility(R.id.compactLayout, View.VISIBLE);
		}
		else if (event.isPastOn(todayDay,todayMonth-1,todayYear))
		{
			Calendar end = Calendar.getInstance();
			end.setTimeInMillis(event.endMillis);
			
			String dateStr = CalendarService.timeOnlyFormat.format(end.getTime());
	    	String prefix = "";
	    	
	    	if (!CalendarService.is24Hour)
	    	{	    	    
	    		prefix = CalendarService.amPmFormat.format(end.getTime());
	    	}
	    	// The dash is added even on a 24-hour clock, where the prefix would otherwise be
	    	// empty.
	    	prefix = " - " + prefix;	    	
	    	
	    	view.setTextViewText(R.id.tvPrefix, prefix);
	    	view.setTextViewText(R.id.tvTime, dateStr);
	    	view.setViewVisibility(R.id.compactLayout, View.VISIBLE);
		}
		else
		{
			view.setViewVisibility(R.id.compactLayout, View.INVISIBLE);
		}
	}
	
	/**
	 * Builds a fresh row for each position, and sets every text, color and visibility the row can
	 * change on each call.
	 */
	public RemoteViews getViewAt(int position) { 
		RemoteViews rv = new RemoteViews(this.context.getPackageName(),
                R.layout.daytime_widget_event_row);			
		
		CalendarEvent event = null;				
		try
		{
			// An out-of-range position is caught here and leaves event null.
			event = events.get(position);
		}
		catch (Exception e)
        {
			e.printStackTrace();
        }
		
		// A missing event yields a row with both the header and the row body hidden instead of
		// failing the widget.
		if (event == null)
		{						
			rv.setViewVisibility(R.id.headerLayout, View.GONE);
			rv.setViewVisibility(R.id.rowHolderLayout, View.GONE);
			return rv;
		}				
		
		int rgb =  event.getColor();			
		// The three parts parsed from accountName act as day, month (1-12) and year below: they
		// are compared with todayDay and todayMonth, passed to toCalendar, and sent as the day,
		// month and year extras.
		int[] parts = CalendarUtils.splitDate(Double.parseDouble(event.accountName));		
		int reminderCount = parts[0];
		int repeatCount = parts[1];
		int attendeeCount = parts[2];
		
		setViewBackgroundColor(rv, R.id.headerLayout, Color.LTGRAY);		
		
		rv.setTextColor(R.id.txtHeaderDate, Color.DKGRAY);
		rv.setTextColor(R.id.txtHeaderDate2, Color.DKGRAY);
		
		// showHeader tells whether this row shows a date header. The first row always gets one.
		boolean showHeader;
		if (position == 0)  // The first event
		{
			rv.setViewVisibility(R.id.headerLayout, View.VISIBLE);			
			
			event.reminderCount = reminderCount;
			event.repeatCount = repeatCount;
			event.attendeeCount = attendeeCount;
			showHeader = true;
		}
		else 
		{						
			event.reminderCount = reminderCount;
			event.repeatCount = repeatCount;
			event.attendeeCount = attendeeCount;
								
			// Only the first two parts of the previous event are compared, so two events differing
			// only in the third part share a header.
			int[] parts2 = CalendarUtils.splitDate(Double.parseDouble(this.events.get(position - 1).accountName));		
			int reminderCount2 = parts2[0];
			int repeatCount2 = parts2[1];					

			
			if (reminderCount2 == reminderCount && repeatCount2 == repeatCount)
			{										
				rv.setViewVisibility(R.id.headerLayout, View.GONE);	
				showHeader = false;
			}			
			else // when the date changed
			{									
				rv.setViewVisibility(R.id.headerLayout, View.VISIBLE);				
				
				showHeader = true;
			}
		}
		
		// The splitter is shown on the last row and between rows with the same day and month, and
		// hidden before a row that will start a new header.
		if (position == this.events.size() - 1) // The last event
		{			
			rv.setViewVisibility(R.id.mainSplitter, View.VISIBLE);	
		}								
		else
		{						
			int[] nextParts = CalendarUtils.splitDate(Double.parseDouble(this.events.get(position + 1).accountName));		
			int reminderCount2 = nextParts[0];
			int repeatCount2 = nextParts[1];
						
			if (reminderCount == reminderCount2 && repeatCount == repeatCount2)
			{										
				rv.setViewVisibility(R.id.mainSplitter, View.VISIBLE);
			}			
			else
			{									
				rv.setViewVisibility(R.id.mainSplitter, View.GONE);
			}		
		}				
		
		boolean isToday = false;
        if (showHeader) // the row is a header that shows the date
        {    
        	// repeatCount is 1-12, so one is subtracted to get the zero-based month that Calendar
        	// uses.
        	Calendar cal = CalendarUtils.toCalendar(reminderCount, repeatCount - 1, attendeeCount);
        	
        	// A header for today shows the "today" text and skips the date, lunar and holiday
        	// coloring below.
        	if ((todayDay == reminderCount && todayMonth == repeatCount))
        	{
        		isToday = true;
        		rv.setTextViewText(R.id.txtHeaderDate, context.getString(R.string.today));        	
        		rv.setTextViewText(R.id.txtHeaderDate2, "");
        		rv.setTextColor(R.id.txtHeaderDate2, Color.DKGRAY);
        	}
        	else
        	{
        		rv.setTextViewText(R.id.txtHeaderDate, (CharSequence)CalendarService.dateFormat.format(cal.getTime()));
				
				LunarDate lunar = new LunarDate(cal);
				String lunarText = lunar.getLunarText(); 
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
				
				String holidayName = lunar.getHolidayName(year, month, day);        		        		
				// The second header line depends on settings: lunar text or a red holiday name
				// when lunar mode is on, only a red holiday name when it is off, and empty text
				// otherwise.
				if (Settings.isChinese)
				{					
					if (Settings.lunarCal)
					{
		        		if (holidayName.equals(""))
		        		{        			
		        			rv.setTextColor(R.id.txtHeaderDate2, Color.DKGRAY);
		        		}
		        		else
		        		{
		        			lunarText = holidayName;        		
		        			rv.setTextColor(R.id.txtHeaderDate2, Color.RED);
		        		}        		        			        		
		        		rv.setTextViewText(R.id.txtHeaderDate2, (CharSequence)lunarText);
					}
					else
					{
						if (!holidayName.equals(""))
		        		{
							rv.setTextColor(R.id.txtHeaderDate2, Color.RED);
		        			rv.setTextViewText(R.id.txtHeaderDate2, (CharSequence)holidayName);        		
		        		}
						else
						{							
		        			rv.setTextColor(R.id.txtHeaderDate2, Color.DKGRAY);
		        			rv.setTextViewText(R.id.txtHeaderDate2, "");  // force removing old text
		        		}						
					}
				} 
				else
				{										
					rv.setTextColor(R.id.txtHeaderDate2, Color.DKGRAY);
					rv.setTextViewText(R.id.txtHeaderDate2, "");   // force removing old text	
				}    
				
				boolean isSpecial = false;
				
				// A holiday from the holiday table replaces the second header line and makes the
				// header use holiday colors.
				if (Settings.calendarType > 0 && LunarDate.holidayTable != null) 
    			{
	        		Calendar solarCal = cal;
					TextHolder hName = CalendarUtils.getHoliday(solarCal.get(Calendar.DAY_OF_MONTH), 
							solarCal.get(Calendar.MONTH), 
							solarCal.get(Calendar.YEAR));
					
					if (hName != null)
					{
						rv.setTextViewText(R.id.txtHeaderDate2, (CharSequence)hName.text);
						isSpecial = true;
					}					
    			}
				
				boolean isHoliday = false;
        		boolean isWeekend = false;
        		// Table holidays and Sundays share the holiday colors, and Saturdays use the
        		// weekend colors; other days keep the light gray header set earlier.
        		if (isSpecial)
        		{
        			isHoliday = true;
        		}
        		else        		
	        		if (dayOfWeek == Calendar.SUNDAY)
	        		{
	        			isHoliday = true;	            		
	        		}            		        	
	        		else if (dayOfWeek == Calendar.SATURDAY)
	        		{	        			
	        			isWeekend = true;
	        		}	        		
        		
        		if (isHoliday)
        		{            			
        			setViewBackgroundColor(rv, R.id.headerLayout, holidayBgColor);
        			rv.setTextColor(R.id.txtHeaderDate2, holidayTextColor);
        			rv.setTextColor(R.id.txtHeaderDate, holidayTextColor);
        		}
        		else if (isWeekend)
        		{	        			
        			setViewBackgroundColor(rv, R.id.headerLayout, weekendBgColor);
        			rv.setTextColor(R.id.txtHeaderDate2, weekendTextColor);
        			rv.setTextColor(R.id.txtHeaderDate, weekendTextColor);
        		}
        	}
        }        
		
		// Rows without a header still need to know whether the event is today, so the same day and
		// month comparison is repeated here.
		if (!isToday)
		{	
			if ( (todayDay == reminderCount && todayMonth == repeatCount))
        	{
        		isToday = true;            	     		
        	}
        	else 
        		isToday = false;
		}
		
		// Both must be set before choosing the relative text, since those helpers and the hours
		// text read these calendars.
		startCalendar.setTimeInMillis(event.startMillis);
		endCalendar.setTimeInMillis(event.endMillis);
        
        if (isToday)
        {
        	setRelativeDateText(rv, event, startCalendar);
        }
        else
        {       		
        	setDaysAwayText(rv, event, startCalendar);
        }
        boolean isAllDay = false;
        // An importance of 1 also shows the "all day" text instead of a start and end time.
        if (event.allDay == 1L
        		|| event.importance == 1)
        {
        	isAllDay = true;
        }
        String name = event.getTitle();
        name = CalendarUtils.localizeText(context, name);         
        
        String hours;
        if (isAllDay)
        {
        	hours = context.getString(R.string.all_day);
        }
        else
        {
	        hours = CalendarService.timeFormat.format(startCalendar.getTime()) + " - "
	                +  CalendarService.timeFormat.format(endCalendar.getTime());
        }    

        // An index of -1 means no icon, and the image view is cleared and removed from the layout.
        int iconName = event.getIndex();		
		if (iconName != -1)
		{
			setEventIcon(context, rv, R.id.image, iconName, rgb);
			rv.setViewVisibility(R.id.image, View.VISIBLE);			
		}
		else
		{				
			rv.setImageViewResource(R.id.image, R.drawable.ic_blank);
			
			rv.setViewVisibility(R.id.image, View.GONE);			
		}
		
		rv.setTextViewText(R.id.txtDatetime, (CharSequence)hours);				
		
		rv.setTextViewText(R.id.txtEventName, (CharSequence)name);					
		
		// Important events are red and take priority over completed events, which use the gray
		// pastEventColor.
		if (event.isImportant())
		{					
			rv.setTextColor(R.id.txtEventName, Color.RED);					
		}			
		else if (event.isCompleted())
		{					
			rv.setTextColor(R.id.txtEventName, pastEventColor);
		}
		else
		{
			rv.setTextColor(R.id.txtEventName, Color.BLACK);
		}
		
		try {
			// The color strip shows the event color lightened by a factor of 0.25.
			rv.setInt(R.id.tvColor, "setBackgroundColor", ColorUtil.lighten(rgb, 0.25d));
		} catch (Exception e) {		
			e.printStackTrace();
		}			
		
		// Fill-in intent for the pending intent template of the collection view
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("eventID", event.rowId);
        fillInIntent.putExtra("day", reminderCount);
        // Converted back to a zero-based month, matching toCalendar.
        fillInIntent.putExtra("month", repeatCount-1);
        fillInIntent.putExtra("year", attendeeCount);
        fillInIntent.putExtra("clear", true);
        // The receiving activity is started in a new task that replaces any existing one.
        fillInIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);                	        	        	
        // Make it possible to distinguish the individual on-click
        // action of a given item
        rv.setOnClickFillInIntent(R.id.rowHolderLayout, fillInIntent);       
        
        return rv;	
	}
	
	/**
	 * Returning null lets the widget host show its default loading view.
	 */
	public RemoteViews getLoadingView() {	
		return null;
	}
	
	public final void clearImage(RemoteViews view, int resId)
	{
		view.setImageViewResource(resId, R.drawable.ic_blank);
	}

	public int getViewTypeCount() {	
		return 1;
	}

	/**
	 * Ids are row positions, so an id refers to a new event whenever the list changes.
	 */
	public boolean hasStableIds() {
		return true;
	}

	public void onCreate() {		
		
	}

	/**
	 * Reloads on the host's refresh request, which also refreshes the theme colors and today's
	 * date.
	 */
	public void onDataSetChanged() {			
		loadEvents();	
	}

	public void onDestroy() {	
		
	}	
	
	public void setViewBackgroundColor(RemoteViews view, int resId, int color)
	{		
		view.setInt(resId, "setBackgroundColor", color);
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return this.events != null ? this.events.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}	
	
	/**
	 * Loads the icon bitmap at iconSize pixels (25dp) into a view sized to 20dp.
	 */
	public void setEventIcon(Context context, RemoteViews view, int viewId, int resIcon, int eventColor){ 
		int iconId = CalendarUtils.getIconResId(context, resIcon);
		if (iconId != -1)
		{			
			// size the image view before loading the bitmap
			CalendarUtils.setImageSize(context, view, viewId, (int)CalendarUtils.dpToPx(context, 20));
		    
			Bitmap bitmap = CalendarUtils.loadIconBitmap(context, iconId, iconSize);
			    			
			view.setImageViewBitmap(viewId, bitmap);			
			
			// The color filter is given 0 when Settings.isBothEnabled() is true, and the event
			// color otherwise.
			if (Settings.isBothEnabled())
				view.setInt(viewId, "setColorFilter", 0);
			else
				view.setInt(viewId, "setColorFilter", eventColor);
			view.setViewVisibility(viewId, View.VISIBLE);
		}
		else
		{ 
			clearImage(view, viewId);
			view.setViewVisibility(viewId, View.GONE);
		}			
	}	
}
