/*
 * Builds one editable reminder row in code: a numeric field, a unit label, a method spinner and a
 * delete button. Edits write straight into the public minutes and method fields and call the
 * update listener. The delete button only hides the row and flags it, leaving the owner to skip
 * removed rows when it reads them. An owner that sets minutes or method directly calls updateViews
 * to show them.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * One reminder of an event in the reminder tab: minutes before the start, the method (0 a
 * notification, 1 an e-mail) and a button that removes it. A removed row stays in the list,
 * hidden and flagged isRemoved.
 */
public class ReminderRow extends LinearLayout {
    /**
     * Defaults: 15 minutes, method 0 (a notification).
     */
    public int minutes = 15;
    public int method = 0;
    public boolean isRemoved = false;

    public EditText minutesEdit;
    public Spinner methodSpinner;
    /**
     * Both listeners are optional; a null one is skipped.
     */
    private ReminderRowDeleteListener deleteListener;
    private ReminderRowUpdateListener updateListener;

    public interface ReminderRowDeleteListener {
        void onDelete();
    }

    public interface ReminderRowUpdateListener {
        void onUpdate();
    }

    public ReminderRow(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        minutesEdit = new EditText(context);
        minutesEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // About three characters wide.
        minutesEdit.setEms(3);
        TextView unit = new TextView(context);
        unit.setText(R.string.minutes_before);
        methodSpinner = new Spinner(context);
        methodSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item,
                context.getResources().getStringArray(R.array.reminderMethodArray)));
        ImageButton delete = new ImageButton(context);
        delete.setImageResource(android.R.drawable.ic_menu_delete);
        delete.setContentDescription(context.getString(R.string.delete));
        addView(minutesEdit);
        addView(unit);
        addView(methodSpinner);
        addView(delete);
        // Runs before any listener is attached, so filling in the defaults notifies nobody.
        updateViews();

        minutesEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty or non-numeric text, or a number beyond the int range, sets minutes to
                    // 0 rather than keeping the old value.
                    minutes = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    minutes = 0;
                }
                // Fires on every keystroke.
                notifyUpdate();
            }
        });
        methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is the method code, 0 or 1.
                method = position;
                notifyUpdate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isRemoved = true;
                // The row stays in its parent, only hidden.
                setVisibility(GONE);
                if (deleteListener != null) {
                    deleteListener.onDelete();
                }
            }
        });
    }

    /** Shows minutes and method as the fields hold them. */
    public void updateViews() {
        // setText goes through the text watcher, so after construction this also re-parses minutes
        // and notifies the update listener.
        minutesEdit.setText(String.valueOf(minutes));
        // Any method other than 1 shows as the first entry.
        methodSpinner.setSelection(method == 1 ? 1 : 0);
    }

    private void notifyUpdate() {
        if (updateListener != null) {
            updateListener.onUpdate();
        }
    }

    public void setOnDeleteListener(ReminderRowDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setOnUpdateListener(ReminderRowUpdateListener listener) {
        this.updateListener = listener;
    }
}
