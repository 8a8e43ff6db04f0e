/*
 * Keeps the Hong Kong weather cache current and turns it into objects the screens use. FetchTask
 * runs in the background and calls fetch once per feed type. Each fetch reads the newest stored
 * row for the current language and downloads only if that row is missing or expired, or if a
 * refresh is forced. A successful download is inserted and its new id is passed to deleteExcept.
 * After both fetches, onPostExecute notifies the app and reloads the open screen. The load methods
 * read that newest row for the language and parse its JSON, and loadCurrentWeather also reads the
 * shared station setting in Settings.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hong Kong weather: downloads the 9-day forecast (typeNum 1) and the current reading (typeNum 2)
 * as JSON into the weatherhk cache (WeatherDbHelper), keyed by CalendarUtils.getLanguage, and reads
 * them back for the HK screens and the week page. A forecast day is a DateInfo (date yyyyMMdd,
 * startHour the maximum, startMinute the minimum, alarmMinutes the icon code, note the weather text,
 * title the general situation); the current reading is a TimestampedItem (location the station,
 * priority the temperature, sortOrder the humidity, score the icon code, tags the warnings).
 */
public class WeatherRepository {
    public static final String FORECAST_URL = "https://data.weather.gov.hk/weatherAPI/opendata/weather.php?dataType=fnd&lang={LANG}";
    public static final String CURRENT_URL = "https://data.weather.gov.hk/weatherAPI/opendata/weather.php?dataType=rhrread&lang={LANG}";

