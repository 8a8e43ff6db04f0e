/*
 * Reads daily weather forecasts out of a stored outlook JSON, the one
 * CalendarUtils.loadCachedWeather returns, and turns them into WeatherForecast objects.
 * hasForecastToday builds today's date and asks loadForecasts whether any forecast carries it.
 * loadForecasts reads the cached JSON when none is passed in, and only when api_info.status
 * contains "healthy". It reads only the first entry of "items" and keeps the days that match the
 * date filter.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherForecastLoader
{
    /**
     * True only with calendar type 5, weather shown in the list, and a cached outlook that holds a
     * forecast dated today.
     */
    public static boolean hasForecastToday(Context context)
    {
        if (context == null || !Settings.isCalendarType5() || !Settings.listShowWeatherSg)
        {
            return false;
        }

        Calendar currCalendar = Calendar.getInstance();
        int year = currCalendar.get(Calendar.YEAR);
        int month = currCalendar.get(Calendar.MONTH) + 1;
        int dayOfMonth = currCalendar.get(Calendar.DAY_OF_MONTH);
        // Matches the feed's date form; for example 5 March 2024 gives "2024-03-05", with the
        // 0-based Calendar month raised by one above.
        String dateStr = year + "-" + CalendarUtils.padTwoDigits(month) + "-" + CalendarUtils.padTwoDigits(dayOfMonth);
        // Passing null JSON makes loadForecasts read the cached outlook itself.
        ArrayList<WeatherForecast> forecastList = loadForecasts(context, dateStr, null);
        return forecastList.size() > 0;
    }

    /**
     * A matchingDate such as "2024-03-05" keeps only that day's forecast, while null or empty
     * keeps every day; the method never returns null.
     */
    public static ArrayList<WeatherForecast> loadForecasts(Context context, String matchingDate, JSONObject weatherJObj)
    {
        ArrayList<WeatherForecast> result = new ArrayList<>();
        try
        {
            if (matchingDate == null)
            {
                matchingDate = "";
            }

            if (weatherJObj == null)
            {
                weatherJObj = CalendarUtils.loadCachedWeather(context);
            }

            if (weatherJObj != null)
            {
                JSONObject apiInfoObj = weatherJObj.getJSONObject("api_info");
                String status = apiInfoObj.getString("status");
                // Any other status gives an empty list.
                if (status.contains("healthy"))
                {
                    JSONArray itemsArray = weatherJObj.getJSONArray("items");
                    if (itemsArray != null && itemsArray.length() > 0)
                    {
                        // Only the first item is read; its forecasts array holds one object per
                        // day.
                        JSONObject itemObj = itemsArray.getJSONObject(0);
                        JSONArray forecasts = itemObj.getJSONArray("forecasts");
                        for (int i = 0; i != forecasts.length(); ++i)
                        {
                            JSONObject forecastObj = forecasts.getJSONObject(i);
                            if (forecastObj != null)
                            {
                                WeatherForecast forecast = new WeatherForecast();
                                // date and forecast are read before the date filter, so an entry
                                // missing either throws even for a day that would not match; the
                                // catch then ends the loop.
                                forecast.date = forecastObj.getString("date");
                                forecast.text = forecastObj.getString("forecast");

                                if (TextUtils.isEmpty(matchingDate) || matchingDate.equals(forecast.date))
                                {
                                    JSONObject tempObj = forecastObj.getJSONObject("temperature");
                                    if (tempObj != null)
                                    {
                                        forecast.lowTemp = tempObj.getInt("low");
                                        forecast.highTemp = tempObj.getInt("high");
                                    }

                                    JSONObject humidityObj = forecastObj.getJSONObject("relative_humidity");
                                    if (humidityObj != null)
                                    {
                                        // The humidity range is kept as humidity (low) and
                                        // pressure (high).
                                        forecast.humidity = humidityObj.getInt("low");
                                        forecast.pressure = humidityObj.getInt("high");
                                    }

                                    JSONObject windObj = forecastObj.getJSONObject("wind");
                                    if (windObj != null)
                                    {
                                        JSONObject speedObj = windObj.getJSONObject("speed");
                                        if (speedObj != null)
                                        {
                                            int lowSpeed = speedObj.getInt("low");
                                            int highSpeed = speedObj.getInt("high");

                                            // The wind speed range is kept as visibility (low) and
                                            // cloudCover (high).
                                            forecast.visibility = lowSpeed;
                                            forecast.cloudCover = highSpeed;
                                        }

                                        forecast.windDirection = windObj.getString("direction");
                                    }

                                    // Runs after every field above is filled, just before the
                                    // forecast joins the result.
                                    forecast.updateIconCode();
                                    result.add(forecast);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // A JSON error ends the parse; the list still holds the forecasts added before the
            // error.
            ex.printStackTrace();
        }

        return result;
    }
}
