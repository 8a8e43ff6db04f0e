/*
 * Exercises the calendar app's event features end to end under Robolectric. Each test builds the
 * activity, dialog, receiver or worker that the app itself would start, drives it as a user would,
 * then checks what reached the calendar provider, the notification manager or the alarm manager.
 * setUp installs a test calendar and loads the date resources. The helpers insert one-off,
 * recurring and all-day events, query a single day through EventLoader, count provider rows and
 * search view trees for labels, text and screen bounds. The class does not extend CoreTestBase, so
 * locale and zone stay at their defaults unless a test saves, sets and restores the zone itself.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.code.yadview.DayView;
import com.google.code.yadview.DayViewEvent;

import info.selmevia.calendar.alerts.AlertReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/** One test per job of the events area, each started where the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class EventsJobsTest {
    Application app;
    /**
     * Id of the calendar installed in setUp; every insert helper puts its event on this calendar.
     */
    long calendarId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        calendarId = CalendarProviderSetup.install(app);
        // The main screen or a widget update has loaded the settings and date formats by then.
        CalendarService.initResources(app);
    }

    /** One layout pass, as the screen gets when it shows. */
    static void layout(android.app.Activity activity) {
        android.view.View root = activity.getWindow().getDecorView();
        // Measuring exactly at 1080 by 1920 pixels gives every view a real size, which isShown,
        // getWidth and the screen rectangles below depend on; idling the looper then runs the
        // tasks posted during layout.
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tomorrow at the given hour, local time. */
    static Calendar tomorrowAt(int hour) {
        Calendar c = Calendar.getInstance();
        // The day is added before the fields are set, so month and year roll over: at 23:30 on a
        // month's last day the result is the next month's first day at the given hour.
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    long insertEvent(String title, long start, long end, String rrule) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DTSTART, start);
        // A recurring event gets DURATION and RRULE in place of DTEND; one hour gives 3,600,000 /
        // 1000 = "P3600S".
        if (rrule == null) {
            v.put(CalendarContract.Events.DTEND, end);
        } else {
            v.put(CalendarContract.Events.DURATION, "P" + (end - start) / 1000 + "S");
            v.put(CalendarContract.Events.RRULE, rrule);
        }
        v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // The new row's id is the last path segment of the URI that insert returns.
        return Long.parseLong(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v).getLastPathSegment());
    }

    ArrayList<CalendarEvent> eventsOn(Calendar day) {
        // The caches are cleared so that the query reads the provider's current rows, including
        // the events the test has just inserted.
        EventLoader.clearAllCaches();
        // The day number is built from the zero-based month taken straight from Calendar.MONTH;
        // using it as both the first and the last day limits the query to that single day.
        int jd = CalendarUtils.toDayNumber(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
        return EventLoader.queryEventsByDayUncached(app.getContentResolver(), app, 0, jd, jd);
    }

    int count(android.net.Uri uri, String selection) {
        // A null projection asks for all columns; only the row count is used, and the cursor is
        // closed before the count is returned.
        Cursor c = app.getContentResolver().query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The day view's tap on an empty slot opens the editor; saving it stores the event with its reminder. */
    @Test
    public void addEventFromDayViewAndReadItBack() {
        Calendar day = tomorrowAt(0);
        // This activity is given a one-based month, hence the +1; the event screen intents further
        // down pass Calendar.MONTH unchanged.
        Intent intent = new Intent(app, GCalendar_DayViewActivity.class)
                .putExtra("day", day.get(Calendar.DAY_OF_MONTH)).putExtra("month", day.get(Calendar.MONTH) + 1)
                .putExtra("year", day.get(Calendar.YEAR));
        GCalendar_DayViewActivity dayView = Robolectric.buildActivity(GCalendar_DayViewActivity.class, intent).setup().get();
        DayView view = dayView.dayFragment.getCurrentDayView();
        // The view is given 700 by 1400 pixels by hand; the tap near its bottom-right corner lands
        // where this test drew no event.
        view.layout(0, 0, 700, 1400);
        view.tap(600, 1300);
        // The editor intent is taken from the day view before the service is created, and the
        // editor is built from it only afterwards.
        Intent editor = shadowOf(dayView).getNextStartedActivity();
        // The app's service runs since the main screen started it; the editor needs it.
        Robolectric.buildService(CalendarService.class).create();
        assertEquals(AddGCalendarEventActivity.class.getName(), editor.getComponent().getClassName());

        AddGCalendarEventActivity add = Robolectric.buildActivity(AddGCalendarEventActivity.class, editor).setup().get();
        layout(add);
        AddEventFormState.titleEdit.setText("Dentist");
        add.findViewById(R.id.fabSave).performClick();
        // Idling lets the save's posted work finish before the provider is read.
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<CalendarEvent> events = eventsOn(day);
        assertEquals(1, events.size());
        assertEquals("Dentist", events.get(0).getTitle());
        // No reminder was added by hand in this test, so at least one reminder row shows that the
        // save wrote the event's reminder along with it.
        assertTrue(count(CalendarContract.Reminders.CONTENT_URI, "event_id=" + events.get(0).rowId) > 0);
    }

    /** zh-HK in Hong Kong time on a Google calendar: the tab titled Repeat, whose lunar switch saves the next lunar new years. */
    @Test
    @Config(qualifiers = "zh-rHK")
    public void lunarYearlyRepeatSavesTheLunarDates() {
        TimeZone saved = TimeZone.getDefault();
        // The zone is changed for this test only and is put back in the finally block, even when
        // an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        try {
            ContentValues google = new ContentValues();
            google.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
            // Gives the installed calendar the account type named in this test's description; the
            // preferences and the calendar cache are then reloaded, so the app reads the updated
            // row.
            app.getContentResolver().update(CalendarContract.Calendars.CONTENT_URI, google, "_id=" + calendarId, null);
            Settings.getInstance(app).initPreferences();
            EventLoader.refreshCalendarCache(app, true);
            Calendar newYear = Calendar.getInstance();
            // clear() leaves no stray minutes or seconds, so the start is exactly 9:00 Hong Kong
            // time.
            newYear.clear();
            newYear.set(2027, Calendar.FEBRUARY, 7, 9, 0);
            Robolectric.buildService(CalendarService.class).create();
            // as the day menu's Add event opens it (MainActivity.addEventOn)
            Intent editor = new Intent(app, AddGCalendarEventActivity.class).putExtra("mode", "add_dayview")
                    .putExtra("startmillis", newYear.getTimeInMillis()).putExtra("forcetime", true);
            AddGCalendarEventActivity add = Robolectric.buildActivity(AddGCalendarEventActivity.class, editor).setup().get();
            layout(add);
            AddEventFormState.titleEdit.setText("Lunar new year");
            // Tab index 2 is the repeat tab; its title is expected in English even under the zh-HK
            // qualifier.
            com.google.android.material.tabs.TabLayout.Tab repeatTab = ((com.google.android.material.tabs.TabLayout) add.findViewById(R.id.tabLayout)).getTabAt(2);
            assertEquals("Repeat", repeatTab.getText().toString());
            repeatTab.select();
            assertEquals(app.getString(R.string.lunar_day_repeat), labelOf(add.addEventFragmentRepeat.lunarRepeatSwitch));
            add.addEventFragmentRepeat.lunarRepeatSwitch.performClick();
            // A second layout pass gives the interval field that the switch revealed a size, so
            // that isShown can be true.
            layout(add);
            assertTrue(add.findViewById(R.id.txtLunarRepeatYearInterval).isShown());
            assertFalse(labelOf(add.findViewById(R.id.txtLunarRepeatYearInterval)).isEmpty());
            EditText years = add.findViewById(R.id.txtLunarRepeatYearInterval);
            // Typing 2 and then replacing the whole text with 3 checks that overwriting a selected
            // number leaves just 3, not 23 or 32.
            years.setText("2");
            years.getText().replace(0, years.length(), "3"); // the user selects the number and types over it
            assertEquals("3", years.getText().toString());
            add.findViewById(R.id.fabSave).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {CalendarContract.Events.RDATE},
                    "title='Lunar new year'", null, null);
            assertTrue(c.moveToFirst());
            // With the zone at UTC+8, 9:00 local time is 01:00 UTC, so every listed instance ends
            // in T010000Z; the saved list holds three instances, each followed by a comma.
            assertEquals("20270207T010000Z,20280126T010000Z,20290213T010000Z,", c.getString(0));
            c.close();
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /**
     * en-US: the editor's title stands clear of the calendar spinner; the repeat tab shows its rule only with
     * the repeat switch on, and no lunar field; the editor's, the calendar list's and quick add's controls have words.
     */
    @Test
    public void editorControlsHaveWordsInTheirGroups() {
        Robolectric.buildService(CalendarService.class).create();
        Intent editor = new Intent(app, AddGCalendarEventActivity.class).putExtra("mode", "add_dayview")
                .putExtra("startmillis", tomorrowAt(9).getTimeInMillis());
        AddGCalendarEventActivity add = Robolectric.buildActivity(AddGCalendarEventActivity.class, editor).setup().get();
        layout(add);
        // Its own toolbar is the only title bar, and its actions work.
        assertEquals(null, add.getSupportActionBar());
        // Its on-screen rectangle must not overlap the calendar spinner's, or the title would be
        // drawn under the spinner.
        View title = withText(add.getWindow().getDecorView(), app.getString(R.string.new_event));
        assertNotNull(title);
        assertFalse(android.graphics.Rect.intersects(onScreen(title), onScreen(add.findViewById(R.id.spinnerCalendarAccountEmail))));
        assertEquals(app.getString(R.string.add_reminder), labelOf(add.findViewById(R.id.btnAddReminder)));

        ((com.google.android.material.tabs.TabLayout) add.findViewById(R.id.tabLayout)).getTabAt(2).select();
        // Layout runs again after the tab switch, so the repeat page's views have sizes before
        // isShown is checked.
        layout(add);
        AddEventRepeatFragment repeat = add.addEventFragmentRepeat;
        // With the repeat switch still off, neither the lunar interval nor the repeat type is
        // shown; in en-US the lunar field stays hidden.
        assertFalse(add.findViewById(R.id.txtLunarRepeatYearInterval).isShown());
        assertFalse(add.findViewById(R.id.spinnerRepeatType).isShown());
        assertEquals(app.getString(R.string.repeat), labelOf(repeat.repeatSwitch));
        repeat.repeatSwitch.performClick();
        layout(add);
        assertTrue(add.findViewById(R.id.spinnerRepeatType).isShown());
        assertTrue(add.findViewById(R.id.txtInterval).isShown());

        // The calendar list screen is opened on its own only to check that its sync button has a
        // label.
        GCalendarSelectActivity select = Robolectric.buildActivity(GCalendarSelectActivity.class).setup().get();
        assertFalse(labelOf(select.findViewById(R.id.btnSync)).isEmpty());

        ((androidx.appcompat.widget.Toolbar) add.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_cancel, 0);
        // The cancel action is fired through the toolbar's own menu because the activity has no
        // support action bar; the editor must then be finishing.
        assertTrue(add.isFinishing());
    }

    /** Calendars -> Calendars to sync lists every calendar with its tick; a tick on a Google calendar turns its syncing off and on. */
    @Test
    public void calendarsToSyncTurnsSyncingOnAndOff() {
        // A second calendar, visible and syncing, is added beside the installed one, so the sync
        // list below holds two rows.
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@gmail.com");
        v.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        v.put(CalendarContract.Calendars.VISIBLE, 1);
        v.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        long google = Long.parseLong(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v).getLastPathSegment());
        EventLoader.refreshCalendarCache(app, true);
        GCalendarSelectActivity select = Robolectric.buildActivity(GCalendarSelectActivity.class).setup().get();
        select.findViewById(R.id.btnSync).performClick();
        Intent next = shadowOf(select).getNextStartedActivity();
        // The sync button's intent must resolve to an activity before that screen is built from
        // it.
        assertNotNull(app.getPackageManager().resolveActivity(next, 0));

        View screen = Robolectric.buildActivity(SelectSyncedCalendarsMultiAccountActivity.class, next).setup().get().getWindow().getDecorView();
        ListView list = (ListView) find(screen, found -> found instanceof ListView);
        assertEquals(2, list.getCount());
        // Row order is not assumed: the Work calendar is found by its row text starting with its
        // display name.
        int work = String.valueOf(list.getItemAtPosition(0)).startsWith("Work") ? 0 : 1;
        // First pass: the row starts ticked (sync_events 1) and a click sets it to 0. Second pass:
        // unticked, and a click sets it back to 1. The provider row is checked after each click.
        for (int synced : new int[] {0, 1}) {
            assertEquals(synced == 0, list.isItemChecked(work));
            // The position doubles as the id argument, and no row view is passed.
            list.performItemClick(null, work, work);
            assertEquals(1, count(CalendarContract.Calendars.CONTENT_URI, "_id=" + google + " AND sync_events=" + synced));
        }
    }

    /** A control's word: its own text, or that of the text view that is its label (android:labelFor). */
    static String labelOf(View control) {
        // An EditText never counts as its own label, even when it has text; it and an empty
        // TextView fall through to the labelFor search.
        if (control instanceof TextView && !(control instanceof EditText) && ((TextView) control).getText().length() > 0) {
            return ((TextView) control).getText().toString();
        }
        // Searches the whole window from the root for a view whose labelFor holds this control's
        // id; returns an empty string when none is found.
        View label = find(control.getRootView(), v -> v.getLabelFor() == control.getId());
        return label == null ? "" : ((TextView) label).getText().toString();
    }

    /** The text view that shows the text, laid out and visible. */
    static View withText(View root, String text) {
        // Only views that are shown and laid out with a non-zero width match, so a copy of the
        // text in a hidden view is skipped.
        return find(root, v -> v instanceof TextView && v.isShown() && v.getWidth() > 0 && text.equals(((TextView) v).getText().toString()));
    }

    static View find(View view, java.util.function.Predicate<View> match) {
        // Depth-first, the parent before its children and the children in index order; the first
        // match wins, and null means none in the subtree.
        if (match.test(view)) {
            return view;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static android.graphics.Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Screen position plus laid-out size; a view that was never laid out gives a zero-size
        // rectangle.
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** A weekly event read through EventLoader over a month gives one instance a week. */
    @Test
    public void repeatingEventAcrossAMonth() {
        Calendar start = tomorrowAt(9);
        // Weekly, one hour each, from tomorrow at 9:00.
        insertEvent("Class", start.getTimeInMillis(), start.getTimeInMillis() + 3600000L, "FREQ=WEEKLY;INTERVAL=1");
        Calendar from = (Calendar) start.clone();
        Calendar to = (Calendar) start.clone();
        // The range runs from the start through 27 days later, so it holds the starts on days 0,
        // 7, 14 and 21; day 28 falls outside, which gives four instances.
        to.add(Calendar.DATE, 27);
        ArrayList<CalendarEvent> list = EventLoader.queryEventsCachedByRange(app.getContentResolver(), app, 0, from, to);
        assertEquals(4, list.size());
    }

    /** The month widget's quick add inserts the typed event into the chosen calendar. */
    @Test
    public void quickAddFromMonthWidget() {
        Intent intent = new Intent(app, MonthWidgetQuickAddActivity.class);
        MonthWidgetQuickAddActivity host = Robolectric.buildActivity(MonthWidgetQuickAddActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The host shows the dialog under this tag; the idle above lets that show transaction
        // commit.
        QuickAddEventDialog dialog = (QuickAddEventDialog) host.getSupportFragmentManager().findFragmentByTag("addquick_dialog");
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.all_day), labelOf(dialog.fulldaySwitch));
        dialog.eventNameInput.setText("Lunch");
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one Lunch row shows that the positive button inserted the event once.
        assertEquals(1, count(CalendarContract.Events.CONTENT_URI, "title='Lunch'"));
    }

    /** The quick add's time picker, open when the screen turns, closes instead of crashing the screen. */
    @Test
    public void quickAddTimePickerClosesWhenTheScreenTurns() {
        ActivityController<MonthWidgetQuickAddActivity> controller = Robolectric.buildActivity(
                MonthWidgetQuickAddActivity.class, new Intent(app, MonthWidgetQuickAddActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        QuickAddEventDialog dialog = (QuickAddEventDialog) controller.get().getSupportFragmentManager().findFragmentByTag("addquick_dialog");
        // All day is turned off so the time views are used; the from-time view, a static field,
        // opens a picker fragment tagged Time.
        dialog.fulldaySwitch.setChecked(false);
        QuickAddEventDialog.fromTimeView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("Time"));
        // recreate() runs a configuration change; afterwards the new activity's fragment manager
        // must hold no Time fragment.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, controller.get().getSupportFragmentManager().findFragmentByTag("Time"));
    }

    /** Copying an event to another day inserts a second event of the same length. */
    @Test
    public void copyEventToAnotherDay() {
        Calendar start = tomorrowAt(10);
        long id = insertEvent("Review", start.getTimeInMillis(), start.getTimeInMillis() + 7200000L, null);
        androidx.fragment.app.FragmentActivity host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        // The dialog is given the event id and the day it was opened from, with a zero-based
        // month.
        QuickEventDialog dialog = QuickEventDialog.newInstance(id, start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.MONTH), start.get(Calendar.YEAR));
        dialog.show(host.getSupportFragmentManager(), "copy");
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's start calendar is static, so moving it two days ahead sets where the copy
        // goes before the positive button is pressed.
        QuickEventDialog.getStartCalendar().add(Calendar.DATE, 2);
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar later = (Calendar) start.clone();
        later.add(Calendar.DATE, 2);
        ArrayList<CalendarEvent> copies = eventsOn(later);
        assertEquals(1, copies.size());
        // 7,200,000 ms is the original two hours, so the copy kept the event's length.
        assertEquals(7200000L, copies.get(0).endMillis - copies.get(0).startMillis);
    }

    /** Copying a three-day all-day event a week on gives a copy three days long. */
    @Test
    public void copyAllDayEventKeepsItsDays() {
        TimeZone saved = TimeZone.getDefault();
        // Under UTC, tomorrowAt(0) is a UTC midnight, matching the way insertAllDay stores all-day
        // rows.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Calendar start = tomorrowAt(0);
            // 3 × 86,400,000 ms makes three full days.
            long id = insertAllDay("Trip", start.getTimeInMillis(), start.getTimeInMillis() + 3 * 86400000L);
            androidx.fragment.app.FragmentActivity host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
            QuickEventDialog dialog = QuickEventDialog.newInstance(id, start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.MONTH), start.get(Calendar.YEAR));
            dialog.show(host.getSupportFragmentManager(), "copy");
            shadowOf(Looper.getMainLooper()).idle();
            QuickEventDialog.getStartCalendar().add(Calendar.DATE, 7);
            ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND}, "title='Trip' AND _id<>" + id, null, null);
            assertTrue(c.moveToFirst());
            // The copy, found by excluding the original's id, must start exactly seven days later
            // and still span three days.
            assertEquals(start.getTimeInMillis() + 7 * 86400000L, c.getLong(0));
            assertEquals(3 * 86400000L, c.getLong(1) - c.getLong(0));
            c.close();
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /** The event screen shows the title, its bar over the header in the event's colour; its delete menu removes the event. */
    @Test
    public void viewAndDeleteEvent() {
        Calendar start = tomorrowAt(11);
        // 900,000 ms makes a fifteen-minute event.
        long id = insertEvent("Standup", start.getTimeInMillis(), start.getTimeInMillis() + 900000L, null);
        Intent intent = new Intent(app, ViewGCalendarEventActivity.class).putExtra("eventID", id)
                .putExtra("day", start.get(Calendar.DAY_OF_MONTH)).putExtra("month", start.get(Calendar.MONTH))
                .putExtra("year", start.get(Calendar.YEAR));
        ActivityController<ViewGCalendarEventActivity> c = Robolectric.buildActivity(ViewGCalendarEventActivity.class, intent).setup();
        ViewGCalendarEventActivity view = c.get();
        assertTrue(((TextView) view.findViewById(R.id.tvTitle)).getText().toString().contains("Standup"));
        layout(view);
        android.graphics.Rect header = onScreen(view.findViewById(R.id.ownerAccountPreviewLayout));
        // The toolbar's on-screen rectangle must lie wholly inside the header's rectangle.
        assertTrue(header.contains(onScreen(find(view.getWindow().getDecorView(), v -> v instanceof androidx.appcompat.widget.Toolbar))));
        shadowOf(view).clickMenuItem(R.id.action_remove);
        shadowOf(Looper.getMainLooper()).idle();
        // The delete menu asks first; the latest dialog is that confirmation, and its positive
        // button carries out the delete.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null selection counts every event row, so zero means the only event is gone.
        assertEquals(0, count(CalendarContract.Events.CONTENT_URI, null));
    }

    /** The event screen keeps a link written as HTML in the description beside the plain web address that it links. */
    @Test
    public void descriptionKeepsItsHtmlLink() {
        Calendar start = tomorrowAt(14);
        long id = insertEvent("Meeting", start.getTimeInMillis(), start.getTimeInMillis() + 3600000L, null);
        ContentValues v = new ContentValues();
        // The description holds both a bare web address and an HTML anchor; the test requires only
        // the anchor's target among the text's URL spans.
        v.put(CalendarContract.Events.DESCRIPTION, "Agenda: https://example.com/agenda <a href=\"https://example.com/room\">Join the call</a>");
        app.getContentResolver().update(CalendarContract.Events.CONTENT_URI, v, "_id=" + id, null);
        Intent intent = new Intent(app, ViewGCalendarEventActivity.class).putExtra("eventID", id)
                .putExtra("day", start.get(Calendar.DAY_OF_MONTH)).putExtra("month", start.get(Calendar.MONTH))
                .putExtra("year", start.get(Calendar.YEAR));
        ViewGCalendarEventActivity view = Robolectric.buildActivity(ViewGCalendarEventActivity.class, intent).setup().get();
        ArrayList<String> urls = new ArrayList<>();
        for (android.text.style.URLSpan span : ((android.text.Spanned) view.tvDescription.getText()).getSpans(0, view.tvDescription.length(), android.text.style.URLSpan.class)) {
            urls.add(span.getURL());
        }
        // The list itself is the failure message, so a failure shows which URLs were found.
        assertTrue(urls.toString(), urls.contains("https://example.com/room"));
    }

    /** Event screen -> Edit of a one-off event: it opens unchanged, and turning its repeat on marks it unsaved. */
    @Test
    public void turningRepeatOnInTheEditorMarksItUnsaved() {
        Robolectric.buildService(CalendarService.class).create();
        Calendar start = tomorrowAt(10);
        long id = insertEvent("Once", start.getTimeInMillis(), start.getTimeInMillis() + 3600000L, null);
        Intent intent = new Intent(app, ViewGCalendarEventActivity.class).putExtra("eventID", id)
                .putExtra("day", start.get(Calendar.DAY_OF_MONTH)).putExtra("month", start.get(Calendar.MONTH))
                .putExtra("year", start.get(Calendar.YEAR));
        ViewGCalendarEventActivity view = Robolectric.buildActivity(ViewGCalendarEventActivity.class, intent).setup().get();
        shadowOf(view).clickMenuItem(R.id.action_edit);
        // The Edit menu starts the editor; that intent is taken from the event screen and the
        // editor is built from it.
        AddGCalendarEventActivity edit = Robolectric.buildActivity(AddGCalendarEventActivity.class, shadowOf(view).getNextStartedActivity()).setup().get();
        layout(edit);
        // bAskSave being false right after opening shows that loading the stored event did not
        // count as a change.
        assertFalse("opens unchanged", edit.bAskSave);
        edit.addEventFragmentRepeat.repeatSwitch.performClick();
        assertTrue("repeat turned on", edit.bAskSave);
    }

    /** The event screen of an event with one and with two reminders shows them; Add a reminder adds a row, and leaving saves it. */
    @Test
    public void eventScreenAddsAReminder() {
        Calendar start = tomorrowAt(9);
        // Round 1 stores one reminder and round 2 stores two, each on a fresh event so the
        // reminder counts never mix.
        for (int saved = 1; saved <= 2; saved++) {
            long id = insertEvent("Checkup " + saved, start.getTimeInMillis(), start.getTimeInMillis() + 3600000L, null);
            for (int i = 1; i <= saved; i++) {
                ContentValues r = new ContentValues();
                r.put(CalendarContract.Reminders.EVENT_ID, id);
                // 30 and then 60 minutes, so the two reminders are distinct rows.
                r.put(CalendarContract.Reminders.MINUTES, 30 * i);
                r.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                app.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, r);
            }
            Intent intent = new Intent(app, ViewGCalendarEventActivity.class).putExtra("eventID", id)
                    .putExtra("day", start.get(Calendar.DAY_OF_MONTH)).putExtra("month", start.get(Calendar.MONTH))
                    .putExtra("year", start.get(Calendar.YEAR));
            ViewGCalendarEventActivity view = Robolectric.buildActivity(ViewGCalendarEventActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // After idling, the reminder fragment must show as many active rows as were stored.
            assertEquals(saved, view.reminderFragment.countActiveReminders());
            View add = view.findViewById(R.id.btnAddReminder);
            assertTrue(add.isEnabled());
            add.performClick();
            assertEquals(saved + 1, view.reminderFragment.countActiveReminders());
            // Home leaves the screen, and leaving is what writes the added reminder, so the
            // provider then holds saved + 1 rows.
            shadowOf(view).clickMenuItem(android.R.id.home);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(saved + 1, count(CalendarContract.Reminders.CONTENT_URI, "event_id=" + id));
        }
    }

    /** Event screen -> Edit -> save, twice: one- and two-day all-day events keep their days, a timed event its times. */
    @Test
    public void editingKeepsTheEventsDays() {
        Robolectric.buildService(CalendarService.class).create();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2026, Calendar.DECEMBER, 16);
        // one is a UTC midnight, two starts four days later (hence shownDay 20 against 16), and
        // timed is 10:00 on day 16 in the default zone.
        long day = 86400000L, one = utc.getTimeInMillis(), two = one + 4 * day, timed = CoreTestBase.at(2026, Calendar.DECEMBER, 16, 10).getTimeInMillis();
        // Expected start and end for each event: one day, two days and one hour.
        long[][] stored = {{one, one + day}, {two, two + 2 * day}, {timed, timed + 3600000L}};
        long[] ids = new long[3];
        ids[0] = insertAllDay("One", stored[0][0], stored[0][1]);
        ids[1] = insertAllDay("Two", stored[1][0], stored[1][1]);
        ids[2] = insertEvent("Timed", stored[2][0], stored[2][1], null);
        int[] shownDay = {16, 20, 16};
        // Two rounds, so an event that the editor has already saved once is saved again and must
        // still keep its times.
        for (int round = 1; round <= 2; round++) {
            for (int i = 0; i < ids.length; i++) {
                // shownDay is the day the event screen opens on; the month is the zero-based
                // December constant.
                Intent intent = new Intent(app, ViewGCalendarEventActivity.class).putExtra("eventID", ids[i])
                        .putExtra("day", shownDay[i]).putExtra("month", Calendar.DECEMBER).putExtra("year", 2026);
                ViewGCalendarEventActivity view = Robolectric.buildActivity(ViewGCalendarEventActivity.class, intent).setup().get();
                shadowOf(view).clickMenuItem(R.id.action_edit);
                AddGCalendarEventActivity edit = Robolectric.buildActivity(AddGCalendarEventActivity.class, shadowOf(view).getNextStartedActivity()).setup().get();
                layout(edit);
                AddEventFormState.titleEdit.setText("Edited " + round);
                edit.findViewById(R.id.fabSave).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {CalendarContract.Events.DTSTART,
                        CalendarContract.Events.DTEND, CalendarContract.Events.TITLE}, "_id=" + ids[i], null, null);
                assertTrue(c.moveToFirst());
                assertEquals("Edited " + round, c.getString(2));
                // Start and end must match the stored values to the millisecond after each edit;
                // the message names the event and the round.
                assertEquals("event " + i + ", edit " + round, stored[i][0], c.getLong(0));
                assertEquals("event " + i + ", edit " + round, stored[i][1], c.getLong(1));
                c.close();
            }
        }
    }

    long insertAllDay(String title, long startUtc, long endUtc) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.ALL_DAY, 1);
        // All-day rows are stored in UTC, and callers pass UTC midnights as start and end.
        v.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        v.put(CalendarContract.Events.DTSTART, startUtc);
        v.put(CalendarContract.Events.DTEND, endUtc);
        return Long.parseLong(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v).getLastPathSegment());
    }

    /** The day view draws the day's event, and a tap on it opens the event. */
    @Test
    public void dayViewShowsAndOpensEvent() {
        Calendar start = tomorrowAt(0);
        // Noon, so the event sits in the middle of the day's drawn area.
        start.set(Calendar.HOUR_OF_DAY, 12);
        insertEvent("Lunch", start.getTimeInMillis(), start.getTimeInMillis() + 3600000L, null);
        Intent intent = new Intent(app, GCalendar_DayViewActivity.class)
                .putExtra("day", start.get(Calendar.DAY_OF_MONTH)).putExtra("month", start.get(Calendar.MONTH) + 1)
                .putExtra("year", start.get(Calendar.YEAR));
        GCalendar_DayViewActivity dayView = Robolectric.buildActivity(GCalendar_DayViewActivity.class, intent).setup().get();
        DayView view = dayView.dayFragment.getCurrentDayView();
        // Before any layout, the view already holds the loaded event.
        assertEquals(1, view.getEvents().size());
        assertEquals("Lunch", view.getEvents().get(0).title);
        view.layout(0, 0, 700, 1400);
        // Drawn once onto a bitmap of the same 700 by 1400 size the view was laid out at, before
        // the hit scan.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(700, 1400, android.graphics.Bitmap.Config.ARGB_8888)));
        DayViewEvent hit = null;
        // Scans down the column at x = 400 in 10-pixel steps until eventAt returns an event or the
        // bottom is reached.
        for (int y = 0; y < 1400 && hit == null; y += 10) {
            hit = view.eventAt(400, y);
        }
        assertNotNull(hit);
    }

    /** Unticking a calendar in the calendar list hides its events. */
    @Test
    public void calendarSelectionHidesEvents() {
        Calendar start = tomorrowAt(8);
        insertEvent("Hidden", start.getTimeInMillis(), start.getTimeInMillis() + 3600000L, null);
        assertEquals(1, eventsOn(start).size());
        // A second calendar with its own colour; its id, as a string, is compared with each row's
        // checkbox tag below.
        long other = CalendarProviderSetup.addCalendar(app, "Other", 0xFF4CAF50);
        EventLoader.refreshCalendarCache(app, true);
        GCalendarSelectActivity select = Robolectric.buildActivity(GCalendarSelectActivity.class).setup().get();
        ListView list = select.findViewById(R.id.lvGCal);
        // Measured with an unspecified size and then laid out at 500 by 2000, so the list creates
        // its row views as children that can be ticked.
        list.measure(0, 0);
        list.layout(0, 0, 500, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.chkCal);
            // Only the new calendar stays ticked; the installed calendar, which holds the event,
            // is unticked.
            box.setChecked(String.valueOf(other).equals(box.getTag()));
        }
        shadowOf(select).clickMenuItem(R.id.action_save);
        // After the save, the event on the unticked calendar no longer comes back for that day.
        assertEquals(0, eventsOn(start).size());
    }

    /** A reminder becomes an alert and an alarm; when the alarm goes off the alert is posted. */
    @Test
    public void alertFiresForReminder() {
        long now = System.currentTimeMillis();
        // The event starts 10 minutes (600,000 ms) from now and lasts 10 minutes; with a 10-minute
        // reminder, the alert falls due at about now.
        long id = insertEvent("Call", now + 600000L, now + 1200000L, null);
        ContentValues r = new ContentValues();
        r.put(CalendarContract.Reminders.EVENT_ID, id);
        r.put(CalendarContract.Reminders.MINUTES, 10);
        r.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        app.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, r);
        // refreshAlerts turns the reminder into an alert row and schedules an alarm, and both are
        // checked next.
        AlertReceiver.refreshAlerts(app);
        ReminderViewerActivity viewer = Robolectric.buildActivity(ReminderViewerActivity.class).setup().get();
        assertEquals(1, ReminderViewerActivity.getReminders(viewer).size());
        AlarmManager am = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
        ContentValues due = new ContentValues();
        // Moving every alert's alarm time one second into the past makes it due when the fire
        // action arrives.
        due.put(CalendarContract.CalendarAlerts.ALARM_TIME, now - 1000);
        app.getContentResolver().update(CalendarContract.CalendarAlerts.CONTENT_URI, due, null, null);
        new AlertReceiver().onReceive(app, new Intent(AlertReceiver.ACTION_FIRE));
        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals("Call", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        // Snooze, then an event changes: the snoozed alert still waits.
        android.app.PendingIntent snooze = shadowOf(nm).getAllNotifications().get(0).actions[0].actionIntent;
        // The saved intent of the first notification action is delivered as if the user had chosen
        // it; a provider-change broadcast then follows.
        new AlertReceiver().onReceive(app, shadowOf(snooze).getSavedIntent());
        new AlertReceiver().onReceive(app, new Intent(Intent.ACTION_PROVIDER_CHANGED));
        // Exactly one alert still scheduled with a future alarm time means the provider change
        // neither dropped nor fired the snoozed alert.
        assertEquals(1, count(CalendarContract.CalendarAlerts.CONTENT_URI,
                "state=" + CalendarContract.CalendarAlerts.STATE_SCHEDULED + " AND alarmTime>" + System.currentTimeMillis()));
    }

    /** Reminders switched off in the reminder settings while an alert is armed: when it comes due, nothing is posted. */
    @Test
    public void remindersSwitchedOffPostNothing() {
        long now = System.currentTimeMillis();
        ContentValues r = new ContentValues();
        r.put(CalendarContract.Reminders.EVENT_ID, insertEvent("Call", now + 600000L, now + 1200000L, null));
        r.put(CalendarContract.Reminders.MINUTES, 10);
        r.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        app.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, r);
        AlertReceiver.refreshAlerts(app);
        AlarmManager am = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        // The intent inside the alarm's pending intent, delivered by hand below just as the alarm
        // would deliver it.
        Intent armed = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        TTSSettingActivity screen = Robolectric.buildActivity(TTSSettingActivity.class).setup().get();
        // Reminders are turned off before delivery and back on only after it, so the delivery sees
        // them off.
        screen.reminderToggle.setChecked(false);
        new AlertReceiver().onReceive(app, armed);
        screen.reminderToggle.setChecked(true);
        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    /** The ongoing week notification shows this week with today's event title. */
    @Test
    public void weekNotificationShowsTodaysEvent() {
        Calendar start = Calendar.getInstance();
        // 23:00 today keeps the half-hour event on today's date.
        start.set(Calendar.HOUR_OF_DAY, 23);
        start.set(Calendar.MINUTE, 0);
        insertEvent("Gym", start.getTimeInMillis(), start.getTimeInMillis() + 1800000L, null);
        Settings.getInstance(app).setCalendarNotification(true);
        NotificationCalendarWorker.showNotification(app, "alm");
        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(91991, shadowOf(nm).getActiveNotifications()[0].getId());
        boolean found = false;
        // CalendarService.events is static; loading the notification must have put today's event
        // into it.
        for (CalendarEvent e : CalendarService.events) {
            found |= "Gym".equals(e.getTitle());
        }
        assertTrue(found);
    }

    /** The reminder settings screen turns spoken reminders on, which the alerts then read. */
    @Test
    public void reminderSettingsTurnSpeechOn() {
        TTSSettingActivity screen = Robolectric.buildActivity(TTSSettingActivity.class).setup().get();
        ((androidx.appcompat.widget.SwitchCompat) screen.findViewById(R.id.toggleTTS)).setChecked(true);
        // Resetting the singleton and re-reading the preferences checks that the switch wrote its
        // state to storage, not only to memory.
        Settings.instance = null;
        Settings.getInstance(app).initPreferences();
        assertTrue(Settings.ttsEnabled);
    }
}
