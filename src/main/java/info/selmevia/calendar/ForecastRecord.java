package info.selmevia.calendar;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One Taiwan county's daytime (06:00 to 18:00) forecast, as WeatherUtils.parseForecast builds it
 * from the weathertw JSON. startTime begins with the day as yyyy-MM-dd.
 */
public class ForecastRecord {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final Pattern RAIN_PROBABILITY = Pattern.compile("降雨機率\\s*(\\d+)\\s*%");

    public String location = "";
    public String startTime = "";
    public String endTime = "";
    public String forecastTime = "";
    public String weather = "";
    /** The CWA weather code, which picks both the icon and the English description. */
    public int iconCode = -1;
    public int descCode = -1;
    public int maxTemp = 0;
    public String maxTemperatureUnit = "";
    public int minTemp = 0;
    public String minTemperatureUnit = "";
    public int uvIndex = 0;
    public String uvExposureLevel = "";
    public int humidity = 0;
    public String weatherDescription = "";
    public String holiday = "";
    public String solarTerm = "";

    public Calendar getCalendar() throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateFormat.parse(startTime));
        return calendar;
    }

    public String getDateText() {
        try {
            return CalendarService.monthDayFormat.format(getCalendar().getTime());
        } catch (Exception e) {
            return startTime.length() >= 10 ? startTime.substring(0, 10) : startTime;
        }
    }

    public String getWeekdayText() {
        try {
            return CalendarService.weekdayShortFormat.format(getCalendar().getTime());
        } catch (Exception e) {
            return "";
        }
    }

    /** 1 is Sunday and 7 Saturday; a bad date counts as Monday. */
    public int getWeekday() {
        try {
            return getCalendar().get(Calendar.DAY_OF_WEEK);
        } catch (ParseException e) {
            return Calendar.MONDAY;
        }
    }

    public String getDescription() {
        return TextUtils.isEmpty(weatherDescription) ? weather : weatherDescription;
    }

    /** The "降雨機率 NN%" that the combined description carries, or -1 when it has none. */
    public int getRainProbability() {
        Matcher matcher = RAIN_PROBABILITY.matcher(weatherDescription == null ? "" : weatherDescription);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }
}
