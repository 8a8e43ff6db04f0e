package info.selmevia.calendar;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A dialog for picking a year and month to go to.
 */
public class GoToDateDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public final Calendar calendar;

    public static final String YEAR_KEY = "year";
    public static final String MONTH_KEY = "month";
    public static final String DAY_KEY = "day";

    public Context context;

    public final Toolbar toolbar;
    public boolean titlePending = true;

    public final DatePickerDialog.OnDateSetListener dateSetListener;
    public final DatePicker datePicker;

    public NumberPicker yearPicker;
    public EditText yearEdit;

    public int initYear;
    public int initMonth;
    public int initDay;

    // Last year typed into yearEdit
    public int typedYear   = Integer.MIN_VALUE;
    // Latched at the ACTION_DOWN of the OK button — cleared on confirm
    public int confirmedYear = Integer.MIN_VALUE;

    // Re-inits the picker and updates the title on each date change
    public DatePicker.OnDateChangedListener dateChangeListener =
            new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int month, int day) {
                    // Re-applies the date and keeps this listener registered.
                    datePicker.init(year, month, day, this);
                    updateTitle(year, month, day);
                }
            };

    /**
     * @param context     The context the dialog is to run in.
     * @param callBack    How the parent is notified that the date is set.
     * @param year        The initial year of the dialog.
     * @param monthOfYear The initial month of the dialog.
     * @param dayOfMonth  The initial day of the dialog.
     */
    public GoToDateDialog(Context context,
                          DatePickerDialog.OnDateSetListener callBack,
                          int year,
                          int monthOfYear,
                          int dayOfMonth) {
        this(context, R.style.MyMaterialDialog, callBack, year, monthOfYear, dayOfMonth);
        this.context = context;
    }

    /**
     * @param context     The context the dialog is to run in.
     * @param theme       the theme to apply to this dialog
     * @param callBack    How the parent is notified that the date is set.
     * @param year        The initial year of the dialog.
     * @param monthOfYear The initial month of the dialog.
     * @param dayOfMonth  The initial day of the dialog.
     */
    public GoToDateDialog(Context context,
                          int theme,
                          DatePickerDialog.OnDateSetListener callBack,
                          int year,
                          int monthOfYear,
                          int dayOfMonth) {
        super(context, theme);
        this.context = context;

        dateSetListener = callBack;

        calendar = Calendar.getInstance();

        Context themeContext = getContext();
        setButton(BUTTON_POSITIVE, themeContext.getText(R.string.ok), this);
        // Both buttons route to onClick. In onShow, the positive button's click listener is
        // replaced, so OK runs confirm() without the automatic dismiss, and an out-of-range year
        // leaves the dialog open.
        setButton(BUTTON_NEGATIVE, themeContext.getText(R.string.cancel), this);
        setIcon(0);

        if (Settings.isJapanese) {
            Locale.setDefault(Locale.JAPAN);
        }

        final LayoutInflater inflater =
                (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.date_picker_dialog_go_to_date, null);
        setView(view);

        datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        datePicker.updateDate(year, monthOfYear, dayOfMonth);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // No null check here, so the layout must contain R.id.toolbar.
        toolbar.setTitle(context.getString(R.string.goto_date));

        initYear  = year;
        initMonth = monthOfYear;
        initDay   = dayOfMonth;

        datePicker.init(year, monthOfYear, dayOfMonth, dateChangeListener);
        // Only the upper bound is set. The lower bound stays at DatePicker's own default.
        datePicker.setMaxDate(CalendarUtils.toCalendar(1, 0, MainActivity.maxYear).getTime().getTime());

        if (MainActivity.blockDescendantFocus) {
            datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        }

        ViewCompat.setImportantForAccessibility(view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Hide the day spinner of the system DatePicker
        try {
            // Looks up the platform's "day" view id by name. If the id or view isn't found, the
            // exception is caught and the day spinner stays visible.
            int spinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
            View spinner = datePicker.findViewById(spinnerId);
            spinner.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        updateTitle(year, monthOfYear, dayOfMonth);

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog is shown, which is why this is
                // wired in onShow.
                View positiveButton = getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirm();
                        }
                    });
                    // Read yearEdit as soon as the OK button is pressed
                    positiveButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Reading at touch-down captures the typed text before the click
                            // handler runs confirm().
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                readYearEdit();
                            }
                            return false; // let the normal click still fire
                        }
                    });
                }
                // Find the DatePicker's year NumberPicker after the view is laid out
                datePicker.post(new Runnable() {
                    @Override
                    public void run() {
                        findYearPicker();
                    }
                });
            }
        });
    }

    // -----------------------------------------------------------------------
    private String colorize(String txt, int dayOfWeek) {
        if (dayOfWeek == Calendar.SUNDAY) {
            txt = "<font color=#ff2200>" + txt + "</font>";
        } else if (dayOfWeek == Calendar.SATURDAY) {
            txt = "<font color=#259b24>" + txt + "</font>";
        } else {
            txt = "<font color=#0277bd>" + txt + "</font>";
        }
        return txt;
    }

    /* Reads the typed year from yearEdit into confirmedYear,
       falling back to typedYear. */
    public final void readYearEdit() {
        // Reset first so a value from an earlier press is never reused.
        confirmedYear = Integer.MIN_VALUE;
        if (yearEdit != null && yearEdit.getText() != null) {
            String ty = yearEdit.getText().toString().trim();
            if (!ty.isEmpty()) {
                try { confirmedYear = Integer.parseInt(ty); }
                catch (NumberFormatException ignored) { confirmedYear = Integer.MIN_VALUE; }
            }
        }
        // Fall back to the last live onTextChanged read
        if (confirmedYear == Integer.MIN_VALUE) {
            // typedYear may itself be MIN_VALUE. The sentinel then stays, and resolveYear reads
            // the field or spinner instead.
            confirmedYear = typedYear;
        }
    }

    /* Finds the DatePicker's year NumberPicker by walking the view tree,
       and its child EditText so we can listen for live typing. */
    public final void findYearPicker() {
        // Runs only once. It is called from onShow and again from confirm.
        if (yearPicker != null) return;
        ArrayList<NumberPicker> found = new ArrayList<NumberPicker>();
        collectNumberPickers(datePicker, found);

        // The picker with the largest range is taken as the year picker
        NumberPicker best = null;
        int bestRange = -1;
        for (int i = 0; i < found.size(); i++) {
            NumberPicker np = found.get(i);
            int range = np.getMaxValue() - np.getMinValue();
            if (range > bestRange) { bestRange = range; best = np; }
        }
        if (best != null) {
            yearPicker = best;
            yearEdit = findEditText(yearPicker);
            if (yearEdit != null) {
                yearEdit.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    // Keeps typedYear current. Empty or unparseable text sets it back to
                    // MIN_VALUE.
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            if (s.length() > 0) typedYear = Integer.parseInt(s.toString());
                            else typedYear = Integer.MIN_VALUE;
                        } catch (NumberFormatException ignored) { typedYear = Integer.MIN_VALUE; }
                    }
                    @Override public void afterTextChanged(Editable s) {}
                });
            }
        }
    }

    /**
     * Depth-first, so pickers are collected in layout order.
     */
    public final void collectNumberPickers(View view, List<NumberPicker> out) {
        if (view instanceof NumberPicker) {
            out.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectNumberPickers(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Returns the first EditText found depth-first, or null if there is none.
     */
    public final EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText result = findEditText(group.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    public DatePicker getDatePicker() {
        return datePicker;
    }

    public void setMaxDate(long maxDate) {
        if (datePicker != null) datePicker.setMaxDate(maxDate);
    }

    public void setMinDate(long minDate) {
        if (datePicker != null) datePicker.setMinDate(minDate);
    }

    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        datePicker.updateDate(year, monthOfYear, dayOfMonth);
    }

    // -----------------------------------------------------------------------

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The OK button is also handled in setOnShowListener via a direct OnClickListener.
        // Nothing to do for BUTTON_NEGATIVE (Cancel).
        if (which == DialogInterface.BUTTON_POSITIVE) {
            confirm();
        }
    }

    // Goes to the entered year if it is in range, otherwise shows the nearest allowed year
    public final void confirm() {
        // If OnShowListener didn't find the picker yet, do it now
        if (yearPicker == null) findYearPicker();

        // A year latched at touch-down wins even when it lies outside the allowed range. The range
        // check below handles that.
        int year = resolveYear();

        // Clear confirmedYear for the next press
        confirmedYear = Integer.MIN_VALUE;

        long minDateMs = datePicker.getMinDate();
        long maxDateMs = datePicker.getMaxDate();
        // Both bounds are converted to years in the default time zone, the same zone getYearOf
        // uses.
        int minYear = getYearOf(minDateMs);
        int maxYear = getYearOf(maxDateMs);

        if (year >= minYear && year <= maxYear) {
            if (yearPicker != null) yearPicker.setValue(year);
            // Month and day are kept from the picker. Only the year changes.
            datePicker.updateDate(year, datePicker.getMonth(), datePicker.getDayOfMonth());
            Toast.makeText(getContext(), getContext().getString(R.string.loading), Toast.LENGTH_SHORT).show();
            // The callback runs before dismiss(). onStop reports nothing, so this is the only path
            // that notifies it.
            notifyDateSet();
            dismiss();
        } else {
            // Out of range: put it on the spinner so user sees it changed, keep dialog open
            int clamped = year < minYear ? minYear : maxYear;
            if (yearPicker != null) yearPicker.setValue(clamped);
            if (yearEdit != null) {
                // setText also fires the TextWatcher, which sets typedYear to the clamped year.
                // The reset below clears that.
                yearEdit.setText(String.valueOf(clamped));
                CalendarUtils.moveCursorToEnd(yearEdit);
            }
            typedYear = Integer.MIN_VALUE;
        }
    }

    // Priority: latched at ACTION_DOWN > typed year > spinner value
    public final int resolveYear() {
        if (confirmedYear != Integer.MIN_VALUE) return confirmedYear;
        int year = datePicker.getYear();
        if (yearEdit != null && yearEdit.getText() != null) {
            String ty = yearEdit.getText().toString().trim();
            if (!ty.isEmpty()) {
                // Unparseable text falls back to the spinner's year.
                try { year = Integer.parseInt(ty); } catch (NumberFormatException e) { year = datePicker.getYear(); }
            } else if (typedYear != Integer.MIN_VALUE) {
                year = typedYear;
            }
        } else if (typedYear != Integer.MIN_VALUE) {
            year = typedYear;
        }
        return year;
    }

    // Returns the year portion of a millisecond timestamp
    public final int getYearOf(long timeMs) {
        // Uses the default time zone, matching the Calendar used for the picker bounds.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMs);
        return cal.get(Calendar.YEAR);
    }

    private void notifyDateSet() {
        if (dateSetListener != null) {
            // Clears focus so text typed into a spinner is committed before the date is read.
            datePicker.clearFocus();
            dateSetListener.onDateSet(datePicker, datePicker.getYear(),
                    datePicker.getMonth(), datePicker.getDayOfMonth());
        }
    }

    /**
     * The toolbar shows the "go to date" title in spinner view and the fixed picker title once in
     * calendar view. The date itself never appears in this title.
     */
    private void updateTitle(int year, int month, int day) {
        if (!datePicker.getCalendarViewShown()) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            try {
                if (toolbar != null && context != null) {
                    toolbar.setTitle(context.getString(R.string.goto_date));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            titlePending = true;
        } else {
            if (titlePending) {
                titlePending = false;
                try {
                    if (toolbar != null && context != null) {
                        toolbar.setTitle(context.getString(R.string.date_picker_dialog_title));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(YEAR_KEY, datePicker.getYear());
        state.putInt(MONTH_KEY, datePicker.getMonth());
        state.putInt(DAY_KEY, datePicker.getDayOfMonth());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int year  = savedInstanceState.getInt(YEAR_KEY);
        int month = savedInstanceState.getInt(MONTH_KEY);
        int day   = savedInstanceState.getInt(DAY_KEY);
        // Restores the date and re-registers dateChangeListener.
        datePicker.init(year, month, day, dateChangeListener);
    }

    @Override
    public void onStop() {
        // Unlike CalendarDatePickerDialog, stopping reports nothing here.
        super.onStop();
    }
}
