/*
 * Dialog where the user picks the font and the position of day digits in calendar boxes. onCreate
 * stores the host activity as context and loads preferences. onCreateView inflates the layout and
 * calls setupToolbar, which wires the buttons and then calls setupSpinners. Each spinner writes
 * its choice to Settings as soon as it is selected, so OK only dismisses. setupSpinners also
 * stores the font and position name arrays in CalendarService's static fields.
 */
package info.selmevia.calendar;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class DigitStyleDialogFragment extends DialogFragment {

    /**
     * Returns a fragment with an empty argument Bundle; readArguments fetches it but reads no
     * keys.
     */
    public static DigitStyleDialogFragment newInstance() {

        DigitStyleDialogFragment frag = new DigitStyleDialogFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Set in onCreate from getActivity and used for strings, adapters and every Settings call.
     */
    public Context context = null;
    public View rootView;
    public Toolbar toolbar;
    public Button okButton, resetButton;
    public Spinner fontSpinner, positionSpinner;

    /**
     * Static accessor for the stored context; the position listener uses it to detect a fragment
     * without context.
     */
    public static Context contextOf(DigitStyleDialogFragment fragment) {
        return fragment.context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        // onCreate precedes onCreateView, so preferences are initialised before setupSpinners
        // reads Settings.dayBoxStyleIndex.
        Settings.getInstance(context).initPreferences();

        if (getActivity() == null) {
            dismiss();
        }

        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, since the dialog adds the returned view itself.
        rootView = inflater.inflate(R.layout.calendar_box_digit_config, container, false);

        setupToolbar();

        return rootView;
    }

    public final void setupToolbar() {
        // requestFeature has to run before the dialog window gets its content, which is why it
        // happens here during onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(context.getString(R.string.calendar_box_digit_style));
        }

        resetButton = (Button) rootView.findViewById(R.id.btnReset);
        okButton = (Button) rootView.findViewById(R.id.btnOk);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DigitStyleDialogFragment.this.dismiss();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset only moves both spinners to index 0; when a selection actually changes,
                // their listeners store font 0 and style 0.
                fontSpinner.setSelection(0);
                positionSpinner.setSelection(0);
            }
        });


        setupSpinners();
    }

    public final void setupSpinners() {
        fontSpinner = (Spinner) rootView.findViewById(R.id.spinnerFont);
        positionSpinner = (Spinner) rootView.findViewById(R.id.spinnerPosition);

        // These are static fields shared through CalendarService, and each opening of the dialog
        // reloads them from resources.
        CalendarService.boxDigitFonts = getResources().getStringArray(R.array.boxDigitFontArray);
        CalendarService.boxDigitPositions = getResources().getStringArray(R.array.boxDigitPositionArray);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                context, android.R.layout.simple_spinner_item, CalendarService.boxDigitFonts); //selected item will look like a spinner set from XML
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(spinnerArrayAdapter);
        fontSpinner.setSelection(Settings.dayFontIndex);

        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the chosen position in boxDigitFonts and is stored directly as the font
                // index.
                Settings.getInstance(context).setDayFontIndex(arg2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Two fixed rows; count carries a drawable resource id shown as the preview, and
        // StyleListAdapter does not read label.
        ArrayList<LabelCounter> singleSpinnerItems = new ArrayList<LabelCounter>();

        LabelCounter lc = new LabelCounter();

        lc.label = "Event first";
        lc.count = R.drawable.digit_down;
        singleSpinnerItems.add(lc);

        lc = new LabelCounter();
        lc.label = "Day first";
        lc.count = R.drawable.digit_up;
        singleSpinnerItems.add(lc);

        StyleListAdapter listAdapter = new StyleListAdapter(context, R.layout.style_list_row, singleSpinnerItems);
        positionSpinner.setAdapter(listAdapter);

        positionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                // Skips the write when the fragment has no context, since context is passed to
                // Settings.getInstance.
                if (contextOf(DigitStyleDialogFragment.this) == null)
                {
                    return;
                }

                // Row 0 (Event first) maps to style 0 and every other row maps to style 1.
                if (position == 0)
                {
                    Settings.getInstance(context).setDayBoxStyleIndex(0);

                }
                else
                {
                    Settings.getInstance(context).setDayBoxStyleIndex(1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Shows the stored style; any value other than 0 or 1 displays row 0.
        if(Settings.dayBoxStyleIndex == 0)
        {
            positionSpinner.setSelection(0);
        }
        else if(Settings.dayBoxStyleIndex == 1)
        {
            positionSpinner.setSelection(1);
        }
        else
        {
            positionSpinner.setSelection(0);
        }
    }

    public final void readArguments() {
        getArguments();
    }

    public final void setupEmptyHook() {
    }

    /**
     * Starts UpgradeActivity with an explicit Intent built from the host activity.
     */
    public final void openUpgradeActivity() {
        Intent i = new Intent();
        i.setClass(getActivity(), UpgradeActivity.class);
        startActivity(i);
    }

    /**
     * Caches the two views a style row binds, so recycled rows skip findViewById.
     */
    public static class StyleViewHolder {
        public ImageView preview;
        public LinearLayout background;

        public StyleViewHolder(View row) {
            preview = (ImageView) row.findViewById(R.id.ivPreview);
            background = (LinearLayout) row.findViewById(R.id.bgLayout);
        }
    }


    /**
     * Shows the position choices as preview images; the dropdown reuses getView, so the open list
     * and the closed spinner look the same.
     */
    public class StyleListAdapter extends ArrayAdapter<LabelCounter> {
        public Context context;
        public int layoutResourceId;

        public ArrayList<LabelCounter> items = null;

        public StyleListAdapter(Context context, int layoutResourceId, ArrayList<LabelCounter> items) {
            super(context, layoutResourceId, items);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.items = items;
        }


        @Override
        public int getCount() {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }


        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup _parent)
        {
            return getView(position, convertView, _parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            StyleViewHolder holder = null;

            // New rows get a holder stored as the tag and recycled rows reuse it, which relies on
            // every row coming from layoutResourceId.
            if (row == null) {

                row = View.inflate(getContext(), layoutResourceId, null);

                holder = new StyleViewHolder(row);

                row.setTag(holder);
            } else {
                holder = (StyleViewHolder) row.getTag();
            }

            LabelCounter temp = items.get(position);

            holder.preview.setImageResource(temp.count);

            // Highlights the row that equals the saved style in light blue; the transparent branch
            // clears the tint that a recycled row may still carry.
            if (position == Settings.dayBoxStyleIndex) {
                holder.background.setBackgroundColor(Color.parseColor("#E3F2FD"));
            } else {
                holder.background.setBackgroundColor(Color.TRANSPARENT);
            }

            return row;
        }
    }
}
