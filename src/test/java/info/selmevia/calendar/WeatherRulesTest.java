/*
 * Checks weather rules that cut across regions: the Singapore fetch's cache expiry, what a Taiwan
 * screen keeps when its download fails, and how weather texts and region codes map to icons. Each
 * test sets its own locale through @Config where it needs one. Tests that fetch start the feed
 * server themselves; the icon test runs without it. tearDown drains queued tasks.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.AsyncTask;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {
    Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        WeatherTestFeeds.finishTasks();
    }

    /** Inside the 8 hours a second Singapore fetch is served from the cache; a forced one downloads. */
    @Test
    @Config(qualifiers = "en-rSG")
    public void secondFetchInsideExpiryIsServedFromCache() throws Exception {
        WeatherTestFeeds.start();
        fetchSg(false);
        JSONObject readings = WeatherTestFeeds.readings();
        int max = readings.getJSONObject("sg").getJSONArray("days").getJSONObject(0).getInt("max");
        // The feed data changes after the first fetch, so max + 5 can only come from a new
        // download: a stored 31 stays 31 on the unforced fetch and becomes 36 on the forced one.
        readings.getJSONObject("sg").getJSONArray("days").getJSONObject(0).put("max", max + 5);
        WeatherTestFeeds.write(readings);

        fetchSg(false);
        assertEquals(max, WeatherForecastLoader.loadForecasts(context, null, null).get(0).highTemp);
        fetchSg(true);
        assertEquals(max + 5, WeatherForecastLoader.loadForecasts(context, null, null).get(0).highTemp);
    }

    /**
     * Runs a Singapore forecast task and polls, idling the main looper, until AsyncTask reports it
     * FINISHED, so the cache is written before the test reads it.
     */
    void fetchSg(boolean force) throws Exception {
        WeatherSGForecastTask task = new WeatherSGForecastTask(context, force, null);
        task.execute();
        WeatherTestFeeds.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** A download that fails keeps the stored forecast on screen and says so. */
    @Test
    @Config(qualifiers = "zh-rTW")
    public void failedFetchKeepsLastData() throws Exception {
        WeatherTestFeeds.start();
        WeatherTestFeeds.useRegion(2);
        WeatherTWActivity first = Robolectric.buildActivity(WeatherTWActivity.class).setup().get();
        WeatherTestFeeds.waitFor(() -> first.todayRecord != null);
        int max = first.todayRecord.maxTemp;

        // Points the feed setting at a loopback port the test expects to refuse, so the second
        // screen's download fails; the next test's start() sets the property back.
        System.setProperty("weather.feed.server", "http://127.0.0.1:9");
        WeatherTWActivity second = Robolectric.buildActivity(WeatherTWActivity.class).setup().get();
        WeatherTestFeeds.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.cannot_download_weather_info_retry_later), ShadowToast.getTextOfLatestToast());
        assertEquals(max, second.todayRecord.maxTemp);
        assertEquals(max + "°", WeatherTestFeeds.text(second.getWindow().getDecorView(), R.id.tvTempMax));
    }

    /** Each weather text class gets its own icon code and kind; "fair and warm" is told from "fair". */
    @Test
    public void iconChoiceFollowsTheWeatherText() {
        // texts, codes and kinds are parallel arrays. "Fair and Warm" must give code 5 while "Fair
        // (Day)" gives 3, yet both map to kind index 0 of WEATHER_KIND_ICONS.
        String[] texts = {"Fair and Warm", "Fair (Day)", "Partly Cloudy (Day)", "Cloudy", "Moderate Rain", "Thundery Showers", "Hazy", "Windy", "Snow"};
        int[] codes = {5, 3, 19, 1, 15, 27, 7, 32, 25};
        int[] kinds = {0, 0, 1, 2, 3, 4, 5, 7, 6};
        for (int i = 0; i != texts.length; i++) {
            WeatherForecast forecast = new WeatherForecast();
            forecast.text = texts[i];
            forecast.updateIconCode();
            assertEquals(texts[i], codes[i], forecast.iconCode);
            assertEquals(texts[i], CalendarUtils.WEATHER_KIND_ICONS[kinds[i]], CalendarUtils.getWeatherIconResId(context, forecast.iconCode));
        }
        // Each pair is {code, kind index}, checked through getWeatherIconResId.
        int[][] hk = {{50, 0}, {51, 1}, {60, 2}, {63, 3}, {65, 4}, {83, 5}, {80, 7}};
        for (int[] c : hk) {
            assertEquals(CalendarUtils.WEATHER_KIND_ICONS[c[1]], CalendarUtils.getWeatherIconResId(context, c[0]));
        }
        // These pairs go through getWeatherIconRes instead, and 901 below expects -1 rather than
        // an icon.
        int[][] tw = {{1, 0}, {3, 1}, {7, 2}, {12, 3}, {18, 4}, {26, 5}, {42, 6}};
        for (int[] c : tw) {
            assertEquals(CalendarUtils.WEATHER_KIND_ICONS[c[1]], CalendarUtils.getWeatherIconRes(context, c[0]));
        }
        assertEquals(-1, CalendarUtils.getWeatherIconRes(context, 901));
    }
}
