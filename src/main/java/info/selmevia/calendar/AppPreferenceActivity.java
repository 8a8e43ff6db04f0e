/*
 * Runs the app's settings UI: a header list whose entries open settings screens or run actions,
 * plus several preference fragments nested in this activity. The activity and its fragments share
 * state through public static fields. appContext is needed by the fragments, which finish their
 * host activity when it is null. Pending-change flags are raised by clicks and preference
 * listeners, and active markers are set by fragments while they are resumed. When the activity
 * finishes, applyChangesOnExit uses the layout and the markers to decide whether to run
 * applyPendingChanges, which clears caches and reloads or refreshes for each raised flag.
 */
package info.selmevia.calendar;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import app.agecheck.AgeVerifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Settings activity that builds its header list from XML plus two headers added in code and routes
 * header clicks to dialogs, other activities or purchase flows. Its static fields carry state
 * between this activity, its nested fragments and the static helpers, so the values outlive any
 * single activity instance.
 */
public class AppPreferenceActivity extends IABAppCompatPreferenceActivity {

    /**
     * Set to the current activity in onCreate. The nested fragments read it and finish their
     * activity when it is null. resolveContext falls back to CalendarService.instance while it is
     * unset.
     */
    public static Context appContext = null;
    /**
     * Request code sent with the POST_NOTIFICATIONS request in
     * PrefMainFragment.requestNotificationPermission. The result arrives at the hosting activity.
     */
    public static final int notificationRequestCode = 10000;
    /**
     * Id for the header that onBuildHeaders inserts in code rather than from XML. onHeaderClick
     * tests it after the first few resource ids, so an earlier resource id with the same value
     * would take that earlier branch.
     */
    public static final long chequeHeaderId = 100001L;
    /**
     * Id for the remove-ad header added at the top of the list. It is matched in onHeaderClick
     * after header_more_special and before the later resource ids.
     */
    public static final long removeAdHeaderId = 100002L;

    /**
     * Created on first use by lazyDelegate and reused after that.
     */
    public AppCompatDelegate delegate;

    public static SharedPreferences sharedPreferences = null;
    /**
     * Asks applyPendingChanges to reload the calendars through CalendarService. The flag is
     * cleared once that is done.
     */
    public static boolean calendarReloadPending = false;
    /**
     * With colorIconChanged, triggers a mini-month cache clear and a full CalendarService refresh
     * when pending changes are applied.
     */
    public static boolean widgetRefreshPending = false;
    /**
     * Set by the preference listener in PrefMainFragment for keys the main screen displays.
     * applyPendingChanges shows a toast, clears the mini-month caches and reloads MainActivity
     * content. applyChangesOnExit also turns it into restartPending.
     */
    public static boolean reloadContentPending = false;
    /**
     * Raised by clicks on the colour-icon, digit-style, box-colour and font-size entries in
     * PrefMainFragment.
     */
    public static boolean colorIconChanged = false;

    /**
     * True while PrefMainFragment is created or resumed and false after it pauses. In single-pane
     * mode applyChangesOnExit skips applying while this, worldclockActive or counterActive is
     * true.
     */
    public static boolean mainPrefActive = false;
    /**
     * Maintained by PrefWorldclockFragment through setWorldclockActive on resume and pause.
     */
    public static boolean worldclockActive = false;
    /**
     * Set by ConfigCounterFragment on create and resume and cleared on pause.
     */
    public static boolean counterActive = false;
    /**
     * Maintained by OtherWidgetFragment. applyChangesOnExit does not consult it, so it does not
     * hold back pending changes.
     */
    public static boolean otherWidgetActive = false;
    /**
     * Set when a content reload happens on exit and when a theme change finishes the activity.
     */
    public static boolean restartPending = false;
    public static boolean weekNumberChanged = false;
    /**
     * Cleared in onCreate and applyPendingChanges. When set, applyPendingChanges clears the event
     * cache.
     */
    public static boolean lunarRefreshPending = false;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Stores the given context as the shared appContext and returns the same reference.
     */
    public static Context setAppContext(Context context) {
        appContext = context;
        return appContext;
    }

    /**
     * Returns the value just stored, so callers can assign and test in one expression.
     */
    public static boolean setWorldclockActive(boolean active) {
        worldclockActive = active;
        return worldclockActive;
    }

    public static boolean setMainPrefActive(boolean active) {
        mainPrefActive = active;
        return mainPrefActive;
    }

    /**
     * Clears six of the pending flags. It leaves lunarRefreshPending, otherWidgetActive and the
     * active markers unchanged.
     */
    public static void resetFlags() {
        calendarReloadPending = false;
        widgetRefreshPending = false;
        reloadContentPending = false;
        restartPending = false;
        weekNumberChanged = false;
        colorIconChanged = false;
    }

    /**
     * Falls back to CalendarService.instance when this activity has not set appContext.
     */
    public static Context resolveContext() {
        if (appContext != null) {
            return appContext;
        }
        return CalendarService.instance;
    }

    /**
     * Maps one of the known package names to its drawable. Any other name gets the calendar icon.
     * A null name throws NullPointerException because equals is called on it.
     */
    public static int getToolIconRes(String packageName) {
        if (packageName.equals("info.selmevia.calendar")) {
            return R.drawable.ic_calendar;
        }
        if (packageName.equals("info.selmevia.timetable")) {
            return R.drawable.ic_timetable;
        }
        if (packageName.equals("info.selmevia.diary")) {
            return R.drawable.ic_diary;
        }
        if (packageName.equals("info.selmevia.expenseManager")) {
            return R.drawable.ic_expense;
        }
        if (packageName.equals("selmevia.alarm")) {
            return R.drawable.ic_alarm;
        }
        if (packageName.equals("selmevia.timetracker")) {
            return R.drawable.ic_time_tracker;
        }
        if (packageName.equals("selmevia.calendar.backup.ics")) {
            return R.drawable.ic_calendar_backup;
        }
        return R.drawable.ic_calendar;
    }

    /**
     * Checks each pending flag on its own, in a fixed order, and acts on the ones that are set.
     * Most branches clear their flag so a later call does nothing for it. The content reload runs
     * first, so its cache clear happens before the calendar and widget refreshes.
     */
    public static void applyPendingChanges() {
        // After this activity has cleared or lost appContext, the work runs against
        // CalendarService.instance instead.
        final Context context = resolveContext();

        if (reloadContentPending) {
            Toast.makeText(context, context.getString(R.string.reload_content), Toast.LENGTH_SHORT).show();
            MiniMonthView.clearCaches();
            // The flag is cleared before reloadContent runs, so a flag raised again during that
            // reload is kept for the next call.
            reloadContentPending = false;
            MainActivity.reloadContent(-1, context);
        }

        if (calendarReloadPending) {
            CalendarService.reloadCalendars(context);
            calendarReloadPending = false;
        }

        // colorIconChanged: the colour icons, box colours or day-box digits changed, which the widgets draw
        if (widgetRefreshPending || colorIconChanged) {
            // Both flags are cleared together, so either one alone causes exactly one cache clear
            // and one refreshAll.
            widgetRefreshPending = false;
            colorIconChanged = false;
            MiniMonthView.clearCaches();
            CalendarService.refreshAll(context);
        }

        // Week-number changes affect event, mini-month and lunar data. All three caches are
        // cleared before LunarDate.rebuild(true) recomputes.
        if (weekNumberChanged) {
            EventUtils.clearCache();
            MiniMonthView.clearCaches();
            LunarDate.clearCache();
            LunarDate.rebuild(true);
            // The notification shows calendar data, so it is refreshed only when calendar
            // notifications are switched on.
            if (Settings.calendarNotification) {
                CalendarService.refreshAll(context);
            }
        }

        if (lunarRefreshPending) {
            EventUtils.clearCache();
            lunarRefreshPending = false;
        }
    }

    /**
     * Every path that closes this activity through finish applies pending changes first, including
     * the Up button and the theme-change restart.
     */
    @Override
    public void finish() {
        applyChangesOnExit();
        super.finish();
    }

