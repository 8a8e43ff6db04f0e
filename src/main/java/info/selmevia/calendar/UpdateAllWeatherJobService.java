/*
 * Background job that refreshes weather data for one region unless the app's background work is
 * suppressed. It sets up date formats, loads preferences, then runs the first branch whose
 * calendar type, region and show-weather setting all match. If no branch matches, no update runs.
 * Any failure is logged and swallowed, and the job always reports itself finished at once.
 */
package info.selmevia.calendar;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class UpdateAllWeatherJobService extends JobService {
    /**
     * Holds the service itself, set in the constructor, and is passed wherever a Context is
     * needed.
     */
    public Context context;

    public UpdateAllWeatherJobService()
    {
        context = this;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try
        {
            if (!MainActivity.skipBackgroundWork)
            {
                CalendarService.initDateFormats(context, false);
                Log.d("calendar", "*** onStartJob: UpdateAllWeatherJobService STARTED");

                // Preferences must load before the checks below, because those checks read static
                // Settings fields.
                Settings.getInstance(context).initPreferences();

                // The branches are exclusive: if several regions match, only the first one in this
                // order is updated.
                if (Settings.isCalendarType1AndRegion() && Settings.listShowWeatherHk) {

                    CalendarUtils.updateWeatherHk(this, false, null);
                } else if (Settings.isCalendarType2AndRegion() && Settings.listShowWeatherTw) {

                    CalendarUtils.updateWeatherTw(this, false, null);
                } else if (Settings.isCalendarType4() && Settings.listShowWeatherMo) {

                    CalendarUtils.updateWeatherMo(this, false, null);
                } else if (Settings.isCalendarType5() && Settings.listShowWeatherSg) {

                    CalendarUtils.updateWeatherSg(this, false, null);
                }
            }
        }
        catch (Exception e)
        {
            Log.d("calendar", "*** onStartJob: UpdateAllWeatherJobService FAILED...");
            e.printStackTrace();
        }

        // Returning false tells the system no work is still pending, so the job ends when this
        // method returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("calendar", "*** onStartJob: UpdateAllWeatherJobService STOPPED...");
        // Returning false asks the system not to reschedule the job after a stop.
        return false;
    }
}
