/*
 * Lets the user pick the colours used by the week calendar and the notification background from
 * five spinners. Each spinner's selected position is saved as an index in Settings, and
 * CalendarService.refreshViews is called right after. onCreate builds the layout and the spinners
 * inside initContent while settingUp is true. onResume then moves each spinner to the index
 * currently held in Settings. The last spinner uses ColorSpinnerAdapter, which draws a colour
 * swatch next to each colour string.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class WeekcalColorActivity extends AppCompatActivity {

    /**
     * Declared but not read by the code in this class.
     */
    public static final int DEFAULT_INDEX = 0;
    /**
     * The activity itself, used as the Context when writing Settings and refreshing views.
     */
    public Context context = this;
    public TextView darkModeDesc;
    public Spinner notificationBgColorSpinner;
    public Spinner todayColorSpinner, sundayColorSpinner;
    public Spinner holidayColorSpinner, satColorSpinner;
    public ColorSpinnerAdapter notificationBgAdapter;
    /**
     * While true, every spinner listener returns without saving. It is set only for the length of
     * initContent.
     */
    public boolean settingUp = false;

    private void initContent() {
        // The flag is raised before the spinners get their adapters and listeners, and lowered
        // once all of them are set up.
        settingUp = true;
        setContentView(R.layout.activity_weekcal_color);
        updateDarkModeText();
        setupSpinners();

        settingUp = false;
    }

    private void prepareActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Copies the saved indices from the static Settings fields into the spinners. Each index must
     * be below its spinner's item count, since it is used directly as a position.
     */
    private void readPreference() {
        todayColorSpinner.setSelection(Settings.miniWeekCalendarColorIndex);
        sundayColorSpinner.setSelection(Settings.sundayColorIndex);
        holidayColorSpinner.setSelection(Settings.holidayColorIndex);
        satColorSpinner.setSelection(Settings.satColorIndex);

        notificationBgColorSpinner.setSelection(Settings.notificationBgColorIndex);
    }

    /**
     * The dark-mode note is shown only when CalendarUtils reports dark mode as enabled. Otherwise
     * it is removed from the layout with GONE.
     */
    public final void updateDarkModeText() {
        darkModeDesc = (TextView) findViewById(R.id.tvDarkModeDesc);
        if (CalendarUtils.isDarkModeEnabled()) {
            darkModeDesc.setVisibility(View.VISIBLE);
        }
        else
        {
            darkModeDesc.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the five spinners. Four use plain text adapters over string-array resources, and the
     * last uses ColorSpinnerAdapter. In every listener, the selected position i is stored as-is,
     * so the order of each resource array is the order the saved index refers to.
     */
    public final void setupSpinners() {
        todayColorSpinner = (Spinner) findViewById(R.id.spinnerMiniWeekCalendarColorIndex);
        String[] todayColorValues = getResources().getStringArray(R.array.weekcalTodayColorArray);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, todayColorValues);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        todayColorSpinner.setAdapter(arrayAdapter);

        todayColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Skips selections that happen while settingUp is true. Otherwise the chosen
                // position is saved, and refreshViews redraws the views that use it.
                if (isSettingUp(WeekcalColorActivity.this)) {
                    return;
                }

                Settings.getInstance(context).setMiniWeekCalendarColorIndex(i);
                CalendarService.refreshViews(context);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sundayColorSpinner = (Spinner) findViewById(R.id.spinnerSundayColorIndex);
        // The Sunday, holiday and Saturday spinners read the same weekdayColorArray, so an index
        // means the same colour in all three.
        String[] weekdayColorValues = getResources().getStringArray(R.array.weekdayColorArray);
        ArrayAdapter arrayAdapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, weekdayColorValues);
        arrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sundayColorSpinner.setAdapter(arrayAdapter2);

        sundayColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Ignored during setup; otherwise it saves the Sunday colour index and refreshes
                // views.
                if (isSettingUp(WeekcalColorActivity.this)) {
                    return;
                }

                Settings.getInstance(context).setSundayColorIndex(i);
                CalendarService.refreshViews(context);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        holidayColorSpinner = (Spinner) findViewById(R.id.spinnerHolidayColorIndex);
        String[] weekdayColorValues2 = getResources().getStringArray(R.array.weekdayColorArray);
        ArrayAdapter arrayAdapter3 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, weekdayColorValues2);
        arrayAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holidayColorSpinner.setAdapter(arrayAdapter3);

        holidayColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Ignored during setup; otherwise it saves the holiday colour index and refreshes
                // views.
                if (isSettingUp(WeekcalColorActivity.this)) {
                    return;
                }

                Settings.getInstance(context).setHolidayColorIndex(i);
                CalendarService.refreshViews(context);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        satColorSpinner = (Spinner) findViewById(R.id.spinnerSatColorIndex);
        String[] weekdayColorValues3 = getResources().getStringArray(R.array.weekdayColorArray);
        ArrayAdapter arrayAdapter4 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, weekdayColorValues3);
        arrayAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        satColorSpinner.setAdapter(arrayAdapter4);

        satColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Ignored during setup; otherwise it saves the Saturday colour index and refreshes
                // views.
                if (isSettingUp(WeekcalColorActivity.this)) {
                    return;
                }

                Settings.getInstance(context).setSatColorIndex(i);
                CalendarService.refreshViews(context);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        notificationBgColorSpinner = (Spinner) findViewById(R.id.spinnerNotificationBgColorIndex);
        String[] colorValues = getResources().getStringArray(R.array.notificationBgColorArray);
        // R.id.tvColorName is passed as the resource id, but getView inflates its own row layout.
        // The colours come from the colorValues array, not from ArrayAdapter's item list.
        notificationBgAdapter = new ColorSpinnerAdapter(context, R.id.tvColorName, colorValues);
        notificationBgColorSpinner.setAdapter(notificationBgAdapter);

        notificationBgColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Ignored during setup; otherwise it saves the notification background index and
                // refreshes views.
                if (isSettingUp(WeekcalColorActivity.this)) {
                    return;
                }

                Settings.getInstance(context).setNotificationBgColorIndex(i);
                CalendarService.refreshViews(context);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When the system delivers a configuration change instead of recreating the activity, the
        // appearance is re-applied here.
        CalendarUtils.refreshAppearance(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity preparation and ActivityHelper run before any layout is set. refreshAppearance
        // runs after initContent, so it acts on the inflated content.
        CalendarUtils.prepareActivity(context, this);
        ActivityHelper.apply(this);

        initContent();
        CalendarUtils.refreshAppearance(this);

        prepareActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up button closes this screen; the item is still passed to the superclass
            // afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Spinner positions are restored from Settings each time the screen comes to the front,
        // not only on creation.
        readPreference();
        super.onResume();
    }

    /**
     * Static accessor the anonymous listeners use to read the activity's settingUp flag.
     */
    public static boolean isSettingUp(WeekcalColorActivity activity) {
        return activity.settingUp;
    }

    public static Context getAppContext(WeekcalColorActivity activity) {
        return activity.context;
    }

    /**
     * Spinner adapter that draws each entry as a colour swatch beside the colour's text. Dropdown
     * rows and the selected view share the same layout.
     */
    public class ColorSpinnerAdapter extends ArrayAdapter<String> {

        public int layoutResourceId;
        public Context context;
        public String[] colorValues;

        public ColorSpinnerAdapter(Context context, int textViewResourceId, String[] colorValues) {
            super(context, textViewResourceId);
            this.layoutResourceId = textViewResourceId;
            this.context = context;
            this.colorValues = colorValues;
        }

        @NonNull
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // The dropdown reuses getView, so its entries also show swatches instead of plain
            // text.
            return getView(position, convertView, parent);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ColorItemViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.spinner_color_select_row, null);
                holder = new ColorItemViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ColorItemViewHolder) convertView.getTag();
            }

            String colorString = this.colorValues[position];
            // An empty string falls back to yellow. Any other string goes to Color.parseColor,
            // which throws IllegalArgumentException if it cannot parse the text.
            int color = Color.YELLOW;
            if (!colorString.equals("")) {
                color = Color.parseColor(colorString);
            }

            holder.colorSwatch.setBackgroundColor(color);
            holder.colorName.setText( colorString );

            return convertView;
        }

        @Override
        public int getCount() {
            // The count comes from colorValues, so a null array yields 0 items.
            if (colorValues != null)
                return colorValues.length;
            else
                return 0;
        }
    }

    /**
     * Keeps the swatch and name views of a recycled row so getView does not repeat the lookups.
     */
    public static class ColorItemViewHolder {
        public TextView colorSwatch, colorName;
        public ColorItemViewHolder(View view) {
            this.colorSwatch = (TextView) view.findViewById(R.id.tvColor);
            this.colorName = (TextView) view.findViewById(R.id.tvColorName);
        }
    }

}
