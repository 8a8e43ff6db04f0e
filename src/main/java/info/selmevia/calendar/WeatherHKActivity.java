/*
 * Shows the weather screen: a current-conditions panel, a grid of daily forecasts and an
 * air-quality index (AQHI) panel. On creation, changeAppearance runs loadData, which fills
 * currentWeather and forecastList from WeatherRepository and adds holiday and lunar labels. It
 * then runs bindViews to draw them and setupAirHolder to start a background AQHI fetch.
 * reloadWeather clears the in-memory caches, shows the progress bar and hands off to
 * CalendarUtils.updateWeatherHk; refreshWeather reloads the data, redraws the panel and grid, and
 * hides the bar. The inner ForecastAdapter reads the activity's forecastList field directly, so it
 * follows each replacement made by loadData.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Extends AdActivity, which supplies the consent banner used in onCreate; hideAdBanner works on
 * the ad container in the layout.
 */
public class WeatherHKActivity extends AdActivity {
    public static final String AQHI_URL = "https://ogciopsi.blob.core.windows.net/dataset/aqhi/aqhi.json";

    /**
     * Null means no current report is available; updateVisibility then shows noWeatherLayout
     * instead of mainLayout, and showCurrentWeather leaves the views untouched.
     */
    public TimestampedItem currentWeather;
    /**
     * Replaced wholesale by loadData rather than edited in place; ForecastAdapter reads this field
     * on every call, not a copy.
     */
    public List<DateInfo> forecastList = new ArrayList<>();

    public ProgressBar progressBar;
    public GridView forecastGrid;
    public ForecastAdapter forecastAdapter;

    public LinearLayout mainLayout;
    public LinearLayout noWeatherLayout;
    public TextView stationText;
    public TextView reportTimeText;
    public ImageView iconImage;
    public TextView tempText;
    public TextView humidityText;
    public TextView situationText;
    public TextView sourceText;
    public LinearLayout airHolder;

