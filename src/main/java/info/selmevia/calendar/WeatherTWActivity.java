/*
 * Shows a day-by-day weather forecast for a stored region: the first parsed record fills a detail
 * panel at the top and the remaining records fill a grid. onCreate sets the layout, parses
 * forecasts through WeatherUtils, adds holiday or solar-term text where one applies, binds the
 * views, then calls CalendarUtils.updateWeatherTw. refreshForecasts later re-parses and rebinds
 * the screen. The fields todayRecord and forecastList are shared by the top panel,
 * ForecastGridAdapter and updateVisibility, and loadForecasts replaces both together. Picking a
 * new region or day count stores it in Settings and sets RESULT_OK; otherwise the result stays
 * RESULT_CANCELED.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;


import com.safedk.android.utils.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The view fields below are filled by bindViews after setContentView; the menu, dialogs and
 * refresh path all act on them.
 */
public class WeatherTWActivity extends AdActivity {

	public LinearLayout mainWeatherLayout;
	public LinearLayout noWeatherLayout;
	public TextView stationText;
	public TextView reportTimeText;
	public ImageView iconImage;
	public TextView tempMaxText;
	public TextView tempMinText;
	public TextView rainProbText;
	public TextView humidityText;
	public TextView uvIndexText;
	public TextView situationText;
	public TextView sourceText;
	public MenuItem refreshItem;
	public MenuItem clearCacheItem;
	public MenuItem manageItem;
	public LinearLayout topLayout;
	public GridView forecastGrid;
	public ForecastGridAdapter gridAdapter;
	public View adView;
	public LinearLayout dummyLayout;
	/**
	 * Holds the records after the first. ForecastGridAdapter reads this field on every getCount
	 * and getView, so reassigning it in loadForecasts is enough for the grid to pick up the new
	 * list.
	 */
	public List<ForecastRecord> forecastList = new ArrayList<ForecastRecord>();
	/**
	 * Holds the first parsed record, or null when parsing gave nothing. Null hides topLayout and
	 * makes updateVisibility show the no-weather layout.
	 */
	public ForecastRecord todayRecord = null;
	
