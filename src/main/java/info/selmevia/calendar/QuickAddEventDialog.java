/*
 * A dialog fragment for adding a calendar event with a name, a start date and time, an all-day
 * flag, a calendar, and an optional icon and color. onCreateDialog loads the last used calendar
 * key, wires the views through initViews and replaces the button handlers once the dialog shows.
 * OK validates the name and inserts the event, plus an optional 15-minute reminder, through the
 * calendar ContentResolver. More hands the entered data back to a target fragment or AppState. The
 * start and end times live in static Calendar fields that the pickers, the labels and the insert
 * all share, with the end kept one hour after the start. An inner adapter renders the visible
 * calendars in the account spinner, and its selection sets the event color, the reminder limits
 * and the saved calendar key.
 */
package info.selmevia.calendar;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

public class QuickAddEventDialog extends DialogFragment {

    /**
     * Static, so every instance, the static label helpers and DatePickerFragment share one pair.
     * readArguments overwrites both whenever a dialog is created with arguments, so a second open
     * dialog would move the first one's times.
     */
    public static Calendar startCalendar = Calendar.getInstance();
    public static Calendar endCalendar = Calendar.getInstance();
    /**
     * Also static, so the static updateDateLabels and the pickers can reach them. They are null
     * until initToolbar looks them up, so updateDateLabels must not run before that.
     */
    public static TextView fromDateView;
    public static TextView fromTimeView;
    public CalendarColorHelper colorLoader;
    public boolean allDay = false;
    public long startMillis;
    public ArrayList<CalendarAccount> accountList;
    public Spinner accountSpinner;
    public CalendarAccountAdapter accountAdapter;
    public EditText eventNameInput;
    public LinearLayout ownerPreviewLayout;
    public Toolbar toolbar;
    public Context context = null;
    /**
     * Saved calendar key in the form displayName;ownerAccount. It is loaded from Settings before
     * the spinner is built and written back each time a calendar is selected.
     */
    public String ownerAccountKey;
    /**
     * Id of the inserted event, or -1 before saving or when the insert yields no row.
     */
    public long eventId = -1;
    /**
     * Chosen icon index, with -1 meaning none. Saving writes it into the event description as
     * [iN], and the More button passes it on as the iconNum extra.
     */
    public int iconNum = -1;
    public boolean toolbarVisible = true;
    public TextView allDayLabel;
    public ImageView dummyButton;
    public boolean showDatePickerOnOpen = false;
    /**
     * When true, toasts show the default and event timezones, and the spinner rows add the
     * calendar's timezone and modify flag.
     */
    public boolean showTimezone = false;
    /**
     * initToolbar clears this depending on the OS level. When it is false, the color menu item
     * stays hidden and no color index is written on insert.
     */
    public boolean colorPickerEnabled = true;
    /**
     * Color index for the insert, where -999 means none. It is restored to -999 whenever a
     * calendar is selected or the color picker opens, so an index chosen for another calendar is
     * not carried over.
     */
    public int selectedColor = -999;
    /**
     * ARGB color of the event. It is set to the account color on selection and replaced by a
     * picker choice, and the picker opens with it preselected.
     */
    public int eventColor;
    /**
     * Allowed reminder methods and maximum reminder count of the selected calendar. Both gate the
     * default reminder in saveEventToCalendar.
     */
    public String reminderFlags;
    public int reminderCount;
    public ImageButton voiceInputButton;
    public ImageButton iconButton;
    public MenuItem changeCalendarItem;
    public MenuItem colorItem;
    public MenuItem closeItem;
    public ScrollView scrollView;
    public View dialogView;
    public SwitchCompat fulldaySwitch;

    /**
     * initAccountSpinner runs first so that accountList exists when initToolbar decides whether
     * the color item is visible. updateDateLabels runs after initToolbar because it writes to the
     * static views that initToolbar finds.
     */
    private void initViews() {
        initAccountSpinner();
        initToolbar();
        initVoiceInput();
        initIconButton();
        updateDateLabels();

        updateVoiceVisibility();

        updateFulldayVisibility();
    }

    public final void onStartHook()
    {

    }

    public final void onDestroyHook()
    {

    }