    public View placeholderView;
    public MenuItem clearCacheItem;
    public MenuItem refreshItem;
    public MenuItem mgntItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: the content view is set and data loaded in changeAppearance before
        // reloadWeather, so progressBar is already bound and the refresh can show it.
        CalendarUtils.prepareActivity(this, this);
        ActivityHelper.apply(this);
        changeAppearance();
        prepareActionBar();
        reloadWeather();
        prepareConsentBanner(false);
    }

    // InitialiseViews
    private void bindViews() {
        progressBar = findViewById(R.id.progressbarLoading);

        mainLayout = findViewById(R.id.mainWeatherLayout);
        noWeatherLayout = findViewById(R.id.noWeatherLayout);

        stationText = findViewById(R.id.tvStation);
        reportTimeText = findViewById(R.id.tvReportTime);
        iconImage = findViewById(R.id.icon);
        tempText = findViewById(R.id.tvTemp);
        humidityText = findViewById(R.id.tvHumidity);
        situationText = findViewById(R.id.tvWeatherHkGeneralSituation);
        sourceText = findViewById(R.id.tvWeatherSource);
        forecastGrid = findViewById(R.id.gridview);

        // These calls need the view fields assigned above and the data loaded by loadData, which
        // changeAppearance runs first.
        showCurrentWeather();
        setupForecastGrid();
        setupSourceListener();
        updateVisibility();
    }

    // SetAppearance
    private void changeAppearance() {
        // setContentView must come before any findViewById, and loadData before bindViews, because
        // showCurrentWeather and updateVisibility read currentWeather.
        setContentView(R.layout.activity_weather_hk);
        loadData();
        bindViews();
        setupAirHolder();
    }

    private void prepareActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            CalendarUtils.styleActionBar(actionBar);
        }

        setTitle(getString(R.string.weather));
    }

    // ClearCache
    public void clearCache() {
        // Clears both in-memory caches, deletes every row held through WeatherDbHelper, then
        // reloads; reloadWeather clears the in-memory caches a second time before updating.
        DatabaseUtils.clearForecastCache();
        DatabaseUtils.clearActualBriefCache();

        WeatherDbHelper db = new WeatherDbHelper(this);
        db.deleteAll();
        db.close();
        reloadWeather();
    }

    public final String levelLabel(String riskLevel) {
        return localizeLevel(riskLevel);
    }

    // OnCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.weather_menu, menu);

        clearCacheItem = menu.findItem(R.id.action_clear_cache);
        refreshItem = menu.findItem(R.id.action_refresh);
        mgntItem = menu.findItem(R.id.action_mgnt);

        // Both items are hidden right after inflation, though onOptionsItemSelected still has
        // branches for them.
        clearCacheItem.setVisible(false);
        mgntItem.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    // OnOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item runs its action, and the result is always left to the superclass.
        int itemId = item.getItemId();
        if (itemId == R.id.action_config_forecast) {
            showDisplayDaysDialog(this);
        } else if (itemId == R.id.action_mgnt) {
            openManagement();
        } else if (itemId == R.id.action_refresh) {
            reloadWeather();
        } else if (itemId == R.id.action_clear_cache) {
            clearCache();
        } else if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses the general or roadside set of values and builds a display string; data must be
     * non-null. For example, with min 2 ("low") and max 4 ("moderate") the result is "2-4 (" + low
     * label + spacer + air_to + spacer + moderate label + ")".
     */
    public final String formatAqhi(AqhiData data, boolean isRoadside) {
        int minValue = data.generalMin;
        int maxValue = data.generalMax;
        String maxRisk = data.generalRiskMax;
        String minRisk = data.generalRiskMin;

        if (isRoadside) {
            minValue = data.roadsideMin;
            maxValue = data.roadsideMax;
            maxRisk = data.roadsideRiskMax;
            minRisk = data.roadsideRiskMin;
        }

        String riskText = "";
        String minLabel = localizeLevel(minRisk);
        String maxLabel = localizeLevel(maxRisk);

        // A single value, such as min 3 and max 3, gives "3 (label)" using the max risk label
        // only.
        if (maxValue == minValue) {
            return maxValue + " (" + maxLabel + ")";
        }

        String rangeText = minValue + "-" + maxValue;

        // When both risk levels localise to the same label, it appears once instead of as a "from
        // to" pair.
        riskText = " (" + (minLabel.equals(maxLabel) ? maxLabel : minLabel + spacer() + getString(R.string.air_to) + spacer() + maxLabel) + ")";
        return rangeText + riskText;
    }

    // FetchHealthReport
    public String fetchAqhiJson() {
        // The feed address passes through CalendarUtils.weatherFeedUrl first. This does blocking
        // network I/O, so it is only called from the AsyncTask in loadAirQuality.
        String urlString = CalendarUtils.weatherFeedUrl(AQHI_URL);
        String result = "";

        try {
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {

                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined with no separator, which keeps the JSON valid because line
                    // breaks are only whitespace in JSON.
                    sb.append(line);
                }

                result = sb.toString();
            }

            return result;
        } catch (Exception e) {
            return result;
        }
    }

    // LocalizeRiskLevel
    public final String localizeLevel(String riskLevel) {
        // Lower-casing with Locale.US makes the match case-insensitive and independent of the
        // device language; riskLevel must be non-null. Unknown levels come back unchanged.
        String level = riskLevel.toLowerCase(Locale.US);
        if (level.equals("low")) {
            return getString(R.string.air_low);
        } else if (level.equals("moderate")) {
            return getString(R.string.air_moderate);
        } else if (level.equals("high")) {
            return getString(R.string.air_high);
        } else if (level.equals("very high")) {
            return getString(R.string.air_very_high);
        } else if (level.equals("serious")) {
            return getString(R.string.air_serious);
        }
        return riskLevel;
    }

    // GetColor
    public final int aqhiColor(int aqhiValue) {
        // Thresholds are tested from the highest down, so 9 takes the first branch, 7 the second,
        // 5 the third and 2 the fourth; 0 or any negative value falls through to black.
        if (aqhiValue >= 8) {
            return Color.parseColor("#A04623");
        } else if (aqhiValue >= 7) {
            return Color.parseColor("#ED1B24");
        } else if (aqhiValue >= 4) {
            return Color.parseColor("#FF6900");
        } else if (aqhiValue >= 1) {
            return Color.parseColor("#4EB749");
        }
        return Color.BLACK;
    }

    // GetSeparator
    public final String spacer() {
        // English labels are separated by spaces; for other languages, parts are joined with no
        // space.
        if (Settings.isEnglish)
            return " ";
        else
            return "";
    }

    public final void hideAdBanner() {
        try {
            // The null check covers layouts without an ad container; any other exception is logged
            // and ignored.
            RelativeLayout layout = findViewById(R.id.adRelativeLayout);
            if (layout != null)
                layout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setupAirHolder() {
        airHolder = findViewById(R.id.airHolderLayout);

        // The panel starts hidden in both cases; the fetch runs only with a network connection and
        // a non-English setting, and loadAirQuality makes the panel visible only after a
        // successful parse.
        boolean shouldShowAirholder = CalendarUtils.isNetworkAvailable(this) && !Settings.isEnglish;
        if (shouldShowAirholder) {
            airHolder.setVisibility(View.GONE);
            loadAirQuality(airHolder);
        } else {
            airHolder.setVisibility(View.GONE);
        }
    }

    public final void setupForecastGrid() {
        forecastGrid = findViewById(R.id.gridview);
        // The adapter is tied to the activity and inflates each cell from the grid row layout.
        forecastAdapter = new ForecastAdapter(WeatherHKActivity.this, R.layout.weather_hk_main_grid_list_row);
        forecastGrid.setAdapter(forecastAdapter);
    }

    public final void loadData() {
        // Both fields are replaced here, then fillForecastDetails annotates the new list in place.
        currentWeather = WeatherRepository.loadCurrentWeather(this);
        forecastList = WeatherRepository.loadForecasts(this);

        fillForecastDetails();
    }

    public final void fillForecastDetails() {
        // Each forecast is handled in its own try, so a failure on one date is logged and the rest
        // are still labelled.
        for (int i = 0; i != forecastList.size(); i++) {
            try {
                DateInfo currentForecast = forecastList.get(i);
                Calendar calendar = currentForecast.toCalendar();
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based (January is 0) and is passed to the lookups
                // unchanged.
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);

                if (Settings.lunarCal) {
                    LabeledRecord lunarDate = CalendarConstants.getLunarDate(day, month, year);
                    // The lunar subtitle is copied only when non-empty, so an earlier lunarDate
                    // value is kept otherwise.
                    if (!lunarDate.subtitle.equals(""))
                        currentForecast.lunarDate = lunarDate.subtitle;
                }

                // A holiday match fills solarDate, which makes the grid show that text and colour
                // the cell like a Sunday.
                TextHolder cDate = CalendarUtils.getHoliday(day, month, year);
                if (cDate != null)
                    currentForecast.solarDate = cDate.text;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void setupSourceListener() {
        // Tapping the source line opens the data-source message dialog.
        sourceText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSourceDialog();
            }
        });
    }

    public final void emptyHook() {
    }

    /**
     * Does nothing when currentWeather is null. Otherwise priority is shown with the degree unit,
     * sortOrder as a percentage, and score selects the icon.
     */
    public final void showCurrentWeather() {
        if (currentWeather != null) {
            tempText.setText(currentWeather.priority + getString(R.string.degree_unit));
            humidityText.setText(currentWeather.sortOrder + "%");
            stationText.setText(currentWeather.location);
            reportTimeText.setText(currentWeather.formatDisplayTime(this));
            int iconId = CalendarUtils.getWeatherIconResId(this, currentWeather.score);
            iconImage.setImageResource(iconId);

            String situationDetails = "";
            if (currentWeather.tags.size() > 0) {
                // Each tag goes on its own line; the first forecast's title is then added after a
                // blank line. For example, tags "A" and "B" with title "T" give "A\nB\n\nT". With
                // no tags, trim turns "\nT" into "T".
                for (int i = 0; i != currentWeather.tags.size(); i++) {
                    situationDetails += currentWeather.tags.get(i).toString() + "\n";
                }
            }

            if (forecastList.size() > 0) {
                DateInfo currentForecast = forecastList.get(0);
                String forecasstTitle = currentForecast.title;
                if (forecasstTitle != null)
                    situationDetails = situationDetails + "\n" + forecasstTitle;
            }

            situationText.setText(situationDetails.trim());
            // The station picker is reachable only once current weather has been shown.
            stationText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showStationPicker();
                }
            });
        }

    }

    /**
     * Expects a JSON array of objects. Objects without "type" are skipped, types other than
     * "general" and "roadside" are ignored, and a later object of the same type overwrites an
     * earlier one. A missing key or malformed input throws, which is logged, and null is returned.
     */
    public final AqhiData parseAqhi(String aqhiJsonString) {
        try {
            AqhiData data = new AqhiData();
            JSONArray array = new JSONArray(aqhiJsonString);
            for (int i = 0; i != array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                if (obj.has("type")) {
                    String type = obj.getString("type");
                    int aqhiMin = obj.getInt("aqhi_min");
                    int aqhiMax = obj.getInt("aqhi_max");

                    String riskMin = obj.getString("health_risk_min");
                    String riskMax = obj.getString("health_risk_max");
                    String publishDate = obj.getString("publish_date");

                    if (type.equals("general")) {
                        data.generalMax = aqhiMax;
                        data.generalMin = aqhiMin;
                        data.generalRiskMax = riskMax;
                        data.generalRiskMin = riskMin;
                        data.generalPublishDate = publishDate;
                    } else if (type.equals("roadside")) {
                        data.roadsideMax = aqhiMax;
                        data.roadsideMin = aqhiMin;
                        data.roadsideRiskMax = riskMax;
                        data.roadsideRiskMin = riskMin;
                        data.roadsidePublishDate = publishDate;
                    }
                }
            }

            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The adapter is detached while loadData replaces forecastList, and reattaching makes the grid
     * rebuild its cells from the new list. The progress bar is hidden whether or not the refresh
     * succeeds.
     */
    public void refreshWeather() {
        try {
            Log.d("calendar", "*** API Refresh Weather Activity");
            forecastGrid.setAdapter(null);
            loadData();
            forecastGrid.setAdapter(forecastAdapter);
            showCurrentWeather();
            updateVisibility();
            hideProgress();
        } catch (Exception e) {
            e.printStackTrace();
            hideProgress();
        }
    }

    public void updateVisibility() {
        if (currentWeather != null) {
            mainLayout.setVisibility(View.VISIBLE);
            noWeatherLayout.setVisibility(View.GONE);
        } else {
            mainLayout.setVisibility(View.GONE);
            noWeatherLayout.setVisibility(View.VISIBLE);
        }
    }

    public void reloadWeather() {
        // The two cached sets are cleared before CalendarUtils.updateWeatherHk is called with this
        // activity. The progress bar is shown only when already bound, and hideProgress (called by
        // refreshWeather) hides it.
        DatabaseUtils.clearForecastCache();
        DatabaseUtils.clearActualBriefCache();

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        CalendarUtils.updateWeatherHk(this, false, this);
    }

    public final void openManagement() {
        Intent intent = new Intent();
        // Opens WeatherhkMgntActivity with an explicit intent.
        intent.setClass(this, WeatherhkMgntActivity.class);
        startActivity(intent);
    }

    public final void showStationPicker() {
        // Without a network connection, only a toast is shown. The stored station index is
        // preselected in the list.
        boolean hasNetworkConnection = CalendarUtils.isNetworkAvailable(this);
        if (hasNetworkConnection) {
            CalendarUtils.showSingleChoiceDialog(this, getString(R.string.select_station), getString(R.string.ok), getString(R.string.cancel),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            int prevIndex = Settings.preferredWeatherStationIndex2;
                            // Only a changed selection is saved, triggers a reload and sets
                            // RESULT_OK, so re-confirming the same station does nothing.
                            int newIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            if (newIndex != prevIndex) {
                                Settings settings = Settings.getInstance(WeatherHKActivity.this);
                                settings.setPreferredWeatherStationIndex(newIndex);

                                reloadWeather();
                                DatabaseUtils.clearForecastCache();
                                setResult(RESULT_OK);
                            }
                        }
                    }, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }, getResources().getStringArray(R.array.weatherHkStationNameTextArray), Settings.preferredWeatherStationIndex2);
        } else {
            Toast.makeText(this, getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
        }
    }

    public final void showDisplayDaysDialog(final Context context) {
        if (context != null) {
            String title = context.getString(R.string.weather_display_day_desc);
            String ok = context.getString(R.string.ok);
            String cancel = context.getString(R.string.cancel);
            String[] displayDayTextArray = getResources().getStringArray(R.array.weatherHkDisplayDayTextArray);
            // The value array runs parallel to the text array: the entry picked at index i is
            // stored as the integer at value index i.
            final String[] displayDayValueArray = getResources().getStringArray(R.array.weatherHkDisplayDayValueArray);

            android.content.DialogInterface.OnClickListener okClickListener = new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (context != null) {
                            AlertDialog alertDialog = (AlertDialog) dialog;
                            // An out-of-range position, such as -1 when nothing is checked, or a
                            // non-numeric value throws here and is logged by the catch, leaving
                            // the setting unchanged.
                            int selectedIndex = alertDialog.getListView().getCheckedItemPosition();
                            int selectedValue = Integer.parseInt(displayDayValueArray[selectedIndex]);

                            Settings st = Settings.getInstance(context);
                            st.setWeatherHkNdayNum(selectedValue);

                            setResult(RESULT_OK);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            android.content.DialogInterface.OnClickListener cancelClickListener = new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            };

            // Preselect the entry matching the current setting, else the first one
            int checkedItem = 0;
            for (int i = 0; i != displayDayValueArray.length; i++) {
                if (Integer.parseInt(displayDayValueArray[i]) == Settings.weatherHkNdayNum) {
                    checkedItem = i;
                    break;
                }
            }

            // The dialog opens with checkedItem preselected, using the labels from
            // displayDayTextArray.
            CalendarUtils.showSingleChoiceDialog(context, title, ok, cancel, okClickListener,
                    cancelClickListener, displayDayTextArray, checkedItem);
        }
    }

    /**
     * Shows the data-source message; the OK listener does nothing beyond closing the dialog.
     */
    public final void showSourceDialog() {
        String title = getString(R.string.weather_forecast);
        String msg = getString(R.string.weather_source_hk);
        String ok = getString(R.string.ok);
        CalendarUtils.showMessageDialog(this, title, msg, ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
    }

    public void hideProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Fetches the AQHI JSON on a background thread and updates the holder on the main thread in
     * onPostExecute; a null holder skips the fetch entirely.
     */
    public final void loadAirQuality(final LinearLayout holderView) {
        if (holderView == null)
            return;

        AsyncTask<Integer, Void, Void> loadAQTask = new AsyncTask<Integer, Void, Void>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask orders these two
            // steps.
            String output = "";

            @Override
            protected Void doInBackground(Integer... params) {
                output = fetchAqhiJson();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The panel is hidden first and made visible only after both texts are set, so a
                // failed fetch or parse leaves it hidden. A null result from parseAqhi makes
                // formatAqhi throw, and the catch logs it.
                holderView.setVisibility(View.GONE);
                if (output != null && !output.equals("")) {
                    TextView generalValueText = (TextView) holderView.findViewById(R.id.tvGeneralValue);
                    TextView roadsideValueText = (TextView) holderView.findViewById(R.id.tvRoadsideValue);

                    try {
                        AqhiData aqhiData = parseAqhi(output);
                        String generalText = formatAqhi(aqhiData, false);
                        String roadsideText = formatAqhi(aqhiData, true);

                        generalValueText.setText(generalText);
                        // Each value's colour comes from its maximum reading.
                        generalValueText.setTextColor(aqhiColor(aqhiData.generalMax));

                        roadsideValueText.setText(roadsideText);
                        roadsideValueText.setTextColor(aqhiColor(aqhiData.roadsideMax));

                        holderView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // The Integer parameter is not read by doInBackground.
        loadAQTask.execute(0);
    }

    /**
     * Holds each row's child views, found once per inflated row and stored in the row's tag for
     * reuse.
     */
    public static class ForecastViewHolder {

        public TextView weekdayText;
        public TextView dayText;
        public ImageView iconView;
        public TextView maxTempText;
        public TextView minTempText;
        public TextView descText;
        public TextView extraText;
        public LinearLayout holderLayout;

        public ForecastViewHolder(View view) {
            weekdayText = view.findViewById(R.id.tvWeekday);
            dayText = view.findViewById(R.id.tvDay);
            iconView = view.findViewById(R.id.icon);
            maxTempText = view.findViewById(R.id.tvTempMax);
            minTempText = view.findViewById(R.id.tvTempMin);
            descText = view.findViewById(R.id.tvForecastDesc);
            extraText = view.findViewById(R.id.tvExtra);
            holderLayout = view.findViewById(R.id.holderLayout);
        }
    }

    /**
     * An inner class, so it reads the activity's forecastList directly; the list passed to the
     * superclass is only the one current at construction.
     */
    public class ForecastAdapter extends ArrayAdapter<DateInfo> {

        public Context context;
        public int layoutResourceId;

        public ForecastAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, forecastList);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        public int getCount() {
            // A null list counts as zero cells.
            if (forecastList == null)
                return 0;
            else
                return forecastList.size();
        }

        public View getView(int position, View row, ViewGroup parent) {
            ForecastViewHolder holder = null;

            // New rows get a fresh holder stored in their tag; recycled rows reuse it and skip the
            // view lookups.
            if (row == null) {
                row = View.inflate(getContext(), layoutResourceId, null);
                holder = new ForecastViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ForecastViewHolder) row.getTag();
            }

            DateInfo forecast = forecastList.get(position);
            // alarmMinutes selects the icon, and startHour and startMinute are shown as the
            // maximum and minimum temperatures.
            int iconResourceId = CalendarUtils.getWeatherIconResId(WeatherHKActivity.this, forecast.alarmMinutes);

            holder.iconView.setImageResource(iconResourceId);
            holder.maxTempText.setText(forecast.startHour + getString(R.string.degree_unit));
            holder.minTempText.setText(forecast.startMinute + getString(R.string.degree_unit));

            // Holiday text takes precedence over the lunar date; both fields must be non-null, and
            // the extra line is hidden when both are empty.
            if (!forecast.solarDate.equals("")) {
                holder.extraText.setText(forecast.solarDate);
                holder.extraText.setVisibility(View.VISIBLE);
            } else if (!forecast.lunarDate.equals("")) {
                holder.extraText.setText(forecast.lunarDate);
                holder.extraText.setVisibility(View.VISIBLE);
            } else {
                holder.extraText.setVisibility(View.GONE);
            }

            holder.descText.setText(forecast.note);

            holder.dayText.setText(forecast.formatDate());
            holder.weekdayText.setText(forecast.formatShortDate());

            int weekday = forecast.getDayOfWeek();

            // Sundays and holidays get the red colour and secondary accent, and Saturdays get the
            // primary colour and accent. Every branch sets all four properties, so a recycled row
            // never keeps the colours of the date it showed before.
            if (weekday == Calendar.SUNDAY || !forecast.solarDate.equals("")) {
                holder.dayText.setTextColor(ColorUtil.getRedFromPrefs());
                holder.weekdayText.setTextColor(ColorUtil.getRedFromPrefs());
                holder.extraText.setTextColor(ColorUtil.getRedFromPrefs());
                holder.holderLayout.setBackgroundColor(ColorUtil.getSecondaryAccentColor());
            } else if (weekday == Calendar.SATURDAY) {
                holder.dayText.setTextColor(ColorUtil.getPrimaryColorFromPrefs());
                holder.weekdayText.setTextColor(ColorUtil.getPrimaryColorFromPrefs());
                holder.extraText.setTextColor(ColorUtil.getPrimaryColorFromPrefs());
                holder.holderLayout.setBackgroundColor(ColorUtil.getPrimaryAccentColor());
            } else {
                holder.dayText.setTextColor(Color.BLACK);
                holder.weekdayText.setTextColor(Color.BLACK);
                holder.extraText.setTextColor(Color.BLACK);
                holder.holderLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            return row;
        }
    }
}
