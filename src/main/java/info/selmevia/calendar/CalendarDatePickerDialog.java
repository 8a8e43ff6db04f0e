/*
 * A date-picking dialog that inflates either a calendar-view or a spinner layout, depending on
 * Settings.useDatePickerCalendarView. It keeps the picked date in the title, coloured by weekday
 * and optionally followed by lunar text. The date is reported to the OnDateSetListener from
 * onStop, so any dismissal delivers it. The toolbar menu saves the other view mode, then after 600
 * ms dismisses the dialog and calls OnDateChangeListener.onSelected so the caller can react. Title
 * rebuilding goes through onDateChanged and updateTitle, which share the calendar scratch field
 * and the static lunarCache.
 */
package info.selmevia.calendar;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Date picker dialog that shows either a calendar view or spinners, with the
 * picked date (and optionally its lunar date) in the title.
 */
public class CalendarDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
        DatePicker.OnDateChangedListener {

    /**
     * Notified after the dialog was dismissed to switch between calendar view and spinner view.
     */
    public interface OnDateChangeListener {
        /**
         * Called from the toolbar's delayed runnable after the view-mode setting was changed and
         * the dialog dismissed; it receives no date.
         */
        void onSelected();
    }

    /**
     * Set through setActionListener; when null, a view-mode switch only dismisses the dialog.
     */
    public OnDateChangeListener listener;

    /**
     * Scratch Calendar reused by updateTitle; it starts at the current time, and only year, month
     * and day are overwritten, so the time of day stays from construction.
     */
    public final Calendar calendar;

    public static final String YEAR_KEY = "year";
    public static final String MONTH_KEY = "month";
    public static final String DAY_KEY = "day";

    /**
     * Static, so it is shared by every instance and never cleared here; each distinct
     * CalendarUtils.getLunarKey value builds its LunarDate once.
     */
    public static Hashtable<String, LunarDate> lunarCache = new Hashtable<String, LunarDate>();

    /**
     * Decided in the constructor from Settings.useDatePickerCalendarView; true means the spinner
     * layout was inflated.
     */
    public boolean useSpinnerView = false;

    public Context context;

    /**
     * Stays null when there is no toolbar or it lacks tvTitle; updateTitle then falls back to the
     * dialog's own title.
     */
    public TextView titleView = null;
    /**
     * Lets the calendar-view branch of updateTitle write the fixed title once after a date title;
     * it starts true, so the first such call writes it.
     */
    public boolean titleNeedsReset = true;
    public final Toolbar toolbar;

    /**
     * Wraps HTML text in a font tag picked by the Calendar weekday constant: one colour for
     * SUNDAY, one for SATURDAY and a third for every other day. For example, Calendar.SUNDAY (1)
     * takes the first branch. The result is parsed by Html.fromHtml in updateTitle.
     */
    public final String colorize(String txt, int dayOfWeek)
    {
        if (dayOfWeek == Calendar.SUNDAY) {
            txt = "<font color=#ff2200>" + txt + "</font>";
        } else if (dayOfWeek == Calendar.SATURDAY) {
            txt = "<font color=#259b24>" + txt + "</font>";
        } else {
            txt = "<font color=#0277bd>" + txt + "</font>";
        }

        return txt;
    }

    public final DatePickerDialog.OnDateSetListener dateSetListener;

    public final DatePicker datePicker;

    public DatePicker getDatePicker() {
        return datePicker;
    }

    /**
     * In calendar mode on a non-large screen, visibility follows CalendarUtils.shouldShowToolbar.
     * In spinner mode or on a large screen, the toolbar is always shown. Without a context or
     * toolbar nothing happens.
     */
    public void updateToolbarVisibility() {

        if (context == null || toolbar == null) {
            return;
        }

        if (!useSpinnerView) {
            if (!ColorUtil.isLargeScreen(context)) {
                if (CalendarUtils.shouldShowToolbar(context)) {
                    toolbar.setVisibility(View.VISIBLE);
                } else {
                    toolbar.setVisibility(View.GONE);
                }
                return;
            }
        }

        toolbar.setVisibility(View.VISIBLE);

    }

    /**
     * datePicker is final and comes from findViewById, so it is null only if the layout lacks
     * R.id.datePicker.
     */
    public void setMaxDate(long maxDate) {
        if (datePicker != null) {
            datePicker.setMaxDate(maxDate);
        }
    }

    public void setMinDate(long minDate) {
        if (datePicker != null) {
            datePicker.setMinDate(minDate);
        }
    }

    public void setActionListener(OnDateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Static read of the listener field, used by the menu runnables through
     * CalendarDatePickerDialog.this.
     */
    public static OnDateChangeListener getListener(CalendarDatePickerDialog adapter) {
        return adapter.listener;
    }

    /**
     * @param context              The context the dialog is to run in.
     * @param callBack             How the parent is notified that the date is set.
     * @param year                 The initial year of the dialog.
     * @param monthOfYear          The initial month of the dialog.
     * @param dayOfMonth           The initial day of the dialog.
     */
    public CalendarDatePickerDialog(Context context,
                                    DatePickerDialog.OnDateSetListener callBack,
                                    int year,
                                    int monthOfYear,
                                    int dayOfMonth) {
        // Delegates with the AppCompat light dialog theme.
        this(context, R.style.Theme_AppCompat_Light_Dialog, callBack, year, monthOfYear, dayOfMonth);
        this.context = context;
    }

    @Override
    public void onStop() {
        // Runs before super.onStop on every stop, so OK, back and the view-mode switch's dismiss
        // all deliver the current date.
        notifyDateSet();
        super.onStop();
    }

    /**
     * @param context              The context the dialog is to run in.
     * @param theme                the theme to apply to this dialog
     * @param callBack             How the parent is notified that the date is set.
     * @param year                 The initial year of the dialog.
     * @param monthOfYear          The initial month of the dialog.
     * @param dayOfMonth           The initial day of the dialog.
     */
    public CalendarDatePickerDialog(Context context,
                                    int theme,
                                    DatePickerDialog.OnDateSetListener callBack,
                                    int year,
                                    int monthOfYear,
                                    int dayOfMonth) {
        // super must run first; getContext below then returns the themed context used for the
        // button text and the inflater.
        super(context, theme);
        this.context = context;

        dateSetListener = callBack;

        calendar = Calendar.getInstance();

        Context themeContext = getContext();
        // The only button; its handler does nothing, and the date goes out through dismissal and
        // onStop.
        setButton(BUTTON_POSITIVE, themeContext.getText(R.string.ok), this);
        setIcon(0);

        if (Settings.isJapanese) {
            // Locale.setDefault changes the process-wide default, which affects DateUtils
            // formatting here and all other locale-dependent code.
            Locale.setDefault(Locale.JAPAN);
        }



        final LayoutInflater inflater = (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The calendar layout is inflated first and replaced below when the setting is off; the
        // setting is read after CalendarUtils.prepareActivity(context, null).
        View view = inflater.inflate(R.layout.date_picker_dialog_default_with_calendar_view_for_android5_plus, null);
        useSpinnerView = false;

        CalendarUtils.prepareActivity(context, null);
        if (!Settings.useDatePickerCalendarView) {
            view = inflater.inflate(R.layout.date_picker_dialog_default_with_spinner_view_for_android5_plus, null);
            useSpinnerView = true;
        }

        if (useSpinnerView) {
            try {
                // This local shadows the field, which is not assigned until later; 20 dp is
                // converted to pixels for the left and right padding only.
                DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
                if (datePicker != null) {
                    int sidePadding = (int)CalendarUtils.dpToPx(context, 20.0F);
                    datePicker.setPadding(sidePadding,0,sidePadding,0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        setView(view);

        // When present, title text goes to tvTitle inside it, and the menu below is attached to
        // it.
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            titleView = toolbar.findViewById(R.id.tvTitle);
            CalendarUtils.applyToolbarStyle(context, toolbar);
            CalendarUtils.applyToolbarIcons(context, toolbar);
        }


        // Assigned once; the rest of the constructor dereferences it with no null check.
        datePicker = (DatePicker) view.findViewById(R.id.datePicker);

        if (toolbar != null) {
            try {
                toolbar.inflateMenu(R.menu.date_picker_menu);

                // The check marks mirror the current setting: item1 is the calendar view and item2
                // the spinner view.
                MenuItem item1 = toolbar.getMenu().findItem(R.id.action_date_picker_calendar_view);
                MenuItem item2 = toolbar.getMenu().findItem(R.id.action_date_picker_spinner_view);
                if (Settings.useDatePickerCalendarView) {
                    item1.setChecked(true);
                    item2.setChecked(false);
                } else {
                    item1.setChecked(false);
                    item2.setChecked(true);
                }

                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Picking the mode already in use does nothing. Otherwise the opposite
                        // setting is saved and a runnable is posted 600 ms later. Returning false
                        // reports the click as not consumed.
                        switch (item.getItemId()) {
                            case R.id.action_date_picker_calendar_view:
                                if (!Settings.useDatePickerCalendarView) {
                                    if (context != null) {
                                        Settings.getInstance(context).setUseDatePickerCalendarView(true);

                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // isShowing keeps an already-dismissed dialog from
                                                // being dismissed again; the listener is called
                                                // either way.
                                                if (isShowing()) {
                                                    dismiss();
                                                }
                                                if (getListener(CalendarDatePickerDialog.this) != null) {
                                                    CalendarDatePickerDialog.this.listener.onSelected();
                                                }
                                            }
                                        }, 600);

                                    }
                                }
                                break;

                            case R.id.action_date_picker_spinner_view:
                                if (Settings.useDatePickerCalendarView) {
                                    if (context != null) {
                                        Settings.getInstance(context).setUseDatePickerCalendarView(false);

                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isShowing()) {
                                                    dismiss();
                                                }
                                                if (getListener(CalendarDatePickerDialog.this) != null) {
                                                    CalendarDatePickerDialog.this.listener.onSelected();
                                                }
                                            }
                                        }, 600);


                                    }
                                }
                                break;
                        }
                        return false;
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        updateToolbarVisibility();

        // Both bounds come from CalendarUtils.toCalendar(1, 0, year): MainActivity.maxYear for the
        // maximum and 1970 for the minimum.
        datePicker.setMaxDate(CalendarUtils.toCalendar(1, 0, MainActivity.maxYear).getTime().getTime());
        datePicker.setMinDate(CalendarUtils.toCalendar(1, 0, 1970).getTime().getTime());

        if (MainActivity.blockDescendantFocus) {
            datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        }

        // Marks the whole dialog view as not important for accessibility services.
        ViewCompat.setImportantForAccessibility(view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);


        // init registers this dialog as the change listener; the first title comes from the
        // explicit updateTitle call that follows.
        datePicker.init(year, monthOfYear, dayOfMonth, this);


        updateTitle(year, monthOfYear, dayOfMonth);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // OK dismisses the dialog, and onStop then reports the date once.
    }

    /**
     * Passes the picked date to the OnDateSetListener, if one was given.
     */
    public final void notifyDateSet() {
        try {
            if (dateSetListener != null) {
                // clearFocus lets a spinner commit a value typed into its text field before the
                // fields are read. Any exception is printed, so onStop still reaches super.onStop.
                datePicker.clearFocus();
                dateSetListener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        datePicker.updateDate(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // Re-initialises the picker with the new date and this listener before rebuilding the
        // title.
        datePicker.init(year, month, day, this);
        updateTitle(year, month, day);
    }

    public final void updateTitle(int year, int month, int day) {
        // With the calendar view shown, only a fixed title is written, once per switch. Otherwise
        // the title is the formatted date.
        if (!datePicker.getCalendarViewShown()) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            // Abbreviated weekday and month plus the year, ordered by the locale that DateUtils
            // uses.
            String title = DateUtils.formatDateTime(context,
                    calendar.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);

            try {
                if (CalendarUtils.isLunarEnabled(context)) {
                    LunarDate lunar;

                    // A cached LunarDate is reused when its key is present; otherwise one is built
                    // from calendar and stored.
                    String key = CalendarUtils.getLunarKey(calendar);

                    if (lunarCache.containsKey(key)) {
                        lunar = lunarCache.get(key);
                    } else {
                        lunar = new LunarDate(calendar);

                        lunarCache.put(key, lunar);
                    }
                    String lunarStr = lunar.getLunarDateText();

                    // Without a context, the lunar name prefix is left out and only the lunar text
                    // follows the line break.
                    if (context == null) {
                        title = title + "<BR>" + lunarStr;
                    } else {
                        title = title + "<BR>" + context.getString(R.string.lunar_name) + " " + lunarStr;
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The colour wraps the whole title, including the lunar line.
            title = colorize(title, calendar.get(Calendar.DAY_OF_WEEK));

            if (titleView != null) {
                titleView.setText(Html.fromHtml(title));
            } else {
                this.setTitle(Html.fromHtml(title));
            }

            // Re-arms the flag so that a later calendar-view call writes the fixed title again.
            titleNeedsReset = true;
        } else {
            if (titleNeedsReset) {
                titleNeedsReset = false;
                if (titleView != null) {
                    titleView.setText(R.string.date_picker_dialog_title);
                } else {
                    this.setTitle(R.string.date_picker_dialog_title);
                }

            }
        }

    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Saved under the same keys that onRestoreInstanceState reads back.
        state.putInt(YEAR_KEY, datePicker.getYear());
        state.putInt(MONTH_KEY, datePicker.getMonth());
        state.putInt(DAY_KEY, datePicker.getDayOfMonth());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Bundle.getInt gives 0 for an absent key, so a bundle missing these entries restores year
        // 0, January, day 0.
        int year = savedInstanceState.getInt(YEAR_KEY);
        int month = savedInstanceState.getInt(MONTH_KEY);
        int day = savedInstanceState.getInt(DAY_KEY);
        // Restores the date and re-registers this dialog as listener, then rebuilds the title.
        datePicker.init(year, month, day, this);
        updateTitle(year, month, day);
    }
}
