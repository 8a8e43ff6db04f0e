/*
 * Builds a checkable list of every cached calendar, each labelled "display name (account name)"
 * and ticked when its syncEvents is 1. A tap writes the new state to the CalendarAccount object,
 * stores it through EventLoader and asks for a sync, so the list and the stored setting change
 * together.
 */
package info.selmevia.calendar;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/** Lists the calendars of every account; a tick turns syncing of a calendar's events on or off. */
public class SelectSyncedCalendarsMultiAccountActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Refreshes the cache before the list is built, so allCalendars holds the current
        // calendars.
        EventLoader.refreshCalendarCache(this, true);
        // Copies the calendars into a list so that one index picks the same calendar for its
        // label, its tick and its tap.
        final List<CalendarAccount> calendars = new ArrayList<CalendarAccount>(EventLoader.allCalendars.values());
        List<String> labels = new ArrayList<String>();
        for (CalendarAccount calendar : calendars) {
            labels.add(calendar.displayName + " (" + calendar.accountName + ")");
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < calendars.size(); i++) {
            list.setItemChecked(i, calendars.get(i).syncEvents == 1);
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            // In multiple-choice mode the ListView flips the row's check state before calling this
            // listener, so isItemChecked already gives the new state.
            boolean synced = list.isItemChecked(position);
            CalendarAccount calendar = calendars.get(position);
            calendar.syncEvents = synced ? 1 : 0;
            EventLoader.setCalendarSyncEvents(this, calendar.id, synced);
            EventLoader.requestCalendarSync(this);
        });
        setContentView(list);
    }
}
