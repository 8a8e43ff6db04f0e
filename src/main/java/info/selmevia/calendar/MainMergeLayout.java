/*
 * Builds the header of a calendar's merged day and agenda screen and hosts an AgendaListFragment
 * under it. setup() stores the shown date, a start/end range and an optional alternate date, picks
 * the range from AppState.viewState and loads unit strings. It then inflates the layout, installs
 * the fragment and fills the header through bindListeners(). In event mode the header shows a
 * range title, a week or month number and a popup for filtering and sorting; otherwise it shows
 * the date, its distance from today, the weekday and lunar, festival or holiday text. setDate()
 * and setEventMode() switch between the two modes, and the day arrows post DateChangeEvent objects
 * on the EventBus.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentManager;

import com.google.common.eventbus.EventBus;
import com.safedk.android.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Every view field stays null until setup() has run inflateViews(), so no other method should be
 * called before setup().
 */
public class MainMergeLayout extends LinearLayout {


    public View bottomSplitter;
    public View topSplitter;
    
    public LayoutInflater inflater = null;

    /**
     * Shown date with a 1-based month, which is why every Calendar conversion in this class passes
     * month - 1.
     */
    public int year;
    public int month;
    public int day;

    /**
     * First and last day of the shown range, also with 1-based months; used for the event-mode
     * title and passed to the fragment.
     */
    public int startYear;
    public int startMonth;
    public int startDay;

    public int endYear;
    public int endMonth;
    public int endDay;

    public View rootView;

    public TextView descriptionView;

    public TextView holidayView;

    public AgendaListFragment fragment;

    public FragmentManager fragmentManager;

    public String dayUnit;
    public String yearUnit;
    public String monthUnit;
    public String agoText;
    public String laterText;
    /**
     * Stored only to be passed on to AgendaListFragment.newInstance().
     */
    public int displayMode;
    public Context context;
    public ImageView rangeModeButton;
    public LinearLayout detailLayout;

    public TextView iconText;
    public TextView subIconText;
    public ImageView moreIcon;

    public LinearLayout mainBarTextLayout;
    public FrameLayout rightDayControl;

    public ImageView nextDayButton;
    public ImageView prevDayButton;

    public ImageView showMonthButton;

    /**
     * Alternate date; -1 in any part means unset. When all three parts are set, setup() turns
     * event mode off and bindListeners() shows this date instead of year/month/day.
     */
    public int altYear = -1;
    public int altMonth = -1;
    public int altDay = -1;

    /**
     * Set by setup() from AppState.viewState: 2 gives RANGE_DAY, 1 gives RANGE_WEEK, and any other value
     * gives RANGE_MONTH.
     */
    public int rangeMode = 0;
    public static final int RANGE_DAY = 0;
    public static final int RANGE_WEEK = 1;
    public static final int RANGE_MONTH = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    
    /**
     * True when the header lists events over a range; false when it describes one day.
     */
    public boolean eventMode = false;

    public RelativeLayout iconLayout;
    /**
     * Stays null until setEventBus() is called, and while it is null the day arrows post nothing.
     */
    public EventBus eventBus = null;

    /**
     * Both constructors leave the view empty, and setup() must run before the view is used.
     */
    public MainMergeLayout(Context context) {
        super(context);
    }


    public MainMergeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void updateTitle()
    {
        // Day view state hides the whole title area and returns before the event-mode text is
        // chosen, so nothing below changes the header there.
        if (AppState.viewState == 2) {
            holidayView.setText("");
            holidayView.setVisibility(View.GONE);
            rangeModeButton.setVisibility(View.GONE);
            iconLayout.setVisibility(View.GONE);
            return;
        }

        if (holidayView != null) {
            // The filter title follows the stored range selection mode: 0 for all events, 1 for
            // important, 2 for upcoming; any other value falls back to the all-events title.
            if (eventMode) {
                if (Settings.rangeSelectionMode == 0) {
                    holidayView.setText(context.getString(R.string.list_event));
                }
                else if (Settings.rangeSelectionMode == 1) {
                    holidayView.setText(context.getString(R.string.list_important_event));
                }
                else if (Settings.rangeSelectionMode == 2) {
                    holidayView.setText(context.getString(R.string.list_upcoming_event));
                }
                else
                {
                    holidayView.setText(context.getString(R.string.list_event));
                }
            }
        }

        // The same button opens the filter popup in event mode and the lunar view otherwise, so
        // its icon is switched to match.
        if (eventMode) {
            rangeModeButton.setImageResource(R.drawable.ic_action_vmore);
        }
        else {
            rangeModeButton.setImageResource(R.drawable.next_month_button);
        }
    }


