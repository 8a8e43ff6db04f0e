package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Runs the replacement feed server (stubs/weather-feeds/server.py) on a free port over a copy of its
 * data file, points the app's feed setting at it, and runs the weather job as the host would.
 */
final class WeatherTestFeeds {
    static Process server;
    static String address;
    static File data;

    static String serverZone;

    /** Starts the server, again when the default time zone changed: its "today" must be the app's. */
    static synchronized void start() throws Exception {
        String zone = java.util.TimeZone.getDefault().getID();
        if (server != null && !zone.equals(serverZone)) {
            server.destroy();
            server = null;
        }
        if (server == null) {
            if (data == null) {
                data = File.createTempFile("readings", ".json");
                data.deleteOnExit();
            }
            ProcessBuilder builder = new ProcessBuilder("python3", "stubs/weather-feeds/server.py", "--port", "0", "--data", data.getPath())
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
            builder.environment().put("TZ", zone);
            server = builder.start();
            serverZone = zone;
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            address = line.substring(line.indexOf("http://"));
        }
        Files.copy(Paths.get("stubs/weather-feeds/readings.json"), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("weather.feed.server", address);
        DatabaseUtils.clearCache();
        App.mainActivity = null; // an earlier test's main screen is gone with its application
    }

    static JSONObject readings() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    static void write(JSONObject readings) throws Exception {
        Files.write(data.toPath(), readings.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The calendar region (public holiday index) whose weather the app shows. */
    static void useRegion(int calendarType) {
        Context context = RuntimeEnvironment.getApplication();
        Settings.instance = null; // a new test has a new application and preferences
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Settings.publicHolidayIndexKey, String.valueOf(calendarType)).commit();
        Settings.getInstance(context).initPreferences();
        CalendarService.initDateFormats(context, true);
    }

    /** Starts CalendarService, which schedules the weather job, then runs the job as JobScheduler would. */
    static void runWeatherJob() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildService(CalendarService.class).create();
        JobInfo job = null;
        for (JobInfo info : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (info.getId() == 18088) {
                job = info;
            }
        }
        assertTrue(job != null && job.getIntervalMillis() == 8 * 3600 * 1000L && job.getService().getClassName().equals(UpdateAllWeatherJobService.class.getName()));
        MainActivity.skipBackgroundWork = false; // the main screen is not in front
        Robolectric.buildService(UpdateAllWeatherJobService.class).create().get().onStartJob(null);
    }

    /** Lets background tasks finish and their results reach the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Opens the week page, checks today's weather block shows maxText and taps it: returns the
     * weather screen it starts for result requestCode, set up.
     */
    static <T extends Activity> T openFromWeekPage(Class<T> screen, int requestCode, String maxText) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EightDayFragment page = AppSettings.currentEightDayFragment;
        int box = todayBox(page);
        assertEquals(View.VISIBLE, page.getWeatherLayout(box).getVisibility());
        assertEquals(maxText, page.getTempMaxView(box).getText().toString());
        page.getWeatherLayout(box).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** The week page's box (1-based) that shows today. */
    static int todayBox(EightDayFragment page) {
        Calendar today = Calendar.getInstance();
        int box = 0;
        for (int i = 0; i != page.days.size(); i++) {
            DayCell cell = page.days.get(i);
            if (cell.year == today.get(Calendar.YEAR) && cell.month == today.get(Calendar.MONTH) + 1 && cell.day == today.get(Calendar.DATE)) {
                box = i + 1;
            }
        }
        return box;
    }

    /** Waits until every task started so far has finished, so that none outlives its test. */
    static void finishTasks() throws InterruptedException {
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
    }

    static String day(int offset, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
