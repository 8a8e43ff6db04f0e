package info.selmevia.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The main calendar screen: a pager of week pages (EightDayFragment) over the agenda header
 * (MainMergeLayout) and its list. Week pages post the day menu and add requests to handler; the
 * header's day arrows post DateChangeEvents on eventBus.
 */
public class MainActivity extends AdActivity {

    /**
     * The calendar permissions the app needs before it shows anything.
     */
    public static String[] requiredPermissions = new String[]{
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };

    /**
     * The event last opened for viewing or editing; the event screens and editors read it.
     */
    public static CalendarEvent selectedEvent = null;

    /**
     * The date pickers end on 1 January of this year, and the year pickers with it: the lunar
     * tables end with 2099.
     */
    public static int maxYear = 2100;

    public static boolean blockDescendantFocus = false;

    /**
     * Set once the main screen has loaded its first week; the event reader then keeps using its
     * per-range cache.
     */
    public static boolean readyFlag = false;

    /**
     * Set while the main screen is in front, so background jobs leave the work to it.
     */
    public static boolean skipBackgroundWork = false;

    /**
     * False until the Taiwan or Singapore forecast of today has been stored; until then the week
     * page accepts the forecast window one day longer.
     */
    public static boolean twForecastReady = false;
    public static boolean sgForecastReady = false;

    public static boolean locationPicked = false;

    public static String appFolderName = "SelmeviaCalendar";
    public static String backupFolderName = "backup";
    public static String attachmentFolderName = "attachment";

    /**
     * Week pages: one week each, TODAY_PAGE holds the week of today. 10500 weeks (201 years) on
     * either side reach every date the date pickers offer, 1900 to maxYear, from any today in it.
     */
    public static final int WEEK_PAGES = 21000;
    public static final int TODAY_PAGE = WEEK_PAGES / 2;

    public Handler handler;
    public EventBus eventBus;
    public ViewPager weekPager;
    public WeekPagerAdapter adapter;
    public MainMergeLayout mergeLayout;

    /**
     * The first day of the week shown at TODAY_PAGE, at midnight.
     */
    public Calendar todayWeekStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the start screen StartActivity asked for (splashScreenStyle), before the window exists
        SplashScreenHelper.install(this);
        super.onCreate(savedInstanceState);

        Settings.getInstance(this).initPreferences();
        ActivityHelper.apply(this);
        CalendarService.initResources(this);
        Settings.putIntPref(this, "sp_launch_count", CalendarUtils.getLaunchCount(this) + 1);

        App.mainActivity = this;
        AppSettings.activity = this;
        AppSettings.eventUtils = new EventUtils();
        AppState.instance = new AppState(this);
        AppState.monthViewOpener = new MonthViewOpener(this);
        AppState.viewState = 1;

        handler = new Handler(Looper.getMainLooper());
        eventBus = new EventBus();
        eventBus.register(this);

        setContentView(R.layout.activity_main);

        if (!PermissionHelper.hasPermissions(this, requiredPermissions)) {
            Toast.makeText(this, getString(R.string.require_calendar_permission), Toast.LENGTH_LONG).show();
        }

        Calendar today = Calendar.getInstance();
        AppState.selectedDate.calendar = (Calendar) today.clone();
        todayWeekStart = weekStartOf(today);

