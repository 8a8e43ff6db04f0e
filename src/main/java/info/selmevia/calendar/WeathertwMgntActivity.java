/*
 * Shows every record stored by WeatherDatabaseHelper in a ListView. onCreate calls
 * changeAppearance, which sets the layout and then calls initViews. initViews fills weathertwItems
 * from the database before it creates the adapter. The adapter reads that field through
 * getWeatherItems on every getCount and getView call. Each row shows the date, the language, an
 * expired marker and a type label with its background, plus the stored JSON cut to a bounded
 * length.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class WeathertwMgntActivity extends AppCompatActivity {

    /**
     * Holds the activity itself, which is used as the Context for the database helper and the
     * adapter.
     */
    public Context context = this;
    public ListView weathertwList;
    /**
     * Begins as an empty list, so count and row lookups have a list to read until loadData assigns
     * the database result.
     */
    public List<WeatherTwRecord> weathertwItems = new ArrayList<WeatherTwRecord>();
    public WeathertwRowAdapter weathertwAdapter;
    public TextView emptyText;
    public View emptyContainer;

    /**
     * The layout must be set before initViews runs, since initViews finds the list and empty views
     * by id in it.
     */
    private void changeAppearance() {
        CalendarUtils.setStatusBarColor(this, Color.BLACK);
        setContentView(R.layout.activity_mgnt_weather_tw);
        WindowInsetsHelper.enableEdgeToEdge(this);
        initViews();
    }

    /**
     * Opens the helper, takes all records and closes it. The result replaces weathertwItems as a
     * whole.
     */
    private void loadData() {
        // load data
        WeatherDatabaseHelper db = new WeatherDatabaseHelper(context);
        weathertwItems = db.getAllRecords();
        db.close();

        // During the first load, called from initViews, the adapter does not exist yet, so this
        // step is skipped. Later loads prompt it to redraw.
        if (weathertwAdapter != null) {
            weathertwAdapter.notifyDataSetChanged();
        }
    }

    private void initViews() {
        loadData();

        emptyText = findViewById(R.id.emptyView);
        weathertwList = findViewById(R.id.lvWeathertw);
        // The list shows emptyText in place of rows whenever the adapter reports a count of 0.
        weathertwList.setEmptyView(emptyText);

        weathertwAdapter = new WeathertwRowAdapter(context, R.layout.weathertw_mgnt_list_row);
        weathertwList.setAdapter(weathertwAdapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeAppearance();
    }

    /**
     * An inner adapter, so it can read the enclosing activity's weathertwItems. Both getCount and
     * getView go to that field rather than to ArrayAdapter's own storage.
     */
    public class WeathertwRowAdapter extends ArrayAdapter<WeatherTwRecord> {
        public Context context;
        public int layoutResourceId;

        public WeathertwRowAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId, getWeatherItems(WeathertwMgntActivity.this));
            this.context = context;
            this.layoutResourceId = textViewResourceId;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            WeathertwViewHolder holder;

            // A new row is inflated only when there is no view to recycle. Its holder is kept in
            // the tag, so recycled rows reuse the found child views.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutResourceId, null);
                holder = new WeathertwViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (WeathertwViewHolder) convertView.getTag();
            }

            // The position indexes the activity's current list, which is the same list whose size
            // getCount reports.
            WeatherTwRecord item = (WeatherTwRecord) getWeatherItems(WeathertwMgntActivity.this).get(position);

            holder.dateText.setText( item.getDate() );
            // 0 means not expired and shows "-". Any nonzero value shows "X".
            if (item.getExpired() == 0L) {
                holder.expiredText.setText("-");
            }
            else
            {
                holder.expiredText.setText("X");
            }
            holder.langText.setText( item.getLang() );

            // type 1 is a forecast entry
            if (item.getType() == 1L) {
                holder.typeText.setText("預測");
                holder.holderLayout.setBackgroundColor( Color.parseColor("#e3fbff") );
            }
            else
            {
                holder.typeText.setText("今天");
                // Recycled views may keep the tint from a type-1 row, so other types reset the
                // background explicitly.
                holder.holderLayout.setBackgroundColor( Color.TRANSPARENT );
            }

            String json = item.getJson();
            // Long JSON is cut to its first 500 characters and " ..." is appended. For example, a
            // 1,200-character string becomes 504 characters. A null or short string is shown
            // unchanged.
            if (json != null && json.length() > 500) {
                json = json.substring(0, 500) + " ...";
            }
            holder.jsonText.setText( json );

            return convertView;
        }

        @Override
        public int getCount() {
            // Reports 0 for a null list, so the empty view appears. Otherwise it reports the size
            // of weathertwItems.
            if (getWeatherItems(WeathertwMgntActivity.this) == null)
                return 0;
            else
                return weathertwItems.size();
        }
    }

    /**
     * Lets the inner adapter fetch the activity's current list. The list is returned raw, so the
     * caller casts each element.
     */
    public static List getWeatherItems(WeathertwMgntActivity activity) {
        return activity.weathertwItems;
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated. Every id used here
     * must be present in the row layout.
     */
    public static class WeathertwViewHolder {
        public TextView dateText, langText, expiredText, typeText;
        public TextView jsonText;
        public LinearLayout holderLayout;

        public WeathertwViewHolder(View view) {
            this.dateText = (TextView) view.findViewById(R.id.tvDate);
            this.jsonText = (TextView) view.findViewById(R.id.tvJson);
            this.langText = (TextView) view.findViewById(R.id.tvLang);
            this.expiredText = (TextView) view.findViewById(R.id.tvExpired);
            this.typeText = (TextView) view.findViewById(R.id.tvType);
            this.holderLayout = (LinearLayout) view.findViewById(R.id.holderLayout);
        }
    }
}
