/*
 * Builds the basic event form and keeps its dates consistent. onCreateView binds the widgets, into
 * static fields that a later view overwrites. It fills them from MainActivity.selectedEvent in
 * EDIT mode, or from the newInstance arguments otherwise. Date and time pickers change startCal or
 * endCal. keepOrder then stops the end from preceding the start, flags the host for saving and
 * calls showDates to refresh the buttons. mode must be set before the view is created, because
 * onCreateView reads it to choose the source.
 */
package info.selmevia.calendar;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * The first tab of the event editor: title, description, location, start and end, all day,
 * important, completed and the icon. Its widgets and dates are static, as the editor and its
 * other tabs read them. In edit mode the form is filled from MainActivity.selectedEvent.
 */
public class AddEventFormState extends Fragment {
    /**
     * Both calendars are replaced by new instances in every onCreateView, so a reference kept from
     * an earlier view no longer follows the form.
     */
    public static Calendar startCal = Calendar.getInstance();
    public static Calendar endCal = Calendar.getInstance();
    public static EditText titleEdit;
    public static EditText descriptionEdit;
    public static CompoundButton allDayCheck;
    public static CompoundButton importantCheck;
    public static CompoundButton completedCheck;
    public static ImageView iconImage;
    public static AddGCalendarEventActivity hostActivity;

    public AddGCalendarEventActivity.EventMode mode = AddGCalendarEventActivity.EventMode.ADD;
    public EditText locationEdit;
    /**
     * -1 means no icon; only values above 0 load an image.
     */
    public int selectedIconIndex = -1;
    public Context context;
    public Button startDateButton, startTimeButton, endDateButton, endTimeButton;
    /**
     * The description as loaded, which keepOriginalDescription compares against.
     */
    private String shownDescription = "";

    /** A new event's form: its suggested name, start (0 for the next full hour), all-day flag and icon. */
    public static AddEventFormState newInstance(String name, long startMillis, boolean allDay, int iconNum) {
        AddEventFormState fragment = new AddEventFormState();
        Bundle args = new Bundle();
        // These keys must match the ones onCreateView reads back.
        args.putString("name", name);
        args.putLong("startmillis", startMillis);
        args.putBoolean("allday", allDay);
        args.putInt("iconNum", iconNum);
        fragment.setArguments(args);
        return fragment;
    }

    /** Takes the tint off the icon before a newly picked one is shown. */
    public static void resetIconFilter() {
        if (iconImage != null) {
            iconImage.clearColorFilter();
        }
    }

