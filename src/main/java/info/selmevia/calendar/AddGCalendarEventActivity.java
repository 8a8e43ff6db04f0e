/*
 * Runs the screen that creates or edits one event in the Android calendar provider, using four
 * tabbed pages: basic, reminders, repeat and other. onCreate checks permissions and the running
 * service. It then calls readArguments to set the mode and suggested start values from the intent,
 * loads the last used account, builds the fragments, toolbar, tabs and account spinner, and, in
 * EDIT mode, fills colour and account state from MainActivity.selectedEvent. Saving reads the form
 * through the static AddEventFormState fields and the fragment fields, builds an RRULE string,
 * inserts or updates the Events row, and then writes reminders through CalendarService. The shared
 * flags bAskSave and bForceSaveCancel decide whether the overridden finish closes at once or first
 * asks the user to save.
 */
package info.selmevia.calendar;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.colorpicker.ColorPickerDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;


public class AddGCalendarEventActivity extends AppCompatActivity
{
	/**
	 * ADD leads doSaveGCalEvent to insert a new row and EDIT leads it to update
	 * MainActivity.selectedEvent; readArguments switches to EDIT only when the mode extra is
	 * "edit", and otherwise the ADD default stays.
	 */
	public enum EventMode
	{
		EDIT,
		VIEW,
		ADD;
	}

	private CollapsingToolbarLayout ctoolbarLayout;

	private View actionbarView;
	private AppBarLayout appbar;
	private ActionBar actionBar;
	private BottomNavigationView bottomNavigationView;
	/**
	 * Set by the shortcut extra; after a successful save it makes doSaveLogic call
	 * CalendarService.handleShortcutSave.
	 */
	private boolean bFromShortcut = false;
	/**
	 * Filled from EventLoader.visibleCalendars in Hashtable enumeration order and shared with the
	 * spinner's adapter, so a spinner position is also an index into this list.
	 */
	public ArrayList<CalendarAccount> calDataList;
	public Spinner spinnerCalendarAccountEmail;
	private LinearLayout ownerAccountPreviewLayout;
	private BaseAdapter ownerAccountAdapter;
	private ViewPager viewpager;
	private TabLayout tabLayout;
	private Toolbar toolbar;
	private FloatingActionButton fabSave;

	private MenuItem miSave;
	private MenuItem miRemove;
	private MenuItem miColor;
	private MenuItem miCancel;
	private MenuItem miChangeCalendar;
	/**
	 * Cleared by loadCalendarColor when the calendar offers no colour palette;
	 * prepareActionBarButtons reads it once to show or hide the colour menu item.
	 */
	private boolean bCanChangeColor = true;
	private int[] colorChoiceArray;
	private ImageView ivColorPicker;
	/**
	 * The four page fragments, created in prepareFragments and handed out by EventPagerAdapter at
	 * positions 0 to 3; saving reads their fields directly.
	 */
	public AddEventFormState addEventFragmentBasic;
	public AddEventRepeatFragment addEventFragmentRepeat;
	public ReminderFragment addEventFragmentReminder;
	public TimeZoneFragment addEventFragmentOther;

	public EventMode mode = EventMode.ADD;
	private Context ctx = this;

	/**
	 * The -999 key means no key has been chosen; addGCalEvent and updateGCalEvent write
	 * EVENT_COLOR_KEY only when the key is neither -999 nor 0.
	 */
	private int currentSelectedEventColor = Color.DKGRAY;
	private int currentSelectedEventColorKey = -999;

	/**
	 * Stored as "displayName;ownerAccount", the same key that getLastUsedAccountIndex rebuilds for
	 * each account; an empty string means no saved choice.
	 */
	private String lastUsedAccount = "";
	private int day = 0;
	private int month = 0;
	private int year = 0;

	/**
	 * In EDIT mode it comes from the extras and picks the row that updateGCalEvent updates; in ADD
	 * mode the save overwrites it with the inserted row id, or with -1 when write permission is
	 * missing.
	 */
	private long eventID = -1;

	private String allowReminderType = "";

	/**
	 * Saving skips reminders when this is 0 or less; the spinner's selection handler and
	 * loadEventIfEdit both overwrite the default of 3.
	 */
	private int maxReminderNum = 3;

	private boolean bEditable = true;

	/**
	 * The suggestion fields come only from the add_dayview extras and are passed to
	 * AddEventFormState.newInstance and AddEventRepeatFragment.newInstance.
	 */
	private boolean bSuggestAllDayForNewEvent = false;
	private long suggestStartmillis = -1;
	private String suggestEventname;
	private int selectedIconId = -1;
	/**
	 * The palette loaded for the current calendar; pickColor offers exactly these colours, and a
	 * null value makes loadCalendarColor hide the picker.
	 */
	private int[] serverCalendarColor = null;

	private CalendarColorHelper colorHelper = null;

	/**
	 * Set from the widget extra; after a save or a cancel it triggers a widget refresh.
	 */
	private boolean bWidgetRefresh = false;

	/**
	 * finish asks for confirmation only when Settings.eventRemindSave is on and bForceSaveCancel
	 * is false; save, cancel and both dialog answers set bForceSaveCancel so that the following
	 * finish closes directly.
	 */
	public boolean bAskSave = false;
	public boolean bForceSaveCancel = false;

	/**
	 * Captured in loadEventIfEdit so that finish can detect edited RDATE text.
	 */
	private String oldRRules = "";
	private String oldRDates = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The finish call goes through the overridden finish; with bAskSave still false it reaches
		// super.finish without a dialog, and the toast still shows because finish only schedules
		// the close.
		if (!PermissionHelper.hasPermissions(this, MainActivity.requiredPermissions))
		{
			finish();
			Toast.makeText(this, getString(R.string.require_calendar_permission), Toast.LENGTH_LONG).show();
			return;
		}

