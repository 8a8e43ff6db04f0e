package info.selmevia.calendar;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Macau's current reading, as WeatherXmlParser.parseCurrentWeather reads it from the actual-brief
 * XML. validFor is the reading's time, "yyyy-MM-dd HH:mm".
 */
public class CurrentWeatherData {
    public static final SimpleDateFormat validForFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public String validFor = "";
    public int temperatureValue = 0;
    public String temperatureUnit = "";
    public int humidityValue = 0;
    public String humidityUnit = "";
    public int windSpeedValue = 0;
    public String windSpeedUnit = "";
    public String windSpeedDescription = "";
    public String windDirectionValue = "";
    public String windDirectionUnit = "";
    public String windDescription = "";
    public int iconCode = -1;

    /** The reading's date and time in the device's style, or validFor as given when unreadable. */
    public String getReportTime(Context context) {
        try {
            Date date = validForFormat.parse(validFor);
            return DateUtils.formatDateTime(context, date.getTime(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        } catch (Exception e) {
            return validFor;
        }
    }
}