    /**
     * Returns an empty list when no row is stored or its json is empty. If parsing fails part way,
     * the list keeps the days already added before the exception.
     */
    public static List<DateInfo> loadForecasts(Context context) {
        List<DateInfo> result = new ArrayList<>();
        try {
            WeatherDbHelper db = new WeatherDbHelper(context);
            WeatherRecord record = db.getLatestTypeOne(CalendarUtils.getLanguage(context));
            db.close();
            if (record == null || TextUtils.isEmpty(record.json)) {
                return result;
            }
            JSONObject root = new JSONObject(record.json);
            String situation = root.optString("generalSituation", "");
            JSONArray days = root.getJSONArray("weatherForecast");
            for (int i = 0; i != days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                DateInfo info = new DateInfo();
                info.date = day.getString("forecastDate");
                info.title = situation;
                info.note = day.optString("forecastWeather", "");
                info.location = day.optString("forecastWind", "");
                // A day without a maximum or minimum temperature throws, which ends the loop at
                // that day.
                info.startHour = day.getJSONObject("forecastMaxtemp").getInt("value");
                info.startMinute = day.getJSONObject("forecastMintemp").getInt("value");
                // Set to -1 when the day has no icon code.
                info.alarmMinutes = day.optInt("ForecastIcon", -1);
                result.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Null when no reading is stored or it cannot be read. */
    public static TimestampedItem loadCurrentWeather(Context context) {
        try {
            WeatherDbHelper db = new WeatherDbHelper(context);
            WeatherRecord record = db.getLatestTypeTwo(CalendarUtils.getLanguage(context));
            db.close();
            if (record == null || TextUtils.isEmpty(record.json)) {
                return null;
            }
            JSONObject root = new JSONObject(record.json);
            TimestampedItem item = new TimestampedItem();

            // The chosen station's temperature, else the first station's.
            JSONArray temperatures = root.getJSONObject("temperature").getJSONArray("data");
            String[] stations = context.getResources().getStringArray(R.array.weatherHkStationNameTextArray);
            // A negative or too-large index gives an empty name, which matches no place. For
            // example, index 5 with three names falls back to the first station.
            int index = Settings.preferredWeatherStationIndex2;
            String station = index >= 0 && index < stations.length ? stations[index] : "";
            // An empty data array throws here, so the method returns null.
            JSONObject reading = temperatures.getJSONObject(0);
            for (int i = 0; i != temperatures.length(); i++) {
                if (temperatures.getJSONObject(i).getString("place").equals(station)) {
                    reading = temperatures.getJSONObject(i);
                    break;
                }
            }
            item.location = reading.getString("place");
            item.priority = reading.getInt("value");
            // Only the first humidity entry is used.
            item.sortOrder = root.getJSONObject("humidity").getJSONArray("data").getJSONObject(0).getInt("value");
            JSONArray icons = root.optJSONArray("icon");
            if (icons != null && icons.length() > 0) {
                // With no icon array, score keeps its default.
                item.score = icons.getInt(0);
            }
            JSONArray warnings = root.optJSONArray("warningMessage");
            for (int i = 0; warnings != null && i != warnings.length(); i++) {
                item.tags.add(warnings.getString(i));
            }
            // TimestampedItem reads the offset as +0800, the feed writes +08:00.
            item.timestamp = root.optString("updateTime", "").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            return item;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delegates to loadCurrentWeather and has the same null cases.
     */
    public static TimestampedItem loadWeatherData(Context context) {
        return loadCurrentWeather(context);
    }

    /**
     * Fetches what is due: the forecast 10 hours and the current reading 2 hours after the last
     * download, or both when forced. Then the open HK screen reloads and the week page is told.
     */
    public static class FetchTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must match the format CalendarUtils.formatDateTime writes into queryDate. If the two
         * differ, every parse fails, every row counts as expired, and each run downloads again.
         */
        public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        public Context context;
        public boolean forceRefresh;
        public WeatherHKActivity activity;

        /**
         * activity may be null when no HK screen is open. onPostExecute then only notifies
         * MainActivity.
         */
        public FetchTask(Context context, boolean forceRefresh, WeatherHKActivity activity) {
            this.context = context;
            this.forceRefresh = forceRefresh;
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // With no network nothing is fetched, but onPostExecute still refreshes the activity.
            if (!CalendarUtils.isNetworkAvailable(context)) {
                return false;
            }
            String language = CalendarUtils.getLanguage(context);
            // Both feeds are tried in turn. The task reports true if either one was stored.
            boolean forecast = fetch(FORECAST_URL, 1, 10, language);
            boolean current = fetch(CURRENT_URL, 2, 2, language);
            return forecast | current;
        }

        /** True when a download was stored. */
        public final boolean fetch(String address, long typeNum, int expiryHours, String language) {
            WeatherDbHelper db = new WeatherDbHelper(context);
            try {
                WeatherRecord last = typeNum == 1 ? db.getLatestTypeOne(language) : db.getLatestTypeTwo(language);
                // The cached row is reused only when refresh is not forced and a row exists that
                // is still inside its window.
                if (!forceRefresh && last != null && !isExpired(last.queryDate, expiryHours)) {
                    return false;
                }
                String json = download(CalendarUtils.weatherFeedUrl(address.replace("{LANG}", language)));
                // Parses only to check the text. Malformed JSON throws, is caught below and
                // returns false before anything is inserted.
                new JSONObject(json);

                WeatherRecord record = new WeatherRecord(0);
                record.json = json;
                record.lang = language;
                record.typeNum = typeNum;
                record.queryDate = CalendarUtils.formatDateTime(new Date());
                long id = db.insertRecord(record);
                if (id == -1) {
                    return false;
                }
                // The new id and the same typeNum go to deleteExcept, so rows of the other feed
                // type are not passed in.
                db.deleteExcept(id, typeNum);
                if (typeNum == 1) {
                    // Clears the in-memory cache for the feed that changed, so readers rebuild
                    // from the new row.
                    DatabaseUtils.clearForecastCache();
                } else {
                    DatabaseUtils.clearActualBriefCache();
                }
                return true;
            } catch (Exception e) {
                Log.d("calendar", "*** API failed (HK weather): " + e);
                return false;
            } finally {
                // Runs on every return path, including the early skips and the failed insert.
                db.close();
            }
        }

        public final boolean isExpired(String queryDate, int hours) {
            try {
                Calendar due = Calendar.getInstance();
                due.setTime(dateFormat.parse(queryDate));
                // For example, a queryDate of 08:00:00 with 10 hours gives a due time of 18:00:00.
                // At 18:00:00 exactly, after() is false; one second later the row is expired.
                due.add(Calendar.HOUR_OF_DAY, hours);
                return Calendar.getInstance().after(due);
            } catch (ParseException e) {
                // A queryDate that cannot be parsed counts as expired, which forces a download.
                return true;
            }
        }

        public static String download(String address) throws Exception {
            URLConnection conn = new URL(address).openConnection();
            StringBuilder sb = new StringBuilder();
            // Line breaks are dropped when the lines are joined. Valid JSON still parses, because
            // raw newlines in it can only be whitespace between tokens.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // When nothing was stored, MainActivity is not notified, but an open screen is still
            // refreshed.
            if (updated) {
                MainActivity.onWeatherUpdated(context);
            }
            if (activity != null) {
                activity.refreshWeather();
            }
        }
    }
}
