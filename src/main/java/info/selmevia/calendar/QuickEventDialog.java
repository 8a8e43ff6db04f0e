/*
 * Copies an existing calendar event to a day and calendar the user picks, and inserts the copy
 * through the calendar content provider. onCreate resets the static start and end calendars and
 * reads the id, day, month and year arguments. onCreateDialog then loads the source event, starts
 * an asynchronous reminder query, binds the views, fills the title and dates from the event, and
 * records the source day numbers as the baseline for the date shift. The nested date picker writes
 * into the same static start calendar and static label views, so both fragments share that state.
 * On OK the input is validated, the shifted event is inserted, its reminders are copied and the
 * host activity is notified.
 */
package info.selmevia.calendar;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class QuickEventDialog extends DialogFragment {

    public View rootView;
    public LinearLayout ownerPreviewLayout;
    public AccountAdapter adapter;
    public ArrayList<CalendarAccount> calendars;
    public Spinner calendarSpinner;
    /**
     * Row id of the source event. It is -1 only when the argument is -1; without arguments it
     * keeps the field default 0.
     */
    public long eventId;
    /**
     * Day, month and year default to -1 until readArguments runs. The month uses the same form as
     * Calendar.MONTH, because loadOrCreateEvent writes it back that way.
     */
    public int day = -1;
    public int month = -1;
    public int year = -1;
    /**
     * Source event returned by loadOrCreateEvent, which also stores it in
     * MainActivity.selectedEvent. It may be null, and every method that reads it checks for that
     * first.
     */
    public CalendarEvent event;

    public Context context = null;

    public long pendingId = 0;
    /**
     * Random tag in the range 0 to 998,998 that loadReminders gives the loader as its queryId, so
     * the result is tied to this dialog's request.
     */
    public int requestId = new Random().nextInt(999999);
    /**
     * Replaced by the loader callback. Until that result arrives the list stays empty, and
     * saveReminders copies whatever it holds at save time.
     */
    public ArrayList<TimeMark> reminders = new ArrayList<TimeMark>();

    /**
     * These three fields are set by the spinner selection listener. selectedCalendarIndex holds
     * the calendar id cast to int, not a spinner position.
     */
    public int selectedColor;
    public String selectedAccountName;
    public int selectedCalendarIndex;

    public EventLoader eventLoader;

    /**
     * Gives DatePickerFragment the current start calendar. Callers must not keep the reference,
     * because populateFields and insertEvent can replace the object.
     */
    public static Calendar getStartCalendar() {
        return startCalendar;
    }

    /**
     * Shared by this dialog and DatePickerFragment. onCreate replaces both with fresh instances
     * each time a dialog is created, so a new dialog never starts with an earlier dialog's dates.
     */
    public static Calendar startCalendar = Calendar.getInstance();
    public static Calendar endCalendar = Calendar.getInstance();
    /**
     * Day number of the source event's start, used as the baseline for the shift. A value of 0
     * means no baseline was computed, and the shift label and the same-day check are then skipped.
     */
    public static int startDayOffset = 0;
    /**
     * Day number of the source event's end. It is 0 when the event has no end stamp, and
     * insertEvent then gives an all-day copy a length of one day.
     */
    public static int endDayOffset = 0;

    /**
     * The keys match those written by newInstance. With a null bundle every field keeps its
     * default.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            eventId = args.getLong("id", -1);
            day = args.getInt("d", -1);
            month = args.getInt("m", -1);
            year = args.getInt("y", -1);
        }
    }

    private void reserved() {
    }

    public Toolbar toolbar;

    /**
     * Looks up the calendar at the spinner's position in the adapter's list. An empty list, or no
     * selection (position -1), throws inside the try and yields null, and insertEvent then falls
     * back to the source calendar.
     */
    private CalendarAccount getSelectedCalendar() {
        CalendarAccount selectedCalendar = null;
        try {
            if (calendarSpinner != null) {
                int selectedPosition = calendarSpinner.getSelectedItemPosition();
                if (adapter != null) selectedCalendar = adapter.getCalendars().get(selectedPosition);
                if (selectedCalendar != null) {
                    return selectedCalendar;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Static so that the static refreshDateLabels can update them from
     * DatePickerFragment.onDateSet without a dialog instance. bindViews overwrites them for each
     * new dialog.
     */
    public static TextView eventNameView;
    public static TextView fromDateView;
    public static TextView fromTimeView;
    public static TextView helpView;
    public static TextView dateChangeView;

    /**
     * refreshDateLabels must come after bindViews, because it does nothing while fromDateView is
     * null. setupCalendarSpinner reads the event, so the event must already be loaded. At this
     * point the labels still show the current time; populateFields refreshes them later.
     */
    private void setupViews() {
        setupToolbar();
        bindViews();
        setupCalendarSpinner();
        showToolbar();
        refreshDateLabels(getActivity());
    }

    private void dismissDialog() {
        dismiss();
    }

    /**
     * Queries the provider when no event is cached or an explicit id was given; otherwise it
     * reuses the cached event. If nothing is found on the requested day, it moves one day forward
     * through Calendar, which rolls over the month and year (31 December becomes 1 January),
     * overwrites the day, month and year fields and queries again. A null result is stored too.
     */
    private CalendarEvent loadOrCreateEvent() {
        if (MainActivity.selectedEvent == null || (eventId != -1)) {
            // The same day number is passed as both bounds, so each query covers a single day.
            int jDat = CalendarUtils.toDayNumber(day, month, year);
            CalendarEvent loadedEvent = EventLoader.queryEventByIdInDays(context.getContentResolver(), context, eventId, jDat, jDat);
            if (loadedEvent == null) {
                Calendar dayDate = CalendarUtils.toCalendar(day, month, year);
                dayDate.add(Calendar.DATE, 1);
                day = dayDate.get(Calendar.DAY_OF_MONTH);
                month = dayDate.get(Calendar.MONTH);
                year = dayDate.get(Calendar.YEAR);
                jDat = CalendarUtils.toDayNumber(day, month, year);
                loadedEvent = EventLoader.queryEventByIdInDays(context.getContentResolver(), context, eventId, jDat, jDat);
            }
            MainActivity.selectedEvent = loadedEvent;
        }
        return MainActivity.selectedEvent;
    }

    /**
     * Packs the arguments under the keys that readArguments reads back in onCreate. The month is
     * expected in Calendar.MONTH form.
     */
    public static QuickEventDialog newInstance(long id, int day, int month, int year) {
        QuickEventDialog quickEventDialog = new QuickEventDialog();
        Bundle args = new Bundle();
        args.putLong("id", id);
        args.putInt("d", day);
        args.putInt("m", month);
        args.putInt("y", year);
        quickEventDialog.setArguments(args);
        return quickEventDialog;
    }

    public final void bindViews() {
        // Bind text fields
        eventNameView = (EditText) rootView.findViewById(R.id.txtEventName);
        fromDateView = (TextView) rootView.findViewById(R.id.tvFromDate);
        fromTimeView = (TextView) rootView.findViewById(R.id.tvFromTime);
        helpView = (TextView) rootView.findViewById(R.id.tvHelp);
        dateChangeView = (TextView) rootView.findViewById(R.id.tvDateChange);

        // Date picker setup
        fromDateView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePicker(v);
                    }
                }
        );
    }

    /**
     * Only starts the reminder query. The results arrive later through the callback set in
     * loadReminders.
     */
    public final void loadEventDetails() {
        if (event != null) {
            loadReminders(event.rowId);
        }
    }

    /**
     * Must run after populateFields, so the calendars hold the source dates that become the
     * baseline. For example, if the source starts on day number 100, startDayOffset is 100;
     * picking a date two days later gives currentStartDay 102 and a shift of +2.
     */
    public final void computeDayOffsets() {
        if (event != null) {
            startDayOffset = CalendarUtils.toDayNumber(startCalendar.get(Calendar.DAY_OF_MONTH), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.YEAR));
            if (event.dtStampMillis != 0) {
                endDayOffset = CalendarUtils.toDayNumber(endCalendar.get(Calendar.DAY_OF_MONTH), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.YEAR));
            } else {
                endDayOffset = 0;
            }
        }
    }

    public void showDatePicker(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getActivity().getSupportFragmentManager(), "CDate");
    }

    /**
     * Shows the start date with its short weekday and fills the time view through DateTextBinder,
     * then shows how many days the start moved from the baseline. A shift of 2 shows "+2d" and a
     * shift of -1 shows "-1d". Chinese and Japanese use the localized day unit instead of "d". A
     * shift of 0 shows the same-day text in red.
     */
    public static void refreshDateLabels(final Context context) {
        if (fromDateView != null) {
            fromDateView.setText(CalendarService.dateFormat.format(startCalendar.getTime()) + " " + CalendarService.weekdayShortFormat.format(startCalendar.getTime()));
            fromTimeView.setVisibility(View.GONE);
            DateTextBinder.bindDate(startCalendar, CalendarService.timeFormat, fromTimeView);

            // Without a baseline (0) there is nothing to compare against, so the shift label is
            // cleared.
            if (startDayOffset != 0) {
                int currentStartDay = CalendarUtils.toDayNumber(startCalendar.get(Calendar.DAY_OF_MONTH), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.YEAR));
                int diff = currentStartDay - startDayOffset;
                if (diff == 0) {
                    dateChangeView.setText(context.getString(R.string.same_day));
                    dateChangeView.setTextColor(Color.RED);
                } else if (diff > 0) {
                    if (Settings.isChinese || Settings.isJapanese) {
                        dateChangeView.setText("+" + diff + context.getString(R.string.day_unit_short));
                    } else {
                        dateChangeView.setText("+" + diff + "d");
                    }
                    dateChangeView.setTextColor(Color.BLACK);
                } else {
                    if (Settings.isChinese || Settings.isJapanese) {
                        // A negative shift already carries its minus sign, so no sign is added.
                        dateChangeView.setText("" + diff + context.getString(R.string.day_unit_short));
                    } else {
                        dateChangeView.setText("" + diff + "d");
                    }
                    dateChangeView.setTextColor(Color.BLACK);
                }
            } else {
                dateChangeView.setText("");
            }
        }
    }

    private void showToolbar() {
        if (context != null && toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false and shakes the offending view when the title is blank after trimming, or when
     * the start day still equals the baseline day, which refuses a copy on the source day. The
     * same-day check runs only when a baseline exists.
     */
    private boolean validateInput() {
        String txt = eventNameView.getText().toString();
        int currentStartDay = CalendarUtils.toDayNumber(startCalendar.get(Calendar.DAY_OF_MONTH), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.YEAR));
        int diff = currentStartDay - startDayOffset;
        if (txt.trim().equals("")) {
            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
            eventNameView.startAnimation(shake);
            return false;
        } else if (diff == 0 && startDayOffset != 0) {
            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
            fromDateView.startAnimation(shake);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Both show overloads swallow IllegalStateException, which FragmentManager throws when a
     * commit comes after the activity saved its state. The dialog is then simply not shown, and
     * the transaction overload returns 0 instead of a back-stack id.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {

        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        try {
            return super.show(transaction, tag);
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    /**
     * Works like getSelectedCalendar, but returns the calendar's id, or -1 when no calendar can be
     * read.
     */
    public final long getSelectedCalendarId() {
        long selectedCalendarId = -1;
        try {
            if (calendarSpinner != null) {
                int selectedPosition = calendarSpinner.getSelectedItemPosition();
                CalendarAccount selectedCalendar = null;
                if (adapter != null) selectedCalendar = adapter.getCalendars().get(selectedPosition);
                if (selectedCalendar != null) {
                    return selectedCalendar.id;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return selectedCalendarId;
    }

    /**
     * The context is taken from the activity. A null activity requests a dismiss, but the method
     * still continues. The statics are reset before the arguments are read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        if (getActivity() == null) {
            dismiss();
        }
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        readArguments();
    }

    /**
     * Inflates the menu and hides the close and color items. The change-calendar item opens the
     * spinner's list with performClick, because the spinner itself is disabled in
     * setupCalendarSpinner. The listener returns false for every item.
     */
    public final void setupToolbar() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.inflateMenu(R.menu.quick_add_event_menu);
        MenuItem changeOwnerMenuItem = toolbar.getMenu().findItem(R.id.action_change_calendar);
        MenuItem actionColor = toolbar.getMenu().findItem(R.id.action_color);
        toolbar.getMenu().findItem(R.id.action_close).setVisible(false);
        actionColor.setVisible(false);
        toolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.action_close: {
                                dismiss();
                                break;
                            }

                            case R.id.action_change_calendar: {
                                if (calendarSpinner != null) {
                                    calendarSpinner.performClick();
                                }
                                break;
                            }

                            case R.id.action_color: {
                                dismiss();
                                break;
                            }
                        }
                        return false;
                    }
                }
        );
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyMaterialDialog);

        // The layout is inflated without a parent, because the AlertDialog builder attaches it as
        // the dialog's content.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_dialog_copy_quick_event, null);
        dialogBuilder.setView(rootView);
        // Null listeners here, with the real ones attached to the buttons in onShow. A builder
        // listener would let AlertDialog dismiss on every click; attaching directly to the buttons
        // keeps the dialog open when validation fails.
        dialogBuilder.setPositiveButton(R.string.ok, null);
        dialogBuilder.setNegativeButton(R.string.cancel, null);

        // The order matters: load the event, start the reminder query, build the views, copy the
        // event's dates into the calendars, fix the baseline from those dates, then show the
        // labels.
        event = loadOrCreateEvent();
        loadEventDetails();
        setupViews();
        populateFields();
        computeDayOffsets();
        refreshDateLabels(getActivity());

        context.getString(R.string.ok);
        context.getString(R.string.cancel);
        context.getString(R.string.more);

        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface lisDialog) {
                        AlertDialog d = (AlertDialog) lisDialog;
                        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Static helpers that call back into the given fragment
                                        // instance.
                                        saveFromButton(QuickEventDialog.this);
                                    }
                                }
                        );
                        d.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dismissFromButton(QuickEventDialog.this);
                                    }
                                }
                        );
                    }
                }
        );
        return dialog;
    }

    public static void saveFromButton(QuickEventDialog fragment) {
        fragment.saveAndClose();
    }

    public static void dismissFromButton(QuickEventDialog fragment) {
        fragment.dismiss();
    }

    /**
     * Runs only when validation passes. Reminders are copied only for a real row id. The dialog is
     * dismissed even if insertEvent returned -1 (no permission or failed insert). The host must be
     * MainActivity, which is called directly with request code 3; any exception, including a
     * failed cast, is printed and swallowed.
     */
    private void saveAndClose() {
        try {
            if (validateInput() == true) {
                long newEventId = insertEvent();
                if (newEventId != -1) saveReminders(newEventId);

                dismiss();
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).onActivityResult(3, Activity.RESULT_OK, new Intent());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * lastModifiedMillis supplies the start instant and dtStampMillis the end. For an all-day
     * event the start is cut to a whole day by a round trip through its day number, and the length
     * in days is calendarName minus accountName parsed as integers. For example, "102" and "100"
     * give 2, so the end is the start day plus 2. Non-numeric text makes parseInt throw.
     */
    public final void populateFields() {
        if (event != null) {

            eventNameView.setText(event.getTitle());

            // Set only when a regular event ends before it starts
            boolean endBeforeStart = false;

            if (event.allDay == 1) { // Copy all-day event
                startCalendar.setTimeInMillis(event.lastModifiedMillis);
                endCalendar.setTimeInMillis(event.dtStampMillis);

                int start_day_num = CalendarUtils.toDayNumber(startCalendar.get(Calendar.DAY_OF_MONTH), startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.YEAR));

                startCalendar = CalendarUtils.fromDayNumber(start_day_num);


                int duration = Integer.parseInt(event.calendarName) - Integer.parseInt(event.accountName);
                int end_day_num = start_day_num + duration;

                endCalendar = CalendarUtils.fromDayNumber(end_day_num);
                Log.d("calendar", "Start_day:" + event.accountName);
                Log.d("calendar", "end_day:" + event.calendarName);
                Log.d("calendar", "Duration:" + event.duration);
            } else { // regular event
                startCalendar.setTimeInMillis(event.lastModifiedMillis);
                // A regular event whose end stamp is before its start is clamped to end at its
                // start, and the flag records this.
                if (event.dtStampMillis < event.lastModifiedMillis) {
                    endCalendar.setTimeInMillis(event.lastModifiedMillis);
                    endBeforeStart = true;
                } else {
                    endCalendar.setTimeInMillis(event.dtStampMillis);
                }
            }

            // Applies only when there is no end stamp. The end becomes the start plus the parsed
            // duration, so a one-hour duration adds 3,600,000 ms. A parse failure leaves the end
            // as set above.
            if (event.duration != null && !event.duration.equals("") && event.dtStampMillis == 0) {
                try {
                    EventDuration d = new EventDuration();
                    d.parse(event.duration);
                    long final_end_date = event.lastModifiedMillis + d.getMillis();
                    endCalendar.setTimeInMillis(final_end_date);
                    CalendarUtils.logCalendar(context, endCalendar, "Event End after Duration:");
                } catch (DurationParseException pf) {
                    pf.printStackTrace();
                }
            } else if (event.dtStampMillis == 0) {
                endCalendar.setTimeInMillis(event.lastModifiedMillis);
            } else if (event.dtStampMillis < event.lastModifiedMillis) {
                if (endBeforeStart) {
                    endCalendar.setTimeInMillis(event.lastModifiedMillis);
                }
            } else {
                if (endBeforeStart) {
                    if (event.accountName.equals(event.calendarName) && event.allDay == 1) {
                        endCalendar.setTimeInMillis(event.lastModifiedMillis);
                    } else {
                        endCalendar.setTimeInMillis(event.dtStampMillis);
                    }
                }
            }
            // Redraws the labels so they show the source event's date instead of the current time.
            refreshDateLabels(getActivity());
        }
    }


    /**
     * Fills the spinner with the values of EventLoader.visibleCalendars in the enumeration's
     * order. The adapter and this dialog share one list. The left padding is 30 dp converted to
     * pixels.
     */
    private void setupCalendarSpinner() {
        ownerPreviewLayout = (LinearLayout) rootView.findViewById(R.id.ownerAccountPreviewLayout);
        int leftPadding = (int) CalendarUtils.dpToPx(context, 30);
        ownerPreviewLayout.setPadding(leftPadding, ownerPreviewLayout.getPaddingTop(), ownerPreviewLayout.getPaddingRight(), ownerPreviewLayout.getPaddingBottom());
        calendars = new ArrayList<>();

        if (EventLoader.visibleCalendars != null) {
            for (Enumeration<String> e = EventLoader.visibleCalendars.keys(); e.hasMoreElements(); ) {
                String key = e.nextElement();
                CalendarAccount cal = EventLoader.visibleCalendars.get(key);
                calendars.add(cal);
            }
        }

        adapter = new AccountAdapter(context, calendars);

        calendarSpinner = (Spinner) rootView.findViewById(R.id.spinnerCalendarAccountEmail);
        calendarSpinner.setBackground(null);
        calendarSpinner.setAdapter(adapter);
        // Disabled so the closed spinner does not react to taps; the toolbar's change-calendar
        // item opens it instead.
        calendarSpinner.setEnabled(false);

        calendarSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Stores the chosen calendar's color, account name and id, and tints the
                        // preview area with the inverted color.
                        if (calendars != null && calendars.size() > 0) {
                            CalendarAccount selectedCalendar = calendars.get(i);

                            selectedColor = selectedCalendar.color;
                            selectedAccountName = selectedCalendar.accountName;
                            selectedCalendarIndex = (int) selectedCalendar.id;

                            int inveredtedColor = ColorUtil.getInvertedColor(selectedColor);
                            ownerPreviewLayout.setBackgroundColor(inveredtedColor);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) { }
                }
        );

        // Preselects the calendar whose id equals event.eventId, which insertEvent also treats as
        // the source calendar id; otherwise position 0 is selected. A null event throws inside the
        // loop, the exception is caught, and no selection is set.
        try {
            int selection = 0;
            if ((calendars != null) && (calendars.size() > 0)) {
                for (int i = 0; i != calendars.size(); i++) {
                    if (calendars.get(i).id == event.eventId) {
                        selection = i;
                        break;
                    }
                }
                calendarSpinner.setSelection(selection);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds ContentValues from the source event and the chosen dates, and inserts them. The
     * event's field names do not match the provider columns they fill, so keep the mapping below
     * as written. The title gets " [!/C]", " [!]" or " [C]" when the event is important, completed
     * or both. Returns the new row id, or -1.
     */
    public final long insertEvent() {
        if (event != null) {
            String sD = eventNameView.getText().toString();

            boolean isEventCompleted = event.isCompleted();
            boolean isEventImportant = event.isImportant();

            if (isEventImportant && isEventCompleted) {
                sD += " [!/C]";
            } else if (isEventImportant) {
                sD += " [!]";
            } else if (isEventCompleted) {
                sD += " [C]";
            }

            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();

            cv.put(CalendarContract.Events.EVENT_TIMEZONE, event.uid);
            cv.put(CalendarContract.Events.ALL_DAY, event.allDay);
            cv.put(CalendarContract.Events.TITLE, sD);
            cv.put(CalendarContract.Events.DESCRIPTION, event.rawContent);
            cv.put(CalendarContract.Events.EVENT_LOCATION, event.exDate);
            cv.put(CalendarContract.Events.EVENT_COLOR, event.displayColor);

            // The color key is written only when the index is neither -999 nor 0.
            if (event.defaultColorIndex != -999 && event.defaultColorIndex != 0) {
                CalendarUtils.refreshColorIndex();
                cv.put(CalendarContract.Events.EVENT_COLOR_KEY, event.defaultColorIndex);
            }

            CalendarAccount account = getSelectedCalendar();

            // A selected calendar overrides both the calendar id and the color put above, because
            // ContentValues keeps the last value put for each key.
            if (account != null) { //Copy to selected account
                cv.put(CalendarContract.Events.CALENDAR_ID, account.id);
                cv.put(CalendarContract.Events.EVENT_COLOR, account.color);
            } else {
                cv.put(CalendarContract.Events.CALENDAR_ID, event.eventId);
            }

            cv.put(CalendarContract.Events.EXDATE, event.rrule);

            // The organizer is copied only when the copy stays in the source calendar.
            if (account == null || account.id == event.eventId) {
                cv.put(CalendarContract.Events.ORGANIZER, event.matchCategory);
            }

            cv.put(CalendarContract.Events.ACCESS_LEVEL, event.status);
            cv.put(CalendarContract.Events.AVAILABILITY, event.tzOffset);
            cv.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, event.sequence);

            // Rebuilds both calendars at local midnight on their current dates, then takes the
            // length in days from the stored day offsets.
            if (event.allDay == 1) {
                int startMonth = startCalendar.get(Calendar.MONTH);
                int startDateDayOfMonth = startCalendar.get(Calendar.DAY_OF_MONTH);
                int startYear = startCalendar.get(Calendar.YEAR);
                startCalendar = Calendar.getInstance();
                startCalendar.set(Calendar.DATE, startDateDayOfMonth);
                startCalendar.set(Calendar.MONTH, startMonth);
                startCalendar.set(Calendar.YEAR, startYear);
                startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                startCalendar.set(Calendar.MINUTE, 0);
                startCalendar.set(Calendar.SECOND, 0);
                startCalendar.set(Calendar.MILLISECOND, 0);

                int endMonth = endCalendar.get(Calendar.MONTH);
                int endDateDayOfMonth = endCalendar.get(Calendar.DAY_OF_MONTH);
                int endYear = endCalendar.get(Calendar.YEAR);
                endCalendar = Calendar.getInstance();
                endCalendar.set(Calendar.DATE, endDateDayOfMonth);
                endCalendar.set(Calendar.MONTH, endMonth);
                endCalendar.set(Calendar.YEAR, endYear);
                endCalendar.set(Calendar.HOUR_OF_DAY, 0);
                endCalendar.set(Calendar.MINUTE, 0);
                endCalendar.set(Calendar.SECOND, 0);
                endCalendar.set(Calendar.MILLISECOND, 0);

                long start_time = startCalendar.getTimeInMillis();
                long end_time = endCalendar.getTimeInMillis();
                long duration = 0;

                if (endDayOffset == 0) {
                    duration = 1;
                } else {
                    duration = (endDayOffset - startDayOffset) + 1; // In days
                }

                // All-day length in whole days: one day when no end day was recorded, otherwise
                // endDayOffset minus startDayOffset plus one, since the end day is the last day the
                // event covers. For example, offsets 98 and 100 give 3 days, so end is start plus
                // 259,200,000 ms. The product is computed in long because duration is long.
                end_time = start_time + duration * 24 * 60 * 60 * 1000;

                // All-day events are stored at midnight UTC
                String timeZoneId = TimeZone.getDefault().getID();
                // Keeps the local year, month and day, zeroes the time and relabels the Time as
                // UTC. normalize then returns midnight UTC on that same calendar date, whatever
                // the device's offset.
                Time start = new Time(timeZoneId);
                Time end = new Time(timeZoneId);
                start.set(start_time);
                end.set(end_time);
                start.hour = 0;
                start.minute = 0;
                start.second = 0;
                start.timezone = "UTC";

                start_time = start.normalize(true);
                end.hour = 0;
                end.minute = 0;
                end.second = 0;
                end.timezone = "UTC";
                end_time = end.normalize(true);

                // Enforces a length of at least one day. If the end normalizes to the start, it
                // becomes start plus 86,400,000 ms.
                if (end_time < (start_time + 86400000)) {
                    end_time = start_time + 86400000;
                }

                cv.put(CalendarContract.Events.DTSTART, start_time);
                cv.put(CalendarContract.Events.DTEND, end_time);
                // DURATION is cleared because DTEND is given. The UTC timezone replaces the value
                // put at the start of the method.
                cv.put(CalendarContract.Events.DURATION, (String) null);
                cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getID());
            } else { // regular event
                // A regular event keeps its own timezones and is shifted by whole days of
                // 86,400,000 ms. end_day_num actually holds the day number of the current start.
                // Moving the start 3 days later adds 259,200,000 ms; the long literal keeps the
                // product in long.
                cv.put(CalendarContract.Events.EVENT_TIMEZONE, event.uid);
                cv.put(CalendarContract.Events.EVENT_END_TIMEZONE, event.syncId);
                int end_day_num = CalendarUtils.toDayNumber(startCalendar.get(Calendar.DAY_OF_MONTH), startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.YEAR));
                long start_time_offset = (end_day_num - startDayOffset) * 86400000L;

                // Three cases. With no duration but an end, both instants are shifted. With no
                // duration and no end, DTEND is 0. With a duration, DTEND is 0 and DURATION is
                // copied.
                if ((event.duration == null) || (event.duration.equals(""))) {
                    if (event.endMillis != 0) {

                        cv.put(CalendarContract.Events.DTSTART, event.startMillis + start_time_offset);
                        cv.put(CalendarContract.Events.DTEND, event.endMillis
                                + start_time_offset);
                    } else {

                        cv.put(CalendarContract.Events.DTSTART, event.startMillis
                                + start_time_offset);
                        cv.put(CalendarContract.Events.DTEND, 0);
                    }
                } else { // With duration

                    cv.put(CalendarContract.Events.DTSTART, event.startMillis + start_time_offset);
                    cv.put(CalendarContract.Events.DTEND, 0);
                    cv.put(CalendarContract.Events.DURATION, event.duration);
                }
            }

            // Without WRITE_CALENDAR nothing is inserted and -1 is returned, so saveAndClose skips
            // reminders but still dismisses.
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return -1;
            }

            // The provider returns a URI whose last path segment is the new row id. A null URI
            // shows a toast and falls through to -1.
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, cv);

            if (uri != null) {
                return Long.parseLong(uri.getLastPathSegment());
            } else {
                if (context != null) {
                    Toast.makeText(context, context.getString(R.string.cannot_copy_event), Toast.LENGTH_SHORT).show();
                }
            }
        }
        return -1;
    }

    /**
     * Only asks CalendarUtils to refresh alarms. Any exception is printed and swallowed.
     */
    private void saveReminderAlarm(Context context, long eventId, long dt, long dt2, long t10) {
        try {
            CalendarUtils.refreshAlarms();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies reminders only when event.transparency is positive and a baseline exists. Each
     * TimeMark is added with firstIndex as minutes and lastIndex as method. Method 1 counts as an
     * alarm, which re-reads the inserted event on the new start day to place it; 15 minutes gives
     * 900,000 ms before the start. If that query returns null, the reminder is still added but no
     * alarm refresh runs.
     */
    public final void saveReminders(long insertedRowId) {
        try {
            boolean hasAddAlarm = false;
            if (reminders != null) {
                if (context != null) {
                    if (event.transparency > 0) {
                        if (startDayOffset != 0) {
                            int end_day_num = CalendarUtils.toDayNumber(startCalendar.get(Calendar.DAY_OF_MONTH), startCalendar.get(Calendar.MONTH),
                                    startCalendar.get(Calendar.YEAR));

                            CalendarEvent rawEvent = EventLoader.queryEventByIdInDays(context.getContentResolver(), context, insertedRowId, end_day_num, end_day_num);
                            int k = 0;
                            while (k != reminders.size()) {
                                TimeMark tmp = reminders.get(k);
                                CalendarService.addReminder(context, insertedRowId, tmp.firstIndex, tmp.lastIndex);

                                if (tmp.lastIndex == 1) { // is alarm
                                    if (rawEvent != null) {
                                        if (context != null) {
                                            long startMillis = rawEvent.startMillis;
                                            long endMillis = rawEvent.endMillis;
                                            int minutes = tmp.firstIndex; //Minutes
                                            saveReminderAlarm(context, insertedRowId, startMillis, endMillis, startMillis - minutes * 60 * 1000L);
                                        }
                                    }
                                }

                                k++;
                                hasAddAlarm = true;
                            }
                        }
                    }
                }
            }

            if (hasAddAlarm == false) {
                int minutes = event.transparency; //Minutes
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reuses one loader per dialog. The callback, queryId and context are set before the query
     * starts, so the result has a receiver.
     */
    public final void loadReminders(long eventId) {
        if (eventLoader == null) {
            eventLoader = new EventLoader();
        }

        eventLoader.setResultCallback(new EventLoader.ResultCallback2() {
            @Override
            public void onResultReady(ArrayList<TimeMark> tmpReminders) {
                reminders = tmpReminders;
            }
        });

        eventLoader.queryId = requestId;
        eventLoader.attachContext(context);
        eventLoader.queryReminders(context, requestId, eventId);
    }

    /**
     * A static nested fragment with no reference to a dialog instance. It reads and writes
     * QuickEventDialog's static start calendar and calls the static label refresh.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        public EventDatePickerDialog datePickerDialog;

        /**
         * Asks the picker to redo its layout after a configuration change.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (datePickerDialog != null) {
                datePickerDialog.refreshLayout();
            }
        }

        /**
         * Opens on the date held in the shared start calendar.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int year = QuickEventDialog.getStartCalendar().get(Calendar.YEAR);
            int month = QuickEventDialog.getStartCalendar().get(Calendar.MONTH);
            int day = QuickEventDialog.getStartCalendar().get(Calendar.DAY_OF_MONTH);

            datePickerDialog = new EventDatePickerDialog(getActivity(), this, year, month, day);

            // Cancelling shows a fresh picker under the tag "Date" and dismisses this one, so
            // cancel does not close the date picker.
            datePickerDialog.cancelListener = new EventDatePickerDialog.OnDateCancelListener() {
                @Override
                public void onCancel() {
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getActivity().getSupportFragmentManager(), "Date");
                    dismiss();
                }
            };

            return datePickerDialog;
        }

        /**
         * Changes only the day, month and year, keeping the time of day. The label refresh then
         * updates the shift shown against the baseline.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            long originalTimeInMillis = QuickEventDialog.getStartCalendar().getTimeInMillis();
            QuickEventDialog.getStartCalendar().set(Calendar.DAY_OF_MONTH, day);
            QuickEventDialog.getStartCalendar().set(Calendar.MONTH, month);
            QuickEventDialog.getStartCalendar().set(Calendar.YEAR, year);
            QuickEventDialog.refreshDateLabels(getActivity());
        }
    }

    /**
     * Case-insensitive substring test: true when the name contains the calendar's account name or
     * its display name. For example, "Local calendar" matches the display name "local". An empty
     * or null name gives false, and so does a null account or display name, through the caught
     * exception.
     */
    public boolean matchesAccount(String name, CalendarAccount calendar) {
        try {
            if (calendar != null) {
                if (!TextUtils.isEmpty(name)) {
                    boolean containsName = name.toLowerCase().contains(calendar.accountName.toLowerCase());
                    boolean containsDisplayName = name.toLowerCase().contains(calendar.displayName.toLowerCase());
                    if (containsName || containsDisplayName) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * An inner class, so it can read the dialog's context, event and preview layout. It holds the
     * same list object as the dialog's calendars field.
     */
    public class AccountAdapter extends BaseAdapter {
        public Context context;
        public List<CalendarAccount> calendars;

        public AccountAdapter(Context context, List<CalendarAccount> calendars) {
            this.context = context;
            this.calendars = calendars;
        }

        /**
         * Returns the localized local-account label only when accountType is "LOCAL", and "" in
         * every other case.
         */
        public final String getAccountLabel(CalendarAccount calendar) {
            if (calendar != null) {
                if (QuickEventDialog.this.context != null) {
                    try {
                        String accountType;
                        accountType = calendar.accountType;
                        if (accountType != null) {
                            if (accountType.equals("LOCAL")) {
                                return QuickEventDialog.this.context.getString(R.string.local_account);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return "";
        }

        /**
         * A null list counts as empty.
         */
        public int getCount() {
            if (calendars == null) {
                return 0;
            } else return calendars.size();
        }

        public Object getItem(int position) {
            return calendars.get(position);
        }

        /**
         * Returns the position, not the calendar id; the id is read from the item itself.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Renders the closed spinner row. It also tints the preview area from the source event's
         * color, skipping 0 and -1, so the background comes from whichever runs last: this or the
         * selection listener.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.add_calendar_owner_account_name, parent, false);
            }

            final TextView tvRowId = (TextView) convertView.findViewById(R.id.tvOwnerAccount);
            final TextView tvDisplayname = (TextView) convertView.findViewById(R.id.tvDisplayname);
            final TextView tvWarning = (TextView) convertView.findViewById(R.id.tvWarning);
            final TextView tvColor1 = (TextView) convertView.findViewById(R.id.tvColor1);
            final TextView tvColor2 = (TextView) convertView.findViewById(R.id.tvColor2);
            final TextView tvColor3 = (TextView) convertView.findViewById(R.id.tvColor3);

            CalendarAccount calendar = calendars.get(position);

            String accountName = getAccountLabel(calendar);

            if (matchesAccount(accountName, calendar)) {
                tvWarning.setVisibility(View.GONE);
                tvColor3.setVisibility(View.GONE);
            } else if (accountName.equals("")) {
                tvWarning.setVisibility(View.GONE);
                tvColor3.setVisibility(View.GONE);
                tvWarning.setText(accountName);
            } else {
                tvWarning.setVisibility(View.VISIBLE);
                tvColor3.setVisibility(View.VISIBLE);
                tvWarning.setText(accountName);
            }

            if (!CalendarUtils.isAccountWarningEnabled(context)) {
                tvWarning.setVisibility(View.GONE);
            }

            CalendarItemBinder.bindAccountLabels(context, tvRowId, tvDisplayname, calendar);

            tvWarning.setVisibility(View.GONE);
            tvColor1.setVisibility(View.GONE);
            tvColor2.setVisibility(View.GONE);
            tvColor3.setVisibility(View.GONE);

            CalendarEvent currentEvent = QuickEventDialog.this.event;
            if (currentEvent != null && ownerPreviewLayout != null) {
                try {
                    int eventColor = currentEvent.displayColor;
                    if (eventColor != 0 && eventColor != -1) {
                        int invertedColor = ColorUtil.getInvertedColor(eventColor);
                        ownerPreviewLayout.setBackgroundColor(invertedColor);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Hides the owner line when it only repeats the display name.
            if (tvDisplayname.getText().equals(tvRowId.getText())) {
                tvRowId.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Renders a list row. The owner and display texts are set explicitly in black, the color
         * swatch is applied, and the owner line's visibility is set both ways because rows are
         * recycled.
         */
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.add_calendar_owner_account_name, parent, false);
            }

            final TextView tvRowId = (TextView) convertView.findViewById(R.id.tvOwnerAccount);
            final TextView tvDisplayname = (TextView) convertView.findViewById(R.id.tvDisplayname);
            final TextView tvWarning = (TextView) convertView.findViewById(R.id.tvWarning);
            final TextView tvColor1 = (TextView) convertView.findViewById(R.id.tvColor1);
            final TextView tvColor2 = (TextView) convertView.findViewById(R.id.tvColor2);
            final TextView tvColor3 = (TextView) convertView.findViewById(R.id.tvColor3);

            CalendarAccount calendar = calendars.get(position);
            tvRowId.setText(calendar.ownerAccount);
            tvDisplayname.setText(calendar.displayName);

            tvRowId.setTextColor(Color.BLACK);
            tvDisplayname.setTextColor(Color.BLACK);

            String accountName = getAccountLabel(calendar);

            if (matchesAccount(accountName, calendar)) {
                tvWarning.setVisibility(View.GONE);
                tvColor3.setVisibility(View.GONE);
            } else if (accountName.equals("")) {
                tvWarning.setVisibility(View.GONE);
                tvColor3.setVisibility(View.GONE);
                tvWarning.setText(accountName);
            } else {
                tvWarning.setVisibility(View.VISIBLE);
                tvColor3.setVisibility(View.VISIBLE);
                tvWarning.setText(accountName);
            }

            CalendarUtils.applyAccountColor(QuickEventDialog.this.context, tvColor1, calendar);

            if (tvDisplayname.getText().equals(tvRowId.getText())) {
                tvRowId.setVisibility(View.GONE);
            } else {
                tvRowId.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Returns the live list rather than a copy, which is what getSelectedCalendar and
         * getSelectedCalendarId index into.
         */
        public List<CalendarAccount> getCalendars() {
            return this.calendars;
        }
    }
}
