/*
 * Fragment that edits an event's reminders as a column of ReminderRow views, capped at
 * maxReminders. onCreate reads from the arguments whether a default reminder row is wanted.
 * onCreateView wires the add button, creates the initial rows and, in EDIT mode with a selected
 * event, disables the add button while an EventLoader queries that event's reminders. setReminders
 * rebuilds the rows from TimeMark values and re-enables the button. Rows stay in reminderRows
 * after deletion and are skipped by countActiveReminders when their isRemoved flag is set. User
 * changes set hasChanges and, once the view is ready, notify the add or view activity.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Random;

public class ReminderFragment extends Fragment {
    /**
     * Reset to 0 in onCreate when the arguments say no default reminder.
     */
    public int initialReminderCount = 1; // change to default reminder based on mode
    /**
     * This initializer runs before the fragment is attached, so the usable activity is assigned in
     * onCreateView.
     */
    public Context context = getActivity();
    public int defaultReminderLimit = 3;
    public LinearLayout reminderContainer;
    public View rootView;
    public ArrayList<ReminderRow> reminderRows = new ArrayList<>();
    public EventLoader reminderHelper = null;
    public AddGCalendarEventActivity.EventMode mode = AddGCalendarEventActivity.EventMode.ADD;
    public MaterialButton addReminderButton;
    /**
     * A value from 0 to 999998, given to EventLoader both as its queryId and as the id argument of
     * the reminder query.
     */
    public int randomId = new Random().nextInt(999999);
    public boolean isEditable = true;
    public ArrayList<TimeMark> savedReminders = new ArrayList<>();
    public String reminderDetail = "";
    /**
     * Reads 3 only because defaultReminderLimit is declared above it; EDIT mode replaces it with
     * the event's transparency value.
     */
    public int maxReminders = defaultReminderLimit;
    public boolean hasChanges = false;
    public boolean hasDefaultReminder = false;
    /**
     * Set by a background thread about 800 ms after setReminders; until then, row update callbacks
     * are ignored.
     */
    public boolean readyForChanges = false;
    /**
     * Gates notifyParent, so rows built during view creation do not mark the parent for saving.
     */
    public boolean isViewReady = false;
    public boolean paddingEnabled = false;

    public AddGCalendarEventActivity parentActivity;
    public ViewGCalendarEventActivity viewActivity;

    public ReminderFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ReminderFragment.
     */
    public static ReminderFragment newInstance(boolean hasDefaultReminder) {
        ReminderFragment fragment = new ReminderFragment();
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate.
        args.putBoolean("defaultreminder", hasDefaultReminder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isViewReady = false;

        // A fragment built without arguments keeps initialReminderCount at 1, so it still gets one
        // default row.
        if (getArguments() != null) {
            hasDefaultReminder = getArguments().getBoolean("defaultreminder");
            if (!hasDefaultReminder) {
                initialReminderCount = 0;
            }
        }
    }

    private void initReminderViews() {
        setupAddButton();
        // Also sets reminderContainer, which setReminders and trimReminders rely on later.
        createReminderRows();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        context = getActivity();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_add_event_reminder, container, false);

        // Must run before loadEditState, which disables the add button created here.
        initReminderViews();

        loadEditState();

        // update left/right padding if necessary
        updatePadding();

        // Set last, so nothing done during setup reaches the parent.
        isViewReady = true;
        return rootView;
    }

    private void setupAddButton() {

        addReminderButton = (MaterialButton) rootView.findViewById(R.id.btnAddReminder);

        addReminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs before the limit check, so a tap marks the parent and sets hasChanges even
                // when no row is added.
                notifyParent();

                int reminderCount = countActiveReminders();
                // Example: with maxReminders 3 and two active rows, a third row is added;
                // updateAddButton then hides the button because 3 >= 3.
                if (reminderCount < maxReminders) {
                    reminderContainer = (LinearLayout) rootView.findViewById(R.id.reminderHolderLayout);
                    ReminderRow r = new ReminderRow(context);
                    attachDeleteListener(r);
                    attachUpdateListener(r);
                    reminderContainer.addView(r);
                    reminderRows.add(r);
                }

                updateAddButton();

                hasChanges = true;
            }
        });

    }

    /**
     * The button is hidden at or above the limit and shown again once a deletion drops the active
     * count below it.
     */
    private void updateAddButton() {
        int reminderCount = countActiveReminders();

        if (reminderCount >= maxReminders) {
            addReminderButton.setVisibility(View.GONE);
        }
        else {
            addReminderButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One EventLoader is reused, and its listener and query id are set before every query. The
     * event's rowId is passed as the query's event id.
     */
    private void loadReminderHelper(long eventId) {
        if (reminderHelper == null) {
            reminderHelper = new EventLoader();
        }
        reminderHelper.listener = this;
        reminderHelper.queryId = randomId;
        reminderHelper.attachContext(context);
        reminderHelper.queryReminders(context, randomId, eventId);
    }

    public final void attachDeleteListener(ReminderRow r) {
        r.setOnDeleteListener(new ReminderRow.ReminderRowDeleteListener() {
            @Override
            public void onDelete() {
                // Unlike the update listener, deletions are not gated by readyForChanges.
                notifyParent();
                hasChanges = true;

                updateAddButton();
            }
        });
    }

    public final void attachUpdateListener(ReminderRow r) {
        r.setOnUpdateListener(new ReminderRow.ReminderRowUpdateListener() {
            @Override
            public void onUpdate() {
                // Updates that arrive before the settle delay ends are dropped and do not count as
                // user edits.
                if (readyForChanges) {
                    notifyParent();
                    hasChanges = true;
                }
            }
        });
    }


    /**
     * Only sets the flag; it takes effect when updatePadding runs in onCreateView, so it must be
     * called before the view is created.
     */
    public void enablePadding() {
        this.paddingEnabled = true;
    }

    public int countActiveReminders() {
        int count = 0;
        for (int i = 0; i != reminderRows.size(); i++) {
            if (!reminderRows.get(i).isRemoved) {
                count++;
            }
        }

        return count;
    }

    public void loadEditState() {
        // reminders
        CalendarEvent event = MainActivity.selectedEvent;

        // don't query for reminders per db load event in Add Mode
        if (mode == AddGCalendarEventActivity.EventMode.EDIT && event != null) {

            // The default rows already exist at this point because createReminderRows ran with the
            // default limit; setReminders later replaces them.
            isEditable = EventLoader.isKnownCalendar(event.eventId);

            reminderDetail = event.recurrenceRule;

            // With a transparency of 0, createReminderRows adds nothing on later builds and the
            // add button hides at its next update.
            maxReminders = event.transparency;

            // Stays disabled until setReminders enables it after the query returns.
            addReminderButton.setEnabled(false);

            loadReminderHelper(event.rowId);
        }
    }

    public void setReminders(ArrayList<TimeMark> timeMarksReminder) {
        // Container, row list and saved values are all cleared, so each call replaces rather than
        // appends.
        reminderContainer.removeAllViews();
        reminderRows.clear();

        savedReminders.clear();

        for (int i = 0; i != timeMarksReminder.size(); i++) {
            TimeMark timeMark = timeMarksReminder.get(i);
            ReminderRow r = new ReminderRow(context);
            attachDeleteListener(r);
            attachUpdateListener(r);
            savedReminders.add(timeMark);
            r.minutes = timeMark.firstIndex;
            // lastIndex picks the row's method: 2 gives method 1, while 0, 1, 3 and 4 give 0. Any
            // other value keeps whatever method the new row was built with.
            switch (timeMark.lastIndex)
            {
                case 0:
                    r.method = 0;
                    break;
                case 1:
                    r.method = 0;
                    break;
                case 2:
                    r.method = 1;
                    break;
                case 3:
                    r.method = 0; // remapped
                    break;
                case 4:
                    r.method = 0; // remapped
                    break;
                default:
                    break;
            }

            // Called after minutes and method are set, so the row displays the loaded values.
            r.updateViews();
            reminderContainer.addView(r);
            reminderRows.add(r);
        }

        addReminderButton.setEnabled(true);

        // accept change notifications only after the rows have settled
        try {
            // A separate thread waits 800 ms and then sets readyForChanges. Even when interrupted
            // it still sets the flag.
            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    readyForChanges = true;
                }
            };
            t.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void createReminderRows() {
        reminderContainer = (LinearLayout) rootView.findViewById(R.id.reminderHolderLayout);

        // With a limit of 0 no default rows are created.
        if (maxReminders > 0) {
            for (int i = 0; i != initialReminderCount; i++) {
                ReminderRow r = new ReminderRow(context);
                r.minutes = 15; // default to 15 minutes
                r.updateViews();
                attachDeleteListener(r);
                attachUpdateListener(r);
                reminderContainer.addView(r);
                reminderRows.add(r);
            }
        }
    }

    /**
     * Keeps the first maxReminders active rows in their original order and drops removed rows and
     * any extra ones from both the list and the container. Example: with five rows, the second one
     * removed and a limit of 3, rows one, three and four remain.
     */
    public void trimReminders() {
        int count = countActiveReminders();
        if (count > maxReminders) {
            reminderContainer.removeAllViews();
            ArrayList<ReminderRow> reminderRowsTemp = new ArrayList<>();
            for(int i = 0; i != reminderRows.size(); i++) {
                ReminderRow row = reminderRows.get(i);
                if (!row.isRemoved) {
                    reminderRowsTemp.add(row);
                    reminderContainer.addView(row);
                }
                // Checked after each row, so the loop stops as soon as the limit is reached.
                if (reminderRowsTemp.size() >= maxReminders) {
                    break;
                }
            }
            reminderRows = reminderRowsTemp;
            updateAddButton();
        }
    }

    public void updatePadding() {
        if (context != null && rootView != null) {
            if (paddingEnabled) {
                // 20 dp is converted to pixels for the left and right padding; top and bottom are
                // kept.
                int pixels = (int) CalendarUtils.dpToPx(context, 20.0F);
                LinearLayout view = rootView.findViewById(R.id.reminderBoxLayout);
                if (view != null) {
                    view.setPadding(pixels, view.getPaddingTop(),
                            pixels, view.getPaddingBottom());
                }
            }
        }
    }

    public void setParentActivity(AddGCalendarEventActivity activity) {
        this.parentActivity = activity;
    }

    public void setViewActivity(ViewGCalendarEventActivity activity) {
        this.viewActivity = activity;
    }


    /**
     * May notify both activities if both are set; any exception is printed and swallowed.
     */
    public void notifyParent() {
        try {
            if (isViewReady) {
                if (parentActivity != null) {
                    parentActivity.bAskSave = true;
                }

                if (viewActivity != null) {
                    viewActivity.onReminderChanged();
                }

                Log.d("calendar", "notifyParent (reminder)");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
