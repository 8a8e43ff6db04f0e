/*
 * Shows a grid of upcoming daily forecasts and lets the user pick one day, returning its date to
 * the caller. On creation the layout is set, stored weather data and forecasts are loaded from the
 * repository, and each day is tagged with holiday and optional lunar labels before the views are
 * bound and the grid adapter is built. The adapter reads the activity's forecasts list and
 * selectedPosition directly, so row taps and radio buttons both just change selectedPosition and
 * ask the adapter to redraw. The result defaults to cancelled; only the select button with a day
 * chosen sets RESULT_OK with a "date" extra before finishing.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeatherHKSelectDateActivity extends AdActivity {

    public static final String WEATHER_URL = "https://ogciopsi.blob.core.windows.net/dataset/aqhi/aqhi.json";

    public ProgressBar progressBar;
    public WeatherHKSelectDateActivity.WeatherDayAdapter adapter;
    public List<DateInfo> forecasts = new ArrayList<>();
    public MenuItem actionItem;
    public View rootView;
    /**
     * Index into forecasts of the chosen day; -1 means nothing is chosen, and loadData resets it
     * to -1 so an old index never points into a newly loaded list.
     */
    public int selectedPosition = -1;
    public FloatingActionButton selectFab;
    public TextView emptyView;
    public GridView gridView;

    public LinearLayout mainLayout, noWeatherLayout, contentLayout;
    public ImageView iconView;
    public TextView sourceView, headerView, summaryView, detailView, footerView, footnoteView;

    public TimestampedItem weatherData;

    public MenuItem refreshItem, settingsItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        CalendarUtils.prepareActivity(this, this);
        // Sets the content view, then loads data before binding, so the first render already has
        // forecasts and weatherData in place.
        changeAppearance ();
        prepareActionBar();

        prepareConsentBanner(true);


        // 預設失敗，所以唔用咗Yes
        setResult(RESULT_CANCELED);
    }

    /**
     * Replaces the forecasts list with a fresh one from the repository. The adapter reads this
     * field on every getCount and getView, so it sees the new list without being rebuilt. Labels
     * are added in loadExtraInfo, which must run after the list is loaded.
     */
    private void loadData() {
        weatherData = WeatherRepository.loadWeatherData(this);
        forecasts = WeatherRepository.loadForecasts(this);
        selectedPosition = -1;

        loadExtraInfo();
    }

    /**
     * Requires setContentView and loadData to have run first: setupGrid builds the adapter over
     * forecasts, and updateVisibility picks the main or no-weather layout from weatherData.
     */
    private void bindViews() {

        progressBar = findViewById(R.id.progressbarLoading);
        mainLayout = findViewById(R.id.mainWeatherLayout);
        noWeatherLayout = findViewById(R.id.noWeatherLayout);
        iconView = findViewById(R.id.icon);
        sourceView = findViewById(R.id.tvWeatherSource);
        gridView = findViewById(R.id.gridview);

        setupGrid();
        setupSourceClick();
        updateVisibility();
    }

    private int getTempColor(int temp) {
        if (temp >= 8) {
            return Color.parseColor("#A04623");
        } else if (temp >= 7) {
            return Color.parseColor("#ED1B24");
        } else if (temp >= 4) {
            return Color.parseColor("#FF6900");
        } else if (temp >= 1) {
            return Color.parseColor("#4EB749");
        }
        return Color.BLACK;
    }

    private String getSeparator() {
        if (Settings.isEnglish) {
            return " ";
        } else {
            return "";
        }
    }

    /**
     * Adds display labels to each loaded day in place. A lunar subtitle is set when the lunar
     * calendar setting is on and the subtitle is non-empty, and a holiday or solar-term text is
     * set when CalendarUtils returns one. Where neither applies, the day keeps the lunarDate and
     * solarDate it already had.
     */
    private void loadExtraInfo() {
        // Lunar Date / Solar Date
        int day, month, year;

        for (int i=0; i!=forecasts.size(); i++) {

            // Each day has its own try block, so a failure on one date is logged and the loop
            // moves on to the next day.
            try {
                LabeledRecord lDate = null;
                TextHolder sDate = null;
                DateInfo dayForecast = forecasts.get(i);
                Calendar cal = dayForecast.toCalendar();

                day = cal.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based, so March gives 2; this same value is passed to
                // both lookups below.
                month = cal.get(Calendar.MONTH);
                year = cal.get(Calendar.YEAR);

                // LunarCal
                if (Settings.lunarCal) {
                    lDate = CalendarConstants.getLunarDate(day, month, year);
                    if (!lDate.subtitle.equals("")) {
                        dayForecast.lunarDate = lDate.subtitle;
                    }
                }

                // SolarTerm
                sDate = CalendarUtils.getHoliday(day, month, year);
                if (sDate != null) {
                    dayForecast.solarDate = sDate.text;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setupSourceClick() {
        sourceView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSourceDialog();
            }
        });
    }

    private void reserved() {

    }

    private void openManagement() {
        Intent intent = new Intent();
        intent.setClass(this, WeatherhkMgntActivity.class);
        safedkStartActivity(this, intent);
        return;
    }

    /**
     * Shows a one-button message dialog naming the forecast source; the OK listener itself does
     * nothing.
     */
    private void showSourceDialog() {
        CalendarUtils.showMessageDialog(this, getString(R.string.weather_forecast), getString(R.string.weather_source_hk),
                getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * Clears both caches held by DatabaseUtils, then deletes every row through a short-lived
     * WeatherDbHelper that is closed right after.
     */
    public void clearData() {
        // Clear cache
        DatabaseUtils.clearForecastCache();
        DatabaseUtils.clearActualBriefCache();

        // clear DB
        WeatherDbHelper dbOpener = new WeatherDbHelper(this);
        dbOpener.deleteAll();
        dbOpener.close();
    }

    /**
     * The list is passed to the ArrayAdapter superclass, but getCount and getView use the
     * activity's forecasts field instead. Replacing that field, as loadData does, therefore
     * changes what is shown, and a null field shows an empty grid.
     */
    public class WeatherDayAdapter extends ArrayAdapter<DateInfo> {

        public Context context;
        public int layoutResourceId;

        public WeatherDayAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, forecasts);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount() {
            if (forecasts == null) {
                return 0;
            }
            return forecasts.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            WeatherHKSelectDateActivity.DayViewHolder holder = null;
            // View-holder reuse: a new row is inflated and its child views are looked up once, and
            // recycled rows get the holder back from the tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutResourceId, null);

                holder = new WeatherHKSelectDateActivity.DayViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (WeatherHKSelectDateActivity.DayViewHolder) convertView.getTag();
            }

            DateInfo item = forecasts.get(position);

            int iconRes = CalendarUtils.getWeatherIconResId(WeatherHKSelectDateActivity.this, item.alarmMinutes);
            holder.iconView.setImageResource(iconRes);

            holder.maxTempView.setText(item.startHour + getString(R.string.degree_unit));
            holder.minTempView.setText(item.startMinute + getString(R.string.degree_unit));

            // A holiday or solar-term label takes priority over the lunar label; with neither, the
            // extra line is removed from the layout. Both fields must be non-null, because equals
            // is called on them.
            if (!item.solarDate.equals("")) {
                holder.extraView.setText(item.solarDate);
                holder.extraView.setVisibility(View.VISIBLE);
            } else if (!item.lunarDate.equals("")) {
                holder.extraView.setText(item.lunarDate);
                holder.extraView.setVisibility(View.VISIBLE);
            } else {
                holder.extraView.setVisibility(View.GONE);
            }



            holder.descView.setText(item.note);
            holder.dayView.setText(item.formatDate());
            holder.weekdayView.setText(item.formatShortDate());


            int dayOfWeek = item.getDayOfWeek();
            // Sundays and any day with a holiday label get red text on the secondary accent,
            // Saturdays get the primary colour, and other days get black on transparent. Every
            // branch sets all four properties, so a recycled row never keeps the colours of a
            // previous day.
            if (dayOfWeek == Calendar.SUNDAY || (!item.solarDate.equals(""))) {
                holder.dayView.setTextColor(ColorUtil.getRedFromPrefs());
                holder.weekdayView.setTextColor(ColorUtil.getRedFromPrefs());
                holder.extraView.setTextColor(ColorUtil.getRedFromPrefs());
                holder.holderLayout.setBackgroundColor(ColorUtil.getSecondaryAccentColor());
            } else if (dayOfWeek == Calendar.SATURDAY) {
                holder.dayView.setTextColor(ColorUtil.getPrimaryColorFromPrefs());
                holder.weekdayView.setTextColor(ColorUtil.getPrimaryColorFromPrefs());
                holder.extraView.setTextColor(ColorUtil.getPrimaryColorFromPrefs());
                holder.holderLayout.setBackgroundColor(ColorUtil.getPrimaryAccentColor());
            } else {
                holder.dayView.setTextColor(Color.BLACK);
                holder.weekdayView.setTextColor(Color.BLACK);
                holder.extraView.setTextColor(Color.BLACK);
                holder.holderLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            // Runs after the weekday colouring, so the selected day's pale background overrides it
            // while the text colours set above stay.
            if (position == selectedPosition) {
                holder.holderLayout.setBackgroundColor(Color.parseColor("#FFFDE7"));
            }

            // A new listener is attached on every bind, replacing the one a recycled row carried,
            // so the captured position always matches the row now shown.
            holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (!updatingSelection) {
                        selectedPosition = position;

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
            });

            // Suppress the listener while the checked state is set programmatically
            updatingSelection = true;
            // Without the flag, setting false on a recycled row that was checked would fire the
            // listener. The listener ignores isChecked, so it would move selectedPosition to this
            // row and start another redraw.
            if (position == selectedPosition) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }
            updatingSelection = false;

            return convertView;
        }
    }

    /**
     * Shared by every row's radio listener; it is true only while getView sets a radio button's
     * checked state.
     */
    public boolean updatingSelection = false;


    /**
     * Holds the child views of one grid row, so findViewById runs once per inflated row rather
     * than on every bind.
     */
    public static class DayViewHolder {
        public TextView weekdayView, dayView, maxTempView, minTempView, descView, extraView;
        public ImageView iconView;
        public RadioButton radioButton;

        public LinearLayout holderLayout;

        public DayViewHolder(View view) {
            weekdayView = view.findViewById(R.id.tvWeekday);
            dayView = view.findViewById(R.id.tvDay);
            iconView = view.findViewById(R.id.icon);
            maxTempView = view.findViewById(R.id.tvTempMax);
            minTempView = view.findViewById(R.id.tvTempMin);
            descView = view.findViewById(R.id.tvForecastDesc);
            extraView = view.findViewById(R.id.tvExtra);
            holderLayout = view.findViewById(R.id.holderLayout);
            radioButton = view.findViewById(R.id.radioSelect);

        }
    }

    public final void setupGrid() {
        selectFab = findViewById(R.id.fabSelect);
        emptyView = findViewById(R.id.emptyView);
        gridView = findViewById(R.id.gridview);
        gridView.setEmptyView(emptyView);

        adapter = new WeatherDayAdapter(this, R.layout.weather_hk_main_grid_list_row_select);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Tapping anywhere on a row selects it the same way as its radio button; the full
                // redraw then unchecks the previously selected row.
                selectedPosition = position;

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        selectFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try {
                    // With a day selected, its date goes back in the "date" extra with RESULT_OK.
                    // With none selected, finishing keeps the RESULT_CANCELED set in onCreate. Any
                    // exception, such as an index past the end of the list, also finishes with the
                    // cancelled result.
                    if (selectedPosition != -1) {
                        DateInfo forecast = forecasts.get(selectedPosition);

                        Intent intent = new Intent();
                        intent.putExtra("date", forecast.date);
                        setResult(RESULT_OK, intent);

                        finish();
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }
        });

    }

    /**
     * Detaches the adapter while data reloads, then reattaches the same adapter, so the grid
     * rebuilds its rows from the new forecasts list with the selection cleared.
     */
    public void refreshAdapter() {
        try {
            Log.d("calendar", "*** API Refresh Weather Activity");
            gridView.setAdapter(null);
            loadData();
            gridView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the forecast layout only when stored weather data was loaded; a null weatherData shows
     * the no-weather layout instead.
     */
    public void updateVisibility() {
        if (weatherData != null) {
            mainLayout.setVisibility(View.VISIBLE);
            noWeatherLayout.setVisibility(View.GONE);
        } else {
            mainLayout.setVisibility(View.GONE);
            noWeatherLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onRefresh() {
    }

    /**
     * The null check is needed because progressBar is only assigned in bindViews.
     */
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void changeAppearance() {
        setContentView(R.layout.activity_weather_hk_date_select);

        loadData();
        bindViews();
    }

    private void prepareActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The status bar colour is set inside this branch, so without an action bar it keeps its
        // default colour too.
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.select_day_by_weather_desc));
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
            CalendarUtils.setStatusBarColor(this, Color.parseColor("#424242"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button closes the screen with whatever result is set at that moment, which is
        // RESULT_CANCELED unless a day was confirmed. The event still goes on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    // Logs the call and starts the activity unless the intent is null
    public static void safedkStartActivity(Context context, Intent intent) {
        // The log line is written before the null check, so it appears even when no activity is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
