/*
 * Robolectric tests for the refresh paths driven by the scheduled job and by the alarm, the widget
 * presence check, and the manifest's widget declarations. The counter widget serves as the probe:
 * its value is changed in Settings, and a refresh must then show it. The static service instance
 * and the counter value are cleared after each test.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class WidgetsRefreshTest extends WidgetsTestBase {

    @After
    public void stopService() {
        // CalendarService.instance is static and the counter value is stored, so both are cleared
        // to keep one test's service and number out of the next.
        CalendarService.instance = null;
        Settings.getInstance(context).setWidgetCounterValue(0);
    }

    @Test
    public void theServiceSchedulesTheTwentyMinuteJobWhichRedrawsTheWidgets() {
        place(CounterWidget.class, R.layout.counter_widget);
        Robolectric.setupService(CalendarService.class);

        // The job is looked up by its fixed id 19099 and must run UpdateWidgetJobService.
        JobInfo job = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(19099);
        assertNotNull("no widget job", job);
        assertEquals(UpdateWidgetJobService.class.getName(), job.getService().getClassName());
        // 20 × 60 × 1000 = 1,200,000 ms, which is twenty minutes.
        assertEquals(20 * 60 * 1000L, job.getIntervalMillis());

        Settings.getInstance(context).setWidgetCounterValue(41);
        // Returning false from onStartJob tells the scheduler no work is still running, so the
        // redraw must already be done on return; the widget then shows 41.
        assertFalse(Robolectric.setupService(UpdateWidgetJobService.class).onStartJob(null));
        assertEquals("41", text(current(CounterWidget.class), R.id.tvNumber));
    }

    static PendingIntent armedNotificationFix(Context context) {
        // Scans the alarms currently scheduled and returns the operation whose saved intent
        // targets the receiver class named below, or null if no such alarm is set.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (WeekviewNotificationFixReceiver.class.getName().equals(target.getComponent().getClassName())) {
                return alarm.operation;
            }
        }
        return null;
    }

    @Test
    public void theMidnightAlarmRenewsTheCalendarNotificationOnlyWhenItIsOn() throws Exception {
        CalendarService.scheduleUpdates(context);
        PendingIntent alarm = armedNotificationFix(context);
        assertNotNull("the midnight alarm is not armed", alarm);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With the notification setting off, firing the alarm posts nothing.
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        Settings.getInstance(context).setCalendarNotification(true);
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        // With the setting on, the same alarm posts a notification and leaves an alarm for that
        // receiver scheduled again.
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNotNull("the alarm is armed again", armedNotificationFix(context));
    }

    @Test
    public void presenceCheckAndServiceRefreshCoverTheCounterWidget() {
        // No widget is placed at first, so the check is false; placing the counter widget makes it
        // true.
        assertFalse(WidgetPresenceChecker.hasAnyWidget(context));
        place(CounterWidget.class, R.layout.counter_widget);
        assertTrue(WidgetPresenceChecker.hasAnyWidget(context));

        Settings.getInstance(context).setWidgetCounterValue(5);
        // DelayedWidgetUpdate, run with null arguments, and refreshWidgets are both called after
        // the value changes to 5, and the widget must show 5.
        new DelayedWidgetUpdate(null, null).run();
        CalendarService.refreshWidgets(context);
        assertEquals("5", text(current(CounterWidget.class), R.id.tvNumber));
    }

    @Test
    public void theFifteenWidgetsAreDeclaredWithTheirProviderInfo() throws Exception {
        // Each widget provider in the package is found as a receiver of ACTION_APPWIDGET_UPDATE;
        // GET_META_DATA is needed for metaData to be filled in.
        java.util.List<android.content.pm.ResolveInfo> providers = context.getPackageManager().queryBroadcastReceivers(
                new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()),
                android.content.pm.PackageManager.GET_META_DATA);
        assertEquals(15, providers.size());
        for (android.content.pm.ResolveInfo provider : providers) {
            // The provider meta-data gives the XML resource id of the appwidget-provider element.
            int info = provider.activityInfo.metaData.getInt(android.appwidget.AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            android.content.res.XmlResourceParser xml = context.getResources().getXml(info);
            while (xml.next() != android.content.res.XmlResourceParser.START_TAG) {
                // skip to <appwidget-provider>
            }
            // getAttributeResourceValue returns the default 0 when initialLayout is absent, so a
            // nonzero value shows that each of the fifteen declares a layout.
            int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
            assertTrue(provider.activityInfo.name, layout != 0);
        }
    }
}