    public final void initIconButton() {
        iconButton = (ImageButton) dialogView.findViewById(R.id.btnIcon);

        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openIconPicker(QuickAddEventDialog.this);
            }
        });
    }

    /**
     * Opens the icon grid with the current icon preselected and, when the grid closes, shows the
     * chosen icon on the button and stores its index. Any exception, such as a missing activity,
     * is printed and ignored.
     */
    public final void showIconPicker() {
        try {
            int currentIcon = iconNum;
            CalendarUtils.trackIconPickerOpen();

            final IconPickerDialog iconPickerDialog = IconPickerDialog.newInstance(R.string.icon, currentIcon, 5, 1);

            iconPickerDialog.show(getActivity().getSupportFragmentManager(), "iconNum");

            // Follows the same steps as IconPickListener: index -1 resets the button to the
            // generic image and iconNum to -1, and any other index loads its drawable and is
            // stored.
            iconPickerDialog.mDismissListener = new IconPickerDialog.Callback() {
                @Override
                public void onFinished() {
                    if (iconPickerDialog.mIconIndex == -1) {
                        getIconButton(QuickAddEventDialog.this).setImageResource(R.drawable.ic_action_pick_icon_big);
                        iconNum = -1;
                        return;
                    }
                    int icon = CalendarUtils.getIconResId(getContextOf(QuickAddEventDialog.this), iconPickerDialog.mIconIndex);
                    iconButton.setImageResource(icon);
                    iconNum = iconPickerDialog.mIconIndex;
                }
            };

            // Hides the soft keyboard of the name field while the picker is up.
            CalendarUtils.hideKeyboard(this.context, eventNameInput);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The button shows only when the voice setting is on and the button is still enabled;
     * initVoiceInput disables it when no speech recognizer exists. A null button is left alone.
     */
    public final void updateVoiceVisibility() {
        if (voiceInputButton != null) {
            if (Settings.showVoiceInput && voiceInputButton.isEnabled()) {
                voiceInputButton.setVisibility(View.VISIBLE);
            } else {
                voiceInputButton.setVisibility(View.GONE);
            }
        }
    }

    public final void initVoiceInput() {

        // Asks the package manager for activities that handle speech recognition. With none found,
        // the button is disabled and hidden, so updateVoiceVisibility keeps it hidden too.
        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

        voiceInputButton = (ImageButton) dialogView.findViewById(R.id.btnVoiceInput);

        if (activities.size() == 0) {
            voiceInputButton.setEnabled(false);
            voiceInputButton.setVisibility(View.GONE);
        } else {
            voiceInputButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts free-form recognition with the event-name string as the prompt, under
                    // request code 7.
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getContextOf(QuickAddEventDialog.this).getString(R.string.event_name));

                    // the result is delivered to the hosting activity
                    startActivityForResultLogged(getActivity(), intent, 7);
                }

            });
        }
    }

    /**
     * Writes a trace line to the logger, then starts the activity for a result. A null intent is
     * dropped without starting anything.
     */
    public static void startActivityForResultLogged(ComponentActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Clears any earlier error first, so a valid name removes the old message. A name that is
     * empty or only whitespace highlights the field, sets the error text and returns false.
     */
    public final boolean validateName() {
        String name = eventNameInput.getText().toString();
        eventNameInput.setError(null);
        if (name.trim().equals("")) {
            CalendarUtils.highlightField(context, eventNameInput);
            eventNameInput.setError(context.getString(R.string.please_enter_event_name));
            return false;
        }
        return true;
    }

    /**
     * On a large screen no wider than 370 dp, the placeholder is removed from the layout.
     * Otherwise it is INVISIBLE, which hides it but keeps its space; for example, a large screen
     * 600 dp wide keeps the gap.
     */
    public final void updateFulldayVisibility() {
        if (dummyButton != null) {
            boolean tabletMode = ColorUtil.isLargeScreen(context);
            int sw = CalendarUtils.getScreenWidthDp(context);
            if (tabletMode && sw <= 370) {
                dummyButton.setVisibility(View.GONE);
            } else {
                dummyButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Handles the More button without saving. It packs the name, all-day flag, start time, icon
     * and a forcetime flag into an Intent, delivers it with request code 10 and result code 0,
     * then dismisses.
     */
    public final void returnResultToTarget() {
        String name = eventNameInput.getText().toString();

        boolean isAllDay = fulldaySwitch.isChecked();
        long calEventStartTimeMillis = startCalendar.getTimeInMillis();
        startCalendar.getTime();

        Intent data = new Intent();

        data.putExtra("eventname", name);
        data.putExtra("allday", isAllDay);

        if (isAllDay) {
            // An all-day event for today whose start hour is 23 moves to 09:00:00.000 on the same
            // day, and the passed start time is recomputed. For example, today 23:40 becomes today
            // 09:00. This also changes the shared startCalendar; other days and hours pass through
            // unchanged.
            if (isToday(startCalendar) && startCalendar.get(Calendar.HOUR_OF_DAY) == 23) {
                startCalendar.set(Calendar.HOUR_OF_DAY, 9);
                startCalendar.set(Calendar.MINUTE, 0);
                startCalendar.set(Calendar.SECOND, 0);
                startCalendar.set(Calendar.MILLISECOND, 0);

                calEventStartTimeMillis = startCalendar.getTimeInMillis();
            }
        }

        data.putExtra("calEventStartTimeMillis", calEventStartTimeMillis);
        data.putExtra("iconNum", iconNum);
        data.putExtra("forcetime", true);

        // A target fragment set by the caller takes the result. Without one, the result goes to
        // AppState.instance, and if that is also null the data is dropped before the dialog
        // closes.
        Fragment f = getTargetFragment();

        if (f != null) {
            f.onActivityResult(10, 0, data);
        } else {
            AppState as = AppState.instance;
            if (as != null) {
                as.onActivityResult(10, 0, data);
            }
        }
        dismissDialog();
    }

    /**
     * Compares day, month and year against the current time in the default zone, so any hour of
     * today counts.
     */
    public final boolean isToday(Calendar targetCalendar) {
        int targetDayOfMonth = targetCalendar.get(Calendar.DAY_OF_MONTH);
        int targetMonth = targetCalendar.get(Calendar.MONTH);
        int targetYear = targetCalendar.get(Calendar.YEAR);

        Calendar c1 = Calendar.getInstance();

        int todayDayOfMonth = c1.get(Calendar.DAY_OF_MONTH);
        int todayMonth = c1.get(Calendar.MONTH);
        int todayYear = c1.get(Calendar.YEAR);

        return targetDayOfMonth == todayDayOfMonth && targetMonth == todayMonth && targetYear == todayYear;
    }

    public final void dismissDialog() {
        dismiss();
    }

    /**
     * Copies the all-day flag and start time from the arguments into the fields and the static
     * calendars, with the end one hour after the start. With no arguments, the static calendars
     * keep whatever they held.
     */
    private void readArguments() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            allDay = bundle.getBoolean("allday");
            startMillis = bundle.getLong("startmillis");
            startCalendar.setTimeInMillis(startMillis);
            endCalendar.setTimeInMillis(startMillis);
            endCalendar.add(Calendar.HOUR_OF_DAY, 1);
        }
    }

    /**
     * With updateTimeMillis true, the given start is used as is. Otherwise the hour is replaced:
     * today's date takes the current hour and any other date takes 9 o'clock, while minutes and
     * seconds stay from startMillis. For example, a start of today 00:00 at a current time of
     * 14:37 becomes today 14:00.
     */
    public static QuickAddEventDialog newInstance(boolean isAllDay, boolean updateTimeMillis, long startMillis) {
        QuickAddEventDialog frag = new QuickAddEventDialog();

        if (!updateTimeMillis) {
            Calendar currentCal = Calendar.getInstance();
            int year0 = currentCal.get(Calendar.YEAR);
            int month0 = currentCal.get(Calendar.MONTH) + 1;
            int day0 = currentCal.get(Calendar.DAY_OF_MONTH);

            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(startMillis);
            int year = startCal.get(Calendar.YEAR);
            int month = startCal.get(Calendar.MONTH) + 1;

            if (day0 == startCal.get(Calendar.DAY_OF_MONTH) && month0 == month && year0 == year) {
                startCal.set(Calendar.HOUR_OF_DAY, currentCal.get(Calendar.HOUR_OF_DAY));
                startMillis = startCal.getTimeInMillis();
            } else {
                startCal.set(Calendar.HOUR_OF_DAY, 9);
                startMillis = startCal.getTimeInMillis();
            }
        }

        Bundle args = new Bundle();
        args.putBoolean("allday", isAllDay);
        args.putLong("startmillis", startMillis);

        frag.setArguments(args);
        return frag;
    }

    public QuickAddEventDialog() {
        // Required empty public constructor
    }

    /**
     * Captures the activity as the context most helpers use. Without an activity the dialog
     * dismisses itself, though readArguments still runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        if (getActivity() == null) {
            dismiss();
        }

        readArguments();
    }

    /**
     * Showing after the host has saved its state throws IllegalStateException. It is swallowed and
     * 0 is returned in place of the back stack id, so the dialog just does not appear.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        try {
            return super.show(transaction, tag);
        } catch (IllegalStateException ise) {
            // Can not perform this action after onSaveInstanceState
            return 0;
        }
    }

    /**
     * Same guard for the FragmentManager variant: a late show is silently ignored.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException ex) {
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        context = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyMaterialDialog);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        dialogView = inflater.inflate(R.layout.fragment_dialog_add_quick_event, null);

        builder.setView(dialogView);

        // The null listeners only create the three buttons. AlertDialog dismisses on these clicks
        // by default, so onShow replaces each button's click listener, which lets OK keep the
        // dialog open when the name is empty.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        builder.setNeutralButton(R.string.more, null);

        // Must come before initViews, because initAccountSpinner compares ownerAccountKey when
        // choosing the default calendar.
        loadOwnerAccountKey();

        initViews();

        // With the flag set, the name field takes focus and the keyboard opens shortly after the
        // views exist.
        if (showDatePickerOnOpen) {
            requestEventNameFocus();
        }

        Dialog result = builder.create();

        // getButton returns the buttons only once the dialog is shown, so the handlers are
        // attached here.
        result.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                AlertDialog d = (AlertDialog) dialog;
                Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPositiveClicked(QuickAddEventDialog.this);
                    }
                });
                Button cancelButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onNegativeClicked(QuickAddEventDialog.this);
                    }
                });
                Button neutralButton = d.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onOverflowClicked(QuickAddEventDialog.this);
                    }
                });
            }
        });

        return result;
    }

    /**
     * Cancel dismisses without saving, OK validates and saves, and More returns the entered data
     * without saving.
     */
    public static void onNegativeClicked(final QuickAddEventDialog quickAddEventDialog) {
        quickAddEventDialog.dismiss();
    }

    public static void onPositiveClicked(final QuickAddEventDialog quickAddEventDialog) {
        quickAddEventDialog.saveAndClose();
    }

    public static void onOverflowClicked(final QuickAddEventDialog quickAddEventDialog) {
        quickAddEventDialog.returnResultToTarget();
    }

    private void loadOwnerAccountKey() {
        ownerAccountKey = Settings.getInstance(context).getLastUsedCalendarAccount();
    }

    public final void saveOwnerKey() {
        Settings.getInstance(context).setLastUsedCalendarAccount(ownerAccountKey);
    }

    /**
     * Focus and keyboard are posted 200 ms later on a Handler of the calling thread's looper, so
     * they run after onCreateDialog has returned. The null check covers a name field that was
     * never created.
     */
    public final void requestEventNameFocus() {
        try {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    if (eventNameInput != null) {
                        eventNameInput.requestFocus();
                        CalendarUtils.showKeyboard(context, eventNameInput);
                    }
                }
            }, 200);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Stops when the name is empty. Otherwise it saves, dismisses, then reports request code 3
     * with RESULT_OK to the host when that is MainActivity.
     */
    public final void saveAndClose() {
        // An empty name leaves the dialog open with the field error shown, because the OK handler
        // set in onShow does not dismiss on its own.
        if (!validateName()) {
            return;
        }

        saveEventToCalendar();

        dismiss();


        // Only the main screen refreshes on the result; the widget's quick-add host just closes.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onActivityResult(3,
                    Activity.RESULT_OK, new Intent());

        }
    }

    /**
     * Does nothing when no visible calendar exists. The calendar is chosen by spinner position,
     * which indexes accountList because the adapter wraps that same list. It then adds a default
     * reminder when allowed and makes sure the calendar is in the visibility table.
     */
    public final void saveEventToCalendar() {
        if (accountList.size() > 0) {
            boolean isAllDay = fulldaySwitch.isChecked();
            String name = eventNameInput.getText().toString();
            // The icon is stored in the description; for example, iconNum 3 gives [i3], and no
            // icon gives an empty description.
            String description = iconNum != -1 ? "[i" + iconNum + "]" : "";
            String title = name.trim();
            CalendarAccount account = accountList.get(accountSpinner.getSelectedItemPosition());
            long newEventId = eventId = insertEvent(account, title, description, "", isAllDay, eventColor);
            // A 15-minute reminder is added only if all four hold: the calendar allows reminders,
            // the insert returned an id, the allowed-methods string contains 1, and the
            // default-reminder setting is on.
            if (reminderCount > 0 && newEventId != -1L && reminderFlags.contains("1") && Settings.addDefaultReminder) {
                addReminder(eventId, 15, 0);
                // The alarm time is the start minus 900000 ms, which is 15 × 60 × 1000, matching
                // the reminder. For an all-day event, insertEvent has already reset the start to
                // local midnight.
                scheduleReminderAlarm(context, eventId, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(),
                        startCalendar.getTimeInMillis() - 900000L);
            }
            markCalendarVisible(account);
        }
    }

    /**
     * Delegates to CalendarUtils.refreshAlarms and prints any exception, so a failure there does
     * not stop the save.
     */
    public final void scheduleReminderAlarm(Context context, long eventId, long startMillis, long endMillis, long alarmMillis) {
        try {
            CalendarUtils.refreshAlarms();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a CalendarContract event row from the static start and end calendars and inserts it.
     * It returns the new event id parsed from the row URI, or -1.
     */
    public final long insertEvent(CalendarAccount account, String title, String description, String location,
                                  boolean isAllDay, int color) {
        Integer zero = 0;
        Calendar.getInstance().get(Calendar.DST_OFFSET);
        long calendarId = account.id;
        long dtStart;
        long dtEnd;
        // For all-day events, only the start date is kept and rebuilt at local midnight. The
        // static startCalendar and endCalendar are replaced by new instances here, so later
        // readers see these midnight values.
        if (isAllDay) {
            int startDay = startCalendar.get(Calendar.DAY_OF_MONTH);
            int startMonth = startCalendar.get(Calendar.MONTH);
            int startYear = startCalendar.get(Calendar.YEAR);
            startCalendar = Calendar.getInstance();
            startCalendar.set(Calendar.DAY_OF_MONTH, startDay);
            startCalendar.set(Calendar.MONTH, startMonth);
            startCalendar.set(Calendar.YEAR, startYear);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);

            int endDay = endCalendar.get(Calendar.DAY_OF_MONTH);
            int endMonth = endCalendar.get(Calendar.MONTH);
            int endYear = endCalendar.get(Calendar.YEAR);
            endCalendar = Calendar.getInstance();
            endCalendar.set(Calendar.DAY_OF_MONTH, endDay);
            endCalendar.set(Calendar.MONTH, endMonth);
            endCalendar.set(Calendar.YEAR, endYear);
            endCalendar.set(Calendar.HOUR_OF_DAY, 0);
            endCalendar.set(Calendar.MINUTE, 0);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);

            long startTime = startCalendar.getTimeInMillis();
            endCalendar.getTimeInMillis();

            // all-day events are stored as UTC midnight
            String tzId = TimeZone.getDefault().getID();
            Time startDayTime = new Time(tzId);
            Time endDayTime = new Time(tzId);
            // The local wall-clock date of startTime is kept and then read as midnight UTC of that
            // same date, because the timezone is switched to UTC before normalize. The end uses
            // the date of startTime plus 86400000 ms, one day.
            startDayTime.set(startTime);
            endDayTime.set(startTime + 86400000L);
            startDayTime.hour = 0;
            startDayTime.minute = 0;
            startDayTime.second = 0;
            startDayTime.timezone = "UTC";
            dtStart = startDayTime.normalize(true);
            endDayTime.hour = 0;
            endDayTime.minute = 0;
            endDayTime.second = 0;
            endDayTime.timezone = "UTC";
            dtEnd = endDayTime.normalize(true);
            // The end is forced to at least one day after the start. For example, a start at UTC
            // midnight of day D gives an end no earlier than UTC midnight of day D+1.
            long minEnd = 86400000L + dtStart;
            if (dtEnd < minEnd) {
                dtEnd = minEnd;
            }
        } else {
            dtStart = startCalendar.getTimeInMillis();
            dtEnd = endCalendar.getTimeInMillis();
        }

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        // Duration stays null because this single, non-recurring event carries an explicit dtend.
        values.put("dtstart", Long.valueOf(dtStart));
        values.put("dtend", Long.valueOf(dtEnd));
        values.put("duration", (String) null);
        values.put("title", title);
        values.put("description", description);
        values.put("calendar_id", Long.valueOf(calendarId));
        if (isAllDay) {
            values.put("allDay", Integer.valueOf(1));
        } else {
            values.put("allDay", zero);
        }
        values.put("eventLocation", location);
        // accessLevel 0 and availability 0 are the provider's default access and busy values.
        values.put("accessLevel", zero);
        values.put("availability", zero);
        // All-day rows carry the UTC zone to match the UTC midnights above, while timed rows carry
        // the device's default zone.
        if (isAllDay) {
            values.put("eventTimezone", TimeZone.getTimeZone("UTC").getID());
        } else {
            values.put("eventTimezone", TimeZone.getDefault().getID());
        }
        // A color index is written only when the picker chose one. -999 is the no-color value and
        // 0 is skipped as well; otherwise no event color index is written.
        if (colorPickerEnabled) {
            int colorIndex = selectedColor;
            if (colorIndex != -999 && colorIndex != 0) {
                values.put("eventColor_index", Integer.valueOf(colorIndex));
            }
        }
        if (showTimezone) {
            Toast.makeText(context, "Timezone (default): " + TimeZone.getDefault().getID(), Toast.LENGTH_SHORT).show();
        }
        // Without WRITE_CALENDAR nothing is inserted and -1 is returned.
        if (PermissionChecker.checkSelfPermission(context, "android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED) {
            // The insert returns the new row's URI, whose last path segment is the event id. A
            // null URI also yields -1.
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            if (uri != null) {
                return Long.parseLong(uri.getLastPathSegment());
            }
        }
        return -1L;
    }

    /**
     * Inserts one reminder row for the event when a context exists and WRITE_CALENDAR is granted;
     * otherwise nothing happens. Provider errors are printed, not thrown.
     */
    public void addReminder(long calEventId, int minutes, int reminderMethod) {
        Integer alertMethod = 1;
        Context ctx = context;
        if (ctx != null) {
            try {
                if (PermissionChecker.checkSelfPermission(ctx, "android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED) {
                    ContentResolver cr = context.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("minutes", Integer.valueOf(minutes));
                    values.put("event_id", Long.valueOf(calEventId));
                    // Method 0 and any unknown value map to provider method 1 (alert), and method
                    // 1 maps to 2 (email).
                    if (reminderMethod == 0) {
                        values.put("method", alertMethod);
                    } else if (reminderMethod == 1) {
                        values.put("method", Integer.valueOf(2));
                    } else {
                        values.put("method", alertMethod);
                    }
                    cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Loads the stored id-to-flag table. For a calendar whose id is not yet a key, it adds the id
     * as TRUE and saves the table; an id already present keeps its stored flag. A null account
     * does nothing.
     */
    public final void markCalendarVisible(CalendarAccount account) {
        try {
            Hashtable<String, Boolean> visibility = EventLoader.loadHiddenCalendarIds(context);
            if (account != null && !visibility.containsKey(String.valueOf(account.id))) {
                visibility.put(String.valueOf(account.id), Boolean.TRUE);
                Settings.saveWatchList(visibility);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up the views, including the static date and time labels, and wires the name field,
     * menu, all-day switch and date and time pickers. It reads accountList, so initAccountSpinner
     * must already have run.
     */
    private void initToolbar() {
        toolbar = (Toolbar) dialogView.findViewById(R.id.toolbar);
        eventNameInput = (EditText) dialogView.findViewById(R.id.txtEventName);
        fromDateView = (TextView) dialogView.findViewById(R.id.tvFromDate);
        fromTimeView = (TextView) dialogView.findViewById(R.id.tvFromTime);
        fulldaySwitch = (SwitchCompat) dialogView.findViewById(R.id.toggleFullday);
        allDayLabel = (TextView) dialogView.findViewById(R.id.tvAllDay);
        dummyButton = (ImageView) dialogView.findViewById(R.id.btnDummy);
        scrollView = (ScrollView) dialogView.findViewById(R.id.scrollView);

        eventNameInput.setImeActionLabel(context.getString(R.string.ok), KeyEvent.KEYCODE_ENTER);
        eventNameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down hides the keyboard and is consumed, so it does not reach the
                // text field; other keys fall through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    CalendarUtils.hideKeyboard(getContextOf(QuickAddEventDialog.this), eventNameInput);
                    return true;
                }
                return false;
            }
        });

        int colorBlack = 0xFF000000;

        toolbar.setTitleTextColor(colorBlack);

        toolbar.inflateMenu(R.menu.quick_add_event_menu);

        changeCalendarItem = toolbar.getMenu().findItem(R.id.action_change_calendar);
        colorItem = toolbar.getMenu().findItem(R.id.action_color);
        closeItem = toolbar.getMenu().findItem(R.id.action_close);

        int sdkVer = CalendarUtils.getOsLevel(context);
        if (sdkVer <= 385) {
            colorPickerEnabled = false;
        }

        boolean hasColor = false;

        // hide close button
        closeItem.setVisible(false);

        // The color item is shown only when the picker is enabled, at least one calendar exists
        // and the selected calendar has a palette. With a null selected account, the item keeps
        // the menu's own visibility.
        if (colorPickerEnabled) {
            if (accountList != null) {
                if (accountList.size() > 0) {
                    CalendarAccount selectedAccount = getSelectedAccount();
                    if (selectedAccount != null) {
                        hasColor = hasColorEntry(selectedAccount.id);
                        colorItem.setVisible(hasColor);
                    }
                } else {
                    colorItem.setVisible(false);
                }
            } else {
                colorItem.setVisible(false);
            }
        } else {
            colorItem.setVisible(false);
        }


        toolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Handle item selection
                        final int itemId = item.getItemId();

                        // Change calendar opens the spinner's dropdown, and color opens the picker
                        // only while the picker is enabled. Returning false leaves every click
                        // unconsumed.
                        if(itemId == R.id.action_close) {
                            dismiss();
                        } else if(itemId == R.id.action_change_calendar) {
                            if(getCalendarSpinner(QuickAddEventDialog.this) != null) {
                                accountSpinner.performClick();
                            }
                        } else if(itemId == R.id.action_color) {
                            if(isColorEnabled(QuickAddEventDialog.this)) {
                                openColorPicker(QuickAddEventDialog.this);
                            }
                        }

                        return false;
                    }
                }
        );

        if (toolbarVisible) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        CalendarUtils.enableEditTextFocus(eventNameInput);

        // tapping the label toggles the full-day switch
        allDayLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFullDayToggle(QuickAddEventDialog.this).setChecked(
                        !fulldaySwitch.isChecked()
                );
            }
        });


        // init fulldaySwitch
        fulldaySwitch.setChecked(allDay);
        // The time label is hidden for all-day events. The switch is set before its listener is
        // attached below, so this initial state runs none of the listener's steps.
        if (allDay) {
            fromTimeView.setVisibility(View.GONE);
        } else {
            fromTimeView.setVisibility(View.VISIBLE);
        }

        fulldaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning all-day off shows the time again and, on small screens, scrolls to the
                // bottom once, posted so it runs after the newly visible view is laid out. Either
                // way the keyboard is hidden.
                if (isChecked) {
                    getFromTimeView().setVisibility(View.GONE);
                } else {
                    getFromTimeView().setVisibility(View.VISIBLE);

                    if (!ColorUtil.isLargeScreen(context)) {
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    getScrollView(QuickAddEventDialog.this).fullScroll(View.FOCUS_DOWN);
                                }
                            });
                        }
                    }
                }

                noOp(QuickAddEventDialog.this);
                CalendarUtils.hideKeyboard(context, eventNameInput);
            }
        });

        // The placeholder next to the date forwards its taps to the date label, which opens the
        // date picker.
        dummyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFromDateView().performClick();
            }
        });

        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(view);
            }
        });

        fromTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker(view);
            }
        });

        showToolbar();
    }

    public final void showToolbar() {
        if (context != null) {
            if (toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static accessors and setters on a given dialog; several are called from the anonymous
     * listeners in this class.
     */
    public static Spinner getCalendarSpinner(QuickAddEventDialog context) {
        return context.accountSpinner;
    }

    public static boolean isColorEnabled(QuickAddEventDialog context) {
        return context.colorPickerEnabled;
    }

    public static void openColorPicker(QuickAddEventDialog context) {
        context.showColorPicker();
    }

    public static SwitchCompat getFullDayToggle(QuickAddEventDialog context) {
        return context.fulldaySwitch;
    }

    public static void openIconPicker(QuickAddEventDialog context) {
        context.showIconPicker();
    }

    public static int setIconNum(QuickAddEventDialog context, int iconNum) {
        context.iconNum = iconNum;
        return iconNum;
    }

    /**
     * Reloads the selected calendar's palette and opens a color grid for it. A picked color
     * becomes eventColor and the preview background, and through the helper's colorMap it also
     * sets the selectedColor index written on insert.
     */
    private void showColorPicker() {
        final String KEY = "cal";

        // Reset first, so closing the picker without choosing leaves no color index.
        selectedColor = -999;

        CalendarAccount selectedAccount = getSelectedAccount();

        // Loads colors into colorLoader for the matching calendar. getColorsForCalendar then
        // repeats the search and returns the array; a null array means no palette, so nothing
        // opens.
        if (EventLoader.visibleCalendars != null) {
            if (selectedAccount != null) {
                Enumeration list = EventLoader.visibleCalendars.keys();
                while (list.hasMoreElements()) {
                    String str = (String) list.nextElement();
                    CalendarAccount potentialAccount = EventLoader.visibleCalendars.get(str);
                    if (potentialAccount.id == selectedAccount.id) {
                        loadEventColors(potentialAccount.accountName, potentialAccount.accountType);
                        break;
                    }
                }

                final int[] eventColors = getColorsForCalendar(selectedAccount.id);

                if (eventColors == null) {
                    return;
                }

                boolean isTab = ColorUtil.isLargeScreen(context);

                // Large screens get 5 columns and swatch size 1, and other screens get 4 columns
                // and size 2.
                int columnCount = 4;
                if (isTab) {
                    columnCount = 5;
                }
                // swatch size: 1 = large, 2 = small
                int s = 2;
                if (isTab) {
                    s = 1;
                }
                ColorPickerDialog dlg = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                        eventColors,
                        eventColor,
                        columnCount, s);
                dlg.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // eventColor is set even without a colorMap, but the index and the preview
                        // change only when the map exists.
                        setColorFromPicker(QuickAddEventDialog.this, color);
                        if (colorLoader.colorMap != null) {
                            selectedColor = colorLoader.colorMap.get(color);
                            eventColor = color;
                            ownerPreviewLayout.setBackgroundColor(color);
                        }
                    }
                });
                // Shown through the child fragment manager under the tag cal, which ties the
                // picker to this dialog fragment.
                dlg.show(getChildFragmentManager(), KEY);
            }
        }
    }

    public static void noOp(QuickAddEventDialog context) {
    }

    public static TextView getFromTimeView() {
        return fromTimeView;
    }

    public static ScrollView getScrollView(QuickAddEventDialog context) {
        return context.scrollView;
    }

    public static TextView getFromDateView() {
        return fromDateView;
    }

    public static Context getContextOf(QuickAddEventDialog context) {
        return context.context;
    }

    public static ImageButton getIconButton(QuickAddEventDialog context) {
        return context.iconButton;
    }

    /**
     * True when the description contains the account name or display name, ignoring case; for
     * example, name work and description My Work Calendar match. A null account, an empty
     * description or an exception such as a null name gives false.
     */
    public boolean isAccountMatch(String description, CalendarAccount account) {
        try {
            if (account != null && !TextUtils.isEmpty(description)) {
                boolean matchesName = description.toLowerCase().contains(account.accountName.toLowerCase());
                boolean matchesDisplayName = description.toLowerCase().contains(account.displayName.toLowerCase());
                return matchesName || matchesDisplayName;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Renders accountList in the spinner. getView draws the closed spinner row and getDropDownView
     * the list rows, both from the same layout.
     */
    public class CalendarAccountAdapter extends BaseAdapter {
        public Context context;
        public List<CalendarAccount> calendarList;

        public CalendarAccountAdapter(Context context, List<CalendarAccount> calendarList) {
            this.context = context;
            this.calendarList = calendarList;
        }

        public static List getAccountList(CalendarAccountAdapter calendarAccountAdapter) {
            return calendarAccountAdapter.calendarList;
        }

        @Override
        public int getCount() {
            if (calendarList == null) {
                return 0;
            } else {
                return calendarList.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return calendarList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions, so they do not stay stable if the list changes.
            return position;
        }

        /**
         * Dropdown rows show the color indicator and black warning text, and reuse convertView
         * when the spinner passes one.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.add_calendar_owner_account_name, parent, false);
            }
            TextView tvOwnerAccount = (TextView) convertView.findViewById(R.id.tvOwnerAccount);
            TextView tvDisplayname = (TextView) convertView.findViewById(R.id.tvDisplayname);
            TextView tvWarning = (TextView) convertView.findViewById(R.id.tvWarning);
            TextView tvColor1 = (TextView) convertView.findViewById(R.id.tvColor1);
            TextView tvColor2 = (TextView) convertView.findViewById(R.id.tvColor2);

            TextView tvColor3 = (TextView) convertView.findViewById(R.id.tvColor3);

            CalendarAccount account = calendarList.get(position);

            tvOwnerAccount.setVisibility(View.VISIBLE);
            bindAccountLabels(context, tvOwnerAccount, tvDisplayname, account);

            String currrentAccountDescription = getAccountDescription(account);

            // The warning line appears only for a non-empty description that does not name the
            // account, such as the local-account text for a LOCAL calendar whose names differ from
            // it.
            if (isAccountMatch(currrentAccountDescription, account)) {
                tvWarning.setVisibility(View.GONE);
                tvColor3.setVisibility(View.GONE);
            } else {
                if (currrentAccountDescription.equals("")) {
                    tvWarning.setVisibility(View.GONE);
                    tvColor3.setVisibility(View.GONE);
                    tvWarning.setText(currrentAccountDescription);
                } else {
                    tvWarning.setVisibility(View.VISIBLE);
                    tvColor3.setVisibility(View.VISIBLE);
                    tvWarning.setText(currrentAccountDescription);
                }
            }

            tvOwnerAccount.setTextColor(0xFF000000);
            tvDisplayname.setTextColor(0xFF000000);
            tvWarning.setTextColor(0xFF000000);

            CalendarUtils.applyAccountColor(QuickAddEventDialog.this.context, tvColor1, account);

            // When both lines show the same text, the owner line is hidden so the text is not
            // repeated.
            if (tvDisplayname.getText().equals(tvOwnerAccount.getText())) {
                tvOwnerAccount.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Only calendars of type LOCAL get a description, the localized local-account string.
         * Every other type, a null account or a missing context gives an empty string.
         */
        public final String getAccountDescription(CalendarAccount account) {
            if (account != null && getContextOf(QuickAddEventDialog.this) != null) {
                try {
                    if (account.accountType != null) {
                        if (account.accountType.equals("LOCAL")) {
                            return QuickAddEventDialog.this.context.getString(R.string.local_account);
                        }

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return "";
        }

        /**
         * Draws the closed spinner row: no color views and white warning text. On small screens no
         * warning shows unless showTimezone adds the timezone and modify lines.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.add_calendar_owner_account_name, parent, false);
            }

            TextView tvOwnerAccount = (TextView) convertView.findViewById(R.id.tvOwnerAccount);
            TextView tvDisplayname = (TextView) convertView.findViewById(R.id.tvDisplayname);
            TextView tvWarning = (TextView) convertView.findViewById(R.id.tvWarning);
            TextView tvColor1 = (TextView) convertView.findViewById(R.id.tvColor1);
            TextView tvColor2 = (TextView) convertView.findViewById(R.id.tvColor2);
            TextView tvColor3 = (TextView) convertView.findViewById(R.id.tvColor3);

            CalendarAccount account = calendarList.get(position);


            String currrentAccountDescription = getAccountDescription(account);

            if (isAccountMatch(currrentAccountDescription, account)) {
                tvWarning.setVisibility(View.GONE);
                tvColor3.setVisibility(View.GONE);
            } else {
                if (currrentAccountDescription.equals("")) {
                    tvWarning.setVisibility(View.GONE);
                    tvColor3.setVisibility(View.GONE);
                    tvWarning.setText(currrentAccountDescription);
                } else {
                    tvWarning.setVisibility(View.VISIBLE);
                    tvColor3.setVisibility(View.VISIBLE);
                    tvWarning.setText(currrentAccountDescription);
                }
            }

            // Small screens drop the warning line; the timezone block below can bring it back.
            if (!ColorUtil.isLargeScreen(context)) {
                tvWarning.setVisibility(View.GONE);
            }

            if (showTimezone) {
                tvWarning.setText(currrentAccountDescription
                        + "\nTimezone: " + account.timeZone
                        + "\nModify: " + account.canModify
                );
                tvWarning.setVisibility(View.VISIBLE);
            }

            tvOwnerAccount.setVisibility(View.VISIBLE);
            bindAccountLabels(context, tvOwnerAccount, tvDisplayname, account);
            tvWarning.setTextColor(0xFFFFFFFF);

            tvColor1.setVisibility(View.GONE);
            tvColor2.setVisibility(View.GONE);
            tvColor3.setVisibility(View.GONE);

            if (tvDisplayname.getText().equals(tvOwnerAccount.getText())) {
                tvOwnerAccount.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Fills the owner and display-name labels, mapping the provider's placeholder names to
     * localized strings. Exceptions are printed, leaving the labels as far as they got.
     */
    public static void bindAccountLabels(Context context, TextView tvOwnerAccount, TextView tvDisplayname, CalendarAccount account) {
        try {

            // A null or empty owner, type or display name is replaced by an empty string on the
            // account object itself. The equals calls below therefore cannot hit null, and later
            // readers see the same values.
            if (TextUtils.isEmpty(account.ownerAccount)) {
                account.ownerAccount = "";
            }

            if (TextUtils.isEmpty(account.accountType)) {
                account.accountType = "";
            }

            if (TextUtils.isEmpty(account.displayName)) {
                account.displayName = "";
            }

            tvOwnerAccount.setText(account.ownerAccount);
            // Two owner values are replaced by app strings. For LOCAL calendars with owner
            // owner_account_local, the owner line is hidden further down.
            if (account.ownerAccount.equals("local@newcalendar")) {
                tvOwnerAccount.setText(context.getString(R.string.app_name));
            } else if (account.ownerAccount.equals("owner_account_local")) {
                tvOwnerAccount.setText(context.getString(R.string.account_displayname_local));
            }

            if (account.accountType.equals("com.xiaomi")) {
                if (account.displayName.equals("calendar_displayname_xiaomi")) {
                    tvDisplayname.setText(context.getString(R.string.xiaomi_local_calendar_name));
                } else {
                    tvDisplayname.setText(account.displayName);
                }
            } else if (account.accountType.equals("LOCAL")) {
                if (account.displayName.equals("calendar_displayname_local")) {
                    tvDisplayname.setText(context.getString(R.string.local_calendar_name));
                } else if (account.displayName.equals("calendar_displayname_birthday")) {
                    tvDisplayname.setText(context.getString(R.string.local_calendar_birthday));
                } else {
                    tvDisplayname.setText(account.displayName);
                }

                if (account.ownerAccount.equals("owner_account_local")) {
                    tvOwnerAccount.setVisibility(View.GONE);
                }

            } else {
                tvDisplayname.setText(account.displayName);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Maps an account type to the label its authenticator package declares, read through a package
     * context. A listed type whose package cannot be opened gives an empty string.
     */
    public static String getAccountLabel(Context context, String p_accountType) {
        try {
            HashMap<String, AuthenticatorDescription> map = new HashMap<String, AuthenticatorDescription>();

            AuthenticatorDescription[] accountTypes = AccountManager.get(context).getAuthenticatorTypes();
            for (int i = 0; i < accountTypes.length; i++) {
                map.put(accountTypes[i].type, accountTypes[i]);
            }

            CharSequence label = null;
            if (map.containsKey(p_accountType)) {
                try {

                    AuthenticatorDescription desc = map
                            .get(p_accountType);

                    final Context targetContext = context.createPackageContext(desc.packageName, 0);
                    label = targetContext.getResources().getText(desc.labelId);
                } catch (PackageManager.NameNotFoundException e) {
                    label = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    label = "";
                }
            }
            // For a type no authenticator lists, label is still null here, so toString throws and
            // the outer catch returns an empty string.
            return label.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Fills accountList from EventLoader.visibleCalendars in Hashtable key order, which is
     * unspecified, so spinner positions are meaningful only against this list. It then picks a
     * default calendar.
     */
    public final void initAccountSpinner() {
        ownerPreviewLayout = (LinearLayout) dialogView.findViewById(R.id.ownerAccountPreviewLayout);
        accountList = new ArrayList<CalendarAccount>();

        if (EventLoader.visibleCalendars != null) {
            Enumeration list = EventLoader.visibleCalendars.keys();

            while (list.hasMoreElements()) {
                String name = (String) list.nextElement();
                CalendarAccount account = EventLoader.visibleCalendars.get(name);
                accountList.add(account);
            }
        }

        accountAdapter = new CalendarAccountAdapter(context, accountList);

        accountSpinner = (Spinner) dialogView.findViewById(R.id.spinnerCalendarAccountEmail);
        accountSpinner.setBackground(null);

        accountSpinner.setAdapter(accountAdapter);

        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v,
                                       int position, long id) {
                // On selection, the calendar's color, reminder limits and key are copied into the
                // dialog and any chosen color index is dropped. The key is then saved to Settings
                // through refreshReminder.
                if (getAccounts(QuickAddEventDialog.this) != null) {
                    if (accountList.size() > 0) {
                        CalendarAccount account = accountList.get(position);
                        if (account != null) {
                            selectedColor = -999;
                            int accountColor = account.color;
                            eventColor = accountColor;

                            reminderFlags = account.allowedReminders;
                            reminderCount = account.maxReminders;

                            // The preview strip shows the inverted account color, while eventColor
                            // keeps the original.
                            accountColor = ColorUtil.getInvertedColor(accountColor);

                            ownerPreviewLayout.setBackgroundColor(accountColor);
                            ownerAccountKey = account.displayName + ";" + account.ownerAccount;

                            if (colorPickerEnabled) {
                                // getChangeCalendarItem returns the color menu item, so color is
                                // offered only for calendars with a palette.
                                boolean showColorOption = hasColorForCalendar(QuickAddEventDialog.this, account.id);
                                getChangeCalendarItem(QuickAddEventDialog.this).setVisible(showColorOption);
                            }

                            refreshReminder(QuickAddEventDialog.this);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // try to select default calendar
        try {
            // A saved key selects its calendar, or position 0 when none matches. Without a key,
            // three passes look in turn for a calendar whose display name equals its owner and
            // contains @, then an owner containing @gmail.com, then any display name equal to its
            // owner. If all three fail, position 0 is used.
            if (!ownerAccountKey.equals("")) {
                int pos = findDefaultAccountIndex();
                accountSpinner.setSelection(pos);
            } else if (accountList != null && accountList.size() > 0) {
                boolean found0 = false;
                int defaultAccountPos = 0;
                for (int i = 0; i != accountList.size(); i++) {
                    CalendarAccount calendarAccount = accountList.get(i);

                    if (calendarAccount.displayName.equals(calendarAccount.ownerAccount) && calendarAccount.displayName.contains("@")) {
                        defaultAccountPos = i;
                        found0 = true;
                        break;
                    }
                }
                boolean found = found0;
                // try to find gmail
                if (!found) {
                    for (int i = 0; i != accountList.size(); i++) {
                        if (accountList.get(i).ownerAccount.contains("@gmail.com")) {
                            defaultAccountPos = i;
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    for (int i = 0; i != accountList.size(); i++) {
                        CalendarAccount calendarAccount = accountList.get(i);

                        if (calendarAccount.displayName.equals(calendarAccount.ownerAccount)) {
                            defaultAccountPos = i;
                            break;
                        }
                    }
                }

                accountSpinner.setSelection(defaultAccountPos);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first index whose displayName;ownerAccount string equals the saved key. It
     * returns 0 when there is no match, the list is empty or an exception occurs.
     */
    public final int findDefaultAccountIndex() {
        try {
            if (accountList != null && accountList.size() > 0) {
                for (int i = 0; i != accountList.size(); i++) {
                    CalendarAccount calendarAccount = accountList.get(i);
                    String s = calendarAccount.displayName + ";" + calendarAccount.ownerAccount;
                    if (s.equals(ownerAccountKey)) {
                        return i;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Reads the account at the spinner position from the adapter's list. With no selection the
     * position is -1, so the list lookup throws and the caught exception leaves null; a missing
     * spinner or adapter also gives null.
     */
    public final CalendarAccount getSelectedAccount() {
        CalendarAccount account = null;

        try {
            if (accountSpinner != null) {
                int pos = accountSpinner.getSelectedItemPosition();
                if (accountAdapter != null) {
                    account = (CalendarAccount) CalendarAccountAdapter.getAccountList(accountAdapter).get(pos);
                    if (account != null) {
                        return account;
                    }
                    return null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return account;
    }

    /**
     * Keeps the end exactly one hour after the start and refreshes the labels; Calendar.add rolls
     * across midnight, so 23:30 gives an end of 00:30 the next day. Each date and time change
     * calls this, so any separately set end is overwritten.
     */
    public static void setEndOneHourAfterStart() {
        endCalendar.setTime(startCalendar.getTime());
        endCalendar.add(Calendar.HOUR_OF_DAY, 1);
        updateDateLabels();
    }

    public static void refreshEndCalendar() {
        setEndOneHourAfterStart();
    }

    /**
     * The date label carries both date and time, with the time in parentheses for Japanese. The
     * separate time label is also bound from startCalendar.
     */
    public static void updateDateLabels() {
        if (Settings.isJapanese) {
            fromDateView.setText(CalendarService.dateFormat.format(startCalendar.getTime())
                    + " (" + CalendarService.timeFormat.format(startCalendar.getTime()) + ")"

            );
        } else {
            fromDateView.setText(CalendarService.dateFormat.format(startCalendar.getTime())
                    + " " + CalendarService.timeFormat.format(startCalendar.getTime()));
        }

        DateTextBinder.bindDate(startCalendar, CalendarService.timeOnlyFormat, fromTimeView);
    }

    /**
     * The picker reads and writes the static startCalendar, so it needs no arguments. The tap is
     * recorded through CalendarUtils.
     */
    public void showDatePicker(View v) {
        DatePickerFragment datePickerFragment = new DatePickerFragment();

        datePickerFragment.show(getActivity().getSupportFragmentManager(), "Date");
        CalendarUtils.recordClick(context, v);
    }

    /**
     * Opens a time picker seeded from the start hour and minute. Both the live change listener and
     * OK write hour and minute into startCalendar and move the end to one hour later, so the start
     * changes even before OK is pressed.
     */
    public void showTimePicker(View v) {
        int startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
        int startMin = startCalendar.get(Calendar.MINUTE);


        TimeZone tz = startCalendar.getTimeZone();

        if (showTimezone) {
            Toast.makeText(context, "Timezone (event): " + tz.getID(), Toast.LENGTH_SHORT).show();
        }

        TimePicker.OnTimeChangedListener timeChangeListener = new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(final TimePicker view, final int hours, final int minutes) {
                getStartCalendar().set(Calendar.HOUR_OF_DAY, hours);
                startCalendar.set(Calendar.MINUTE, minutes);
                setEndOneHourAfterStart();
            }
        };

        final TimePickerFragment timeDialog = new TimePickerFragment(context, timeChangeListener, startHour, startMin, CalendarService.is24Hour, context.getString(R.string.from_time));

        timeDialog.okListener = new TimePickerFragment.OnTimeOkListener() {
            @Override
            public void onOk() {
                try {
                    // getHour and getMinute are read straight from the picker. If this throws, the
                    // exception is printed and the start keeps the last live value.
                    final int hours = timeDialog.timePicker.getHour();
                    final int minutes = timeDialog.timePicker.getMinute();

                    getStartCalendar().set(Calendar.HOUR_OF_DAY, hours);
                    startCalendar.set(Calendar.MINUTE, minutes);
                    setEndOneHourAfterStart();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        timeDialog.cancelListener = new TimePickerFragment.OnTimeCancelListener() {
            @Override
            public void onCancel() {
                showTimePicker(null);

                timeDialog.dismiss();
            }
        };

        timeDialog.show(getActivity().getSupportFragmentManager(), "Time");
    }

    public static Calendar getStartCalendar() {
        return startCalendar;
    }

    public static int setColorFromPicker(QuickAddEventDialog context, int event_color) {
        context.eventColor = event_color;
        return event_color;
    }

    // region account color
    public static boolean hasColorForCalendar(QuickAddEventDialog context, long calendarId) {
        return context.hasColorEntry(calendarId);
    }

    /**
     * True only when a visible calendar has this id and its palette loads non-null. The search
     * stops at the first id match, and an id of -1 or no table gives false; each call reloads
     * colors into colorLoader.
     */
    public final boolean hasColorEntry(long calendarId) {
        if (EventLoader.visibleCalendars != null && calendarId != -1) {
            Enumeration list = EventLoader.visibleCalendars.keys();
            while (list.hasMoreElements()) {
                String str = (String) list.nextElement();
                CalendarAccount potentialAccount = EventLoader.visibleCalendars.get(str);
                if (potentialAccount.id == calendarId) {
                    int[] colorList = loadEventColors(potentialAccount.accountName, potentialAccount.accountType);
                    if (colorList != null) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Runs the same search as hasColorEntry and returns the palette of the first visible calendar
     * with this id, or null.
     */
    public final int[] getColorsForCalendar(long calendarId) {
        if (EventLoader.visibleCalendars != null && calendarId != -1) {
            Enumeration list = EventLoader.visibleCalendars.keys();
            while (list.hasMoreElements()) {
                String str = (String) list.nextElement();
                CalendarAccount potentialAccount = EventLoader.visibleCalendars.get(str);

                if (potentialAccount.id == calendarId) {
                    return loadEventColors(potentialAccount.accountName, potentialAccount.accountType);
                }
            }
        }

        return null;
    }

    /**
     * Creates the color helper on first use and keeps it, so the color listener's colorMap lookup
     * uses the helper that loaded the last palette. It needs a non-null context.
     */
    public final int[] loadEventColors(String accountName, String accountType) {
        if (colorLoader == null) {
            colorLoader = new CalendarColorHelper();
        }
        return colorLoader.loadColors(
                context.getContentResolver(), context, accountName, accountType);
    }

    // endregion account color

    public static MenuItem getChangeCalendarItem(QuickAddEventDialog context) {
        // Returns the color menu item.
        return context.colorItem;
    }

    public static ArrayList getAccounts(QuickAddEventDialog context) {
        return context.accountList;
    }

    /**
     * Only saves the current calendar key to Settings.
     */
    public static void refreshReminder(final QuickAddEventDialog context) {
        context.saveOwnerKey();
    }

    public static String setOwnerKeyFromPicker(QuickAddEventDialog context, String reminderFlags) {
        context.reminderFlags = reminderFlags;
        return reminderFlags;
    }

    public static boolean isShowTimezone(QuickAddEventDialog context) {
        return context.showTimezone;
    }

    public static int setReminderMethod(QuickAddEventDialog context, int reminderCount) {
        context.reminderCount = reminderCount;
        return reminderCount;
    }

    public static String setOwnerAccountKey(QuickAddEventDialog context, String key) {
        context.ownerAccountKey = key;
        return key;
    }

    public static CalendarColorHelper getColorLoader(QuickAddEventDialog context) {
        return context.colorLoader;
    }

    public static int setSelectedColor(QuickAddEventDialog context, int selColor) {
        context.selectedColor = selColor;
        return selColor;
    }

    public static LinearLayout getAccountLayout(QuickAddEventDialog context) {
        return context.ownerPreviewLayout;
    }

    /**
     * A date picker bound to the static startCalendar: it opens on the start date, writes the
     * chosen date back and then resets the end.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        public EventDatePickerDialog pickerDialog = null;

        /**
         * Keeps a reference to the shown dialog so that a configuration change, such as rotation,
         * can re-lay it out.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            EventDatePickerDialog current = pickerDialog;
            if (current != null) {
                current.refreshLayout();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int year = getStartCalendar().get(Calendar.YEAR);
            int month = startCalendar.get(Calendar.MONTH);
            int day = startCalendar.get(Calendar.DAY_OF_MONTH);
            EventDatePickerDialog dateDialog = new EventDatePickerDialog(getActivity(), this, year, month, day);
            pickerDialog = dateDialog;
            dateDialog.cancelListener = new EventDatePickerDialog.OnDateCancelListener() {
                @Override
                public void onCancel() {
                    new DatePickerFragment().show(DatePickerFragment.this.getActivity().getSupportFragmentManager(), "Date");
                    DatePickerFragment.this.dismiss();
                }
            };
            return dateDialog;
        }

        /**
         * The month is zero-based, as in Calendar. The start's hour and minute are kept, and the
         * end moves to one hour after the new start.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            getStartCalendar().set(Calendar.DAY_OF_MONTH, dayOfMonth);
            startCalendar.set(Calendar.MONTH, month);
            startCalendar.set(Calendar.YEAR, year);
            setEndOneHourAfterStart();
        }
    }
}