    public final void updateVisibility()
    {
        // In a lunar region or in Japanese the holiday text takes the right side, so only the day
        // control is hidden and nothing else is reset.
        if (CalendarUtils.isLunarRegion(context)) {
            rightDayControl.setVisibility(View.GONE);
        }
        else if (Settings.isJapanese) {
            rightDayControl.setVisibility(View.GONE);
        }
        else
        {
            resetIconLayout();

            // Reached only outside lunar regions and Japanese, where the detail area is never
            // shown and the icon area keeps at least 40 dp.
            detailLayout.setVisibility(View.GONE);

            iconLayout.setMinimumHeight((int) CalendarUtils.dpToPx(context, 40));

            // if has calendar holiday
            if (Settings.hasCalendarType()) {
                // This reads the text bindListeners() has just set, so it must run after the
                // holiday text is filled; non-empty holiday text takes the place of the day
                // control.
                String holidayText = holidayView.getText().toString();
                if (holidayText == null || holidayText.equals("")) {
                    if (eventMode) {
                        rightDayControl.setVisibility(View.GONE);
                    } else {
                        rightDayControl.setVisibility(View.VISIBLE);
                    }
                } // no holiday text
                else {
                    rightDayControl.setVisibility(View.GONE);
                    holidayView.setVisibility(View.VISIBLE);
                }
            } // no holidays
            else
            {
	            // Without a calendar holiday type the day control depends only on the mode: hidden
	            // for event lists, shown for a single day.
	            if (eventMode) {
	                rightDayControl.setVisibility(View.GONE);
	            }
	            else
	            {
	                rightDayControl.setVisibility(View.VISIBLE);
	            }
            }
        }
    }

    public final void refreshEventLayout()
    {
        // Only event mode needs the text layout stretched to fill its parent again.
        if (eventMode) {
            resetIconLayout();
        }
    }


