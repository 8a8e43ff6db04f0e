/*
 * Shows a year-ordered list of statutory holidays for the current and next year, loaded from
 * HolidayLoader. onCreate chooses the weekday formatter, then loads, numbers and filters the
 * holidays, and only then builds the ListView and its adapter. The adapter reads the activity's
 * holidays list and the today calendar to colour each row by whether the holiday is today, past,
 * or in the current or a later year. It also puts a year splitter under the last holiday of each
 * year.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;


import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

public class StatutoryHolidayHkActivity extends AdActivity {

	public Context context = this;
	public TextView emptyView;
	public ListView holidayList;
	public HolidayAdapter adapter;
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	/**
	 * init always replaces this with a locale-specific formatter before any row is drawn.
	 */
	public SimpleDateFormat dayFormat = new SimpleDateFormat("(E)", Locale.US);
	/**
	 * Used for dayFormat only in Chinese mode, after its short weekday names are replaced.
	 */
	public DateFormatSymbols dateSymbols = new DateFormatSymbols(Locale.CHINA);

	public ArrayList<ValueBundle> holidays = new ArrayList<>();
	/**
	 * Captured once at creation and cut to midnight by loadHolidays; every row compares against
	 * this single instant.
	 */
	public Calendar today = Calendar.getInstance();
	/**
	 * The first of the two years loaded; currentYear, set in init, decides which future rows get
	 * the darker colours.
	 */
	public int year = Calendar.getInstance().get(Calendar.YEAR);
	public int currentYear;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		CalendarUtils.prepareActivity(context, this);
		ActivityHelper.apply(this);

		prepareActionBar();

		// Order matters: init and loadHolidays set dayFormat and fill holidays before
		// changeAppearance builds the adapter over them.
		init();
		loadHolidays();
		changeAppearance();

		prepareConsentBanner(true);
	}

	private void changeAppearance(){
		setContentView( R.layout.activity_stat_holiday_hk );
		emptyView = findViewById(R.id.emptyView );
		holidayList = findViewById(R.id.lvHoliday );
		LayoutInflater inflater = LayoutInflater.from(context );
		View footerView = inflater.inflate(R.layout.statutory_holiday_list_footer, null);
		View headerView = inflater.inflate(R.layout.statutory_holiday_list_header, null);
		holidayList.setEmptyView( emptyView );
		holidayList.addFooterView(footerView, null, false);
		holidayList.addHeaderView(headerView);
		adapter = new HolidayAdapter(this, R.layout.statutory_holiday_list_row );
		holidayList.setAdapter( adapter );

	}


	private void init() {
		currentYear = Calendar.getInstance().get( Calendar.YEAR );

		if (Settings.isChinese) {
			dateSymbols.setShortWeekdays(
					new String[]{"", "日","一","二","三","四","五","六"});
			dayFormat = new SimpleDateFormat("(E)", dateSymbols);
		} else if (Settings.isJapanese) {
			dayFormat = new SimpleDateFormat("(E)", Locale.JAPAN);
		} else {
			dayFormat = new SimpleDateFormat("(E)", Locale.US);
		}

	}

	private void prepareActionBar() {
		ActionBar actionBar = getSupportActionBar();

		if( actionBar != null ) {
			actionBar.setDisplayShowHomeEnabled( true );

			actionBar.setDisplayHomeAsUpEnabled( true );
			CalendarUtils.styleActionBar(actionBar);
		}
		setTitle( getString( R.string.stat_holiday_hk ) );
	}

	public final void loadHolidays(){

		int year = this.year;
		//- reset today to the beginning of the day
		today.set(Calendar.HOUR_OF_DAY,0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		int nextYear = year+1;

		holidays.clear();

		// Each call returns a list that replaces the field, and the second call builds on the
		// result of the first.
		holidays = HolidayLoader.addHolidays(this, holidays, year);
		holidays = HolidayLoader.addHolidays(this, holidays, nextYear);

		// number the holidays of each year starting from 1
		int i=0;
		// Numbering happens before the cutoff filter below. So if three holidays of the year are
		// later removed, the first row shown is numbered "4.".
		int j=0;

		for(ValueBundle holiday : holidays){

			// Entries whose year matches neither loaded year keep their existing fourthValue.
			if(holiday.firstValue==year){
				i++;
				holiday.fourthValue=i;
			}else if(holiday.firstValue==nextYear){
				j++;
				holiday.fourthValue=j;
			}
		}

		// Removing through the iterator lets the list shrink while it is walked, without a
		// ConcurrentModificationException.
		Iterator<ValueBundle> hi = holidays.iterator();

		while(hi.hasNext()){
			ValueBundle holiday = hi.next();

			// Takes day, zero-based month and year, so the one-based month is reduced by one;
			// January is 0.
			Calendar begCal = CalendarUtils.createCalendar(
					holiday.thirdValue,
					holiday.secondValue-1,
					holiday.firstValue);

			// Uses the same argument order as getView, where a value of 1 or more is shown as days
			// to come, so the -60 cutoff is on the same scale.
			long daysLeft = CalendarUtils.daysBetween(begCal.getTime(), today.getTime());

			if(daysLeft < -60){
				hi.remove();
			}
		}

		// If nothing is left after filtering, show the last year HolidayLoader holds instead.
		if(holidays.size()==0) {
			// Only this local changes; the year field is left as it was.
			year = 2027;
			holidays = HolidayLoader.addHolidays(this, holidays, year);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The action bar's home arrow closes the screen; the event is still passed to super.
	    switch ( item .getItemId()) {
	    case android.R.id.home:
	      finish();
	    }
	    return super.onOptionsItemSelected(item);
	} 

    public class HolidayAdapter extends ArrayAdapter<ValueBundle> {
        public Context context;
        public int layoutResourceId;
        /**
         * The activity's list is handed to ArrayAdapter, but getCount and getView read the
         * holidays field directly, so they follow it even after loadHolidays replaces the list
         * object.
         */
        public HolidayAdapter(Context c, int resourceId) {
              super(c, resourceId, holidays);
              this.context = c;
              this.layoutResourceId = resourceId;
        }
        @Override 
        public int getCount() {
        	if(holidays==null) return 0;
            return holidays.size();
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled: a new view stores a ViewHolder as its tag, and a reused view
            // returns it, so findViewById runs once per inflated row.
            if(convertView == null) {
                convertView = View.inflate(getContext(), layoutResourceId, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

			ValueBundle item = holidays.get(position);

			Calendar dayCal = CalendarUtils.createCalendar(
					item.thirdValue,
					item.secondValue-1,
					item.firstValue);

			String dayString = dayFormat.format(dayCal.getTimeInMillis() );

			String lineDateStr = CalendarUtils.twoDigits(item.secondValue)+"/"+CalendarUtils.twoDigits(item.thirdValue)+"/"+item.firstValue+"  "+dayString;
			// Both strings end with the same dayString, so the equality test below depends only on
			// the month/day/year part.
			String todayDateStr = CalendarUtils.twoDigits(today.get(Calendar.MONTH)+1)+"/"+CalendarUtils.twoDigits(today.get(Calendar.DAY_OF_MONTH))+"/"+CalendarUtils.twoDigits(today.get(Calendar.YEAR))+"  "+dayString;

			// Looks at the following row: the splitter appears when that row is in a different
			// year, so it sits under the last holiday of each year and never under the final row.
			ValueBundle nextItem = getHolidayAt(position);

			if(nextItem!=null) {
				if(item.firstValue!=nextItem.firstValue){
					holder.splitterLayout.setVisibility(View.VISIBLE);
				}else{
					holder.splitterLayout.setVisibility(View.GONE);
				}
			}else{
				holder.splitterLayout.setVisibility(View.GONE);
			}

			// Today's holiday gets a highlight; other rows are shaded grey if they fall before
			// today.
			if(lineDateStr.equals(todayDateStr)){
				holder.rowLayout.setBackgroundColor(Color.parseColor("#B3E5FC"));
				holder.dateView.setTextColor(Color.BLACK);
				holder.nameView.setTextColor(Color.BLACK);
				holder.daysLeftView.setTextColor(Color.BLACK);
				holder.counterView.setTextColor(Color.parseColor("#3972FD"));

			}else{
				long daysLeft = CalendarUtils.daysBetween(dayCal.getTime(), today.getTime());

				if(dayCal.before(today)) {
					holder.rowLayout.setBackgroundColor(Color.parseColor("#eeeeee"));
				} else {
					holder.rowLayout.setBackgroundColor(Color.TRANSPARENT);
				}

				// Only rows with at least one day left show a "+N" count, in black for currentYear
				// and grey for later years; the remaining rows get light grey and no count.
				if(daysLeft>=1) {
					holder.daysLeftView.setText("+" + daysLeft + "" + getString(R.string.day_unit_short));
					if(item.firstValue == currentYear){
						holder.dateView.setTextColor(Color.BLACK);
						holder.nameView.setTextColor(Color.BLACK);
						holder.daysLeftView.setTextColor(Color.BLACK);
						holder.counterView.setTextColor(Color.parseColor("#3972FD"));

					}else{
						holder.dateView.setTextColor(Color.GRAY);
						holder.nameView.setTextColor(Color.GRAY);
						holder.daysLeftView.setTextColor(Color.GRAY);
						holder.counterView.setTextColor(Color.parseColor("#17B3FE"));
					}

				}else{
					holder.daysLeftView.setText("");
					holder.dateView.setTextColor(Color.LTGRAY);
					holder.nameView.setTextColor(Color.LTGRAY);
					holder.daysLeftView.setTextColor(Color.LTGRAY);
					holder.counterView.setTextColor(Color.LTGRAY);
				}
			}

			holder.nameView.setText( item.label );
			holder.dateView.setText( lineDateStr );
			// The per-year number assigned in loadHolidays.
			holder.counterView.setText( item.fourthValue + ".");

            return convertView;
        } 
    }

    /**
     * Holds a row's subviews so getView looks them up only when the row is inflated.
     */
    public static class ViewHolder {
		public TextView counterView;
		public TextView dateView;
		public TextView nameView;
		public TextView daysLeftView;
		public LinearLayout rowLayout;
		public LinearLayout splitterLayout;

        public ViewHolder(View v) {
			counterView = v.findViewById(R.id.tvCounter);
			dateView = v.findViewById(R.id.tvDate);
			nameView = v.findViewById(R.id.tvName);
			daysLeftView = v.findViewById(R.id.tvDayLeft);
			rowLayout = v.findViewById(R.id.mainHolderLayout);
			splitterLayout = v.findViewById(R.id.splitterLayout);

        }
    }

	/**
	 * Returns the entry after pos, or null when pos is the last index; any exception is swallowed
	 * and also gives null.
	 */
	public ValueBundle getHolidayAt(int pos){
		ValueBundle item = null;
		try{
			if(pos+1<holidays.size()){
				item = holidays.get(pos+1);
			}

		}catch(Exception e){
			// ignored
		}

		return item;
	}
}
