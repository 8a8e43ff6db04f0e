/*
 * Keeps the app's home-screen widgets, its ongoing week-strip status notification and its pinned
 * sticky-note notifications in step with calendar data and the clock. onCreate fills shared static
 * state through initialize, loads events on a RefreshThread, registers runtime receivers for time,
 * screen and locale broadcasts, and from Android 8 adds a provider observer and two periodic jobs.
 * Most methods are static and take a Context, so widgets and receivers call refreshViews or
 * updateStatusNotification directly, though several paths read instance and need the running
 * service. updateWeekView renders the seven-column strip from the static events list and records
 * the shown range in weekStart and weekEnd.
 */
package info.selmevia.calendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.speech.tts.TextToSpeech;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import info.selmevia.calendar.alerts.AlertReceiver;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * A started, unbound service whose state lives mostly in static fields, so any caller holding a
 * Context can reach it. onStartCommand returns START_STICKY, so after the process is killed the
 * system recreates the service and calls onStartCommand again with a null intent, which the flag
 * handling there treats as neither a user start nor a widget start.
 */
public class CalendarService extends Service
{
    public static boolean started = false;
    /**
     * Set in onCreate before any other work and cleared right after super.onDestroy.
     * refreshEvents, both sticky-note loops, Notifier.refresh, RefreshThread and the holiday
     * loading in initResources pass instance rather than their own Context, so those paths act
     * only while the service exists.
     */
    public static CalendarService instance = null;
    /**
     * True from onCreate until onDestroy starts; it moves together with instance.
     */
    public static boolean running = false;

    private static GoogleApiClient googleApiClient = null;
    private static LocationListener locationListener = null;

    public static String[] displayNames = null;
    public static String dataFileName = "Calendar-data";

    /**
     * The empty string is the "not loaded" marker: initResources loads noEventText, noTitle and
     * weekStartDay only while it is empty, and LocaleReceiver empties it to force those localized
     * values to be read again.
     */
    public static String noEventText = "";
    public static String noTitle = "";
    public static int weekStartDay = 0;
    public static boolean is24Hour = false;
    public static String[] seasonNames = null;
    static String lastMessage = "";
    static Calendar now = Calendar.getInstance();
    public static String dataText = "";
    /**
     * Source of the week strip. buildDayInfo scans it once for each of the seven columns and takes
     * an event when its dateKey equals the column's "MM/dd" text; the list is read as it stands,
     * with no reload in that code.
     */
    public static ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
    /**
     * The default preferences that registerPrefsListener attached to; unregisterPrefsListener does
     * nothing while this is null.
     */
    private static SharedPreferences preferences;
    /**
     * Kept statically so unregisterPrefsListener removes the exact listener registered.
     * SharedPreferences holds change listeners only through weak references, so this field is also
     * what keeps the PrefsListener from being garbage collected.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Fetched lazily by updateStatusNotification, cancelStickyNote and showStickyNote, then reused
     * by all three.
     */
    private static NotificationManager notificationManager;
    private static Notification statusNotification;
    /**
     * Created once by startStatusService; later calls reuse it and only start it again with the
     * new Context.
     */
    private static Notifier notifier;

    public static String[] eventLabels;

    /**
     * Filled by initDateFormats in its three tiers. chineseDateFormat is the same object as
     * fullDateFormat, and dateTimeFormat, timeOnlyFormat, timeDateFormat and timeFormat follow
     * is24Hour and the Chinese or Japanese setting as they stood at the last rebuild.
     * SimpleDateFormat is not thread-safe, so these shared instances need outside coordination
     * when used from several threads.
     */
    public static SimpleDateFormat fullDateFormat,
            yearMonthFormat,
            monthDayFormat,
            shortDateFormat,
            shortYearDateFormat,
            timeFormat,
            timeOnlyFormat,
            timeDateFormat,
            monthFormat,
        yearFormat,
        yearDotMonthFormat,
        monthYearFormat,
        dayFormat,
        weekdayLongFormat,
        monthLongFormat,
        monthLongYearFormat,
        koreanDateFormat,
        dottedDateFormat,
        weekdayFormat,
        weekdayShortFormat,
        amPmFormat,
        chineseDateFormat,
        chineseMonthFormat,
        koreanMonthFormat,
        dateTimeFormat,
        longDateFormat;

    /**
     * dateFormat being null is what starts the third tier in initDateFormats. In Chinese or
     * Japanese it is a SimpleDateFormat, otherwise the device date format from
     * android.text.format.DateFormat. defaultDateFormat is set to the same object at the end of
     * each rebuild.
     */
    public static DateFormat dateFormat,
        defaultDateFormat;

    /**
     * Written by every updateWeekView: weekStart at 00:00:00.000 of the first column and weekEnd
     * at 23:59:59.000 of the seventh, so together they bound the seven days drawn in the strip,
     * including after the fallback to the previous week.
     */
    public static Calendar weekStart,
        weekEnd;

    public static String statusText;

    /**
     * Keyed "year/month/day" with a one-based month, prefixed with "s" for setLunarTextShort.
     * Shared by both lunar text methods and never cleared.
     */
    private static Hashtable<String, LunarDayCache> lunarDayCache = new Hashtable<String, LunarDayCache>();
    /**
     * Set by updateWeekView from notificationBgColorArray. getTextColor, getSecondaryTextColor and
     * setTodayBar pick light or dark text from it, so they read 0 until the first week view has
     * been built.
     */
    private static int notificationBgColor = 0;
    /**
     * Loaded once by initResources from three resource arrays; null means not loaded yet, and the
     * three are always filled together.
     */
    public static String[] boxColorBgs = null;
    public static String[] boxColorTexts = null;
    public static String [] selectedBoxColorBgs = null;
    /**
     * Filled in onCreate from Utils.isLunarEnabled, so it reflects the state at the time the
     * service was created.
     */
    public static boolean isLunarEnabled = false;
    /**
     * Created at most once by initTextToSpeech, while it is null and Settings.ttsEnabled is set;
     * the engine binds in the background and reports through TtsInitListener.
     */
    public static TextToSpeech tts;
    public static String noTitleText;

    PowerManager powerManager;
    /**
     * Read from the "startbyuser" and "startbywidget" extras on each onStartCommand and reset to
     * false when the intent is null.
     */
    private boolean startedByUser = false;
    private boolean startedByWidget = false;
    /**
     * One receiver object registered under both screen filters; a single unregisterReceiver in
     * onDestroy removes both registrations.
     */
    private ScreenReceiver screenReceiver = null;
    private IntentFilter screenOnFilter = null;
    private IntentFilter screenOffFilter = null;

    private IntentFilter timeFilter = null;
    private IntentFilter localeFilter = null;
    /**
     * Built together with the service object, so it holds this service from the start; onCreate
     * registers it and onDestroy unregisters it.
     */
    private BroadcastReceiver localeReceiver = new LocaleReceiver(this);

    /**
     * Registered in onCreate for minute ticks, clock changes and time zone changes; it keeps its
     * own last day of year to detect a date change.
     */
    private final BroadcastReceiver timeReceiver = new TimeReceiver(this);

    static void showStatusNotification(boolean forced, Context context)
    {
        updateStatusNotification(context);
    }

    // Reloads the calendar list and refreshes the widgets when the number of calendars changed
    static void reloadCalendars(Context context)
    {
        // The size is read before the reload so an added or removed calendar is noticed. A change
        // that keeps the count, such as a renamed or recolored calendar, reloads the list but
        // leaves the widgets as they are.
        int size = EventCache.calendars.size();
        EventCache.loadCalendars(context, true);
        if (size != EventCache.calendars.size()) {
            refreshWidgets(context);
        }
    }