    /**
     * The fields hold 1-based months and Calendar uses 0-based months, hence month - 1. For
     * example, 2024-12-31 becomes toCalendar(31, 11, 2024), and adding one day gives 2025-01-01.
     * When no event bus is set, both arrows do nothing.
     */
    public final void initButtons()
    {
        nextDayButton = (ImageView)rootView.findViewById(R.id.btnNextDay);
        prevDayButton = (ImageView)rootView.findViewById(R.id.btnPrevDay);
        showMonthButton = (ImageView)rootView.findViewById(R.id.btnShowMonth);
        updateShowMonthButton();

        // The next arrow posts with enabled set to true and the previous arrow with enabled set to
        // false; the date is the stored day moved by one.
        nextDayButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View arg0) {
                if (eventBus != null) {
                    DateChangeEvent event = new DateChangeEvent();
                    Calendar calendar = CalendarUtils.toCalendar(day, month - 1, year);
                    calendar.add(Calendar.DATE, 1);
                    event.calendar = calendar;
                    event.enabled = true;
                    eventBus.post(event);
                }
            }

        });

        prevDayButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {

                if (eventBus != null) {
                    DateChangeEvent event = new DateChangeEvent();
                    Calendar calendar = CalendarUtils.toCalendar(day, month - 1, year);
                    calendar.add(Calendar.DATE, -1);
                    event.calendar = calendar;
                    event.enabled = false;
                    eventBus.post(event);
                }
            }

        });

        // The month button is checked for null because the layout may not contain it; it opens the
        // month view only while both AppState.instance and AppState.monthViewOpener exist.
        if(showMonthButton!=null)
            {
            showMonthButton.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {

                    if (AppState.instance != null && AppState.monthViewOpener != null) {
                        AppState.monthViewOpener.openMonthView();
                    }
                }
            });
        }
    }

    public final void refreshAdapter()
    {
        // Any exception from the title update or the adapter notification is printed and dropped
        // so a refresh never escapes to the caller.
        try {
            updateTitle();

            if (AppState.instance != null) {
                // Tells AppState's shared adapter to redraw, so the list picks up a changed filter
                // or sort setting.
                AppState.instance.adapter.notifyDataSetChanged();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not called by inflateViews(), which binds its views through bindViewClick() only.
     */
    public final void bindTextClick(TextView textview)
    {
        textview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                openLunarView();
            }
        });
    }
    public final void bindViewClick(View view)
    {
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openDayView();
            }
        });
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * Returns at once in event mode, because there the header shows a range rather than a single
     * day.
     */
    public final void openDayView()
    {
        if (eventMode) {
            return;
        }

        int dayNumber;
        int monthNumber;
        int yearNumber;
        // Prefers the globally selected date over this view's stored date; Calendar.MONTH is
        // 0-based, so January (0) is sent as month 1 to match the 1-based extras.
        if (AppState.selectedDate != null && AppState.selectedDate.calendar != null) {
            dayNumber = AppState.selectedDate.calendar.get(Calendar.DAY_OF_MONTH);
            monthNumber = AppState.selectedDate.calendar.get(Calendar.MONTH) + 1;
            yearNumber = AppState.selectedDate.calendar.get(Calendar.YEAR);
        }
        else
        {
            dayNumber = day;
            monthNumber = month;
            yearNumber = year;
        }

        Intent intent = new Intent();
        intent.setClass(context, GCalendar_DayViewActivity.class);

        intent.putExtra("day", dayNumber);
        intent.putExtra("month", monthNumber);
        intent.putExtra("year", yearNumber);

        // The target activity reads the date from the "day", "month" and "year" extras.
        startActivitySafely(context, intent);
    }

    public final void openLunarView()
    {
        if (eventMode) {
            return;
        }

        // only for lunar region or Japanese
        if (!CalendarUtils.isLunarRegion(context) && !Settings.isJapanese) {
            return;
        }

        int dayNumber;
        int monthNumber;
        int yearNumber;
        // Same date choice as openDayView(): the selected date when set, otherwise the stored
        // date, with a 1-based month.
        if (AppState.selectedDate != null && AppState.selectedDate.calendar != null) {
            dayNumber = AppState.selectedDate.calendar.get(Calendar.DAY_OF_MONTH);
            monthNumber = AppState.selectedDate.calendar.get(Calendar.MONTH) + 1;
            yearNumber = AppState.selectedDate.calendar.get(Calendar.YEAR);
        }
        else
        {
            dayNumber = day;
            monthNumber = month;
            yearNumber = year;
        }

        Intent intent = new Intent();
        intent.setClass(context, LunarDateCheckActivity.class);

        intent.putExtra("day", dayNumber);
        intent.putExtra("month", monthNumber);
        intent.putExtra("year", yearNumber);

        startActivitySafely(context, intent);
    }

    public final void replaceFragment()
    {

        // A new fragment is created on every call with the whole current state, so the fields must
        // be set before this runs.
        fragment = AgendaListFragment.newInstance(rangeMode, displayMode, year, month, day, startYear, startMonth, startDay, endYear, endMonth, endDay, altYear, altMonth, altDay, eventMode);
        try {
            // commit() schedules the transaction instead of running it at once; any exception is
            // dropped, but the fragment field already points to the new instance.
            fragmentManager.beginTransaction().replace(R.id.mergeContent, fragment).commit();
        } catch (Exception localException) {
        }

    }

    public final void showRangeMenu(View v)
    {

        // Only event mode has a range popup; in day mode this does nothing.
        if (eventMode) {
            

            if (context != null)
            {
                PopupMenu popupMenu = new PopupMenu(this.context, rangeModeButton); // anchor: button
                
                MenuInflater inflater = popupMenu.getMenuInflater();
                Menu menu = popupMenu.getMenu();
                inflater.inflate(R.menu.event_range_mode_popup, menu);
                
                MenuCompat.setGroupDividerEnabled(menu, true);

                MenuItem groupAll = menu.findItem(R.id.action_all);
                MenuItem groupImportant = menu.findItem(R.id.action_important);
                MenuItem groupUpcoming = menu.findItem(R.id.action_upcoming);

                // Checks the entry matching the stored mode; a value outside 0 to 2 leaves no
                // entry checked.
                int index = Settings.getInstance(context).getRangeSelectionMode();
                if (index == 0) {
                    groupAll.setChecked(true);
                }
                else if (index == 1) {
                    groupImportant.setChecked(true);
                }
                else if (index == 2) {
                    groupUpcoming.setChecked(true);
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        
                        int id = item.getItemId();

                        // Each filter choice saves the new mode and schedules a refresh, which
                        // redraws the list and, through updateTitle(), the holiday title.
                        if (id == R.id.action_all) {
                            Settings.getInstance(context).setRangeSelectionMode(0);
                            scheduleRefresh();
                            return true;
                        }
                        else if (id == R.id.action_important) {
                            Settings.getInstance(context).setRangeSelectionMode(1);
                            scheduleRefresh();
                            return true;
                        }
                        else if (id == R.id.action_upcoming) {
                            Settings.getInstance(context).setRangeSelectionMode(2);
                            scheduleRefresh();
                            return true;
                        }
                        else if (id == R.id.action_sort) {
                            // sorting
                            showSortDialog(context);
                            return false;
                        }
                        else
                        {
                            return false;
                        }
                    }});
            
                popupMenu.show();
            }
        }
    }

    public final void scheduleRefresh()
    {
        // The refresh runs 100 ms later on the main activity, and the activity is checked again
        // when it runs because it may have started finishing during the delay.
        if (App.mainActivity != null && !App.mainActivity.isFinishing()) {

            CalendarUtils.postDelayed(App.mainActivity, 100, new Runnable() {
                @Override
                public void run() {
                    if (App.mainActivity != null && !App.mainActivity.isFinishing()) {
                        refreshAdapter();
                    }
                }
            });
        }
    }
    
    public final void inflateViews()
    {

        // Inflated without a parent and then added as this layout's only child, so the XML root's
        // layout params are not applied from a parent.
        inflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
        this.rootView = inflater.inflate(R.layout.main_merge_layout, null);

        descriptionView = (TextView)rootView.findViewById(R.id.tvMergeDescription);

        holidayView = (TextView)rootView.findViewById(R.id.tvHolidayText);
        detailLayout = (LinearLayout)rootView.findViewById(R.id.detailLayout);
        mainBarTextLayout = (LinearLayout)rootView.findViewById(R.id.mainBarTextLayout);


        rangeModeButton = (ImageView)rootView.findViewById(R.id.ivSelectRangeMode);
        iconText = (TextView)rootView.findViewById(R.id.tvIconText);
        subIconText = (TextView)rootView.findViewById(R.id.tvSubIconText);
        moreIcon = (ImageView)rootView.findViewById(R.id.ivIconMore);

        iconLayout = (RelativeLayout)rootView.findViewById(R.id.iconLayout);
        rightDayControl = (FrameLayout)rootView.findViewById(R.id.rightDayControlLayout);

        bottomSplitter = rootView.findViewById(R.id.bottomSplitter);
        topSplitter = rootView.findViewById(R.id.topSplitter);

        // Taps on the icon texts, the description and the icon area all open the day view, which
        // does nothing in event mode.
        bindViewClick(iconText);
        bindViewClick(subIconText);
        bindViewClick(descriptionView);
        bindViewClick(iconLayout);

        this.addView(rootView);

        // The order matters: the fragment goes into the content container first, the buttons are
        // found, then bindListeners() fills the header using views found above.
        replaceFragment();

        initButtons();

        // assign the data
        bindListeners();

        // set the correct font size
        updateDescriptionSize();

        updateSplitters();
    }

    public final void updateSplitters()
    {
        // Only the day view state changes the splitters, showing the top one and hiding the bottom
        // one; other states keep the inflated defaults.
        if (AppState.viewState == 2) {
            if (topSplitter != null && bottomSplitter != null) {
                topSplitter.setVisibility(View.VISIBLE);
                bottomSplitter.setVisibility(View.GONE);
            }
        }
    }

    public final void onLayoutReady()
    {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateShowMonthButton();
    }


    public final void showSortDialog(Context context) {
        if (context == null) return;

        final String title = context.getString(R.string.dialog_sort_title);
        final String positiveText = context.getString(R.string.ok);
        final String negativeText = context.getString(R.string.cancel);

        // The current index is captured when the dialog opens, and OK compares against that value.
        final int currentSort = Settings.getInstance(context).getSortingIndex();
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ListView v = ((AlertDialog) dialogInterface).getListView();
                // The list reports the checked row; the new index is kept only when it differs
                // from the old one and lies in 0 to 2, which also drops ListView.INVALID_POSITION
                // (-1) when nothing is checked.
                int newSort = v.getCheckedItemPosition();
                if (currentSort != newSort) {
                    if (newSort == 0 || newSort == 1 || newSort == 2) {
                        // The event cache is cleared before the new index is stored and the
                        // fragment is refreshed, so the reload builds events in the new order.
                        EventLoader.clearEventCache();
                        Settings.getInstance(context).setSortingIndex(newSort);
                        if (fragment != null) {
                            fragment.refreshAll();
                        }
                    }
                }
            }
        };
        // Cancel keeps the stored sort index unchanged.
        DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        };

        CalendarUtils.showSingleChoiceDialog(context, title, positiveText, negativeText, positive, negative, getResources().getStringArray(R.array.sortOptionArray), currentSort);
    }

    public final void resetIconLayout()
    {
        // Replaces the text layout's params so it fills its parent in both directions.
        mainBarTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }


    public AgendaListFragment getFragment()
    {
        return fragment;
    }

    // Builds "/ +N<unit>" or "/ -N<unit>", counting 365 days a year and 30 days a month
    public final String formatDayOffset(int days)
    {
        // Zero counts as not positive, but zero days returns an empty string further down, so no
        // sign is ever built for it.
        boolean isPositive = (days > 0);
        days = Math.abs(days);

        // Only the largest unit is shown and the remainder is dropped. For 400 days: 400 / 365 = 1
        // year, (400 % 365) / 30 = 35 / 30 = 1 month, 35 % 30 = 5 days, and only the year is
        // shown.
        int yearNumber = days / 365;
        int monthNumber = (days % 365) / 30;
        int dayNumber = (days % 365) % 30;

        StringBuilder sb = null;
        String value = "";
        String unit = "";

        // 365 and up use years, 30 to 364 use months, and under 30 use days. For -45 the absolute
        // value 45 gives 1 month, so the result is "/ -" plus the formatted 1 and monthUnit.
        if (days > 365) { // 1 year
            // xx year time
            sb = MonthNumberFormatter.newStringBuilder(yearNumber);
            value = sb.toString();
            unit = yearUnit;

            sb.append(unit);
            value = sb.toString();
        }
        else if (days == 365) {
            sb = MonthNumberFormatter.newStringBuilder(yearNumber);

            value = sb.toString();
            unit = yearUnit;

            sb.append(unit);
            value = sb.toString();
        }
        else if (days > 30) {
            sb = MonthNumberFormatter.newStringBuilder(monthNumber);
            value = sb.toString();
            unit = monthUnit;

            sb.append(unit);
            value = sb.toString();
        }
        else if (days == 30) {
            sb = MonthNumberFormatter.newStringBuilder(monthNumber);
            value = sb.toString();
            unit = monthUnit;

            sb.append(unit);
            value = sb.toString();
        }
        else {
            sb = MonthNumberFormatter.newStringBuilder(dayNumber);
            value = sb.toString();
            unit = dayUnit;

            sb.append(unit);
            value = sb.toString();
        }

        // A zero offset, meaning the date is today, gives an empty suffix.
        if (days == 0) {
            return "";
        }

        value = isPositive ?
                "+" + value :
                "-" + value;

        value = "/ " + value;
        return value;
    }

    /**
     * Set at the start of setup(); nothing else in the class reads it.
     */
    public boolean initialized = false;

    public void setup(Context context, int displayMode,
            int year, int month, int day, int startY, int startM, int startD,
            int endY, int endM, int endD, int altY, int altM, int altD,
            FragmentManager fragmentManager, boolean eventMode)
    {
        // Every argument is stored before loadStrings() and inflateViews(), because inflating
        // reads the context, the fragment manager and the dates.
        this.initialized = true;
        this.context = context;

        this.year = year;
        this.month = month;
        this.day = day;

        this.displayMode = displayMode;
        
        // start
        this.startYear = startY;
        this.startMonth = startM;
        this.startDay = startD;

        // last day
        this.endYear = endY;
        this.endMonth = endM;
        this.endDay = endD;

        // alternative day
        this.altYear = altY;
        this.altMonth = altM;
        this.altDay = altD;
        
        // A full alternate date always forces day mode, whatever eventMode was passed.
        if (altY != -1 && altM != -1 && altD != -1) {
            this.eventMode = false;
        }
        else
        {
            this.eventMode = eventMode;
        }
        
        
        int vs = AppState.viewState;
        if (vs == 2) {
            rangeMode = RANGE_DAY;
        }
        else if (vs == 1) {
            rangeMode = RANGE_WEEK;
        }
        else if (vs == 0) {
            rangeMode = RANGE_MONTH;
        }
        else
        {
            rangeMode = RANGE_MONTH;
        }

        this.fragmentManager = fragmentManager;

        // Must run before inflateViews(), since bindListeners() calls formatDayOffset(), which
        // needs the unit strings.
        loadStrings();

        inflateViews();

        // set the title

        updateTitle();
    }

   
    public final void loadStrings() {
        this.yearUnit = this.context.getString(R.string.year_unit_short);
        this.monthUnit = this.context.getString(R.string.month_unit_short);
        this.dayUnit = this.context.getString(R.string.day_unit_short);
        this.agoText = this.context.getString(R.string.ago);
        this.laterText = this.context.getString(R.string.later);
    }


    public final void bindListeners()
    {
        // Both the range button and the holiday text open the filter popup in event mode and the
        // lunar view in day mode.
        this.rangeModeButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (eventMode) {
                    showRangeMenu(v);
                }
                else
                {
                    openLunarView();
                }
            }

        });

        this.holidayView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (eventMode == false) {
                    openLunarView();
                }
                else {

                    showRangeMenu(v);
                }

            }
        });

        // Holiday text is cleared first so a previous date's holiday is not left behind when the
        // header is rebuilt.
        this.holidayView.setText("");

        if (this.eventMode)
        {
            this.rangeModeButton.setImageResource(R.drawable.ic_action_vmore);

            // detail region hide
            this.detailLayout.setVisibility(View.GONE);

            Calendar startCal = Calendar.getInstance();
            Calendar lastCal = null;
            String topTitle = null;
            String subTopTitle = "";
            String iconValue;

            Calendar today = Calendar.getInstance();
            if (AppState.viewState == 2) {
                // Day view state gets a single full-date title and no range.
                startCal = CalendarUtils.toCalendar(this.day, this.month - 1, this.year);
                String startTitle = CalendarService.fullDateFormat.format(startCal.getTime());

                topTitle = startTitle;

            }
            else if (AppState.viewState == 0) {

                // Month and week states show "start - end", or use the arrow string between the
                // dates when the formatted start already contains a hyphen.
                startCal = CalendarUtils.toCalendar(this.startDay, this.startMonth - 1, this.startYear);
                lastCal = CalendarUtils.toCalendar(this.endDay, this.endMonth - 1, this.endYear);

                String startTitle = CalendarService.fullDateFormat.format(startCal.getTime());

                String lastTitle = CalendarService.fullDateFormat.format(lastCal.getTime());

                if (startTitle.contains("-") == false) {
                    topTitle = startTitle + " - " + lastTitle;
                }
                else {
                    topTitle = startTitle + " " + this.context.getString(R.string.arrow_code) + " " + lastTitle;
                }
            }
            else if (AppState.viewState == 1) {
                startCal = CalendarUtils.toCalendar(this.startDay, this.startMonth - 1, this.startYear);
                lastCal = CalendarUtils.toCalendar(this.endDay, this.endMonth - 1, this.endYear);

                String startTitle = CalendarService.fullDateFormat.format(startCal.getTime());
                String lastTitle = CalendarService.fullDateFormat.format(lastCal.getTime());

                if (startTitle.contains("-") == false) {
                    topTitle = startTitle + " - " + lastTitle;
                }
                else {
                    topTitle = startTitle + " " + this.context.getString(R.string.arrow_code) + " " + lastTitle;
                }
            }

            // icon text
            if (AppState.viewState == 1) {
                // In week state the icon shows the week of the year for the start day, as Calendar
                // counts it for the default locale.
                subTopTitle = this.context.getString(R.string.week);
                iconValue = "" + startCal.get(Calendar.WEEK_OF_YEAR);
            }
            else if (AppState.viewState == 0) {
                // A month range that does not begin on the 1st is taken to end in the next month,
                // which is the one shown. For a start of 26 February the calendar moves to March,
                // so the icon reads 3 and the subtitle shows that year.
                int startDay = startCal.get(Calendar.DATE);

                if (startDay != 1) {// if start is not the 1st, use next month
                    startCal.add(Calendar.MONTH, 1);
                }
                subTopTitle = "" + startCal.get(Calendar.YEAR);
                iconValue = String.valueOf(startCal.get(Calendar.MONTH) + 1);

                // Outside Chinese and Japanese the long date of the shown month is added as a
                // second title line.
                if (Settings.isChinese == false && Settings.isJapanese == false) {
                    topTitle += "\n" + CalendarService.longDateFormat.format(startCal.getTime());
                }
            }
            else {
                // In day state the icon stays empty, and the subtitle keeps its empty default.
                iconValue = "";
            }

            this.subIconText.setText(subTopTitle);

            this.iconText.setText(iconValue);
            this.moreIcon.setVisibility(View.GONE);

            this.descriptionView.setText(topTitle);

            this.rangeModeButton.setVisibility(View.VISIBLE);

            updateTitle();
        }
        else {

            // Day mode: the icon shows the year, the description the date plus its offset from
            // today, and the subtitle the weekday.
            this.rangeModeButton.setImageResource(R.drawable.next_month_button);

            Calendar now = Calendar.getInstance();

            // original
            int lastYear = this.year;
            int lastMonth = this.month;
            int lastDay = this.day;

            // alternative day if set
            if (this.altYear != -1 && this.altMonth != -1 && this.altDay != -1) {
                lastYear = this.altYear;
                lastMonth = this.altMonth;
                lastDay = this.altDay;
            }

            this.subIconText.setText("");

            this.iconText.setText("" + lastYear);
            this.moreIcon.setVisibility(View.GONE);

            Calendar lastCal = CalendarUtils.toCalendar(lastDay, lastMonth - 1, lastYear);

            String descValue = CalendarService.shortDateFormat.format(lastCal.getTime()) + " ";

            // The short date format is kept only for region A; every other region gets the long
            // format.
            if (CalendarUtils.isRegionA(this.context) == false) {
                descValue =  CalendarService.longDateFormat.format(lastCal.getTime()) + " ";
            }

            // append day offset

            try {
                // Both times come from the same helper at the start of the day, so their
                // difference is a whole number of days, give or take an hour.
                long lastTime = CalendarUtils.toMillis(lastYear, lastMonth - 1, lastDay);
                long todayTime = CalendarUtils.toMillis(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));

                // in days; rounded, since a day across a daylight-saving change is 23 or 25 hours
                long offset = Math.round((lastTime - todayTime) / 86400000.0);

                // For example, a date ten days after today gives offset 10 and appends "/ +" with
                // the number 10 and dayUnit.
                descValue = descValue + formatDayOffset((int)offset);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // append Date String
            String dateTitle = CalendarService.weekdayFormat.format(lastCal.getTime());

            this.subIconText.setText(dateTitle);
            this.descriptionView.setText(descValue);

            // clear holiday view
            this.holidayView.setText("");

            // A lunar region shows the lunar day text, which a festival name replaces when the
            // date has one.
            if (CalendarUtils.isLunarRegion(this.context)) {
                LunarDate lunarDate = new LunarDate(lastCal);
                String holidayValue = lunarDate.getLunarDayText();

                String tmp = lunarDate.getFestivalName(lastDay, lastMonth - 1, lastYear);

                if (tmp.equals("") == false) {
                    holidayValue = tmp;
                }
                this.holidayView.setText(holidayValue);
                this.holidayView.setVisibility(View.VISIBLE);
            }
            else if (Settings.isJapanese) {// Japanese
                // Japanese shows the festival name when there is one; otherwise the alternate date
                // text when Settings.sixYuk is set, or the date as MM/dd.
                LunarDate lunarDate = new LunarDate(lastCal);
                String festival = lunarDate.getFestivalName(lastDay, lastMonth - 1, lastYear);
                String dateText;
                if (Settings.sixYuk) {
                    dateText = lunarDate.getAltDateText();
                }
                else {
                    if (monthDayFormat == null) {
                        monthDayFormat = new SimpleDateFormat("MM/dd", Locale.US);
                    }
                    dateText = monthDayFormat.format(lastCal.getTime());
                }

                String holidayValue = festival.equals("") ? dateText : festival;

                this.holidayView.setText(holidayValue);
                this.holidayView.setVisibility(View.VISIBLE);
            }
            else
            {
                // Other regions show the local lunar info text trimmed when local holidays are on
                // and the text is non-empty; the range button is hidden in each branch here.
                if (Settings.useLocalHolidays) {
                    String tmp = LunarDate.getLunarInfo(lastDay, lastMonth - 1, lastYear);
                    if (tmp != null && !tmp.equals("")) {
                        this.holidayView.setText(tmp.trim());
                        this.holidayView.setVisibility(View.VISIBLE);

                        rangeModeButton.setVisibility(View.GONE);
                    } // has holiday display at day
                    else {
                        this.holidayView.setVisibility(View.GONE);

                        rangeModeButton.setVisibility(View.GONE);
                    }
                } // not Use Local Holidays
                else {
                    rangeModeButton.setVisibility(View.GONE);

                    this.holidayView.setVisibility(View.VISIBLE);
                }
            }



            // A calendar holiday type may overwrite the text set above; the lookup is skipped
            // while LunarDate.cache is null.
            if (Settings.calendarType > 0) {

                // in case not yet loaded
                if(LunarDate.cache != null)
                {
                    TextHolder textHolder = CalendarUtils.getHoliday(lastDay, lastMonth - 1, lastYear);

                    if (textHolder != null) {

                        String separator = " ";

                        // Regions A and B use a two-space separator after the holiday text instead
                        // of one.
                        if (CalendarUtils.isRegionA(this.context) || CalendarUtils.isRegionB(this.context)) {
                            separator = "  ";
                        }

                        textHolder.text = CalendarUtils.localizeText(this.context, textHolder.text);
                        String converted = textHolder.text;

                        // The separator is appended only when neither lunar display setting is on.
                        if (!Settings.lunarCal && !Settings.japLunar) {
                            this.holidayView.setText(textHolder.text + separator);
                        }
                        else {
                            this.holidayView.setText(converted);
                        }

                        this.holidayView.setVisibility(View.VISIBLE);
                        this.holidayView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
                    }
                }

                // Add Hong Kong Public Holiday Name
                try {

                    // With Chinese and calendar type 1, an entry in HolidayLoader's index replaces
                    // the holiday text with the entry's label and the public-holiday string on a
                    // second line.
                    if (Settings.isChinese && Settings.calendarType == 1) {
                        // The key is month/day/year with a 1-based month, as HolidayLoader
                        // indexes it, for example "12/25/2024".
                        String key = lastMonth + "/" + lastDay + "/" + lastYear;
                        if (HolidayLoader.holidayIndex != null) {
                            ValueBundle find = HolidayLoader.holidayIndex.get(key);

                            String holidayText = this.holidayView.getText().toString();

                            if (find != null) {
                                if (holidayText.contains(find.label)) {
                                    this.holidayView.setText(find.label + "\n" + context.getString(R.string.stat_holiday_hk));
                                }
                                else {
                                    this.holidayView.setText(find.label + "\n" + context.getString(R.string.stat_holiday_hk));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }

        // Runs after the holiday text is final, because updateVisibility() decides on the day
        // control from that text.
        refreshEventLayout();

        updateVisibility();

    }

    
    
    /**
     * Shared by every instance and created on first use; Locale.US keeps the digits and separator
     * the same in every locale.
     */
    public static SimpleDateFormat monthDayFormat = null;



    
    public final void updateDescriptionSize()
    {
        if (rootView == null) {
            return;
        }
        
        // The two views are found again from rootView, so sizing works on whatever the inflated
        // layout holds.
        this.descriptionView = (TextView)rootView.findViewById(R.id.tvMergeDescription);
        this.holidayView = (TextView)rootView.findViewById(R.id.tvHolidayText);

        int size_tc = CalendarUtils.getDimenPx(context, R.dimen.merge_day_desc_font_size_tc);
        int size_en = CalendarUtils.getDimenPx(context,R.dimen.merge_day_desc_font_size_en);

        // Chinese uses the tc dimension for both texts and every other language the en dimension;
        // each value is passed as a DIP size.
        if (Settings.isChinese) {
            this.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size_tc);
            this.holidayView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size_tc);
        }
        else {
            this.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size_en);
            this.holidayView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size_en);
        }
    }



    public void setDate(int year, int month, int day, boolean unusedFlag)
    {
        // Ignored completely, fields included, until replaceFragment() has created the fragment.
        if (this.fragment != null) {
            this.year = year;
            this.month = month;
            this.day = day;

            // Moving to a date always leaves event mode and clears the alternate date, so the
            // header shows exactly the given day.
            this.eventMode = false;

            this.altMonth = -1;
            this.altYear = -1;
            this.altDay = -1;

            // The fragment reloads first, then the header is rebuilt from the new fields.
            this.fragment.updateDate(this.context, rangeMode, year, month, day);

            this.bindListeners();
            updateTitle();
        }
    }
    
    public void setEventMode()
    {
        if (this.fragment != null) {
            // Switches to the event list around the stored date and drops any alternate date
            // before the fragment and header are updated.
            this.eventMode = true;


            this.altMonth = -1;
            this.altYear = -1;
            this.altDay = -1;




            this.fragment.updateEventDate(this.context, rangeMode, this.year, this.month, this.day);

            this.bindListeners();
            updateTitle();
        }
    }

    public final void onResumeHook()
    {
    }

    
    public final void updateShowMonthButton()
    {
        try {

            if(showMonthButton!=null)
            {
                if(context!=null)
                {
                    // The month button shows only in region B or region A; with no button or no
                    // context nothing changes, and any exception is printed and dropped.
                    if (CalendarUtils.isRegionB(context)) {
                        showMonthButton.setVisibility(View.VISIBLE);
                    }
                    else if (CalendarUtils.isRegionA(context)) {
                        showMonthButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        showMonthButton.setVisibility(View.GONE);
                    }
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
    }


    public static void startActivitySafely(Context context, Intent call) {
        // Logs a fixed message through Logger before starting; a null intent is ignored, and the
        // context must not be null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (call == null) {
            return;
        }
        context.startActivity(call);
    }
}
