package info.selmevia.calendar;

import android.content.Context;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The week page's weather reads: one day's weather of each region from the weather caches, in the
 * CalendarEvent slot of its type. Months are 0-based. Hong Kong's and Macau's parsed feeds are kept
 * in memory until a download stores new ones, which clears them (clearForecastCache for the day
 * forecasts, clearActualBriefCache for the current readings); Taiwan and Singapore are read per day.
 */
public class DatabaseUtils {
    public static List<DateInfo> hkDays;
    public static TimestampedItem hkNow;
    public static List<EventDateInfo> moDays;
    public static CurrentWeatherData moNow;

    public static synchronized void clearForecastCache() {
        hkDays = null;
        moDays = null;
    }

    public static synchronized void clearActualBriefCache() {
        hkNow = null;
        moNow = null;
    }

    public static void clearCache() {
        clearForecastCache();
        clearActualBriefCache();
    }

    public static boolean isToday(int day, int month, int year) {
        Calendar today = Calendar.getInstance();
        return today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month && today.get(Calendar.DAY_OF_MONTH) == day;
    }

    /** Hong Kong's forecast for the day, in reminderInfo; null when the forecast has no such day. */
    public static synchronized CalendarEvent getCurrentWeatherHk(int day, int month, int year, Context context) {
        if (hkDays == null) {
            hkDays = WeatherRepository.loadForecasts(context);
        }
        for (DateInfo info : hkDays) {
            try {
                Calendar c = info.toCalendar();
                if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month && c.get(Calendar.DAY_OF_MONTH) == day) {
                    CalendarEvent event = new CalendarEvent();
                    event.reminderInfo = info;
                    return event;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /** Hong Kong's current reading, in attendeeInfo, for today only. */
    public static synchronized CalendarEvent getForecastHk(Context context, int day, int month, int year) {
        if (!isToday(day, month, year)) {
            return null;
        }
        if (hkNow == null) {
            hkNow = WeatherRepository.loadCurrentWeather(context);
        }
        if (hkNow == null) {
            return null;
        }
        CalendarEvent event = new CalendarEvent();
        event.attendeeInfo = hkNow;
        return event;
    }

    /** Macau's forecast for the day, in alarmInfo. */
    public static synchronized CalendarEvent getCurrentWeatherMo(int day, int month, int year, Context context) {
        if (moDays == null) {
            moDays = WeatherXmlParser.parseForecasts(context);
        }
        String date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
        for (EventDateInfo info : moDays) {
            if (date.equals(info.dateText)) {
                CalendarEvent event = new CalendarEvent();
                event.alarmInfo = info;
                return event;
            }
        }
        return null;
    }

    /** Macau's current reading, in organizerInfo, for today only. */
    public static synchronized CalendarEvent getForecastMo(Context context, int day, int month, int year) {
        if (!isToday(day, month, year)) {
            return null;
        }
        if (moNow == null) {
            moNow = WeatherXmlParser.parseCurrentWeather(context);
        }
        if (moNow == null) {
            return null;
        }
        CalendarEvent event = new CalendarEvent();
        event.organizerInfo = moNow;
        return event;
    }

    /** The chosen Taiwan county's daytime forecast for the day, in repeatInfo. */
    public static synchronized CalendarEvent getCurrentWeatherTw(int day, int month, int year, Context context) {
        String date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
        List<ForecastRecord> records = WeatherUtils.parseForecast(context, Settings.preferredWeatherTwLocationName, date, null);
        if (records.isEmpty()) {
            return null;
        }
        CalendarEvent event = new CalendarEvent();
        event.repeatInfo = records.get(0);
        return event;
    }

    /** Singapore's outlook for the day, in colorInfo. */
    public static synchronized CalendarEvent getCurrentWeatherSg(int day, int month, int year, Context context) {
        String date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
        List<WeatherForecast> forecasts = WeatherForecastLoader.loadForecasts(context, date, null);
        if (forecasts.isEmpty()) {
            return null;
        }
        CalendarEvent event = new CalendarEvent();
        event.colorInfo = forecasts.get(0);
        return event;
    }
}
