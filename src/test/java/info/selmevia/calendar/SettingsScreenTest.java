/*
 * Robolectric tests of the settings screen: its header list, the general settings sub-screen, and
 * the way changes reach the main screen. The static helpers below open settings from the main
 * menu, find and click headers and preference rows, and open sub-screens hosted by
 * `BasicPrefActivity`. `SettingsDialogsTest` reuses these helpers. Because `Settings` and
 * `AppPreferenceActivity` keep their state in statics, `resetSettings` runs before and after each
 * test. Clicks are followed by idling the main looper, so that the posted work, dialogs and
 * started intents exist before they are checked.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The settings screen, its headers and the general settings, opened as the user opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The application context returned by `resetSettings`.
     */
    Context context;

    @Before
    public void setUp() {
        context = resetSettings();
    }

    /** Later test classes share these statics. */
    @After
    public void tearDown() {
        SettingsScreenTest.resetSettings();
    }

    /**
     * Settings keeps its values in statics, which outlive a test and are the getters' defaults: put
     * back the declared defaults the tests change, then load the (empty) preferences of this test.
     */
    static Context resetSettings() {
        // Chained assignments set each listed flag to false and each listed index to 0 in one
        // statement.
        Context context = RuntimeEnvironment.getApplication();
        Settings.buyRemoveAd = Settings.buyWeekViewNotifyColor = Settings.calendarNotification = Settings.neverShowMiUiDialog = false;
        Settings.calendarType = Settings.weekStartIndex = Settings.notifyIconIndex = Settings.sundayColorIndex = Settings.widgetCounterValue = 0;
        // Theme 11 is the default that the theme test expects to find checked.
        Settings.themeIndex = 11;
        Settings.weekNumMethodIndex = EventUtils.weekNumNone;
        Settings.notificationBgColorIndex = 1;
        Settings.todayBgColorIndex = 2;
        Settings.weekdayBgColorIndex = 22;
        Settings.city1TimezoneId = "America/New_York";
        // Clearing the instance makes `getInstance` build a new one, after the statics it falls
        // back to are reset. `initPreferences` then loads this test's preferences, which start
        // empty.
        Settings.instance = null;
        Settings.getInstance(context).initPreferences();
        AppPreferenceActivity.resetFlags();
        CalendarService.initialize(context);
        return context;
    }

    /** Main menu -> Settings: the activity the menu starts, built from its intent. */
    static AppPreferenceActivity openSettings() {
        // `setup()` drives the activity through create, start and resume; the menu click only
        // records the started intent, which is then built into a real activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AppPreferenceActivity.class, next).setup().get();
    }

    /**
     * Linear search of the header adapter for the header with the given id; it returns -1 when no
     * header has it.
     */
    static int headerPosition(AppPreferenceActivity prefs, long id) {
        Adapter adapter = prefs.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Header) adapter.getItem(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    static void clickHeader(AppPreferenceActivity prefs, long id) {
        int position = headerPosition(prefs, id);
        // The position is also passed as the row id, and idling runs the work the click posts.
        prefs.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Header click -> BasicPrefActivity -> its preference fragment. */
    static PreferenceFragment openSubScreen(AppPreferenceActivity prefs, long headerId, String type) {
        // The click only records the intent; the asserts check that it targets `BasicPrefActivity`
        // with the expected "type" extra before the host is built.
        clickHeader(prefs, headerId);
        Intent sub = shadowOf(prefs).getNextStartedActivity();
        assertEquals(BasicPrefActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals(type, sub.getStringExtra("type"));
        BasicPrefActivity host = Robolectric.buildActivity(BasicPrefActivity.class, sub).setup().get();
        // The host puts the preference fragment into the content view.
        return (PreferenceFragment) host.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks a row of a preference fragment's list, as a tap does. */
    static void clickPreference(PreferenceFragment fragment, String key) {
        // Rows are matched by identity against the Preference object, because the list adapter
        // holds the Preference objects themselves.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A key that is not shown as a row fails the test instead of being skipped.
        throw new AssertionError("no row " + key);
    }

    @Test
    public void weekStartChosenInGeneralSettingsIsStoredAndShown() {
        AppPreferenceActivity prefs = openSettings();
        PreferenceFragment main = openSubScreen(prefs, R.id.header_main_pref, "mainPref");
        assertTrue(main instanceof AppPreferenceActivity.PrefMainFragment);

        // The row opens a framework list dialog; item 1 is Monday.
        clickPreference(main, "sp_week_start_index");
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        ShadowLooper.idleMainLooper();

        // The pick updates the index, the derived first day of the week and the row summary.
        assertEquals(1, Settings.weekStartIndex);
        assertEquals(Calendar.MONDAY, Settings.firstDayOfWeek);
        assertEquals("Monday", main.findPreference("sp_week_start_index").getSummary());
    }

    /** A general setting changed (the week's first day) shows on the main screen the user returns to. */
    @Test
    public void generalSettingsReachTheMainScreenOnReturn() {
        // The main screen starts the week on Sunday, which matches the reset's week start of 0.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Calendar.SUNDAY, AppSettings.currentEightDayFragment.getStartCalendar().get(Calendar.DAY_OF_WEEK));
        shadowOf(home.get()).clickMenuItem(R.id.action_settings);
        AppPreferenceActivity prefs = Robolectric.buildActivity(AppPreferenceActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        // Home is stopped while settings are in front, as on a device, so its restart below has to
        // pick up the change.
        home.pause().stop();
        clickHeader(prefs, R.id.header_main_pref);
        ActivityController<BasicPrefActivity> general = Robolectric.buildActivity(BasicPrefActivity.class, shadowOf(prefs).getNextStartedActivity()).setup();
        clickPreference((PreferenceFragment) general.get().getFragmentManager().findFragmentById(android.R.id.content), "sp_week_start_index");
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        // Settings are closed before home restarts and resumes, in the same order as backing out.
        general.pause().stop().destroy();
        prefs.finish();
        home.restart().resume();
        ShadowLooper.idleMainLooper();

        Calendar shown = AppSettings.currentEightDayFragment.getStartCalendar();
        assertEquals(Calendar.MONDAY, shown.get(Calendar.DAY_OF_WEEK));
        // The start shown is the start of the current week under the new first day, not just any
        // Monday.
        assertEquals(MainActivity.weekStartOf(Calendar.getInstance()).getTimeInMillis(), shown.getTimeInMillis());
    }

    /** The theme chosen in settings colours the main screen the user returns to, as it does the other screens. */
    @Test
    public void themeChoiceIsStoredAndClosesSettingsForARestart() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        int oldColour = home.get().getWindow().getStatusBarColor();
        shadowOf(home.get()).clickMenuItem(R.id.action_settings);
        AppPreferenceActivity prefs = Robolectric.buildActivity(AppPreferenceActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        home.pause().stop();
        // This header opens the theme dialog directly; its checked item 11 is the reset's theme.
        clickHeader(prefs, R.id.header_general);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(11, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().setItemChecked(2, true);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Finishing the settings comes later than the click, so the loop polls up to 50 times, 20
        // ms apart (about one second), idling the looper each time, and it stops as soon as the
        // activity is finishing.
        for (int i = 0; i < 50 && !prefs.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(2, Settings.getInstance(context).getThemeIndex());
        assertTrue(prefs.isFinishing());
        // The flag asks home to restart so that the new theme applies.
        assertTrue(AppPreferenceActivity.restartPending);

        home.restart().resume();
        ShadowLooper.idleMainLooper();
        // A freshly built screen has the new theme's status bar colour; it must differ from the
        // old one and equal that of the restarted main activity.
        int red = Robolectric.buildActivity(AboutActivity.class).setup().get().getWindow().getStatusBarColor();
        assertNotEquals(oldColour, red);
        assertEquals(red, App.mainActivity.getWindow().getStatusBarColor());
    }

    @Test
    public void calendarSelectionAsksPermissionThenOpensThePicker() {
        AppPreferenceActivity prefs = openSettings();
        clickHeader(prefs, R.id.header_calendar_select);
        // Without the calendar permissions the header only requests them, with request code 9.
        assertEquals(9, shadowOf(prefs).getLastRequestedPermission().requestCode);

        // Once the permissions are granted, the same header starts the picker for a result with
        // request code 2; a result is delivered back to the settings screen.
        shadowOf((Application) context).grantPermissions(MainActivity.requiredPermissions);
        clickHeader(prefs, R.id.header_calendar_select);
        ShadowActivity.IntentForResult picker = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(2, picker.requestCode);
        assertEquals(GCalendarSelectActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(prefs).receiveResult(picker.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void faqOpensTheWebPageOnlyOnline() {
        AppPreferenceActivity prefs = openSettings();
        clickHeader(prefs, R.id.header_faq);
        Intent web = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().contains("/appfaq/en/index.php"));

        // With no active network the header starts nothing and shows a toast instead.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        clickHeader(prefs, R.id.header_faq);
        assertNull(shadowOf(prefs).getNextStartedActivity());
        assertEquals(context.getString(R.string.faq_require_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    /** Unpaid: "Remove ads" heads the list and, with no store, says why no purchase opens. */
    @Test
    public void removeAdHeaderStaysWhileUnpaid() {
        AppPreferenceActivity prefs = openSettings();
        // While unpaid, the remove-ad header is at position 0; clicking it with no store only
        // toasts.
        assertEquals(0, headerPosition(prefs, AppPreferenceActivity.removeAdHeaderId));
        clickHeader(prefs, AppPreferenceActivity.removeAdHeaderId);
        assertFalse(Settings.buyRemoveAd);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.no_iab_product)));

        // After the purchase is stored, the rebuilt header list starts with the general header.
        Settings.getInstance(context).setBuyRemoveAd(true);
        List<Header> headers = new ArrayList<>();
        prefs.onBuildHeaders(headers);
        assertEquals(R.id.header_general, headers.get(0).id);
    }

    /**
     * Large screens get two panes (general settings open on the right, under the layout with the
     * toolbar); there the cheque header is added for Chinese users with holiday regions 1 to 6.
     */
    @Test
    @Config(qualifiers = "zh-rHK-xlarge-land")
    public void twoPanesAndChequeHeaderOnlyForChineseRegionsOneToSix() {
        AppPreferenceActivity prefs = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
        assertNotNull(prefs.findViewById(R.id.toolbar));
        // The right pane's id is the platform's "prefs" id, looked up by name.
        int pane = prefs.getResources().getIdentifier("prefs", "id", "android");
        assertTrue(prefs.getFragmentManager().findFragmentById(pane) instanceof AppPreferenceActivity.PrefMainFragment);
        // Types 1 and 6 are the edges of the range that gets the cheque header and 7 is just
        // outside it; in every case the remove-ad header is first, and the cheque header is
        // seventh only for types up to 6.
        for (int type : new int[]{1, 6, 7}) {
            Settings.calendarType = type;
            List<Header> headers = new ArrayList<>();
            prefs.onBuildHeaders(headers);
            assertEquals(AppPreferenceActivity.removeAdHeaderId, headers.get(0).id);
            assertEquals(type <= 6, headers.get(6).id == AppPreferenceActivity.chequeHeaderId);
        }
    }

    /** Character conversion stays locked (and says premium) until it is bought. */
    @Test
    @Config(qualifiers = "zh-rTW")
    public void characterConversionStaysLockedWhileUnpaid() {
        AppPreferenceActivity prefs = openSettings();
        PreferenceFragment main = openSubScreen(prefs, R.id.header_main_pref, "mainPref");
        Preference conversion = main.findPreference("sp_translate_index");
        // Unbought, conversion is disabled and its title ends with the premium label in
        // parentheses.
        assertFalse(conversion.isEnabled());
        assertTrue(conversion.getTitle().toString().endsWith("(" + context.getString(R.string.premium) + ")"));
    }

    @Test
    public void subScreensAreHostedByTypeAndUnknownTypesClose() {
        AppPreferenceActivity prefs = openSettings();
        // Each known type gives its own fragment class, and the world clock fragment carries the
        // reset's city title.
        assertTrue(openSubScreen(prefs, R.id.header_other_widget, "otherWidget") instanceof AppPreferenceActivity.OtherWidgetFragment);
        PreferenceFragment clock = openSubScreen(prefs, R.id.header_world_clock, "worldClock");
        assertEquals("New York", clock.findPreference("sp_city1_timezone_id").getTitle());
        assertTrue(openSubScreen(prefs, R.id.header_configure_counter, "configCounter") instanceof AppPreferenceActivity.ConfigCounterFragment);

        // An unknown type finishes its host at once.
        Intent unknown = new Intent(context, BasicPrefActivity.class).putExtra("type", "nothing");
        assertTrue(Robolectric.buildActivity(BasicPrefActivity.class, unknown).setup().get().isFinishing());
    }

    /** The holiday region list comes from LunarDate's regions; a pick becomes Settings.calendarType. */
    @Test
    public void holidayRegionPickSetsTheCalendarType() {
        AppPreferenceActivity prefs = openSettings();
        PreferenceFragment main = openSubScreen(prefs, R.id.header_main_pref, "mainPref");
        clickPreference(main, Settings.publicHolidayIndexKey);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's item index is found by looking up the region for type 9 in the region list,
        // so the test does not depend on the list's order.
        int us = LunarDate.holidayRegionList.indexOf(LunarDate.holidayRegionMap.get(9));
        shadowOf(dialog).clickOnItem(us);
        ShadowLooper.idleMainLooper();

        assertEquals(9, Settings.calendarType);
        // Picking it sets the calendar type to 9 and retitles the row "United States".
        assertEquals("United States", main.findPreference(Settings.publicHolidayIndexKey).getTitle());
    }

    /** Settings keys named in the code are the keys the rows store under (week number, weather days). */
    @Test
    public void weekNumberDialogWritesTheSettingsKey() {
        AppPreferenceActivity prefs = openSettings();
        PreferenceFragment main = openSubScreen(prefs, R.id.header_main_pref, "mainPref");
        clickPreference(main, "sp_calendar_box_week_num_config");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking item 2 and confirming stores `weekNumFirstThursday` and updates the summary.
        dialog.getListView().setItemChecked(2, true);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(EventUtils.weekNumFirstThursday, Settings.getInstance(context).getWeekNumMethodIndex());
        assertEquals(context.getString(R.string.week_number_first_thur),
                main.findPreference("sp_calendar_box_week_num_config").getSummary());
    }

    /** Leaving settings after a change that needs a reload applies it and asks for a restart. */
    @Test
    public void pendingReloadRunsWhenSettingsClose() {
        AppPreferenceActivity prefs = openSettings();
        // A pending reload is simulated by setting the flag directly.
        AppPreferenceActivity.reloadContentPending = true;
        // Finishing applies the reload, which clears the flag, asks for a restart, shows the
        // reload toast and leaves the result as canceled.
        prefs.finish();
        assertFalse(AppPreferenceActivity.reloadContentPending);
        assertTrue(AppPreferenceActivity.restartPending);
        assertEquals(context.getString(R.string.reload_content), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prefs).getResultCode());
    }
}
