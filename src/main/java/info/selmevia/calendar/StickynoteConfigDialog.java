/*
 * Shows a dialog of spinners that edit the look of the sticky note open in a
 * StickynoteEditActivity: widget and editor font sizes, text and background colours, and a font
 * style. onCreate loads the stored settings and the note id from the arguments. onCreateDialog
 * inflates the layout and calls initViews, which builds the spinners and then selects the rows
 * that match the note's current values. Every spinner change writes straight into the activity's
 * note, reapplies its look and saves it, so there is no separate confirm step. The spinners
 * respond only once Settings.buyStickynoteConfig is set; otherwise a Buy button and label show,
 * and without setActivity nothing is read or written.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;

public class StickynoteConfigDialog extends DialogFragment {
    /**
     * A public no-argument constructor lets the fragment manager recreate the dialog; newInstance
     * passes the note id through the arguments instead.
     */
    public StickynoteConfigDialog() {}

    ///////////////////////////////////////////////////////////////////////////
    // vars section
    ///////////////////////////////////////////////////////////////////////////

    public View rootView;
    /**
     * Set from getActivity() in both onCreate and onCreateDialog; the inflater and every spinner
     * adapter are built with it.
     */
    public Context context = null;

    /**
     * Stays at -999 when readArguments finds no arguments; a Bundle without an "id" key yields 0
     * instead.
     */
    public int stickynoteId = -999;

    // To get the parent activity
    public StickynoteEditActivity activity = null;

    /**
     * Shown together with the splitter only while the feature is not bought; updateProState
     * switches both.
     */
    public TextView buyFeatureLabel;
    public View splitter;
    public TextView fontSizeLabel;
    public Spinner widgetFontSizeSpinner;
    public Spinner editFontSizeSpinner;
    public TextView textColorLabel;
    public Spinner textColorSpinner;
    public TextView bgColorLabel;
    public Spinner bgColorSpinner;

    // font size spinner
    public ArrayAdapter<String> fontSizeAdapter;
    /**
     * Loaded from stickynoteFontSizeArray and shared by both font-size spinners; every entry must
     * parse as a long, since the selection loops and the listeners call Long.parseLong on it.
     */
    public String fontSizes[] = null;

    // Spinners for custom style
    public ArrayList<String> styleNames;
    /**
     * Rows follow styleNames order (0 normal, 1 bold, 2 italic, 3 bold italic), and initViews maps
     * the note's stored style back to a row by that same order.
     */
    public Spinner styleSpinner;


    /**
     * Colour strings from stickynoteTextColorArray; the chosen entry is stored unchanged in the
     * note's subtitle.
     */
    public String textColors[] = null;
    public ColorSpinnerAdapter textColorAdapter;

    /**
     * Colour strings from stickynoteBgColorArray; the chosen entry is stored unchanged in the
     * note's location.
     */
    public String bgColors[] = null;
    public ColorSpinnerAdapter bgColorAdapter;

    ///////////////////////////////////////////////////////////////////////////
    // methods section
    ///////////////////////////////////////////////////////////////////////////

    private void initViews()
    {
        buyFeatureLabel = rootView.findViewById(R.id.tvBuyFeature);
        splitter = rootView.findViewById(R.id.hsplitter);

        fontSizeLabel = rootView.findViewById(R.id.tvFontSize);
        textColorLabel = rootView.findViewById(R.id.tvTextColor);
        bgColorLabel = rootView.findViewById(R.id.tvBgColor);

        // The spinners and their arrays must exist before the selection loops below read them, so
        // the three setup calls come first; each also attaches the listener that saves changes.
        setupColorSpinners();
        setupFontSizeSpinners();
        setupStyleSpinner();

        // Without a parent activity every spinner keeps its first row and nothing from a note is
        // shown.
        if(activity != null)
        {
            // The note's fields carry the look: startMillis the widget font size, endMillis the
            // editor font size, subtitle the text colour, location the background colour and url
            // the style name.
            StickynoteRecord note = activity.note;

            if(note != null)
            {
                // A note with no widget font size yet (0) is given 18 before the lookup, so the
                // loop below compares against 18.
                if(note.startMillis == 0)
                    note.startMillis = 18;

                // font size
                for(int i=0; i != fontSizes.length; ++i)
                {
                    // When several rows match, the last one wins; when none matches, the spinner
                    // keeps its first row.
                    if(Long.parseLong(fontSizes[i]) == activity.note.startMillis)
                    {
                        // A Spinner reports a selection to its listener once it is laid out, so
                        // the listeners from setup also see these initial selections and write
                        // each value back into the note and save it.
                        widgetFontSizeSpinner.setSelection(i);
                    }
                }

                for(int i=0; i != fontSizes.length; ++i)
                {
                    // The editor font size has no default for 0; a 0 matches no numeric row and
                    // leaves the first row selected.
                    if(Long.parseLong(fontSizes[i]) == activity.note.endMillis)
                    {
                        editFontSizeSpinner.setSelection(i);
                    }
                }

                // text color

                for(int i=0; i != textColors.length; ++i)
                {
                    // equals is called on the array entry, so a null subtitle matches nothing
                    // rather than throwing.
                    if(textColors[i].equals(activity.note.subtitle))
                    {
                        textColorSpinner.setSelection(i);
                    }
                }

                // background color

                for(int i=0; i != bgColors.length; ++i)
                {
                    // The background colour is matched the same way against the note's location.
                    if(bgColors[i].equals(activity.note.location))
                    {
                        bgColorSpinner.setSelection(i);
                    }
                }

                // custom style
                if(activity.note.url.equals("normal"))
                    styleSpinner.setSelection(0);
                else if(activity.note.url.equals("bold"))
                    styleSpinner.setSelection(1);
                else if(activity.note.url.equals("italic"))
                    styleSpinner.setSelection(2);
                else if(activity.note.url.equals("bold italic"))
                    styleSpinner.setSelection(3);
                else
                    styleSpinner.setSelection(0);
            }
        }

        // Runs last, so the spinners already hold the note's values when they are enabled or
        // disabled.
        updateProState();
    }


    /**
     * Puts the note id into the arguments, where readArguments finds it even after the fragment is
     * recreated; the caller still has to call setActivity on the result.
     */
    public static StickynoteConfigDialog newInstance(int id) {
        StickynoteConfigDialog dialog = new StickynoteConfigDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Called from onCreate, before the dialog is built.
     */
    private void readArguments()
    {
        Bundle args = getArguments();
        if(args == null)
            return;

        stickynoteId = args.getInt("id");
    }

    /**
     * With the feature bought, all five spinners are enabled and the buy label and splitter are
     * hidden; without it, the spinners show their values but cannot be changed, and the label and
     * splitter appear.
     */
    private void updateProState()
    {
        widgetFontSizeSpinner.setEnabled(Settings.buyStickynoteConfig);
        editFontSizeSpinner.setEnabled(Settings.buyStickynoteConfig);
        textColorSpinner.setEnabled(Settings.buyStickynoteConfig);
        bgColorSpinner.setEnabled(Settings.buyStickynoteConfig);
        styleSpinner.setEnabled(Settings.buyStickynoteConfig);

        {
            if(Settings.buyStickynoteConfig)
            {
                buyFeatureLabel.setVisibility(View.GONE);
                splitter.setVisibility(View.GONE);
            }
            else
            {
                buyFeatureLabel.setVisibility(View.VISIBLE);
                splitter.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens UpgradeActivity through safeStartActivity, which logs the call first.
     */
    private void startUpgradeActivity()
    {
        Intent intent = new Intent();
        intent.setClass(getActivity(), UpgradeActivity.class);
        safeStartActivity(this, intent);
    }

    /**
     * The view is built and filled before the AlertDialog exists; the button handlers are attached
     * in onShow because getButton returns the buttons only once the dialog is shown.
     */
    @NonNull
    @Override
    public AlertDialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Set again here because the inflater and the adapters created in initViews need it.
        context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, since the AlertDialog hosts it through setView.
        rootView = inflater.inflate(R.layout.stickynote_config, null, false);
        initViews();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(rootView);
        builder.setCancelable(true);

        final String cancelLabel = getString(R.string.cancel);
        final String buyLabel = getString(R.string.buy);
        // The negative button reads Cancel until the feature is bought and OK after; either way it
        // only closes the dialog, because changes are saved as they are made.
        String okLabel = cancelLabel;
        if(Settings.buyStickynoteConfig)
            okLabel = getString(R.string.ok);

        // Both listeners are null here and are replaced in onShow; a replaced handler no longer
        // closes the dialog by itself, which is why both handlers below call dismiss.
        builder.setPositiveButton(buyLabel, null);
        builder.setNegativeButton(okLabel, null);
        String title = getString(R.string.config_stickynote);

        builder.setTitle(title);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // cancel is the negative button (Cancel or OK) and ok is the positive one labelled
                // Buy.
                Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

                ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The Buy button hands over to the activity's checkRecordingPermission and
                        // then closes the dialog; with no activity it only closes.
                        if(activity != null)
                        {
                            activity.checkRecordingPermission();
                        }
                        dismiss();
                    }
                });

                if(Settings.buyStickynoteConfig)
                {
                    // Hide the Buy button if the feature is already bought.
                    ok.setVisibility(View.GONE);
                }
            }
        });

        return dialog;
    }

    /**
     * Holds a colour row's swatch and name views and is stored as the row's tag, so a recycled row
     * skips findViewById.
     */
    public static class ColorViewHolder
    {
        public TextView colorSwatch;
        public TextView colorNameLabel;

        public ColorViewHolder(View view) {
            colorSwatch = view.findViewById(R.id.tvColor);
            colorNameLabel = view.findViewById(R.id.tvColorName);
        }
    }

    /**
     * Spinner adapter over a colour string array: the superclass is given no items, so getCount
     * reports colors.length and getView draws each row from colors.
     */
    public class ColorSpinnerAdapter extends ArrayAdapter<String> {
        public int rowLayout;
        public String[] colors;
        public Context context;

        public ColorSpinnerAdapter( Context context, int resource, String[] colors) {
            super(context, resource);
            this.rowLayout = resource;
            this.context = context;
            this.colors = colors;
        }

        @Override
        public int getCount() {
            // A null colors array gives an empty spinner.
            if(colors != null)
                return colors.length;
            return 0;
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            // Drop-down rows reuse the same swatch-and-name row as the closed spinner.
            return getView(i, view, viewGroup);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView = view;

            ColorViewHolder holder;
            // A new row gets its holder as tag; a recycled row already carries one.
            if (view == null) {
                rowView = View.inflate(this.getContext(), R.layout.spinner_color_select_row, null);
                holder = new ColorViewHolder(rowView);
                rowView.setTag(holder);
            }
            else
            {
                rowView = view;
                holder = (ColorViewHolder) view.getTag();
            }

            String color = colors[i];
            // An empty entry shows a yellow swatch; any other entry must be a colour
            // Color.parseColor accepts, such as "#FF0000", or IllegalArgumentException is thrown.
            int colorKey = Color.YELLOW;
            if(!color.equals(""))
                colorKey = Color.parseColor(color);
            holder.colorSwatch.setBackgroundColor(colorKey);
            // The colour string itself is shown as the row's name.
            holder.colorNameLabel.setText(color);
            return rowView;
        }
    }

    /**
     * Needs rootView and context set first; it fills both colour arrays, gives each spinner its
     * own adapter, and attaches a listener that writes the chosen string into the note.
     */
    public final void setupColorSpinners()
    {
        textColorSpinner = rootView.findViewById(R.id.spinnerStickynoteTextColor);
        bgColorSpinner = rootView.findViewById(R.id.spinnerStickynoteBgColor);
        // textColor
        textColors = getResources().getStringArray(R.array.stickynoteTextColorArray);
        bgColors = getResources().getStringArray(R.array.stickynoteBgColorArray);
        bgColorAdapter = new ColorSpinnerAdapter(context, R.id.tvColorName, bgColors);
        textColorAdapter = new ColorSpinnerAdapter(context, R.id.tvColorName, textColors);

        textColorSpinner.setAdapter(textColorAdapter);
        textColorSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view, int i, long l) {

                        if(activity != null)
                        {
                            StickynoteRecord record = activity.note;
                            if(record != null)
                            {
                                // Stores the text colour in subtitle, then applyAppearance shows
                                // it and saveNote stores it; this happens on every selection,
                                // including the one initViews makes.
                                record.subtitle = textColors[i];
                                activity.applyAppearance();
                                activity.saveNote();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

        bgColorSpinner.setAdapter(bgColorAdapter);
        bgColorSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view, int i, long l) {

                        if(activity != null)
                        {
                            StickynoteRecord record = activity.note;
                            if(record != null)
                            {
                                // Stores the background colour in location, then applies and saves
                                // the note the same way.
                                record.location = bgColors[i];
                                activity.applyAppearance();
                                activity.saveNote();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
    }

    /**
     * Both spinners share one adapter over fontSizes and so list the same sizes; the widget
     * spinner writes startMillis and the editor spinner writes endMillis.
     */
    public final void setupFontSizeSpinners()
    {
        widgetFontSizeSpinner = rootView.findViewById(R.id.spinnerStickynoteWidgetFontSize);
        editFontSizeSpinner = rootView.findViewById(R.id.spinnerStickynoteEditFontSize);

        fontSizes = getResources().getStringArray(R.array.stickynoteFontSizeArray);
        fontSizeAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, fontSizes);
        fontSizeAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        widgetFontSizeSpinner.setAdapter(fontSizeAdapter);
        widgetFontSizeSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view, int i, long l) {

                        if(activity != null)
                        {
                            StickynoteRecord record = activity.note;
                            if(record != null)
                            {
                                // The chosen size, for example "18", is parsed and stored as 18 in
                                // startMillis.
                                record.startMillis = Long.parseLong(fontSizes[i]);
                                activity.applyAppearance();
                                activity.saveNote();
                            }
                        }


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

        editFontSizeSpinner.setAdapter(fontSizeAdapter);
        editFontSizeSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view, int i, long l) {

                        if(activity != null)
                        {
                            StickynoteRecord record = activity.note;
                            if(record != null)
                            {
                                // The editor font size goes into endMillis, then the note is
                                // applied and saved.
                                record.endMillis = Long.parseLong(fontSizes[i]);
                                activity.applyAppearance();
                                activity.saveNote();
                            }
                        }


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
    }

    /**
     * The four names are both the rows shown and the values stored in the note's url.
     */
    public final void setupStyleSpinner()
    {
        styleNames = null;
        styleNames = new ArrayList<String>();
        styleNames.add("normal");
        styleNames.add("bold");
        styleNames.add("italic");
        styleNames.add("bold italic");

        styleSpinner = rootView.findViewById(R.id.spinnerCustomStyle);

        // A variable of the type ArrayAdapter is created
        // The ArrayAdapter class is used to store string values in an adapter
        ArrayAdapter<String> customStringAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, styleNames);

        customStringAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        styleSpinner.setAdapter(customStringAdapter);

        // Create an event listener to take certain action when a user has selected a custom style
        styleSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    // This method is called when the user has selected
                    // a style type from the spinner.
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view, int i, long l) {

                        if(activity != null)
                        {
                            StickynoteRecord record = activity.note;
                            if(record != null)
                            {
                                // Stores the style name itself, for example "bold italic", which
                                // initViews maps back to its row.
                                record.url = styleNames.get(i);
                                activity.applyAppearance();
                                activity.saveNote();
                            }
                        }


                    }

                    // when no action is selected go ahead
                    // and call the empty method onNothingSelected method
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
    }

    // To set parent activity
    public void setActivity(StickynoteEditActivity activity) {
        // Must be called before the dialog is shown; a recreated fragment has this field null
        // until setActivity is called again.
        this.activity = activity;
    }

    ///////////////////////////////////////////////////////////////////////////
    // overriding methods section
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = getActivity();
        // Loads the stored preferences first, so Settings.buyStickynoteConfig is current when
        // onCreateDialog and updateProState read it.
        Settings.getInstance(context).initPreferences();

        // Without a host activity the dialog is dismissed at once, but readArguments still runs.
        if(getActivity() == null)
        {
            dismiss();
        }

        readArguments();
    }

    // Logs the call before starting the activity; a null intent is ignored.
    public static void safeStartActivity(Fragment fragment, Intent intent) {
        // This log line is written even when the intent is null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
