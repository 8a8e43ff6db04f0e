/*
 * Lists every weather record that WeatherDbHelper returns, one row per record showing date, expiry
 * mark, language, type and raw JSON text. onCreate sets a black status bar, the layout and
 * edge-to-edge insets. initListView then loads the records and attaches RecordAdapter, whose count
 * and rows read the activity's records field directly. When the list is empty, the ListView shows
 * emptyView.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class WeatherhkMgntActivity extends AppCompatActivity
{
	/**
	 * Set at construction to this activity and used as the context for the database helper and the
	 * adapter.
	 */
	public Context context = this;

    public ListView listView;
    public TextView emptyView;
    public RecordAdapter adapter;
    public View listHolder;

	public List<WeatherRecord> records = new ArrayList<WeatherRecord>();
	
	private void changeAppearance()
	{
		CalendarUtils.setStatusBarColor(this,  Color.BLACK);
		setContentView(R.layout.activity_mgnt_weather_general);
		WindowInsetsHelper.enableEdgeToEdge(this);
		initListView();
	}
	
	/**
	 * Replaces records with a new list from the database and closes the helper. The adapter is
	 * notified only if it exists, which is not the case on the first call from initListView.
	 */
	private void loadRecords()
    {
    	WeatherDbHelper dbHelper = new WeatherDbHelper(context);
        records = dbHelper.getAll();
        dbHelper.close();
        
        BaseAdapter currentAdapter = this.adapter;
        if ( currentAdapter != null ) currentAdapter.notifyDataSetChanged();
    }
	
	public final void initListView()
	{
		loadRecords();

		this.emptyView = (TextView)this.findViewById(R.id.emptyView);
    	this.listView = (ListView) this.findViewById(R.id.lvWeatherhk);
    	
        this.listView.setEmptyView(emptyView);
        
        adapter = new RecordAdapter(context,
                R.layout.weather_general_mgnt_list_row);

        listView.setAdapter(adapter);
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		changeAppearance();
	}
	
	public static List getRecords(WeatherhkMgntActivity activity) { return activity.records; }

    public class RecordAdapter extends ArrayAdapter<WeatherRecord>
	{
        public Context context;
        public int layoutResourceId;

        /**
         * super receives the list as it is at construction. getCount and getView read the records
         * field instead, so after a reload notifyDataSetChanged shows the new list.
         */
        public RecordAdapter(Context context, int layoutResourceId)
        {
            super(context, layoutResourceId, WeatherhkMgntActivity.getRecords(WeatherhkMgntActivity.this));
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount() {
            if (WeatherhkMgntActivity.getRecords(WeatherhkMgntActivity.this) == null) return 0;
            return WeatherhkMgntActivity.this.records.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            RecordViewHolder holder;

            if (v == null) {
                v = View.inflate(getContext(), layoutResourceId, null);
                holder = new RecordViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (RecordViewHolder) v.getTag();
            }
            
            WeatherRecord wr = (WeatherRecord) WeatherhkMgntActivity.getRecords(WeatherhkMgntActivity.this).get(position);

            holder.dateText.setText(wr.getDate());
            
            // An expiry value of exactly 0 shows "-"; any other value shows "X".
            if ( wr.getExpired() == 0L )
            {
            	holder.expiredText.setText("-");
            }
            else
            {
            	holder.expiredText.setText("X");
            }
            
            holder.langText.setText(wr.getLang());
            
            // Type 1 gets one fixed label and a light background. Every other type gets the second
            // label and background 0, which is reset each time because rows are recycled.
            if ( wr.getType() == 1L )
            {
            	holder.typeText.setText("\u9810\u6e2c");
            	holder.holderLayout.setBackgroundColor(Color.parseColor("#e3fbff") ); // lightcyan
            }
            else
            {
            	holder.typeText.setText("\u4eca\u5929");
            	holder.holderLayout.setBackgroundColor(0);
            }
            
            holder.jsonText.setText(wr.json);

            return v;
        }
    }
    
    
    /**
     * Holds a row's child views, looked up once when the row is inflated and then reused from the
     * view tag.
     */
    public static class RecordViewHolder
	{
    	public TextView dateText, expiredText, langText;
    	public TextView typeText;
		public TextView jsonText;
		public LinearLayout holderLayout;
        
        public RecordViewHolder(View itemView) {
        	dateText = (TextView)itemView.findViewById(R.id.tvDate);
        	jsonText = (TextView)itemView.findViewById(R.id.tvJson);
        	langText = (TextView)itemView.findViewById(R.id.tvLang);
        	expiredText = (TextView)itemView.findViewById(R.id.tvExpired);
        	typeText = (TextView)itemView.findViewById(R.id.tvType);
        	holderLayout = (LinearLayout)itemView.findViewById(R.id.holderLayout);
        }
    }
    
}
