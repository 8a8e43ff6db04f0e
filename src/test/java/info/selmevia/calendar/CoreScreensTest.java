/*
 * Robolectric tests cover the secondary screens: About with its licence dialog and diagnostics,
 * the log, reminders logged as they fire, and the empty and test screens. Each test builds its
 * activity through Robolectric and clicks views or menu items. It then reads the started intents
 * or services, the shown dialogs, or the list adapters.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import info.selmevia.calendar.alerts.AlertReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class CoreScreensTest extends CoreTestBase {

    /** Job 7: About shows the version and the licence line, whose tap shows the licence text from the assets; the version line opens the calendar diagnostics. */
    @Test
    public void aboutShowsLicenceAndOpensDiagnostics() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version line must start with BuildInfo.versionName followed by a line break, and the
        // licence line must show the component_license string.
        assertTrue(about.versionNameView.getText().toString().startsWith(BuildInfo.versionName + "\n"));
        assertEquals(context.getString(R.string.component_license), about.licenseView.getText().toString());
        about.licenseView.performClick();
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        // The licence dialog's whole window is searched, so the check does not depend on which
        // child view holds the text.
        assertTrue(CoreMainScreenTest.texts(licence.getWindow().getDecorView()).toString().contains("Apache License"));
        about.findViewById(R.id.tvVersionName).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(DebugCalendarActivity.class.getName(), next.getComponent().getClassName());

        // The calendar cache is refreshed with true before the diagnostics screen is built; its
        // title view must then name a calendar containing "Test".
        EventLoader.refreshCalendarCache(context, true);
        DebugCalendarActivity debug = Robolectric.buildActivity(DebugCalendarActivity.class, next).setup().get();
        String calendars = ((TextView) debug.findViewById(R.id.tvDiagramTitle)).getText().toString();
        assertTrue(calendars, calendars.contains("Test"));
    }

    /** Job 7: the log lists stored entries by day and empties on clear. */
    @Test
    public void logListsAndClearsEntries() {
        LogDbHelper db = new LogDbHelper(context);
        // Two entries are written straight to the database, which is closed before the screen
        // opens. The screen must list both, with the 10:00 CalendarService entry first.
        db.insertLog(new LogEntry(0, "ServiceHandler->handleMessage", "CalendarService", "2024-05-01 10:00:00", "refresh", null, null));
        db.insertLog(new LogEntry(0, "onReceive", "AlertReceiver", "2024-05-01 11:00:00", "EVENT_REMINDER", null, null));
        db.close();
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        ListView list = log.findViewById(R.id.lvLog);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("CalendarService", log.logEntries.get(0).code);
        // The clear item must empty the same adapter the list already holds, with no new lookup.
        shadowOf(log).clickMenuItem(R.id.action_clear_log);
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Job 7: each reminder that fires is written to the log, which the main menu's Log shows. */
    @Test
    public void firedRemindersShowInTheLog() {
        MainActivity main = startMainScreen();
        Calendar start = Calendar.getInstance();
        // Each event starts in ten minutes with a ten-minute alert reminder, so both reminders
        // fall due now.
        start.add(Calendar.MINUTE, 10);
        for (String title : new String[]{"Call", "Meet"}) {
            ContentValues r = new ContentValues();
            r.put(CalendarContract.Reminders.EVENT_ID, addEvent(title, start, 1));
            r.put(CalendarContract.Reminders.MINUTES, 10);
            r.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, r);
        }
        // refreshAlerts runs before the fire broadcast, and one ACTION_FIRE intent is then sent.
        // The log must hold two entries, with entry 1 from AlertReceiver and "Meet" in its text.
        AlertReceiver.refreshAlerts(context);
        new AlertReceiver().onReceive(context, new Intent(AlertReceiver.ACTION_FIRE));
        shadowOf(main).clickMenuItem(R.id.action_log);
        LogActivity log = Robolectric.buildActivity(LogActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(2, ((ListView) log.findViewById(R.id.lvLog)).getAdapter().getCount());
        assertEquals("AlertReceiver", log.logEntries.get(1).code);
        assertTrue(log.logEntries.get(1).endText.contains("Meet"));
    }

    /** Job 7: the empty screen starts the calendar service and closes; the test screens open. */
    @Test
    public void emptyAndTestScreensOpen() {
        EmptyActivity empty = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        // EmptyActivity must start CalendarService and already be finishing right after setup.
        assertEquals(CalendarService.class.getName(), shadowOf(empty).getNextStartedService().getComponent().getClassName());
        assertTrue(empty.isFinishing());

        // The test screen is checked after the main looper idles; the icon screen only needs its
        // content frame.
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        idle();
        assertNotNull(test.findViewById(R.id.mainEventLayout));
        assertNotNull(Robolectric.buildActivity(TestIconActivity.class).setup().get().findViewById(R.id.contentFrame));
    }
}
