/*
 * Checks Singapore's weather under the en-rSG locale. setUp starts the feed server and selects the
 * region index used here, and the weather job stores the four-day outlook. Today's box on the week
 * page then opens the Singapore screen, whose fields are compared with the readings file. tearDown
 * drains queued tasks.
 */
package info.selmevia.calendar;

import static info.selmevia.calendar.WeatherTestFeeds.text;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rSG")
public class WeatherSingaporeTest {
    Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        WeatherTestFeeds.finishTasks();
    }

    @Before
    public void setUp() throws Exception {
        WeatherTestFeeds.start();
        WeatherTestFeeds.useRegion(5);
    }

    /** The job fetches the 4-day outlook; today's box and the screen show it. */
    @Test
    public void weekPageOpensSingaporeWeather() throws Exception {
        WeatherTestFeeds.runWeatherJob();
        WeatherTestFeeds.finishTasks();
        // WeatherForecastLoader reads the stored forecasts back, four in all once the job's tasks
        // finish.
        assertEquals(4, WeatherForecastLoader.loadForecasts(context, null, null).size());
        JSONObject today = WeatherTestFeeds.readings().getJSONObject("sg").getJSONArray("days").getJSONObject(0);

        WeatherSGActivity screen = WeatherTestFeeds.openFromWeekPage(WeatherSGActivity.class, 20, today.getInt("max") + "°");
        WeatherTestFeeds.waitFor(() -> screen.loadingProgressBar.getVisibility() == View.GONE);
        View root = screen.getWindow().getDecorView();
        assertEquals(today.getInt("max") + "°", text(root, R.id.tvTempMax));
        assertEquals(today.getInt("min") + "°", text(root, R.id.tvTempMin));
        // Humidity shows as a range: rhLow 60 and rhHigh 95 give "60 - 95%".
        assertEquals(today.getInt("rhLow") + " - " + today.getInt("rhHigh") + "%", text(root, R.id.tvRelativeHumidity));
        GridView grid = root.findViewById(R.id.gridview);
        // Today fills the top fields, so the grid holds the other three days, starting at
        // tomorrow.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(WeatherTestFeeds.day(1, "yyyy-MM-dd"), ((WeatherForecast) grid.getAdapter().getItem(0)).date);
    }
}