    /** True in edit mode while the description still reads as it was loaded: the original text is saved. */
    public boolean keepOriginalDescription() {
        return mode == AddGCalendarEventActivity.EventMode.EDIT && descriptionEdit != null
                && descriptionEdit.getText().toString().equals(shownDescription);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View root = inflater.inflate(R.layout.fragment_add_event_basic, container, false);
        titleEdit = root.findViewById(R.id.etEventTitle);
        descriptionEdit = root.findViewById(R.id.etEventDescription);
        locationEdit = root.findViewById(R.id.etEventLocation);
        allDayCheck = root.findViewById(R.id.swAllDay);
        importantCheck = root.findViewById(R.id.chkImportant);
        completedCheck = root.findViewById(R.id.chkCompleted);
        iconImage = root.findViewById(R.id.ivEventIcon);
        startDateButton = root.findViewById(R.id.btnStartDate);
        startTimeButton = root.findViewById(R.id.btnStartTime);
        endDateButton = root.findViewById(R.id.btnEndDate);
        endTimeButton = root.findViewById(R.id.btnEndTime);

        CalendarEvent event = MainActivity.selectedEvent;
        if (mode == AddGCalendarEventActivity.EventMode.EDIT && event != null) {
            // The marker tags are cut from the shown title; importance and completion appear in
            // the checkboxes instead.
            titleEdit.setText(event.getTitle().replace("[!/C]", "").replace("[!]", "").replace("[C]", "").trim());
            // A null description shows as empty, and shownDescription equals the loaded text, so
            // an untouched field counts as unchanged.
            shownDescription = event.stripIndexTag() == null ? "" : event.stripIndexTag();
            descriptionEdit.setText(shownDescription);
            locationEdit.setText(event.exDate);
            startCal = Calendar.getInstance();
            startCal.setTimeInMillis(event.startMillis);
            endCal = Calendar.getInstance();
            endCal.setTimeInMillis(event.endMillis);
            if (event.allDay == 1) {
                // An all-day event ends at the next midnight; the form shows, and the save takes, its last day.
                endCal.add(Calendar.DATE, -1);
            }
            allDayCheck.setChecked(event.allDay == 1);
            importantCheck.setChecked(event.isImportant());
            completedCheck.setChecked(event.isCompleted());
            selectedIconIndex = event.getIndex();
        } else {
            Bundle args = getArguments();
            String name = args == null ? null : args.getString("name");
            // Missing arguments give start 0, which means the next full hour: at 14:20 the form
            // starts at 15:00.
            long start = args == null ? 0 : args.getLong("startmillis");
            if (name != null) {
                titleEdit.setText(name);
            }
            startCal = Calendar.getInstance();
            if (start > 0) {
                startCal.setTimeInMillis(start);
            } else {
                startCal.add(Calendar.HOUR_OF_DAY, 1);
                startCal.set(Calendar.MINUTE, 0);
            }
            // Seconds and millis are zeroed in both cases, and the end is a separate copy one hour
            // later.
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            endCal = (Calendar) startCal.clone();
            endCal.add(Calendar.HOUR_OF_DAY, 1);
            allDayCheck.setChecked(args != null && args.getBoolean("allday"));
            selectedIconIndex = args == null ? -1 : args.getInt("iconNum", -1);
        }
        // A resource id of -1 means no icon was found, so the layout's default image stays.
        if (selectedIconIndex > 0) {
            int res = CalendarUtils.getIconResId(context, selectedIconIndex);
            if (res != -1) {
                iconImage.setImageResource(res);
            }
        }
        // The picker opens on the current index, and its dismiss listener is given this fragment
        // through IconChooserItem.
        iconImage.setOnClickListener(v -> {
            IconPickerDialog dialog = IconPickerDialog.newInstance(R.string.icon, selectedIconIndex, 5, 1);
            dialog.show(getActivity().getSupportFragmentManager(), "iconNum");
            dialog.mDismissListener = new IconChooserListener(new IconChooserItem(this), dialog);
        });
        // Toggling all day only changes which buttons show; the calendars keep their times.
        allDayCheck.setOnCheckedChangeListener((b, checked) -> showDates());
        startDateButton.setOnClickListener(v -> pickDate(startCal, true));
        endDateButton.setOnClickListener(v -> pickDate(endCal, false));
        startTimeButton.setOnClickListener(v -> pickTime(startCal, true));
        endTimeButton.setOnClickListener(v -> pickTime(endCal, false));
        showDates();
        return root;
    }

    void pickDate(final Calendar cal, final boolean isStart) {
        new DatePickerDialog(context, (view, year, month, day) -> {
            // The length is measured before cal changes, so keepOrder can carry it over. Start
            // 10:00 and end 11:30 give 90 minutes, and a new start date pulls the end to 90
            // minutes after it. set keeps the time of day.
            long length = endCal.getTimeInMillis() - startCal.getTimeInMillis();
            cal.set(year, month, day);
            keepOrder(isStart, length);
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    void pickTime(final Calendar cal, final boolean isStart) {
        new TimePickerDialog(context, (view, hour, minute) -> {
            long length = endCal.getTimeInMillis() - startCal.getTimeInMillis();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            keepOrder(isStart, length);
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), CalendarService.is24Hour).show();
    }

    /** A moved start keeps the event's length; an end before the start is set to the start. */
    void keepOrder(boolean startMoved, long length) {
        if (startMoved) {
            // A negative length, from an end already before the start, becomes 0, so the end lands
            // on the start.
            endCal.setTimeInMillis(startCal.getTimeInMillis() + Math.max(0, length));
        } else if (endCal.before(startCal)) {
            endCal.setTimeInMillis(startCal.getTimeInMillis());
        }
        if (hostActivity != null) {
            hostActivity.bAskSave = true;
        }
        showDates();
    }

    void showDates() {
        // Before onCreateView has bound the buttons there is nothing to show.
        if (startDateButton == null) {
            return;
        }
        DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        startDateButton.setText(date.format(startCal.getTime()));
        endDateButton.setText(date.format(endCal.getTime()));
        startTimeButton.setText(time.format(startCal.getTime()));
        endTimeButton.setText(time.format(endCal.getTime()));
        // All-day hides the time buttons only; the times are still held in the calendars.
        int visibility = allDayCheck.isChecked() ? View.GONE : View.VISIBLE;
        startTimeButton.setVisibility(visibility);
        endTimeButton.setVisibility(visibility);
    }
}
