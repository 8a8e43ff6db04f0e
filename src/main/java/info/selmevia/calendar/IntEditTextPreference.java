package info.selmevia.calendar;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A number typed in an EditTextPreference and kept as an int, as Settings reads it with getInt
 * (the counter widget's sp_widget_counter_value). An empty field keeps 0.
 */
public class IntEditTextPreference extends EditTextPreference {

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return String.valueOf(getPersistedInt(0));
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(value.isEmpty() ? 0 : Integer.parseInt(value));
    }
}
