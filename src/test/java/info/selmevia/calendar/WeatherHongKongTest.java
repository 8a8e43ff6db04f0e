/*
 * Checks the Hong Kong weather path end to end against the local feed server. setUp starts the
 * server over fresh data and picks the region index these tests use. The weather job or
 * CalendarUtils then fills the cache, and the week page and weather screens are checked against
 * the same readings file the server serves. tearDown waits for every queued task so none runs into
 * the next test; the class runs in the en-rHK locale except where a test overrides the qualifiers.
 */
package info.selmevia.calendar;

import static info.selmevia.calendar.WeatherTestFeeds.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rHK")
public class WeatherHongKongTest {
    Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        WeatherTestFeeds.finishTasks();
    }

    @Before
    public void setUp() throws Exception {
        // start() runs first so the server, the fresh data copy and the cleared cache are in place
        // before the settings are reset.
        WeatherTestFeeds.start();
        WeatherTestFeeds.useRegion(1);
    }

    /** The weather job downloads HK's forecast and reading; today's box shows the reading, and its screen the station and the 9 days. */
    @Test
    public void weekPageOpensHongKongWeather() throws Exception {
        WeatherTestFeeds.runWeatherJob();
        WeatherTestFeeds.finishTasks();
        assertEquals(9, WeatherRepository.loadForecasts(context).size());
        JSONObject hk = WeatherTestFeeds.readings().getJSONObject("hk");
        // Expected values come from the readings file itself, so the test holds whatever the data
        // contains; entry 1 of the current temperatures is the station today's box is expected to
        // show.
        JSONObject observatory = hk.getJSONObject("current").getJSONArray("temperatures").getJSONObject(1);

        // Today's box here shows the current reading, not a forecast maximum: a value of 28 must
        // show as "28°".
        WeatherHKActivity screen = WeatherTestFeeds.openFromWeekPage(WeatherHKActivity.class, 17, observatory.getInt("value") + "°");
        WeatherTestFeeds.waitFor(() -> screen.progressBar.getVisibility() == View.GONE);
        View root = screen.getWindow().getDecorView();
        assertEquals(observatory.getString("en"), text(root, R.id.tvStation));
        assertEquals(observatory.getInt("value") + "°", text(root, R.id.tvTemp));
        assertEquals(hk.getJSONObject("current").getInt("humidity") + "%", text(root, R.id.tvHumidity));
        GridView grid = root.findViewById(R.id.gridview);
        assertEquals(9, grid.getAdapter().getCount());
        // The grid starts at tomorrow, so its item 0 pairs with days[1] in the readings; DateInfo
        // carries that day's maximum in startHour and minimum in startMinute.
        DateInfo tomorrow = (DateInfo) grid.getAdapter().getItem(0);
        assertEquals(WeatherTestFeeds.day(1, "yyyyMMdd"), tomorrow.date);
        assertEquals(hk.getJSONArray("days").getJSONObject(1).getInt("max"), tomorrow.startHour);
        assertEquals(hk.getJSONArray("days").getJSONObject(1).getInt("min"), tomorrow.startMinute);
    }

    /** The pick-a-day screen returns the chosen forecast day as "date". */
    @Test
    public void selectDateReturnsChosenDay() throws Exception {
        CalendarUtils.updateWeatherHk(context, true, null);
        WeatherTestFeeds.finishTasks();
        WeatherHKSelectDateActivity select = Robolectric.buildActivity(WeatherHKSelectDateActivity.class).setup().get();
        GridView grid = select.findViewById(R.id.gridview);
        // Position 2 counts from tomorrow, so the chosen date is three days ahead, matching
        // day(3).
        grid.performItemClick(null, 2, 2);
        select.findViewById(R.id.fabSelect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(WeatherTestFeeds.day(3, "yyyyMMdd"), shadowOf(select).getResultIntent().getStringExtra("date"));
    }

    /** In Chinese the AQHI panel shows each range with its risk colour. */
    @Test
    @Config(qualifiers = "zh-rHK")
    public void airQualityPanelShowsRanges() throws Exception {
        WeatherHKActivity screen = Robolectric.buildActivity(WeatherHKActivity.class).setup().get();
        WeatherTestFeeds.waitFor(() -> screen.airHolder.getVisibility() == View.VISIBLE);
        // Only the first three characters are compared, so any text after the range does not
        // affect the check.
        assertEquals("2-4", text(screen.airHolder, R.id.tvGeneralValue).substring(0, 3));
        assertEquals(Color.parseColor("#FF6900"), ((android.widget.TextView) screen.findViewById(R.id.tvGeneralValue)).getCurrentTextColor());
        assertEquals(Color.parseColor("#ED1B24"), ((android.widget.TextView) screen.findViewById(R.id.tvRoadsideValue)).getCurrentTextColor());
    }
}
