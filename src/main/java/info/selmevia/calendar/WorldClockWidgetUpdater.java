/*
 * Redraws the world clock widget with four city names and a clock per city, each set to that
 * city's time zone. update stores the context and the widget manager and fetches the power
 * manager, then calls refreshViews. refreshViews reads both of those, so update must have run
 * first. Nothing is pushed while the screen is off or no widget is placed.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class WorldClockWidgetUpdater {
    public Context context;
    public static String timeFormatPattern = "E H:mm";

    public static DateFormat weekdayTimeFormat = new SimpleDateFormat(timeFormatPattern, Locale.getDefault());
    public static DateFormat weekdayTimeFormat2 = new SimpleDateFormat(timeFormatPattern, Locale.getDefault());
    public static DateFormat weekdayTimeFormat3 = new SimpleDateFormat(
            timeFormatPattern, Locale.getDefault());
    public static DateFormat weekdayTimeFormat4 = new SimpleDateFormat(
            timeFormatPattern, Locale.getDefault());


    public PowerManager powerManager;
    /**
     * Static, so every instance shares the manager set by the latest update call.
     */
    public static AppWidgetManager appWidgetManager;
    public boolean bVoiceClick = false;

    /**
     * Resources are initialised on every call, but the power manager is fetched only once per
     * instance.
     */
    public final void initPowerManager() {
        CalendarService.initResources(context);

        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
    }

    public void update(AppWidgetManager _appWidgetManager, Context context, boolean bVoiceClick) {
        // Returns before anything is stored, leaving the earlier context and manager in place.
        if (context == null || _appWidgetManager == null) {
            return;
        }

        this.context = context;
        appWidgetManager = _appWidgetManager;

        initPowerManager();
        this.bVoiceClick = bVoiceClick;

        refreshViews(this.context);
    }

    public final void refreshViews(Context context) {
        ComponentName management = new ComponentName(context, WorldclockWidget.class);
        // The ids only decide whether any widget is placed; the update at the end is addressed by
        // component.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(management);

        // Skips the redraw entirely while the screen is off.
        if (powerManager.isScreenOn() && appWidgetIds.length > 0) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.worldclock_widget_textclock_v17);

            {
                Intent intent = new Intent(context, WorldclockPreferenceActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces
                // its extras on each redraw.
                PendingIntent holderLayoutPendingIntent = PendingIntentFactory.getImmutableActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.holderLayout, holderLayoutPendingIntent);
            }

            {
                // The zone list must be loaded before indexOfZone and zoneNames are read.
                WorldclockPreferenceActivity.ensureZonesLoaded(context);
                int city1TimezoneIdTemp = WorldclockPreferenceActivity.indexOfZone(Settings.city1TimezoneId);
                int city2TimezoneIdTemp = WorldclockPreferenceActivity.indexOfZone(Settings.city2TimezoneId);
                int city3TimezoneIdTemp = WorldclockPreferenceActivity.indexOfZone(Settings.city3TimezoneId);
                int city4TimezoneIdTemp = WorldclockPreferenceActivity.indexOfZone(Settings.city4TimezoneId);
                views.setTextViewText(R.id.tvCity1, WorldclockPreferenceActivity.zoneNames[city1TimezoneIdTemp]);
                views.setTextViewText(R.id.tvCity2, WorldclockPreferenceActivity.zoneNames[city2TimezoneIdTemp]);
                views.setTextViewText(R.id.tvCity3, WorldclockPreferenceActivity.zoneNames[city3TimezoneIdTemp]);
                views.setTextViewText(R.id.tvCity4, WorldclockPreferenceActivity.zoneNames[city4TimezoneIdTemp]);

                CalendarUtils.prepareClocks();
                // Each clock view gets its zone id string from settings, so each shows its own
                // city's time.
                views.setString(R.id.tcClock1, "setTimeZone", Settings.city1TimezoneId);
                views.setString(R.id.tcClock2, "setTimeZone", Settings.city2TimezoneId);
                views.setString(R.id.tcClock3, "setTimeZone", Settings.city3TimezoneId);
                views.setString(R.id.tcClock4, "setTimeZone", Settings.city4TimezoneId);

                // Updating by component reaches every placed instance at once.
                appWidgetManager.updateAppWidget(management, views);
            }
        }
    }
}
