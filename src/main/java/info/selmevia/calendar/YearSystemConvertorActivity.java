/*
 * Shows a scrollable table of years, each row pairing the year number (the row's type) with its
 * title, text and date fields. The rows are built once by YearSystemRepository on a background
 * thread and kept in the static yearList. An adapter is then attached on the UI thread.
 * Settings.isJapanese selects the activity and row layouts, hides one column and appends a suffix
 * to the year. Rows after the current year are greyed, and rows whose title contains a fixed
 * marker string are bolded in the highlight color.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.Calendar;
import java.util.List;


public class YearSystemConvertorActivity extends AdActivity
{
	public ListView listView;
	public YearListAdapter adapter;
	/**
	 * Static so static code can reach the activity. onDestroy clears it only while it still points
	 * at that instance, so a newer instance keeps its reference.
	 */
	public static Context appContext;
	/**
	 * Static cache shared by every instance; once built it is reused, and the adapter reads it
	 * directly for count and rows.
	 */
	public static List<YearSystemRow> yearList;
	/**
	 * Non-null only while a load is running; the worker clears it when it ends, and onDestroy
	 * interrupts it.
	 */
	public Thread loadThread;
	/**
	 * Fixed when the activity is created; rows whose type is greater than this are drawn greyed
	 * out.
	 */
	public int currentYear = Calendar.getInstance().get(Calendar.YEAR);
	public int highlightColor = Color.BLACK;
	public boolean optionFlagOne = false;
	public boolean optionFlagTwo = false;
	public static final int DEFAULT_FLAG = 0;
	public TextView descView;
	public TextView westernView;
	public TextView ganZhiView;
	public TextView chingView;
	public TextView japanView;
	
	public static ListView getListView(YearSystemConvertorActivity context)
	{
		return context.listView;
	}
	
	public static ListView setListView(YearSystemConvertorActivity context, ListView lv)
	{
		context.listView = lv;
		return lv;
	}
	
	public static YearListAdapter getAdapter(YearSystemConvertorActivity context)
	{
		return context.adapter;
	}
	
	public static YearListAdapter setAdapter(YearSystemConvertorActivity context, YearListAdapter a)
	{
		context.adapter = a;
		return a;
	}
	
	public static Context getAppContext()
	{
		return YearSystemConvertorActivity.appContext;
	}
	
	public static Thread setLoadThread(YearSystemConvertorActivity context, Thread t)
	{
		context.loadThread = t;
		return t;
	}
	
	public static int getCurrentYear(YearSystemConvertorActivity context)
	{
		return context.currentYear;
	}
	
	public static int getHighlightColor(YearSystemConvertorActivity context)
	{
		return context.highlightColor;
	}
	
	/**
	 * The worker builds the list if needed, then posts the UI step. isFinishing is checked on both
	 * threads because the activity may finish between the build and the posted step.
	 */
	private void loadYearListAsync()
	{
		try
		{
			loadThread = new Thread()
		    {
		        @Override
		        public void run() 
		        {
		        	super.run();
		        	if (!isFinishing())
		        	{
		        		// Only the first load builds the rows, so reloadData only rebuilds the
		        		// adapter over the cached list.
		        		if (getYearList() == null)
		        		{
		        			yearList = YearSystemRepository.buildCalendarRows();
		        		}
		        		
		        		// Update the UI immediately after the task has executed
		        		runOnUiThread(new Runnable() {
		                	
		        			@Override
		        			public void run() 
		        			{
		        				if (!isFinishing())
		        				{	
		        					// The list view is looked up only now, in the posted step,
		        					// inside the content that changeAppearance set before starting
		        					// the thread.
		        					setListView(YearSystemConvertorActivity.this, (ListView)findViewById(R.id.lvMain));
		        					
		        					int layout = R.layout.year_system_convert_row;
		        					if (Settings.isJapanese)
		        						layout = R.layout.year_system_convert_row_jp;
		        					
		        					// Created only after yearList is filled, because the adapter's
		        					// constructor reads its size.
		        					adapter = new YearListAdapter(YearSystemConvertorActivity.this, layout);
		        					listView.setAdapter(adapter);
		        				}
		        			}
		        		});
		        	}
		        	
		        	setLoadThread(YearSystemConvertorActivity.this, null);
		       }
		    };
		    loadThread.start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void bindViews()
	{
		this.descView = (TextView)findViewById(R.id.tvYearSystemDesc);
		this.westernView = (TextView)findViewById(R.id.tvWestern);
		this.ganZhiView = (TextView)findViewById(R.id.tvGanZhi);
		this.chingView = (TextView)findViewById(R.id.tvChing);
		this.japanView = (TextView)findViewById(R.id.tvJapan1);
		
		// In the Japanese layout the header's chingView is hidden, matching the rows, where
		// getView hides the same column.
		if (Settings.isJapanese)
			chingView.setVisibility(View.GONE);
	}
	
	private void changeAppearance()
	{
		// setContentView must come before bindViews and before the load, whose UI step looks up
		// R.id.lvMain in that content.
		setProgressBarIndeterminateVisibility(true);
		
		if(Settings.isJapanese)
			setContentView(R.layout.activity_year_system_convertor_jp);
		else
			setContentView(R.layout.activity_year_system_convertor);
		
		bindViews();
		
		this.loadYearListAsync();
	}
	
	private void init()
	{
		optionFlagOne = CalendarUtils.isOptionOneEnabled(appContext);
		optionFlagTwo = CalendarUtils.isOptionTwoEnabled(this);
	}
	
	private void prepareActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled ( true );
			actionBar.setDisplayHomeAsUpEnabled(true);
			CalendarUtils.styleActionBar(actionBar);
		}
		
		setTitle(R.string.year_system_check);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must be set before init(), which reads appContext.
		appContext = this;
		CalendarUtils.prepareActivity(this, this);
		
		ActivityHelper.apply(this);
        
		init();
		changeAppearance();
		
		// The worker posts its UI step to the main queue, which cannot run until onCreate returns,
		// so the highlight color is set before any row is drawn.
		initHighlightColor();
		
		prepareActionBar();
		
		prepareConsentBanner(true);
	}
	
	public static List getYearList()
	{
		return yearList;
	}
	
	public static List setYearList(List list)
	{
		yearList = list;
		return list;
	}
	
	@Override
    public void onDestroy() 
	{
		if (loadThread != null)
			loadThread.interrupt();
		
		// Clears the static reference only if no newer instance has replaced it.
		if (appContext == this)
			appContext = null;
		
		super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	
    	int id = item.getItemId();
    	// Up navigation finishes the activity, and super still receives the item.
    	if (id == android.R.id.home) 
    	{
    		finish();
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
    
    public final void reloadData()
    {
    	loadYearListAsync();
    }
    
    public final void initHighlightColor()
    {
    	this.highlightColor = Color.parseColor("#3f51b5");
    }
    
    /**
     * Sections are one per row, labelled with each row's year, so getPositionForSection and
     * getSectionForPosition are both the identity mapping: section 5 is position 5. The
     * constructor hands the static list to ArrayAdapter and needs it non-null.
     */
    public class YearListAdapter extends ArrayAdapter<YearSystemRow> implements SectionIndexer
    {
    	public Context context;
    	public int layoutResourceId;
    	public String[] sectionString;
    	
    	public YearListAdapter(Context context,
                 int layoutResourceId) 
    	{
    		super(context, layoutResourceId, getYearList());
    		
    		this.context = context;
    		this.layoutResourceId = layoutResourceId;
    		
			sectionString = new String[yearList.size()];
			for (int i = 0; i != yearList.size(); i++)
			{
				YearSystemRow record = yearList.get(i);
				sectionString[i] = String.valueOf(record.type);
			}
    	}

        @Override
        public int getCount() 
        {
            // A null list means the load has not finished, so the list shows no rows.
            if (null == getYearList())
            {
            	return 0;
            }
            return yearList.size();
        }

        @Override
        public Object[] getSections()
        {
        	return sectionString;
        } 
         
        @Override
        public int getPositionForSection(int section)
        {
        	return section;
        } 

        @Override
        public int getSectionForPosition(int position) 
        {
        	return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	// Recycled rows keep their earlier styling, so every color and typeface touched below
        	// is set on both branches of each condition.
        	View row = convertView;
            YearRowHolder holder = null;

            if (row == null) 
            {
            	row = View.inflate(this.getContext(), layoutResourceId, null); 
                holder = new YearRowHolder(row);

                row.setTag(holder);
            } 
            else 
            {
                holder = (YearRowHolder) row.getTag();
            }

            YearSystemRow entry = yearList.get(position);
            holder.chingView.setText(entry.title);
            
            holder.ganZhiView.setText(entry.text);
            if (Settings.isJapanese)
            {
            	// For example, type 1990 shows as "1990" followed by the year suffix from the
            	// string resource.
            	String text = String.valueOf(entry.type) + getString(R.string.year);
            	holder.westernView.setText(text);
            }
            else
            	holder.westernView.setText(String.valueOf(entry.type));
            
            if (Settings.isJapanese)
            	holder.chingView.setVisibility(View.GONE);
            else
            	holder.chingView.setVisibility(View.VISIBLE);
            
            // The second date view appears only when the entry has a time; the first always shows
            // the date.
            if (entry.time != null)
            {
                holder.japanView1.setText(entry.date);
            	holder.japanView2.setText(entry.time);
            	holder.japanView2.setVisibility(View.VISIBLE);
            }
            else
            {
            	holder.japanView1.setText(entry.date);
            	holder.japanView2.setVisibility(View.GONE);
            }
            
            // Future years are drawn grey with a normal typeface. The rest are black, except that
            // a title containing the marker string is bolded in highlightColor.
            if (entry.type > currentYear)
            {
                int disableColor = Color.GRAY;
                holder.chingView.setTypeface(null, Typeface.NORMAL);
                holder.chingView.setTextColor(disableColor);
                holder.ganZhiView.setTextColor(disableColor);
                holder.westernView.setTextColor(disableColor);
                holder.japanView1.setTextColor(disableColor);
            }
            else
            {
            	holder.chingView.setTextColor(Color.BLACK);
            	holder.ganZhiView.setTextColor(Color.BLACK);
            	holder.westernView.setTextColor(Color.BLACK);
            	holder.japanView1.setTextColor(Color.BLACK);
            	
            	if (entry.title.contains("\u5143\u5e74"))
    			{		
    				holder.chingView.setTypeface(null,Typeface.BOLD);
    				holder.chingView.setTextColor(getHighlightColor(YearSystemConvertorActivity.this));
    			}
            	else
            	{
            		holder.chingView.setTypeface(null,Typeface.NORMAL);
            		holder.chingView.setTextColor(Color.BLACK);
            	}
            }
            
            return row;
        }
    }

    /**
     * getView uses all five views without null checks, so both row layouts must contain every one
     * of these ids.
     */
    public static class YearRowHolder
    {
    	public TextView chingView;
    	public TextView ganZhiView;
    	public TextView westernView;
        public TextView japanView1;
        public TextView japanView2;

        public YearRowHolder(View row) 
        {
        	chingView = (TextView) row.findViewById(R.id.tvChing);
        	ganZhiView = (TextView) row.findViewById(R.id.tvGanZhi);
        	westernView = (TextView) row.findViewById(R.id.tvWestern);
        	japanView1 = (TextView) row.findViewById(R.id.tvJapan1);
        	japanView2 = (TextView) row.findViewById(R.id.tvJapan2);
        }
    }
}
