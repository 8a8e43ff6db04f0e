/*
 * Fetches a weather forecast as JSON on a worker thread when no cached record exists, when the
 * cached one is stale, or when forced. On the UI thread it then stores the JSON in the weather
 * database and notifies MainActivity, the optional WeatherTWActivity and a global listener. The
 * constructor records the start time. doInBackground checks the cache through
 * WeatherDatabaseHelper, flags a stale record and downloads. onPostExecute caches the result and
 * fans it out, or shows the failure state when the result is null.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

// fetch weather forecast from CWA open data
public class TaiwanWeatherTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * doInBackground passes this string through CalendarUtils.weatherFeedUrl, then replaces
     * {LOCATION} with the URL-encoded location name.
     */
    public static final String weatherApiUrl = "https://opendata.cwa.gov.tw/api/v1/rest/datastore/F-D0047-091?Authorization=YOUR_CWA_API_KEY&format=JSON&elementName=MinT,MaxT,Wx,WeatherDescription,UVI,RH&locationName={LOCATION}";

    // Date formatter
    public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Set in the constructor and read in onPostExecute to log the elapsed API time; a value of 0
     * skips the log.
     */
    public long startTimeMillis = 0;
    public String locationName = "";

    public TrustManager[] trustAllManagers = new TrustManager[] {
            new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] xc, String authType) { }
                @Override public void checkServerTrusted(X509Certificate[] xc, String authType) { }
                @Override public X509Certificate[] getAcceptedIssuers() { return null; }
            }
    };

    public Context context;
    public boolean forceRefresh;

    /**
     * May be null; every use checks it first, so the task can run without the forecast screen
     * open.
     */
    public final WeatherTWActivity activity;



    public TaiwanWeatherTask(Context context, boolean forceRefresh, WeatherTWActivity a, String loName) {
        this.context = context;
        this.forceRefresh = forceRefresh;
        startTimeMillis = System.currentTimeMillis(); // timing for api
        this.activity = a;
        locationName = loName;
    }

    @Override
    public JSONObject doInBackground(Void... netPreferences) {
        // Fetch weather data within worker thread instead of UI thread
        StringBuffer sb = null;
        BufferedReader rd = null;

        WeatherDatabaseHelper w1 = new WeatherDatabaseHelper(context);
        // Becomes true when a download is needed. For example, a record queried at 08:00:00
        // expires at 18:00:00: a run at 18:00:01 downloads, while one at 17:59 does not unless
        // forceRefresh is set.
        boolean withinReqInterval = false;
        // download when there is no cached record or the cached record is older than the interval
        try {
            CalendarUtils.isOfflineMode(context);
            // Only the latest record with lang "tc" is consulted, the same lang that cacheWeather
            // writes.
            WeatherTwRecord wx1 = w1.getLatestByLang("tc");
            if (wx1 != null) {
                String input = wx1.queryDate;
                // If queryDate does not parse, the ParseException is caught and withinReqInterval
                // stays false, so nothing is downloaded unless forced.
                Date inputDate = dateFormat.parse(input);
                Calendar inputCal = Calendar.getInstance();
                inputCal.setTime(inputDate);
                inputCal.add(Calendar.HOUR_OF_DAY, 10); // 10 hours interval
                Calendar nowCal = Calendar.getInstance();
                if (nowCal.after(inputCal)) {
                    withinReqInterval = true;

                    // cached record is older than the interval, mark it as read
                    {
                        // The stale record is flagged before any download is attempted, so if the
                        // fetch later fails the flag stays set.
                        wx1.expiredNum = 1;
                        w1.updateRecord(wx1);
                    }
                }
            } else {
                withinReqInterval = true;
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // Closes the helper whether the lookup succeeded or threw.
            w1.close();
        }

        // forceRefresh skips the age check but not the network check below.
        if (forceRefresh || withinReqInterval) {
            // within allowable time, download the data
            if (CalendarUtils.isNetworkAvailable(context)) {
                // has internet connection, download new weather if no recent data
                installTrustAllSsl();
                String url1 = CalendarUtils.weatherFeedUrl(weatherApiUrl).replace("{LOCATION}", CalendarUtils.urlEncode(locationName));
                try {
                    URL obj = new URL(url1);
                    URLConnection con = obj.openConnection();

                    // Read results from the query
                    rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    sb = new StringBuffer();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }

                    // convert to JSON
                    return new JSONObject(sb.toString());
                } catch (Exception ex) {
                    // no result when download or parsing fails
                } finally {
                    if (null != rd) {
                        try {
                            rd.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Null is returned alike for a fresh cache, no network or a failed fetch or parse, and
        // onPostExecute cannot tell these cases apart.
        return null;
    }

    /**
     * Passing null key and trust managers makes the TLS context use the platform defaults. Its
     * socket factory then becomes the default for every later HttpsURLConnection in the process,
     * not just this task's. Failures are only printed and the previous default stays in place.
     */
    public final void installTrustAllSsl() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread after doInBackground. The result is cached before the activity and
     * listener are told about it.
     */
    @Override
    public void onPostExecute(JSONObject result) {
        if (result != null) {
            // check null, then save result
            // update weather to database
            boolean updateOK = cacheWeather(result);

            if (updateOK) {
                MainActivity.onWeatherUpdated(context);

                if (startTimeMillis != 0) {
                    Log.d("calendar", "*** API Time taken (TW weather forecast):" + (System.currentTimeMillis() - startTimeMillis) + "ms");
                }

                // update weather to Activity (valid only if user opens the page)
                refreshActivity();

                notifyWeatherListener(result);
            } else {
                Log.d("calendar", "*** API failed (TW weather forecast)");
            }
        } else {
            Log.d("calendar", "*** API no result (TW weather forecast)");
            // update weather to Activity (valid only if user opens the page)
            if (activity != null) {
                activity.hideProgress();
                activity.showDownloadFailed();
            }
        }
    }

    public final void notifyWeatherListener(JSONObject result) {
        try {
            Activity a = App.mainActivity;
            // The listener is told only while the main activity exists and is not finishing;
            // exceptions thrown from it are caught and printed.
            if (a == null || result == null || a.isFinishing()) return;
            CalendarConstants m = AppState.weatherListener;
            if (m == null) return;
            m.onTwWeatherUpdated(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void refreshActivity() {
        if (this.activity != null) {
            {
                activity.hideProgress();
                activity.refreshForecasts();
            }
        }
    }

    /**
     * Returns false only when context or result is null.
     */
    public final boolean cacheWeather(JSONObject result) {
        if (context != null && result != null) {
            WeatherDatabaseHelper w1 = new WeatherDatabaseHelper(context);
            try {
                String input = result.toString();
                String nowStr = CalendarUtils.formatDateTime(new Date());

                WeatherTwRecord wx1 = new WeatherTwRecord();
                wx1.json = input;
                wx1.lang = "tc";
                wx1.typeNum = 1;
                // This is the value doInBackground later parses with dateFormat to measure the
                // 10-hour age.
                wx1.queryDate = nowStr;
                // 0 marks the new record as current, as opposed to the 1 that doInBackground sets
                // on a stale record.
                wx1.expiredNum = 0;
                wx1.xml = "";
                wx1.modifyDate = "DATETIME('now','localtime')";
                long id = w1.insertRecord(wx1);
                // The new row's id is passed so that every other record can be removed while this
                // one stays.
                w1.deleteAllExcept(id);
                w1.close();
            } catch (Exception ex) {
                // the record is left as is
            } finally {
                w1.close();
            }
            return true;
        }

        return false;
    }
}