        weekPager = (ViewPager) findViewById(R.id.weekPager);
        adapter = new WeekPagerAdapter(getSupportFragmentManager());
        AppState.instance.adapter = adapter;
        weekPager.setAdapter(adapter);
        weekPager.setCurrentItem(TODAY_PAGE, false);
        weekPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onWeekSelected(position);
            }
        });

        mergeLayout = (MainMergeLayout) findViewById(R.id.mainMergeLayout);
        mergeLayout.setEventBus(eventBus);
        Calendar start = weekStartOf(today);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 6);
        mergeLayout.setup(this, 0,
                start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DATE),
                start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DATE),
                end.get(Calendar.YEAR), end.get(Calendar.MONTH) + 1, end.get(Calendar.DATE),
                -1, -1, -1, getSupportFragmentManager(), true);

        readyFlag = true;

        prepareConsentBanner(false);

        // the app lock: while a password is stored, it is asked before the main screen is used
        if (savedInstanceState == null && com.android.lock.LockManager.getInstance(this).getPassword() != null) {
            startActivityForResult(new Intent(this, LockActivity.class).putExtra("ARG_LOCK_MODE", 2), 21);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        skipBackgroundWork = true;
        // the settings screen changed the theme or what the pages show
        if (AppPreferenceActivity.restartPending) {
            AppPreferenceActivity.restartPending = false;
            // the new screen builds its week pages afresh: kept ones would keep the old first day of the week
            weekPager.setSaveEnabled(false);
            weekPager.setAdapter(null);
            recreate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        skipBackgroundWork = false;
    }

    @Override
    public void onDestroy() {
        if (App.mainActivity == this) {
            App.mainActivity = null;
            AppSettings.activity = null;
            AppState.instance = null;
            AppState.monthViewOpener = null;
        }
        super.onDestroy();
    }

    /**
     * Midnight of the first day of the week that holds cal, by the week start setting.
     */
    public static Calendar weekStartOf(Calendar cal) {
        Calendar start = CalendarUtils.toCalendar(cal.get(Calendar.DATE), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
        int firstDay = MiniMonthView.getWeekStartDay();
        int back = (start.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
        start.add(Calendar.DATE, -back);
        return start;
    }

    /**
     * Page index of the week that holds cal.
     */
    public int pageOf(Calendar cal) {
        long days = Math.round((weekStartOf(cal).getTimeInMillis() - todayWeekStart.getTimeInMillis()) / 86400000.0);
        return TODAY_PAGE + (int) Math.floorDiv(days, 7L);
    }

    /**
     * First day of the week shown at a page.
     */
    public Calendar weekStartAt(int position) {
        Calendar cal = (Calendar) todayWeekStart.clone();
        cal.add(Calendar.DATE, (position - TODAY_PAGE) * 7);
        return cal;
    }

    /**
     * A swipe moves the selected day by whole weeks and shows the new week's events in the
     * agenda.
     */
    public void onWeekSelected(int position) {
        Calendar selected = AppState.selectedDate.calendar;
        int weeks = position - pageOf(selected);
        if (weeks != 0) {
            selected.add(Calendar.DATE, weeks * 7);
        }
        showWeekAgenda(weekStartAt(position));
    }

    public void showWeekAgenda(Calendar start) {
        if (mergeLayout == null || !mergeLayout.initialized) {
            return;
        }
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 6);
        mergeLayout.year = mergeLayout.startYear = start.get(Calendar.YEAR);
        mergeLayout.month = mergeLayout.startMonth = start.get(Calendar.MONTH) + 1;
        mergeLayout.day = mergeLayout.startDay = start.get(Calendar.DATE);
        mergeLayout.endYear = end.get(Calendar.YEAR);
        mergeLayout.endMonth = end.get(Calendar.MONTH) + 1;
        mergeLayout.endDay = end.get(Calendar.DATE);
        mergeLayout.setEventMode();
    }

    /**
     * Moves the selected day by offset days (a tap in a week page's mini month): the pager shows
     * that day's week and the agenda shows the day.
     */
    public void goToDayOffset(int offset) {
        Calendar cal = (Calendar) AppState.selectedDate.calendar.clone();
        cal.add(Calendar.DATE, offset);
        goToDate(cal);
    }

    public void goToDate(Calendar cal) {
        AppState.selectedDate.calendar = (Calendar) cal.clone();
        int page = pageOf(cal);
        if (page < 0 || page >= WEEK_PAGES) {
            return;
        }
        if (weekPager.getCurrentItem() != page) {
            weekPager.setCurrentItem(page, false);
        }
        if (mergeLayout != null && mergeLayout.initialized) {
            mergeLayout.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), false);
        }
    }

    /**
     * The header's previous and next day arrows.
     */
    @Subscribe
    public void onDateChange(final DateChangeEvent event) {
        if (event != null && event.calendar != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    goToDate(event.calendar);
                }
            });
        }
    }

    /**
     * Day menu of a long-pressed day box: open the day, add an event, show the day in the
     * agenda, and in lunar regions or Japanese the lunar date page.
     */
    public void showDayMenu(final DayCell dayCell) {
        if (isFinishing()) {
            return;
        }
        final ArrayList<String> items = new ArrayList<String>();
        items.add(getString(R.string.open_day_view));
        items.add(getString(R.string.add_event));
        items.add(getString(R.string.show_in_agenda));
        final boolean lunar = CalendarUtils.isLunarRegion(this) || Settings.isJapanese;
        if (lunar) {
            items.add(getString(R.string.lunar_date_check));
        }
        String title = CalendarService.fullDateFormat != null
                ? CalendarService.fullDateFormat.format(CalendarUtils.toCalendar(dayCell.day, dayCell.month - 1, dayCell.year).getTime())
                : dayCell.year + "/" + dayCell.month + "/" + dayCell.day;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            openDayView(dayCell);
                        } else if (which == 1) {
                            addEventOn(dayCell);
                        } else if (which == 2) {
                            goToDate(CalendarUtils.toCalendar(dayCell.day, dayCell.month - 1, dayCell.year));
                        } else if (which == 3) {
                            Intent intent = new Intent(MainActivity.this, LunarDateCheckActivity.class);
                            intent.putExtra("day", dayCell.day);
                            intent.putExtra("month", dayCell.month);
                            intent.putExtra("year", dayCell.year);
                            startActivity(intent);
                        }
                    }
                })
                .show();
    }

    public void openDayView(DayCell dayCell) {
        Intent intent = new Intent(this, GCalendar_DayViewActivity.class);
        intent.putExtra("day", dayCell.day);
        intent.putExtra("month", dayCell.month);
        intent.putExtra("year", dayCell.year);
        startActivity(intent);
    }

    /**
     * Adds an event on a day (month 1-based), starting at 9:00: in the quick dialog when quick
     * edit is on, else in the full editor (request code 3).
     */
    public void addEventOn(DayCell dayCell) {
        Calendar start = CalendarUtils.toCalendar(dayCell.day, dayCell.month - 1, dayCell.year);
        start.set(Calendar.HOUR_OF_DAY, 9);
        if (Settings.quickEdit) {
            QuickAddEventDialog.newInstance(false, false, start.getTimeInMillis())
                    .show(getSupportFragmentManager(), "quickAdd");
            return;
        }
        Intent intent = new Intent(this, AddGCalendarEventActivity.class);
        intent.putExtra("mode", "add_dayview");
        intent.putExtra("allday", false);
        intent.putExtra("startmillis", start.getTimeInMillis());
        intent.putExtra("eventname", "");
        intent.putExtra("iconNum", -1);
        intent.putExtra("forcetime", true);
        startActivityForResult(intent, 3);
    }

    /**
     * The month view of the selected month: a grid of day boxes, one month a page.
     */
    public void openMonthView() {
        Calendar cal = AppState.selectedDate.calendar;
        MonthViewDialog.show(this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
    }

    /**
     * Reloads the week pages and the agenda list, after events, calendars or settings changed.
     */
    public void reloadPages() {
        EventLoader.clearAllCaches();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        menu.findItem(R.id.action_statutory_holiday_hk).setVisible(Settings.isCalendarType1AndRegion());
        detectDebugMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Class<?> screen = null;
        if (id == R.id.action_go_to_date) {
            Calendar cal = AppState.selectedDate.calendar;
            new GoToDateDialog(this, new android.app.DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
                    goToDate(CalendarUtils.toCalendar(day, month, year));
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).show();
        } else if (id == R.id.action_select_calendar) {
            if (PermissionHelper.hasPermissions(this, requiredPermissions)) {
                startActivityForResult(new Intent(this, GCalendarSelectActivity.class), 2);
            } else {
                androidx.core.app.ActivityCompat.requestPermissions(this, requiredPermissions, 9);
            }
        } else if (id == R.id.action_settings) {
            screen = AppPreferenceActivity.class;
        } else if (id == R.id.action_year_view) {
            screen = YearActivity.class;
        } else if (id == R.id.action_monthly_agenda) {
            screen = MonthlyAgendaListActivity.class;
        } else if (id == R.id.action_today_history) {
            screen = TodayHistoryActivity.class;
        } else if (id == R.id.action_lunar_check) {
            screen = LunarDateCheckActivity.class;
        } else if (id == R.id.action_year_convertor) {
            screen = YearSystemConvertorActivity.class;
        } else if (id == R.id.action_taisai) {
            screen = TaisaiActivity.class;
        } else if (id == R.id.action_star28) {
            screen = Star28ShowActivity.class;
        } else if (id == R.id.action_nine_star_year) {
            screen = Lunar9SqYearActivity.class;
        } else if (id == R.id.action_nine_star_month_day) {
            screen = Lunar9StarMonthDayActivity.class;
        } else if (id == R.id.action_statutory_holiday_hk) {
            screen = StatutoryHolidayHkActivity.class;
        } else if (id == R.id.action_add_diary) {
            screen = AddDiaryActivity.class;
        } else if (id == R.id.action_reminders) {
            screen = ReminderViewerActivity.class;
        } else if (id == R.id.action_remove_ads) {
            screen = UpgradeActivity.class;
        } else if (id == R.id.action_lock) {
            // set a password, or remove the stored one
            int lockMode = com.android.lock.LockManager.getInstance(this).getPassword() == null ? 1 : 3;
            startActivity(new Intent(this, LockActivity.class).putExtra("ARG_LOCK_MODE", lockMode).putExtra("ARG_LOCK", 0));
        } else if (id == R.id.action_about) {
            screen = AboutActivity.class;
        } else if (id == R.id.action_log) {
            screen = LogActivity.class;
        } else {
            return super.onOptionsItemSelected(item);
        }
        if (screen != null) {
            startActivity(new Intent(this, screen));
        }
        return true;
    }

    /**
     * Results of the screens started from here and from the fragments it hosts: 2 calendar
     * selection, 3 and 10 add (editor, quick add), 5 view or edit, 17 to 20 the weather screens, 21
     * the app lock (left without the password, it closes the app).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                onCalendarSelectResult(resultCode, this);
                break;
            case 3:
            case 5:
                notifyEventChanged(resultCode, this);
                break;
            case 10:
                if (data != null && data.getExtras() != null) {
                    Intent intent = new Intent(this, AddGCalendarEventActivity.class);
                    intent.putExtras(data.getExtras());
                    intent.putExtra("mode", "add_dayview");
                    intent.putExtra("startmillis", data.getLongExtra("calEventStartTimeMillis", System.currentTimeMillis()));
                    startActivityForResult(intent, 3);
                }
                break;
            case 17:
            case 18:
            case 19:
            case 20:
                onWeatherUpdated(this);
                break;
            case 21:
                if (resultCode != RESULT_OK) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 9) {
            PermissionHelper.handlePermissionResult(this, new Runnable() {
                @Override
                public void run() {
                    EventLoader.refreshCalendarCache(MainActivity.this, true);
                    reloadPages();
                }
            }, getString(R.string.require_calendar_permission), requestCode, requiredPermissions);
        }
    }

    /**
     * Reloads the main screen if it is open; a position of 0 or more also moves the pager there.
     */
    public static void reloadContent(int position, Context context) {
        MainActivity activity = App.mainActivity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (position >= 0 && position < WEEK_PAGES) {
            activity.weekPager.setCurrentItem(position, false);
        }
        activity.reloadPages();
    }

    /**
     * After the shown calendars changed: reread them, then reload.
     */
    public static void onCalendarSelectResult(int resultCode, Context context) {
        if (resultCode == Activity.RESULT_OK) {
            EventLoader.refreshCalendarCache(context, true);
            reloadContent(-1, context);
        }
    }

    /**
     * After an event was added, changed or deleted.
     */
    public static void notifyEventChanged(int resultCode, Context context) {
        if (resultCode == Activity.RESULT_OK) {
            EventLoader.clearAllCaches();
            reloadContent(-1, context);
        }
    }

    public static void onWeatherUpdated(Context context) {
        twForecastReady = WeatherUtils.hasTodayForecast(context);
        sgForecastReady = WeatherForecastLoader.hasForecastToday(context);
        DatabaseUtils.clearCache();
        reloadContent(-1, context);
    }

    public static void setLocationPicked(Context context, boolean picked) {
        locationPicked = picked;
    }

    /**
     * Xiaomi's MIUI needs its own battery setting for reminders to arrive.
     */
    public static boolean needsMiOptimization() {
        return CalendarUtils.isXiaomiDevice();
    }

    /**
     * Week pages; the agenda list is reloaded with them.
     */
    public class WeekPagerAdapter extends FragmentStatePagerAdapter {

        public WeekPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            Calendar start = weekStartAt(position);
            return EightDayFragment.newInstance(start.get(Calendar.DATE), start.get(Calendar.MONTH) + 1, start.get(Calendar.YEAR));
        }

        @Override
        public int getCount() {
            return WEEK_PAGES;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (mergeLayout != null && mergeLayout.getFragment() != null) {
                mergeLayout.getFragment().refreshAll();
            }
        }
    }
}