    /**
     * Reloads settings first so the widgets draw with current values. Nothing happens for a null
     * context or when CalendarUtils.canUpdateWidgets returns false. Unlike updateAllWidgets, this also
     * covers Point and Stickynote widgets and logs exceptions instead of throwing.
     */
    public static void refreshWidgets(Context context)
    {
        try
        {
            if ((context != null) && (CalendarUtils.canUpdateWidgets(context)))
            {
                Settings.getInstance(context).initPreferences();
                // The boolean differs per widget and between this method and updateAllWidgets:
                // DayWidget, LuckyWidget, GoodhourWidget, MonthbarWidget and MinimonthWidget get
                // false here but true there. What the flag does is decided inside each widget
                // class.
                MonthWidget.updateWidgets(context, true);
                DaytimeWidget.updateWidgets(context, true);
                DayWidget.updateWidgets(context, false);
                ClockdayWidget.updateWidgets(context, true);
                LuckyWidget.updateWidgets(context, false);
                DigitalclockWidget.updateWidgets(context);
                WorldclockWidget.updateWidgets(context, true);
                WeekWidget.updateWidgets(context, true);
                Week2Widget.updateWidgets(context, true);
                GoodhourWidget.updateWidgets(context, false);
                MonthbarWidget.updateWidgets(context, false);
                PointWidget.updateWidgets(context, false);
                StickynoteWidget.updateWidgets(context, false);
                MinimonthWidget.updateWidgets(context, false);
                CounterWidget.updateWidgets(context, false);
            }
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    /**
     * Answers whether any of twelve widget kinds is placed, returning true at the first class with
     * at least one id. PointWidget, StickynoteWidget and CounterWidget are not in the list, so a
     * home screen holding only those gives false, and a null context gives false as well.
     */
    public static boolean hasWidgets(Context context)
    {
        boolean found = false;
        if (context != null)
        {
            ArrayList widgetClasses = new ArrayList();
            widgetClasses.add(DigitalclockWidget.class);
            widgetClasses.add(WorldclockWidget.class);
            widgetClasses.add(MonthWidget.class);
            widgetClasses.add(WeekWidget.class);
            widgetClasses.add(Week2Widget.class);
            widgetClasses.add(DaytimeWidget.class);
            widgetClasses.add(DayWidget.class);
            widgetClasses.add(GoodhourWidget.class);
            widgetClasses.add(LuckyWidget.class);
            widgetClasses.add(ClockdayWidget.class);
            widgetClasses.add(MinimonthWidget.class);
            widgetClasses.add(MonthbarWidget.class);
            for (int x=0;x!=widgetClasses.size();x++)
            {
                if (getWidgetCount(context, (Class)widgetClasses.get(x)) > 0) return true;
            }
        }


        return found;
    }

    private static int getWidgetCount(Context context, Class<?> widgetClass)
    {
        int count = 0;

        try
        {
            // Asks the widget manager for the ids of this provider class; any exception is logged
            // and counted as 0, so an error looks the same as having no widgets.
            count = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, widgetClass)).length;
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        return count;
    }

    public static void updateAllWidgets(Context context)
    {
        // Same guard and settings reload as refreshWidgets, but without a try block, so an
        // exception from any widget reaches the caller, and PointWidget, StickynoteWidget and
        // CounterWidget are not updated.
        if ((context != null) && (CalendarUtils.canUpdateWidgets(context)))
        {
            Settings.getInstance(context).initPreferences();
            MonthWidget.updateWidgets(context, true);
            DaytimeWidget.updateWidgets(context, true);
            DayWidget.updateWidgets(context, true);
            ClockdayWidget.updateWidgets(context, true);
            LuckyWidget.updateWidgets(context, true);
            DigitalclockWidget.updateWidgets(context);
            WorldclockWidget.updateWidgets(context, true);
            WeekWidget.updateWidgets(context, true);
            Week2Widget.updateWidgets(context, true);
            GoodhourWidget.updateWidgets(context, true);
            MonthbarWidget.updateWidgets(context, true);
            MinimonthWidget.updateWidgets(context, true);
        }
    }

    public static void updateClockWidgets(Context context)
    {
        // Only the two clock widgets, without the canUpdateWidgets check and without the settings
        // reload that the other widget refreshes perform.
        if (context != null)
        {
            DigitalclockWidget.updateWidgets(context);
            WorldclockWidget.updateWidgets(context, true);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null makes any bind attempt fail; callers reach the service by starting it or
        // through its static members.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d("calendar", "***** Calendar Service RESTARTED BY SYSTEM ******");
        // running and instance are set before initialize and the refreshes below, because those
        // read instance instead of this.
        running = true;
        instance = this;
        // initialize has to run before the refreshes and the notification, since it loads
        // Settings, the date formats, the localized strings and the holiday index that they read.
        initialize(this);
        // RefreshThread loads calendars and events on its own thread while refreshStickyNotes,
        // refreshEvents and updateStatusNotification run here on the main thread, so both sides
        // use EventCache with no ordering between them.
        new RefreshThread().start();
        refreshStickyNotes(instance);
        refreshEvents(instance);
        // Posts or refreshes the status notification as soon as the service starts, before any
        // time or preference broadcast has arrived.
        updateStatusNotification(instance);
        isLunarEnabled = Utils.isLunarEnabled(instance);

        // TIME_TICK is delivered only to receivers registered at runtime, not to ones declared in
        // the manifest, so minute ticks arrive only while this service is alive. TimeReceiver
        // narrows the ticks down to date changes.
        this.timeFilter = new IntentFilter();
        this.timeFilter.addAction("android.intent.action.TIME_TICK");
        this.timeFilter.addAction("android.intent.action.TIME_SET");
        this.timeFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
        registerReceiver(this.timeReceiver, this.timeFilter);
        // Separate filters for SCREEN_ON and SCREEN_OFF, both handled by the same ScreenReceiver;
        // these two actions are also delivered only to receivers registered at runtime.
        this.screenOnFilter = new IntentFilter("android.intent.action.SCREEN_ON");
        this.screenOffFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
        this.screenReceiver = new ScreenReceiver();
        registerReceiver(this.screenReceiver, this.screenOnFilter);
        registerReceiver(this.screenReceiver, this.screenOffFilter);
        // A change of system language reaches LocaleReceiver, which rebuilds the date formats and
        // the localized texts.
        this.localeFilter = new IntentFilter("android.intent.action.LOCALE_CHANGED");
        registerReceiver(this.localeReceiver, this.localeFilter);

        // Arms the midnight redraw alarm each time the service is created.
        scheduleUpdates(instance);
        // The provider observer, the two periodic jobs, the doze wakeup and the delayed widget
        // update are set up only on Android 8 or later.
        if (Utils.isOreoOrLater())
        {
            // register returns at once when an observer already exists, so a restart of the
            // service within the same process keeps a single observer.
            ListenCalendarProviderChange4Oreo.register(this);

            Context context = instance;
            if(context != null) {
                try {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        // Cancelling id 19099 and then scheduling a job under the same id replaces
                        // the earlier job, so repeated service starts leave one periodic widget
                        // job.
                        scheduler.cancel(19099);
                        JobInfo.Builder builder = new JobInfo.Builder(19099, new ComponentName(context, UpdateWidgetJobService.class));
                        // Runs every 20 * 60 * 1000 = 1,200,000 ms on any network, not only while
                        // charging; a run asking to be retried backs off linearly starting at
                        // 60,000 ms.
                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                        builder.setBackoffCriteria(60 * 1000, JobInfo.BACKOFF_POLICY_LINEAR);
                        builder.setPeriodic(20 * 60 * 1000);
                        builder.setRequiresCharging(false);
                        // A persisted job survives reboots; JobScheduler requires the
                        // RECEIVE_BOOT_COMPLETED permission for that, and without it schedule
                        // throws, which the catch below only logs.
                        builder.setPersisted(true);
                        scheduler.schedule(builder.build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            context = instance;
            if(context != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        scheduler.cancel(18088);
                        // Same replace-by-id pattern with id 18088 for UpdateAllWeatherJobService:
                        // every 1000 * 60 * 60 * 8 = 28,800,000 ms, which is 8 hours, backing off
                        // linearly from 15 minutes.
                        JobInfo.Builder builder = new JobInfo.Builder(18088, new ComponentName(context, UpdateAllWeatherJobService.class));
                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                        builder.setBackoffCriteria(60 * 1000 * 15, JobInfo.BACKOFF_POLICY_LINEAR);
                        builder.setPeriodic(1000 * 60 * 60 * 8);
                        builder.setRequiresCharging(false);
                        builder.setPersisted(true);
                        scheduler.schedule(builder.build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            WakeupDozeReceiver.scheduleWakeup(instance);

            CalendarService service = instance;
            if (service != null) {
                try {
                    // DelayedWidgetUpdate runs on the main thread 30 * 1000 ms after onCreate; the
                    // pending Handler message keeps a reference to this service until it runs,
                    // even if the service is destroyed first.
                    if (Utils.isOreoOrLater()) {
                        (new Handler(Looper.getMainLooper())).postDelayed(new DelayedWidgetUpdate(this, service), 30 * 1000);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void initialize(Context context)
    {
        if (context != null)
        {
            // setupContext stores the application context that Utils.channel and Utils.requestSync
            // read later. LunarDate.init runs before initResources, which can call
            // LunarDate.loadYear, and initTextToSpeech comes last because it reads
            // Settings.ttsEnabled that initResources has just reloaded.
            Utils.setupContext(context);
            LunarDate.init(context);
            initResources(context);

            initTextToSpeech(context);
        }
    }

    public static void cancelStickyNotes(Context context)
    {
        // Cancels the pinned notification of every note tied to a sticky-note widget that still
        // exists and whose tag starts with "1"; notes of removed widgets, or with a null or
        // different tag, are left untouched.
        if (context != null) {
            try {
                ComponentName componentName = new ComponentName(context.getApplicationContext(), StickynoteWidget.class);
                int[] widgetIds = AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(componentName);
                // Widget ids are keyed as strings because a note holds its widget id as text in its
                // title, looked up here and parsed before use.
                Hashtable<String, Boolean> hashtable = new Hashtable<String, Boolean>();
                int x;
                for (x = 0; x != widgetIds.length; x++)
                {
                    int i = widgetIds[x];
                    hashtable.put(String.valueOf(i), true);
                }
                // The note database is opened with instance, not the context argument, so this
                // walk needs the running service.
                NoteDatabase noteDb = new NoteDatabase(instance);
                List<StickynoteRecord> notes = noteDb.getAllNotes();
                for (x = 0; x != notes.size(); x++)
                {
                    StickynoteRecord note = notes.get(x);
                    // containsKey matches only when title is exactly the decimal text
                    // String.valueOf produced for a widget id, so the parseInt that follows gets
                    // that int back.
                    if (note != null)
                    if ((hashtable.containsKey(note.title)) &&
                            (note.tag != null))
                        if (note.tag.startsWith("1"))
                            cancelStickyNote(Integer.parseInt(note.title), instance);
                }
                noteDb.close();
            }
            catch (Exception localException) {
                localException.printStackTrace();
            }
        }
    }

    public static void refreshEvents(Context context)
    {
        // With the status notification on, events reload through Notifier, which also reposts the
        // notification; otherwise only EventCache is refreshed, using instance rather than
        // context, and any exception there is logged. Exceptions from startStatusService are not
        // caught here.
        if (Settings.calendarNotification)
            startStatusService(context);
        else
        {
            try
            {
                EventCache.refresh(instance);
            }
            catch (Exception localException)
            {
                localException.printStackTrace();
            }
        }
    }

    public static void refreshStickyNotes(Context context) {
        // Same walk as cancelStickyNotes, but each note tied to an existing sticky-note widget
        // with a tag starting with "1" is reposted through showStickyNote, again reading the notes
        // through instance.
        if (context != null) {
            try {
                ComponentName componentName = new ComponentName(context.getApplicationContext(), StickynoteWidget.class);
                int[] widgetIds = AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(componentName);
                Hashtable<String, Boolean> hashtable = new Hashtable<String, Boolean>();
                int x;
                for (x = 0; x != widgetIds.length; x++) {
                    int i = widgetIds[x];
                    hashtable.put(String.valueOf(i), true);
                }
                NoteDatabase noteDb = new NoteDatabase(instance);
                List<StickynoteRecord> notes = noteDb.getAllNotes();
                for (x = 0; x != notes.size(); x++) {
                    StickynoteRecord note = notes.get(x);
                    if (note != null)
                        if ((hashtable.containsKey(note.title)) &&
                                (note.tag != null))
                            if (note.tag.startsWith("1"))
                                showStickyNote(Integer.parseInt(note.title), note, instance);
                }
                noteDb.close();
            }
            catch (Exception localException) {
                localException.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reloads Settings after a configuration change, using instance; the date formats are not
        // rebuilt here, which LocaleReceiver does on a change of language.
        Settings.getInstance(instance).initPreferences();
    }

    public static void initResources(Context context)
    {
        if (context != null)
        {
            // Settings, the short date formats and the holiday index run on every call; each block
            // below checks its own cached value and loads only once, so after the first call most
            // of the work is these reloads.
            Settings.getInstance(context).initPreferences();
            initDateFormats(context, false);
            // Indexes whatever holidays are loaded at this point; when the block below loads them
            // for the first time it calls indexHolidays again.
            AppInit.run();

            // seasonNames being null marks the first call; only then are the season names read and
            // LunarDate loads the current year.
            if ((seasonNames == null) &&
                    (context != null))
            {
                seasonNames = context.getResources().getStringArray(R.array.season24Array);
                LunarDate.loadYear(Calendar.getInstance().get(Calendar.YEAR));
            }

            try
            {
                // Holidays load only when miniWeekCalendarColorIndex is 1 and the list is empty.
                // For a current year Y it adds Y, then Y - 1, then Y + 1, and indexes the result;
                // a failure is logged and keeps whatever was added before it.
                if ((Settings.miniWeekCalendarColorIndex == 1) &&
                        (context != null)) {
                    if (HolidayLoader.holidays == null) {
                        HolidayLoader.holidays = new ArrayList<>();
                    }
                    if (HolidayLoader.holidays.size() == 0) {
                        int year = Calendar.getInstance().get(Calendar.YEAR);
                        HolidayLoader.holidays = HolidayLoader.addHolidays(instance, HolidayLoader.holidays, year);
                        HolidayLoader.holidays = HolidayLoader.addHolidays(instance, HolidayLoader.holidays, year - 1);
                        HolidayLoader.holidays = HolidayLoader.addHolidays(instance, HolidayLoader.holidays, year + 1);
                        HolidayLoader.indexHolidays();
                    }
                }
            }
            catch (Exception localException2)
            {
                localException2.printStackTrace();
            }
            // An empty noEventText means the localized strings are missing, on the first call or
            // after LocaleReceiver cleared it; weekStartDay is read from Helper in the same step.
            if ((context != null) &&
                    (noEventText.equals(""))) {
                noEventText = context.getString(R.string.no_event);
                context.getString(R.string.all_day);
                weekStartDay = Helper.getWeekStartDay();
                noTitle = context.getString(R.string.no_title);
            }

            // The three color arrays are loaded together, keyed on boxColorBgs alone.
            if ((context != null) &&
                    (boxColorBgs == null))
            {
                boxColorBgs = context.getResources().getStringArray(R.array.boxColorBgArray);
                boxColorTexts = context.getResources().getStringArray(R.array.boxColorTextArray);
                selectedBoxColorBgs = context.getResources().getStringArray(R.array.selectedBoxColorBgArray);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // Stores the application context again on each start command, before the flags are read.
        Utils.setupContext(this);

        try
        {
            // A null intent is how the system restarts a START_STICKY service, so both flags fall
            // back to false and nothing is launched.
            if (intent == null)
            {
                this.startedByUser = false;
                this.startedByWidget = false;
            }
            else
            {
                this.startedByUser = intent.getBooleanExtra("startbyuser", false);
                this.startedByWidget = intent.getBooleanExtra("startbywidget", false);
            }

            // startbyuser wins when both extras are true; at most one activity is started per
            // command.
            if (this.startedByUser)
            {
                intent = new Intent();
                intent.setClass(this, MainActivity.class);
                // Required when a Service starts an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.d("calendar", "### START BY USER Request...");
            }
            else if (this.startedByWidget)
            {
                // ShortcutAddEventActivity builds the intent; setFlags then replaces any flags the
                // built intent carried with NEW_TASK alone.
                intent = ShortcutAddEventActivity.createShortcutIntent(this);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        catch (Exception localException)
        {
            // A failed launch is only logged, and the command still returns START_STICKY.
            localException.printStackTrace();
        }

        Log.d("calendar", "@@@ 2. CalendarService onStartCommand....");
        return START_STICKY;
    }

    public static void scheduleUpdates(Context context)
    {
        // Either branch ends in scheduleRefresh, which arms the same single alarm.
        if (info.selmevia.calendar.Settings.isChinese) {
            Utils.scheduleLocalizedUpdates(context);
        }
        else
            Utils.scheduleDefaultUpdates(context);
    }

    @Override
    public void onDestroy()
    {
        // super.onDestroy comes first, then instance and running are cleared before the receivers
        // go, so static helpers reached during teardown already see the service as gone.
        super.onDestroy();
        running = false;
        instance = null;

        try
        {
            // Each unregister sits in its own try, since unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered; one failure does not
            // stop the others.
            unregisterReceiver(this.timeReceiver);
        }
        catch (Exception localException3)
        {
            localException3.printStackTrace();
        }
        try
        {
            if (this.screenReceiver != null)
            {
                unregisterReceiver(this.screenReceiver);
            }
            this.screenReceiver = null;
        }
        catch (Exception localException2)
        {
            localException2.printStackTrace();
        }
        try
        {
            if (this.localeReceiver != null)
            {
                unregisterReceiver(this.localeReceiver);
            }
        } catch (Exception localException1) {
            localException1.printStackTrace();
        }
        try
        {
            // Unregistering also nulls the observer field, which lets the next onCreate register a
            // fresh observer.
            ListenCalendarProviderChange4Oreo.unregister(this);
        }
        catch (Exception localException4)
        {
            localException4.printStackTrace();
        }
        return;
    }

    /**
     * Three tiers. The first block is built once. The two short formats are rebuilt on every call.
     * The third block is built once or whenever rebuild is true. Each format keeps the locale
     * it was created with until it is rebuilt.
     */
    public static void initDateFormats(Context context, boolean rebuild)    {
        if (context != null)
        {
            // fullDateFormat being null marks the first call. chineseDateFormat gets the same
            // object, and this tier keeps the locale of the first call even after a language
            // change.
            if (fullDateFormat == null) {
                Locale locale = Locale.getDefault();
                fullDateFormat = new SimpleDateFormat("yyyy年M月d日 EEE", locale);
                chineseDateFormat = fullDateFormat;
                yearMonthFormat = new SimpleDateFormat("yyyy年M月", locale);
                chineseMonthFormat = new SimpleDateFormat("M月", locale);
                monthDayFormat = new SimpleDateFormat("M月d日", locale);
                weekdayShortFormat = new SimpleDateFormat("EEE", locale);
            }

            // Rebuilt on every call with the current default locale, so these two follow a
            // language change even without rebuild.
            shortDateFormat = new SimpleDateFormat("M月d日 EEE", Locale.getDefault());
            shortYearDateFormat = new SimpleDateFormat("yy年M月d日 EEE", Locale.getDefault());

            // Runs on the first call and whenever rebuild is true, as LocaleReceiver passes.
            // Settings are reloaded first because isChinese and isJapanese decide the branch
            // below.
            if ((dateFormat == null) || ( rebuild)) {
                info.selmevia.calendar.Settings.getInstance(context).initPreferences();
                // Read once per rebuild, so switching the system 12/24-hour setting changes these
                // formats only at the next rebuild.
                is24Hour = android.text.format.DateFormat.is24HourFormat(context);
                Locale locale = Locale.getDefault();
                yearDotMonthFormat = new SimpleDateFormat("yyyy.MM", locale);
                koreanMonthFormat = new SimpleDateFormat("yyyy \ub144 M \uc6d4", locale);

                koreanDateFormat = new SimpleDateFormat("yyyy \ub144 M \uc6d4 d \uc77c", locale);
                dottedDateFormat = new SimpleDateFormat("yyyy.M.dd", locale);
                new SimpleDateFormat("M", locale);

                // Chinese and Japanese get literal patterns written with CJK characters; other
                // languages take the device date format and patterns with month names.
                if ((info.selmevia.calendar.Settings.isChinese) || (info.selmevia.calendar.Settings.isJapanese)) {
                    dateFormat = new SimpleDateFormat("yyyy年M月d日", locale);
                    monthYearFormat = new SimpleDateFormat("MMM yyyy", locale);
                    weekdayShortFormat = new SimpleDateFormat("EEE", locale);
                    yearFormat = new SimpleDateFormat("yyyy年", locale);
                    dayFormat = new SimpleDateFormat("d日", locale);
                    weekdayLongFormat = new SimpleDateFormat("EEEE", locale);
                    monthLongFormat = new SimpleDateFormat("MMMM", locale);
                    monthLongYearFormat = new SimpleDateFormat("MMMM yyyy", locale);
                    // In both branches timeFormat carries no am/pm marker in 12-hour mode, unlike
                    // timeOnlyFormat and timeDateFormat; amPmFormat below holds that marker on its
                    // own.
                    if (is24Hour) {
                        dateTimeFormat = new SimpleDateFormat("yyyy年M月d日 H:mm", locale);
                        new SimpleDateFormat("M月d日 H:mm", locale);
                        timeOnlyFormat = new SimpleDateFormat("H:mm", locale);
                        timeDateFormat = new SimpleDateFormat("H:mm (M月d日)", locale);
                        timeFormat = new SimpleDateFormat("H:mm", locale);
                    }
                    else
                    {
                        dateTimeFormat = new SimpleDateFormat("yyyy年M月d日 a h:mm", locale);
                        new SimpleDateFormat("M月d日 a h:mm", locale);
                        timeOnlyFormat = new SimpleDateFormat("a h:mm", locale);
                        timeDateFormat = new SimpleDateFormat("a h:mm (M月d日)", locale);
                        timeFormat = new SimpleDateFormat("h:mm", locale);
                    }
                }
                else {
                    // Here dateFormat follows the device's date order and is a
                    // java.text.DateFormat rather than a SimpleDateFormat, which is why the field
                    // is declared with the wider type.
                    dateFormat = android.text.format.DateFormat.getDateFormat(context);
                    monthYearFormat = new SimpleDateFormat("MMM yyyy", locale);
                    weekdayShortFormat = new SimpleDateFormat("EEE", locale);
                    yearFormat = new SimpleDateFormat("yyyy", locale);
                    dayFormat = new SimpleDateFormat("d", locale);
                    weekdayLongFormat = new SimpleDateFormat("EEEE", locale);
                    monthLongFormat = new SimpleDateFormat("MMMM", locale);
                    monthLongYearFormat = new SimpleDateFormat("MMMM yyyy", locale);
                    if (is24Hour)
                    {
                        dateTimeFormat = new SimpleDateFormat("MMM dd yyyy H:mm", locale);
                        new SimpleDateFormat("MMM dd H:mm", locale);
                        timeOnlyFormat = new SimpleDateFormat("H:mm", locale);
                        timeDateFormat = new SimpleDateFormat("H:mm (MMM dd)", locale);
                        timeFormat = new SimpleDateFormat("H:mm", locale);
                    }
                    else
                    {
                        dateTimeFormat = new SimpleDateFormat("MMM dd yyyy h:mm a", locale);
                        new SimpleDateFormat("MMM dd h:mm a", locale);
                        timeOnlyFormat = new SimpleDateFormat("h:mm a", locale);
                        timeDateFormat = new SimpleDateFormat("h:mm a (MMM dd)", locale);
                        timeFormat = new SimpleDateFormat("h:mm", locale);
                    }
                }

                amPmFormat = new SimpleDateFormat("a", locale);
                monthFormat = new SimpleDateFormat("MMM", locale);

                // Chinese and Japanese get a literal month-day pattern; other languages ask for
                // the best "MMMd" pattern of the locale, for example "MMM d" in US English.
                if ((info.selmevia.calendar.Settings.isChinese) || (info.selmevia.calendar.Settings.isJapanese))
                    longDateFormat = new SimpleDateFormat("M月d日", locale);
                else {
                    longDateFormat = Utils.getMonthDayFormat(locale);
                }

                weekdayFormat = new SimpleDateFormat("E", locale);
                // defaultDateFormat becomes the same object as dateFormat, not a copy.
                defaultDateFormat = dateFormat;
            }
        }
    }

    public static void startSyncThread(Context context, final SyncState state,
                                       final ArrayList<EventRecord> records,
                                       final ArrayList<EventAction> actions,
                                       final ContentValues values) {
        try {
            // The try covers only building and starting the thread; exceptions thrown inside
            // SyncThread.run are not caught here.
            SyncThread thread = new SyncThread(state, context, records, actions, values);
            thread.start();
        }
        catch (Exception localException2)
        {
            localException2.printStackTrace();
        }
    }

    public static void cancelNote(int noteNo, Context context)
    {
        if (context != null) {
            cancelStickyNote(noteNo, context);
        }
    }

    public static void onEventAction(EventAction action, SyncState state, ContentValues values, Context context) {
        try
        {
            // Asks for a calendar sync through Utils.requestSync, which does nothing until
            // setupContext has stored a context.
            Utils.requestSync();
        } catch (Exception localException6) {
            localException6.printStackTrace();
        }
    }

    public static void onReminderEvent(Context context, long eventID) {
        // Same sync request as onEventAction, with the same need for a stored context.
        try {
            Utils.requestSync();
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    public static int deleteReminder (Context context, long reminderID) {
        // Deletes the Reminders row with that _id and returns the number of rows removed, 0 when
        // none matched. There is no permission check, so without WRITE_CALENDAR the provider's
        // SecurityException reaches the caller.
        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, reminderID);
        return context.getContentResolver().delete(deleteUri, null, null);
    }

    /**
     * Stores minutes and method in CalendarContract.Reminders for
     * event eventId. Nothing is inserted without WRITE_CALENDAR, and errors are only logged.
     */
    public static void addReminder(Context context, long eventId, int minutes, int method)
    {
        try
        {
            if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED)
            {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                // The keys are the literal column names behind CalendarContract.Reminders.MINUTES,
                // EVENT_ID and METHOD.
                values.put("minutes", Integer.valueOf(minutes));
                values.put("event_id", Long.valueOf(eventId));
                values.put("method", Integer.valueOf(method));
                Uri uri = resolver.insert(CalendarContract.Reminders.CONTENT_URI, values);

                // The provider returns a Uri ending in the new row id; a null Uri means nothing
                // was inserted, and nothing is logged then.
                if (uri != null) Log.d("calendar", "reminderID: " + Long.parseLong(uri.getLastPathSegment()));
            }
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    static void doneTtsSpeak(String utteranceId)
    {
        // Called from both onDone and onError of UtteranceListener; it only writes a log line.
        Log.d("calendar", "doneTTSSpeak: shutdown TTS engine");
    }

    public static void registerPrefsListener(Context context) {
        try {
            // Each call creates a new PrefsListener bound to the given context and stores it, so
            // unregisterPrefsListener removes only the one stored last.
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            PrefsListener prefsListener = new PrefsListener(context);
            preferenceListener = (SharedPreferences.OnSharedPreferenceChangeListener) prefsListener;
            preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    public static void unregisterPrefsListener() {
        try {
            // Does nothing until registerPrefsListener has stored the preferences.
            if (preferences != null)
                preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    public static String formatTitle(String title) {
        // Routes the title through SyncState's cleanup: if CalendarEvent.getTitle returns
        // "[!]Lunch[C]", the result is "Lunch".
        SyncState syncState = new SyncState();
        syncState.title = title;
        return syncState.getFormattedTitle();
    }

    public static void startCalendarService(Context context)
    {
        if (context != null)
        {
            Intent intent = new Intent();
            intent.setClass(context, CalendarService.class);
            // An explicit start with no extras, so onStartCommand sees neither startbyuser nor
            // startbywidget. From Android 8, startService called while the app is in the
            // background throws IllegalStateException, which reaches the caller.
            context.startService(intent);
        }
    }

    public static void startServiceWith(Context context, Intent intent)
    {
        if ((context != null) && (intent != null)) {
            // Starts whatever component intent names; both arguments must be non-null, otherwise
            // nothing happens.
            context.startService(intent);
        }
    }

    public static void placeholder(Context context)
    {
    }

    public static void setUtteranceListener()
    {
        // Runs from TtsInitListener after the engine reports SUCCESS;
        // setOnUtteranceProgressListener exists only from API 15, ICE_CREAM_SANDWICH_MR1, hence
        // the version check.
        if ((tts != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1))
            tts.setOnUtteranceProgressListener(new UtteranceListener());
    }

    public static void initTextToSpeech(Context context)
    {
        try
        {
            // tts being null makes this a one-time creation; ttsEnabled is read from Settings as
            // last loaded, which is why initialize calls this after initResources.
            if ((context != null) && (info.selmevia.calendar.Settings.ttsEnabled) &&
                    (info.selmevia.calendar.Settings.ttsEnabled) &&
                    (tts == null)) {
                tts = new TextToSpeech(context, new TtsInitListener());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void refreshNotification(Context context)
    {
        updateStatusNotification(context);
    }

    /**
     * From Android 8 on, hands over to HighPriorityWeekService, whose week notification (91991)
     * the midnight fix also renews. Below that, posts or refreshes the ongoing status notification
     * under id 10011; with the setting off, it cancels that id instead. A null context returns at
     * once.
     */
    @SuppressLint({"NewApi"})
    static void updateStatusNotification(Context context)
    {
        if (context == null) {
            return;
        }
        // Returns right after the hand-over, so on that path neither the manager nor id 10011 is
        // touched here.
        if (CalendarUtils.canUpdateNotification()) {
            HighPriorityWeekService.launchService(context);
            return;
        }

        if (notificationManager == null) {
            notificationManager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
        }
        // With the setting off, id 10011 is cancelled and nothing is built; turning the setting
        // back on reposts at the next update.
        if (!info.selmevia.calendar.Settings.calendarNotification)
        {
            notificationManager.cancel(10011);
            return;
        }

        // The MAIN action and LAUNCHER category make a tap on the notification open StartActivity
        // the way a launcher tap would.
        Intent launchIntent = new Intent(context, StartActivity.class);
        launchIntent.setAction("android.intent.action.MAIN");
        launchIntent.addCategory("android.intent.category.LAUNCHER");

        // Each update replaces the previous launch PendingIntent.
        PendingIntent contentIntent = PendingIntentFactory.getImmutableActivity(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        RemoteViews views;
        // Before API 20, KITKAT_WATCH, the older layouts are used, and from then on the "_20"
        // ones. Each pair has a lunar detail variant, chosen for Chinese with lunarCal or for
        // Japanese with japLunar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
        {
            if (((info.selmevia.calendar.Settings.lunarCal) && (info.selmevia.calendar.Settings.isChinese)) || ((info.selmevia.calendar.Settings.isJapanese) && (info.selmevia.calendar.Settings.japLunar)))
                views = new RemoteViews(context.getPackageName(), R.layout.notify_weekview_detail_num);
            else
                views = new RemoteViews(context.getPackageName(), R.layout.notify_weekview_num);
        }
        else {
            if (((info.selmevia.calendar.Settings.lunarCal) && (info.selmevia.calendar.Settings.isChinese)) || ((info.selmevia.calendar.Settings.isJapanese) && (info.selmevia.calendar.Settings.japLunar)))
                views = new RemoteViews(context.getPackageName(), R.layout.notify_weekview_detail_20_num);
            else {
                views = new RemoteViews(context.getPackageName(), R.layout.notify_weekview_20_num);
            }
        }
        updateWeekView(views, context);

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context, Utils.getStatusChannelId());
        builder.setSmallIcon(R.drawable.ic_blank);
        builder.setTicker(context.getString(R.string.app_name));
        // configureBuilder later overrides when with the far-future time and the small icon with
        // today's icon; ic_blank remains only if no such icon is found.
        builder.setWhen(0L);
        builder.setOngoing(true);
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
        builder.setContentIntent(contentIntent);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // The custom view carries the whole week strip; no content title or text is set.
        builder.setCustomContentView(views);

        configureBuilder(context, builder);

        statusNotification = builder.build();
        // The flag goes onto the built Notification object before notify, because notify posts
        // that object as it is.
        addMiuiFlag(statusNotification);
        // Posting under the same id 10011 replaces the previous status notification in place.
        notificationManager.notify(10011, statusNotification);
    }

    private static void cancelStickyNote(int noteId, Context context)
    {
        // The same offset as showStickyNote: widget id 7 maps to notification id 10019, so for any
        // non-negative widget id the note ids start above the status notification's 10011.
        noteId += 10012;
        if (notificationManager == null) {
            notificationManager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
        }
        notificationManager.cancel(noteId);
    }

    /**
     * Posts the pinned note for widget noteId, or cancels it when the note is null. Errors are
     * logged, never thrown.
     */
    public static void showStickyNote(int noteId, StickynoteRecord note, Context context)
    {
        // Note notifications use the widget id plus 10012, so widget 5 posts as 10017.
        int notificationId = noteId + 10012;

        if (context == null)
        {
            return;
        }
        try
        {
            if (note == null)
                cancelStickyNote(noteId, context);
            else
            {
                if (notificationManager == null) {
                    notificationManager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
                }
                Intent editIntent = new Intent(context, StickynoteEditActivity.class);
                editIntent.putExtra("id", noteId);
                // NEW_TASK together with CLEAR_TASK starts the editor in a fresh task, clearing
                // any earlier one of that task.
                editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The time and note id in the action make each Intent distinct. PendingIntents that
                // share request code 0 are therefore not merged across notes.
                editIntent.setAction(Long.toString(System.currentTimeMillis()) + "-" + noteId);

                // FLAG_UPDATE_CURRENT only matters when an action string repeats; with a
                // millisecond timestamp in each action, a post normally creates new
                // PendingIntents.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                PendingIntent editPendingIntent;
                editPendingIntent = PendingIntentFactory.getImmutableActivity(context, 0, editIntent, flags);

                Intent closeIntent = new Intent(context, CloseStickynoteReceiver.class);
                closeIntent.putExtra("id", noteId);
                closeIntent.setAction(Long.toString(System.currentTimeMillis()) + "-" + noteId);

                // Request code 1 for the close broadcast and 0 for the edit activity; the distinct
                // actions already keep the notes apart.
                PendingIntent closePendingIntent = PendingIntentFactory.getImmutableBroadcast(context, 1, closeIntent, flags);
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sticky_notification);

                views.setOnClickPendingIntent(R.id.ivClose, closePendingIntent);
                views.setOnClickPendingIntent(R.id.noteBgHolder, editPendingIntent);

                // note.color holds the text shown here: blank text shows no_content_notification,
                // other text is shown trimmed, and a null value leaves the layout's own text.
                if (note.color != null) {
                    if (note.color.trim().equals("")) {
                        views.setTextViewText(R.id.tvText, context.getString(R.string.no_content_notification));
                    } else {
                        views.setTextViewText(R.id.tvText, note.color.trim());
                    }
                }

                try {
                    // note.subtitle holds the text color string for Color.parseColor; null and
                    // unparsable values both end in black.
                    if (note.subtitle != null) {
                        views.setTextColor(R.id.tvText, Color.parseColor(note.subtitle));
                    } else {
                        views.setTextColor(R.id.tvText, Color.BLACK);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    views.setTextColor(R.id.tvText, Color.BLACK);
                }

                Color.parseColor("#fff9c4");
                try {
                    // note.location holds the background color; Color.parseColor throws for null
                    // as well as for malformed text, and both cases fall back to the literal color
                    // in the catch.
                    views.setInt(R.id.noteBgHolder, "setBackgroundColor", Color.parseColor(note.location));
                } catch (Exception localException1) {
                    views.setInt(R.id.noteBgHolder, "setBackgroundColor", Color.parseColor("#fff9c4"));
                    localException1.printStackTrace();
                }

                // setTextViewTextSize needs API 16, so older versions call setTextSize, whose default
                // unit is also SP.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    views.setTextViewTextSize(R.id.tvText, TypedValue.COMPLEX_UNIT_SP, note.startMillis);
                else {
                    try {
                        views.setFloat(R.id.tvText, "setTextSize", note.startMillis);
                    } catch (Exception localException2) {
                        localException2.printStackTrace();
                    }
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utils.getStickyNoteChannelId());
                builder.setSmallIcon(R.drawable.ic_pin_stat);
                builder.setTicker(context.getString(R.string.action_pin));
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

                // when is set 100 years ahead, two years short of getNotificationWhen's 102, so
                // the status notification's time stays the later of the two.
                Calendar when = Calendar.getInstance();
                when.add(Calendar.YEAR, 100);
                builder.setWhen(when.getTimeInMillis());
                builder.setOngoing(true);
                builder.setContentIntent(editPendingIntent);

                builder.setCustomContentView(views);
                // The same RemoteViews serve the collapsed and the expanded state, so the note
                // looks the same either way.
                builder.setCustomBigContentView(views);
                Notification notification = builder.build();
                addMiuiFlag(notification);

                // Reusing notificationId replaces an earlier notification of this same note.
                notificationManager.notify(notificationId, notification);
            }
        }
        catch (Exception localException3)
        {
            localException3.printStackTrace();
        }
        return;
    }


    /** The small icon for today: "day_N" by day of month, or a weekday icon with style 1; 0 when missing. */
    public static int getSmallIconResId(Context context)
    {
        String packageName;
        int dayOfMonth;
        packageName = context.getPackageName();

        Calendar c = Calendar.getInstance();
        dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        int resId = 0;
        // Style 0 and unknown styles use the day-of-month icon; style 1 uses weekday icons whose
        // name prefix depends on the language.
        switch(info.selmevia.calendar.Settings.notifyIconIndex) {
            case 0:
                resId = context.getResources().getIdentifier("day_" + dayOfMonth, "drawable", packageName);
                break;
            case 1:
                // Converts Calendar's numbering, SUNDAY = 1 to SATURDAY = 7, to Monday = 1 to
                // Sunday = 7: SUNDAY becomes 7, MONDAY (2) becomes 1 and SATURDAY (7) becomes 6.
                if (dayOfWeek == Calendar.SUNDAY)
                    dayOfWeek = 7;
                else
                    dayOfWeek -= 1;
                if (info.selmevia.calendar.Settings.isChinese) {
                    resId = context.getResources().getIdentifier("cwday_" + dayOfWeek, "drawable", packageName);
                } else if (info.selmevia.calendar.Settings.isJapanese) {
                    resId = context.getResources().getIdentifier("jwday_" + dayOfWeek, "drawable", packageName);
                } else {
                    resId = context.getResources().getIdentifier("wday_" + dayOfWeek, "drawable", packageName);
                }
                break;
            default:
                resId = context.getResources().getIdentifier("day_" + dayOfMonth, "drawable", packageName);
                break;
        }
        return resId;
    }

    /** Places the ongoing notification 102 years ahead, before those carrying real times. */
    public static long getNotificationWhen()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, 102);
        return calendar.getTimeInMillis();
    }

    public static int getNotificationPriority()
    {
        int priority;
        // Setting index 0 to 4 maps from PRIORITY_MAX down to PRIORITY_MIN; any other index falls
        // back to PRIORITY_MAX. Priority takes effect only before Android 8, where channel
        // importance replaces it.
        switch (info.selmevia.calendar.Settings.notificationPriorityIndex) {
            case 0:
                priority = NotificationCompat.PRIORITY_MAX;
                break;
            case 1:
                priority = NotificationCompat.PRIORITY_HIGH;
                break;
            case 2:
                priority = NotificationCompat.PRIORITY_DEFAULT;
                break;
            case 3:
                priority = NotificationCompat.PRIORITY_LOW;
                break;
            case 4:
                priority = NotificationCompat.PRIORITY_MIN;
                break;
            default:
                priority = NotificationCompat.PRIORITY_MAX;
                break;
        }
        return priority;
    }

    /** Today's small icon, the far-future time and the priority of the ongoing notifications. */
    public static void configureBuilder(Context context, NotificationCompat.Builder builder)
    {
        configureBuilder(context, builder, true);
    }

    public static void configureBuilder(Context context, NotificationCompat.Builder builder, boolean onTop)
    {
        // If getSmallIconResId throws or finds no drawable, the builder keeps the icon it already
        // had; with onTop false, when becomes 0 instead of the far-future time.
        try {
            int resId = getSmallIconResId(context);
            if (resId != 0) {
                builder.setSmallIcon(resId);
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        builder.setWhen(onTop ? getNotificationWhen() : 0L);
        builder.setPriority(getNotificationPriority());
    }

    /** The week view of the ongoing notification, in the plain or the lunar detail layout. */
    public static RemoteViews createDefaultWeekViews(Context context)
    {
        // Refreshes EventCache first, unlike updateStatusNotification, and always uses the "_20"
        // layouts whatever the API level.
        EventCache.refresh(context);
        RemoteViews views;
        if (((info.selmevia.calendar.Settings.lunarCal) && (info.selmevia.calendar.Settings.isChinese)) || ((info.selmevia.calendar.Settings.isJapanese) && (info.selmevia.calendar.Settings.japLunar)))
            views = new RemoteViews(context.getPackageName(), R.layout.notify_weekview_detail_20_num);
        else
            views = new RemoteViews(context.getPackageName(), R.layout.notify_weekview_20_num);
        updateWeekView(views, context);
        return views;
    }

    /** The week view without the lunar line, or the default one in colour mode. */
    public static RemoteViews createStyledWeekViews(Context context, boolean isColorMode)
    {
        if (isColorMode) {
            return createDefaultWeekViews(context);
        }
        EventCache.refresh(context);
        // Plain layout only, so no lunar line, after the same cache refresh.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notify_weekview_20_num);
        updateWeekView(views, context);
        return views;
    }

    public static void addMiuiFlag(Notification notification)
    {
        try
        {
            // Applies only when Utils.isMiui matches. Reflection creates the class named in
            // Class.forName, sets its customizedIcon field to true and stores the object in the
            // notification's public extraNotification field. On builds lacking any of these, the
            // exception or linkage Error is dropped with no log and the notification goes out
            // unchanged.
            if ((notification != null) && (Utils.isMiui())) {
                Object customizedIcon = Class.forName("android.app.MiuiNotification").newInstance();
                Field field2 = customizedIcon.getClass().getDeclaredField("customizedIcon");
                field2.setAccessible(true);
                field2.set(customizedIcon, true);

                Field extraNotification = notification.getClass().getField("extraNotification");
                extraNotification.setAccessible(true);
                extraNotification.set(notification, customizedIcon);
            }
        }
        catch (Error|Exception exception)
        {
        }
    }

    /**
     * Builds the seven columns of the week strip. It finds the week holding today from
     * MiniMonthView's week start, makes a DayInfo per column from events, writes weekday labels,
     * lunar or holiday lines, titles and counts, then colors everything in several passes. Later
     * passes overwrite the colors of earlier ones, so the order of the passes decides the final
     * look.
     */
    private static void updateWeekView(RemoteViews remoteViews, Context context)
    {
        // Stored before anything else, since the color helpers called further down read it.
        notificationBgColor = Color.parseColor(context.getResources().getStringArray(R.array.notificationBgColorArray)[info.selmevia.calendar.Settings.notificationBgColorIndex]);
        try {
            remoteViews.setInt(R.id.notifyLayout, "setBackgroundColor", notificationBgColor);
        }
        catch (Exception localException) {
            remoteViews.setInt(R.id.notifyLayout, "setBackgroundColor", android.R.color.white);
            localException.printStackTrace();
        }

        // Today at 00:00:00.000; clearing the time fields makes weekStart land exactly on midnight
        // of the first column.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.clear(Calendar.MINUTE);
        day.clear(Calendar.SECOND);
        day.clear(Calendar.MILLISECOND);
        // today and thisMonth are taken here, before day moves, and are compared with every column
        // later.
        int today = day.get(Calendar.DAY_OF_MONTH);
        int thisMonth = day.get(Calendar.MONTH);
        int firstDayOfWeek = MiniMonthView.getWeekStartDay();
        // Calendar.set(DAY_OF_WEEK) moves inside the Calendar's own locale week, and that week may
        // start on a different day than firstDayOfWeek. Example: the locale week runs Sunday to Saturday,
        // today is Sunday the 10th, and firstDayOfWeek is Monday. The result is Monday the 11th, so days 11 to
        // 17 miss today and the check below falls back one week.
        day.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);

        int startDay1 = day.get(Calendar.DAY_OF_MONTH);
        int startMonth1 = day.get(Calendar.MONTH);
        int startYear1 = day.get(Calendar.YEAR);
        int weekDay1 = day.get(Calendar.DAY_OF_WEEK);

        // Cloned before day is advanced, so weekStart keeps the first column's midnight.
        weekStart = (Calendar)day.clone();

        // Steps one day at a time so month and year rollovers come from Calendar. Starting on the
        // 29th of a 30-day month the columns read 29, 30, 1, 2, 3, 4, 5, with startMonth changing
        // from the third column on.
        day.add(Calendar.DATE, 1);
        int startDay2 = day.get(Calendar.DAY_OF_MONTH);
        int startMonth2 = day.get(Calendar.MONTH);
        int startYear2 = day.get(Calendar.YEAR);
        int weekDay2 = day.get(Calendar.DAY_OF_WEEK);

        day.add(Calendar.DATE, 1);
        int startDay3 = day.get(Calendar.DAY_OF_MONTH);
        int startMonth3 = day.get(Calendar.MONTH);
        int startYear3 = day.get(Calendar.YEAR);
        int weekDay3 = day.get(Calendar.DAY_OF_WEEK);

        day.add(Calendar.DATE, 1);
        int startDay4 = day.get(Calendar.DAY_OF_MONTH);
        int startMonth4 = day.get(Calendar.MONTH);
        int startYear4 = day.get(Calendar.YEAR);
        int weekDay4 = day.get(Calendar.DAY_OF_WEEK);

        day.add(Calendar.DATE, 1);
        int startDay5 = day.get(Calendar.DAY_OF_MONTH);
        int startMonth5 = day.get(Calendar.MONTH);
        int startYear5 = day.get(Calendar.YEAR);
        int weekDay5 = day.get(Calendar.DAY_OF_WEEK);

        day.add(Calendar.DATE, 1);
        int startDay6 = day.get(Calendar.DAY_OF_MONTH);
        int startMonth6 = day.get(Calendar.MONTH);
        int startYear6 = day.get(Calendar.YEAR);
        int weekDay6 = day.get(Calendar.DAY_OF_WEEK);

        day.add(Calendar.DATE, 1);
        int startDay7 = day.get(Calendar.DAY_OF_MONTH);
        int startMonth7 = day.get(Calendar.MONTH);
        int startYear7 = day.get(Calendar.YEAR);
        int weekDay7 = day.get(Calendar.DAY_OF_WEEK);

        // weekEnd is 23:59:59 of the seventh column, with milliseconds still zero from the clear
        // above.
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        day.set(Calendar.SECOND, 59);
        weekEnd = (Calendar)day.clone();

        // Only day numbers are compared. The computed first column lies within six days of today,
        // and seven consecutive dates never repeat a day number, so a match can only be today
        // itself.
        boolean shouldFetch = ((startDay1 == today) ||
                (startDay2 == today) ||
                (startDay3 == today) ||
                (startDay4 == today) ||
                (startDay5 == today) ||
                (startDay6 == today) ||
                (startDay7 == today));

        // Today is not inside the computed week: use the week before instead
        if (!shouldFetch) {
            // Redoes the same steps seven days earlier. In the example above, Monday the 11th
            // minus 7 gives Monday the 4th, and the columns 4 to 10 include today.
            day = Calendar.getInstance();
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.clear(Calendar.MINUTE);
            day.clear(Calendar.SECOND);
            day.clear(Calendar.MILLISECOND);

            day.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
            day.add(Calendar.DATE, -7);
            weekStart = (Calendar)day.clone();

            startDay1 = day.get(Calendar.DAY_OF_MONTH);
            startMonth1 = day.get(Calendar.MONTH);
            startYear1 = day.get(Calendar.YEAR);
            weekDay1 = day.get(Calendar.DAY_OF_WEEK);

            day.add(Calendar.DATE, 1);
            startDay2 = day.get(Calendar.DAY_OF_MONTH);
            startMonth2 = day.get(Calendar.MONTH);
            startYear2 = day.get(Calendar.YEAR);
            weekDay2 = day.get(Calendar.DAY_OF_WEEK);

            day.add(Calendar.DATE, 1);
            startDay3 = day.get(Calendar.DAY_OF_MONTH);
            startMonth3 = day.get(Calendar.MONTH);
            startYear3 = day.get(Calendar.YEAR);
            weekDay3 = day.get(Calendar.DAY_OF_WEEK);

            day.add(Calendar.DATE, 1);
            startDay4 = day.get(Calendar.DAY_OF_MONTH);
            startMonth4 = day.get(Calendar.MONTH);
            startYear4 = day.get(Calendar.YEAR);
            weekDay4 = day.get(Calendar.DAY_OF_WEEK);

            day.add(Calendar.DATE, 1);
            startDay5 = day.get(Calendar.DAY_OF_MONTH);
            startMonth5 = day.get(Calendar.MONTH);
            startYear5 = day.get(Calendar.YEAR);
            weekDay5 = day.get(Calendar.DAY_OF_WEEK);

            day.add(Calendar.DATE, 1);
            startDay6 = day.get(Calendar.DAY_OF_MONTH);
            startMonth6 = day.get(Calendar.MONTH);
            startYear6 = day.get(Calendar.YEAR);
            weekDay6 = day.get(Calendar.DAY_OF_WEEK);

            day.add(Calendar.DATE, 1);
            startDay7 = day.get(Calendar.DAY_OF_MONTH);
            startMonth7 = day.get(Calendar.MONTH);
            startYear7 = day.get(Calendar.YEAR);
            weekDay7 = day.get(Calendar.DAY_OF_WEEK);

            day.set(Calendar.HOUR_OF_DAY, 23);
            day.set(Calendar.MINUTE, 59);
            day.set(Calendar.SECOND, 59);
            weekEnd = (Calendar)day.clone();
        }

        boolean hasEvents1 = false;
        boolean hasEvents2 = false;
        boolean hasEvents3 = false;
        boolean hasEvents4 = false;
        boolean hasEvents5 = false;
        boolean hasEvents6 = false;
        boolean hasEvents7 = false;

        // Column index 0 lets the first column show a continuing multi-day event that buildDayInfo
        // skips in later columns when another event shares the day.
        DayInfo dayInfo1 = buildDayInfo(0, startDay1, startMonth1, events);
        DayInfo dayInfo2 = buildDayInfo(1, startDay2, startMonth2, events);
        DayInfo dayInfo3 = buildDayInfo(2, startDay3, startMonth3, events);
        DayInfo dayInfo4 = buildDayInfo(3, startDay4, startMonth4, events);
        DayInfo dayInfo5 = buildDayInfo(4, startDay5, startMonth5, events);
        DayInfo dayInfo6 = buildDayInfo(5, startDay6, startMonth6, events);
        DayInfo dayInfo7 = buildDayInfo(6, startDay7, startMonth7, events);

        // A non-empty title marks a day with a shown event, so an event whose getTitle is empty
        // counts as no event for coloring and for the count badge.
        if (!dayInfo1.title.equals("")) {
            hasEvents1 = true;
        }
        if (!dayInfo2.title.equals("")) {
            hasEvents2 = true;
        }
        if (!dayInfo3.title.equals("")) {
            hasEvents3 = true;
        }
        if (!dayInfo4.title.equals("")) {
            hasEvents4 = true;
        }
        if (!dayInfo5.title.equals("")) {
            hasEvents5 = true;
        }
        if (!dayInfo6.title.equals("")) {
            hasEvents6 = true;
        }
        if (!dayInfo7.title.equals("")) {
            hasEvents7 = true;
        }

        // Day numbers start in the plain text color; the Sunday, setDayCell, dimDayHeader,
        // setTodayBar and styleDayColumn passes below may each overwrite it.
        int numberColor = getTextColor();
        remoteViews.setTextColor(R.id.txtW1, numberColor);
        remoteViews.setTextColor(R.id.txtW2, numberColor);
        remoteViews.setTextColor(R.id.txtW3, numberColor);
        remoteViews.setTextColor(R.id.txtW4, numberColor);
        remoteViews.setTextColor(R.id.txtW5, numberColor);
        remoteViews.setTextColor(R.id.txtW6, numberColor);
        remoteViews.setTextColor(R.id.txtW7, numberColor);

        // firstDayOfWeek == 1 puts Sunday first and firstDayOfWeek == 2 puts Monday first, matching Calendar.SUNDAY and
        // Calendar.MONDAY. Any other value leaves the weekday labels as the layout has them.
        if (firstDayOfWeek == 1) {
            if (info.selmevia.calendar.Settings.isChinese) {
                remoteViews.setTextViewText(R.id.txtDW1, context.getString(R.string.sun));
                remoteViews.setTextViewText(R.id.txtDW2, context.getString(R.string.mon));
                remoteViews.setTextViewText(R.id.txtDW3, context.getString(R.string.tue));
                remoteViews.setTextViewText(R.id.txtDW4, context.getString(R.string.wed));
                remoteViews.setTextViewText(R.id.txtDW5, context.getString(R.string.thu));
                remoteViews.setTextViewText(R.id.txtDW6, context.getString(R.string.fri));
                remoteViews.setTextViewText(R.id.txtDW7, context.getString(R.string.sat));
            } else if (info.selmevia.calendar.Settings.isJapanese) {
                remoteViews.setTextViewText(R.id.txtDW1, context.getString(R.string.sun));
                remoteViews.setTextViewText(R.id.txtDW2, context.getString(R.string.mon));
                remoteViews.setTextViewText(R.id.txtDW3, context.getString(R.string.tue));
                remoteViews.setTextViewText(R.id.txtDW4, context.getString(R.string.wed));
                remoteViews.setTextViewText(R.id.txtDW5, context.getString(R.string.thu));
                remoteViews.setTextViewText(R.id.txtDW6, context.getString(R.string.fri));
                remoteViews.setTextViewText(R.id.txtDW7, context.getString(R.string.sat));
            } else if (info.selmevia.calendar.Settings.isEnglish) {
                // English uses hard-coded uppercase abbreviations instead of string resources.
                remoteViews.setTextViewText(R.id.txtDW1, "SUN");
                remoteViews.setTextViewText(R.id.txtDW2, "MON");
                remoteViews.setTextViewText(R.id.txtDW3, "TUE");
                remoteViews.setTextViewText(R.id.txtDW4, "WED");
                remoteViews.setTextViewText(R.id.txtDW5, "THU");
                remoteViews.setTextViewText(R.id.txtDW6, "FRI");
                remoteViews.setTextViewText(R.id.txtDW7, "SAT");
            } else {
                // Other languages format each weekday with the locale's short "EEE" pattern.
                // Setting DAY_OF_WEEK on a copy of now moves inside the current week, and only the
                // weekday name is taken from the result.
                SimpleDateFormat labelFormat = Utils.getWeekdayFormat();
                Calendar weekday = Calendar.getInstance();
                weekday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                String sunday = labelFormat.format(weekday.getTime());

                weekday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                String monday = labelFormat.format(weekday.getTime());

                weekday.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                String tuesday = labelFormat.format(weekday.getTime());

                weekday.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                String wednesday = labelFormat.format(weekday.getTime());

                weekday.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                String thursday = labelFormat.format(weekday.getTime());

                weekday.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                String friday = labelFormat.format(weekday.getTime());

                weekday.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                String saturday = labelFormat.format(weekday.getTime());

                remoteViews.setTextViewText(R.id.txtDW1, sunday);
                remoteViews.setTextViewText(R.id.txtDW2, monday);
                remoteViews.setTextViewText(R.id.txtDW3, tuesday);
                remoteViews.setTextViewText(R.id.txtDW4, wednesday);
                remoteViews.setTextViewText(R.id.txtDW5, thursday);
                remoteViews.setTextViewText(R.id.txtDW6, friday);
                remoteViews.setTextViewText(R.id.txtDW7, saturday);
            }

            // Sunday is column 1 in this order, so it gets the accent color; the label's accent is
            // cleared by the plain label pass further down and restored by the Sunday pass near
            // the end.
            remoteViews.setTextColor(R.id.txtDW1, getAccentColor());
            remoteViews.setTextColor(R.id.txtW1, getAccentColor());

        } else if (firstDayOfWeek == 2) {

            if (info.selmevia.calendar.Settings.isChinese) {
                remoteViews.setTextViewText(R.id.txtDW1, context.getString(R.string.mon));
                remoteViews.setTextViewText(R.id.txtDW2, context.getString(R.string.tue));
                remoteViews.setTextViewText(R.id.txtDW3, context.getString(R.string.wed));
                remoteViews.setTextViewText(R.id.txtDW4, context.getString(R.string.thu));
                remoteViews.setTextViewText(R.id.txtDW5, context.getString(R.string.fri));
                remoteViews.setTextViewText(R.id.txtDW6, context.getString(R.string.sat));
                remoteViews.setTextViewText(R.id.txtDW7, context.getString(R.string.sun));
            } else if (info.selmevia.calendar.Settings.isJapanese) {
                remoteViews.setTextViewText(R.id.txtDW1, context.getString(R.string.mon));
                remoteViews.setTextViewText(R.id.txtDW2, context.getString(R.string.tue));
                remoteViews.setTextViewText(R.id.txtDW3, context.getString(R.string.wed));
                remoteViews.setTextViewText(R.id.txtDW4, context.getString(R.string.thu));
                remoteViews.setTextViewText(R.id.txtDW5, context.getString(R.string.fri));
                remoteViews.setTextViewText(R.id.txtDW6, context.getString(R.string.sat));
                remoteViews.setTextViewText(R.id.txtDW7, context.getString(R.string.sun));
            } else if (info.selmevia.calendar.Settings.isEnglish) {
                remoteViews.setTextViewText(R.id.txtDW1, "MON");
                remoteViews.setTextViewText(R.id.txtDW2, "TUE");
                remoteViews.setTextViewText(R.id.txtDW3, "WED");
                remoteViews.setTextViewText(R.id.txtDW4, "THU");
                remoteViews.setTextViewText(R.id.txtDW5, "FRI");
                remoteViews.setTextViewText(R.id.txtDW6, "SAT");
                remoteViews.setTextViewText(R.id.txtDW7, "SUN");
            } else {
                SimpleDateFormat labelFormat = Utils.getWeekdayFormat();
                Calendar weekday = Calendar.getInstance();
                weekday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                String sunday = labelFormat.format(weekday.getTime());

                weekday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                String monday = labelFormat.format(weekday.getTime());

                weekday.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                String tuesday = labelFormat.format(weekday.getTime());

                weekday.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                String wednesday = labelFormat.format(weekday.getTime());

                weekday.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                String thursday = labelFormat.format(weekday.getTime());

                weekday.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                String friday = labelFormat.format(weekday.getTime());

                weekday.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                String saturday = labelFormat.format(weekday.getTime());

                // Monday-first order, so sunday goes to the last column.
                remoteViews.setTextViewText(R.id.txtDW1, monday);
                remoteViews.setTextViewText(R.id.txtDW2, tuesday);
                remoteViews.setTextViewText(R.id.txtDW3, wednesday);
                remoteViews.setTextViewText(R.id.txtDW4, thursday);
                remoteViews.setTextViewText(R.id.txtDW5, friday);
                remoteViews.setTextViewText(R.id.txtDW6, saturday);
                remoteViews.setTextViewText(R.id.txtDW7, sunday);
            }

            // In Monday-first order Sunday is column 7 and takes the accent color here, under the
            // same later overrides.
            remoteViews.setTextColor(R.id.txtDW7, getAccentColor());
            remoteViews.setTextColor(R.id.txtW7, getAccentColor());
        }

        // Chinese with lunarCal writes the short lunar text into the txtH row, Japanese with
        // japLunar the day text of setLunarDayText; in other cases the txtH row keeps the layout's
        // text.
        if ((info.selmevia.calendar.Settings.isChinese) && (info.selmevia.calendar.Settings.lunarCal)) {
            setLunarTextShort(startYear1, startMonth1, startDay1, remoteViews, R.id.txtH1);
            setLunarTextShort(startYear2, startMonth2, startDay2, remoteViews, R.id.txtH2);
            setLunarTextShort(startYear3, startMonth3, startDay3, remoteViews, R.id.txtH3);
            setLunarTextShort(startYear4, startMonth4, startDay4, remoteViews, R.id.txtH4);
            setLunarTextShort(startYear5, startMonth5, startDay5, remoteViews, R.id.txtH5);
            setLunarTextShort(startYear6, startMonth6, startDay6, remoteViews, R.id.txtH6);
            setLunarTextShort(startYear7, startMonth7, startDay7, remoteViews, R.id.txtH7);
        } else if ((info.selmevia.calendar.Settings.isJapanese) && (info.selmevia.calendar.Settings.japLunar)) {
            setLunarDayText(startYear1, startMonth1, startDay1, remoteViews, R.id.txtH1);
            setLunarDayText(startYear2, startMonth2, startDay2, remoteViews, R.id.txtH2);
            setLunarDayText(startYear3, startMonth3, startDay3, remoteViews, R.id.txtH3);
            setLunarDayText(startYear4, startMonth4, startDay4, remoteViews, R.id.txtH4);
            setLunarDayText(startYear5, startMonth5, startDay5, remoteViews, R.id.txtH5);
            setLunarDayText(startYear6, startMonth6, startDay6, remoteViews, R.id.txtH6);
            setLunarDayText(startYear7, startMonth7, startDay7, remoteViews, R.id.txtH7);
        }

        boolean eventText1 = false;
        boolean eventText2 = false;
        boolean eventText3 = false;
        boolean eventText4 = false;
        boolean eventText5 = false;
        boolean eventText6 = false;
        boolean eventText7 = false;

        boolean isHoliday1 = false;
        boolean isHoliday2 = false;
        boolean isHoliday3 = false;
        boolean isHoliday4 = false;
        boolean isHoliday5 = false;
        boolean isHoliday6 = false;
        boolean isHoliday7 = false;

        // Holidays are looked up only when calendarType is above 0 and LunarDate's holiday table
        // is loaded. In Chinese lunar mode the holiday name overwrites the lunar text in the txtH
        // row; otherwise it goes into the weekday label row.
        if ((info.selmevia.calendar.Settings.calendarType > 0) && (LunarDate.holidayTable != null)) {
            if ((info.selmevia.calendar.Settings.isChinese) && (info.selmevia.calendar.Settings.lunarCal)) {
                eventText1 = setEventText(startYear1, startMonth1, startDay1, remoteViews, R.id.txtH1);
                eventText2 = setEventText(startYear2, startMonth2, startDay2, remoteViews, R.id.txtH2);
                eventText3 = setEventText(startYear3, startMonth3, startDay3, remoteViews, R.id.txtH3);
                eventText4 = setEventText(startYear4, startMonth4, startDay4, remoteViews, R.id.txtH4);
                eventText5 = setEventText(startYear5, startMonth5, startDay5, remoteViews, R.id.txtH5);
                eventText6 = setEventText(startYear6, startMonth6, startDay6, remoteViews, R.id.txtH6);
                eventText7 = setEventText(startYear7, startMonth7, startDay7, remoteViews, R.id.txtH7);
            } else {
                eventText1 = setEventText(startYear1, startMonth1, startDay1, remoteViews, R.id.txtDW1);
                eventText2 = setEventText(startYear2, startMonth2, startDay2, remoteViews, R.id.txtDW2);
                eventText3 = setEventText(startYear3, startMonth3, startDay3, remoteViews, R.id.txtDW3);
                eventText4 = setEventText(startYear4, startMonth4, startDay4, remoteViews, R.id.txtDW4);
                eventText5 = setEventText(startYear5, startMonth5, startDay5, remoteViews, R.id.txtDW5);
                eventText6 = setEventText(startYear6, startMonth6, startDay6, remoteViews, R.id.txtDW6);
                eventText7 = setEventText(startYear7, startMonth7, startDay7, remoteViews, R.id.txtDW7);
            }
        }

        // Resets every weekday label to the plain text color, which removes the accent
        // setEventText gave holiday labels; styleDayColumn restores it for holiday columns at the
        // end.
        int labelColor = getTextColor();
        remoteViews.setTextColor(R.id.txtDW1, labelColor);
        remoteViews.setTextColor(R.id.txtDW2, labelColor);
        remoteViews.setTextColor(R.id.txtDW3, labelColor);
        remoteViews.setTextColor(R.id.txtDW4, labelColor);
        remoteViews.setTextColor(R.id.txtDW5, labelColor);
        remoteViews.setTextColor(R.id.txtDW6, labelColor);
        remoteViews.setTextColor(R.id.txtDW7, labelColor);

        // For a day with a shown event, setDayCell replaces the label text with the event title,
        // so the weekday name or holiday name written there is replaced; its count badge appears
        // only for two or more events.
        setDayCell(remoteViews, R.id.txtDW1, R.id.txtW1, R.id.txtDW1Num, hasEvents1, dayInfo1.title, weekDay1, dayInfo1.color, dayInfo1.count);
        setDayCell(remoteViews, R.id.txtDW2, R.id.txtW2, R.id.txtDW2Num, hasEvents2, dayInfo2.title, weekDay2, dayInfo2.color, dayInfo2.count);
        setDayCell(remoteViews, R.id.txtDW3, R.id.txtW3, R.id.txtDW3Num, hasEvents3, dayInfo3.title, weekDay3, dayInfo3.color, dayInfo3.count);
        setDayCell(remoteViews, R.id.txtDW4, R.id.txtW4, R.id.txtDW4Num, hasEvents4, dayInfo4.title, weekDay4, dayInfo4.color, dayInfo4.count);
        setDayCell(remoteViews, R.id.txtDW5, R.id.txtW5, R.id.txtDW5Num, hasEvents5, dayInfo5.title, weekDay5, dayInfo5.color, dayInfo5.count);
        setDayCell(remoteViews, R.id.txtDW6, R.id.txtW6, R.id.txtDW6Num, hasEvents6, dayInfo6.title, weekDay6, dayInfo6.color, dayInfo6.count);
        setDayCell(remoteViews, R.id.txtDW7, R.id.txtW7, R.id.txtDW7Num, hasEvents7, dayInfo7.title, weekDay7, dayInfo7.color, dayInfo7.count);

        // Runs after setDayCell, so a day outside the current month without a shown event ends
        // with a faded number; days with events keep setDayCell's colors.
        dimDayHeader(remoteViews, R.id.txtW1, thisMonth, startMonth1, hasEvents1);
        dimDayHeader(remoteViews, R.id.txtW2, thisMonth, startMonth2, hasEvents2);
        dimDayHeader(remoteViews, R.id.txtW3, thisMonth, startMonth3, hasEvents3);
        dimDayHeader(remoteViews, R.id.txtW4, thisMonth, startMonth4, hasEvents4);
        dimDayHeader(remoteViews, R.id.txtW5, thisMonth, startMonth5, hasEvents5);
        dimDayHeader(remoteViews, R.id.txtW6, thisMonth, startMonth6, hasEvents6);
        dimDayHeader(remoteViews, R.id.txtW7, thisMonth, startMonth7, hasEvents7);

        String packageName = context.getPackageName();
        int todayBarRes;
        // Style 0 to 3 picks todaybar1 to todaybar4, and any other value uses todaybar1;
        // getIdentifier returns 0 when a drawable is missing.
        switch (info.selmevia.calendar.Settings.todayBarStyle) {
            case 0:
                todayBarRes = context.getResources().getIdentifier("todaybar1", "drawable", packageName);
                break;
            case 1:
                todayBarRes = context.getResources().getIdentifier("todaybar2", "drawable", packageName);
                break;
            case 2:
                todayBarRes = context.getResources().getIdentifier("todaybar3", "drawable", packageName);
                break;
            case 3:
                todayBarRes = context.getResources().getIdentifier("todaybar4", "drawable", packageName);
                break;
            default:
                todayBarRes = context.getResources().getIdentifier("todaybar1", "drawable", packageName);
        }

        // Each column's bar is decided by comparing its day-of-month with today's.
        setTodayBar(remoteViews, R.id.txtW1, R.id.bar1, today, startDay1, hasEvents1, todayBarRes);
        setTodayBar(remoteViews, R.id.txtW2, R.id.bar2, today, startDay2, hasEvents2, todayBarRes);
        setTodayBar(remoteViews, R.id.txtW3, R.id.bar3, today, startDay3, hasEvents3, todayBarRes);
        setTodayBar(remoteViews, R.id.txtW4, R.id.bar4, today, startDay4, hasEvents4, todayBarRes);
        setTodayBar(remoteViews, R.id.txtW5, R.id.bar5, today, startDay5, hasEvents5, todayBarRes);
        setTodayBar(remoteViews, R.id.txtW6, R.id.bar6, today, startDay6, hasEvents6, todayBarRes);
        setTodayBar(remoteViews, R.id.txtW7, R.id.bar7, today, startDay7, hasEvents7, todayBarRes);

        // Reapplies the accent to the Sunday column after the generic passes above replaced it.
        // Sunday is column 1 when firstDayOfWeek == 1 and column 7 when firstDayOfWeek == 2.
        if (firstDayOfWeek == 1) {
            remoteViews.setTextColor(R.id.txtDW1, getAccentColor());
            remoteViews.setTextColor(R.id.txtW1, getAccentColor());
            // Month indexes are compared with less-than, so a Sunday in the next month gets the
            // dimmed accent. From December to January the test 11 < 0 fails, and a January Sunday
            // keeps the full accent.
            if (thisMonth < startMonth1) {
                remoteViews.setTextColor(R.id.txtW1, getDimmedAccentColor());
            } else if (!hasEvents7) {
                // Otherwise, when the Saturday in column 7 has no shown event, its label and
                // number take the weekend color.
                remoteViews.setTextColor(R.id.txtDW7, getWeekendColor());
                remoteViews.setTextColor(R.id.txtW7, getWeekendColor());
            }
        } else if (firstDayOfWeek == 2) {
            remoteViews.setTextColor(R.id.txtDW7, getAccentColor());
            remoteViews.setTextColor(R.id.txtW7, getAccentColor());
            // Monday-first: Sunday is column 7 and Saturday column 6; a next-month Sunday turns
            // LTGRAY instead of taking the dimmed accent used in the Sunday-first case.
            if (thisMonth < startMonth7) {
                remoteViews.setTextColor(R.id.txtW7, Color.LTGRAY);
            } else if (!hasEvents6) {
                remoteViews.setTextColor(R.id.txtDW6, getWeekendColor());
                remoteViews.setTextColor(R.id.txtW6, getWeekendColor());
            }
        }


        // Checked only for columns where setEventText found a holiday; the other columns stay
        // false without a lookup.
        isHoliday1 = eventText1 ? Utils.isInactiveHoliday(startDay1, startMonth1, startYear1) : false;
        isHoliday2 = eventText2 ? Utils.isInactiveHoliday(startDay2, startMonth2, startYear2) : false;
        isHoliday3 = eventText3 ? Utils.isInactiveHoliday(startDay3, startMonth3, startYear3) : false;
        isHoliday4 = eventText4 ? Utils.isInactiveHoliday(startDay4, startMonth4, startYear4) : false;
        isHoliday5 = eventText5 ? Utils.isInactiveHoliday(startDay5, startMonth5, startYear5) : false;
        isHoliday6 = eventText6 ? Utils.isInactiveHoliday(startDay6, startMonth6, startYear6) : false;
        isHoliday7 = eventText7 ? Utils.isInactiveHoliday(startDay7, startMonth7, startYear7) : false;

        // Last pass: styleDayColumn gives holiday and Sunday columns (weekDay 1) their gray or
        // accent colors across all three rows, over everything set above; other columns keep their
        // colors.
        styleDayColumn(remoteViews, R.id.txtH1, R.id.txtDW1, R.id.txtW1, thisMonth, startMonth1, eventText1, isHoliday1, weekDay1);
        styleDayColumn(remoteViews, R.id.txtH2, R.id.txtDW2, R.id.txtW2, thisMonth, startMonth2, eventText2, isHoliday2, weekDay2);
        styleDayColumn(remoteViews, R.id.txtH3, R.id.txtDW3, R.id.txtW3, thisMonth, startMonth3, eventText3, isHoliday3, weekDay3);
        styleDayColumn(remoteViews, R.id.txtH4, R.id.txtDW4, R.id.txtW4, thisMonth, startMonth4, eventText4, isHoliday4, weekDay4);
        styleDayColumn(remoteViews, R.id.txtH5, R.id.txtDW5, R.id.txtW5, thisMonth, startMonth5, eventText5, isHoliday5, weekDay5);
        styleDayColumn(remoteViews, R.id.txtH6, R.id.txtDW6, R.id.txtW6, thisMonth, startMonth6, eventText6, isHoliday6, weekDay6);
        styleDayColumn(remoteViews, R.id.txtH7, R.id.txtDW7, R.id.txtW7, thisMonth, startMonth7, eventText7, isHoliday7, weekDay7);
    }

    /**
     * An inactive holiday turns all three cells gray. Otherwise, holiday columns and Sunday
     * (weekDay == 1) get the accent color. In that case the day number is dimmed when today's
     * month index is below the column's. Other columns are left unchanged.
     */
    private static void styleDayColumn(RemoteViews views, int lunarId, int labelId, int numberId, int thisMonth, int month, boolean hasHoliday, boolean inactiveHoliday, int weekDay)
    {
        if (inactiveHoliday)
        {
            views.setTextColor(lunarId, Color.GRAY);
            views.setTextColor(labelId, Color.GRAY);
            views.setTextColor(numberId, Color.GRAY);
        }
        else if ((hasHoliday) || (weekDay == 1))
        {
            views.setTextColor(lunarId, getAccentColor());
            views.setTextColor(labelId, getAccentColor());
            views.setTextColor(numberId, getAccentColor());
            if (thisMonth < month)
                views.setTextColor(numberId, getDimmedAccentColor());
        }
    }

    /**
     * Collects the events whose dateKey is "MM/dd" for the given day, with month0 as the
     * zero-based month. For example, month0 2 and day 5 give "03/05". The year is not
     * part of the key.
     */
    private static DayInfo buildDayInfo(int column, int day, int month0, ArrayList<CalendarEvent> events)
    {
        // Zero-pads both parts to two digits so the key matches the "MM/dd" form of dateKey.
        int month = month0 + 1;
        String monthText;
        if (month < 10)
            monthText = "0" + month;
        else {
            monthText = "" + month;
        }
        String dayText;
        if (day < 10)
            dayText = "0" + day;
        else {
            dayText = "" + day;
        }
        String dateKey = monthText + "/" + dayText;

        // With no matching events the DayInfo keeps title "", color 0 and count 0, which
        // updateWeekView reads as an empty day.
        DayInfo dayInfo = new DayInfo();
        ArrayList<CalendarEvent> dayEvents = new ArrayList<CalendarEvent>();
        // Each call scans the whole events list, so one week view makes seven full passes over it.
        for (int  i = 0; i != events.size(); i++)
        {
            CalendarEvent event = events.get(i);
            if (event.dateKey.equals(dateKey))
                dayEvents.add(event);
        }

        // Picks the first event to show. An event is skipped only if the day has several events,
        // the column is not the first, the event spans several days and this is not its first day,
        // and it is not the last candidate. Column 3 with a continuing trip followed by a meeting
        // shows the meeting; with the trip alone, the trip shows.
        for (int i = 0; i != dayEvents.size();) {
                CalendarEvent event;
                event = dayEvents.get(i);
                boolean flag = false;
                if ((dayEvents.size() != 1) && (column != 0) && (event.isMultiDay()) && (!event.isFirstDay)) {
                    flag = true;
                }
                if (i == dayEvents.size() - 1)
                    flag = false;

                if (flag) i++;
                else {
                    int color = event.displayColor;

                    // For 0 or -999 the color of the event's calendar is fetched through
                    // findCalendar(event.eventId). If that throws, color stays 0 or -999, and
                    // setDayCell later draws -999 in the today color.
                    if ((color == 0) || (color == -999)) {
                        try {
                            if (EventCache.calendars != null) {
                                color = EventCache.findCalendar(event.eventId).color;
                            }
                        } catch (Exception localException) {
                            localException.printStackTrace();
                        }
                    }
                    dayInfo.color = color;
                    dayInfo.title = event.getTitle();

                    // Highlight is applied after the base color, and completion after highlight,
                    // so a completed highlighted event shows gray.
                    if (event.isImportant()) {
                        dayInfo.color = Color.RED;
                    }
                    if (event.isCompleted()) {
                        dayInfo.color = Color.GRAY;
                    }
                    break;
                }
            }
        // count covers every event on the date, skipped multi-day ones included; setDayCell shows
        // it only when above 1.
        dayInfo.count = dayEvents.size();
        return dayInfo;
    }

    private static int getDimmedAccentColor()
    {
        // Halves the alpha of the accent color: an opaque 255 becomes (int) 127.5 = 127.
        return Helper.fadeColor(getAccentColor(), 0.5D);
    }

    private static int getTextColor()
    {
        // LTGRAY on a dark background, DKGRAY on a light one.
        if (Helper.isDarkColor(notificationBgColor))
            return Color.LTGRAY;
        return Color.DKGRAY;
    }

    private static int getSecondaryTextColor()
    {
        // Used for the lunar line: LTGRAY on a dark background, GRAY on a light one.
        if (Helper.isDarkColor(notificationBgColor))
            return Color.LTGRAY;
        return Color.GRAY;
    }

    private static int getTodayColor()
    {
        // Indexes 0 to 6 give the same colors as getAccentColor and getWeekendColor; only the
        // fallback for other values differs: a color of its own here, RED for the accent and the
        // index-3 color for the weekend. miniWeekCalendarColorIndex is also what makes
        // initResources load holidays when it is 1.
        switch (info.selmevia.calendar.Settings.miniWeekCalendarColorIndex)
        {
            case 0:
                return Color.RED;
            case 1:
                return Color.argb(255, 255, 136, 0);
            case 2:
                return Color.argb(255, 211, 211, 41);
            case 3:
                return Color.argb(255, 82, 167, 82);
            case 4:
                return Color.argb(255, 2, 148, 199);
            case 5:
                return Color.argb(255, 128, 0, 255);
            case 6:
                return Color.BLACK;
            default:
                return Color.argb(255, 255, 85, 0);
        }
    }

    private static int getAccentColor()
    {
        // Reads sundayColorIndex; index 0 and any unknown index share the RED branch.
        switch (info.selmevia.calendar.Settings.sundayColorIndex)
        {
            case 0:
            default:
                return Color.RED;
            case 1:
                return Color.argb(255, 255, 136, 0);
            case 2:
                return Color.argb(255, 211, 211, 41);
            case 3:
                return Color.argb(255, 82, 167, 82);
            case 4:
                return Color.argb(255, 2, 148, 199);
            case 5:
                return Color.argb(255, 128, 0, 255);
            case 6:
                return Color.BLACK;
        }
    }

    private static int getWeekendColor()
    {
        // Reads satColorIndex; an unknown index falls back to the same color as index 3.
        switch (info.selmevia.calendar.Settings.satColorIndex)
        {
            case 0:
                return Color.RED;
            case 1:
                return Color.argb(255, 255, 136, 0);
            case 2:
                return Color.argb(255, 211, 211, 41);
            case 3:
                return Color.argb(255, 82, 167, 82);
            case 4:
                return Color.argb(255, 2, 148, 199);
            case 5:
                return Color.argb(255, 128, 0, 255);
            case 6:
                return Color.BLACK;
            default:
                return Color.argb(255, 82, 167, 82);
        }
    }

    private static boolean setEventText(int year, int month, int day, RemoteViews views, int textViewId)
    {
        boolean shown = false;
        // Returns whether a holiday was found. On a miss the view keeps the text and color that
        // the lunar or label code set earlier.
        EventInfo holiday = Utils.getHoliday(day, month, year);
        if (holiday != null) {
            views.setTextViewText(textViewId, holiday.title);
            views.setTextColor(textViewId, getAccentColor());
            shown = true;
        }
        return shown;
    }

    private static boolean setLunarDayText(int year, int month, int day, RemoteViews views, int textViewId)
    {
        LunarDayCache cached;
        boolean festivalShown = false;
        // The key uses the one-based month, so month index 0 and day 5 in year y give "y/1/5". The
        // LunarDate work for a date is done once and reused on every later redraw.
        String key = year + "/" + (month + 1) + "/" + day;

        if ((lunarDayCache != null) &&
                (lunarDayCache.containsKey(key))) {
            cached = lunarDayCache.get(key);
        }
        else
        {
            Calendar date = Calendar.getInstance();
            date.set(Calendar.YEAR, year);
            date.set(Calendar.MONTH, month);
            date.set(Calendar.DATE, day);
            LunarDate lunar = new LunarDate(date);

            // getRokuyo supplies the day text in this variant; setLunarTextShort uses
            // getLunarDayText instead.
            String dayText = lunar.getRokuyo();
            String festival = lunar.getFestival(year, month, day);
            cached = new LunarDayCache();
            cached.dayText = dayText;
            cached.festival = festival;
            cached.lunarDay = lunar.getLunarDay();
            cached.monthText = lunar.getMonthName();
            lunarDayCache.put(key, cached);
        }

        // No festival: the cached day text in the secondary text color, returning false. With a
        // festival: its name in a constant color, returning true.
        if (cached.festival.equals("")) {
            views.setTextViewText(textViewId, cached.dayText);
            views.setTextColor(textViewId, getSecondaryTextColor());
            festivalShown = false;
        } else {
            views.setTextViewText(textViewId, cached.festival);
            views.setTextColor(textViewId, Color.parseColor("#4c9900"));
            festivalShown = true;
        }
        return festivalShown;
    }

    /**
     * Uses the same cache as setLunarDayText, with its key prefixed by "s". Only the source of the
     * day text and the first-day rule below differ.
     */
    private static boolean setLunarTextShort(int year, int month, int day, RemoteViews views, int textViewId)
    {
        LunarDayCache cached;
        boolean festivalShown = false;
        // The "s" prefix keeps these entries apart from setLunarDayText's for the same date, since
        // the two store different day texts.
        String key = "s" + year + "/" + (month + 1) + "/" + day;

        if ((lunarDayCache != null) &&
                (lunarDayCache.containsKey(key))) {
            cached = lunarDayCache.get(key);
        }
        else
        {
            Calendar date = Calendar.getInstance();
            date.set(Calendar.YEAR, year);
            date.set(Calendar.MONTH, month);
            date.set(Calendar.DATE, day);
            LunarDate lunar = new LunarDate(date);

            String dayText = lunar.getLunarDayText();
            String festival = lunar.getFestival(year, month, day);
            cached = new LunarDayCache();
            cached.dayText = dayText;
            cached.festival = festival;
            cached.lunarDay = lunar.getLunarDay();
            cached.monthText = lunar.getMonthName();
            lunarDayCache.put(key, cached);
        }

        if (cached.festival.equals("")) {
            String text = cached.dayText;
            // On the first lunar day the month name is shown instead
            if ((cached.lunarDay == 1) && (!info.selmevia.calendar.Settings.isJapanese)) {
                text = cached.monthText;
            }
            views.setTextViewText(textViewId, text);
            views.setTextColor(textViewId, getSecondaryTextColor());
            festivalShown = false;
        } else {
            views.setTextViewText(textViewId, cached.festival);
            views.setTextColor(textViewId, Color.parseColor("#4c9900"));
            festivalShown = true;
        }

        return festivalShown;
    }

    /**
     * A day with events colors its title from the event. -999 takes the today color, and other
     * values go through Helper.toDisplayColor. A day without events is gray, except weekday 1
     * (Calendar.SUNDAY), which takes the accent color. The count badge is hidden unless count
     * is above 1.
     */
    private static void setDayCell(RemoteViews views, int labelId, int numberId, int countId, boolean hasEvents, String title, int weekDay, int color, int count) {
        // A day with events colors its label from the event and its number in the today color, on
        // any such day and not only today.
        if (hasEvents) {
            if (color == -999)
                views.setTextColor(labelId, getTodayColor());
            else {
                views.setTextColor(labelId, Helper.toDisplayColor(color));
            }
            views.setTextColor(numberId, getTodayColor());
            views.setTextViewText(labelId, title);
            if (count > 1) {
                views.setTextViewText(countId, String.valueOf(count));
                views.setViewVisibility(countId, View.VISIBLE);
            } else {
                views.setViewVisibility(countId, View.GONE);
            }
        } else {
            // weekDay comes from the column's own date, so a Sunday gets the accent color
            // whichever column it falls in.
            if (weekDay != 1) {
                views.setTextColor(labelId, Color.GRAY);
                views.setTextColor(numberId, Helper.fadeColor(Color.GRAY, 0.8D));
            } else {
                views.setTextColor(labelId, getAccentColor());
                views.setTextColor(numberId, getAccentColor());
            }
            views.setViewVisibility(countId, View.GONE);
        }
    }

    private static void dimDayHeader(RemoteViews views, int numberId, int thisMonth, int month, boolean hasEvents)
    {
        // Inequality catches both previous-month and next-month days, unlike the less-than tests
        // used for dimming Sunday.
        if ((thisMonth != month) && (!hasEvents))
            views.setTextColor(numberId, Helper.fadeColor(Color.GRAY, 0.5D));
    }

    /**
     * Every column is first reset to notodaybar and given its day number. Only the column whose
     * day-of-month equals today's gets the barRes drawable.
     */
    private static void setTodayBar(RemoteViews views, int numberId, int barId, int today, int day, boolean hasEvents, int barRes) {
        views.setImageViewResource(barId, R.drawable.notodaybar);
        // The only place the day numbers are written; the earlier passes set only their colors.
        views.setTextViewText(numberId, String.valueOf(day));

        if (day == today) {
            views.setImageViewResource(barId, barRes);
            // On a dark background today's number is LTGRAY, otherwise black. A day
            // with events uses the today color instead.
            views.setTextColor(numberId, Helper.isDarkColor(notificationBgColor) ? Color.LTGRAY : Color.BLACK);
            if (hasEvents)
                views.setTextColor(numberId, getTodayColor());
        }
    }

    public static void startStatusService(Context context)
    {
        // One Notifier is created on the first call and reused after that.
        if (notifier == null) {
            notifier = new Notifier();
        }
        // start refreshes EventCache with context, then refresh reposts through
        // refreshNotification with instance, so the repost depends on the running service.
        notifier.start(context);
        Notifier.refresh();
    }

    public static void refreshPointWidget(Context context)
    {
        PointWidget.updateWidgets(context, true);
    }

    public static void resetCounters() {
        // For each of the four trackers, a non-zero count raises needsRefresh before all four
        // counts go to zero. This method only sets needsRefresh, so a flag already true stays true
        // after later resets.
        if (ChangeTracker.changeCount != 0) {
            ChangeTracker.needsRefresh = true;
        }
        if (ChangeCounter.changeCount != 0) {
            ChangeCounter.needsRefresh = true;
        }
        if (UpdateTracker.changeCount != 0) {
            UpdateTracker.needsRefresh = true;
        }
        if (RefreshTracker.changeCount != 0) {
            RefreshTracker.needsRefresh = true;
        }
        UpdateTracker.changeCount = 0;
        ChangeTracker.changeCount = 0;
        ChangeCounter.changeCount = 0;
        RefreshTracker.changeCount = 0;
    }
    // ===== state and entry points that the screens, widgets and receivers call =====

    /** Holiday-calendar sync state, filled by HolidaySyncHelper. */
    public static String calendarIdList = "";
    public static String holidayText = "";
    public static ArrayList<EventData> holidayList = new ArrayList<EventData>();
    /**
     * Set by reloadHolidayCalendar: rangeStart to the first day of last year and rangeEnd to the
     * last day of next year, both at the current time of day.
     */
    public static Calendar rangeStart, rangeEnd;
    public static String[] boxDigitFonts, boxDigitPositions;
    public static boolean debugMode = false;
    public static boolean debugRecurring = false;

    /** Settings and formats reloaded, then the ongoing notification and every widget redrawn. */
    public static void refreshAll(Context context)
    {
        initResources(context);
        refreshViews(context);
    }

    public static void refreshViews(Context context)
    {
        // The notification is rebuilt from Settings as they stand, while refreshWidgets reloads
        // Settings before drawing.
        refreshNotification(context);
        refreshWidgets(context);
    }

    /** Reloads the calendar list and drops cached events, so the next read is current. */
    public static void refreshData(Context context)
    {
        Settings.getInstance(context).initPreferences();
        EventLoader.clearEventCache();
        EventLoader.refreshCalendarCache(context, true);
    }

    /** Arms WeekviewNotificationFixReceiver for one minute past the coming midnight. */
    public static void scheduleRefresh(Context context)
    {
        // next is tomorrow at 00:01:00, with MILLISECOND kept from now. Called at 22:30 it fires
        // about two and a half hours later; called at 00:00:30 it skips the 00:01 thirty seconds
        // away and waits for the following night.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DATE, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 1);
        next.set(Calendar.SECOND, 0);
        Intent intent = new Intent(context, WeekviewNotificationFixReceiver.class);
        // A constant request code 1110112 with FLAG_UPDATE_CURRENT matches the previous
        // PendingIntent, so each call replaces the earlier alarm instead of adding one.
        PendingIntent pi = PendingIntentFactory.getImmutableBroadcast(context, 1110112, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        android.app.AlarmManager am = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // RTC does not wake a sleeping device, and from API 19 set is inexact, so the redraw
            // can come some time after 00:01.
            am.set(android.app.AlarmManager.RTC, next.getTimeInMillis(), pi);
        }
    }

    /** Loads the holiday calendars of last year to next year again. */
    public static void reloadHolidayCalendar(Context context)
    {
        // One year back, then day 1 of that year.
        rangeStart = Calendar.getInstance();
        rangeStart.add(Calendar.YEAR, -1);
        rangeStart.set(Calendar.DAY_OF_YEAR, 1);
        rangeEnd = Calendar.getInstance();
        rangeEnd.add(Calendar.YEAR, 1);
        rangeEnd.set(Calendar.MONTH, Calendar.DECEMBER);
        rangeEnd.set(Calendar.DAY_OF_MONTH, 31);
        new HolidaySyncHelper().initialize(context);
        HolidaySyncHelper.queryCalendars(context);
    }

    public static void notifyHolidayChanged(Context context)
    {
        refreshViews(context);
    }

    public static void prepareStart(Context context)
    {
        initResources(context);
    }

    /** After an event is saved from the launcher shortcut, the widgets and notification show it. */
    public static void handleShortcutSave(Context context)
    {
        refreshViews(context);
    }

    /**
     * Replaces an event's reminders: the saved ones are deleted, its pending alerts cleared, and
     * every row not removed is inserted and scheduled.
     */
    public static void saveReminders(Activity activity, CalendarEvent event, ArrayList<TimeMark> savedReminders,
                                     ArrayList<ReminderRow> rows, ContentValues cv)
    {
        // One try covers the whole sequence, so an exception stops the remaining steps and is only
        // logged; reminders already deleted stay deleted.
        try {
            if (savedReminders != null) {
                for (int i = 0; i != savedReminders.size(); i++) {
                    deleteReminder(activity, savedReminders.get(i).timestamp);
                }
            }
            // Scheduled alerts are cleared after the deletes and before the inserts, so old alerts
            // do not linger while the new rows go in.
            clearReminders(activity, event.rowId);
            if (rows != null) {
                for (int i = 0; i != rows.size(); i++) {
                    ReminderRow row = rows.get(i);
                    if (!row.isRemoved) {
                        // Method 1 maps to METHOD_EMAIL and any other value to METHOD_ALERT; the
                        // row goes in with event.rowId as its event_id.
                        addReminder(activity, event.rowId, row.minutes, row.method == 1 ? CalendarContract.Reminders.METHOD_EMAIL : CalendarContract.Reminders.METHOD_ALERT);
                        // Called once per kept row, so AlertReceiver.refreshAlerts runs as many
                        // times as rows are saved.
                        scheduleReminder(row, event, cv, activity);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The alert of one reminder row is taken up by the next alarm refresh. */
    public static void scheduleReminder(ReminderRow row, CalendarEvent event, ContentValues cv, Context context)
    {
        // Each call leaves the alert scheduling to AlertReceiver.refreshAlerts.
        AlertReceiver.refreshAlerts(context);
    }

    /** Deletes the alerts still pending for an event; its reminders stay. */
    public static void clearReminders(Context context, long eventId)
    {
        try {
            // Only alerts of this event in STATE_SCHEDULED are deleted; fired and dismissed ones
            // stay in the provider.
            context.getContentResolver().delete(CalendarContract.CalendarAlerts.CONTENT_URI,
                    CalendarContract.CalendarAlerts.EVENT_ID + "=? AND " + CalendarContract.CalendarAlerts.STATE + "=?",
                    new String[]{String.valueOf(eventId), String.valueOf(CalendarContract.CalendarAlerts.STATE_SCHEDULED)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // ===== helpers of the service (receivers, threads, listeners, small utilities) =====

    /** One cell of the week view: the title shown, its colour and the number of events. */
    static class DayInfo {
        String title = "";
        int color;
        int count;
    }

    /** Lunar texts of one day, cached by setLunarDayText and setLunarTextShort. */
    static class LunarDayCache {
        String dayText = "";
        String festival = "";
        String monthText = "";
        int lunarDay;
    }

    /**
     * Four alike holders; resetCounters raises needsRefresh on each with a non-zero count and then
     * zeroes all counts.
     */
    static class ChangeTracker { static int changeCount; static boolean needsRefresh; }
    static class ChangeCounter { static int changeCount; static boolean needsRefresh; }
    static class UpdateTracker { static int changeCount; static boolean needsRefresh; }
    static class RefreshTracker { static int changeCount; static boolean needsRefresh; }

    /** Drives the status notification: reloads the week's events and reposts it. */
    static class Notifier {
        private Context context;

        void start(Context context) {
            // The Context of the last start is kept, and since the Notifier sits in a static field
            // it lives as long as the process.
            this.context = context;
            EventCache.refresh(context);
        }

        static void refresh() {
            // Uses the service's instance, not the stored context; with no running service
            // updateStatusNotification returns at once.
            CalendarService.refreshNotification(instance);
        }
    }

    /** Loads the calendars and the week's events off the main thread once the service starts. */
    static class RefreshThread extends Thread {
        @Override
        public void run() {
            try {
                // Errors from either load are logged and end the thread; nothing retries them.
                EventCache.loadCalendars(instance, true);
                EventCache.refresh(instance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Minute ticks redraw the views when the date changes; a set clock or time zone always does. */
    static class TimeReceiver extends BroadcastReceiver {
        private final Service service;
        /**
         * Day of year at construction. Only DAY_OF_YEAR is compared, so the step from day 365 to
         * day 1 at a new year still counts as a change.
         */
        private int lastDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        TimeReceiver(Service service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            // Clock and zone changes refresh at once; ticks refresh only on the first one of a new
            // day, at most about a minute after midnight.
            if (!Intent.ACTION_TIME_TICK.equals(intent.getAction()) || day != lastDay) {
                lastDay = day;
                // The event cache is dropped before the redraw, so the new day's events are loaded
                // rather than reused.
                EventLoader.clearEventCache();
                refreshViews(service);
            }
        }
    }

    /** A new system language rebuilds the date formats and texts. */
    static class LocaleReceiver extends BroadcastReceiver {
        private final Service service;

        LocaleReceiver(Service service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing noEventText makes initResources read the localized strings again.
            // initDateFormats with rebuild true redoes the third tier, and refreshAll then calls
            // it once more without rebuild.
            noEventText = "";
            initDateFormats(service, true);
            refreshAll(service);
        }
    }

    /** Any change of the app's preferences redraws the notification and the widgets. */
    static class PrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        private final Context context;

        PrefsListener(Context context) {
            this.context = context;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Any key reloads all Settings and redraws the notification and widgets; the changed
            // key is not looked at.
            Settings.getInstance(context).initPreferences();
            refreshViews(context);
        }
    }

    static class TtsInitListener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            // On anything but SUCCESS no progress listener is attached, and tts stays set.
            if (status == TextToSpeech.SUCCESS) {
                setUtteranceListener();
            }
        }
    }

    static class UtteranceListener extends android.speech.tts.UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            doneTtsSpeak(utteranceId);
        }

        @Override
        public void onError(String utteranceId) {
            doneTtsSpeak(utteranceId);
        }
    }

    /** The title of a synced change, with the completed/important markers taken off. */
    static class SyncState {
        String title;

        String getFormattedTitle() {
            CalendarEvent event = new CalendarEvent();
            event.rawTitle = title;
            // Each marker is removed wherever it appears, then the ends are trimmed; "[!/C]"
            // contains neither of the first two markers, so only the third replace removes it.
            return event.getTitle().replace("[!]", "").replace("[C]", "").replace("[!/C]", "").trim();
        }
    }

    /** One change of an event to hand to the calendar sync. */
    static class EventAction {
        long eventId;
        ContentValues values;
    }

    /** Writes the changes to the provider, then asks the accounts to sync. */
    static class SyncThread extends Thread {
        private final SyncState state;
        private final Context context;
        private final ArrayList<EventRecord> records;
        private final ArrayList<EventAction> actions;
        private final ContentValues values;

        SyncThread(SyncState state, Context context, ArrayList<EventRecord> records, ArrayList<EventAction> actions, ContentValues values) {
            this.state = state;
            this.context = context;
            this.records = records;
            this.actions = actions;
            this.values = values;
        }

        @Override
        public void run() {
            if (actions != null) {
                for (EventAction action : actions) {
                    // An action's own values take precedence; the values shared by the whole sync
                    // are used only when it has none.
                    onEventAction(action, state, action.values != null ? action.values : values, context);
                }
            }
        }
    }

    /** Watches the calendar provider from Android 8 on, where implicit broadcasts no longer come. */
    static class ListenCalendarProviderChange4Oreo {
        static android.database.ContentObserver observer;

        static void register(final Service service) {
            // One observer per process: a second register returns at once, and unregister clears
            // the field so a later register can run.
            if (observer != null) {
                return;
            }
            // Built on the main looper, so onChange runs on the main thread and redraws the
            // notification and widgets there.
            observer = new android.database.ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    // The alerts' own rows change as alerts are scheduled and fired: no reason to redo them.
                    if (uri != null && uri.toString().startsWith(CalendarContract.CalendarAlerts.CONTENT_URI.toString())) {
                        return;
                    }
                    AlertReceiver.handleProviderChange(service);
                    EventLoader.clearEventCache();
                    refreshViews(service);
                }
            };
            // notifyForDescendants true makes every table under CalendarContract.CONTENT_URI
            // report here, alerts included, which onChange filters out.
            service.getContentResolver().registerContentObserver(CalendarContract.CONTENT_URI, true, observer);
        }

        private static void unregister(Service service) {
            if (observer != null) {
                service.getContentResolver().unregisterContentObserver(observer);
                observer = null;
            }
        }
    }

    static class AppInit {
        /** Indexes the loaded holidays so that Utils.getHoliday finds them by date. */
        static void run() {
            HolidayLoader.indexHolidays();
        }
    }

    static class Helper {
        static int fadeColor(int color, double factor) {
            // Scales only the alpha channel and keeps red, green and blue: factor 0.8 on opaque
            // GRAY gives alpha (int) 204.0 = 204.
            return Color.argb((int) (Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
        }

        static int getWeekStartDay() {
            return MiniMonthView.getWeekStartDay();
        }

        static boolean isDarkColor(int color) {
            return ColorUtil.isDarkColor(color);
        }

        /** Calendar colours are stored inverted (CalendarEvent.getColor): this turns one back for display. */
        static int toDisplayColor(int color) {
            return ColorUtil.getInvertedColor(color);
        }
    }

    static class Utils {
        static Context context;

        static void setupContext(Context context) {
            // Keeps the application context, so the static field does not hold an activity or the
            // service after they end.
            Utils.context = context.getApplicationContext();
        }

        static boolean isLunarEnabled(Context context) {
            return CalendarUtils.isLunarEnabled(context);
        }

        static boolean isOreoOrLater() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        }

        static boolean isMiui() {
            // Case-insensitive match of Build.MANUFACTURER against a literal name; addMiuiFlag
            // acts only when it matches.
            return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
        }

        static String getStatusChannelId() {
            return channel("status", R.string.app_name);
        }

        static String getStickyNoteChannelId() {
            return channel("stickynote", R.string.app_name);
        }

        private static String channel(String id, int nameRes) {
            // Before Android 8 or without a stored context, the id is returned without creating
            // anything, and NotificationCompat ignores it on those versions. Otherwise the channel
            // is created once with low importance and the app name; an existing channel is left as
            // it is.
            if (context != null && isOreoOrLater()) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm.getNotificationChannel(id) == null) {
                    nm.createNotificationChannel(new android.app.NotificationChannel(id, context.getString(nameRes), NotificationManager.IMPORTANCE_LOW));
                }
            }
            return id;
        }

        static SimpleDateFormat getMonthDayFormat(Locale locale) {
            // Lets the platform order month and day for the locale.
            return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMd"), locale);
        }

        static SimpleDateFormat getWeekdayFormat() {
            return new SimpleDateFormat("EEE", Locale.getDefault());
        }

        /** The public holiday on a date (month 0-based), from HolidayLoader's index, or null. */
        static EventInfo getHoliday(int day, int month, int year) {
            // The index key is one-based month, day and year with no padding: month index 2 and
            // day 5 give "3/5/" followed by the year. A missing key gives null.
            ValueBundle item = HolidayLoader.holidayIndex.get((month + 1) + "/" + day + "/" + year);
            if (item == null) {
                return null;
            }
            EventInfo info = new EventInfo();
            info.title = item.label;
            return info;
        }

        /** A holiday that is no day off: none of HolidayLoader's are. */
        static boolean isInactiveHoliday(int day, int month, int year) {
            return getHoliday(day, month, year) == null;
        }

        static void requestSync() {
            if (context != null) {
                // Until setupContext has run, no sync is requested.
                EventLoader.requestCalendarSync(context);
            }
        }

        /** Redraws at the next minute past midnight (Chinese: also at the solar-term change, the same time). */
        static void scheduleDefaultUpdates(Context context) {
            scheduleRefresh(context);
        }

        static void scheduleLocalizedUpdates(Context context) {
            scheduleRefresh(context);
        }
    }
}