	private void hideAd()
	{
		try
		{
			RelativeLayout rl = (RelativeLayout)this.findViewById(R.id.adRelativeLayout);
			if ( rl != null )
			{
				rl.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The adapter takes its rows from forecastList when the grid draws, not from the list handed
	 * to the ArrayAdapter constructor, so it stays in step after later reloads.
	 */
	private void initGridView()
	{
    	this.forecastGrid = (GridView) this.findViewById(R.id.gridview);

        gridAdapter = new ForecastGridAdapter(this,
                R.layout.weather_tw_main_grid_list_row);

        forecastGrid.setAdapter(gridAdapter);
	}
	
	/**
	 * Parses forecasts for the stored region, splits them into todayRecord and forecastList, then
	 * adds holiday and solar-term text to each record. It touches no views, so it can run before
	 * bindViews.
	 */
	private void loadForecasts()
	{
    	System.currentTimeMillis();
    	String locationName = Settings.preferredWeatherTwLocationName;
    	// The result is walked with size(), so parseForecast must return a list here, even an
    	// empty one.
    	List<ForecastRecord> results = WeatherUtils.parseForecast
    			(this, locationName, null, null);
    	
		List<ForecastRecord> results2 = new ArrayList<ForecastRecord>();
		// With five results, todayRecord is results[0] and forecastList gets results[1..4]. With
		// no results, forecastList becomes empty and todayRecord becomes null.
		todayRecord = null;
		for ( int i=0; i!=results.size(); i++ )
		{
			if ( i == 0 ) // first
			{
				todayRecord = results.get(i);
			}
			else
			{
				results2.add(results.get(i));
			}
		}
		// Assigns a new list instead of clearing the old one. The ArrayAdapter keeps its own
		// reference to the old list, but getCount and getView read this field instead.
		forecastList = results2;  
		this.fillTodayDetails();
		this.fillForecastDetails();
    	
	}
	
	/**
	 * Must run after setContentView and after loadForecasts. It looks up every view, fills the top
	 * panel from todayRecord, builds the grid adapter and picks which layout is visible.
	 */
	private void bindViews()
	{
		mainWeatherLayout = (LinearLayout)this.findViewById(R.id.mainWeatherLayout);
		noWeatherLayout = (LinearLayout)this.findViewById(R.id.noWeatherLayout);
		
		stationText = (TextView)this.findViewById(R.id.tvStation);
		reportTimeText = (TextView)this.findViewById(R.id.tvReportTime);
		iconImage = (ImageView)this.findViewById(R.id.icon);
		tempMaxText = (TextView)this.findViewById(R.id.tvTempMax);
		tempMinText = (TextView)this.findViewById(R.id.tvTempMin);
		rainProbText = (TextView)this.findViewById(R.id.tvRainProbability);
		humidityText = (TextView)this.findViewById(R.id.tvRelativeHumidity);
		uvIndexText = (TextView)this.findViewById(R.id.tvUVIndex);
		situationText = (TextView)this.findViewById(R.id.tvWeatherTwGeneralSituation);
		sourceText = (TextView)this.findViewById(R.id.tvWeatherSource);
		
		topLayout = (LinearLayout)this.findViewById(R.id.topLayout);
		forecastGrid = (GridView)this.findViewById(R.id.gridview);
		
		this.bindTodayView();
		this.initGridView();
		
		this.setSourceClickListener();
		this.updateVisibility();
	}
	
    /**
     * Fills the top panel from todayRecord, or hides topLayout when there is no record. It calls
     * equals on holiday and solarTerm, so both fields must be non-null.
     */
    private void bindTodayView()
    {
    	if ( todayRecord != null )
        {        	
        	{
        		tempMaxText.setText(todayRecord.maxTemp + getString(R.string.degree_unit));        	
            	tempMaxText.setTextColor(getResources().getColor(R.color.pale_red));
            	tempMinText.setText(todayRecord.minTemp + getString(R.string.degree_unit));

            	// Chinese and Japanese pass the raw location through localizeText; other languages
            	// map it through getLocalizedLocation.
            	if (Settings.isChinese || Settings.isJapanese)
            	{
            		String chineseStationName = CalendarUtils.localizeText(this, todayRecord.location);
            		stationText.setText(chineseStationName);
            	}
            	else
            	{
                	String stationName = CalendarUtils.getLocalizedLocation(this, todayRecord.location);
                	stationText.setText(stationName);
            	}

            	// Sets the plain date text before the try. If getCalendar throws ParseException,
            	// the catch sets the same plain text again.
            	reportTimeText.setText(todayRecord.getDateText());
            	try
            	{
                	Calendar cal = todayRecord.getCalendar();
                	// Compares year, month and day one field at a time, so the time of day never
                	// affects the match.
                	Calendar today = Calendar.getInstance();
                	boolean isToday = false;
                	{
                		if ( cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) )
                		{
                			if ( cal.get(Calendar.MONTH) == today.get(Calendar.MONTH) )
                			{
                				if ( cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) )
                				{
                					isToday = true;
                				}
                			}
                		}
                	}
                	
                	boolean isTomorrow = false;
                	{
                		// Calendar.add rolls over month and year. On December 31 the tomorrow
                		// check therefore matches January 1 of the next year.
                		today.add(Calendar.DAY_OF_MONTH, 1);
                		if ( cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) )
                		{
                			if ( cal.get(Calendar.MONTH) == today.get(Calendar.MONTH) )
                			{
                				if ( cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) )
                				{
                					isTomorrow = true;
                				}
                			}
                		}
                	}
                	
                	// Example: a record dated today with a holiday shows the date plus the today
                	// label on one line and the holiday name on the next. A holiday wins over a
                	// solar term, and only one of the two is shown.
                	String dayText = todayRecord.getDateText();
                	if ( isToday )
                	{
                		dayText += " (" + getString(R.string.today) + ")";
                	}
                	else if ( isTomorrow )
                	{
                		dayText += " (" + getString(R.string.tomorrow) + ")";
                	}
                	
                	if ( !todayRecord.holiday.equals(""))
                	{
                		dayText += "\n" + todayRecord.holiday;
                	}
                	else if ( !todayRecord.solarTerm.equals(""))
                	{
                		dayText += "\n" + todayRecord.solarTerm;
                	}
                	
                	reportTimeText.setText(dayText);
            	}
            	catch (ParseException e)
            	{
            		reportTimeText.setText(todayRecord.getDateText());
					e.printStackTrace();
				}
            	
            	
            	int iconResId = CalendarUtils.getWeatherIconRes(this, todayRecord.iconCode);
            	iconImage.setImageResource(iconResId);
            	
            	// A UV index of 0 or below shows "-". The colour is the fixed hex value at 11 or
            	// more, red at exactly 10, and gray otherwise, so both 9 and the "-" case are
            	// gray.
            	if ( todayRecord.uvIndex > 0)
            	{
            		uvIndexText.setText(todayRecord.uvIndex + "");
            	}
            	else
            	{
            		uvIndexText.setText("-");
            	}
            	
            	if ( todayRecord.uvIndex >= 11 )
            	{
            		uvIndexText.setTextColor(Color.parseColor("#A020F0"));
            	}
            	else if ( todayRecord.uvIndex >= 10 )
            	{
            		uvIndexText.setTextColor(Color.RED);
            	}
            	else
            	{
            		uvIndexText.setTextColor(Color.GRAY);
            	}

            	// Only Chinese localizes the description text. Japanese takes the getDescText path
            	// with descCode here, although it shares the localizeText path for the station
            	// name above.
            	if ( Settings.isChinese )
            	{
            		situationText.setText(CalendarUtils.localizeText(this, todayRecord.getDescription()));
            	}
            	else
            	{
            		situationText.setText(CalendarUtils.getDescText(this, todayRecord.descCode));
            	}
            	
            	// A rain probability of -1 is treated as no value and shows " -".
            	int rainProb = todayRecord.getRainProbability();
            	if ( rainProb != -1 )
            	{
            		rainProbText.setText(rainProb +"%");
            	}
            	else
            	{
            		rainProbText.setText(" -");
            	}
            	
            	if ( todayRecord.humidity > 0 )
            	{
            		humidityText.setText(todayRecord.humidity + "");
            	}
            	else
				{
            		humidityText.setText(todayRecord.humidity + "-");
				}
            	
        	}
        	
        	// Tapping the station label opens the region dialog. The listener is set only when a
        	// record exists, because the panel is hidden otherwise.
        	this.stationText.setOnClickListener( new View.OnClickListener() {							
    				@Override
    				public void onClick(View v)
    				{
    					WeatherTWActivity.onStationClick(WeatherTWActivity.this);
    				}
    			});
        	
        	this.topLayout.setVisibility(View.VISIBLE);
        }
        else
        {
        	this.topLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Adds holiday and solar-term text to todayRecord from its date. Calendar.MONTH is zero-based,
     * so a January record passes month 0 to getSolarTerm and getHoliday. Any exception, such as a
     * ParseException from getCalendar, is printed and stops the marking for this record.
     */
    private void fillTodayDetails()
    {
		if (todayRecord != null)
		{
			try
			{
				Calendar cal = todayRecord.getCalendar();				
				
				int day   = cal.get(Calendar.DATE);
		    	int month = cal.get(Calendar.MONTH);
		    	int year  = cal.get(Calendar.YEAR);
		    	
				// A solar term is set only when the lunar calendar setting is on and the lookup
				// title is non-empty. The holiday lookup runs regardless of that setting.
				boolean isLunarCal = Settings.lunarCal;
				if ( isLunarCal )
		        {
		        	LabeledRecord lr = CalendarConstants.getSolarTerm(day, month, year);
		        	if ( !lr.title.equals("") )
		        	{
		        		todayRecord.solarTerm = lr.title;
		        	}
		        }
		        
			    TextHolder th = CalendarUtils.getHoliday(day, month, year);
		        if ( th != null )
		        {
		        	todayRecord.holiday = th.text;	        	
		        }
			}
			catch (Exception e)
			{
				e.printStackTrace();				
			}
		}        
    }

    /**
     * Applies the same marking as fillTodayDetails to every grid record. The try sits inside the
     * loop, so a record with a bad date is skipped and the rest are still marked.
     */
    private void fillForecastDetails()
    {
    	for ( int i=0; i!=forecastList.size(); i++ )
    	{
    		try
			{
				ForecastRecord fr = forecastList.get(i);
				Calendar cal = fr.getCalendar();
				
				int day   = cal.get(Calendar.DATE);
				int month = cal.get(Calendar.MONTH);
				int year  = cal.get(Calendar.YEAR);
			    	
				boolean isLunarCal = Settings.lunarCal;
				if ( isLunarCal )
			    {
			    	LabeledRecord lr = CalendarConstants.getSolarTerm(day, month, year);
			    	if ( !lr.title.equals("") )
			    	{
			        	fr.solarTerm = lr.title;
			    	}
					
			    }
			        
			    TextHolder th = CalendarUtils.getHoliday(day, month, year);
			    if ( th != null )
			    {
			    	fr.holiday = th.text;	        	
			    }
			}
			catch (Exception e)
			{
				e.printStackTrace();				
			}
    	}
    }
    
    private void setSourceClickListener()
    {
    	this.sourceText.setOnClickListener( new View.OnClickListener() {							
			@Override
			public void onClick(View v)
			{
				WeatherTWActivity.onSourceClick(WeatherTWActivity.this);
			}
		});
    }
    
    /**
     * Shows the forecast source text in a dialog with one button. Its listener does nothing, so OK
     * only closes the dialog.
     */
    private void showSourceInfo()
    {
		CalendarUtils.showMessageDialog(this,
				getString(R.string.weather_forecast),
				getString(R.string.weather_source_tw),
				getString(R.string.ok),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// cancel
					}
				});
    }

    /**
     * Order matters here. setContentView creates the views that bindViews looks up, and
     * loadForecasts must fill todayRecord and forecastList before bindViews reads them.
     */
    private void changeAppearance()
	{
		setContentView(R.layout.activity_weather_tw);
		
		this.loadForecasts();
		this.bindViews();        
	}
	
    /**
     * Turns on the up arrow, which onOptionsItemSelected handles as android.R.id.home by finishing
     * the activity.
     */
    private void prepareActionBar()
    {
		ActionBar bar = getSupportActionBar();
		if(bar != null)
		{
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
        	CalendarUtils.styleActionBar(bar);
		}
		setTitle(getString(R.string.weather_forecast_tw_day_time));
    }
	
    /**
     * These static entry points are called from the click listeners, which pass the activity in
     * explicitly.
     */
    public static void onSourceClick(WeatherTWActivity activity)
    {
    	activity.showSourceInfo();
    }
    
    public static void onStationClick(WeatherTWActivity activity)
    {
    	activity.showRegionDialog();
    }
    
    private String getSeparator()
	{
		if( Settings.isEnglish )
		{
			return " ";
		}
		else
		{
			return "";
		}
	}
	
    /**
     * Without a network connection it only shows a toast and returns. Otherwise it opens a
     * single-choice list of regions with the stored region preselected.
     */
    private void showRegionDialog()
    {
        if(!CalendarUtils.isNetworkAvailable(this))
		{
            Toast.makeText(this, getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
            return;
		}
        
    	// Chinese and Japanese show names from weatherTwLocationNameTextArray, localized with
    	// localizeText when lang_code is "cn". Other languages show
    	// weatherTwLocationEnNameTextArray. In both branches the chosen index is read back from
    	// weatherTwLocationNameTextArray, so the arrays must line up index for index.
    	if (Settings.isChinese || Settings.isJapanese)
    	{   String title = getString(R.string.select_region);
			String okButtonText = getString(R.string.ok);
			String cancelButtonText = getString(R.string.cancel);
			final String[] locationArray = getResources().getStringArray(R.array.weatherTwLocationNameTextArray);
			final String[] zhTwLocationArray = getResources().getStringArray(R.array.weatherTwLocationNameTextArray);
			boolean isTW = false;
			if ( getString(R.string.lang_code).equals("cn") )
			{	
				// for zh-CN, show the translated location names
				for ( int i=0; i!=zhTwLocationArray.length; i++ )
				{
					String cnText = zhTwLocationArray[i];
					String twText = CalendarUtils.localizeText(this, cnText);
					
					zhTwLocationArray[i] = twText;
				}
				isTW = true;
			}						
			
			String preferredLocationEn = Settings.preferredWeatherTwLocationName;

			// Stays at index 0 when no entry equals the stored name, so an unknown stored region
			// preselects the first row.
			int preSel = 0;
			for (int i = 0; i != locationArray.length; i++)
			{
				if (locationArray[i].equals(preferredLocationEn))
				{
					//set the position selected.
					preSel = i;
					break;
				}
			}        
			final int preSel2 = preSel;

			// Acts only when the checked row differs from the preselected one: it stores the new
			// name, starts a refresh, clears the DatabaseUtils cache and sets RESULT_OK.
			// Confirming the row that was already selected changes nothing.
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					ListView lv = ((AlertDialog)dialog).getListView();					
					int pos = lv.getCheckedItemPosition();
					
					if ( pos != preSel2 )
					{
						String newLocName = locationArray[pos];

						Settings settings = Settings.getInstance(WeatherTWActivity.this);
						settings.setPreferredWeatherTwLocationName(newLocName);   
						requestRefresh();
						DatabaseUtils.clearCache();
						WeatherTWActivity.this.setResult(RESULT_OK);
					}
				}

			};

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					// cancel - do nothing
				}
			};
			
			// isTW is true only on the "cn" path, where the localized copy is shown instead of the
			// raw names.
			if ( !isTW )
			{	
				CalendarUtils.showSingleChoiceDialog(this, title,
						okButtonText, cancelButtonText, 
						okListener, cancelListener,
						locationArray, preSel2);
			}
			else
			{
				CalendarUtils.showSingleChoiceDialog(this, title,
						okButtonText, cancelButtonText, 
						okListener, cancelListener,
						zhTwLocationArray, preSel2);
			}
    	}
    	else
    	{
			String title = getString(R.string.select_region);
			String okButtonText = getString(R.string.ok);
			String cancelButtonText = getString(R.string.cancel);
			final String[] locationArray = getResources().getStringArray(R.array.weatherTwLocationNameTextArray);
			final String[] enLocationArray = getResources().getStringArray(R.array.weatherTwLocationEnNameTextArray);
			
			String preferredLocationEn = Settings.preferredWeatherTwLocationName;
	
			int preSel = 0;
			for (int i = 0; i != locationArray.length; i++)
			{
				if (locationArray[i].equals(preferredLocationEn))
				{
					//set the position selected.
					preSel = i;
					break;
				}
			}
			final int preSel2 = preSel;
			
			// Applies the same rule as the other branch. Row pos of the English list selects
			// locationArray[pos], so the value stored is never the English name.
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					ListView lv = ((AlertDialog)dialog).getListView();					
					int pos = lv.getCheckedItemPosition();
					
					if ( pos != preSel2 )
					{
						String newLocName = locationArray[pos];
	
						Settings settings = Settings.getInstance(WeatherTWActivity.this);
						settings.setPreferredWeatherTwLocationName(newLocName);   
						requestRefresh();
						DatabaseUtils.clearCache();
						WeatherTWActivity.this.setResult(RESULT_OK);
					}
				}
	
			};
	
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					// cancel - do nothing
				}
			};
			
			CalendarUtils.showSingleChoiceDialog(this, title,
					okButtonText, cancelButtonText, 
					okListener, cancelListener,
					enLocationArray, preSel2);	
    	}
    }
    
    public void onNoop(){};
    
	/**
	 * RESULT_CANCELED is set last, so the caller sees a cancel unless a dialog later sets
	 * RESULT_OK. The loading bar is shown after the refresh request has been made.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CalendarUtils.prepareActivity(this, this);
		ActivityHelper.apply(this);
		this.changeAppearance();
		this.prepareActionBar();    

		this.requestRefresh();    	    	
		this.showProgress(false);        
		this.setResult(RESULT_CANCELED);        			
	}

	/**
	 * Clears the DatabaseUtils cache and deletes every row through WeatherDatabaseHelper, closing
	 * it before requesting a refresh with automatic fetching on.
	 */
	public void clearCache()
	{
		// clear database
		DatabaseUtils.clearCache();
		WeatherDatabaseHelper db = new WeatherDatabaseHelper(this);			
		db.deleteAll();
		db.close();
		
		this.requestRefresh();
	}
	
	/**
	 * The clear-cache and manage items are hidden each time the menu is created, so the user sees
	 * only the other items from weather_menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.weather_menu, menu);

		this.clearCacheItem = menu.findItem(R.id.action_clear_cache);
		this.refreshItem = menu.findItem(R.id.action_refresh);
		this.manageItem = menu.findItem(R.id.action_mgnt);
		
		this.clearCacheItem.setVisible(false);
		this.manageItem.setVisible(false);
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every branch falls through to the superclass call, and that call's result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if ( id == R.id.action_config_forecast )
		{
			this.showDisplayDayDialog(this);
		}
		else if (id == R.id.action_mgnt)
		{
			this.openManage();
		}
		else if ( id == R.id.action_refresh )
		{
			this.requestRefresh();
		}
		else if ( id == R.id.action_clear_cache )
		{
			this.clearCache();
		}
		else if (id == android.R.id.home)
		{
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void openManage()
	{
		Intent intent = new Intent();
		intent.setClass(this, WeathertwMgntActivity.class);
		startActivityChecked(this, intent);
	}
	
	/**
	 * Logs a fixed debug line through Logger, then starts the intent from the given context. A
	 * null intent is still logged but is not started.
	 */
	public static void startActivityChecked( final Context context, final Intent intent )
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if ( intent == null )
		{
			return;
		}
		context.startActivity(intent);
	}	
	
	/**
	 * Detaches the adapter, re-parses forecasts, then reattaches it so the grid queries its count
	 * and rows again. The top panel and layout visibility are rebound afterwards. Exceptions are
	 * printed, and the screen stays as it was at the point of failure.
	 */
	public void refreshForecasts()
	{
		try
		{
			Log.d("calendar", "*** API Refresh Weather Activity");
		
			this.forecastGrid.setAdapter(null);
			
	    	this.loadForecasts();
			this.forecastGrid.setAdapter(gridAdapter);	    
			
			this.bindTodayView();
			this.updateVisibility();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adapter
	 */

    public class ForecastGridAdapter extends ArrayAdapter<ForecastRecord> {
        public Context context;
        public int layoutResourceId;

        /**
         * super receives forecastList only as it stands at construction. getCount and getView
         * below bypass that stored list and read the field, which loadForecasts replaces.
         */
        public ForecastGridAdapter(Context context, int layoutResourceId)
        {
            super(context, layoutResourceId, WeatherTWActivity.getForecasts(WeatherTWActivity.this));
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount() {
            if (WeatherTWActivity.getForecasts(WeatherTWActivity.this) == null) return 0;
            return WeatherTWActivity.this.forecastList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ForecastViewHolder holder;

            // Inflates a row and builds its holder only when there is no recycled view. Recycled
            // rows reuse the holder kept in their tag.
            if (v == null) {
                v = View.inflate(getContext(), layoutResourceId, null);
                holder = new ForecastViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ForecastViewHolder) v.getTag();
            }

            ForecastRecord fr = (ForecastRecord) WeatherTWActivity.getForecasts(WeatherTWActivity.this).get(position);
            
            int iconResId = CalendarUtils.getWeatherIconRes(WeatherTWActivity.this, fr.iconCode);
            holder.iconImage.setImageResource(iconResId);
            
            holder.maxTempText.setText(fr.maxTemp + getString(R.string.degree_unit));
            holder.minTempText.setText(fr.minTemp + getString(R.string.degree_unit));
            
            // extraText shows a holiday before a solar term and is hidden when both are empty. It
            // is set in every case because a recycled row would otherwise keep the previous row's
            // text.
            if ( !fr.holiday.equals("") )
            {
            	holder.extraText.setText(fr.holiday);
            	holder.extraText.setVisibility(View.VISIBLE);
            }
            else if ( !fr.solarTerm.equals("") )
            {
            	holder.extraText.setText(fr.solarTerm);
            	holder.extraText.setVisibility(View.VISIBLE);
            }
            else
            {
            	holder.extraText.setVisibility(View.GONE);
            }
            
            if ( Settings.isChinese )
            {
            	holder.descText.setText(CalendarUtils.localizeText(WeatherTWActivity.this, fr.getDescription()));
            }
            else
            {
            	holder.descText.setText(CalendarUtils.getDescText(WeatherTWActivity.this, fr.descCode));
            }
            
            
            
            holder.dayText.setText(fr.getDateText());
            holder.weekdayText.setText(fr.getWeekdayText());
            
            
            int weekday = fr.getWeekday();
            
					
			// Weekday 1 or any holiday gets red text and the secondary accent background. Weekday
			// 7 gets the primary colour and primary accent. Other days get black text and
			// background 0, which is fully transparent. Each case sets every colour because rows
			// are recycled.
			if ( weekday == 1 || !fr.holiday.equals("") ) 
            {
            	holder.dayText.setTextColor(ColorUtil.getRedFromPrefs());
                holder.weekdayText.setTextColor(ColorUtil.getRedFromPrefs());
                holder.extraText.setTextColor(ColorUtil.getRedFromPrefs());
                
                holder.holderLayout.setBackgroundColor(ColorUtil.getSecondaryAccentColor());
            }
            else if ( weekday == 7 ) 
            {
            	holder.dayText.setTextColor(ColorUtil.getPrimaryColorFromPrefs());
                holder.weekdayText.setTextColor(ColorUtil.getPrimaryColorFromPrefs());
                holder.extraText.setTextColor(ColorUtil.getPrimaryColorFromPrefs());
                
            	holder.holderLayout.setBackgroundColor(ColorUtil.getPrimaryAccentColor());
            }
            else
			{
            	holder.dayText.setTextColor(Color.BLACK);
                holder.weekdayText.setTextColor(Color.BLACK);
                holder.extraText.setTextColor(Color.BLACK);
                
            	holder.holderLayout.setBackgroundColor(0);
			}
					            
			return v;
        }
    }    
    
    /**
     * Returns the forecastList field itself as a raw List. The adapter casts each element to
     * ForecastRecord.
     */
    public static List getForecasts(WeatherTWActivity activity) { return activity.forecastList; }

    /**
     * Looks up a row's child views once per inflated row, so getView can skip findViewById on
     * recycled rows.
     */
    public static class ForecastViewHolder {

    	public TextView weekdayText;
    	public TextView dayText;
    	public ImageView iconImage;
    	public TextView maxTempText;
    	public TextView minTempText;
    	public TextView descText;
    	public TextView extraText;
    	public LinearLayout holderLayout;
    	
        public ForecastViewHolder(View itemView) {
            weekdayText = (TextView) itemView.findViewById(R.id.tvWeekday);
            dayText = (TextView) itemView.findViewById(R.id.tvDay);
            iconImage = (ImageView) itemView.findViewById(R.id.icon);
            maxTempText = (TextView) itemView.findViewById(R.id.tvTempMax);
            minTempText = (TextView) itemView.findViewById(R.id.tvTempMin);
            descText = (TextView) itemView.findViewById(R.id.tvForecastDesc);
            extraText = (TextView) itemView.findViewById(R.id.tvExtra);
            holderLayout = (LinearLayout) itemView.findViewById(R.id.holderLayout);
        }
    }

    /**
     * Checks only todayRecord. That record is null only when parsing returned no records, which
     * also means the grid list is empty.
     */
    public void updateVisibility()
    {
    	if ( this.todayRecord != null )
    	{
    		this.mainWeatherLayout.setVisibility(View.VISIBLE);
    		this.noWeatherLayout.setVisibility(View.GONE);
    	}
    	else
    	{
    		this.mainWeatherLayout.setVisibility(View.GONE);
    		this.noWeatherLayout.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Clears the DatabaseUtils cache before calling updateWeatherTw with automatic fetching on,
     * passing this activity as both the context and the last argument.
     */
    public void requestRefresh()
    {
    	DatabaseUtils.clearCache();
    	
    	boolean autoFetch = true;
    	CalendarUtils.updateWeatherTw(this, autoFetch, this);
    }
    
    /** The loading bar; it never blocks the screen, so cancelable changes nothing. */
    public void showProgress(boolean cancelable)
    {
    	View bar = findViewById(R.id.progressbarLoading);
    	if (bar != null)
    	{
    		bar.setVisibility(View.VISIBLE);
    	}
    }

    public void hideProgress()
    {
    	View bar = findViewById(R.id.progressbarLoading);
    	if (bar != null)
    	{
    		bar.setVisibility(View.GONE);
    	}
    }

    public void showDownloadFailed()
    {
		Toast.makeText(this,  this.getString(R.string.cannot_download_weather_info_retry_later), Toast.LENGTH_SHORT).show();    	
    }
    
    public void showWeatherUpdated()
    {
		Toast.makeText(this,  this.getString(R.string.weather_info_updated), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Lists labels from weatherTwDisplayDayTextArray, with the matching integer at the same index
     * in weatherTwDisplayDayValueArray. On OK it stores the checked value through
     * setWeatherTwNdayNum and sets RESULT_OK.
     */
    public final void showDisplayDayDialog(final Context context)
	{
    	if ( context != null )    	
		{
			String title = context.getString(R.string.weather_display_day_desc);
			String okButtonText = context.getString(R.string.ok);
			String cancelButtonText = context.getString(R.string.cancel);
			final String[] textArray = getResources().getStringArray(R.array.weatherTwDisplayDayTextArray);
			final String[] valueArray = getResources().getStringArray(R.array.weatherTwDisplayDayValueArray);
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
				
					// A non-numeric value, or no checked row (position -1 used as an array index),
					// throws inside the try. The exception is printed and the setting stays
					// unchanged.
					try
					{
						if ( context != null )
						{
							int pos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
							
							int n = Integer.parseInt(valueArray[pos]);
							Settings settings = Settings.getInstance(context);
							settings.setWeatherTwNdayNum(n);
							
							WeatherTWActivity.this.setResult(RESULT_OK);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			
			};
			
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					// cancel - do nothing
				}
			};
			
			// get the index for selected
			int select = 0;
			for ( int i=0; i!=valueArray.length; i++ )
			{
				// This parse is outside any try, so every value entry up to the match must be an
				// integer or opening the dialog throws. Example: if the stored number equals the
				// value at index 2, row 2 is preselected; with no match, row 0 is.
				int n = Integer.parseInt(valueArray[i]);
				if ( n == Settings.weatherTwNdayNum )
				{
					select = i;
					break;
				}
				
			}
			
			CalendarUtils.showSingleChoiceDialog(
					context,
					title,
					okButtonText,
					cancelButtonText, 
					okListener,
					cancelListener,
					textArray, select);
		}
	}
    
}
