/*
 * Background task that refreshes two cached weather XML feeds, a current brief and a seven-day
 * forecast. Each feed is downloaded only when no cached record exists, the record is older than
 * its limit (2 hours for the brief, 10 for the forecast), or forceRefresh is set. Downloads are
 * stored through WeatherMoDbHelper under type numbers 2 and 1, and the matching in-memory cache is
 * then cleared. On completion it logs the elapsed time and asks the owning activity to redraw. It
 * reloads the main screen's events only when at least one feed was downloaded.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WeatherMOFetchTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * For languages other than sc and tc, toEnglishUrl swaps the c_ file prefix for e_.
     */
    public static final String ACTUAL_BRIEF_URL = "https://xml.smg.gov.mo/c_actual_brief.xml";
    public static final String FORECAST_7DAYS_URL = "https://xml.smg.gov.mo/c_7daysforecast.xml";
    public WeatherMOActivity activity = null;
    public long startTime = 0;
    /**
     * Must match the stored modifyDate text; a value it cannot parse means no refresh is triggered
     * unless forceRefresh is set.
     */
    public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public Context context = null;
    public boolean forceRefresh = false;

    public WeatherMOFetchTask(Context ctx, boolean forceRefresh, WeatherMOActivity activity){
        startTime = System.currentTimeMillis();
        context = ctx;
        this.forceRefresh = forceRefresh;
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        boolean out = false;

        boolean networkAvailable = CalendarUtils.isNetworkAvailable(context);
        String language = CalendarUtils.getLanguage(context);

        // With no network both fetches are skipped entirely and the cached records are not even
        // read.
        if (!networkAvailable) {
            return out;
        }

        boolean actualOut = fetchActualBrief(networkAvailable, language);
        boolean forecastOut = fetchForecast(networkAvailable, language);

        // True when either feed was downloaded; both fetches have already run regardless of the
        // first one's result.
        out = actualOut | forecastOut;

        return out;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Reports milliseconds from construction to completion, which includes time spent queued
        // before running.
        if (startTime != 0L)
        {
            long endTime = System.currentTimeMillis();
            long deltaTime = endTime - startTime;

            Log.d("calendar", "*** API Time taken (MO):" + deltaTime + "ms");
        }

        // The activity redraws from its cache even when nothing new arrived; the main screen
        // reloads only on new data.
        updateActivity();

        if (result)
        {
            refreshMainView();
        }
    }

    public final void refreshMainView() {
        try {

            Activity activity = App.mainActivity;

            // Skips the reload when the main activity is gone or finishing.
            boolean needRefresh = (activity != null && !activity.isFinishing());

            if (needRefresh) {
                EventUtils eventUtils = AppSettings.eventUtils;

                if (eventUtils != null){
                    eventUtils.refreshEvents();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void updateActivity() {
        if (activity != null) {
            activity.refreshWeather();
        }
    }

    public final void saveForecast(String data) {
        // Empty downloads are never stored, so the old record stays the latest.
        if (data == null || data.equals("")) {
            return;
        }

        try {
            if (context != null)
            {
                String language = CalendarUtils.getLanguage(context);

                WeatherMoDbHelper db = new WeatherMoDbHelper(context);
                String now = CalendarUtils.formatDateTime(new Date());
                WeatherMoRecord rec = new WeatherMoRecord(0);
                rec.json = "";
                rec.lang = language;
                // Type 1 marks forecast records, the kind read back by getLatestType1Record.
                rec.typeNum = 1L;
                rec.queryDate = now;
                rec.expiredNum = 0;
                rec.xml = data;
                rec.modifyDate = "DATETIME('now','localtime')";

                try {
                    // The insert must come first because its new ID is what deleteExcept receives.
                    long recId = db.insertRecord(rec);
                    db.deleteExcept(recId, 1L);
                } finally {
                    db.close();
                }
                // Runs only after the new record is stored, so the next read goes to the database.
                DatabaseUtils.clearForecastCache();
            }
        } catch (Exception ex) {
            //nothing to do
        }
    }

    public final void saveActualBrief(String data) {
        if (data == null || data.equals("")) {
            return;
        }

        try {
            if (context != null)
            {
                String language = CalendarUtils.getLanguage(context);

                WeatherMoDbHelper db = new WeatherMoDbHelper(context);
                String now = CalendarUtils.formatDateTime(new Date());

                WeatherMoRecord rec = new WeatherMoRecord(0);
                rec.json = "";
                rec.lang = language;
                // Type 2 marks current brief records, the kind read back by getLatestType2Record.
                rec.typeNum = 2L;
                rec.queryDate = now;
                rec.expiredNum = 0;
                rec.xml = data;
                rec.modifyDate = "DATETIME('now','localtime')";

                try {
                    long recId = db.insertRecord(rec);
                    db.deleteExcept(recId, 2L);
                } finally {
                    db.close();
                }
                DatabaseUtils.clearActualBriefCache();
            }
        } catch (Exception ex) {
            //nothing to do
        }
    }

    /**
     * Returns true only when the forecast was due and its download completed; a failure inside
     * saveForecast is swallowed and still counts as true. Returns false when not due, offline, or
     * when the connection or read throws. For example, a record last modified at 08:00:00 is due
     * after 18:00:00.
     */
    public final boolean fetchForecast(boolean networkAvailable, String language) {
        WeatherMoDbHelper db;
        WeatherMoRecord rec = null;
        Date lastUpdateDate;
        boolean needUpdate = false;

        try {
            db = new WeatherMoDbHelper(context);
            rec = db.getLatestType1Record(CalendarUtils.getLanguage(context));
            db.close();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            rec = null;
        }

        if (rec == null)
        {
            needUpdate = true;
        }
        else
        {
            String lastUpdateTime = rec.modifyDate;

            try {
                lastUpdateDate = dateFormat.parse(lastUpdateTime);

                Calendar calLast = Calendar.getInstance();
                calLast.setTime(lastUpdateDate);
                calLast.add(Calendar.HOUR_OF_DAY, 10);

                Calendar calNow = Calendar.getInstance();

                // The check is strictly after, so exactly 10 hours after the last update is not
                // yet due.
                if (calNow.after(calLast))
                {
                    needUpdate = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (forceRefresh)
        {
            needUpdate = true;
        }

        if (needUpdate) {
            if (networkAvailable == false) {
                return false;
            }

            String linkUrl = CalendarUtils.weatherFeedUrl(toEnglishUrl(FORECAST_7DAYS_URL, language));
            BufferedReader reader = null;

            try {
                URL url = new URL(linkUrl);
                URLConnection conn = url.openConnection();
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuffer sb = new StringBuffer();
                String line = "";

                // readLine drops the line breaks, so the stored XML is the lines joined with
                // nothing between them.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                String result = sb.toString();
                saveForecast(result);
            } catch (Exception e) {
                return false;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Same flow as fetchForecast with a 2-hour limit and type 2 records; the language passed in
     * selects the cached record and the URL.
     */
    public final boolean fetchActualBrief(boolean networkAvailable, String language) {
        WeatherMoDbHelper db;
        WeatherMoRecord rec = null;
        Date lastUpdateDate;
        boolean needUpdate = false;

        try {
            db = new WeatherMoDbHelper(context);
            rec = db.getLatestType2Record(language);
            db.close();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            rec = null;
        }

        if (rec == null)
        {
            needUpdate = true;
        }
        else
        {
            String lastUpdateTime = rec.modifyDate;

            try {
                lastUpdateDate = dateFormat.parse(lastUpdateTime);

                Calendar calLast = Calendar.getInstance();
                calLast.setTime(lastUpdateDate);
                // For example, a brief last stored at 09:15:00 becomes due after 11:15:00.
                calLast.add(Calendar.HOUR_OF_DAY, 2);

                Calendar calNow = Calendar.getInstance();

                if (calNow.after(calLast))
                {
                    needUpdate = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (forceRefresh)
        {
            needUpdate = true;
        }

        if (needUpdate) {
            if (networkAvailable == false) {
                return false;
            }

            String linkUrl = CalendarUtils.weatherFeedUrl(toEnglishUrl(ACTUAL_BRIEF_URL, language));
            BufferedReader reader = null;

            try {
                URL url = new URL(linkUrl);
                URLConnection conn = url.openConnection();
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                String result = sb.toString();
                saveActualBrief(result);
            } catch (Exception e) {
                return false;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Languages sc and tc keep the URL unchanged; any other value replaces ".mo/c_" with ".mo/e_".
     * For example, "en" turns c_7daysforecast.xml into e_7daysforecast.xml. A null language throws
     * inside the try, so the original URL is returned.
     */
    public final String toEnglishUrl(String originalUrl, String language)
    {
        String finalUrl = originalUrl;

        try
        {
            if (language.equals("sc") || language.equals("tc"))
            {
                //do nothing
            }
            else
            {
                finalUrl = finalUrl.replace(".mo/c_", ".mo/e_");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return finalUrl;
    }
}
