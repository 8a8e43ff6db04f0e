/*
 * Covers Macau's weather under the en-rMO locale: the weather job's download, the XML parser's
 * handling of stored records, a refresh reaching a backgrounded main screen, and the management
 * and clear-cache menu items. Expected values are read from the same readings file the local feed
 * server serves. Records are written and counted through WeatherMoDbHelper, the store the parser
 * reads. setUp starts the server and selects the region index used here; tearDown drains queued
 * tasks.
 */
package info.selmevia.calendar;

import static info.selmevia.calendar.WeatherTestFeeds.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rMO")
public class WeatherMacauTest {
    Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        WeatherTestFeeds.finishTasks();
    }

    @Before
    public void setUp() throws Exception {
        WeatherTestFeeds.start();
        WeatherTestFeeds.useRegion(4);
    }

    /** The job stores Macau's brief and 7 days under the language the parser reads them by; the screen shows them. */
    @Test
    public void weekPageOpensMacauWeather() throws Exception {
        WeatherTestFeeds.runWeatherJob();
        WeatherTestFeeds.finishTasks();
        assertEquals(7, WeatherXmlParser.parseForecasts(context).size());
        JSONObject mo = WeatherTestFeeds.readings().getJSONObject("mo");
        JSONObject today = mo.getJSONArray("days").getJSONObject(0);

        // Unlike Hong Kong, Macau's box shows today's forecast maximum, days[0].max.
        WeatherMOActivity screen = WeatherTestFeeds.openFromWeekPage(WeatherMOActivity.class, 19, today.getInt("max") + "°");
        WeatherTestFeeds.waitFor(() -> screen.loadingProgressBar.getVisibility() == View.GONE);
        View root = screen.getWindow().getDecorView();
        assertEquals(mo.getJSONObject("current").getInt("temperature") + "°", text(root, R.id.tvTemp));
        assertEquals(mo.getJSONObject("current").getInt("windSpeed") + "km/h", text(root, R.id.tvWindSpeed));
        GridView grid = root.findViewById(R.id.gridview);
        assertEquals(7, grid.getAdapter().getCount());
        // getView with no recycled view builds a fresh row, so its texts can be read without the
        // grid being laid out.
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals(today.getInt("max") + "°C", text(first, R.id.tvTempMax));
        assertEquals(today.getInt("min") + "°C", text(first, R.id.tvTempMin));
        // The grid's first item is today itself, in yyyy-MM-dd form.
        assertEquals(WeatherTestFeeds.day(0, "yyyy-MM-dd"), ((EventDateInfo) grid.getAdapter().getItem(0)).dateText);
    }

    /** A day with an empty field, such as no description, is read with the text empty and the days after it kept. */
    @Test
    public void emptyForecastFieldKeepsEveryDay() {
        WeatherMoRecord rec = new WeatherMoRecord(0);
        rec.json = "";
        // The record is stored under the language CalendarUtils reports for this locale so that
        // the parser finds it.
        rec.lang = CalendarUtils.getLanguage(context);
        rec.typeNum = 1L;
        rec.queryDate = "2030-03-04 08:00:00";
        // Two forecasts, the first with a self-closing WeatherDescription: the parser must give it
        // an empty remark and still read the second, so 2 days come back.
        rec.xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SevenDaysForecast>"
                + "<WeatherForecast><ValidFor>2030-03-04</ValidFor><WeatherDescription/></WeatherForecast>"
                + "<WeatherForecast><ValidFor>2030-03-05</ValidFor><WeatherDescription>Sunny</WeatherDescription></WeatherForecast>"
                + "</SevenDaysForecast>";
        new WeatherMoDbHelper(context).insertRecord(rec);
        ArrayList<EventDateInfo> days = WeatherXmlParser.parseForecasts(context);
        assertEquals(2, days.size());
        assertEquals("", days.get(0).remarkText);
        assertEquals("Sunny", days.get(1).remarkText);
    }

    /** A download while the main screen waits in the background shows on its open week page. */
    @Test
    public void downloadRefreshesTheOpenWeekPage() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        EightDayFragment page = AppSettings.currentEightDayFragment;
        // start() cleared the cache, so no forecast exists yet and today's weather block starts
        // hidden.
        assertEquals(View.GONE, page.getWeatherLayout(WeatherTestFeeds.todayBox(page)).getVisibility());
        // Pausing and stopping first means the download lands while the main screen is not in
        // front, which is the case under test.
        main.pause().stop();
        WeatherTestFeeds.runWeatherJob();
        WeatherTestFeeds.finishTasks();
        main.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is read again after resume so the assertion looks at whichever fragment is
        // current then.
        page = AppSettings.currentEightDayFragment;
        int max = WeatherTestFeeds.readings().getJSONObject("mo").getJSONArray("days").getJSONObject(0).getInt("max");
        assertEquals(max + "°", page.getTempMaxView(WeatherTestFeeds.todayBox(page)).getText().toString());
    }

    /** The management item lists Macau's rows with their XML; clear-cache empties Macau's cache and downloads again. */
    @Test
    public void managementListsAndClearCacheUseMacauCache() throws Exception {
        WeatherMOActivity screen = Robolectric.buildActivity(WeatherMOActivity.class).setup().get();
        WeatherTestFeeds.finishTasks();
        // Opening the screen alone downloads, leaving two Macau rows once its tasks finish.
        assertEquals(2, new WeatherMoDbHelper(context).getRecordCount());
        shadowOf(screen).clickMenuItem(R.id.action_mgnt);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(WeathermoMgntActivity.class.getName(), started.getComponent().getClassName());
        WeathermoMgntActivity list = Robolectric.buildActivity(WeathermoMgntActivity.class, started).setup().get();
        ListView rows = list.findViewById(R.id.lvWeatherhk);
        assertEquals(2, rows.getAdapter().getCount());
        // Macau rows keep their raw XML, shown in the tvJson field.
        assertTrue(text(rows.getAdapter().getView(0, null, rows), R.id.tvJson).startsWith("<?xml"));

        // A row in the other weather store lets the test check that clear-cache leaves that store
        // alone.
        new WeatherDbHelper(context).insertRecord(new WeatherRecord(0, "{}", "en", 1, "", 0, "", "", ""));
        int lastId = 0;
        for (WeatherMoRecord row : new WeatherMoDbHelper(context).getAllRecords()) {
            lastId = Math.max(lastId, row.idpk);
        }
        // lastId changes inside the loop, so the lambda below needs this final copy.
        final int before = lastId;
        shadowOf(screen).clickMenuItem(R.id.action_clear_cache);
        WeatherTestFeeds.finishTasks();
        // Exactly two rows above the old highest id, with two rows in all, means both old rows
        // were removed and two were downloaded again; with old ids 1 and 2, both remaining rows
        // must have ids above 2.
        assertEquals(2, new WeatherMoDbHelper(context).getAllRecords().stream().filter(r -> r.idpk > before).count());
        assertEquals(2, new WeatherMoDbHelper(context).getRecordCount());
        // WeatherDbHelper still holds the one row inserted above.
        assertEquals(1, new WeatherDbHelper(context).count());
    }
}
