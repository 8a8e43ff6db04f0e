/*
 * Robolectric tests for diary entries, covering the add screen, DiaryDatabase and the list
 * fragments. Entries are either written through AddDiaryActivity or inserted straight into
 * DiaryDatabase, with source holding the date-time text. Each list is shown by hosting a
 * DiaryListFragment in a bare activity through listView, and then its adapter is counted or read.
 * In these tests month arguments are one-based, and mode 0 lists one day while mode 2 lists one
 * month. fromMainMenu is also used by NotesLockTest to reach screens from the main menu.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesDiaryTest {

    @Before
    public void setUp() {
        // Runs before every test, including those that build AddDiaryActivity directly without
        // going through the main screen.
        CalendarService.initialize(RuntimeEnvironment.getApplication());
    }

    /** The screen a main-menu item opens, as the user reaches it from the main screen. */
    static Intent fromMainMenu(int itemId) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        CalendarProviderSetup.install(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(itemId);
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && next.getComponent() != null && next.getComponent().getClassName().endsWith("CalendarService")) {
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    /** Writes an entry with a place picked in the map, then finds it in the day and month lists. */
    @Test
    public void savedEntryIsListedForItsDayAndMonth() {
        Intent open = fromMainMenu(R.id.action_add_diary);
        assertEquals(AddDiaryActivity.class.getName(), open.getComponent().getClassName());
        AddDiaryActivity add = Robolectric.buildActivity(AddDiaryActivity.class, open).setup().get();
        // 23:30 on 31 May 2024; the checks for 31 versus 30 May and for May versus June then pin
        // the entry to its own day and month.
        add.calendar.set(2024, Calendar.MAY, 31, 23, 30);
        add.contentEdit.setText("Walked by the river");
        // Tapping the place starts MapActivity for a result; the test answers with the "name"
        // extra the way the map would, and that name is stored in iconUrl.
        add.locationView.performClick();
        ShadowActivity.IntentForResult map = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(MapActivity.class.getName(), map.intent.getComponent().getClassName());
        shadowOf(add).receiveResult(map.intent, Activity.RESULT_OK, new Intent().putExtra("name", "Riverside"));
        add.findViewById(R.id.action_save).performClick(); // on the action bar, not in the overflow
        assertTrue(add.isFinishing());

        List<DataRecord> all = new DiaryDatabase(add).getAllDiaries();
        assertEquals(1, all.size());
        assertEquals("Riverside", all.get(0).iconUrl);

        // Mode 0 with day 31, month 5 is that single day; mode 2 with day 1 covers the whole
        // month, and month 6 holds nothing.
        assertEquals(1, listed(0, 31, 5, 2024));
        assertEquals(1, listed(2, 1, 5, 2024));
        assertEquals(0, listed(0, 30, 5, 2024));
        assertEquals(0, listed(2, 1, 6, 2024));
    }

    /** The diary route shows the month's entries under the editor, on MainEventLayout's Diary tab. */
    @Test
    public void diaryRouteListsTheMonthsEntries() {
        DiaryDatabase db = new DiaryDatabase(RuntimeEnvironment.getApplication());
        // One entry in May and one in June; only the May entry should appear on the Diary tab.
        for (String when : new String[]{"2024-05-06 08:00:00", "2024-06-01 09:00:00"}) {
            DataRecord r = new DataRecord(0);
            r.description = "Entry of " + when;
            r.source = when;
            db.insertDiary(r);
        }
        ActivityController<AddDiaryActivity> route = Robolectric.buildActivity(AddDiaryActivity.class, fromMainMenu(R.id.action_add_diary));
        // The date is set on route.get() before setup(), so it is already in place when the
        // activity runs its create and resume steps.
        route.get().calendar.set(2024, Calendar.MAY, 31, 23, 30);
        AddDiaryActivity add = route.setup().get();
        MainEventLayout board = add.findViewById(R.id.mainEventLayout);
        ((ViewGroup) board.tabStrip.getChildAt(0)).getChildAt(1).performClick();
        // Lets the page switch and the fragment it adds finish before the pager and fragments are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, board.viewPager.getCurrentItem());
        DiaryListFragment list = null;
        // If several DiaryListFragments are attached, the last one found is used.
        for (Fragment f : add.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiaryListFragment) {
                list = (DiaryListFragment) f;
            }
        }
        assertEquals(1, list.listView.getAdapter().getCount());
        assertEquals("Entry of 2024-05-06 08:00:00", ((DataRecord) list.listView.getAdapter().getItem(0)).description);
    }

    /** A blank entry is not saved and the screen stays open. */
    @Test
    public void blankEntryIsNotSaved() {
        AddDiaryActivity add = Robolectric.buildActivity(AddDiaryActivity.class).setup().get();
        // Spaces alone count as blank.
        add.contentEdit.setText("   ");
        shadowOf(add).clickMenuItem(R.id.action_save);
        assertTrue(!add.isFinishing());
        assertEquals(0, new DiaryDatabase(add).getDiaryCount());
    }

    /** Day, week and month lists show the newest entry first. */
    @Test
    public void listsShowNewestFirst() {
        // Two entries on 6 May and one on 7 May, inserted oldest first, so newest-first order has
        // to come from the list.
        DiaryDatabase db = new DiaryDatabase(RuntimeEnvironment.getApplication());
        for (String when : new String[]{"2024-05-06 08:00:00", "2024-05-06 20:00:00", "2024-05-07 09:00:00"}) {
            DataRecord r = new DataRecord(0);
            r.description = when;
            r.source = when;
            db.insertDiary(r);
        }
        // For 6 May, modes 1 and 2 both hold all three entries and start with the 7 May entry.
        for (int mode : new int[]{1, 2}) {
            ListView list = listView(mode, 6, 5, 2024);
            assertEquals(3, list.getAdapter().getCount());
            assertEquals("2024-05-07 09:00:00", ((DataRecord) list.getAdapter().getItem(0)).source);
        }
        // Mode 0 keeps only 6 May, so its newest entry is 20:00 that day.
        assertEquals("2024-05-06 20:00:00", ((DataRecord) listView(0, 6, 5, 2024).getAdapter().getItem(0)).source);
        assertEquals("2024-05-07 09:00:00", ((DataRecord) listView(4, 6, 5, 2024).getAdapter().getItem(0)).source);
    }

    /** An entry whose date text is in another form, as from a restored backup, is listed with that text. */
    @Test
    public void entryWithOtherDateTextIsListed() {
        DiaryDatabase db = new DiaryDatabase(RuntimeEnvironment.getApplication());
        for (String when : new String[]{"2024/05/06 08:00", "06.05.2024"}) {
            DataRecord r = new DataRecord(0);
            r.description = when;
            r.source = when;
            db.insertDiary(r);
        }
        // Mode 4 lists both odd texts; the dotted one is at position 0 and the slashed one at
        // position 1.
        ListView list = listView(4, 6, 5, 2024);
        // getView with a null convertView builds a fresh row whose tag is its ViewHolder;
        // "2024/05/06 08:00" is split at the space into date and time.
        DiaryListFragment.ViewHolder row = (DiaryListFragment.ViewHolder) list.getAdapter().getView(1, null, list).getTag();
        assertEquals("2024/05/06", row.dateText.getText().toString());
        assertEquals("08:00", row.timeText.getText().toString());
        row = (DiaryListFragment.ViewHolder) list.getAdapter().getView(0, null, list).getTag();
        assertEquals("06.05.2024", row.dateText.getText().toString());
        // A text with no time part leaves the time label empty.
        assertEquals("", row.timeText.getText().toString());
    }

    /** Today's card shows today's day of the month. */
    @Test
    public void todayCardShowsToday() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TodayDiaryFragment f = new TodayDiaryFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), f.dayText.getText().toString());
    }

    /**
     * Number of rows the list built by listView holds.
     */
    private int listed(int mode, int day, int month, int year) {
        return listView(mode, day, month, year).getAdapter().getCount();
    }

    /**
     * Each call builds a new host and fragment; commitNow makes the fragment's listView exist
     * before it is returned.
     */
    private ListView listView(int mode, int day, int month, int year) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DiaryListFragment f = DiaryListFragment.newInstance(mode, 0, day, month, year);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f.listView;
    }
}