    /**
     * When the app is in multi-window mode on Nougat or later, or the layout is multi-pane,
     * pending changes are applied unconditionally. In single-pane mode they are applied only when
     * none of the three tracked sub-screens is marked active. For example, finishing while
     * PrefWorldclockFragment is resumed (worldclockActive true) leaves every flag pending for a
     * later call.
     */
    public final void applyChangesOnExit() {
        if ((CalendarUtils.isNougatOrAbove() && CalendarUtils.isInMultiWindow(this)) || onIsMultiPane()) {
            // restartPending must be set before applyPendingChanges runs, because that call clears
            // reloadContentPending.
            if (reloadContentPending) {
                restartPending = true;
            }
            applyPendingChanges();
        } else if (!mainPrefActive && !worldclockActive && !counterActive) {
            if (reloadContentPending) {
                restartPending = true;
            }
            applyPendingChanges();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (onIsMultiPane() && (getIntent() != null)) {
            // EXTRA_NO_HEADERS is added to the launch intent after super.onCreate has already read
            // it during its own setup.
            getIntent().putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        }

        // The static markers can still hold values from an earlier instance, so they are reset
        // here. Fragments created after this point set them again.
        appContext = this;
        mainPrefActive = false;
        worldclockActive = false;
        counterActive = false;
        otherWidgetActive = false;
        lunarRefreshPending = false;

        // Language and theme are applied before setupActionBar and setContentView, so the views
        // created next use them.
        CalendarUtils.applyLanguage(this, this);
        ActivityHelper.apply(this);

        setupActionBar();

        // Only the two-pane case swaps in activity_pref_main, sets up the toolbar and starts
        // billing. Otherwise the default PreferenceActivity layout stays.
        if (isDoublePaneLayout(this)) {
            setContentView(R.layout.activity_pref_main);
            setupToolbar(false);
            initBilling();
        }
    }

    /**
     * Returns false whenever the activity is in multi-window mode. Otherwise it returns true only
     * on screens that are not small and while the remove-ad purchase is not recorded. Example: a
     * large screen with no purchase gives true, and the same screen after the purchase gives
     * false.
     */
    public final boolean isDoublePaneLayout(Activity activity) {
        if (CalendarUtils.isInMultiWindow(activity)) {
            return false;
        }
        return !CalendarUtils.isSmallScreen(activity) && !Settings.buyRemoveAd;
    }

    /**
     * Shows the Up affordance. onOptionsItemSelected handles it by finishing. With no support
     * action bar nothing happens.
     */
    public final void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Decides which fragment class names the headers may open. The name must be non-null, must
     * start with this activity's package prefix, and must load as a subclass of
     * android.app.Fragment.
     */
    @Override
    public boolean isValidFragment(String fragmentName) {
        if (fragmentName == null) {
            return false;
        }
        final String ownClassName = AppPreferenceActivity.class.getName();
        // The prefix keeps the trailing dot, e.g. "info.selmevia.calendar.". Nested fragments such
        // as "info.selmevia.calendar.AppPreferenceActivity$PrefMainFragment" match it. Classes in
        // subpackages also match, because this is a plain prefix test.
        final String packagePrefix = ownClassName.substring(0, ownClassName.lastIndexOf('.') + 1);
        if (!fragmentName.startsWith(packagePrefix)) {
            return false;
        }
        try {
            // Passing false loads the class without running its static initializers, so checking a
            // name has no side effects beyond class loading.
            Class<?> fragmentClass = Class.forName(fragmentName, false, getClassLoader());
            // PreferenceFragment subclasses pass this check. A class outside the
            // android.app.Fragment hierarchy, such as an androidx fragment, returns false.
            return Fragment.class.isAssignableFrom(fragmentClass);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Loads the two-level or one-level header XML to match isDoublePaneLayout, then inserts the
     * cheque and remove-ad headers in code. The cheque header goes in first at index 5. Adding the
     * ad header at index 0 afterwards pushes it to index 6.
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        if (isDoublePaneLayout(this)) {
            loadHeadersFromResource(R.xml.pref_header_language_specific_double_level, target);
        } else {
            loadHeadersFromResource(R.xml.pref_header_language_specific_single_level, target);
        }

        // Both insertions share one try block. An exception from the first, for example add(5) on
        // a list shorter than five, also skips the remove-ad header.
        try {
            // The cheque header needs a screen that is not small, Chinese settings and a
            // calendarType from 1 to 6. Type 0 or 7, for example, gets no cheque header.
            if (!CalendarUtils.isSmallScreen(this) && Settings.isChinese && Settings.calendarType > 0 && Settings.calendarType <= 6) {
                Header header = new Header();
                header.title = getString(R.string.chequeu_number_generator);
                header.id = chequeHeaderId;
                header.iconRes = R.drawable.ic_action_cheque;
                target.add(5, header);
            }

            // The remove-ad header appears only for the non-pro build before the purchase is
            // recorded.
            if (!CalendarUtils.isProVersion(this) && !Settings.buyRemoveAd) {
                Header adHeader = new Header();
                adHeader.title = getString(R.string.remove_ad);
                adHeader.id = removeAdHeaderId;
                adHeader.iconRes = R.drawable.ic_remove_ad_new;
                target.add(0, adHeader);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The home item finishes the activity, and then the item is still passed to the superclass,
     * whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * super.onHeaderClick runs first and handles fragment headers. The id is then matched against
     * the action headers, and the first match runs its action and returns. header_more_special is
     * matched only to stop further checks, and an id that matches nothing falls through.
     */
    @Override
    public void onHeaderClick(Header header, int position) {
        super.onHeaderClick(header, position);
        final long headerId = header.id;

        if (headerId == R.id.header_general) {
            showThemeDialog();
            return;
        }
        if (headerId == R.id.header_calendar_select) {
            openCalendarSelect();
            return;
        }
        if (headerId == R.id.header_faq) {
            openFaq();
            return;
        }
        if (headerId == R.id.header_youtube_help) {
            openYoutubeHelp();
            return;
        }
        if (headerId == chequeHeaderId) {
            openChequeNumber();
            return;
        }
        if (headerId == R.id.header_more_special) {
            return;
        }
        if (headerId == removeAdHeaderId) {
            purchaseRemoveAd();
            return;
        }
        if (headerId == R.id.header_main_pref) {
            openMainPref();
            return;
        }
        if (headerId == R.id.header_other_widget) {
            openOtherWidget();
            return;
        }
        if (headerId == R.id.header_world_clock) {
            openWorldClock();
            return;
        }
        if (headerId == R.id.header_configure_counter) {
            openConfigCounter();
        }
    }

    public final void openMoreSpecialInfo() {}

    /**
     * Starts BasicPrefActivity with a "type" extra. openWorldClock, openConfigCounter and
     * openOtherWidget differ only in the string they pass.
     */
    public final void openMainPref() {
        Intent prefIntent = new Intent();
        prefIntent.setClass(this, BasicPrefActivity.class);
        prefIntent.putExtra("type", "mainPref");
        startActivity(prefIntent);
    }

    /**
     * Does nothing when appContext is null.
     */
    public final void openStorePage() {
        if (appContext != null) {
            CalendarUtils.openStorePage(appContext);
        }
    }

    public final void openWorldClock() {
        Intent prefIntent = new Intent();
        prefIntent.setClass(this, BasicPrefActivity.class);
        prefIntent.putExtra("type", "worldClock");
        startActivity(prefIntent);
    }

    public final void openConfigCounter() {
        Intent prefIntent = new Intent();
        prefIntent.setClass(this, BasicPrefActivity.class);
        prefIntent.putExtra("type", "configCounter");
        startActivity(prefIntent);
    }

    public final void openOtherWidget() {
        Intent prefIntent = new Intent();
        prefIntent.setClass(this, BasicPrefActivity.class);
        prefIntent.putExtra("type", "otherWidget");
        startActivity(prefIntent);
    }

    /**
     * Uses appContext as the intent's package context but starts the activity from this one. It
     * does nothing when appContext is null.
     */
    public final void openChequeNumber() {
        if (appContext != null) {
            Intent prefIntent = new Intent();
            prefIntent.setClass(appContext, ChequeNumberActivity.class);
            startActivity(prefIntent);
        }
    }

    /**
     * Same action as the remove-ad header.
     */
    public final void openRemoveAd() {
        purchaseRemoveAd();
    }

    /**
     * Shows a toast and stops when there is no network. Otherwise it opens the FAQ page in a
     * viewer, with the language code from R.string.lang in the page path. When no app can handle
     * the VIEW intent, the exception is printed and nothing opens.
     */
    public final void openFaq() {
        final Context context = resolveContext();
        if (!CalendarUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.faq_require_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            final String lang = context.getString(R.string.lang);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/home/appfaq/" + lang + "/index.php?appid=2&inapp=1"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens calendar selection with request code 2, which onActivityResult handles, once the
     * calendar permissions are held. Otherwise it requests them with code 9, which
     * onRequestPermissionsResult handles.
     */
    public final void openCalendarSelect() {
        if (PermissionHelper.hasPermissions(appContext, MainActivity.requiredPermissions)) {
            Intent intent = new Intent();
            intent.setClass(this, GCalendarSelectActivity.class);
            startActivityForResult(intent, 2);
            return;
        }
        ActivityCompat.requestPermissions(this, MainActivity.requiredPermissions, 9);
    }

    /**
     * Hands request 9 to PermissionHelper along with a Runnable that reports RESULT_OK to
     * MainActivity, plus the rationale string and the permission list. Other codes, including
     * notificationRequestCode, are ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 9:
                PermissionHelper.handlePermissionResult(this, new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.onCalendarSelectResult(Activity.RESULT_OK, getAppContext());
                    }
                }, getString(R.string.require_calendar_permission), requestCode, MainActivity.requiredPermissions);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the help video whose id comes from R.string.youtube_url_id. Failures are printed
     * rather than thrown.
     */
    public final void openYoutubeHelp() {
        try {
            final Context context = resolveContext();
            if (context != null) {
                CalendarUtils.openYoutube(context, context.getString(R.string.youtube_url_id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a single-choice theme dialog. A stored index of -1 is displayed and compared as
     * position 13. Choosing the position already in effect changes nothing. Example: stored -1
     * with 13 picked does nothing, while stored 2 with 5 picked saves 5 and restarts.
     */
    public final void showThemeDialog() {
        final Context context = resolveContext();
        final String[] listItemArr = getResources().getStringArray(R.array.theme);
        final String dialogTitle = context.getString(R.string.action_theme);
        final String posBtnTitle = context.getString(R.string.ok);
        final String negBtnTitle = context.getString(R.string.cancel);

        final DialogInterface.OnClickListener posButtonClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The stored index is read again at click time, so the comparison uses the current
                // value, not the one read when the dialog opened.
                final int oldThemeIndex = Settings.getInstance(context).getThemeIndex();
                final int checkedItem = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                final int oldIndex = (oldThemeIndex == -1) ? 13 : oldThemeIndex;
                if (oldIndex != checkedItem) {
                    Settings.getInstance(context).setThemeIndex(checkedItem);
                    // After this, getIntent() on this instance returns null.
                    AppPreferenceActivity.this.setIntent(null);
                    // A background thread waits 50 ms and then posts to the UI thread, so the
                    // finish happens at least 50 ms after the click. An interrupted sleep just
                    // ends the wait early.
                    new Thread() {
                        public void run() {
                            super.run();

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            try {
                                // The Thread object is used only as a Runnable here. Its run
                                // executes on the UI thread and no second thread is started.
                                AppPreferenceActivity.this.runOnUiThread(new Thread() {
                                    public void run() {
                                        super.run();
                                        AppPreferenceActivity.this.setResult(Activity.RESULT_OK);
                                        // restartPending is set before finish, and finish goes
                                        // through applyChangesOnExit.
                                        restartPending = true;
                                        AppPreferenceActivity.this.finish();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }
        };

        final DialogInterface.OnClickListener negButtonClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        };

        final int savedThemeIndex = Settings.getInstance(context).getThemeIndex();
        final int selectedThemeIndex = (savedThemeIndex == -1) ? 13 : savedThemeIndex;
        CalendarUtils.showSingleChoiceDialog(this, dialogTitle, posBtnTitle, negBtnTitle, posButtonClickListener, negButtonClickListener, listItemArr, selectedThemeIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only request 2 (calendar selection) with RESULT_OK is forwarded to MainActivity. Cancelled
     * results and other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    MainActivity.onCalendarSelectResult(resultCode, this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the AppCompatDelegate once, with no callback, and returns the cached instance on
     * later calls.
     */
    public final AppCompatDelegate lazyDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    /**
     * Main settings screen loaded from R.xml.pref_main. It removes categories that do not apply to
     * the current language, region or edition, fills summaries from Settings, decides whether the
     * ad entry and the related-tools list appear, and keeps summaries current through a
     * shared-preference listener.
     */
    public static class PrefMainFragment extends PreferenceFragment {

        /**
         * Gates only the related-tools list in onCreate. setupAdPreference makes its own decision
         * for the ad entry.
         */
        public boolean showAd = true;

        /**
         * Root found by key "pref_main". The category fields below hold the categories removed
         * from it by hideUnusedCategories.
         */
        public PreferenceScreen rootScreen = null;
        public PreferenceCategory chineseTranslationCategory = null;
        public PreferenceCategory showCandoCategory = null;
        public PreferenceCategory lunarCategory = null;
        public PreferenceCategory japCalendarCategory = null;
        public PreferenceCategory weatherHkCategory = null;
        public PreferenceCategory weatherTwCategory = null;
        public PreferenceCategory weatherMoCategory = null;
        public PreferenceCategory weatherSgCategory = null;
        public PreferenceCategory generalCategory = null;
        /**
         * Registered in onCreate and unregistered in onDestroy. The field keeps it reachable
         * because SharedPreferences keeps only a weak reference to its listeners.
         */
        public SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = null;
        /**
         * Summary target refreshed by updateWeekNumberSummary.
         */
        public PreferenceScreen weekNumberScreen = null;

        /**
         * Ad entry whose ads are resumed, paused and destroyed with the fragment's lifecycle. It
         * stays null when the entry is absent.
         */
        public AdPreference adPreference;

        /**
         * Finishes the host activity and returns when appContext is unset. Otherwise it prunes
         * categories, sets up the ad entry, fills each summary, may add related tools, registers
         * the listener and marks the screen active. Pruning runs before the summary updates, so
         * those updates see only entries still on screen, and most of them skip a missing entry
         * through a null check.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (AppPreferenceActivity.getAppContext() == null) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            addPreferencesFromResource(R.xml.pref_main);

            hideUnusedCategories();

            setupAdPreference();

            updateLunarSettings(findPreference("sp_lunar_cal"));
            updateDayBoxFontSizeSummary(AppPreferenceActivity.getAppContext());
            updateWeekNumberSummary(appContext);
            updateRegionEntries(appContext);
            updateHolidayRegionTitle(appContext);
            updateWeatherDaySummary(appContext);
            updateNotificationEnabled(findPreference(Settings.configNotificationKey));
            updateNotificationPanel(appContext);

            if (appContext != null) {
                updateWeekStartSummary(appContext);
            } else {
                appContext = getActivity();
                updateWeekStartSummary(appContext);
            }

            // A stored birthdate without consent disables the related-tools list.
            if (Settings.hasBirthdate() && !ConsentDialogLauncher.hasConsent()) {
                showAd = false;
            }

            if (AgeVerifier.hideAds) {
                showAd = false;
            }

            if (showAd && !Settings.buyRemoveAd) {
                final int uiFrequency = CalendarUtils.getLaunchCount(appContext);
                // The list needs a launch count above 3, the non-pro build and ads not hidden. A
                // count of 3 adds nothing, and 4 adds the list.
                if (uiFrequency > 3 && !CalendarUtils.isProVersion(appContext) && !AgeVerifier.hideAds) {
                    addRelatedTools(appContext);
                }
            }

            // The listener is registered only after every summary has been filled, so the initial
            // updates do not trigger it.
            registerPrefChangeListener(appContext);
            mainPrefActive = true;
        }

        /**
         * Removes categories and entries that do not apply. It returns at once when the
         * "pref_main" root is missing.
         */
        public final void hideUnusedCategories() {
            rootScreen = (PreferenceScreen) findPreference("pref_main");

            if (rootScreen == null) {
                return;
            }

            // Non-Chinese settings remove the lunar, cando and translation categories. Chinese
            // settings remove only the translation category, and only in the pro build.
            if (!Settings.isChinese) {
                lunarCategory = (PreferenceCategory) findPreference("lunar_calendar");
                rootScreen.removePreference(lunarCategory);

                showCandoCategory = (PreferenceCategory) findPreference("show_cando");
                rootScreen.removePreference(showCandoCategory);

                chineseTranslationCategory = (PreferenceCategory) findPreference("chinese_translation");
                rootScreen.removePreference(chineseTranslationCategory);
            } else {
                if (CalendarUtils.isProVersion(AppPreferenceActivity.getAppContext())) {
                    chineseTranslationCategory = (PreferenceCategory) findPreference("chinese_translation");
                    rootScreen.removePreference(chineseTranslationCategory);
                }
            }

            // The pro build drops the store-icon checkbox from the reminder category when both are
            // present.
            if (CalendarUtils.isProVersion(AppPreferenceActivity.getAppContext())) {
                PreferenceCategory spRemindercategory = (PreferenceCategory) findPreference("sp_reminder_pref_cat");
                CheckBoxPreference spShowStoreIcon = (CheckBoxPreference) findPreference("sp_show_store_icon");
                if (spRemindercategory != null && spShowStoreIcon != null) {
                    spRemindercategory.removePreference(spShowStoreIcon);
                }
            }

            if (!Settings.isJapanese) {
                japCalendarCategory = (PreferenceCategory) findPreference("jap_calendar");
                rootScreen.removePreference(japCalendarCategory);
            }

            if (!Settings.isCalendarType1AndRegion()) {
                weatherHkCategory = (PreferenceCategory) findPreference("weather_hk");
                rootScreen.removePreference(weatherHkCategory);
            }

            if (!Settings.isCalendarType2AndRegion()) {
                weatherTwCategory = (PreferenceCategory) findPreference("weather_tw");
                rootScreen.removePreference(weatherTwCategory);
            }

            if (!Settings.isCalendarType4()) {
                weatherMoCategory = (PreferenceCategory) findPreference("weather_mo");
                rootScreen.removePreference(weatherMoCategory);
            }

            if (!Settings.isCalendarType5()) {
                weatherSgCategory = (PreferenceCategory) findPreference("weather_sg");
                rootScreen.removePreference(weatherSgCategory);
            }

            // Removes the ad entry when offline or after the remove-ad purchase. setupAdPreference
            // then finds no entry and returns early.
            if (!CalendarUtils.isNetworkAvailable(AppPreferenceActivity.getAppContext()) || Settings.buyRemoveAd) {
                Preference adPreference = findPreference("ad_preference");
                if (adPreference != null) {
                    rootScreen.removePreference(adPreference);
                }
            }

            // The holiday category gets one of three treatments. With more special info it gets
            // the general description. With calendar type 2 it gets the TW description. Otherwise
            // the imported-calendar holiday toggle is removed.
            if (CalendarUtils.hasMoreSpecialInfo()) {
                PreferenceCategory publicHolidayCategory = (PreferenceCategory) findPreference("public_holiday");
                Preference spDisplayHolidayImportedCalendar = findPreference(Settings.displayHolidayImportedCalendarKey);
                if (publicHolidayCategory != null && spDisplayHolidayImportedCalendar != null) {
                    publicHolidayCategory.setSummary(getString(R.string.more_special_info_desc));
                }
            } else if (Settings.isCalendarType2()) {
                PreferenceCategory publicHolidayCategory = (PreferenceCategory) findPreference("public_holiday");
                Preference spDisplayHolidayImportedCalendar = findPreference(Settings.displayHolidayImportedCalendarKey);
                if (publicHolidayCategory != null && spDisplayHolidayImportedCalendar != null) {
                    publicHolidayCategory.setSummary(getString(R.string.more_special_info_desc_tw));
                }
            } else {
                PreferenceCategory publicHolidayCategory = (PreferenceCategory) findPreference("public_holiday");
                Preference spDisplayHolidayImportedCalendar = findPreference(Settings.displayHolidayImportedCalendarKey);
                if (publicHolidayCategory != null && spDisplayHolidayImportedCalendar != null) {
                    publicHolidayCategory.removePreference(spDisplayHolidayImportedCalendar);
                }
            }
        }

        /**
         * Removes the ad entry unless ads are allowed and not hidden by AgeVerifier. Example: no
         * purchase with a birthdate but no consent first gives false, and the outsideEea rule with
         * consent later sets it back to true. A purchase or being offline only matters if the
         * entry survived hideUnusedCategories, which already removes it in both cases.
         */
        public final void setupAdPreference() {
            adPreference = (AdPreference) getPreferenceScreen().findPreference("ad_preference");
            if (adPreference == null) {
                return;
            }

            // Each later rule overrides the earlier result.
            boolean adAllowed = !Settings.buyRemoveAd;

            if (Settings.hasBirthdate() && !ConsentDialogLauncher.hasConsent()) {
                adAllowed = false;
            }

            if (!CalendarUtils.isNetworkAvailable(AppPreferenceActivity.getAppContext())) {
                adAllowed = false;
            }

            if (Settings.outsideEea && Settings.isBirthdateSet()) {
                adAllowed = ConsentDialogLauncher.hasConsent();
            }

            // In the EEA case, consent decides only until GdprConsentHelper has checked consent.
            if (!Settings.outsideEea && !GdprConsentHelper.consentChecked && Settings.hasBirthdate()) {
                adAllowed = ConsentDialogLauncher.hasConsent();
            }

            // AgeVerifier.hideAds removes the entry whatever adAllowed says.
            if (AgeVerifier.hideAds || !adAllowed) {
                getPreferenceScreen().removePreference(adPreference);
            }
        }

        /**
         * Enables the notification-configuration entry only while calendar notifications are on.
         * It looks the entry up by key, and throws if that entry is missing.
         */
        public final void updateNotificationEnabled(Preference preference) {
            findPreference(Settings.configNotificationKey).setEnabled(Settings.calendarNotification);
        }

        /**
         * Reloads the font-size index into the static Settings field and shows the chosen option
         * in the title. Example: index 2 gives the title text followed by the third array entry in
         * brackets. An index outside the array is caught, and the plain title is shown instead.
         */
        public final void updateDayBoxFontSizeSummary(Context context) {
            if (context == null) {
                return;
            }

            Preference pref = findPreference(Settings.dayBoxFontSizeAdjustmentIndexKey);
            if (pref == null) {
                return;
            }

            try {
                Settings.dayBoxFontSizeAdjustmentIndex = Settings.getInstance(context).getDayBoxFontSizeAdjustmentIndex();
                final String[] dayBoxFontSizeAdjustmentArray = context.getResources().getStringArray(R.array.dayBoxFontSizeAdjustmentTitleArray);
                final String dayBoxFontSizeAdjustment = dayBoxFontSizeAdjustmentArray[Settings.dayBoxFontSizeAdjustmentIndex];
                pref.setTitle(context.getString(R.string.day_box_font_size) + " (" + dayBoxFontSizeAdjustment + ")");
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    pref.setTitle(context.getString(R.string.day_box_font_size));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

        /**
         * initPreferences reloads the static Settings fields first, so weekStartIndex matches the
         * stored value. A missing string array leaves an empty summary.
         */
        public final void updateWeekStartSummary(Context context) {
            Settings.getInstance(context).initPreferences();

            Preference pref = findPreference("sp_week_start_index");
            if (pref == null) {
                return;
            }

            try {
                final String[] weekStartTitleArray = AppPreferenceActivity.getAppContext().getResources().getStringArray(R.array.weekStartTitleArray);
                pref.setSummary(weekStartTitleArray[Settings.weekStartIndex]);
            } catch (Resources.NotFoundException e) {
                pref.setSummary("");
            }
        }

        /**
         * Rebuilds the holiday-region list from LunarDate.holidayRegionList. Labels use the
         * simplified Chinese, traditional Chinese, Japanese or default name, matching the
         * language, and the values are the region ids as strings. Example: a row with regionId 3
         * gets the entry value "3". It is synchronized on the fragment, so two rebuilds cannot
         * interleave.
         */
        public final synchronized void updateRegionEntries(Context context) {
            ListPreference pref = (ListPreference) findPreference(Settings.publicHolidayIndexKey);
            if (pref == null) {
                return;
            }

            if (LunarDate.holidayRegionList != null) {
                boolean showCnItems = false;
                boolean showHkItems = false;
                boolean showJapItems = false;

                // If reading the language string fails, all three flags stay false and the default
                // names are used.
                try {
                    if (context.getString(R.string.lang).equals("zh-cn")) {
                        showCnItems = true;
                    } else if (context.getString(R.string.lang).equals("zh-hk")) {
                        showHkItems = true;
                    } else if (Settings.isJapanese) {
                        showJapItems = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String[] entries = new String[LunarDate.holidayRegionList.size()];
                String[] entryValues = new String[LunarDate.holidayRegionList.size()];
                // The entry and value arrays are filled at the same index, so each label stays
                // paired with its region id.
                for (int i = 0; i != LunarDate.holidayRegionList.size(); i++) {
                    final HolidayEntry row = LunarDate.holidayRegionList.get(i);
                    if (showCnItems) {
                        entries[i] = row.chineseSimplifiedName;
                    } else if (showHkItems) {
                        entries[i] = row.chineseTraditionalName;
                    } else if (showJapItems) {
                        entries[i] = row.japaneseName;
                    } else {
                        entries[i] = row.defaultName;
                    }
                    entryValues[i] = String.valueOf(row.regionId);
                }

                pref.setEntries(entries);
                pref.setEntryValues(entryValues);
            }

            // Every language except Japanese gets the to-be-confirmed note as the summary, whether
            // or not the list was rebuilt.
            if (!Settings.isJapanese) {
                pref.setSummary(context.getString(R.string.regional_holiday) + "   " + context.getString(R.string.to_be_confirmed));
            }
        }

        /**
         * Shows the stored forecast-day count, followed by the short day unit, for the first
         * matching region only. Example: a count of 7 shows "7" plus the unit. The TW region uses
         * a dialog screen; the other regions use ListPreferences.
         */
        public final void updateWeatherDaySummary(Context context) {
            if (context == null) {
                return;
            }

            if (Settings.isCalendarType1AndRegion()) {
                ListPreference weatherList = (ListPreference) findPreference(Settings.weatherHkNdaysKey);
                if (weatherList != null) {
                    weatherList.setSummary(Settings.getInstance(context).getWeatherHkNdayNum() + context.getString(R.string.day_unit_short));
                }
                return;
            }

            if (Settings.isCalendarType2AndRegion()) {
                PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("weather_tw_day_config");
                if (preferenceScreen != null) {
                    preferenceScreen.setSummary(Settings.getInstance(context).getWeatherTwNdayNum() + context.getString(R.string.day_unit_short));
                }
                return;
            }

            if (Settings.isCalendarType4()) {
                ListPreference weatherList = (ListPreference) findPreference(Settings.weatherMoNdaysKey);
                if (weatherList != null) {
                    weatherList.setSummary(Settings.getInstance(context).getWeatherMoNdayNum() + context.getString(R.string.day_unit_short));
                }
                return;
            }

            if (Settings.isCalendarType5()) {
                ListPreference weatherList = (ListPreference) findPreference(Settings.weatherSgNdaysKey);
                if (weatherList != null) {
                    weatherList.setSummary(Settings.getInstance(context).getWeatherSgNdayNum() + context.getString(R.string.day_unit_short));
                }
            }
        }

        /**
         * Maps the stored week-number method to one of three summaries. Any other value leaves the
         * summary as it was.
         */
        public final void updateWeekNumberSummary(Context context) {
            try {
                weekNumberScreen = (PreferenceScreen) findPreference("sp_calendar_box_week_num_config");
                if (weekNumberScreen != null) {
                    if (Settings.weekNumMethodIndex == EventUtils.weekNumNone) {
                        weekNumberScreen.setSummary(context.getString(R.string.week_number_not_available));
                    } else if (Settings.weekNumMethodIndex == EventUtils.weekNumJan1) {
                        weekNumberScreen.setSummary(context.getString(R.string.week_number_jan_1));
                    } else if (Settings.weekNumMethodIndex == EventUtils.weekNumFirstThursday) {
                        weekNumberScreen.setSummary(context.getString(R.string.week_number_first_thur));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * On Android 13 and later, when the fragment is attached and notification permission is
         * missing, it shows the explanation dialog.
         */
        public final void promptNotificationPermissionIfNeeded() {
            if (AppPreferenceActivity.getAppContext() != null && getActivity() != null
                    && CalendarUtils.isTiramisuOrAbove() && !CalendarUtils.hasNotificationPermission(appContext)) {
                showNotificationPermissionDialog(appContext);
            }
        }

        /**
         * Asks for POST_NOTIFICATIONS directly on Android 13 and later, only when it is not
         * granted. It does nothing when the fragment is detached.
         */
        public final void requestNotificationPermission() {
            Activity activity = getActivity();
            if (activity != null && CalendarUtils.isTiramisuOrAbove() && !CalendarUtils.hasNotificationPermission(activity)) {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"},
                        notificationRequestCode);
            }
        }

        /**
         * The notification panel is refreshed on every resume, so a permission granted while this
         * screen was away removes the request entry.
         */
        @Override
        public void onResume() {
            super.onResume();
            ActivityHelper.apply(getActivity());
            updateNotificationPanel(AppPreferenceActivity.getAppContext());
            mainPrefActive = true;
            if (adPreference != null) {
                adPreference.resumeAds();
            }
        }

        /**
         * Clears the active marker, so applyChangesOnExit can apply pending changes once this
         * screen is no longer in front.
         */
        @Override
        public void onPause() {
            super.onPause();
            setMainPrefActive(false);
            if (adPreference != null) {
                adPreference.pauseAds();
            }
        }

        /**
         * Destroys the ads and unregisters the listener from onCreate, but the listener is
         * unregistered only while the fragment still has an activity.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (adPreference != null) {
                adPreference.destroyAds();
            }
            if (prefChangeListener != null && getActivity() != null) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(prefChangeListener);
                prefChangeListener = null;
            }
        }

        /**
         * Handles clicks by preference key. Branches that return true consume the click. Every
         * other branch falls through to super, so nested screens and standard widgets still work.
         * Style, colour and font-size clicks raise colorIconChanged, so the widgets are refreshed
         * when settings close.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            final Context context = getActivity();
            final String key = preference.getKey();

            if (key != null) {
                if ("sp_clear_search_history".equals(key)) {
                    SearchActivity.clearSearchHistory(context);
                    Toast.makeText(context, context.getString(R.string.search_history_cleared), Toast.LENGTH_SHORT).show();
                    return true;
                } else if (key.equals("sp_use_color_icon")) {
                    colorIconChanged = true;
                } else if (key.equals("sp_calendar_box_digit_style")) {
                    // Any earlier dialog with the same tag is removed in the same transaction, so
                    // repeated taps leave one dialog. addToBackStack lets Back close it.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("box_digit_config_dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    DigitStyleDialogFragment newFragment = DigitStyleDialogFragment.newInstance();
                    newFragment.show(ft, "box_digit_config_dialog");
                    colorIconChanged = true;
                } else if (key.equals("sp_calendar_box_week_num_config")) {
                    showWeekNumberDialog(context);
                } else if (key.equals("sp_calendar_box_color_config")) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("box_color_config_dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    CalendarBoxConfigDialog newFragment = CalendarBoxConfigDialog.newInstance();
                    newFragment.show(ft, "box_color_config_dialog");
                    colorIconChanged = true;
                } else if (key.equals("sp_day_box_font_size_adjustment_index")) {
                    colorIconChanged = true;
                } else if (key.equals("sp_link_tts_reminder")) {
                    Intent prefIntent = new Intent();
                    prefIntent.setClass(context, TTSSettingActivity.class);
                    startActivity(prefIntent);
                    return true;
                } else if ("sp_lunar_cal".equals(key)) {
                    updateLunarSettings(preference);
                    return true;
                } else if (Settings.calendarNotificationKey.equals(key)
                        || Settings.notificationOptionKey.equals(key)
                        || Settings.notificationDetailKey.equals(key)) {
                    // initPreferences reloads the static Settings fields, so the refresh and the
                    // calendarNotification test below use the stored value.
                    Settings.getInstance(context).initPreferences();
                    CalendarService.refreshAll(context);
                    updateNotificationEnabled(preference);
                    // Permission is requested only from the main notification switch, and only
                    // when it is on.
                    if (Settings.calendarNotificationKey.equals(key) && Settings.calendarNotification) {
                        requestNotificationPermission();
                    }
                    return true;
                } else if (key.equals("require_post_notification_permission")) {
                    showNotificationPermissionDialog(context);
                } else if (Settings.configNotificationKey.equals(key)) {
                    Intent prefIntent = new Intent();
                    prefIntent.setClass(context, NotificationConfigActivity.class);
                    startActivity(prefIntent);
                    return true;
                } else if (Settings.publicHolidayIndexKey.equals(key)) {
                    updateLunarSettings(preference);
                    updateHolidayRegionTitle(context);
                    return true;
                } else if (key.equals("weather_tw_day_config")) {
                    showWeatherDayDialog(context);
                } else if (key.startsWith("tool:")) {
                    showToolDetails(context, key);
                }
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * For Chinese settings, enables the four lunar display entries according to sp_lunar_cal,
         * which defaults to true. It then refreshes the widgets and marks the translation entry as
         * premium until it is bought. A missing entry throws inside the try, which skips the
         * remaining steps.
         */
        public final void updateLunarSettings(Preference preference) {
            if (!Settings.isChinese) {
                return;
            }

            try {
                final SharedPreferences sharedPreferences = preference.getSharedPreferences();
                boolean isLunar = sharedPreferences.getBoolean("sp_lunar_cal", true);
                final Preference spHighlight = findPreference("sp_hightlight_1_15");
                final Preference spDisplayLunarCalidScreen = findPreference(Settings.displayLunarKey);
                final Preference spDisplayLunarMonthName = findPreference(Settings.displayLunarMonthNameKey);
                final Preference spDisplayLunarDay = findPreference(Settings.displayLunarDayKey);
                final Preference spChineseTranslation = findPreference("sp_translate_index");

                spHighlight.setEnabled(isLunar);
                spDisplayLunarCalidScreen.setEnabled(isLunar);
                spDisplayLunarMonthName.setEnabled(isLunar);
                spDisplayLunarDay.setEnabled(isLunar);
                CalendarService.refreshAll(AppPreferenceActivity.getAppContext());

                if (!Settings.buyChineseConvert) {
                    spChineseTranslation.setEnabled(false);
                    spChineseTranslation.setTitle(appContext.getString(R.string.character_conversion) + "(" + appContext.getString(R.string.premium) + ")");
                } else {
                    spChineseTranslation.setEnabled(true);
                    spChineseTranslation.setTitle(appContext.getString(R.string.character_conversion));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sets the region entry's title to the name of the region whose key in holidayRegionMap
         * equals the current calendarType, using the same language choice as updateRegionEntries.
         * It returns without change when the map is absent or has no such key.
         */
        public final void updateHolidayRegionTitle(Context context) {
            final Preference spDisplayHolidayImportedCalendar = findPreference(Settings.publicHolidayIndexKey);
            // initPreferences runs before the null check, so the static Settings fields are
            // refreshed even when the entry is absent.
            Settings.getInstance(context).initPreferences();
            if (spDisplayHolidayImportedCalendar == null) {
                return;
            }

            try {
                if (LunarDate.holidayRegionMap == null) {
                    return;
                }

                final int calendarType = Settings.calendarType;
                if (!LunarDate.holidayRegionMap.containsKey(calendarType)) {
                    return;
                }

                final HolidayEntry r = LunarDate.holidayRegionMap.get(calendarType);
                if (context.getString(R.string.lang).equals("zh-cn")) {
                    spDisplayHolidayImportedCalendar.setTitle(r.chineseSimplifiedName);
                    return;
                }

                if (context.getString(R.string.lang).equals("zh-hk")) {
                    spDisplayHolidayImportedCalendar.setTitle(r.chineseTraditionalName);
                    return;
                }

                if (Settings.isJapanese) {
                    spDisplayHolidayImportedCalendar.setTitle(r.japaneseName);
                    return;
                }

                spDisplayHolidayImportedCalendar.setTitle(r.defaultName);
            } catch (Resources.NotFoundException e) {
                spDisplayHolidayImportedCalendar.setTitle("");
            }
        }

        /**
         * Shows a three-choice dialog. Positions 0, 1 and 2 stand for none, January 1 and first
         * Thursday in both directions, and any other stored method opens at position 0. The
         * summary is refreshed directly after saving.
         */
        public final void showWeekNumberDialog(Context context) {
            if (context == null) {
                return;
            }

            final String dialogTitle = getString(R.string.week_number);
            final String posButtonTitle = getString(R.string.ok);
            final String negButtonTitle = getString(R.string.cancel);

            DialogInterface.OnClickListener posButtonClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (context != null) {
                            final int spinnerSelectedIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            if (spinnerSelectedIndex == 0) {
                                Settings.getInstance(context).setWeekNumMethodIndex(EventUtils.weekNumNone);
                            } else if (spinnerSelectedIndex == 1) {
                                Settings.getInstance(context).setWeekNumMethodIndex(EventUtils.weekNumJan1);
                            } else if (spinnerSelectedIndex == 2) {
                                Settings.getInstance(context).setWeekNumMethodIndex(EventUtils.weekNumFirstThursday);
                            }
                            updateWeekNumberSummary(context);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            DialogInterface.OnClickListener negButtonClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            };

            final ArrayList<String> items = new ArrayList<>();
            items.add(getString(R.string.week_number_not_available));
            items.add(getString(R.string.week_number_jan_1));
            items.add(getString(R.string.week_number_first_thur));

            int selectedIndex = 0;
            if (Settings.weekNumMethodIndex != EventUtils.weekNumNone) {
                if (Settings.weekNumMethodIndex == EventUtils.weekNumJan1) {
                    selectedIndex = 1;
                } else if (Settings.weekNumMethodIndex == EventUtils.weekNumFirstThursday) {
                    selectedIndex = 2;
                }
            }

            CalendarUtils.showSingleChoiceDialog(context, dialogTitle, posButtonTitle, negButtonTitle, posButtonClickListener, negButtonClickListener, items.toArray(new String[items.size()]), selectedIndex);
        }

        /**
         * Shows the TW forecast-day dialog from two parallel arrays, labels and numeric values.
         * Example: values "3", "5", "7" with a stored 5 open at position 1. A stored value not in
         * the list opens at 0. On OK the value at the checked position is parsed and saved, and a
         * parse failure or a missing check is caught.
         */
        public final void showWeatherDayDialog(Context context) {
            if (context == null) {
                return;
            }

            final String dialogTitle = context.getString(R.string.weather_display_day_desc);
            final String posBtnTitle = context.getString(R.string.ok);
            final String negBtnTitle = context.getString(R.string.cancel);

            final String[] items = getResources().getStringArray(R.array.weatherTwDisplayDayTextArray);
            final String[] values = getResources().getStringArray(R.array.weatherTwDisplayDayValueArray);

            final DialogInterface.OnClickListener posButtonClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (context != null) {
                            int checkedItem = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            int nday = Integer.parseInt(values[checkedItem]);
                            Settings.getInstance(context).setWeatherTwNdayNum(nday);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            final DialogInterface.OnClickListener negButtonClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            };

            int selectedIndex = 0;
            for (int i = 0; i != values.length; i++) {
                if (Integer.parseInt(values[i]) == Settings.weatherTwNdayNum) {
                    selectedIndex = i;
                    break;
                }
            }

            CalendarUtils.showSingleChoiceDialog(context, dialogTitle, posBtnTitle, negBtnTitle, posButtonClickListener, negButtonClickListener, items, selectedIndex);
        }

        /**
         * Before Android 13 the permission-request entry is removed. From 13 onwards it is enabled
         * only while calendar notifications are on, and removed once permission is held. After
         * removal findPreference no longer finds it, so it does not return while this fragment
         * lives.
         */
        public void updateNotificationPanel(Context context) {
            if (context == null) {
                return;
            }

            Settings.getInstance(context).initPreferences();
            boolean showNotificationPanel = CalendarUtils.isTiramisuOrAbove();
            final PreferenceCategory notificationPanel = (PreferenceCategory) findPreference("notification_panel");
            if (showNotificationPanel) {
                if (notificationPanel == null) {
                    return;
                }

                Preference p = (PreferenceScreen) notificationPanel.findPreference("require_post_notification_permission");
                if (p != null) {
                    if (Settings.calendarNotification) {
                        p.setEnabled(true);
                        Log.d("calendar", "*** ENABLED");
                    } else {
                        p.setEnabled(false);
                        Log.d("calendar", "*** DISABLED");
                    }

                    if (CalendarUtils.hasNotificationPermission(context)) {
                        notificationPanel.removePreference(p);
                    }
                }
            } else {
                Preference p2 = findPreference("require_post_notification_permission");
                if (p2 != null && notificationPanel != null) {
                    notificationPanel.removePreference(p2);
                }
            }
        }

        /**
         * The first chain refreshes at most one summary per changed key. The second check is
         * independent, so a week-start change, for example, both updates its summary and marks the
         * content for reload.
         */
        public final void registerPrefChangeListener(final Context context) {
            Log.d("calendar", "@registerPrefChangeListener");
            prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if (Settings.publicHolidayIndexKey.equals(key)) {
                        updateHolidayRegionTitle(context);
                    } else if ("sp_week_start_index".equals(key)) {
                        updateWeekStartSummary(context);
                    } else if (Settings.dayBoxFontSizeAdjustmentIndexKey.equals(key)) {
                        updateDayBoxFontSizeSummary(context);
                    } else if (Settings.weekNumMethodIndexKey.equals(key)) {
                        updateWeekNumberSummary(context);
                    } else if (Settings.weatherHkNdaysKey.equals(key)
                            || Settings.weatherTwNdaysKey.equals(key)
                            || Settings.weatherMoNdaysKey.equals(key)
                            || Settings.weatherSgNdaysKey.equals(key)) {
                        updateWeatherDaySummary(context);
                    } else if (Settings.calendarNotificationKey.equals(key)) {
                        updateNotificationPanel(context);
                    }
                    // the main screen shows these; leaving settings restarts it (applyChangesOnExit)
                    if (Settings.weekStartIndexKey.equals(key) || Settings.publicHolidayIndexKey.equals(key)
                            || Settings.lunarCalKey.equals(key) || Settings.weekNumMethodIndexKey.equals(key)) {
                        reloadContentPending = true;
                    }
                }
            };

            PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(prefChangeListener);
        }

        /**
         * Shows a toast when permission is already held. Otherwise it shows a confirm dialog whose
         * grant button asks through CalendarUtils. The activity is read at click time, so a
         * detached fragment makes the button do nothing.
         */
        public final void showNotificationPermissionDialog(Context context) {
            if (context == null) {
                return;
            }

            if (CalendarUtils.hasNotificationPermission(context)) {
                Toast.makeText(context, context.getString(R.string.permission_already_granted), Toast.LENGTH_SHORT).show();
                return;
            }

            CalendarUtils.showConfirmDialog(
                    context,
                    getString(R.string.notification_permission),
                    getString(R.string.notification_permission_dialog_for_weekview_notification),
                    getString(R.string.grant),
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                CalendarUtils.requestNotificationPermission(activity);
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    }
            );

            Log.d("calendar", "*** showed");
        }

        public final void showUpgradeDialog(Context context) {
            if (context == null) {
                return;
            }

            CalendarUtils.showConfirmDialog(
                    context,
                    getString(R.string.upgrade_now),
                    getString(R.string.upgrade_to_config_forecast_day_in_calendar),
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    }
            );
        }

        /**
         * Builds a shuffled list of related apps from three parallel string arrays. It skips this
         * app's own package, installed apps and the alarm app when it may not be promoted. It then
         * adds a category with at most three entries. Example: five candidates give three random
         * entries, and zero candidates add no category. The loop runs over the description array,
         * so the other two arrays must be at least that long.
         */
        public final void addRelatedTools(Context context) {
            try {
                boolean showAlarm = CalendarUtils.canPromoteAlarm(context);
                boolean showAlarmV2 = CalendarUtils.canPromoteAlarmInRegion(context);
                // Calendar type 0 uses the general alarm check. Every other type uses the region
                // check, and Japanese settings or type 7 then turn promotion off.
                if (Settings.calendarType != 0) {
                    showAlarm = showAlarmV2;
                }

                if (Settings.isJapanese || Settings.calendarType == 7) {
                    showAlarm = false;
                }

                String[] otherFunctionDescArray = context.getResources().getStringArray(R.array.otherFunctionDescArray);
                String[] otherFunctionNameArray = context.getResources().getStringArray(R.array.otherFunctionNameArray);
                String[] otherFunctionPackageArray = context.getResources().getStringArray(R.array.otherFunctionPackageArray);
                String packageName = context.getPackageName();

                List<LabeledStrings> showAdList = new ArrayList<>();

                for (int i = 0; i != otherFunctionDescArray.length; i++) {
                    String xName = otherFunctionNameArray[i];
                    String xDesc = otherFunctionDescArray[i];
                    String xPkg = otherFunctionPackageArray[i];

                    if (xPkg.equals(packageName)) {
                        continue;
                    }

                    if (CalendarUtils.isAppInstalled(xPkg, context)) {
                        continue;
                    }

                    if (xPkg.equals("selmevia.alarm") && !showAlarm) {
                        continue;
                    }

                    LabeledStrings row = new LabeledStrings();
                    row.value = xName;
                    row.description = xDesc;
                    row.name = xPkg;
                    showAdList.add(row);
                }
                Collections.shuffle(showAdList);

                if (showAdList.size() <= 0) {
                    return;
                }

                final PreferenceCategory category = new PreferenceCategory(context);
                category.setTitle(context.getString(R.string.related_function_ads));
                // The category is attached to the screen before entries are added to it.
                getPreferenceScreen().addPreference(category);

                int adCount = 0;
                for (int i = 0; i != showAdList.size(); i++) {
                    if (adCount >= 3) {
                        return;
                    }

                    LabeledStrings adRow = showAdList.get(i);
                    final String adPackage = adRow.name;

                    Preference accountPreference = new Preference(context);
                    // The "tool:" key sends the click to showToolDetails. The click listener
                    // returns false, so the click still reaches onPreferenceTreeClick.
                    accountPreference.setKey("tool:" + adPackage);
                    accountPreference.setTitle(adRow.value);
                    accountPreference.setSummary(adRow.description);
                    accountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            return false;
                        }
                    });

                    category.addPreference(accountPreference);

                    adCount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Takes the package name after the first colon in the key, for example "tool:x.y" gives
         * "x.y", and finds its name and description in the arrays. It returns when no name
         * matches. Otherwise it shows a custom dialog with the icon fading in from 0.2 to full
         * opacity over 800 ms.
         */
        public final void showToolDetails(final Context context, String key) {
            if (context == null) {
                return;
            }

            try {
                final String[] otherFunctionDescArray = context.getResources().getStringArray(R.array.otherFunctionDescArray);
                final String[] otherFunctionNameArray = context.getResources().getStringArray(R.array.otherFunctionNameArray);
                final String[] otherFunctionPackageArray = context.getResources().getStringArray(R.array.otherFunctionPackageArray);

                final LayoutInflater inflater = LayoutInflater.from(context);
                final View popupView = inflater.inflate(R.layout.tool_popup, null);

                String[] keyArr = key.split(":");
                final String packageName = keyArr[1];

                String title = "", desc = "";

                String dialogTitle = getString(R.string.related_function);
                String closeBtnTitle = getString(R.string.confirm_open_market);
                String checkBtnTitle = getString(R.string.check_app);
                String negBtnTitle = getString(R.string.close_it);

                for (int i = 0; i != otherFunctionPackageArray.length; i++) {
                    if (otherFunctionPackageArray[i].equals(packageName)) {
                        title = otherFunctionNameArray[i];
                        desc = otherFunctionDescArray[i];
                        break;
                    }
                }

                if (TextUtils.isEmpty(title)) {
                    return;
                }

                final TextView tvDialogTitle = (TextView) popupView.findViewById(R.id.tvDialogTitle);
                final TextView tvAppTitle = (TextView) popupView.findViewById(R.id.tvAppTitle);
                final TextView tvDescription = (TextView) popupView.findViewById(R.id.tvDescription);
                final TextView tvDescriptionSub = (TextView) popupView.findViewById(R.id.tvDescriptionSub);
                final ImageView ivIcon = (ImageView) popupView.findViewById(R.id.ivIcon);

                final int appIcon = AppPreferenceActivity.getToolIconRes(packageName);

                ivIcon.setImageResource(appIcon);
                ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(ivIcon, View.ALPHA, 0.2f, 1.0f);
                fadeInAnimator.setDuration(800);
                fadeInAnimator.start();
                tvDialogTitle.setText(getString(R.string.related_function));
                tvAppTitle.setText(title);
                tvDescription.setText(desc);

                // The close action does nothing. The check action opens the store app's market URI
                // when it can be handled, and otherwise falls back to the store web page.
                CalendarUtils.showCustomViewDialog(context, "", negBtnTitle, checkBtnTitle, new Runnable() {
                    @Override
                    public void run() {}
                }, new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse("market://details?id=" + packageName);
                        Intent goMarketintent = new Intent(Intent.ACTION_VIEW, uri);
                        if (CalendarUtils.isIntentAvailable(context, goMarketintent)) {
                            try {
                                startActivity(goMarketintent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            goMarketintent = new Intent(Intent.ACTION_VIEW);
                            goMarketintent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                            startActivity(goMarketintent);
                        }
                    }
                }, popupView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counter widget settings from R.xml.pref_counter. While resumed it keeps counterActive set,
     * and on pause it pushes changes to the counter widgets.
     */
    public static class ConfigCounterFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_counter);

            try {
                if (AppPreferenceActivity.getAppContext() == null) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            counterActive = true;
        }

        @Override
        public void onResume() {
            // The marker is set before super.onResume, so it is already true while the screen
            // resumes.
            counterActive = true;
            super.onResume();
            ActivityHelper.apply(getActivity());
        }

        @Override
        public void onPause() {
            counterActive = false;
            super.onPause();
            // Widgets are updated on every pause, so edits made here show up when the user leaves
            // the screen.
            if (appContext != null) {
                CounterWidget.updateWidgets(appContext, true);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            final Context context = getActivity();
            final String key = preference.getKey();

            if (key != null && context != null) {
                if ("sp_help_counter_demo".equals(key)) {
                    CalendarUtils.openYoutube(context, context.getString(R.string.youtube_counter));
                }
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }

    /**
     * World clock settings with four city time-zone lists. Each list title shows the zone name and
     * each summary the current time there. The marker is kept while resumed.
     */
    public static class PrefWorldclockFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The context is taken from the static field before super.onCreate. After the null
            // check below, the zone tables are loaded before the four cities are set up.
            Context context = AppPreferenceActivity.getAppContext();
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_worldclock);

            try {
                if (appContext == null) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            WorldclockPreferenceActivity.ensureZonesLoaded(context);

            setupCityPreference("sp_city1_timezone_id", Settings.city1TimezoneId, context);
            setupCityPreference("sp_city2_timezone_id", Settings.city2TimezoneId, context);
            setupCityPreference("sp_city3_timezone_id", Settings.city3TimezoneId, context);
            setupCityPreference("sp_city4_timezone_id", Settings.city4TimezoneId, context);

            worldclockActive = true;
        }

        /**
         * Fills a city list from the shared zone tables, shows the stored zone's name and current
         * local time, and selects it. On change it updates the title and summary, saves the zone
         * through the city's setter and refreshes the world clock widgets. A time-format failure
         * leaves an empty summary.
         */
        public final void setupCityPreference(final String key, String defaultValue, final Context context) {
            final ListPreference timezone = (ListPreference) findPreference(key);
            timezone.setEntries(WorldclockPreferenceActivity.zoneNames);
            timezone.setEntryValues(WorldclockPreferenceActivity.zoneIds);

            final int tzIndex = WorldclockPreferenceActivity.indexOfZone(defaultValue);

            String hour_string_d = "";
            try {
                SimpleDateFormat time_format = new SimpleDateFormat(WorldClockWidgetUpdater.timeFormatPattern, java.util.Locale.getDefault());
                time_format.setTimeZone(TimeZone.getTimeZone(WorldclockPreferenceActivity.zoneIds[tzIndex]));
                Date today = Calendar.getInstance().getTime();
                hour_string_d = time_format.format(today);
            } catch (Exception e) {
                e.printStackTrace();
            }
            timezone.setTitle(WorldclockPreferenceActivity.zoneNames[tzIndex]);
            timezone.setSummary(hour_string_d);
            timezone.setDefaultValue(defaultValue);
            timezone.setValueIndex(tzIndex);

            timezone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    String zoneId = newValue.toString();
                    // The same lookup as for the initial value, so the title uses the name at the
                    // new zone's index.
                    int index = WorldclockPreferenceActivity.indexOfZone(newValue.toString());

                    String hour_string_d = "";
                    try {
                        SimpleDateFormat time_format = new SimpleDateFormat(WorldClockWidgetUpdater.timeFormatPattern, java.util.Locale.getDefault());
                        time_format.setTimeZone(TimeZone.getTimeZone(zoneId));
                        Date today = Calendar.getInstance().getTime();
                        hour_string_d = time_format.format(today);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    preference.setSummary(hour_string_d);
                    preference.setTitle(WorldclockPreferenceActivity.zoneNames[index]);

                    // Any key other than city 1 to 3 updates city 4. The value is stored here,
                    // because the widget update below reloads the settings before the
                    // ListPreference stores newValue.
                    if (key.equals("sp_city1_timezone_id")) {
                        Settings.getInstance(context).setCity1TimezoneId(zoneId);
                    } else if (key.equals("sp_city2_timezone_id")) {
                        Settings.getInstance(context).setCity2TimezoneId(zoneId);
                    } else if (key.equals("sp_city3_timezone_id")) {
                        Settings.getInstance(context).setCity3TimezoneId(zoneId);
                    } else {
                        Settings.getInstance(context).setCity4TimezoneId(zoneId);
                    }

                    // Runs after the setter, so the widget refresh reads the new zone.
                    WorldclockWidget.updateWidgets(context, true);

                    return true;
                }
            });
        }

        @Override
        public void onResume() {
            setWorldclockActive(true);
            super.onResume();
            ActivityHelper.apply(getActivity());
        }

        @Override
        public void onPause() {
            setWorldclockActive(false);
            super.onPause();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            final Context context = getActivity();
            final String key = preference.getKey();

            if (key != null && context != null) {
                if ("sp_help_world_clock_demo".equals(key)) {
                    CalendarUtils.openYoutube(context, context.getString(R.string.youtube_city_clock));
                }
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }

    /**
     * Settings for the other widgets from R.xml.pref_other_widget. Its marker does not hold back
     * pending changes on exit, and two help keys open their demo videos.
     */
    public static class OtherWidgetFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_other_widget);

            try {
                if (AppPreferenceActivity.getAppContext() == null) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            otherWidgetActive = true;
        }

        @Override
        public void onResume() {
            otherWidgetActive = true;
            super.onResume();
            ActivityHelper.apply(getActivity());
        }

        @Override
        public void onPause() {
            otherWidgetActive = false;
            super.onPause();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            final Context context = getActivity();
            final String key = preference.getKey();

            if (key != null && context != null) {
                if ("sp_help_todo_demo".equals(key)) {
                    CalendarUtils.openYoutube(context, context.getString(R.string.youtube_todo));
                } else if ("sp_help_sticky_demo".equals(key)) {
                    CalendarUtils.openYoutube(context, context.getString(R.string.youtube_stickynote_config));
                }
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }

    /**
     * Date and time settings from R.xml.pref_daytime. It finishes the host activity when
     * appContext is unset, and has nothing after that check to skip.
     */
    public static class DateTimeFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_daytime);

            try {
                if ((AppPreferenceActivity.getAppContext() == null) && (getActivity() != null)) {
                    getActivity().finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
