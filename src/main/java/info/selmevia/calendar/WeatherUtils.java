/*
 * Reads a weather-forecast JSON document into ForecastRecord objects for one named location.
 * parseForecast first makes one record per 06:00 to 18:00 period from the element named 天氣現象. It
 * then walks every element of that location again and uses findForecast to copy values into the
 * record whose start time matches. hasTodayForecast gates this on Settings flags and asks for
 * today's date only. removeOtherLocations trims a document of a different shape down to one
 * location, in place.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherUtils
{
    /**
     * True only when context is non-null, both Settings checks pass, and parseForecast finds at
     * least one daytime record dated today for the preferred location.
     */
    public static boolean hasTodayForecast(Context context)
    {
        if(context == null)
            return false;

        if(!Settings.isCalendarType2AndRegion())
            return false;

        if(!Settings.listShowWeatherTw)
            return false;

        long currentTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        int todayDate = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so one is added: March is read as 2 and used as 3.
        int thisMonth = calendar.get(Calendar.MONTH) + 1;
        int thisYear = calendar.get(Calendar.YEAR);

        // Year, month and day joined by dashes; parseForecast keeps only periods whose StartTime
        // begins with this string.
        StringBuilder todayString = new StringBuilder().append(thisYear).append("-").append(CalendarUtils.twoDigits(thisMonth)).append("-").append(CalendarUtils.twoDigits(todayDate));
        String todayDateStr = todayString.toString();
        // A null root makes parseForecast load the document through CalendarUtils.loadWeatherJson,
        // and an empty location name falls back to its default city.
        ArrayList<ForecastRecord> forecasts = parseForecast(context, Settings.preferredWeatherTwLocationName, todayDateStr, null);
        if(forecasts.size() > 0)
            return true;

        return false;
    }

    public static ForecastRecord findForecast(String location, String dateTime, ArrayList<ForecastRecord> forecasts)
    {
        // Any null argument yields null without searching.
        if(forecasts == null || location == null || dateTime == null)
            return null;

        try
        {
            for (ForecastRecord weatherRecord : forecasts)
            {
                // Matching is by prefix: a day string matches any record starting that day, while
                // a full StartTime matches only a record with that exact start or a longer one.
                // The first match in list order wins, so later duplicates are never returned.
                if (!TextUtils.isEmpty(weatherRecord.location) && weatherRecord.location.equals(location)
                && weatherRecord.startTime.startsWith(dateTime))
                {
                    return weatherRecord;
                }
            }
        }catch (Exception ex)
        {
            // A record with a null startTime throws above; the exception is printed and the method
            // returns null, even if a later record would have matched.
            ex.printStackTrace();
        }

        return null;
    }

    // dateTime: date prefix in yyyy-MM-dd form, or null for all dates
    public static ArrayList<ForecastRecord> parseForecast(Context context, String location, String dateTime, JSONObject root)
    {
        // Returns a list that is never null and is empty when nothing matches or parsing fails
        // early.
        if(TextUtils.isEmpty(location))
            location = "臺北市";

        // Records are added in document order, and a failure part-way still returns those added
        // before it.
        ArrayList<ForecastRecord> forecasts = new ArrayList<ForecastRecord>();
        try
        {
            if(root == null)
                root = CalendarUtils.loadWeatherJson(context);

            if(root != null)
            {
                // Expected shape: records.Locations[].Location[], where each item has a
                // LocationName and a WeatherElement array whose entries carry an ElementName and a
                // Time array.
                JSONObject jsRecords = root.getJSONObject("records");
                if (jsRecords != null)
                {
                    JSONArray jsLocations = jsRecords.getJSONArray("Locations");
                    // This inner catch lets a malformed entry end the first pass without losing
                    // the records already made, so the second pass still fills them.
                    try
                    {
                        // First pass: only creates records with times; the second pass below fills
                        // in the values.
                        for(int i=0; i!=jsLocations.length(); i++)
                        {
                            JSONObject jsLocationsItem = jsLocations.getJSONObject(i);
                            JSONArray jsLocation = jsLocationsItem.getJSONArray("Location");
                            for(int j=0; j!=jsLocation.length(); j++)
                            {
                                JSONObject item = jsLocation.getJSONObject(j);
                                String locationName = item.getString("LocationName");
                                // Names are compared exactly, and every Locations group is
                                // searched, so a location listed in several groups yields records
                                // from each.
                                if(!TextUtils.isEmpty(locationName) && location.equals(locationName))
                                {
                                    JSONArray jsWeatherElement = item.getJSONArray("WeatherElement");
                                    for (int k = 0; k != jsWeatherElement.length(); k++) {
                                        JSONObject jsWeatherElementItem = jsWeatherElement.getJSONObject(k);
                                        String elementName = jsWeatherElementItem.getString("ElementName");
                                        if(elementName == null)
                                            continue;

                                        JSONArray jsTime = jsWeatherElementItem.getJSONArray("Time");
                                        // one record per daytime (06:00 - 18:00) period
                                        if (elementName.equals("天氣現象"))
                                        {
                                            for (int t = 0; t != jsTime.length(); t++)
                                            {
                                                JSONObject timeItem = jsTime.getJSONObject(t);
                                                String timeElementStartTime = timeItem.getString("StartTime");
                                                String timeElementEndTime = timeItem.getString("EndTime");
                                                // Uses contains, not equality, so the date part is
                                                // free: a period from 06:00:00 to 18:00:00 on any
                                                // day makes one record, while a period running 18:00
                                                // to 06:00 is skipped. A non-null dateTime narrows
                                                // this to one day's prefix.
                                                if(timeElementStartTime.contains("06:00:00")
                                                        && timeElementEndTime.contains("18:00:00")
                                                        && (dateTime == null || timeElementStartTime.startsWith(dateTime))
                                                )
                                                {
                                                    // startTime and forecastTime both keep the raw
                                                    // StartTime, which the second pass uses as its
                                                    // lookup key.
                                                    ForecastRecord record = new ForecastRecord();
                                                    record.location = locationName;

                                                    record.startTime = timeElementStartTime;

                                                    record.endTime = timeElementEndTime;

                                                    record.forecastTime = timeElementStartTime;
                                                    forecasts.add(record);
                                                }

                                            }
                                            // Only the first 天氣現象 element of each location item is
                                            // read in this pass; the other elements are left to
                                            // the second pass.
                                            break;
                                        }

                                    }
                                }
                            }
                        }

                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // The second pass runs only when at least one daytime record exists; otherwise
                    // the empty list is returned without reading any values.
                    if(forecasts.size() > 0)
                    {
                        for (int i = 0; i != jsLocations.length(); i++)
                        {
                            JSONObject jsLocationsItem = jsLocations.getJSONObject(i);
                            JSONArray jsLocation = jsLocationsItem.getJSONArray("Location");
                            for (int j = 0; j != jsLocation.length(); j++) {
                                // Each Location item has its own try, so a JSONException in one
                                // item skips only the rest of that item.
                                try {
                                    JSONObject item = jsLocation.getJSONObject(j);
                                    String locationName = item.getString("LocationName");
                                    if(TextUtils.isEmpty(locationName))
                                        continue;

                                    if(!location.equals(locationName))
                                        continue;

                                    JSONArray jsWeatherElement = item.getJSONArray("WeatherElement");
                                    for (int k = 0; k != jsWeatherElement.length(); k++)
                                    {
                                        JSONObject jsWeatherElementItem = jsWeatherElement.getJSONObject(k);
                                        String elementName = jsWeatherElementItem.getString("ElementName");
                                        // getJSONArray throws when Time is missing, which skips
                                        // the rest of this location item through the catch below.
                                        JSONArray jsTime = jsWeatherElementItem.getJSONArray("Time");
                                        if(elementName == null)
                                            continue;

                                        for (int t = 0; t != jsTime.length(); t++)
                                        {
                                            JSONObject timeItem = jsTime.getJSONObject(t);
                                            String timeElementStartTime = timeItem.getString("StartTime");
                                            String timeElementEndTime = timeItem.getString("EndTime");
                                            JSONArray jaElementValue = timeItem.getJSONArray("ElementValue");

                                            // Time entries of every element are matched to daytime
                                            // records by their full StartTime, so entries for
                                            // other periods find no record and are ignored.
                                            ForecastRecord record = findForecast(locationName, timeElementStartTime, forecasts);
                                            // Only ElementValue[0] is read below, so an empty
                                            // array leaves the record unchanged.
                                            if(record == null || jaElementValue == null || jaElementValue.length() <= 0)
                                                continue;

                                            if (elementName.equals("天氣現象"))
                                            {
                                                record.weather = jaElementValue.getJSONObject(0).getString("Weather");
                                                String weatherCode = jaElementValue.getJSONObject(0).getString("WeatherCode");
                                                // isDigitsOnly rejects signs and decimals, so a
                                                // value such as -3 or 12.5 leaves both codes at
                                                // their earlier values. A digit string too long for
                                                // an int throws NumberFormatException and stores -1.
                                                if(TextUtils.isDigitsOnly(weatherCode))
                                                {
                                                    try
                                                    {
                                                        // iconCode and descCode always receive the same
                                                        // number.
                                                        record.iconCode = record.descCode = Integer.parseInt(weatherCode);
                                                    }
                                                    catch (NumberFormatException e)
                                                    {
                                                        e.printStackTrace();
                                                        record.iconCode = record.descCode = -1;
                                                    }
                                                }
                                            }
                                            else if(elementName.equals("最高溫度"))
                                            {
                                                String MaxTemperature = jaElementValue.getJSONObject(0).getString("MaxTemperature");
                                                // Same digit rule as the weather code: the unit is
                                                // set to C only when a number is stored, and a parse
                                                // failure stores 0 with an empty unit.
                                                if(TextUtils.isDigitsOnly(MaxTemperature))
                                                {
                                                    try {
                                                        record.maxTemp = Integer.parseInt(MaxTemperature);
                                                        record.maxTemperatureUnit = "C";   // C for Degree Celsius
                                                    }
                                                    catch (NumberFormatException e)
                                                    {
                                                        e.printStackTrace();
                                                        record.maxTemp = 0;
                                                        record.maxTemperatureUnit = "";
                                                    }
                                                }


                                            }
                                            else if(elementName.equals("最低溫度"))
                                            {
                                                String MinTemperature = jaElementValue.getJSONObject(0).getString("MinTemperature");
                                                // Mirrors the maximum-temperature branch, filling
                                                // minTemp and minTemperatureUnit.
                                                if(TextUtils.isDigitsOnly(MinTemperature))
                                                {
                                                    try {
                                                        record.minTemp = Integer.parseInt(MinTemperature);
                                                        record.minTemperatureUnit = "C";   // C for Degree Celsius
                                                    }
                                                    catch (NumberFormatException e)
                                                    {
                                                        e.printStackTrace();
                                                        record.minTemp = 0;
                                                        record.minTemperatureUnit = "";
                                                    }
                                                }


                                            }
                                            else if(elementName.equals("紫外線指數"))
                                            {
                                                // uvIndex follows the digit rule, while
                                                // uvExposureLevel is copied as text whether or not
                                                // the index parsed.
                                                String UVIndex = jaElementValue.getJSONObject(0).getString("UVIndex");
                                                if(TextUtils.isDigitsOnly(UVIndex))
                                                {
                                                    try {
                                                        record.uvIndex = Integer.parseInt(UVIndex);
                                                    }
                                                    catch (NumberFormatException e)
                                                    {
                                                        e.printStackTrace();
                                                        record.uvIndex = 0;
                                                    }
                                                }
                                                String UVExposureLevel = jaElementValue.getJSONObject(0).getString("UVExposureLevel");
                                                record.uvExposureLevel = UVExposureLevel;
                                            }
                                            else if(elementName.equals("平均相對濕度"))
                                            {
                                                // Humidity follows the same digit rule, storing 0
                                                // when parsing fails.
                                                String RelativeHumidity = jaElementValue.getJSONObject(0).getString("RelativeHumidity");
                                                if(TextUtils.isDigitsOnly(RelativeHumidity))
                                                {
                                                    try {
                                                        record.humidity = Integer.parseInt(RelativeHumidity);
                                                    }
                                                    catch (NumberFormatException e)
                                                    {
                                                        e.printStackTrace();
                                                        record.humidity = 0;
                                                    }
                                                }
                                            }
                                            else if(elementName.equals("天氣預報綜合描述"))
                                            {
                                                // The description is copied unchanged; element names
                                                // outside this chain are ignored.
                                                String WeatherDescription = jaElementValue.getJSONObject(0).getString("WeatherDescription");
                                                record.weatherDescription = WeatherDescription;
                                            }
                                        }
                                    }
                                }
                                catch (JSONException e) {e.printStackTrace();}
                            }
                        }
                    }



                }
            }

        } catch (Exception e)
        {
            // Any other failure, such as a missing records key, ends parsing and returns the
            // records built so far.
            e.printStackTrace();
        }

        return forecasts;
    }

    /**
     * Keeps entries whose locationName equals location, plus any with an empty name, changing data
     * in place and returning the same object.
     */
    public static JSONObject removeOtherLocations(JSONObject data, String location)
    {
        if(data == null)
            return data;

        long currentTime = System.currentTimeMillis();

        try {
            // Uses a different layout from parseForecast: cwbopendata.dataset.location[], with a
            // lower-case locationName key.
            JSONObject jsOpendata = data.getJSONObject("cwbopendata");
            if(jsOpendata != null)
            {
                JSONObject jsDataset = jsOpendata.getJSONObject("dataset");
                if(jsDataset != null)
                {
                    JSONArray jsLocation = jsDataset.getJSONArray("location");
                    // Indices are collected during the scan and removed only after it, so the
                    // scan's own positions never shift while it runs.
                    ArrayList<Integer> toRemoveIndexArrayList = new ArrayList<Integer>();
                    try {
                        for(int i=0; i!=jsLocation.length(); i++)
                        {
                            JSONObject item = jsLocation.getJSONObject(i);
                            String locationName = item.getString("locationName");
                            // Example: names A, B and C with location B collect indices 0 and 2;
                            // reversed to 2 and 0, removing 2 and then 0 leaves only B.
                            if(!TextUtils.isEmpty(locationName) && !location.equals(locationName))
                            {
                                toRemoveIndexArrayList.add(i);
                            }
                        }

                        // remove from the highest index so earlier indices stay valid
                        Collections.reverse(toRemoveIndexArrayList);
                        for(int toRemoveIndex : toRemoveIndexArrayList)
                            jsLocation.remove(toRemoveIndex);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }catch (Exception ex)
        {
            // A null location throws NullPointerException at the first named entry, before any
            // removal, so data comes back unchanged.
            ex.printStackTrace();
        }


        return data;
    }


}
