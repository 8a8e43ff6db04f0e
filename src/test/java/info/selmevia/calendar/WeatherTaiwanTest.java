/*
 * Checks Taiwan's weather under the zh-rTW locale against the feed server's readings. The weather
 * job stores a county's week, and today's box opens the Taiwan screen. The county picker then
 * triggers a new fetch. Readings are looked up by county name in the same file the server serves.
 * setUp starts the server and selects the region index used here; tearDown drains queued tasks.
 */
package info.selmevia.calendar;

import static info.selmevia.calendar.WeatherTestFeeds.text;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class WeatherTaiwanTest {
    Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        WeatherTestFeeds.finishTasks();
    }

    @Before
    public void setUp() throws Exception {
        WeatherTestFeeds.start();
        WeatherTestFeeds.useRegion(2);
    }

    /** The job fetches the chosen county's week; the screen shows its daytime forecast, and picking another county fetches that one. */
    @Test
    public void weekPageOpensTaiwanWeatherAndCountyPickerRefetches() throws Exception {
        WeatherTestFeeds.runWeatherJob();
        WeatherTestFeeds.finishTasks();
        // Expected values use 臺北市, the county whose maximum today's box is expected to show after
        // the job.
        JSONArray taipei = WeatherTestFeeds.readings().getJSONObject("tw").getJSONObject("counties").getJSONArray("臺北市");

        WeatherTWActivity screen = WeatherTestFeeds.openFromWeekPage(WeatherTWActivity.class, 18, taipei.getJSONObject(0).getInt("max") + "°");
        WeatherTestFeeds.waitFor(() -> screen.findViewById(R.id.progressbarLoading).getVisibility() == View.GONE);
        View root = screen.getWindow().getDecorView();
        assertEquals(taipei.getJSONObject(0).getInt("max") + "°", text(root, R.id.tvTempMax));
        assertEquals(taipei.getJSONObject(0).getInt("pop") + "%", text(root, R.id.tvRainProbability));
        assertEquals(String.valueOf(taipei.getJSONObject(0).getInt("uv")), text(root, R.id.tvUVIndex));
        GridView grid = root.findViewById(R.id.gridview);
        // Entry 0 fills the top fields, so the grid has one fewer item and its first row is entry
        // 1.
        assertEquals(taipei.length() - 1, grid.getAdapter().getCount());
        assertEquals(taipei.getJSONObject(1).getInt("min") + "°", text(grid.getAdapter().getView(0, null, grid), R.id.tvTempMin));

        screen.stationText.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking item 5 and confirming is expected to select 高雄市; the wait below confirms it by
        // the record's location.
        picker.getListView().setItemChecked(5, true);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        int kaohsiung = WeatherTestFeeds.readings().getJSONObject("tw").getJSONObject("counties").getJSONArray("高雄市").getJSONObject(0).getInt("max");
        // root was taken before the pick, but it is the same window, so it shows the refreshed
        // texts.
        WeatherTestFeeds.waitFor(() -> screen.todayRecord != null && "高雄市".equals(screen.todayRecord.location));
        assertEquals(kaohsiung + "°", text(root, R.id.tvTempMax));
    }
}
