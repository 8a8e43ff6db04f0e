/*
 * Holds one day's forecast values and derives an icon code, an icon name, a Calendar, a weekday
 * and display strings from its text and date string. The date field is expected in yyyy-MM-dd form
 * and is parsed on demand by parseDate, which every date getter goes through. Getters that catch
 * errors fall back to the raw string or to Monday. updateIconCode derives iconCode from the
 * free-text description by keyword matching, and iconNameFor maps such a code to a name string, so
 * text has to be set before updateIconCode is called.
 */
package info.selmevia.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WeatherForecast
{
	/**
	 * Per-instance formatter matching the expected date string, for example "2024-02-10".
	 * SimpleDateFormat is lenient by default, so an out-of-range value such as month 13 rolls over
	 * into the next year instead of failing.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public int highTemp = 0;
	public int lowTemp = 0;
	public String date = "";
	public String text = "";
	public int humidity = 0;
	public int pressure = 0;
	public int visibility = 0;
	public int cloudCover = 0;
	public String windDirection = "";
	
	/**
	 * Stays -1 until updateIconCode runs; parseIconCode itself never returns -1.
	 */
	public int iconCode = -1;
	public String iconName = "";
	public String imageUrl = "";
	
	/**
	 * Returns a name for codes 1 to 32 and an empty string for any other value, including the -1
	 * default of iconCode. parseIconCode never yields 4, 17 or 18, so those names are reached only
	 * when a code is set directly.
	 */
	public static String iconNameFor(int iconCode){
		if (iconCode == 1) {
			return "1_cloudy";
		}
		else if (iconCode == 2) {
			return "2_drizzle";
		}
		else if (iconCode == 3) {
			return "3_fair_day";
		}
		else if (iconCode == 4) {
			return "4_fair_night";
		}
		else if (iconCode == 5) {
			return "5_fair_warm";
		}
		else if (iconCode == 6) {
			return "6_fog";
		}
		else if (iconCode == 7) {
			return "7_hazy";
		}
		else if (iconCode == 8) {
			return "8_heavy_rain";
		}
		else if (iconCode == 9) {
			return "9_heavy_showers";
		}
		else if (iconCode == 10) {
			return "10_heavy_thundery_showers_with_gusty_winds";
		}
		else if (iconCode == 11) {
			return "11_heavy_thundery_showers";
		}
		else if (iconCode == 12) {
			return "12_light_rain";
		}
		else if (iconCode == 13) {
			return "13_light_shower";
		}
		else if (iconCode == 14) {
			return "14_mist";
		}
		else if (iconCode == 15) {
			return "15_moderate_rain";
		}
		else if (iconCode == 16) {
			return "16_overcast";
		}
		else if (iconCode == 17) {
			return "17_partly_cloudy_day";
		}
		else if (iconCode == 18) {
			return "18_partly_cloudy_night";
		}
		else if (iconCode == 19) {
			return "19_partly_cloudy";
		}
		else if (iconCode == 20) {
			return "20_passing_shower";
		}
		else if (iconCode == 21) {
			return "21_rainy";
		}
		else if (iconCode == 22) {
			return "22_shower";
		}
		else if (iconCode == 23) {
			return "23_slightly_hazy";
		}
		else if (iconCode == 24) {
			return "24_snow_showers";
		}
		else if (iconCode == 25) {
			return "25_snow";
		}
		else if (iconCode == 26) {
			return "26_sunny";
		}
		else if (iconCode == 27) {
			return "27_thundery_showers";
		}
		else if (iconCode == 28) {
			return "28_windy_cloudy";
		}
		else if (iconCode == 29) {
			return "29_windy_fair";
		}
		else if (iconCode == 30) {
			return "30_windy_rain";
		}
		else if (iconCode == 31) {
			return "31_windy_showers";
		}
		else if (iconCode == 32) {
			return "32_windy";
		}
		
		return "";
	}
	
	/**
	 * Reads text, so it throws NullPointerException if text has been set to null.
	 */
	public void updateIconCode(){
		iconCode = parseIconCode();
	}
	
	/**
	 * Throws ParseException when date does not start with a yyyy-MM-dd value. The Calendar uses
	 * the default time zone, the same one the formatter parsed in, so the day fields match the
	 * string.
	 */
	public Calendar getCalendar() throws ParseException {
        Date d = parseDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        return calendar;
    }

    
    public String getFormattedDate(){
        try {
            // An empty or null date skips parsing and is returned as is. A parse failure is
            // printed and also returns the raw string.
            if (date != null && !date.equals("")) {
            	Date d = parseDate();
                return CalendarService.monthDayFormat.format(d);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return date;
    }

	/**
	 * Runs case-insensitive substring tests in a fixed order, and the first match wins, so more
	 * specific phrases come first. "Heavy thundery showers with gusty winds" gives 10, and "Partly
	 * cloudy" gives 19 rather than 1. "Windy, partly cloudy" gives 28 because the windy pairs are
	 * tested earlier. Text matching nothing, including an empty string, gives 1.
	 */
	public int parseIconCode() {
		String weather = text.toLowerCase();

		if (weather.contains("heavy thundery showers") && weather.contains("gusty wind")) {
			return 10;
		}
		else if (weather.contains("heavy thundery showers")) {
			return 11;
		}
		else if (weather.contains("thundery showers")) {
			return 27;
		}
		else if (weather.contains("windy") && weather.contains("cloudy")) {
			return 28;
		}
		else if (weather.contains("windy") && weather.contains("fair")) {
			return 29;
		}
		else if (weather.contains("windy") && weather.contains("rain")) {
			return 30;
		}
		else if (weather.contains("windy") && weather.contains("shower")) {
			return 31;
		}
		else if (weather.contains("heavy rain")) {
			return 8;
		}
		else if (weather.contains("heavy shower")) {
			return 9;
		}
		else if (weather.contains("light rain")) {
			return 12;
		}
		else if (weather.contains("light shower")) {
			return 13;
		}
		else if (weather.contains("moderate rain")) {
			return 15;
		}
		else if (weather.contains("partly cloudy")) {
			return 19;
		}
		else if (weather.contains("passing") && weather.contains("shower")) {
			return 20;
		}
		else if (weather.contains("slightly") && weather.contains("hazy")) {
			return 23;
		}
		else if (weather.contains("snow") && weather.contains("shower")) {
			return 24;
		}
		else if (weather.contains("cloudy")) {
			return 1;
		}
		else if (weather.contains("drizzle")) {
			return 2;
		}
		else if (weather.contains("fair") && !weather.contains("warm")) {
			return 3;
		}
		else if (weather.contains("fair") && weather.contains("warm")) {
			return 5;
		}
		else if (weather.contains("fog")) {
			return 6;
		}
		else if (weather.contains("hazy")) {
			return 7;
		}
		else if (weather.contains("mist")) {
			return 14;
		}
		else if (weather.contains("overcast")) {
			return 16;
		}
		else if (weather.contains("rainy")) {
			return 21;
		}
		else if (weather.contains("shower")) {
			return 22;
		}
		else if (weather.contains("snow")) {
			return 25;
		}
		else if (weather.contains("sunny")) {
			return 26;
		}
		else if (weather.contains("windy")) {
			return 32;
		}
		else if (weather.contains("rain")) {
			return 21;
		}
		else if (weather.contains("fine")) {
			return 26;
		}
		else {
			return 1;
		}
	}

	/**
	 * Only the leading yyyy-MM-dd part has to parse; any text after it is ignored. A null date
	 * makes parse throw NullPointerException rather than ParseException.
	 */
	public final Date parseDate() throws ParseException {
        return dateFormat.parse(date);
    }

    /**
     * Uses Calendar.DAY_OF_WEEK numbering, so "2024-02-10" gives 7 for Saturday. Any failure,
     * including an empty date, falls back to 2.
     */
    public int getDayOfWeek() {//1-Sun,2-Mon,....7-Sat
        try {
            Date d = parseDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);
            return calendar.get(Calendar.DAY_OF_WEEK);
        } catch (Exception ex) {
        	ex.printStackTrace();
            return 2; //Monday
        }
    }
    
    /**
     * Same fallbacks as getFormattedDate, but formats with CalendarService.weekdayLongFormat.
     */
    public String getFormattedDateLong(){
        try {
            if (date != null && !date.equals("")) {
            	Date d = parseDate();
                return CalendarService.weekdayLongFormat.format(d);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return date;
    }

}
