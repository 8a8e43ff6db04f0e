/*
 * Holds one calendar entry's text fields, times and a yyyyMMdd date string. It turns that string
 * into Date, Calendar, weekday and display forms through one shared parser. The formatting methods
 * swallow parse errors, print the stack trace and fall back to the raw string, while toCalendar
 * and parseDate pass ParseException on.
 */
package info.selmevia.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateInfo
{
    public String title;
    public String date;
    public String location;
    public String note;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
    public int alarmMinutes;
    public String lunarDate;
    public String solarDate;
    public static SimpleDateFormat dateFormat;
    
    public DateInfo()
    {
        super();
        this.title = "";
        this.date = "";
        this.location = "";
        this.note = "";
        this.startHour = 0;
        this.startMinute = 0;
        this.endHour = 0;
        this.endMinute = 0;
        // Starts at -1, not at 0 like the time fields.
        this.alarmMinutes = -1;
        this.lunarDate = "";
        this.solarDate = "";
    }
    
    public Calendar toCalendar() throws ParseException
    {
        Date date = this.parseDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
    
    public String formatDate()
    {
        try {
            // Null or empty dates skip parsing and are returned as they are.
            if (this.date != null && !this.date.equals("")) {
                Date date = this.parseDate();
                return CalendarService.monthDayFormat.format(date);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return this.date;
    }

    public int getDayOfWeek()
    {  
        try {
            Date date = this.parseDate();
            Calendar c = Calendar.getInstance();
            c.setTime(date);         
            return c.get(Calendar.DAY_OF_WEEK);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Fallback when parsing fails, for example on an empty date string; Calendar.MONDAY is 2.
        return Calendar.MONDAY;
    }
    
    public String formatShortDate()
    {
        try {
            if (this.date != null && !this.date.equals("")) {
                Date date = this.parseDate();
                return CalendarService.weekdayShortFormat.format(date);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return this.date;
    }
    
    public final Date parseDate() throws ParseException
    {
        return DateInfo.dateFormat.parse(this.date);
    }
    
    static
    {
        // Every instance parses through this one pattern: eight digits, year then month then day.
        DateInfo.dateFormat = new SimpleDateFormat("yyyyMMdd");
    }
}
