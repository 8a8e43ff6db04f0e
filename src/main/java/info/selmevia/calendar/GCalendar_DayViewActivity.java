/*
 * Hosts a DayViewFragment for one date and lets the user switch day-view modes from a spinner in
 * the action bar. The date comes from the intent extras day, month (1-based) and year, falling
 * back to today. The mode comes from Settings and is written back whenever it changes, and each
 * change replaces the fragment with a new one for the same date. The title shows the full date
 * with weekday in mode 1 and month and year otherwise; it is set here and from DateChangeEvent
 * posts on the static eventBus.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Calendar;

public class GCalendar_DayViewActivity extends AppCompatActivity implements
		ActionBar.OnNavigationListener {

	/**
	 * The field initialiser runs at construction, so context is already this activity when
	 * onCreate starts.
	 */
	public Context context = this;

	public DayViewFragment dayFragment = null;
	public FragmentManager fragmentManager;

	/**
	 * Mode is 1-based: spinner position 0 is mode 1. The field is static, so all instances share
	 * it, and it is persisted through Settings.
	 */
	public static int dayViewMode = 1;

	/**
	 * Set on every pause, so the first onResume after onCreate skips the reload and each later
	 * resume reloads.
	 */
	public boolean paused = false;

	/**
	 * Month is stored 1-based, unlike Calendar.MONTH; updateTitle subtracts 1 before building a
	 * Calendar.
	 */
	public int selectedYear = 0;
	public int selectedMonth = 0;
	public int selectedDay = 0;

	public EventSubscriber eventSubscriber = new EventSubscriber();
	/**
	 * Static and replaced by registerEventBus in each onCreate; onDestroy of any instance sets it
	 * to null.
	 */
	public static EventBus eventBus;

	/**
	 * Receives DateChangeEvent posts on eventBus. Mode 1 gets the full date title and any other
	 * mode the month title, as in updateTitle, but using the event's calendar.
	 */
	public class EventSubscriber {
		@Subscribe
		public void handleRefreshDate(DayViewEvents.DateChangeEvent event) {
			if (event.getViewMode() == 1) {
				Calendar calendar = event.getCalendar();
				GCalendar_DayViewActivity.refreshTitleFull(GCalendar_DayViewActivity.this, calendar);
			} else {
				Calendar calendar = event.getCalendar();
				GCalendar_DayViewActivity.refreshTitleShort(GCalendar_DayViewActivity.this, calendar);
			}
		}
	}

	public static int getDayViewMode() {
		return dayViewMode;
	}

	public static int setDayViewMode(int dayMode) {
		dayViewMode = dayMode;
		return dayViewMode;
	}

	public static Context getActivityContext(GCalendar_DayViewActivity obj) {
		return obj.context;
	}

	public static DayViewFragment getDayFragment(GCalendar_DayViewActivity obj) {
		return obj.dayFragment;
	}

	public static DayViewFragment setDayFragment(GCalendar_DayViewActivity obj,
			DayViewFragment dayFragment) {
		obj.dayFragment = dayFragment;

		return obj.dayFragment;
	}

	public static int getSelectedDay(GCalendar_DayViewActivity obj) {
		return obj.selectedDay;
	}

	public static int getSelectedMonth(GCalendar_DayViewActivity obj) {
		return obj.selectedMonth;
	}

	public static int getSelectedYear(GCalendar_DayViewActivity obj) {
		return obj.selectedYear;
	}

	public static void finishActivity(GCalendar_DayViewActivity obj) {
		obj.finish();
	}
	
	/**
	 * Back goes through finish, so AppLifecycle.reset runs as for the other exits.
	 */
	private void registerBackCallback() {
		try {			
			getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					finishActivity(GCalendar_DayViewActivity.this);
				}
			});		
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Creates the first fragment from the mode and date, so readIntentDate and readPreference must
	 * already have run.
	 */
	private void changeAppearance() {

		dayFragment = DayViewFragment.newInstance(dayViewMode, selectedDay,
				selectedMonth, selectedYear);
		fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.contentFrame, dayFragment).commit();
	}

	private void prepareActionBar() {

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {

			// set the top level display option
			actionBar.setDisplayShowHomeEnabled(true);

			// show the up button
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(
					android.R.color.transparent)));

			// setup the navigation mode
			actionBar.setDisplayShowCustomEnabled(true);
			String[] headerNav = getResources().getStringArray(
					R.array.dayView);				

			// setup the drop down navigation
			Spinner spinner = new Spinner(getSupportActionBar()
					.getThemedContext());
			// notice this is using the Action Bar Themed Context
			ArrayAdapter<String> navAdapter = new ArrayAdapter<String>(
					getSupportActionBar().getThemedContext(),
					android.R.layout.simple_spinner_item, headerNav);
			navAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(navAdapter);
			// Spinner positions are 0-based and modes 1-based, so mode 3 selects position 2. When
			// the spinner reports this initial selection, position + 1 equals dayViewMode and
			// nothing is rebuilt.
			spinner.setSelection(dayViewMode - 1);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					// Only a real change stores the mode, rebuilds the fragment for the same date
					// and refreshes the title.
					int dayViewModeValue = position + 1;
					if (dayViewModeValue != dayViewMode) {
						dayViewMode = dayViewModeValue;
						
						Settings config = Settings.getInstance(context);
						config.setDayViewDayNum(dayViewMode);

						FragmentTransaction transaction = getSupportFragmentManager()
								.beginTransaction();

						if (dayFragment != null) {
							// The old fragment is removed and the new one placed in
							// R.id.contentFrame within one transaction.
							transaction.remove(dayFragment);
						}

						dayFragment = DayViewFragment.newInstance(dayViewMode,
								selectedDay, selectedMonth, selectedYear);
						transaction.replace(R.id.contentFrame, dayFragment);

						transaction.commit();
						
						updateTitle();
					}					

					return;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// do nothing
				}

			});

			// attach to the action bar
			actionBar.setCustomView(spinner, new ActionBar.LayoutParams(
					Gravity.RIGHT));
		}
	}

	/**
	 * Overwrites the shared static mode with the stored value on each onCreate.
	 */
	private void readPreference() {
		Settings config = Settings.getInstance(context);
		dayViewMode = config.getDayViewDayNum();
	}

	private void registerEventBus() {

		// A fresh EventBus is made on each onCreate, and only eventSubscriber is registered on it.
		eventBus = new EventBus();
		eventBus.register(this.eventSubscriber);
	}

	private void closeActivity() {
		this.finish();
	}

	@Override
	public void finish() {
		// Every exit through finish resets AppLifecycle first.
		AppLifecycle.reset();
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		{
			// en: refresh screen
			// ch: 更新畫面
			if (requestCode == 3) {
				// Request 3 passes the result code on to MainActivity.notifyEventChanged; request
				// 5 reloads the day view in place. Both act only once a fragment exists.
				if (dayFragment != null)
					MainActivity.notifyEventChanged(resultCode, context);
			} 
			else if (requestCode == 5) {
				if (dayFragment != null) {
					refreshDayView();
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CalendarUtils.prepareActivity(context, this);
		ActivityHelper.apply(this);
		setContentView(R.layout.activity_gcalendar_day_view);

		// The date and mode must be set before changeAppearance creates the fragment, and the bus
		// is created before the fragment.
		readIntentDate();
		readPreference();
		registerEventBus();
		changeAppearance();

		prepareActionBar();
		updateTitle();
		
		registerBackCallback();
	}

	@Override
	public void onDestroy() {
		// Guava's unregister throws for a subscriber that is not registered, so any exception here
		// is dropped and super.onDestroy still runs.
		try {
			if (eventBus != null) {
				eventBus.unregister(eventSubscriber);
				eventBus = null;
			}

		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * Does the same mode switch as the spinner listener but does not update the title. It returns
	 * false, so the event is not reported as handled.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {

		int dayViewModeValue = itemPosition + 1;
		if (dayViewModeValue != dayViewMode) {
			dayViewMode = dayViewModeValue;
			
			Settings config = Settings.getInstance(context);
			config.setDayViewDayNum(dayViewMode);					

			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();

			if (dayFragment != null) {
				transaction.remove(dayFragment);
			}

			dayFragment = DayViewFragment.newInstance(dayViewMode,
					selectedDay, selectedMonth, selectedYear);
			transaction.replace(R.id.contentFrame, dayFragment);

			transaction.commit();
		}		

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// Up closes with RESULT_CANCELED and then still calls super.
		if (id == android.R.id.home) {
			// home app icon in action bar closes

			setResult(RESULT_CANCELED);
			this.closeActivity();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (paused) {
			refreshDayView();
		}
	}

	/**
	 * Builds the title date from the selected fields, passing month − 1, so March (3) goes in as
	 * 2. Any exception leaves the old title.
	 */
	public void updateTitle() {

		try {
			if (dayViewMode == 1) {
				Calendar calendar = CalendarUtils.createCalendar(selectedDay, selectedMonth - 1,
						selectedYear);
				updateTitleFull(calendar);
			} else {
				Calendar calendar = CalendarUtils.createCalendar(selectedDay, selectedMonth - 1,
						selectedYear);
				updateTitleShort(calendar);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Missing extras read as 0, and today is used only when all three are 0. A partial set, such
	 * as day only, keeps zeros for month and year.
	 */
	public final void readIntentDate() {
		if (getIntent() != null) {
			final Intent i = getIntent();
			this.selectedDay = i.getIntExtra("day", 0);
			this.selectedMonth = i.getIntExtra("month", 0);
			this.selectedYear = i.getIntExtra("year", 0);

			if (this.selectedDay == 0 && this.selectedMonth == 0 && this.selectedYear == 0) {
				Calendar calendar = Calendar.getInstance();
				this.selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
				// Calendar.MONTH is 0-based, so adding 1 keeps the 1-based convention of
				// selectedMonth.
				this.selectedMonth = calendar.get(Calendar.MONTH) + 1;
				this.selectedYear = calendar.get(Calendar.YEAR);
			}

		}
	}

	/**
	 * Japanese titles put the weekday in parentheses; the Chinese and default branches both join
	 * date and weekday with a space.
	 */
	public final void updateTitleFull(Calendar calendar) {
		try {
			if (Settings.isJapanese) {
				this.setTitle(CalendarService.fullDateFormat.format(calendar.getTime()) + " ("
						+ CalendarService.weekdayFormat.format(calendar.getTime()) + ")");
			} else if (Settings.isChinese) {
				this.setTitle(CalendarService.fullDateFormat.format(calendar.getTime()) + " "
						+ CalendarService.weekdayFormat.format(calendar.getTime()));
			} else {
				this.setTitle(CalendarService.fullDateFormat.format(calendar.getTime()) + " "
						+ CalendarService.weekdayFormat.format(calendar.getTime()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void refreshTitleFull(GCalendar_DayViewActivity obj, Calendar calendar) {
		obj.updateTitleFull(calendar);

	}

	/**
	 * Chinese users get the year-month format and all others the month-year format.
	 */
	public final void updateTitleShort(Calendar calendar) {
		try {
			if (Settings.isChinese) {
				this.setTitle(CalendarService.yearMonthFormat.format(calendar.getTime()));
			} else {
				this.setTitle(CalendarService.monthYearFormat.format(calendar.getTime()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void refreshTitleShort(GCalendar_DayViewActivity obj, Calendar calendar) {
		obj.updateTitleShort(calendar);
	}

	/**
	 * Resets AppLifecycle, then reloads events and redraws the fragment's current day view;
	 * dayFragment is set in onCreate, before any resume.
	 */
	public final void refreshDayView() {
		AppLifecycle.reset();

		dayFragment.getCurrentDayView().reloadEvents();
		dayFragment.getCurrentDayView().redraw();
	}
}