		// When the service is not running, it is started with the "startbywidget" extra and this
		// activity closes without building its form.
		if (CalendarService.instance == null)
		{
			Intent i = new Intent();
			i.setClass(ctx, CalendarService.class);
			i.putExtra("startbywidget", true);
			CalendarService.startServiceWith(ctx, i);
			finish();
		}
		else
		{
			CalendarUtils.prepareActivity(ctx, this);

			ActivityHelper.apply(this);

			// Resetting both flags means a freshly created instance never prompts until a later
			// step sets bAskSave.
			this.bAskSave = false;
			this.bForceSaveCancel = false;

			// The order matters: readArguments must set the mode and suggestions before
			// changeAppearance passes them to the fragments, and loadEventIfEdit needs the spinner
			// and calDataList that changeAppearance builds.
			if (AppState.isInitialized())
			{
				readArguments();

				readPreference();

				changeAppearance();

				loadEventIfEdit();
			}
			else
			{
				finish();
			}
		}
	}

	private void readArguments()
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				if (extras.getBoolean("shortcut", false))
				{
					CalendarUtils.prepareShortcutLaunch(this);
					bFromShortcut = true;
				}

				// The EDIT branch returns early, so the add_dayview handling below never runs for
				// an edit.
				if (extras.getString("mode").equals("edit"))
				{
					CalendarUtils.prepareEditMode(this, this);
					mode = EventMode.EDIT;
					eventID = extras.getLong("eventID");
					day = extras.getInt("day");
					month = extras.getInt("month");
					year = extras.getInt("year");
					return;
				}

				if (extras.getString("mode").equals("add_dayview"))
				{
					// A new event started from the day view counts as unsaved from the start, so
					// leaving the screen can prompt.
					bAskSave = true;
					bSuggestAllDayForNewEvent = extras.getBoolean("allday");
					suggestStartmillis = extras.getLong("startmillis");
					suggestEventname = extras.getString("eventname");
					selectedIconId = extras.getInt("iconNum");
					boolean bForceTime = extras.getBoolean("forcetime");
					bWidgetRefresh = extras.getBoolean("widget");

					// With forcetime set, the given start millis are used unchanged.
					if (!bForceTime)
					{
						// same day as today: keep the current hour, otherwise start at 9:00
						Calendar now = Calendar.getInstance();
						int nowYear = now.get(Calendar.YEAR);
						int nowMonth = now.get(Calendar.MONTH) + 1;
						int nowDay = now.get(Calendar.DAY_OF_MONTH);

						Calendar suggested = Calendar.getInstance();
						suggested.setTimeInMillis(suggestStartmillis);
						int suggestedYear = suggested.get(Calendar.YEAR);
						int suggestedMonth = suggested.get(Calendar.MONTH) + 1;

						if (nowDay == suggested.get(Calendar.DAY_OF_MONTH) && nowMonth == suggestedMonth && nowYear == suggestedYear)
						{
							// Only the hour is replaced; minutes and seconds stay from the
							// suggestion. Example: at 14:37 today, a suggestion of today 00:00
							// becomes today 14:00.
							suggested.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
							suggestStartmillis = suggested.getTimeInMillis();
							return;
						}

						// Any other day, earlier or later, gets hour 9 with its other fields kept,
						// for example 00:00 becomes 09:00.
						suggested.set(Calendar.HOUR_OF_DAY, 9);
						suggestStartmillis = suggested.getTimeInMillis();
					}
				}
			}
		}
	}

	private void changeAppearance()
	{
		// setContentView has to come first because every prepare step looks up views in this
		// layout; prepareFragments must also run before prepareTablayout, whose adapter returns
		// those fragment fields.
		setContentView(R.layout.activity_add_event_new);

		prepareFragments();

		prepareToolbar();

		prepareTablayout();

		prepareOwnerAccountList();

		prepareActionBarButtons();

		prepareFabButton();

		prepareColorPicker();
	}

	private void prepareColorPicker()
	{
		ivColorPicker = (ImageView) findViewById(R.id.ivColorPicker);
		ivColorPicker.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				pickColor();
			}
		});

		CalendarUtils.refreshColorIndex();
	}

	private void prepareFabButton()
	{
		// The floating button and the toolbar's save item both end in doSaveLogic; the save
		// dialog's Yes answer clicks this button to reach the same path.
		fabSave = (FloatingActionButton) findViewById(R.id.fabSave);
		fabSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doSaveLogic();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		ActivityHelper.apply(this);
	}

	/**
	 * Get current calendar account type
	 *
	 * @return calendar account type
	 */
	public String getSelectedCalendarAccountType()
	{
		// Returns "" when the list is missing, the entry is null, or any exception occurs, for
		// example get(-1) on an empty list when the spinner has no selection.
		try
		{
			if (calDataList != null)
			{
				CalendarAccount ca = calDataList.get(spinnerCalendarAccountEmail.getSelectedItemPosition());
				if (ca != null)
				{
					return ca.accountType;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Get current selected calendar owner account
	 *
	 * @return calendar owner account
	 */
	public String getSelectedCalendarOwnerAccount()
	{
		// Uses the same lookup and fallbacks as getSelectedCalendarAccountType but returns the
		// owner account.
		try
		{
			if (calDataList != null)
			{
				CalendarAccount ca = calDataList.get(spinnerCalendarAccountEmail.getSelectedItemPosition());
				if (ca != null)
				{
					return ca.ownerAccount;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Renders the account spinner: getView draws the collapsed row and getDropDownView draws the
	 * popup rows. The list it holds is the same object as calDataList, so positions match.
	 */
	public class OwnerAccountAdapter extends BaseAdapter
	{
		public Context context;
		public List<CalendarAccount> accounts;

		public OwnerAccountAdapter(Context context, List<CalendarAccount> accounts)
		{
			this.context = context;
			this.accounts = accounts;
		}

		/**
		 * A non-empty result, only for account type "LOCAL", is what makes the row show its
		 * warning label; the outer activity's ctx is used, not the adapter's context field.
		 */
		public final String getLocalAccountLabel(CalendarAccount ca)
		{
			String sLocalAccountLabel = "";
			if (ca == null || ctx == null)
			{
				return sLocalAccountLabel;
			}

			try
			{
				// local calendar workaround - begin
				if (ca.accountType != null && ca.accountType.equals("LOCAL"))
				{
					sLocalAccountLabel = ctx.getString(R.string.local_account);
				}
				// local calendar workaround - end
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return sLocalAccountLabel;
		}

		@Override
		public int getCount()
		{
			// A null list gives zero rows instead of failing.
			if (accounts == null)
			{
				return 0;
			}
			else
			{
				return accounts.size();
			}
		}

		@Override
		public Object getItem(int position)
		{
			return accounts.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row id is just the position; it is not the calendar id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;

			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.add_calendar_owner_account_name, parent, false);
			}

			TextView tvOwnerAccount = (TextView) row.findViewById(R.id.tvOwnerAccount);
			TextView tvDisplayname = (TextView) row.findViewById(R.id.tvDisplayname);
			TextView tvWarning = (TextView) row.findViewById(R.id.tvWarning);
			TextView tvColor1 = (TextView) row.findViewById(R.id.tvColor1);
			TextView tvColor2 = (TextView) row.findViewById(R.id.tvColor2);
			TextView tvColor3 = (TextView) row.findViewById(R.id.tvColor3);

			CalendarAccount ca = accounts.get(position);

			// local calendar workaround - begin
			String sOwnerAccountMod = getLocalAccountLabel(ca);
			// An empty label hides the warning line and tvColor3.
			if (sOwnerAccountMod.equals(""))
			{
				tvWarning.setVisibility(View.GONE);
				tvColor3.setVisibility(View.GONE);
				tvWarning.setText(sOwnerAccountMod);
			}
			else
			{
				tvWarning.setVisibility(View.VISIBLE);
				tvColor3.setVisibility(View.VISIBLE);
				tvWarning.setText(sOwnerAccountMod);
			}
			// local calendar workaround - end

			tvDisplayname.setText(ca.displayName);
			tvOwnerAccount.setText(ca.ownerAccount);

			// The binder runs after the plain text is set, so the duplicate-name check below
			// compares the text as the binder left it.
			CalendarItemBinder.bindAccountLabels(context, tvOwnerAccount, tvDisplayname, ca);

			// the collapsed spinner shows no color markers
			tvColor1.setVisibility(View.GONE);
			// This overrides the tvColor3 visibility chosen above, so in the collapsed view
			// tvColor3 ends up hidden whether or not there is a warning.
			tvColor2.setVisibility(View.GONE);
			tvColor3.setVisibility(View.GONE);

			// Hides the owner line when it repeats the display name.
			if (tvDisplayname.getText().equals(tvOwnerAccount.getText()))
			{
				tvOwnerAccount.setVisibility(View.GONE);
			}

			return row;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;

			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.add_calendar_owner_account_name, parent, false);
			}

			TextView tvOwnerAccount = (TextView) row.findViewById(R.id.tvOwnerAccount);
			TextView tvDisplayname = (TextView) row.findViewById(R.id.tvDisplayname);
			TextView tvWarning = (TextView) row.findViewById(R.id.tvWarning);
			TextView tvColor1 = (TextView) row.findViewById(R.id.tvColor1);
			TextView tvColor2 = (TextView) row.findViewById(R.id.tvColor2);
			TextView tvColor3 = (TextView) row.findViewById(R.id.tvColor3);

			CalendarAccount ca = accounts.get(position);

			tvOwnerAccount.setText(ca.ownerAccount);
			tvDisplayname.setText(ca.displayName);

			// Assign text visibility
			CalendarItemBinder.bindAccountLabels(context, tvOwnerAccount, tvDisplayname, ca);

			// local calendar workaround - begin
			String sOwnerAccountMod = getLocalAccountLabel(ca);
			if (sOwnerAccountMod.equals(""))
			{
				tvWarning.setVisibility(View.GONE);
				tvColor3.setVisibility(View.GONE);
				tvWarning.setText(sOwnerAccountMod);
			}
			else
			{
				tvWarning.setVisibility(View.VISIBLE);
				tvColor3.setVisibility(View.VISIBLE);
				tvWarning.setText(sOwnerAccountMod);
			}
			// local calendar workaround - end

			tvOwnerAccount.setTextColor(Color.BLACK);
			tvDisplayname.setTextColor(Color.BLACK);
			tvWarning.setTextColor(Color.BLACK);

			// tvColor1 acts as the calendar's colour swatch in the popup list.
			CalendarUtils.applyAccountColor(ctx, tvColor1, ca);

			// Unlike getView, both branches set visibility, so a recycled popup row shows the
			// owner line again when the names differ.
			if (tvDisplayname.getText().equals(tvOwnerAccount.getText()))
			{
				tvOwnerAccount.setVisibility(View.GONE);
			}
			else
			{
				tvOwnerAccount.setVisibility(View.VISIBLE);
			}

			return row;
		}
	}

	private void applyColors(int iColor)
	{
		// Callers pass the raw calendar or event colour; ColorUtil inverts it before the preview
		// background, the toolbar scrim and the status bar are painted.
		iColor = ColorUtil.getInvertedColor(iColor);

		// Apply colors
		if (ownerAccountPreviewLayout != null) ownerAccountPreviewLayout.setBackgroundColor(iColor);
		if (ctoolbarLayout != null) ctoolbarLayout.setContentScrimColor(iColor);
		CalendarUtils.applyStatusBarColor(AddGCalendarEventActivity.this, iColor);
	}

	private boolean validateOK()
	{
		// Returns true in every case, so doSaveLogic always takes its saving branch.
		return true;
	}

	/**
	 * Remove a reminder row by its ID
	 *
	 * @param eventID The ID of the reminder row
	 * @return Rows affected
	 */
	public int deleteReminder(long eventID)
	{
		// The id is appended to the Reminders URI, so it must be a reminder row id; the result is
		// the provider's deleted-row count, which is 0 when nothing matches.
		Uri uri = ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, eventID);
		return ctx.getContentResolver().delete(uri, null, null);
	}

	/**
	 * Add a reminder to an event
	 *
	 * @param eventID The ID for the Event
	 * @param minutes The number of minutes before to set a reminder
	 * @param method  0 = alert, 1 = e-mail, anything else = alert
	 */
	public void addReminderForEvent(long eventID, int minutes, int method)
	{
		// Without WRITE_CALENDAR the method returns without writing anything and without reporting
		// it.
		if (PermissionChecker.checkSelfPermission(AddGCalendarEventActivity.this, Manifest.permission.WRITE_CALENDAR) ==
				PermissionChecker.PERMISSION_GRANTED)
		{
			final ContentResolver cr = ctx.getContentResolver();
			final ContentValues values = new ContentValues();

			values.put(CalendarContract.Reminders.MINUTES, minutes);
			values.put(CalendarContract.Reminders.EVENT_ID, eventID);
			// Method 0 and any value other than 1 both map to METHOD_ALERT.
			if (method == 0)
			{
				values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
			}
			else if (method == 1)
			{
				values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_EMAIL);
			}
			else
			{
				values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
			}

			cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
		}
	}

	/**
	 * Add a G Calendar event
	 *
	 * @param accountEmail            calendar ID
	 * @param titleStr                String
	 * @param descriptionStr          String
	 * @param locationStr             String
	 * @param rruleStr                String
	 * @param rdatesStr               String
	 * @param isAllDayEvent           boolean
	 * @param colorarg                int
	 * @param valuesOutput            Output variable
	 * @return EventID (long)
	 */
	private long addGCalEvent(
			long accountEmail, String titleStr, String descriptionStr, String locationStr, String rruleStr, String rdatesStr,
			boolean isAllDayEvent, int colorarg, ContentValues valuesOutput)
	{
		// A null output map returns 0 and inserts nothing; rruleStr must not be null, since equals
		// is called on it.
		if (valuesOutput == null)
		{
			return 0;
		}

		String rdates = rdatesStr;

		String rrules = rruleStr;

		boolean bUseRRule = false;
		if (rrules.equals("") == false)
		{
			bUseRRule = true;
		}

		long eventStartmillis = 0;
		long eventEndmillis = 0;

		// For all-day events, new Calendar objects set to local midnight of the chosen days
		// replace the shared static startCal and endCal, so later readers of AddEventFormState see
		// the midnight values.
		if (isAllDayEvent)
		{
			int eventDay = 0;
			int eventMonth = 0;
			int eventYear = 0;

			eventDay = AddEventFormState.startCal.get(Calendar.DAY_OF_MONTH);

			eventMonth = AddEventFormState.startCal.get(Calendar.MONTH);
			eventYear = AddEventFormState.startCal.get(Calendar.YEAR);

			AddEventFormState.startCal = Calendar.getInstance();
			AddEventFormState.startCal.set(Calendar.DAY_OF_MONTH, eventDay);
			AddEventFormState.startCal.set(Calendar.MONTH, eventMonth);
			AddEventFormState.startCal.set(Calendar.YEAR, eventYear);
			AddEventFormState.startCal.set(Calendar.HOUR_OF_DAY, 0);
			AddEventFormState.startCal.set(Calendar.MINUTE, 0);
			AddEventFormState.startCal.set(Calendar.SECOND, 0);
			AddEventFormState.startCal.set(Calendar.MILLISECOND, 0);

			eventDay = AddEventFormState.endCal.get(Calendar.DAY_OF_MONTH);
			eventMonth = AddEventFormState.endCal.get(Calendar.MONTH);
			eventYear = AddEventFormState.endCal.get(Calendar.YEAR);

			AddEventFormState.endCal = Calendar.getInstance();
			AddEventFormState.endCal.set(Calendar.DAY_OF_MONTH, eventDay);
			AddEventFormState.endCal.set(Calendar.MONTH, eventMonth);
			AddEventFormState.endCal.set(Calendar.YEAR, eventYear);
			AddEventFormState.endCal.set(Calendar.HOUR_OF_DAY, 0);
			AddEventFormState.endCal.set(Calendar.MINUTE, 0);
			AddEventFormState.endCal.set(Calendar.SECOND, 0);
			AddEventFormState.endCal.set(Calendar.MILLISECOND, 0);

			eventStartmillis = AddEventFormState.startCal.getTimeInMillis();
			// The end is then recomputed from the start in whole days. Example: if daysBetween
			// gives 2 for day 15 to day 17, end = start + 3 × 86,400,000 ms, midnight of day 18.
			eventEndmillis = AddEventFormState.endCal.getTimeInMillis();

			// endmillis are set to 00H00 of the NEXT DAY
			// when ending on June 15H30, end time is June 16H00
			// + 1 day is 86400000L
			eventEndmillis = eventStartmillis + (CalendarUtils.daysBetween(AddEventFormState.endCal.getTime(), AddEventFormState.startCal.getTime()) + 1) * 86400000L;

			// Time must be set to the beginning of the day by fixing seconds
			String tzId = TimeZone.getDefault().getID();
			// Keeps the local calendar date but reinterprets it as UTC midnight. Example: in
			// UTC+2, local midnight of day D is 22:00 UTC the day before; Time.set in the local
			// zone yields day D fields, and switching to UTC and normalising gives day D 00:00
			// UTC.
			Time timeStart = new Time(tzId);
			Time timeEnd = new Time(tzId);

			timeStart.set(eventStartmillis);
			timeEnd.set(eventEndmillis);

			timeStart.hour = timeStart.minute = timeStart.second = 0;
			timeEnd.hour = timeEnd.minute = timeEnd.second = 0;

			timeStart.timezone = Time.TIMEZONE_UTC;
			eventStartmillis = timeStart.normalize(true);
			timeEnd.timezone = Time.TIMEZONE_UTC;
			eventEndmillis = timeEnd.normalize(true);

			// all-day events last at least one day
			if (eventEndmillis < eventStartmillis + AlarmManager.INTERVAL_DAY)
			{
				// This floor applies when the computed end falls short of 24 hours after the
				// start, so the stored span is at least one day.
				eventEndmillis = eventStartmillis + AlarmManager.INTERVAL_DAY;
			}
		}
		else
		{
			// get start and end in milliseconds
			eventStartmillis = AddEventFormState.startCal.getTimeInMillis();
			eventEndmillis = AddEventFormState.endCal.getTimeInMillis();
		}

		ContentResolver cr = ctx.getContentResolver();

		if (bUseRRule)
		{
			// DURATION with RRULE
			// end time is not required by RRULE event
			long timeDiff = -1;
			int timeDiffMins = 0;
			String duration = "";

			// Uses startCal and endCal, which for all-day events were just reset to local
			// midnight. Example: 10:00 to 11:30 gives 5,400,000 ms, 90 minutes, "P90M"; all-day
			// gives "P1D"; a zero or negative difference gives "P3600S".
			timeDiff = AddEventFormState.endCal.getTimeInMillis() - AddEventFormState.startCal.getTimeInMillis();
			if (timeDiff < 0) timeDiff = 0;
			timeDiffMins = (int) (timeDiff / (60*1000));
			duration = "P" + timeDiffMins + "M";
			if (isAllDayEvent)
			{
				duration = "P1D";
			}
			else if (timeDiffMins == 0)
			{
				duration = "P3600S";
			}
			valuesOutput.put(Events.DURATION, duration);
			valuesOutput.put(Events.DTSTART, eventStartmillis);
			valuesOutput.put(Events.DTEND, "NULL");

			if (CalendarService.debugRecurring)
			{
				// Only when CalendarService.debugRecurring is set, a dialog shows the rule,
				// duration and start that are about to be written.
				showRruledialogMessageDialog("" + rrules + "\n\nDURATION:" + duration + "\n\nDTSTART:" + eventStartmillis);
			}
		}
		else
		{
			if (isAllDayEvent)
			{
				// A non-repeating all-day event stores explicit start and end in UTC and clears
				// DURATION; the timezone put here is repeated further down with the same value.
				valuesOutput.put(Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getID());
				valuesOutput.put(Events.DTSTART, eventStartmillis);
				valuesOutput.put(Events.DTEND, eventEndmillis);
				valuesOutput.put(Events.DURATION, (String) null);
			}
			else
			{
				valuesOutput.put(Events.DTSTART, eventStartmillis);
				valuesOutput.put(Events.DTEND, eventEndmillis);
			}
		}

		valuesOutput.put(Events.TITLE, titleStr);
		valuesOutput.put(Events.DESCRIPTION, descriptionStr);
		valuesOutput.put(Events.CALENDAR_ID, accountEmail);

		// A null RDATE text leaves the column out of the map entirely.
		if (rdates != null) valuesOutput.put(Events.RDATE, rdates);

		if (isAllDayEvent)
		{
			valuesOutput.put(Events.ALL_DAY, 1);
		}
		else
		{
			valuesOutput.put(Events.ALL_DAY, 0);
		}

		valuesOutput.put(Events.EVENT_LOCATION, locationStr);
		if (currentSelectedEventColorKey != -999 && currentSelectedEventColorKey != 0)
		{
			// The key only, not the raw colour, is written; colorarg is not read in this method.
			CalendarUtils.refreshColorIndex();
			valuesOutput.put(Events.EVENT_COLOR_KEY, currentSelectedEventColorKey);
		}

		// An empty RRULE is written for non-repeating events.
		if (!bUseRRule)
		{
			// Make it a non repeating event
			valuesOutput.put(Events.RRULE, "");
		}
		else
		{
			valuesOutput.put(Events.RRULE, rrules);
		}

		// 0 = default , 1 = private, other = public

		if (addEventFragmentOther.privacyPosition == 0)
		{
			valuesOutput.put(Events.ACCESS_LEVEL, Events.ACCESS_DEFAULT);
		}
		else if (addEventFragmentOther.privacyPosition == 1)
		{
			valuesOutput.put(Events.ACCESS_LEVEL, Events.ACCESS_PRIVATE);

		}
		else
		{
			valuesOutput.put(Events.ACCESS_LEVEL, Events.ACCESS_PUBLIC);
		}

		// 0 = show as busy , 1 = show as available

		if (addEventFragmentOther.showStatusPosition == 0)
		{
			valuesOutput.put(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
		}
		else if (addEventFragmentOther.showStatusPosition == 1)
		{
			valuesOutput.put(Events.AVAILABILITY, Events.AVAILABILITY_FREE);
		}

		// add timezone
		if (!isAllDayEvent)
		{
			// Timed events use the zone chosen on the Other page; all-day events use UTC to match
			// the UTC-midnight millis computed above.
			valuesOutput.put(Events.EVENT_TIMEZONE, addEventFragmentOther.timeZone.getID());
		}
		else
		{
			valuesOutput.put(Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getID());
		}

		if (PermissionChecker.checkSelfPermission(AddGCalendarEventActivity.this, Manifest.permission.WRITE_CALENDAR) ==
				PermissionChecker.PERMISSION_GRANTED)
		{
			// The insert returns a URI whose last segment is the new row id, and that id becomes
			// eventID for the reminder step; without permission the method returns -1 and nothing
			// is inserted.
			Uri insertedEvent = cr.insert(CalendarContract.Events.CONTENT_URI, valuesOutput);

			return Long.parseLong(insertedEvent.getLastPathSegment());
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Update a Google Calendar event
	 *
	 * @param accountEmail   calendar ID
	 * @param titleStr       String
	 * @param descriptionStr String
	 * @param locationStr    String
	 * @param rruleStr       String
	 * @param rdatesStr      String
	 * @param isAllDayEvent  boolean
	 * @param colorarg       int
	 * @param duration       the event's stored duration
	 * @param valuesOutput   ContentValues Output variable
	 * @return an integer value for the number of rows impacted by update
	 */
	private int updateGCalEvent(
			long accountEmail, String titleStr, String descriptionStr, String locationStr,
			String rruleStr, String rdatesStr,
			boolean isAllDayEvent, int colorarg, String duration,
			ContentValues valuesOutput)
	{
		// A null output map returns 0 and updates nothing. The accountEmail argument becomes
		// CALENDAR_ID, while the row to change is picked by the eventID field.
		if (valuesOutput == null)
		{
			return 0;
		}

		boolean bUseRRule = false;
		if (rruleStr.equals("") == false)
		{
			bUseRRule = true;
		}

		String rrules = rruleStr;

		String rdates = rdatesStr;

		long eventStartmillis = 0;
		long eventEndmillis = 0;

		if (isAllDayEvent)
		{
			// Uses the same all-day normalisation as addGCalEvent: local midnight, a whole-day
			// end, conversion to UTC midnight, and at least one day of length.
			int eventDay = AddEventFormState.startCal.get(Calendar.DAY_OF_MONTH);
			int eventMonth = AddEventFormState.startCal.get(Calendar.MONTH);
			int eventYear = AddEventFormState.startCal.get(Calendar.YEAR);
			AddEventFormState.startCal = Calendar.getInstance();
			AddEventFormState.startCal.set(Calendar.DAY_OF_MONTH, eventDay);
			AddEventFormState.startCal.set(Calendar.MONTH, eventMonth);
			AddEventFormState.startCal.set(Calendar.YEAR, eventYear);
			AddEventFormState.startCal.set(Calendar.HOUR_OF_DAY, 0);
			AddEventFormState.startCal.set(Calendar.MINUTE, 0);
			AddEventFormState.startCal.set(Calendar.SECOND, 0);
			AddEventFormState.startCal.set(Calendar.MILLISECOND, 0);

			eventDay = AddEventFormState.endCal.get(Calendar.DAY_OF_MONTH);
			eventMonth = AddEventFormState.endCal.get(Calendar.MONTH);
			eventYear = AddEventFormState.endCal.get(Calendar.YEAR);
			AddEventFormState.endCal = Calendar.getInstance();
			AddEventFormState.endCal.set(Calendar.DAY_OF_MONTH, eventDay);
			AddEventFormState.endCal.set(Calendar.MONTH, eventMonth);
			AddEventFormState.endCal.set(Calendar.YEAR, eventYear);
			AddEventFormState.endCal.set(Calendar.HOUR_OF_DAY, 0);
			AddEventFormState.endCal.set(Calendar.MINUTE, 0);
			AddEventFormState.endCal.set(Calendar.SECOND, 0);
			AddEventFormState.endCal.set(Calendar.MILLISECOND, 0);

			eventStartmillis = AddEventFormState.startCal.getTimeInMillis();
			eventEndmillis = AddEventFormState.endCal.getTimeInMillis();

			eventEndmillis = eventStartmillis + (CalendarUtils.daysBetween(AddEventFormState.endCal.getTime(), AddEventFormState.startCal.getTime()) + 1) * 86400000L;

			// Time must be set to the beginning of the day

			String tzId = TimeZone.getDefault().getID();
			Time timeStart = new Time(tzId);
			Time timeEnd = new Time(tzId);

			timeStart.set(eventStartmillis);
			timeEnd.set(eventEndmillis);

			timeStart.hour = timeStart.minute = timeStart.second = 0;
			timeEnd.hour = timeEnd.minute = timeEnd.second = 0;

			timeStart.timezone = Time.TIMEZONE_UTC;
			eventStartmillis = timeStart.normalize(true);
			timeEnd.timezone = Time.TIMEZONE_UTC;
			eventEndmillis = timeEnd.normalize(true);

			// all-day events last at least one day
			if (eventEndmillis < eventStartmillis + AlarmManager.INTERVAL_DAY)
			{
				eventEndmillis = eventStartmillis + AlarmManager.INTERVAL_DAY;
			}
		}
		else
		{
			eventStartmillis = AddEventFormState.startCal.getTimeInMillis();
			eventEndmillis = AddEventFormState.endCal.getTimeInMillis();
		}

		valuesOutput.put(Events.DTSTART, eventStartmillis);

		if (rdates != null) valuesOutput.put(Events.RDATE, rdates);

		// DURATION versus DTEND is decided by whether the stored event had a duration, not by the
		// new rule. Example: 10:00 to 10:45 gives "P45M"; exactly 86,400,000 ms, or all-day with a
		// rule, gives "P1D"; zero minutes with a rule gives "P3600S".
		if (duration != null && !duration.equals(""))
		{
			long timeDiff = eventEndmillis - eventStartmillis;
			int timeDiffMins = (int) (timeDiff / 60000L);
			String diff = "P" + timeDiffMins + "M";
			if (timeDiff == 24*60*60*1000 || (isAllDayEvent && bUseRRule))
			{
				diff = "P1D";
			}
			else if (bUseRRule && timeDiffMins == 0)
			{
				diff = "P3600S";
			}

			valuesOutput.put(Events.DURATION, diff);

			valuesOutput.put(Events.DTEND, "NULL");
			if (CalendarService.debugRecurring)
			{
				showRruledialogMessageDialog("" + rrules + "\n\nDURATION:" + diff + "\n\nDTSTART:" + eventStartmillis);
			}
		}
		else
		{
			// An event stored without a duration keeps an explicit end time.
			valuesOutput.put(Events.DTEND, eventEndmillis);
		}

		valuesOutput.put(Events.TITLE, titleStr);
		valuesOutput.put(Events.DESCRIPTION, descriptionStr);
		valuesOutput.put(Events.CALENDAR_ID, accountEmail);

		if (isAllDayEvent)
		{
			valuesOutput.put(Events.ALL_DAY, 1);
		}
		else
		{
			valuesOutput.put(Events.ALL_DAY, 0);
		}

		valuesOutput.put(Events.EVENT_LOCATION, locationStr);
		if (currentSelectedEventColorKey != -999 && currentSelectedEventColorKey != 0)
		{
			CalendarUtils.refreshColorIndex();
			valuesOutput.put(Events.EVENT_COLOR_KEY, currentSelectedEventColorKey);
		}

		if (!bUseRRule)
		{
			// Make it a non repeating event
			valuesOutput.put(Events.RRULE, "");
		}
		else
		{
			valuesOutput.put(Events.RRULE, rrules);
		}

		// 0 = default , 1 = private, other = public

		if (addEventFragmentOther.privacyPosition == 0)
		{
			valuesOutput.put(Events.ACCESS_LEVEL, Events.ACCESS_DEFAULT);
		}
		else if (addEventFragmentOther.privacyPosition == 1)
		{
			valuesOutput.put(Events.ACCESS_LEVEL, Events.ACCESS_PRIVATE);

		}
		else
		{
			valuesOutput.put(Events.ACCESS_LEVEL, Events.ACCESS_PUBLIC);
		}

		// 0 = show as busy , 1 = show as available

		if (addEventFragmentOther.showStatusPosition == 0)
		{
			valuesOutput.put(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
		}
		else if (addEventFragmentOther.showStatusPosition == 1)
		{
			valuesOutput.put(Events.AVAILABILITY, Events.AVAILABILITY_FREE);
		}

		// add timezone
		if (!isAllDayEvent)
		{
			valuesOutput.put(Events.EVENT_TIMEZONE, addEventFragmentOther.timeZone.getID());
		}
		else
		{
			valuesOutput.put(Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getID());
		}

		// The row is chosen by the eventID field that readArguments took from the edit extras.
		Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);
		ContentResolver cr = ctx.getContentResolver();

		// The provider's count of updated rows is logged under the tag "diary" and returned;
		// doSaveGCalEvent ignores it.
		int rows = cr.update(eventUri, valuesOutput, null, null);
		Log.i("diary", "Rows updated: " + rows);

		return rows;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home goes through the overridden finish, so it can show the save prompt instead of
		// closing.
		if(item.getItemId() == android.R.id.home){
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Go back when saved
	 */
	private void doSaveLogic()
	{
		if (validateOK())
		{
			// The flags are set before saving so that the finish at the end closes without asking
			// again.
			bAskSave = false;
			bForceSaveCancel = true;

			Toast.makeText(ctx, ctx.getString(R.string.saving_event), Toast.LENGTH_SHORT).show();

			// Do save
			try
			{
				// An exception here skips setResult and the shortcut step. It is shown, and the
				// screen stays open with the form unsaved.
				doSaveGCalEvent();

				// Wrapping up
				setResult(RESULT_OK);

				if (bFromShortcut)
				{
					CalendarService.handleShortcutSave(this);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// On failure both flags are restored, so a later back press prompts about the
				// unsaved form again.
				bAskSave = true;
				bForceSaveCancel = false;
				Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
				return;
			}


			// Listeners and widgets are told only when the screen was opened with the widget
			// extra.
			if (bWidgetRefresh) MainActivity.notifyEventChanged(RESULT_OK, ctx);
			if (bWidgetRefresh) CalendarService.refreshWidgets(ctx);

			finish();
		}
		else
		{
			setResult(RESULT_CANCELED);
		}
	}

	private void doSaveGCalEvent()
	{
		// With no visible calendars nothing is saved, yet the method returns normally, so
		// doSaveLogic still sets RESULT_OK and closes.
		if (calDataList.size() > 0)
		{
			if (mode == EventMode.ADD)
			{
				// These checkboxes and text fields are static members of AddEventFormState, shared
				// across instances of that fragment.
				boolean bAllDay = AddEventFormState.allDayCheck.isChecked();
				boolean bImportant = AddEventFormState.importantCheck.isChecked();
				boolean bCompleted = AddEventFormState.completedCheck.isChecked();

				String sTitle = AddEventFormState.titleEdit.getText().toString();
				String sLocation = addEventFragmentBasic.locationEdit.getText().toString();
				String sDescription = AddEventFormState.descriptionEdit.getText().toString();

				// the chosen icon is stored as a tag in the description
				if (addEventFragmentBasic.selectedIconIndex > 0)
				{
					sDescription = sDescription + "\n[i" + addEventFragmentBasic.selectedIconIndex + "]";
				}
				// The trim runs after the icon tag is added. Example: an empty description with
				// icon 3 becomes "\n[i3]" and then "[i3]".
				sDescription = sDescription.trim();

				sTitle = sTitle.trim();
				// The flags are encoded as title suffixes. Example: "Call" marked important and
				// completed is saved as "Call [!/C]".
				if (bImportant && bCompleted)
				{
					sTitle = sTitle + " [!/C]";
				}
				else if (bImportant)
				{
					sTitle = sTitle + " [!]";
				}
				else if (bCompleted)
				{
					sTitle = sTitle + " [C]";
				}

				CalendarAccount ca = calDataList.get(spinnerCalendarAccountEmail.getSelectedItemPosition());
				String rrules = getRRules();
				String rdates = getRDates();

				ContentValues values = new ContentValues();
				eventID = addGCalEvent(ca.id, sTitle, sDescription, sLocation, rrules, rdates, bAllDay, currentSelectedEventColor, values);

				// The CalendarEvent only carries values to saveReminders: maxReminderNum in its
				// transparency field and the new row id in rowId.
				if (maxReminderNum > 0)
				{
					CalendarEvent ce = new CalendarEvent();
					ce.transparency = maxReminderNum;
					ce.rowId = eventID;
					CalendarService.saveReminders(this, ce, addEventFragmentReminder.savedReminders, addEventFragmentReminder.reminderRows, values);
				}

				// The new event's calendar is added to the stored watch list, so its events are
				// not filtered out.
				makeSureTargetCalendarSelected(ca);
			}
			else if (mode == EventMode.EDIT)
			{
				CalendarEvent ce = MainActivity.selectedEvent;

				// Edits are saved only for calendars EventLoader knows; otherwise the method does
				// nothing and doSaveLogic still closes.
				if (EventLoader.isKnownCalendar(ce.eventId))
				{
					String sTitle = AddEventFormState.titleEdit.getText().toString();
					String sLocation = addEventFragmentBasic.locationEdit.getText().toString();
					String sDescription = AddEventFormState.descriptionEdit.getText().toString();

					// When the fragment asks to keep it, the description comes from the event with
					// its tag stripped, and the current icon tag is added below.
					if (addEventFragmentBasic.keepOriginalDescription())
					{
						sDescription = ce.stripIndexTag();
					}

					boolean bAllDay = AddEventFormState.allDayCheck.isChecked();
					boolean bImportant = AddEventFormState.importantCheck.isChecked();
					boolean bCompleted = AddEventFormState.completedCheck.isChecked();

					// Unlike ADD mode, the title is not trimmed before the suffix is appended.
					if (bImportant && bCompleted)
					{
						sTitle = sTitle + " [!/C]";
					}
					else if (bImportant)
					{
						sTitle = sTitle + " [!]";
					}
					else if (bCompleted)
					{
						sTitle = sTitle + " [C]";
					}

					if (addEventFragmentBasic.selectedIconIndex > 0)
					{
						sDescription = sDescription + "\n[i" + addEventFragmentBasic.selectedIconIndex + "]";
					}
					sDescription = sDescription.trim();

					String rrules = getRRules();
					String rdates = getRDates();

					ContentValues values = new ContentValues();
					// The event's own eventId is passed as the calendar id argument, and its
					// stored duration picks DURATION or DTEND inside updateGCalEvent.
					updateGCalEvent(ce.eventId, sTitle, sDescription, sLocation, rrules, rdates, bAllDay, currentSelectedEventColor, ce.duration, values);

					if (maxReminderNum > 0)
					{
						CalendarUtils.prepareReminderUpdate();

						// Reminders are rewritten only when the reminder page reports changes.
						if (addEventFragmentReminder.hasChanges)
						{
							CalendarService.saveReminders(this, ce, addEventFragmentReminder.savedReminders, addEventFragmentReminder.reminderRows, values);
						}
					}
				}
			}
		}
	}

	private void makeSureTargetCalendarSelected(CalendarAccount ca)
	{
		try
		{
			Hashtable<String, Boolean> selectedCalendars = EventLoader.loadHiddenCalendarIds(ctx);

			// Only a missing id is added, with value TRUE, and only then is the list saved; errors
			// are printed and ignored.
			if (ca != null && !selectedCalendars.containsKey(String.valueOf(ca.id)))
			{
				selectedCalendars.put(String.valueOf(ca.id), Boolean.TRUE);
				Settings.saveWatchList(selectedCalendars);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Go back when cancelled
	 */
	private void doCancelLogic()
	{
		// Setting bForceSaveCancel makes the finish below close without the save prompt.
		setResult(RESULT_CANCELED);

		bAskSave = false;
		bForceSaveCancel = true;

		// Wrapping up
		if (bWidgetRefresh) CalendarService.refreshWidgets(ctx);

		finish();
	}

	private int getEventAccountIndex(long accountID)
	{
		int nRet = 0;
		try
		{
			if (calDataList != null && calDataList.size() > 0)
			{
				// A linear search by calendar id; when nothing matches, index 0 is returned, so
				// the first account gets selected.
				for (int i = 0; i != calDataList.size(); i++)
				{
					CalendarAccount ca = calDataList.get(i);

					if (ca.id == accountID)
					{
						nRet = i;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return nRet;
	}

	private int getLastUsedAccountIndex()
	{
		int nRet = 0;
		try
		{
			if (calDataList != null && calDataList.size() > 0)
			{
				for (int i = 0; i != calDataList.size(); i++)
				{
					CalendarAccount ca = calDataList.get(i);
					// Rebuilds the same "displayName;ownerAccount" key that the selection handler
					// stores; when nothing matches, index 0 is returned.
					String key = ca.displayName + ";" + ca.ownerAccount;

					if (key.equals(this.lastUsedAccount))
					{
						nRet = i;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return nRet;
	}

	private void loadCalendarColor(String sCalendarName, String sCalendarAcctType)
	{
		// The helper is created once and reused; pickColor also checks it, so the picker does
		// nothing before a palette load.
		if (colorHelper == null)
		{
			colorHelper = new CalendarColorHelper();
		}

		serverCalendarColor = colorHelper.loadColors(ctx.getContentResolver(), ctx, sCalendarName, sCalendarAcctType);

		// A null palette hides the picker image, blocks colour changes and hides the menu item if
		// the menu already exists; a non-null palette changes no visibility here.
		if (serverCalendarColor == null)
		{
			ivColorPicker = (ImageView) findViewById(R.id.ivColorPicker);
			ivColorPicker.setVisibility(View.GONE);
			bCanChangeColor = false;

			if (miColor != null)
			{
				miColor.setVisible(false);
			}
		}
	}

	public void parseTimeZoneInfo()
	{
		try
		{
			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = Xml.newPullParser();

			AssetManager assetManager = ctx.getApplicationContext().getAssets();
			try (InputStream is = assetManager.open("timezone.xml"))
			{
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(is, null);
			}
		}
		catch (XmlPullParserException xmlPullParserException)
		{
			xmlPullParserException.printStackTrace();
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}
	}

	/**
	 * There are always four pages, in the order basic, reminder, repeat, other; the title array
	 * must hold at least four entries, since getPageTitle indexes it directly.
	 */
	public class EventPagerAdapter extends FragmentPagerAdapter
	{
		public String[] pageTitles;
		public final int pageCount = 4;

		public EventPagerAdapter(FragmentManager fm)
		{
			super(fm);
			pageTitles = ctx.getResources().getStringArray(R.array.addEventTabArray);
		}

		@Override
		public Fragment getItem(int pos)
		{
			switch (pos)
			{
				case 0:
					return addEventFragmentBasic;
				case 1:
					return addEventFragmentReminder;
				case 2:
					return addEventFragmentRepeat;
				case 3:
					return addEventFragmentOther;
			}
			// Positions beyond 3 return null.
			return null;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// we have to indicate that data set changed
			return POSITION_NONE;
		}

		@Override
		public int getCount()
		{
			return pageCount;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return pageTitles[position];
		}
	}

	private void prepareFragments()
	{
		// basic
		addEventFragmentBasic = AddEventFormState.newInstance(AddGCalendarEventActivity.this.suggestEventname, AddGCalendarEventActivity.this.suggestStartmillis, AddGCalendarEventActivity.this.bSuggestAllDayForNewEvent, AddGCalendarEventActivity.this.selectedIconId);
		// The host activity is stored in a static field, shared by every AddEventFormState.
		AddEventFormState.hostActivity = this;
		// repeat
		addEventFragmentRepeat = AddEventRepeatFragment.newInstance(this.suggestStartmillis);
		addEventFragmentRepeat.activity = this;

		// reminder
		addEventFragmentReminder = ReminderFragment.newInstance(this.mode == EventMode.ADD && Settings.addDefaultReminder);
		addEventFragmentReminder.parentActivity = this;
		addEventFragmentReminder.enablePadding();

		// other
		addEventFragmentOther = new TimeZoneFragment();
		addEventFragmentOther.parentActivity = this;

		// Every fragment gets the same mode as the activity.
		if (mode == EventMode.EDIT)
		{
			addEventFragmentBasic.mode = EventMode.EDIT;
			addEventFragmentRepeat.mode = EventMode.EDIT;
			addEventFragmentReminder.mode = EventMode.EDIT;
			addEventFragmentOther.mode = EventMode.EDIT;
		}
		else
		{
			addEventFragmentBasic.mode = EventMode.ADD;
			addEventFragmentRepeat.mode = EventMode.ADD;
			addEventFragmentReminder.mode = EventMode.ADD;
			addEventFragmentOther.mode = EventMode.ADD;
		}
	}

	private void prepareActionBarButtons()
	{
		ctoolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.ctoolbarLayout);

		appbar = (AppBarLayout) findViewById(R.id.appbar);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
		{
			// edge-to-edge layout on Android 15+
			if (appbar != null && ctoolbarLayout != null)
			{
				appbar.setFitsSystemWindows(false);
				ctoolbarLayout.setFitsSystemWindows(false);
				WindowInsetsHelper.requestInsetsReapply(this);
			}
		}

		CalendarEvent ce = MainActivity.selectedEvent;

		// This runs before loadEventIfEdit, so the colour is still the field's initial dark grey;
		// loadEventIfEdit repaints it later through applyColors.
		if (mode == EventMode.EDIT && ce != null)
		{
			ctoolbarLayout.setContentScrimColor(currentSelectedEventColor);
		}

		if (toolbar != null)
		{
			if (mode == EventMode.EDIT)
			{
				toolbar.setTitle(getString(R.string.event_edit));
			}
			else
			{
				toolbar.setTitle(getString(R.string.new_event));
			}

			toolbar.inflateMenu(R.menu.edit_event_menu);

			Menu menu = toolbar.getMenu();

			miRemove = menu.findItem(R.id.action_remove);
			miColor = menu.findItem(R.id.action_color);
			miCancel = menu.findItem(R.id.action_cancel);
			miChangeCalendar = menu.findItem(R.id.action_change_calendar);
			miSave = menu.findItem(R.id.action_save_calendar);

			// bCanChangeColor is read once here; a later loadCalendarColor hides the item directly
			// through miColor.
			miColor.setVisible(bCanChangeColor);
			miRemove.setVisible(false);
			miCancel.setVisible(true);

			// The calendar can be switched only for new events, matching the spinner being
			// disabled in loadEventIfEdit.
			if (mode == EventMode.ADD)
			{
				miChangeCalendar.setVisible(true);
			}
			else
			{
				miChangeCalendar.setVisible(false);
			}

			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					if (item.getItemId() == R.id.action_change_calendar)
					{
						if (spinnerCalendarAccountEmail != null)
						{
							// Opens the account spinner's popup as if it had been tapped.
							spinnerCalendarAccountEmail.performClick();
						}
					}
					else if (item.getItemId() == R.id.action_save_calendar)
					{
						doSaveLogic();
					}
					else if (item.getItemId() == R.id.action_color)
					{
						pickColor();
					}
					else if (item.getItemId() == R.id.action_remove)
					{
						// nothing to do
					}
					else if (item.getItemId() == R.id.action_cancel)
					{
						doCancelLogic();
					}
					// Every item returns false after it is handled.
					return false;
				}
			});
		}
	}

	private void prepareTablayout()
	{
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		EventPagerAdapter tapAdapter = new EventPagerAdapter(getSupportFragmentManager());
		viewpager.setAdapter(tapAdapter);

		// A limit of 10 is above the four pages, so every page stays created and saving can read
		// any fragment's views, including tabs never opened.
		viewpager.setOffscreenPageLimit(10);

		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		tabLayout.setupWithViewPager(viewpager);
		tabLayoutSetupIcon(tabLayout);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override public void onTabSelected(TabLayout.Tab tab)
			{
				// Switching tabs hides the keyboard.
				hideSoftKeyboard();
			}

			@Override public void onTabUnselected(TabLayout.Tab tab)
			{

			}

			@Override public void onTabReselected(TabLayout.Tab tab)
			{

			}
		});
	}

	private void prepareTabs()
	{
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		viewpager.setAdapter(new EventPagerAdapter(getSupportFragmentManager()));

		viewpager.setOffscreenPageLimit(10);

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setViewPager(viewpager);
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override public void onPageScrollStateChanged(int state)
			{
				hideSoftKeyboard();
			}

			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override public void onPageSelected(int position)
			{

			}
		});
	}

	private void hideSoftKeyboard()
	{
		//hide the keyboard
		try
		{
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			// Errors are printed and ignored, for example when viewpager is still null because
			// finish ran before the layout was built.
			inputMethodManager.hideSoftInputFromWindow(viewpager.getWindowToken(), 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override public void finish()
	{
		hideSoftKeyboard();

		try
		{
			// With the reminder setting off or a forced close, the screen closes at once;
			// otherwise a shown dialog leaves it open until the user answers.
			if (Settings.eventRemindSave && bForceSaveCancel == false)
			{
				if (mode == EventMode.ADD)
				{
					if (bAskSave)
					{
						showConfirmSaveMessageDialog();
					}
					else
					{
						super.finish();
					}
				}
				else
				{
					CalendarEvent ce = MainActivity.selectedEvent;
					if (ce != null)
					{
						if (EventLoader.isKnownCalendar(ce.eventId))
						{
							String s4 = getRDates();

							// In EDIT mode only the RDATE text is compared. The stored value gets
							// a trailing comma first, so "A,B" matches only a current value of
							// "A,B,".
							if (oldRRules == null) oldRRules = "";

							if (s4 == null) s4 = "";

							if (oldRDates == null) oldRDates = "";

							if (oldRDates.equals("") == false)
							{
								if (oldRDates.endsWith(",") == false)
								{
									oldRDates = oldRDates + ",";
								}
							}

							if (s4.equals(oldRDates) == false)
							{
								bAskSave = true;
							}

							if (bAskSave)
							{
								showConfirmSaveMessageDialog();
							}
							else
							{
								super.finish();
							}
						}
						else
						{
							super.finish();
						}
					}
					else
					{
						super.finish();
					}
				}
			}
			else
			{
				super.finish();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			super.finish();
		}
	}

	private void showRruledialogMessageDialog(String message)
	{
		String yesBtnText = ctx.getString(R.string.ok);
		String noBtnText = ctx.getString(R.string.cancel);

		// Both handlers are empty; the dialog only displays the recurrence debug text.
		DialogInterface.OnClickListener yesBtnHandler = new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int which)
			{

			}
		};

		DialogInterface.OnClickListener noBtnHandler = new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{

			}
		};

		CalendarUtils.showConfirmDialog(ctx, "DEBUG RECURRING", message, yesBtnText, noBtnText, yesBtnHandler, noBtnHandler);
	}

	private void showConfirmSaveMessageDialog()
	{
		try
		{
			if (ctx != null)
			{
				String title = ctx.getString(R.string.save);

				String message = ctx.getString(R.string.remind_save);

				String yesBtnText = ctx.getString(R.string.yes);
				String noBtnText = ctx.getString(R.string.no);

				DialogInterface.OnClickListener yesBtnHandler = new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int which)
					{
						try
						{
							bAskSave = false;
							bForceSaveCancel = true;

							// Yes clicks the save button, so doSaveLogic saves and then closes
							// through its own finish call.
							if (fabSave != null)
							{
								fabSave.performClick();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				};

				DialogInterface.OnClickListener noBtnHandler = new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						// No clears the prompt and forces the finish, which then calls
						// super.finish.
						bAskSave = false;
						bForceSaveCancel = true;

						finish();
					}
				};

				CalendarUtils.showConfirmDialog(ctx, title, message, yesBtnText, noBtnText, yesBtnHandler, noBtnHandler);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();

			// If the dialog cannot be shown, the flags are forced so that the next finish closes
			// without trying again.
			bAskSave = false;
			bForceSaveCancel = true;
		}
	}

	private void pickColor()
	{
		// Returns silently when no palette has been loaded, for example when no calendar matched
		// in loadEventIfEdit.
		if (colorHelper == null || colorHelper.colorMap == null)
		{
			return;
		}

		colorChoiceArray = serverCalendarColor;

		boolean isTablet = ColorUtil.isLargeScreen(ctx);
		// Large screens get 5 columns and others 4; the final argument is 1 or 2 by the same test.
		int numColumns = isTablet ? 5 : 4;

		final ColorPickerDialog cpdialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title, colorChoiceArray,
				currentSelectedEventColor,
				numColumns,
				isTablet ? 1 : 2
		);
		cpdialog.mListener = new com.android.colorpicker.ColorPickerSwatch.OnColorSelectedListener()
		{
			@Override
			public void onColorSelected(int color)
			{
				// Only picking a different colour marks the form unsaved.
				if (color != currentSelectedEventColor)
				{
					bAskSave = true;
				}

				currentSelectedEventColor = color;

				if (colorHelper.colorMap != null)
				{
					// The key is looked up from the picked colour in the helper's map, and the
					// save writes that key as EVENT_COLOR_KEY.
					currentSelectedEventColorKey = colorHelper.colorMap.get(color);

					currentSelectedEventColor = color;

					applyColors(color);
				}
			}
		};

		cpdialog.show(getSupportFragmentManager(), "cal");
	}

	private void prepareToolbar()
	{
		toolbar = (Toolbar) findViewById(R.id.toolbar);
	}

	private void prepareOwnerAccountList()
	{
		ownerAccountPreviewLayout = (LinearLayout) findViewById(R.id.ownerAccountPreviewLayout);

		calDataList = new ArrayList<CalendarAccount>();

		Hashtable<String, CalendarAccount> visibleCalendars = EventLoader.visibleCalendars;

		if (visibleCalendars != null)
		{
			// The list follows Hashtable enumeration order, so it is not sorted by name.
			Enumeration e = visibleCalendars.keys();

			while (e.hasMoreElements())
			{
				String key = (String) e.nextElement();
				CalendarAccount ca = EventLoader.visibleCalendars.get(key);

				calDataList.add(ca);

			}
		}

		setOwnerAccountPreviewLayoutPadding();

		ownerAccountAdapter = new OwnerAccountAdapter(this, calDataList);
		spinnerCalendarAccountEmail = (Spinner) findViewById(R.id.spinnerCalendarAccountEmail);
		spinnerCalendarAccountEmail.setAdapter(ownerAccountAdapter);

		spinnerCalendarAccountEmail.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
			{
				// Only perform this action on ADD mode.
				if (mode == EventMode.ADD)
				{
					if (calDataList != null && calDataList.size() > 0)
					{
						CalendarAccount ca = calDataList.get(position);

						currentSelectedEventColor = ca.color;
						allowReminderType = ca.allowedReminders;
						maxReminderNum = ca.maxReminders;

						addEventFragmentReminder.reminderDetail = allowReminderType;
						addEventFragmentReminder.maxReminders = maxReminderNum;
						addEventFragmentReminder.trimReminders();

						applyColors(ca.color);

						String key = ca.displayName + ";" + ca.ownerAccount;
						lastUsedAccount = key;
						savePreference();

						loadCalendarColor(ca.accountName, ca.accountType);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{

			}
		});

		if (mode == EventMode.ADD)
		{
			// With a saved account, its index is selected, falling back to 0 when it no longer
			// exists.
			if (!lastUsedAccount.equals(""))
			{
				int selectedAccountIndex = getLastUsedAccountIndex();
				spinnerCalendarAccountEmail.setSelection(selectedAccountIndex);

				setOwnerAccountPreviewLayoutPadding();
			}

			spinnerCalendarAccountEmail.setBackground(null);
		}
		else
		{
			spinnerCalendarAccountEmail.setBackground(null);
		}
	}

	private void setOwnerAccountPreviewLayoutPadding()
	{
		if (ownerAccountPreviewLayout != null)
		{
			int iPadding = (int) CalendarUtils.dpToPx(ctx, 20.0f);
			// Only the left padding changes; the other three sides are kept.
			ownerAccountPreviewLayout.setPadding(iPadding,
					ownerAccountPreviewLayout.getPaddingTop(),
					ownerAccountPreviewLayout.getPaddingRight(),
					ownerAccountPreviewLayout.getPaddingBottom()
			);

			boolean bIsTablet = CalendarUtils.isTablet(ctx);

			int h1 = (int) CalendarUtils.dpToPx(ctx, 100.0f);
			final int iDefaultHeightNoOverlay = (int) CalendarUtils.dpToPx(ctx, 80.0f);


			// Tablets get 1.3 times the 100-unit value as minimum height. Example: if dpToPx
			// returns 200, the minimum becomes 260; other devices use the 80-unit value.
			if (bIsTablet)
			{
				// Apply tablet layouts
				CalendarUtils.applyTabletLayout(ctx);

				ownerAccountPreviewLayout.setMinimumHeight((int) (h1 * 1.3f));
			}
			else
			{
				ownerAccountPreviewLayout.setMinimumHeight(iDefaultHeightNoOverlay);
			}
		}
	}

	public void loadEventIfEdit()
	{
		CalendarEvent ce = MainActivity.selectedEvent;

		if (mode == EventMode.EDIT && ce != null)
		{
			// The event's eventId is used as the account id, both for the spinner index and for
			// the visibleCalendars match below.
			long accountId = ce.eventId;

			{
				bCanChangeColor = true;

				// Attempt to retrieve some values from the event
				bEditable = EventLoader.isKnownCalendar(ce.eventId);

				allowReminderType = ce.recurrenceRule;
				maxReminderNum = ce.transparency;

				int nIndex = getEventAccountIndex(accountId);
				spinnerCalendarAccountEmail.setSelection(nIndex);

				// disable for edit
				spinnerCalendarAccountEmail.setEnabled(false);
				spinnerCalendarAccountEmail.setBackgroundTintList(getResources().getColorStateList(R.color.grey));

				currentSelectedEventColorKey = ce.defaultColorIndex;
				currentSelectedEventColor = ce.displayColor;

				// Only the stored copy is normalised; applyColors below still gets the raw
				// ce.displayColor.
				currentSelectedEventColor = CalendarUtils.normalizeColor(currentSelectedEventColor);

				applyColors(ce.displayColor);

				setOwnerAccountPreviewLayoutPadding();

				Hashtable<String, CalendarAccount> visibleCalendars = EventLoader.visibleCalendars;

				if (visibleCalendars != null)
				{
					Enumeration e = visibleCalendars.keys();

					while (e.hasMoreElements())
					{
						String key = (String) e.nextElement();
						CalendarAccount ca2 = EventLoader.visibleCalendars.get(key);

						// The palette is loaded only for a matching visible calendar; without a
						// match, pickColor later returns early.
						if (ca2.id == ce.eventId)
						{
							loadCalendarColor(ca2.accountName, ca2.accountType);

							break;
						}
					}
				}
			}

			try
			{
				// These are the values that finish compares against to decide whether to prompt.
				oldRRules = ce.rrule;
				oldRDates = ce.rdate;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private String getRRules()
	{
		String s = "";
		// When repeat is off, the result is "" and the save writes an empty RRULE.
		if (addEventFragmentRepeat.repeatEnabled)
		{
			String rrules = "";
			boolean weekChoose = false;
			int posInterval = AddEventRepeatFragment.repeatTypeSpinner.getSelectedItemPosition();
			StringBuffer findLocalRRules = new StringBuffer();
			// Spinner positions 0 to 3 map to DAILY, WEEKLY, MONTHLY and YEARLY; any other
			// position falls back to DAILY.
			if (posInterval == 0)
			{
				rrules = "DAILY";
				findLocalRRules.append("FREQ=");
				findLocalRRules.append(rrules).append(";");
				weekChoose = false;
			}
			else if (posInterval == 1)
			{
				rrules = "WEEKLY";
				findLocalRRules.append("FREQ=");
				findLocalRRules.append(rrules).append(";");
				weekChoose = true;
			}
			else if (posInterval == 2)
			{
				rrules = "MONTHLY";
				findLocalRRules.append("FREQ=");
				findLocalRRules.append(rrules).append(";");
			}
			else if (posInterval == 3)
			{
				rrules = "YEARLY";
				findLocalRRules.append("FREQ=");
				findLocalRRules.append(rrules).append(";");
			}
			else
			{
				rrules = "DAILY";
				findLocalRRules.append("FREQ=");
				findLocalRRules.append(rrules).append(";");
				weekChoose = false;
			}

			if (weekChoose)
			{
				// Settings.weekStartIndex 0 gives SU, and every other value gives MO.
				if (Settings.weekStartIndex == 0)
					findLocalRRules.append("WKST=").append("SU").append(";");
				else
					findLocalRRules.append("WKST=").append("MO").append(";");

				if (weekChoose)
				{
					String theday = "SU";
					// BYDAY is the weekday of the start date, so a weekly rule repeats on the day
					// the event begins.
					int day = AddEventFormState.startCal.get(Calendar.DAY_OF_WEEK);

					switch (day)
					{
						case Calendar.MONDAY:
							theday = "MO";
							break;
						case Calendar.TUESDAY:
							theday = "TU";
							break;
						case Calendar.WEDNESDAY:
							theday = "WE";
							break;
						case Calendar.THURSDAY:
							theday = "TH";
							break;
						case Calendar.FRIDAY:
							theday = "FR";
							break;
						case Calendar.SATURDAY:
							theday = "SA";
							break;
						default:
							break;
					}

					findLocalRRules.append("BYDAY=").append(theday).append(";");
				}

			}

			String interval = "";
			String recurrArg2 = AddEventRepeatFragment.intervalEdit.getText().toString();
			int num = 0;

			// Empty, non-numeric or non-positive input becomes 1, and an interval of 1 is left out
			// of the rule.
			if (recurrArg2.equals(""))
			{
				num = 1;
			}
			else
			{

				if (CalendarUtils.isNumeric(recurrArg2))
				{
					num = Integer.parseInt(recurrArg2);
					if (num <= 0)
					{
						num = 1;
					}
				}
				else
				{
					num = 1;
				}

			}

			if (num != 1)
			{
				interval = String.valueOf(num);
				findLocalRRules.append("INTERVAL=").append(interval).append(";");
			}

			int posStop = AddEventRepeatFragment.repeatStopTypeSpinner.getSelectedItemPosition();
			if (posStop == 0) // forever
			{
			}
			else if (posStop == 1) // until by date
			{
				// UNTIL holds only the date in yyyyMMdd form, formatted in the device's default
				// zone.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				String dateString = formatter.format(AddEventRepeatFragment.untilCalendar.getTime());
				findLocalRRules.append("UNTIL=").append(dateString).append(";");

			}
			else if (posStop == 2) // Count by event count
			{
				String recurrArg = AddEventRepeatFragment.xEventEdit.getText().toString();

				int num2 = 0;

				// The COUNT text is defaulted the same way as the interval, to at least 1.
				if (recurrArg.equals(""))
				{
					num2 = 1;
				}
				else
				{
					if (CalendarUtils.isNumeric(recurrArg))
					{
						num2 = Integer.parseInt(recurrArg);
						if (num2 <= 0)
						{
							num2 = 1;
						}
					}
					else
					{
						num2 = 1;
					}
				}

				findLocalRRules.append("COUNT=").append(num2).append(";");

			}

			s = findLocalRRules.toString();
			s = s.replace("\n ", "");

			// Example: weekly starting on a Wednesday, week start Monday, interval "2", stop after
			// "5" gives FREQ=WEEKLY;WKST=MO;BYDAY=WE;INTERVAL=2;COUNT=5 once the last semicolon is
			// cut.
			if (s.endsWith(";"))
			{
				s = s.substring(0, s.length() - 1);
			}
		}
		else
		{
			s = "";
		}

		return s;
	}

	private String getRDates()
	{
		// Returns the repeat fragment's rdates text whichever way lunarDatesEmpty is set; a null
		// value makes the save leave RDATE out, and finish treats it as "".
		if (addEventFragmentRepeat.lunarDatesEmpty) return addEventFragmentRepeat.rdates;

		String s = addEventFragmentRepeat.rdates;

		return s;
	}

	private void readPreference()
	{
		// Runs before changeAppearance, so prepareOwnerAccountList can preselect this account.
		lastUsedAccount = Settings.getInstance(ctx).getLastUsedCalendarAccount();
	}

	private void savePreference()
	{
		Settings.getInstance(ctx).setLastUsedCalendarAccount(lastUsedAccount);
	}

	private void tabLayoutSetupIcon(TabLayout tabLayout)
	{
		try
		{
			// For languages other than Chinese and Japanese, the tab titles are replaced by icons;
			// any tab beyond the fourth would get resource 0.
			if (Settings.isChinese == false && Settings.isJapanese == false)
			{
				if (tabLayout != null)
				{
					for (int i = 0; i < tabLayout.getTabCount(); i++)
					{
						int iconRes = 0;
						if (i == 0)
						{
							iconRes = R.drawable.ic_basic;
						}
						else if (i == 1)
						{
							iconRes = R.drawable.ic_reminder;
						}
						else if (i == 2)
						{
							iconRes = R.drawable.ic_repeat;
						}
						else if (i == 3)
						{
							iconRes = R.drawable.ic_other;
						}

						TabLayout.Tab tab = tabLayout.getTabAt(i);
						if (tab != null)
						{
							tab.setIcon(iconRes);
							tab.setText("");
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void refreshStatusBarColorByIndex(int pos)
	{
		try
		{
			if (toolbar != null && calDataList.size() > 0)
			{
				CalendarAccount ca = calDataList.get(pos);

				// Unlike applyColors, the account colour is applied here without inversion.
				CalendarUtils.applyStatusBarColor(AddGCalendarEventActivity.this, ca.color);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
