package info.selmevia.calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;

/**
 * The date picker of the quick dialogs. Its neutral button switches between the calendar and the
 * spinner picker (Settings.useDatePickerCalendarView); the host then opens a fresh picker through
 * cancelListener.
 */
public class EventDatePickerDialog extends DatePickerDialog {
    public OnDateCancelListener cancelListener;

    public interface OnDateCancelListener {
        void onCancel();
    }

    public EventDatePickerDialog(Activity activity, OnDateSetListener listener, int year, int month, int day) {
        super(activity, Settings.useDatePickerCalendarView ? 0 : android.R.style.Theme_Holo_Light_Dialog,
                listener, year, month, day);
        final Activity host = activity;
        setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.switch_view), (dialog, which) -> {
            Settings.getInstance(host).setUseDatePickerCalendarView(!Settings.useDatePickerCalendarView);
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
        });
    }

    /** Lays the picker out again, after a rotation. */
    public void refreshLayout() {
        getDatePicker().requestLayout();
    }
}
