package info.selmevia.calendar;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A time picker dialog: OK hands the picked time to okListener; the neutral button switches
 * between the clock and the spinner picker (Settings.useTimePickerClockView) and calls
 * cancelListener, whose host opens a fresh picker.
 */
public class TimePickerFragment extends DialogFragment {
    public interface OnTimeOkListener {
        void onOk();
    }

    public interface OnTimeCancelListener {
        void onCancel();
    }

    public OnTimeOkListener okListener;
    public OnTimeCancelListener cancelListener;
    public TimePicker timePicker;
    private final Context context;
    private final TimePicker.OnTimeChangedListener changeListener;
    private final int hour, minute;
    private final boolean is24Hour;
    private final String title;

    public TimePickerFragment(Context context, TimePicker.OnTimeChangedListener changeListener, int hour, int minute, boolean is24Hour, String title) {
        this.context = context;
        this.changeListener = changeListener;
        this.hour = hour;
        this.minute = minute;
        this.is24Hour = is24Hour;
        this.title = title;
    }

    /**
     * The fragment manager's constructor, used when it re-creates the picker after the screen
     * turns or the process restarts. The listeners can't come back, so the picker closes itself.
     */
    public TimePickerFragment() {
        this(null, null, 0, 0, false, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context themed = Settings.useTimePickerClockView ? context
                : new android.view.ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
        timePicker = new TimePicker(themed);
        timePicker.setIs24HourView(is24Hour);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        timePicker.setOnTimeChangedListener(changeListener);
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(timePicker)
                .setPositiveButton(android.R.string.ok, (DialogInterface d, int w) -> {
                    if (okListener != null) {
                        okListener.onOk();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.switch_view, (DialogInterface d, int w) -> {
                    Settings.getInstance(context).setUseTimePickerClockView(!Settings.useTimePickerClockView);
                    if (cancelListener != null) {
                        cancelListener.onCancel();
                    }
                })
                .create();
    }
}
