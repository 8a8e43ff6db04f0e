/*
 * Shows current weather readings and a day-by-day forecast grid, with each forecast day tagged
 * with lunar-date and holiday text. onCreate sets the layout, then loadData parses current
 * conditions and forecasts through WeatherXmlParser, and only then does bindViews look up the
 * views and fill them. showLoading clears the caches and asks CalendarUtils.updateWeatherMo for
 * new data while a progress bar shows. refreshWeather re-reads the data, reattaches the grid
 * adapter and hides the bar. The activity's forecastDays list is the state shared between loading
 * and drawing, and the inner grid adapter reads it directly.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeatherMOActivity extends AdActivity {
    /**
     * Null when no current reading was parsed; displayCurrentWeather then leaves the views
     * untouched and updateContentVisibility shows the no-weather layout instead.
     */
    public CurrentWeatherData weatherData;
    /**
     * Replaced, not edited, by each loadData call; the grid adapter reaches it through getDayList,
     * so it reads the latest list rather than the one it was built with.
     */
    public List<EventDateInfo> forecastDays = new ArrayList<>();

    public ProgressBar loadingProgressBar;
    public LinearLayout mainWeatherLayout;
    public LinearLayout noWeatherLayout;

    public TextView stationText;
    public TextView reportTimeText;
    public ImageView iconView;
    public TextView tempText;
    public TextView humidityText;
    public TextView situationText;
    public TextView sourceText;

    public LinearLayout dayContainerLayout;

    public TextView rhText;
    public TextView windSpeedText;
    public TextView windDescriptionText;
    public TextView windDirectionText;

    /**
     * Assigned in onCreateOptionsMenu, so these stay null until the menu has been created.
     */
    public MenuItem clearCacheItem;
    public MenuItem refreshItem;
    public MenuItem mgntItem;

    public View adView;
    public GridView forecastGrid;
    public WeatherGridAdapter adapter;

    private void hideAds() {
        try {
            final RelativeLayout adRelativeLayout = (RelativeLayout) this.findViewById(R.id.adRelativeLayout);

            if (adRelativeLayout != null) {
                adRelativeLayout.setVisibility(GridView.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after loadData has filled forecastDays, because the adapter counts and draws its rows
     * from that list.
     */
    private void setupGrid() {
        // try setup adapter and gridview
        forecastGrid = (GridView) findViewById(R.id.gridview);
        adapter = new WeatherGridAdapter(this, R.layout.weather_hk_main_grid_list_row);
        forecastGrid.setAdapter(adapter);
    }

    /**
     * fillDayDetails must follow parseForecasts because it edits the returned items in place; both
     * parsers receive this activity as context.
     */
    private void loadData() {
        weatherData = WeatherXmlParser.parseCurrentWeather(this);
        forecastDays = WeatherXmlParser.parseForecasts(this);

        // 加入農曆日期資訊
        fillDayDetails();
    }

    /**
     * Must run after setContentView and loadData: the display and visibility calls at the end read
     * weatherData and dereference the views found here.
     */
    private void bindViews() {
        loadingProgressBar = (ProgressBar) findViewById(R.id.progressbarLoading);
        mainWeatherLayout = (LinearLayout) findViewById(R.id.mainWeatherLayout);
        noWeatherLayout = (LinearLayout) findViewById(R.id.noWeatherLayout);

        stationText = (TextView) findViewById(R.id.tvStation);
        reportTimeText = (TextView) findViewById(R.id.tvReportTime);
        iconView = (ImageView) findViewById(R.id.icon);
        tempText = (TextView) findViewById(R.id.tvTemp);
        humidityText = (TextView) findViewById(R.id.tvHumidity);
        situationText = (TextView) findViewById(R.id.tvWeatherMoGeneralSituation);
        sourceText = (TextView) findViewById(R.id.tvWeatherSource);

        rhText = (TextView) findViewById(R.id.tvRH);
        windSpeedText = (TextView) findViewById(R.id.tvWindSpeed);
        windDescriptionText = (TextView) findViewById(R.id.tvWindDescription);
        windDirectionText = (TextView) findViewById(R.id.tvWindDirection);

        forecastGrid = (GridView) findViewById(R.id.gridview);

        displayCurrentWeather();
        setupGrid();
        setupSourceClick();
        updateContentVisibility();
    }

    /**
     * Static accessor used by the inner adapter; it returns the field itself, so the caller sees
     * whichever list loadData stored last.
     */
    public static List getDayList(WeatherMOActivity activity) {
        return activity.forecastDays;
    }

    /**
     * For each forecast day, decodes its calendar date and stores lunar text (only when
     * Settings.lunarCal is on and the subtitle is non-empty) and holiday text (only when
     * getHoliday returns a holder). Otherwise the item's fields are left as they were.
     */
    private void fillDayDetails() {
        for (int i = 0; i != forecastDays.size(); i++) {
            // 加入農曆日期資訊
            try {
                EventDateInfo item = forecastDays.get(i);

                Calendar c = item.toCalendar();
                int day = c.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based (January is 0), and the value is passed unchanged
                // to both lookups below.
                int month = c.get(Calendar.MONTH);
                int year = c.get(Calendar.YEAR);

                if (Settings.lunarCal) {
                    LabeledRecord lunarDate = CalendarConstants.getLunarDate(day, month, year);
                    if (!lunarDate.subtitle.equals("")) {
                        item.lunarText = lunarDate.subtitle;
                    }
                }
                TextHolder chineseDayInfo = CalendarUtils.getHoliday(day, month, year);

                if (chineseDayInfo != null) {
                    item.holidayText = chineseDayInfo.text;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setupSourceClick() {
        CalendarUtils.styleClickableTextView(sourceText);
        sourceText.setOnClickListener(v -> showSourceDialogFor(WeatherMOActivity.this));
    }

    public static void showSourceDialogFor(WeatherMOActivity activity) {
        activity.showSourceDialog();
    }

    /**
     * Fills the current-conditions views only when a reading exists; the humidity is written
     * twice, once with a literal percent sign and once with the unit from the data.
     */
    private void displayCurrentWeather() {
        if (weatherData != null) {
            tempText.setText(weatherData.temperatureValue + getString(R.string.degree_unit));
            humidityText.setText(weatherData.humidityValue + "%");
            stationText.setText(getString(R.string.macau));
            reportTimeText.setText(weatherData.getReportTime(this));

            // A result of -1 means the code has no matching icon, so the icon for code 2 is shown
            // instead of keeping the previous image.
            int iconRes = CalendarUtils.getWeatherIconRes(this, weatherData.iconCode);
            if (iconRes != -1) {
                iconView.setImageResource(iconRes);
            } else {
                iconView.setImageResource(CalendarUtils.getWeatherIconRes(this, 2));
            }

            rhText.setText(weatherData.humidityValue + weatherData.humidityUnit);
            // Shortens the unit text, so a unit of "km/hr" is shown as "km/h"; the unit string
            // must not be null.
            windSpeedText.setText(weatherData.windSpeedValue + weatherData.windSpeedUnit.replace("/hr", "/h"));
            windDescriptionText.setText("(" + CalendarUtils.localizeText(this, weatherData.windDescription) + ")");
            windDirectionText.setText(CalendarUtils.localizeText(this, weatherData.windDirectionValue));
        }
    }

    /**
     * Empties the two caches and the weather database, closing the helper straight away, then
     * starts a fresh fetch through showLoading.
     */
    public void clearCacheAndReload() {
        DatabaseUtils.clearForecastCache();
        DatabaseUtils.clearActualBriefCache();
        WeatherMoDbHelper dbHelper = new WeatherMoDbHelper(this);
        dbHelper.clearAll();
        dbHelper.close();
        showLoading();
    }

    /**
     * Detaching the adapter before loadData and attaching it again afterwards makes the grid ask
     * anew for the count and rows of the reassigned list. hideLoading is called on both the
     * success path and the exception path, so an error does not leave the progress bar showing.
     */
    public void refreshWeather() {
        try {
            Log.d("calendar", "*** API Refresh Weather Activity");
            forecastGrid.setAdapter(null);
            loadData();
            forecastGrid.setAdapter(adapter);
            displayCurrentWeather();
            updateContentVisibility();
            hideLoading();
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    private void openWeatherManagement() {
        Intent intent = new Intent();
        intent.setClass(this, WeathermoMgntActivity.class);
        startActivity(intent);
    }

    private void showSourceDialog() {
        CalendarUtils.showMessageDialog(this, getString(R.string.weather_forecast), getString(R.string.weather_source_mo), getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
    }

    /**
     * Order matters: the layout must exist before the lookups in bindViews, and loadData must set
     * the data before bindViews displays it.
     */
    private void changeAppearance() {
        setContentView(R.layout.activity_weather_mo);
        loadData();
        bindViews();
    }

    private void prepareActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            CalendarUtils.styleActionBar(actionBar);
        }
        setTitle(getString(R.string.weather_forecast_tw));
    }

    /**
     * Chooses between the two layouts only by whether weatherData is present; an empty forecast
     * list does not affect it.
     */
    public void updateContentVisibility() {
        if (weatherData != null) {
            mainWeatherLayout.setVisibility(View.VISIBLE);
            noWeatherLayout.setVisibility(View.GONE);
        } else {
            mainWeatherLayout.setVisibility(View.GONE);
            noWeatherLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the caches before asking for new data. The null check covers a call made before
     * bindViews has found the progress bar. This activity is passed both as the context and as the
     * third argument of updateWeatherMo.
     */
    public void showLoading() {
        DatabaseUtils.clearForecastCache();
        DatabaseUtils.clearActualBriefCache();

        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
        CalendarUtils.updateWeatherMo(this, false, this);
    }

    public void hideLoading() {
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * showLoading comes after changeAppearance, so the progress bar is bound and the screen first
     * shows whatever data loadData found.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalendarUtils.prepareActivity(this, this);
        ActivityHelper.apply(this);
        changeAppearance();
        prepareActionBar();
        showLoading();
        this.prepareConsentBanner(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.weather_menu, menu);

        // The clear-cache and management items are hidden here; the other items keep the
        // visibility given in the menu resource.
        clearCacheItem = menu.findItem(R.id.action_clear_cache);
        refreshItem = menu.findItem(R.id.action_refresh);
        mgntItem = menu.findItem(R.id.action_mgnt);
        clearCacheItem.setVisible(false);
        mgntItem.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item still falls through to the superclass call, whose result is returned.
        int id = item.getItemId();

        if (id == R.id.action_config_forecast) {
            showDisplayDaySettings(this);
        } else if (id == R.id.action_mgnt) {
            openWeatherManagement();
        } else if (id == R.id.action_refresh) {
            showLoading();
        } else if (id == R.id.action_clear_cache) {
            clearCacheAndReload();
        } else if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a single-choice list of forecast lengths with the saved one preselected. OK stores the
     * chosen day count in Settings and sets RESULT_OK; cancel does nothing. The grid is not
     * reloaded by this method.
     */
    public final void showDisplayDaySettings(final Context context) {
        if (context != null) {
            final String title = context.getString(R.string.weather_display_day_desc);
            final String ok = context.getString(R.string.ok);
            final String cancel = context.getString(R.string.cancel);

            // The two arrays are parallel: items[i] is the label shown and itemValues[i] is the
            // day count saved for it. Every value must parse as an int, or the preselection loop
            // below throws.
            final String[] items = getResources().getStringArray(R.array.weatherMoDisplayDayTextArray);
            final String[] itemValues = getResources().getStringArray(R.array.weatherMoDisplayDayValueArray);

            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (context != null) {
                            AlertDialog alert = (AlertDialog) dialog;
                            // When no row is checked the position is -1 and the array access
                            // throws; the catch below then leaves the setting unchanged.
                            int position = alert.getListView().getCheckedItemPosition();
                            int dayNum = Integer.parseInt(itemValues[position]);

                            Settings.getInstance(context).setWeatherMoNdayNum(dayNum);
                            setResult(RESULT_OK);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            };

            // Defaults to the first entry when no value equals the saved count. For example, with
            // values 3, 5 and 7 a saved 5 selects index 1, while a saved 4 leaves index 0.
            int currentChoice = 0;
            // set current choice
            for (int i = 0; i != itemValues.length; i++) {
                if (Integer.parseInt(itemValues[i]) == Settings.weatherMoNdayNum) {
                    currentChoice = i;
                    break;
                }
            }

            CalendarUtils.showSingleChoiceDialog(context, title, ok, cancel, okListener, cancelListener, items, currentChoice);
        }
    }

    /**
     * Keeps a row's child views, each found once by id, so that later bindings of the row do not
     * search for them again.
     */
    public static class WeatherViewHolder {
        public TextView weekdayText;
        public TextView dayText;
        public ImageView iconView;
        public TextView tempMaxText;
        public TextView tempMinText;
        public TextView forecastDescText;
        public TextView extraText;
        public LinearLayout holderLayout;

        public WeatherViewHolder(View view) {
            weekdayText = (TextView) view.findViewById(R.id.tvWeekday);
            dayText = (TextView) view.findViewById(R.id.tvDay);
            iconView = (ImageView) view.findViewById(R.id.icon);
            tempMaxText = (TextView) view.findViewById(R.id.tvTempMax);
            tempMinText = (TextView) view.findViewById(R.id.tvTempMin);
            forecastDescText = (TextView) view.findViewById(R.id.tvForecastDesc);
            extraText = (TextView) view.findViewById(R.id.tvExtra);
            holderLayout = (LinearLayout) view.findViewById(R.id.holderLayout);
        }
    }

    /**
     * Draws one grid cell per forecast day, with its icon, texts, date and colours.
     */
    public class WeatherGridAdapter extends ArrayAdapter<EventDateInfo> {
        public Context context;
        public int layoutResId;

        public WeatherGridAdapter(Context context, int layoutResId) {
            // Only the list present at construction reaches the superclass; getCount and getView
            // below read through getDayList instead, so they follow later reassignments.
            super(context, layoutResId, getDayList(WeatherMOActivity.this));
            this.context = context;
            this.layoutResId = layoutResId;
        }

        @Override
        public int getCount() {
            // Returns 0 when the list is null, for example if the forecast parser returned no
            // list.
            if (getDayList(WeatherMOActivity.this) == null) {
                return 0;
            } else {
                return forecastDays.size();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row is inflated and tagged with its holder only when no
            // convertView is given; otherwise the stored holder is reused.
            View row = convertView;
            WeatherHKActivity.ForecastViewHolder holder;
            if (row == null) {
                row = View.inflate(getContext(), layoutResId, null);
                holder = new WeatherHKActivity.ForecastViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (WeatherHKActivity.ForecastViewHolder) row.getTag();
            }

            EventDateInfo item = (EventDateInfo) getDayList(WeatherMOActivity.this).get(position);
            int iconRes = CalendarUtils.getWeatherIconRes(WeatherMOActivity.this, item.codeValue);
            // INVISIBLE rather than GONE keeps the icon's space, so cells with and without an icon
            // keep the same layout.
            if (iconRes != -1) {
                holder.iconView.setImageResource(iconRes);
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                // set icon as blank
                holder.iconView.setVisibility(View.INVISIBLE);
            }

            holder.maxTempText.setText(item.nameCode + item.description);
            holder.minTempText.setText(item.tagCode + item.nameText);

            // Holiday text takes priority over lunar text. Both fields must be non-null, and an
            // empty string means there is nothing to show.
            if (!item.holidayText.equals("")) {
                holder.extraText.setText(item.holidayText);
                holder.extraText.setVisibility(View.VISIBLE);
            } else if (!item.lunarText.equals("")) {
                holder.extraText.setText(item.lunarText);
                holder.extraText.setVisibility(View.VISIBLE);
            } else {
                holder.extraText.setVisibility(View.GONE);
            }

            holder.descText.setText(CalendarUtils.localizeText(context, item.getFilteredRemark(false)));

            // DayText
            holder.dayText.setText(item.getFormattedDate());
            holder.weekdayText.setText(item.getFormattedDateShort());
            int dayOfWeek = item.getDayOfWeek();

            // Every branch sets all four colours, because a recycled row would otherwise keep the
            // colours of the day it showed before. Sundays and holidays use the red scheme,
            // Saturdays the primary scheme, and other days black on a transparent background.
            if (dayOfWeek == Calendar.SUNDAY || !item.holidayText.equals("")) {
                holder.dayText.setTextColor(ColorUtil.getRedFromPrefs());
                holder.weekdayText.setTextColor(ColorUtil.getRedFromPrefs());
                holder.extraText.setTextColor(ColorUtil.getRedFromPrefs());
                holder.holderLayout.setBackgroundColor(ColorUtil.getSecondaryAccentColor());
            } else if (dayOfWeek == Calendar.SATURDAY) {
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
