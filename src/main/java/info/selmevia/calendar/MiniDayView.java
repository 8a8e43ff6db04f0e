/*
 * Renders one compact day cell: the day number, month, weekday and a subtitle line. The subtitle
 * carries lunar text, solar terms, festivals or holidays, depending on the locale flags in
 * Settings. A caller runs setup with a 1-based month; setup stores the date, inflates dayview_mini
 * and calls updateViews. updateViews picks texts and colours from Settings, LunarDate,
 * CalendarUtils and HolidayLoader. It reads lunar details through getSubtitle, which memoises
 * per-date results in a static cache shared by every instance and cleared when a view renders a
 * year different from its last one.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.code.yadview.CalendarNow;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

public class MiniDayView extends LinearLayout {
    public View rootView;
	public TextView dayView;
	public TextView lunarView;
	public TextView weekdayView;
	public TextView monthView;

	public Calendar calendar;
    /**
     * Today's date with a 1-based month, refreshed by setToday on every setDate.
     */
    public int todayDay = 0;
    public int todayMonth = 0;
    public int todayYear = 0;
    /**
     * Date shown by this view. month is 1-based, and calls into the lunar helpers pass month - 1.
     */
    public int day = 0;
    public int month = 0;
    public int year = 0;
    /**
     * Year drawn by the previous updateViews call. It starts at 0, so the first Chinese or
     * Japanese render of a new instance clears the caches.
     */
    public int lastYear = 0;    
    public Context context;
    public LayoutInflater inflater;
    /**
     * Keyed "year/month/day" with a 1-based month. getLunarInfo and getFullDayInfo both read and
     * write it with the same key format.
     */
    public static Hashtable<String, KeyValueEntry> cache = new Hashtable<String, KeyValueEntry>();
    public static SimpleDateFormat dateFormat;    
    
    /**
     * Takes a 0-based month. With the lunar calendar on, returns the combined term and festival
     * text, or the short lunar date when that is empty. For Japanese with terms and festivals on,
     * returns the festival text. Otherwise, or on any exception, returns an empty string.
     */
    public static String getSubtitle(int day, int month, int year) {
    	String subtitle = "";
		try {
			if (Settings.lunarCal) {
				KeyValueEntry kve = getFullDayInfo(year, month, day);
				if (kve.value.equals("")) {
					subtitle = kve.key;
				} else {
					subtitle = kve.value;
				}
			} else if(Settings.isJapanese && Settings.japTermFest) {
				KeyValueEntry kve = getLunarInfo(year, month, day);
				subtitle = kve.value;										
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}  
		
		return subtitle;
    }
    
	/**
	 * Entry key is the lunar text and value is the festival text. A failure stores an empty entry,
	 * so the date is not computed again until the cache is cleared. Example: year Y, month index
	 * 2, day 15 uses key "Y/3/15".
	 */
	public static KeyValueEntry getLunarInfo(int year, int month, int day) {
		String key = year + "/" + (month + 1) + "/" + day;
		if (cache != null && cache.containsKey(key)) {
			return cache.get(key);
		}
		
		Calendar c = CalendarNow.with(Calendar.YEAR, year, Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);

		KeyValueEntry kve = null;
		try {
			LunarDate ld = new LunarDate(c);
        	String lunarText = ld.lunarText();
        	String festText = ld.festivalText(year, month, day);
        	
        	kve = new KeyValueEntry();
			kve.key = lunarText;
			kve.value = festText;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			kve = new KeyValueEntry();
			kve.key = "";
			kve.value = "";
		}
		cache.put(key, kve);
		
		return kve;
	}

    /**
     * Entry key is the short lunar text; the value merges the solar term and the special day. If
     * only one is non-empty, that one is used. If both are set, term "A" and festival "B" give "A
     * / B", unless the festival text already contains the term, in which case only the term is
     * kept.
     */
    public static KeyValueEntry getFullDayInfo(int year, int month, int day) {
		String key = year + "/" + (month + 1) + "/" + day;
		if (cache != null && cache.containsKey(key)) {
			return cache.get(key);
		}
		
		Calendar c = CalendarNow.with(Calendar.YEAR, year, Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);

		KeyValueEntry result = null;
		try {
			LunarDate ld = new LunarDate(c);
        	String lunarText = ld.lunarShortText();
        	String solarTerm = ld.solarTerm(year, month, day);		
        	String festival = ld.specialDay(year, month, day);
        	
        	result = new KeyValueEntry();
			result.key = lunarText;
			if (festival.equals("") && solarTerm.equals("")) {
				result.value = "";
			}
			else if ( (festival.equals("") == false) && (solarTerm.equals("")) ) {				
				result.value = festival;
			}
			else if ( (festival.equals("")) && (solarTerm.equals("") == false) ) {				
				result.value = solarTerm;
			}
			else {
				if (festival.contains(solarTerm) == false)
					result.value = solarTerm + " / " + festival;
				else
					result.value = solarTerm;
			}				
        	
		}
		catch (Exception ex) {
			ex.printStackTrace();
			result = new KeyValueEntry();
			result.key = "";
			result.value = "";
		}
		cache.put(key, result);
		
		return result;
    }    	
    
    public MiniDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
     
    public MiniDayView(Context context) {
        super(context);
    }

    /**
     * Needs context set first, as setup does. updateViews at the end relies on the four text views
     * found here.
     */
    public final void initViews() {
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.rootView = this.inflater.inflate(R.layout.dayview_mini, null);
        
        this.addView(this.rootView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        
        this.weekdayView = (TextView) rootView.findViewById(R.id.tvWeekday);   
        this.monthView = (TextView) rootView.findViewById(R.id.tvMonth);
        this.lunarView = (TextView) rootView.findViewById(R.id.tvLunar);
        this.dayView = (TextView) rootView.findViewById(R.id.tvDay);
        
        this.updateViews();
    }
    
    /**
     * Time fields are zeroed, but only the day, the 1-based month and the year are kept.
     */
    public final void setToday() {
		Calendar today = CalendarNow.with(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		
    	this.todayDay = today.get(Calendar.DAY_OF_MONTH);
    	this.todayMonth = today.get(Calendar.MONTH) + 1;
    	this.todayYear = today.get(Calendar.YEAR);
    }    
    
    /**
     * Month is 1-based, so Calendar.MONTH gets month - 1. All time fields are cleared, so the
     * calendar points at midnight of that day.
     */
    public final void setDate(int day, int month, int year) {
    	this.calendar = Calendar.getInstance();
    	
    	this.day = day;
    	this.month = month;
    	this.year = year;
        this.calendar.set(Calendar.YEAR, this.year);
        this.calendar.set(Calendar.MONTH, this.month - 1);
        this.calendar.set(Calendar.DAY_OF_MONTH, this.day);
        this.calendar.set(Calendar.HOUR_OF_DAY, 0);
        this.calendar.set(Calendar.MINUTE, 0);
        this.calendar.set(Calendar.SECOND, 0);
        this.calendar.set(Calendar.MILLISECOND, 0);
		this.setToday();     
    }    
    
    /**
     * Order matters: initViews reads context and updateViews reads the date, so both are set
     * before the views are built.
     */
    public void setup(Context context, int day, int month, int year) {
    	this.context = context;
    	this.setDate(day, month, year);
    	this.initViews();
    }    
    
    public final void updateViews() {
    	this.dayView.setText(String.valueOf(this.day));
    	
		int x = Typeface.NORMAL;		
		if (Settings.isChinese == true || Settings.isJapanese == true) {	
			x = Typeface.BOLD;
		}
		
        this.dayView.setTypeface(this.dayView.getTypeface(), x);         
    	
		// Path for neither Chinese nor Japanese. With local holidays on, the subtitle is that
		// day's lunar text and is hidden when empty. Otherwise the subtitle is hidden, and Korean
		// switches the month view to the month-only format.
		if ((Settings.isChinese == false && Settings.isJapanese == false)) {
			if (Settings.useLocalHolidays) {
				String label = LunarDate.lunarTextAt(year, month - 1, day);
				
				DateTextBinder.bindDate(calendar, CalendarService.yearMonthFormat, monthView);
				this.weekdayView.setText(CalendarService.weekdayFormat.format(calendar.getTime()));
				
				if (label.equals(""))
					lunarView.setVisibility(View.INVISIBLE);
				else {
					lunarView.setVisibility(View.VISIBLE);
					lunarView.setText(label);					
				}
			}
			else {
				DateTextBinder.bindDate(calendar, CalendarService.yearMonthFormat, monthView);
				DateTextBinder.bindDate(calendar, CalendarService.weekdayFormat, weekdayView);
				lunarView.setVisibility(View.INVISIBLE);
				
				if (Settings.isKorean) {
					DateTextBinder.bindDate(calendar, CalendarService.monthFormat, monthView);
				}
			}
		}
		
		// Chinese or Japanese
		if (Settings.isChinese || Settings.isJapanese) {			
			String subtitle = "";
			
			if (Settings.lunarCal || Settings.isJapanese) {
				// A year change clears LunarDate's per-year data for the new year and empties the
				// whole shared cache.
				if (year != lastYear) {
					LunarDate.clearYearCache(year);
					if (cache != null) {
						cache.clear();
					}
				}
				
				subtitle = getSubtitle(day, month - 1, year);
			}
									
			if (Settings.isChinese) {
					DateTextBinder.bindDate(calendar, CalendarService.weekdayFormat, weekdayView);
					DateTextBinder.bindDate(calendar, CalendarService.dayFormat, monthView);
					this.lunarView.setText(subtitle);
			} else if (Settings.isJapanese) {
				this.weekdayView.setText("");
				DateTextBinder.bindDate(calendar, CalendarService.chineseMonthFormat, monthView);
				monthView.setGravity(Gravity.CENTER);
						
				// Japanese shows the short weekday in the subtitle slot when there is no subtitle.
				if(subtitle != null && subtitle.equals("") == false) {
					this.lunarView.setText(subtitle);
				}
				else {
		            DateTextBinder.bindDate(calendar, CalendarService.weekdayShortFormat, this.lunarView);
				}
			}
		}
		
		boolean isBlackDay = false;
		boolean isRedDay = false;		
		// A calendarType above 0 turns on holiday lookup, which needs LunarDate.yearTable to be
		// loaded. A found holiday sets the subtitle and marks the day red. Non-empty holiday text
		// also marks it black, and the black block below runs last, so black wins.
		if (Settings.calendarType > 0) {
			if (LunarDate.yearTable != null) {
				TextHolder th = CalendarUtils.getHoliday(day, month - 1, year);						
				if (th != null) {
					String text = th.text;
					lunarView.setText(text);
					lunarView.setVisibility(View.VISIBLE);
					
					isBlackDay = CalendarUtils.isNonEmpty(text);					
					isRedDay = true;
				}
			}	
			
			if (Settings.calendarType == 1 && Settings.isChinese == true) {				
				try {
					// This index uses "month/day/year" with a 1-based month, a different order
					// from the cache keys.
					String holidayKey = this.month + "/" + day + "/" + year;
					if (HolidayLoader.holidayIndex.containsKey(holidayKey)) {
						ValueBundle item = HolidayLoader.holidayIndex.get(holidayKey);
						if (item != null) {
							lunarView.setText(item.label + " - " + context.getString(R.string.stat_holiday_hk));
						}
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		lastYear = year;
		 
    	// DAY_OF_WEEK 1 is Sunday and 7 is Saturday. Sundays and holidays take the red colour from
    	// preferences and Saturdays the primary colour; other days keep their layout colours.
    	int wd = this.calendar.get(Calendar.DAY_OF_WEEK);    	
    	
		int redColor = ColorUtil.getRedFromPrefs();
		int primaryColor = ColorUtil.getPrimaryColorFromPrefs();
		
    	if (wd == 1  || isRedDay == true) {
    		dayView.setTextColor(redColor);
    		lunarView.setTextColor(redColor);
    		weekdayView.setTextColor(redColor);
    		monthView.setTextColor(redColor);	
    	}
    	else if (wd == 7) {
    		dayView.setTextColor(primaryColor);
    		lunarView.setTextColor(primaryColor);
    		weekdayView.setTextColor(primaryColor);
    		monthView.setTextColor(primaryColor);	
    	}  
    	
    	if (isBlackDay == true ) {
    		dayView.setTextColor(Color.BLACK);
    		lunarView.setTextColor(Color.BLACK);
    		weekdayView.setTextColor(Color.BLACK);
    		monthView.setTextColor(Color.BLACK);
    	}
    	    	
    	// An empty subtitle gives its slot to the short weekday and hides the weekday row.
    	// Otherwise the month view gets 10 dp of left padding.
    	if (this.lunarView != null) {
    		if (lunarView.getText().toString().equals(""))
    		{
    			this.weekdayView.setText("");
    			this.weekdayView.setVisibility(View.GONE);
    			DateTextBinder.bindDate(calendar, CalendarService.weekdayShortFormat, this.lunarView);
    			this.lunarView.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			monthView.setPadding((int)CalendarUtils.dpToPx(context, 10.0F), monthView.getPaddingTop(), monthView.getPaddingRight(), monthView.getPaddingBottom());
    		}
    	}
	}     
}
