/*
 * Shows history for a chosen day and month in four pager tabs, each a TodayHistoryFragment built
 * with that day, month and a type number from 1 to 4. Most state is static, so the static picker
 * fragments can read and change it: the chosen Calendar, several views, the four fragments and the
 * last queried day and month. init resets this state at every onCreate. onCreate requests the
 * progress feature, sets up the action bar, layout, tabs and date label, checks the network, and
 * creates the fragments only when a connection is found. Picking a date updates calWest, rewrites
 * the label and calls requeryHistory, which hides the results and asks each fragment to reload; a
 * fragment's data callback shows them again.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;

public class TodayHistoryActivity extends ThemedActivity {

	private ActionBar ab;
	private Context ctx = this;
	/**
	 * Static so the static picker fragments can reach them through refreshPickerDateTime and
	 * requeryHistory; reassigned each time changeAppearance runs.
	 */
	private static TextView tvDateWest;
	private static TextView tvDateWestDesc;
	private static TextView tvTodayHistoryDesc;
	private static LinearLayout todayHistorylayout;
	private ViewPager viewpager;
	
	private boolean bNetworkConnected = false;
	/**
	 * The selected date: pickers seed their dialogs from it and write their choice back into it.
	 */
	private static Calendar calWest = Calendar.getInstance();
	private static TextView tvWarning;
	
	/**
	 * Day and month of the last reload; -1 matches no real day, so the first requeryHistory after
	 * init always goes ahead.
	 */
	private static int prevDay = -1;
	private static int prevMonth = -1;
	
	/**
	 * Only the first fragment is tested for null, as the sign that prepareFragments has run;
	 * prepareFragments sets all four together.
	 */
	private static TodayHistoryFragment todayHistoryFragment1 = null;
	private static TodayHistoryFragment todayHistoryFragment2 = null;
	private static TodayHistoryFragment todayHistoryFragment3 = null;
	private static TodayHistoryFragment todayHistoryFragment4 = null;

	public TodayHistoryActivity() {
		super(0);
	}
	
	/*
	 * @summary : draw corresponding action bar
	 */
	private void prepareActionBar()
	{
		ab = getSupportActionBar();

		if (null != ab)
		{
			ab.setDisplayShowHomeEnabled(true); 

			ab.setDisplayHomeAsUpEnabled(true);

            CalendarUtils.styleActionBar(ab);
		}
		
		setTitle(getString(R.string.check_history));
	}
	
	/*
	 * @summary : set up the views and their listeners
	 */
	private void changeAppearance()
	{

		// The layout must be set before the lookups below and before prepareTabs, which finds the
		// pager inside it.
		setContentView(R.layout.activity_today_history);

		tvDateWest = (TextView) findViewById(R.id.tvDateWest);
		tvTodayHistoryDesc = (TextView) findViewById(R.id.tvTodayHistoryDesc);
		tvDateWestDesc = (TextView) findViewById(R.id.tvDateWestDesc);
		
		tvTodayHistoryDesc.setText(this.ctx.getString(R.string.that_day_history));
		
		// Tapping this text opens a fixed web page through an ACTION_VIEW intent.
		tvTodayHistoryDesc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://creativecommons.org/licenses/by-sa/3.0/"));
				startActivity(browserIntent);
			}
		});
		
		// Tapping the date opens a DatePickerFragment tagged "Date".
		tvDateWest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
			    newFragment.show(getSupportFragmentManager(), "Date");
			}
		});
		
		CalendarUtils.applyFontScale(ctx, tvDateWestDesc, Settings.fontScaleRatio, false);
		CalendarUtils.applyFontScale(ctx, tvDateWest, Settings.fontScaleRatio, false);
		CalendarUtils.applyFontScale(ctx, tvTodayHistoryDesc, Settings.fontScaleRatio, false);
		
		// prepareTabs also finds todayHistorylayout, which requeryHistory and the fragment
		// listeners use; the date label is filled last, from calWest.
		prepareTabs();

		refreshPickerDateTime();
	}
	
	/**
	 * @summary: check network connection
	 */
	private void checkNetwork() {
		bNetworkConnected = CalendarUtils.isNetworkAvailable(ctx);
	}
	
	/**
	 * @summary: refresh date time pick text according to selected date time
	 */
	private static void refreshPickerDateTime(){
		
		if (Settings.isChinese){
			DateTextBinder.bindDate(calWest, CalendarService.longDateFormat, tvDateWest);
		}else{
			tvDateWest.setText(CalendarService.shortDateFormat.format(calWest.getTime()));
		}
		
	}
	
	/**
	 * Compares only day and month, so picking the same day in another year, or changing only the
	 * time, returns at once. Calendar months start at 0, hence the +1: March is 2 in calWest and 3
	 * here. When the fragments were never made, the results are still hidden, but nothing reloads
	 * and prevDay and prevMonth stay unchanged.
	 */
	private static void requeryHistory(Activity activity) {
		
		int day = calWest.get(Calendar.DAY_OF_MONTH);
		int month = calWest.get(Calendar.MONTH) + 1;
		
		if(prevDay == day && prevMonth == month) {
			return;
		}
		
		todayHistorylayout.setVisibility(View.INVISIBLE);
		
		if(todayHistoryFragment1 != null) {
		        
			// The spinner stays on until a fragment reports new data through the listener set in
			// setReturnResultListenrForFragment.
			activity.setProgressBarIndeterminateVisibility(true);
			
			todayHistoryFragment1.updateDayMonth(day, month);
	        todayHistoryFragment2.updateDayMonth(day, month);
	        todayHistoryFragment3.updateDayMonth(day, month);
	        todayHistoryFragment4.updateDayMonth(day, month);
	        
	        prevDay = day;
	        prevMonth = month;
		}
	}
	
	/**
	 * @summary: datepicker for selecting datetime
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		CalendarDatePickerDialog datePickerDialog;
		
		public static DialogFragment newInstance() {
			return new DatePickerFragment();
		}
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the selected date as the default values for the picker
	        final Calendar c = calWest;
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);

	        // Create a new instance of CalendarDatePickerDialog and return it
	        datePickerDialog = new CalendarDatePickerDialog(getActivity(), this, year, month, day);
	        
	        // On onSelected this dialog is replaced: a new DatePickerFragment is shown and the
	        // current one is dismissed.
	        datePickerDialog.listener = new CalendarDatePickerDialog.OnDateChangeListener() {
				
				@Override
				public void onSelected() {
					DialogFragment newFragment = new DatePickerFragment();
				    newFragment.show(getActivity().getSupportFragmentManager(), "Date");
				    dismiss();
				}
			};

	        return datePickerDialog;
	    }

	    /**
	     * Writes the chosen date into calWest, then refreshes the label and reloads; the time of
	     * day in calWest is left as it was.
	     */
	    @Override
	    public void onDateSet(DatePicker view, int year, int month, int day) {
	        // Do something with the date chosen by the user

	        calWest.set(Calendar.DAY_OF_MONTH, day);
	        calWest.set(Calendar.MONTH, month);
	        calWest.set(Calendar.YEAR, year);
	        
	        refreshPickerDateTime();
	        requeryHistory(this.getActivity());
	    }
	    
		/**
		 * Passes configuration changes on to the open dialog so it can adjust its toolbar.
		 */
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			
			if (datePickerDialog != null){
				datePickerDialog.updateToolbarVisibility();
			}
		}
	}
	
	/**
	 * @summary: timepicker for selecting datetime
	 */
	public static class TimePickerFragment extends DialogFragment 
	    	implements TimePickerDialog.OnTimeSetListener {

		public static DialogFragment newInstance() {
			return new TimePickerFragment();
		}
		
	    /**
	     * Seeds the dialog with calWest's hour and minute and the 24-hour setting. Because
	     * requeryHistory checks only day and month, a time picked here updates the label but
	     * reloads nothing.
	     */
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the selected time as the default values for the picker
	        final Calendar c = calWest;
	        int hour = c.get(Calendar.HOUR_OF_DAY);
	        int minute = c.get(Calendar.MINUTE);

	        // Create a new instance of TimePickerDialog and return it
	        return new TimePickerDialog(getActivity(), this, hour, minute,
	                CalendarService.is24Hour);
	    }

	    @Override
	    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	       
	        // Do something with the time chosen by the user
	        calWest.set(Calendar.HOUR_OF_DAY, hourOfDay);
	        calWest.set(Calendar.MINUTE, minute);
	     
	        refreshPickerDateTime();
	        requeryHistory(this.getActivity());
	    }
	    
	}
	
	/**
	 * @summary: Pagerviewer Adapter class
	 */
	public class TodayHistoryPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * Number of pages once the fragments exist; getItem covers positions 0 to 3, and tabTitles
		 * needs at least this many entries.
		 */
		private final int tabCount = 4;
		private String[] tabTitles;

	        public TodayHistoryPagerAdapter(FragmentManager fm) {
	            super(fm);
	            
	            tabTitles = ctx.getResources().getStringArray(R.array.todayHistoryTabArray);
	        }
	        
	        @Override
	        public int getCount() {
	            // No pages while the fragments are not made (no network at start).
	            return todayHistoryFragment1 == null ? 0 : tabCount;
	        }
	        
	        @Override
	        public Fragment getItem(int position) {
	        	
	            switch (position) {
	                case 0:
	                	return todayHistoryFragment1;
	                case 1:
	                	return todayHistoryFragment2;
	                case 2:
	                	return todayHistoryFragment3;
	                case 3:
	                	return todayHistoryFragment4;
	            }
	            
	            // Not reached, because getCount caps positions below tabCount.
	            return null;
	        }
	        
	        /**
	         * POSITION_NONE makes the ViewPager treat every page as changed, so
	         * notifyDataSetChanged in prepareFragments rebuilds the pages from getItem.
	         */
	        @Override
	        public int getItemPosition(Object object)
	        {
	          return FragmentPagerAdapter.POSITION_NONE;
	        }
	        
	        @Override
	        public CharSequence getPageTitle(int position) {
	            return tabTitles[position];
	        }
	    }
	
	  /**
	   * An offscreen limit of 4 covers all four pages, so the fragments stay alive while the user
	   * switches tabs. The results layout starts hidden and is shown by a fragment's data
	   * callback.
	   */
	  private void prepareTabs() {
		  	todayHistorylayout = (LinearLayout) findViewById(R.id.todayHistorylayout);
	        viewpager = (ViewPager) findViewById(R.id.viewpager);
	        viewpager.setAdapter(new TodayHistoryPagerAdapter(getSupportFragmentManager()));
	        
	        viewpager.setOffscreenPageLimit(4);

	        PagerSlidingTabStrip pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
	        
	        // Bind the tabs to the ViewPager
	        CalendarUtils.styleTabStrip(ctx, pagerSlidingTabStrip, Settings.fontScaleRatio);
	        pagerSlidingTabStrip.setViewPager(viewpager);
	        
	        todayHistorylayout.setVisibility(View.INVISIBLE);
	  }
	
	/*
	 * @summary: show network information warning
	 */
	private void showNetworkConnectionWarning(){
		// Without a connection the warning is shown, and because prepareFragments then makes no
		// fragments, the pager stays empty.
		if (!bNetworkConnected){
			tvWarning = (TextView) findViewById(R.id.tvWarning);
			tvWarning.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Static fields outlive an activity instance, so each onCreate starts from today's date, no
	 * fragments and no previous query. Nulling the first fragment is enough, because getCount and
	 * requeryHistory test only that one.
	 */
	private void init(){
		calWest = Calendar.getInstance();
		todayHistoryFragment1 = null;
		
		prevDay = -1;
		prevMonth = -1;
	}

	/*
	 * @summary: prepare for all fragments
	 */
	private void prepareFragments() {

		showNetworkConnectionWarning();

		if (bNetworkConnected){

			this.setProgressBarIndeterminateVisibility(true);

			// The fragments start with today's day and month from init; prevDay and prevMonth are
			// not recorded here.
			int day = calWest.get(Calendar.DAY_OF_MONTH);
			int month = calWest.get(Calendar.MONTH) + 1;
	        
	        todayHistoryFragment1 =
	        		TodayHistoryFragment.newInstance(day, month, 1);
	        todayHistoryFragment2 =
	        		TodayHistoryFragment.newInstance(day, month, 2);
	        todayHistoryFragment3 =
	        		TodayHistoryFragment.newInstance(day, month, 3);
	        todayHistoryFragment4 =
	        		TodayHistoryFragment.newInstance(day, month, 4);
	        // Tells the pager that getCount has gone from 0 to 4.
	        viewpager.getAdapter().notifyDataSetChanged();
	        
	        this.setReturnResultListenrForFragment(todayHistoryFragment1);
	        this.setReturnResultListenrForFragment(todayHistoryFragment2);
	        this.setReturnResultListenrForFragment(todayHistoryFragment3);
	        this.setReturnResultListenrForFragment(todayHistoryFragment4);
		}
	}
	
	/*
	 * @summary: set fragment listener
	 */
	private void setReturnResultListenrForFragment(TodayHistoryFragment fragment) {
      
		// Any of the four fragments reporting data makes the results visible and stops the
		// spinner.
		fragment.setListener(new TodayHistoryFragment.HistoryListener() {
			
			@Override
			public void onDataChanged() {
				todayHistorylayout.setVisibility(View.VISIBLE);
				
				TodayHistoryActivity.this.setProgressBarIndeterminateVisibility(false);
			}
		});
		
	}
	
	private void readPreference(){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, which runs later inside changeAppearance, because
		// window features cannot be requested once content is set.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  
		
		CalendarUtils.prepareActivity(ctx, this);
		
		// init runs first because changeAppearance fills the date label from calWest; checkNetwork
		// must come before prepareFragments, which reads its result.
		init();
		
		prepareActionBar();

		changeAppearance();
		
		checkNetwork();
		
		prepareFragments();
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
			finish();
		} 
		return super.onOptionsItemSelected(item);
	}
}
