/*
 * Shows a Singapore weather forecast screen: the first loaded forecast fills a top summary panel
 * and the remaining days fill a grid. On creation the layout is set, forecasts are read through
 * WeatherForecastLoader, views are bound and filled, and then a download is requested through
 * CalendarUtils. refreshWeather repeats the load-and-display path and clears the progress bar.
 * todayForecast and forecastList are the shared state: loadForecasts writes them,
 * fetchExtraWeather adds lunar and holiday text to todayForecast, and updateWeatherViews,
 * updateVisibility and the grid adapter read them. The options menu can change how many days to
 * show, refresh, or clear the local store and download again.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeatherSGActivity extends AdActivity {

    /**
     * Spinner shown while a download is pending and hidden by hideLoading, including when
     * refreshWeather fails.
     */
    public ProgressBar loadingProgressBar;

    /**
     * Only one of this layout and noWeatherLayout is visible at a time; updateVisibility picks
     * between them based on todayForecast.
     */
    public LinearLayout mainWeatherLayout;
    public LinearLayout noWeatherLayout;

    public LinearLayout topLayout;

    public TextView stationTextView;
    public TextView reportTimeTextView;
    public ImageView iconImageView;
    public TextView maxTempTextView;
    public TextView minTempTextView;

    public TextView humidityTextView;
    public TextView windSpeedTextView;
    public TextView situationTextView;

    public TextView sourceTextView;
    public GridView gridView;
    public View placeholderView;

    public MenuItem clearCacheMenuItem;
    public MenuItem refreshMenuItem;
    public MenuItem mgntMenuItem;

    /**
     * Created in setUpGridView, so bindViews must run before refreshWeather can reattach it to the
     * grid.
     */
    public WeatherGridAdapter adapter;

    /**
     * Every loaded forecast except the first one; the grid adapter reads this field on each call,
     * so replacing the list is enough for the next redraw to use it.
     */
    public List<WeatherForecast> forecastList = new ArrayList<>();
    /**
     * First loaded forecast with lunar and holiday text added; stays null until a load returns at
     * least one entry, and while it is null the summary panel and main layout stay hidden.
     */
    public WeatherForecast todayForecast = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The steps run in order: the content view and the first forecast load come before the
        // action bar setup and the download request, so the views already exist when the progress
        // bar is shown.
        CalendarUtils.prepareActivity(this, this);
        ActivityHelper.apply(this);
        changeAppearance();

        prepareActionBar();

        startWeatherDownload();

        prepareConsentBanner(false);

        // The default result is cancelled; it becomes RESULT_OK only after the user confirms a new
        // day count in the config dialog.
        setResult(RESULT_CANCELED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.weather_menu, menu);

        clearCacheMenuItem = menu.findItem(R.id.action_clear_cache);
        refreshMenuItem = menu.findItem(R.id.action_refresh);
        mgntMenuItem = menu.findItem(R.id.action_mgnt);

        // The clear-cache and management entries are inflated but kept hidden, so only refresh and
        // config are reachable from the menu.
        clearCacheMenuItem.setVisible(false);
        mgntMenuItem.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each branch handles one menu id and the call still falls through to the superclass; the
        // management entry deliberately does nothing.
        if (id == R.id.action_config_forecast) {
            showConfigDialog(this);
        } else if (id == R.id.action_mgnt) {

            // do nothing
        } else if (id == R.id.action_refresh) {
            startWeatherDownload();
        } else if (id == R.id.action_clear_cache) {
            clearCache();
        } else if (id == android.R.id.home) {
            // The home (up) arrow enabled in prepareActionBar simply closes this screen.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static entry point used by the source text click listener to open the source dialog on the
     * given activity.
     */
    public static void showSourceInfo(WeatherSGActivity activit) {
        activit.showSourceInfoDialog();
    }

    /**
     * Returns the raw grid list so the inner adapter always reads the activity's current field
     * rather than the list it was given when it was built.
     */
    public static List getForecastList(WeatherSGActivity activit) {
        return activit.forecastList;
    }

    /**
     * Deletes every locally stored Singapore forecast, closes the helper, then requests a new
     * download so the screen can be filled again.
     */
    public void clearCache() {
        DebugUtil.trace();
        WeatherSgDbHelper helper = new WeatherSgDbHelper(this);
        helper.deleteAll();
        helper.close();
        startWeatherDownload();
    }

    /**
     * Hides the ad container when the layout has one; findViewById returns null when the id is
     * missing, and any other failure is only printed.
     */
    private void hideAdLayout() {
        try {
            View adLayout = (RelativeLayout) findViewById(R.id.adRelativeLayout);
            if (adLayout != null) {
                adLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds calendar text to todayForecast from its own date: a non-empty lunar subtitle goes into
     * iconName when lunar display is on, and a holiday text goes into imageUrl. Those two fields
     * are the extra lines shown under the date in the summary and in grid rows. Month is the
     * zero-based Calendar value, passed on as is. Any exception is printed and leaves the forecast
     * partly updated.
     */
    public final void fetchExtraWeather() {

        if (todayForecast != null) {

            try {
                Calendar calendar = todayForecast.getCalendar();

                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);

                if (Settings.lunarCal) {

                    LabeledRecord lr = CalendarConstants.getLunarDate(day, month, year);

                    if (!lr.subtitle.equals("")) {
                        todayForecast.iconName = lr.subtitle;
                    }
                }

                {
                    TextHolder imageUrl = CalendarUtils.getHoliday(day, month, year);
                    if (imageUrl != null) {
                        todayForecast.imageUrl = imageUrl.text;
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * Reloads forecasts and redraws everything. Setting the adapter to null and back makes the
     * grid query the count and rows again, so it shows the newly assigned list. The spinner is
     * hidden on both the success and the exception path.
     */
    public void refreshWeather() {
        try {
            Log.d("calendar", "*** API Refresh Weather Activity");
            gridView.setAdapter(null);
            loadForecasts();
            gridView.setAdapter(adapter);

            updateWeatherViews();
            updateVisibility();
            hideLoading();
        } catch (Exception ex) {
            ex.printStackTrace();
            hideLoading();
        }
    }

    public void updateVisibility() {
        if (todayForecast != null) {
            mainWeatherLayout.setVisibility(View.VISIBLE);
            noWeatherLayout.setVisibility(View.GONE);
        } else {
            mainWeatherLayout.setVisibility(View.GONE);
            noWeatherLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the spinner before asking CalendarUtils for Singapore weather; the null check covers a
     * layout without the progress bar.
     */
    public void startWeatherDownload() {
        DebugUtil.trace();

        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
        CalendarUtils.updateWeatherSg(this, true, this);
    }

    public void showDownloadFailedToast() {
        Toast.makeText(this, getString(R.string.cannot_download_weather_info_retry_later), Toast.LENGTH_SHORT).show();
    }

    public void showUpdatedToast() {
        Toast.makeText(this, getString(R.string.weather_info_updated), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a single-choice list of day counts. The text array supplies labels and the value array
     * supplies the matching integers by index, so the two arrays must have the same order and
     * length.
     */
    public final void showConfigDialog(final Context context) {
        if (context != null) {
            String title = context.getString(R.string.weather_display_day_desc);
            String ok = context.getString(R.string.ok);
            String cancel = context.getString(R.string.cancel);

            final String[] dayArray = getResources().getStringArray(R.array.weatherSgDisplayDayTextArray);
            final String[] weatherDisplayDayValueArray = getResources().getStringArray(R.array.weatherSgDisplayDayValueArray);

            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (context != null) {
                            // If no row is checked the position is -1, the array index throws, and
                            // the catch drops the change without saving it.
                            int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                            int days = Integer.parseInt(weatherDisplayDayValueArray[pos]);
                            Settings.getInstance(context).setWeatherSgNdayNum(days);

                            // Tells the caller that the setting changed; the grid on this screen
                            // is not reloaded here.
                            setResult(RESULT_OK);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };

            // Preselects the row whose value equals the stored day count, and falls back to the
            // first row when none matches. For example, a match at the third value gives pos 2.
            int pos = 0;
            for (int i = 0; i != weatherDisplayDayValueArray.length; i++) {
                int days = Integer.parseInt(weatherDisplayDayValueArray[i]);
                if (days == Settings.weatherSgNdayNum) {
                    pos = i;
                    break;
                }
            }

            CalendarUtils.showSingleChoiceDialog(context, title, ok, cancel, okListener, cancelListener, dayArray, pos);
        }
    }

    /**
     * loadForecasts must run before bindViews, because binding fills the summary from
     * todayForecast and builds the adapter over forecastList.
     */
    private void changeAppearance() {
        setContentView(R.layout.activity_weather_sg);

        loadForecasts();
        bindViews();
    }

    private void bindViews() {
        loadingProgressBar = findViewById(R.id.progressbarLoading);

        mainWeatherLayout = findViewById(R.id.mainWeatherLayout);
        noWeatherLayout = findViewById(R.id.noWeatherLayout);

        stationTextView = findViewById(R.id.tvStation);
        reportTimeTextView = findViewById(R.id.tvReportTime);
        iconImageView = findViewById(R.id.icon);
        maxTempTextView = findViewById(R.id.tvTempMax);
        minTempTextView = findViewById(R.id.tvTempMin);

        humidityTextView = findViewById(R.id.tvRelativeHumidity);
        windSpeedTextView = findViewById(R.id.tvWindSpeed);
        situationTextView = findViewById(R.id.tvWeatherSgGeneralSituation);

        sourceTextView = findViewById(R.id.tvWeatherSource);

        topLayout = findViewById(R.id.topLayout);

        gridView = findViewById(R.id.gridview);

        // The source label is made clickable in setUpSourceClick and opens the source dialog.
        sourceTextView.setText(getString(R.string.weathersg_source_short));

        updateWeatherViews();
        setUpGridView();
        setUpSourceClick();

        // Runs last so the main and no-weather layouts match whatever loadForecasts found.
        updateVisibility();
    }

    private void setUpGridView() {
        gridView = findViewById(R.id.gridview);
        adapter = new WeatherGridAdapter(this, R.layout.weather_sg_main_grid_list_row);
        gridView.setAdapter(adapter);
    }

    private void setUpSourceClick() {
        CalendarUtils.styleClickableTextView(sourceTextView);

        sourceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSourceInfo(WeatherSGActivity.this);
            }
        });
    }

    private void loadForecasts() {

        // The returned time is discarded, so this call has no effect on the result.
        System.currentTimeMillis();
        ArrayList<WeatherForecast> fullList = WeatherForecastLoader.loadForecasts(this, null, null);

        // the first entry is today's forecast, the rest fill the grid
        ArrayList<WeatherForecast> list = new ArrayList<>();
        // For example, five loaded forecasts give todayForecast the first and a grid list of four.
        // An empty result leaves todayForecast unchanged and makes the grid list empty.
        for (int i = 0; i != fullList.size(); i++) {
            if (i == 0) {
                todayForecast = fullList.get(i);
            } else {
                list.add(fullList.get(i));
            }
        }

        forecastList = list;

        // Runs after todayForecast is chosen so the lunar and holiday text is attached before any
        // view reads it.
        fetchExtraWeather();
    }

    private void updateWeatherViews() {
        if (todayForecast != null) {

            // The high temperature is always tinted pale red; the low keeps the layout's colour.
            maxTempTextView.setText(todayForecast.highTemp + getString(R.string.degree_unit));
            maxTempTextView.setTextColor(getResources().getColor(R.color.pale_red));

            minTempTextView.setText(todayForecast.lowTemp + getString(R.string.degree_unit));

            stationTextView.setText(CalendarUtils.localizeText(this, getString(R.string.singapore)));
            // Plain date set first so the label is filled even if the decorated version below
            // cannot be built.
            reportTimeTextView.setText(todayForecast.getFormattedDate());

            try {

                Calendar calendar = todayForecast.getCalendar();

                boolean isToday = false;
                boolean isTomorrow = false;
                Calendar today = Calendar.getInstance();

                // Compares year, month and day separately so the time of day is ignored.
                if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                        calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                        calendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
                    isToday = true;
                }

                // Moving the reference one day forward also handles month and year rollover, e.g.
                // 31 December becomes 1 January of the next year before the tomorrow check.
                today.add(Calendar.DAY_OF_MONTH, 1);
                if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                        calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                        calendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
                    isTomorrow = true;
                }


                String dateStr = todayForecast.getFormattedDate();

                if (isToday) {
                    dateStr += " (" + getString(R.string.today) + ")";
                } else if (isTomorrow) {
                    dateStr += " (" + getString(R.string.tomorrow) + ")";
                }

                // A holiday text takes priority over the lunar text, and only one of them is
                // appended on a new line. For example: date, " (today)", then a line with the
                // holiday name.
                if (!todayForecast.imageUrl.equals("")) {
                    dateStr += "\n" + todayForecast.imageUrl;
                } else if (!todayForecast.iconName.equals("")) {
                    dateStr += "\n" + todayForecast.iconName;
                }

                reportTimeTextView.setText(dateStr);

            } catch (ParseException ex) {
                ex.printStackTrace();

                reportTimeTextView.setText(todayForecast.getFormattedDate());
            }
            // The icon resource is looked up from the forecast's icon code through CalendarUtils.
            int weatherResId = CalendarUtils.getWeatherIconResId(this, todayForecast.iconCode);
            iconImageView.setImageResource(weatherResId);

            situationTextView.setText(todayForecast.text);

            humidityTextView.setText(todayForecast.humidity + " - " + todayForecast.pressure + "%");
            windSpeedTextView.setText(todayForecast.windDirection + " " + todayForecast.visibility + " - " + todayForecast.cloudCover + "km/h");
            // The top panel is shown only when there is a first forecast and hidden otherwise,
            // matching updateVisibility.
            topLayout.setVisibility(View.VISIBLE);

        } else {
            topLayout.setVisibility(View.GONE);
        }
    }

    public void hideLoading() {
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Informational dialog about the data source; its OK button only closes it.
     */
    private void showSourceInfoDialog() {
        String title = getString(R.string.weather_forecast);
        String message = getString(R.string.weather_source_sg);
        String ok = getString(R.string.ok);

        CalendarUtils.showMessageDialog(this, title, message, ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * Enables the up arrow that onOptionsItemSelected handles as finish(); the title is set even
     * when there is no action bar.
     */
    private void prepareActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            CalendarUtils.styleActionBar(actionBar);
        }

        setTitle(getString(R.string.weather_forecast_tw));
    }

    /**
     * Caches the child view lookups of one grid row; it is stored as the row's tag so recycled
     * rows skip findViewById.
     */
    public static class WeatherItemViewHolder {
        public TextView weekdayTextView;
        public TextView dayTextView;
        public ImageView iconImageView;
        public TextView maxTempTextView;
        public TextView minTempTextView;

        public TextView descTextView;
        public TextView extraTextView;

        public LinearLayout holderLayout;

        public WeatherItemViewHolder(View view) {
            weekdayTextView = (TextView) view.findViewById(R.id.tvWeekday);
            dayTextView = (TextView) view.findViewById(R.id.tvDay);
            iconImageView = (ImageView) view.findViewById(R.id.icon);
            maxTempTextView = (TextView) view.findViewById(R.id.tvTempMax);
            minTempTextView = (TextView) view.findViewById(R.id.tvTempMin);

            descTextView = (TextView) view.findViewById(R.id.tvForecastDesc);
            extraTextView = (TextView) view.findViewById(R.id.tvExtra);

            holderLayout = (LinearLayout) view.findViewById(R.id.holderLayout);
        }
    }

    /**
     * Inner adapter that renders forecastList rows. getCount and getView read the activity's
     * current field rather than the list passed to the superclass at construction, so a list
     * replaced by loadForecasts is used after the adapter is reattached.
     */
    public class WeatherGridAdapter extends ArrayAdapter<WeatherForecast> {
        public Context context;
        public int rowLayoutId;

        public WeatherGridAdapter(Context context, int rowLayoutId) {
            super(context, rowLayoutId, WeatherSGActivity.getForecastList(WeatherSGActivity.this));
            this.context = context;
            this.rowLayoutId = rowLayoutId;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows; an empty list also gives zero.
            if (getForecastList(WeatherSGActivity.this) == null) {
                return 0;
            }

            return forecastList.size();
        }

        @Override
        public View getView(int arg0, View view, ViewGroup arg2) {
            WeatherItemViewHolder holder = null;

            // A new row is inflated only when the grid has no view to recycle; otherwise the
            // holder stored in the tag is reused.
            if (view == null) {
                view = View.inflate(getContext(), rowLayoutId, null);
                holder = new WeatherItemViewHolder(view);

                view.setTag(holder);
            } else {
                holder = (WeatherItemViewHolder) view.getTag();
            }

            // arg0 is the row position and indexes directly into the activity's grid list.
            WeatherForecast item = (WeatherForecast) getForecastList(WeatherSGActivity.this).get(arg0);

            int weatherResId = CalendarUtils.getWeatherIconResId(WeatherSGActivity.this, item.iconCode);
            holder.iconImageView.setImageResource(weatherResId);

            holder.maxTempTextView.setText(item.highTemp + getString(R.string.degree_unit));
            holder.minTempTextView.setText(item.lowTemp + getString(R.string.degree_unit));

            // Same priority as the summary panel: holiday text first, then the lunar text,
            // otherwise the extra line is hidden.
            if (!item.imageUrl.equals("")) {
                holder.extraTextView.setText(item.imageUrl);
                holder.extraTextView.setVisibility(View.VISIBLE);
            } else if (!item.iconName.equals("")) {
                holder.extraTextView.setText(item.iconName);
                holder.extraTextView.setVisibility(View.VISIBLE);
            } else {
                holder.extraTextView.setVisibility(View.GONE);
            }

            holder.descTextView.setText(item.text);
            holder.dayTextView.setText(item.getFormattedDate());
            holder.weekdayTextView.setText(item.getFormattedDateLong());

            int dayOfWeek = item.getDayOfWeek();

            // Every branch sets all three text colours and the background, because a recycled row
            // would otherwise keep the colours of its previous day. Day 1 or any holiday text
            // takes the red branch, day 7 without a holiday uses the primary colours, and all
            // other days are black on a transparent background.
            if (dayOfWeek != 1 && item.imageUrl.equals("")) {
                if (dayOfWeek == 7) {
                    holder.dayTextView.setTextColor(ColorUtil.getPrimaryColorFromPrefs());
                    holder.weekdayTextView.setTextColor(ColorUtil.getPrimaryColorFromPrefs());
                    holder.extraTextView.setTextColor(ColorUtil.getPrimaryColorFromPrefs());
                    holder.holderLayout.setBackgroundColor(ColorUtil.getPrimaryAccentColor());
                } else {
                    holder.dayTextView.setTextColor(Color.BLACK);
                    holder.weekdayTextView.setTextColor(Color.BLACK);
                    holder.extraTextView.setTextColor(Color.BLACK);
                    holder.holderLayout.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                // Sunday or holiday
                holder.dayTextView.setTextColor(ColorUtil.getRedFromPrefs());
                holder.weekdayTextView.setTextColor(ColorUtil.getRedFromPrefs());
                holder.extraTextView.setTextColor(ColorUtil.getRedFromPrefs());
                holder.holderLayout.setBackgroundColor(ColorUtil.getSecondaryAccentColor());
            }

            return view;
        }
    }
}
