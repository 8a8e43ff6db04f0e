/*
 * Job that refreshes alerts when they are due and loads preferences. It then starts the calendar
 * service through a bridge if no instance exists, or refreshes the widgets if one does. An error
 * in either try block is printed and does not stop the job. Returning false marks the job finished
 * immediately.
 */
package info.selmevia.calendar;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import info.selmevia.calendar.alerts.AlertReceiver;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class UpdateWidgetJobService extends JobService {
    public Context context;

    public UpdateWidgetJobService()
    {
        context = this;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try
        {
            Log.d("calendar", "### UpdateWidgetJobService...");
            if (CalendarUtils.shouldRefreshAlerts())
                AlertReceiver.refreshAlerts(this);

            Settings.getInstance(context).initPreferences();

            // A null static instance means the service is not running, so the widgets cannot be
            // refreshed through it directly.
            if (CalendarService.instance==null)
                StarterBridgeCalendarService.startBridge(context);
            else
                CalendarService.refreshWidgets(context);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try {
            if (CalendarUtils.shouldRefreshAlerts())
            {
                CalendarService s = CalendarService.instance;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
