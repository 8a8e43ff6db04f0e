/*
 * Robolectric tests that open the settings' dialogs and screens the way the user does, then check
 * the stored `Settings` values, posted notifications and started intents. They reuse the static
 * helpers of `SettingsScreenTest` to open settings, sub-screens and rows, and they reset its
 * shared static state before and after each test. After each click the main looper is idled,
 * because listeners and started activities run as posted work. Some tests set the device
 * manufacturer with `ShadowBuild` to pick the Xiaomi or the generic help.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** The dialogs and screens that the settings open: box colours, week notification, device help, widgets. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {

    /**
     * The application context, as returned by the reset.
     */
    Context context;

    @Before
    public void setUp() {
        // The reset rebuilds the `Settings` instance from its default statics and empty
        // preferences, and it also clears the preference-activity flags and initialises
        // `CalendarService`.
        context = SettingsScreenTest.resetSettings();
    }

    /** Later test classes share these statics. */
    @After
    public void tearDown() {
        SettingsScreenTest.resetSettings();
    }

    /**
     * Main menu, then Settings, then the general header; `openSubScreen` asserts that the header
     * starts `BasicPrefActivity` with type "mainPref" and returns the hosted fragment.
     */
    static PreferenceFragment generalSettings() {
        AppPreferenceActivity prefs = SettingsScreenTest.openSettings();
        return SettingsScreenTest.openSubScreen(prefs, R.id.header_main_pref, "mainPref");
    }

    /** Box colours: a spinner writes at once; Reset puts every default back. */
    @Test
    public void boxColoursChangeAtOnceAndResetRestoresDefaults() {
        PreferenceFragment main = generalSettings();
        SettingsScreenTest.clickPreference(main, "sp_calendar_box_color_config");
        // The row click adds the dialog as a fragment transaction; executing pending transactions
        // makes it findable by its tag.
        main.getFragmentManager().executePendingTransactions();
        CalendarBoxConfigDialog dialog = (CalendarBoxConfigDialog) main.getFragmentManager().findFragmentByTag("box_color_config_dialog");
        View root = dialog.rootView;

        ((Spinner) root.findViewById(R.id.spinnerTodayColor)).setSelection(7);
        ((Spinner) root.findViewById(R.id.spinnerWeekdayColor)).setSelection(3);
        // Spinner selection callbacks arrive through the main looper, so nothing is stored until
        // it is idled.
        ShadowLooper.idleMainLooper();
        // The stored value is read both through the instance getter and through the static field.
        assertEquals(7, Settings.getInstance(context).getTodayBgColorIndex());
        assertEquals(3, Settings.weekdayBgColorIndex);

        // Reset writes the defaults back: today 2, weekday 22, Saturday 1. The first two match the
        // values `resetSettings` declares, so the spinner moving back to 2 shows that the dialog's
        // views follow the reset.
        root.findViewById(R.id.btnReset).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, Settings.getInstance(context).getTodayBgColorIndex());
        assertEquals(22, Settings.getInstance(context).getWeekdayBgColorIndex());
        assertEquals(1, Settings.getInstance(context).getSaturdayBgColorIndex());
        assertEquals(2, ((Spinner) root.findViewById(R.id.spinnerTodayColor)).getSelectedItemPosition());
    }

    /** Week notification: its row opens the screen; unpaid colours lead to the purchase screen only. */
    @Test
    public void weekNotificationColoursNeedThePurchase() {
        PreferenceFragment main = generalSettings();
        // The reset turns the week notification off, and its configuration row stays disabled
        // while it is off.
        assertFalse(main.findPreference(Settings.configNotificationKey).isEnabled());
        // Turning it on enables the configuration row and asks for the notification permission
        // under the activity's request code.
        SettingsScreenTest.clickPreference(main, Settings.calendarNotificationKey);
        assertTrue(Settings.calendarNotification);
        assertTrue(main.findPreference(Settings.configNotificationKey).isEnabled());
        assertEquals(AppPreferenceActivity.notificationRequestCode, shadowOf(main.getActivity()).getLastRequestedPermission().requestCode);
        SettingsScreenTest.clickPreference(main, Settings.configNotificationKey);
        Intent next = shadowOf(main.getActivity()).getNextStartedActivity();
        assertEquals(NotificationConfigActivity.class.getName(), next.getComponent().getClassName());

        // The configuration screen is built from the intent the row started, as the system would
        // build it.
        NotificationConfigActivity config = Robolectric.buildActivity(NotificationConfigActivity.class, next).setup().get();
        Button colours = config.findViewById(R.id.btnSetWeekcalColor);
        // Unpaid colours (the reset leaves them unbought) show the AppCompat premium prompt; its
        // positive button only starts `UpgradeActivity`.
        colours.performClick();
        AlertDialog premium = (AlertDialog) ShadowDialog.getLatestDialog();
        premium.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());

        // The icon spinner's position is stored as `notifyIconIndex`, here position 1 gives 1.
        config.modeSpinner.setSelection(0);
        config.indexSpinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, Settings.notifyIconIndex);
    }

    /** Week notification on, status icon "Day of the week": its views apply with today's bar, under a weekday icon. */
    @Test
    public void weekNotificationAppliesWithTheChosenStatusIcon() {
        // The notification must be on before the configuration screen can post it.
        SettingsScreenTest.clickPreference(generalSettings(), Settings.calendarNotificationKey);
        NotificationConfigActivity config = Robolectric.buildActivity(NotificationConfigActivity.class).setup().get();
        // Position 1 is the "Day of the week" status icon that this test names.
        config.indexSpinner.setSelection(1);
        ShadowLooper.idleMainLooper();

        // The week notification is posted under `HighPriorityWeekService.NOTIFICATION_ID`.
        Notification week = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(HighPriorityWeekService.NOTIFICATION_ID);
        // Its small icon resource entry name starts with "wday_", the weekday icons.
        assertTrue(context.getResources().getResourceEntryName(week.getSmallIcon().getResId()).startsWith("wday_"));
        // Applying the RemoteViews inflates them into real views, so their drawables can be
        // inspected.
        View views = week.contentView.apply(context, new FrameLayout(context));
        int todayBars = 0;
        // Each of the seven day bars is counted when it was created from `todaybar1`, and exactly
        // one must be today's.
        for (int bar : new int[] {R.id.bar1, R.id.bar2, R.id.bar3, R.id.bar4, R.id.bar5, R.id.bar6, R.id.bar7}) {
            todayBars += shadowOf(((ImageView) views.findViewById(bar)).getDrawable()).getCreatedFromResId() == R.drawable.todaybar1 ? 1 : 0;
        }
        assertEquals(1, todayBars);
    }

    /** One week notification while it is on, before and after the midnight fix; none once it is off. */
    @Test
    public void weekNotificationIsOneBeforeAndAfterMidnightAndNoneOnceOff() throws Exception {
        // `size()` counts the notifications currently posted.
        ShadowNotificationManager bar = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        PreferenceFragment main = generalSettings();
        SettingsScreenTest.clickPreference(main, Settings.calendarNotificationKey);
        assertEquals(1, bar.size());

        // `scheduleUpdates` arms the alarms, and sending the armed midnight fix runs its update;
        // the count staying at 1 shows that the fix replaces the notification rather than adding
        // one.
        CalendarService.scheduleUpdates(context);
        WidgetsRefreshTest.armedNotificationFix(context).send();
        ShadowLooper.idleMainLooper();
        assertEquals(1, bar.size());

        // A second click on the same row turns the notification off and removes it.
        SettingsScreenTest.clickPreference(main, Settings.calendarNotificationKey);
        assertEquals(0, bar.size());
    }

    /** Bought colours (set by the test) open the colour screen, whose spinners store their colour. */
    @Test
    public void weekNotificationColourScreenStoresTheChoice() {
        // The flag is set directly, as if the colours had been bought.
        Settings.buyWeekViewNotifyColor = true;
        NotificationConfigActivity config = Robolectric.buildActivity(NotificationConfigActivity.class).setup().get();
        // With the colours bought, the button starts the colour screen instead of showing the
        // premium prompt.
        config.findViewById(R.id.btnSetWeekcalColor).performClick();
        Intent next = shadowOf(config).getNextStartedActivity();
        assertEquals(WeekcalColorActivity.class.getName(), next.getComponent().getClassName());

        WeekcalColorActivity colours = Robolectric.buildActivity(WeekcalColorActivity.class, next).setup().get();
        // Both spinners store their position at once: the Sunday colour in the static field, the
        // background colour read back through the getter.
        colours.sundayColorSpinner.setSelection(4);
        colours.notificationBgColorSpinner.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(4, Settings.sundayColorIndex);
        assertEquals(2, Settings.getInstance(context).getNotificationBgColorIndex());
    }

    /** Spoken reminders -> device help: on MIUI it is split into sections whose buttons open MIUI's screens. */
    @Test
    public void miuiHelpOpensAutostartManager() {
        // The manufacturer decides whether the device help shows the Xiaomi sections.
        ShadowBuild.setManufacturer("Xiaomi");
        PreferenceFragment main = generalSettings();
        // The spoken-reminder row starts `TTSSettingActivity`, whose Xiaomi button leads to the
        // device help.
        SettingsScreenTest.clickPreference(main, "sp_link_tts_reminder");
        Intent spoken = shadowOf(main.getActivity()).getNextStartedActivity();
        TTSSettingActivity tts = Robolectric.buildActivity(TTSSettingActivity.class, spoken).setup().get();
        tts.findViewById(R.id.btnOpenMiOptimization).performClick();
        Intent next = shadowOf(tts).getNextStartedActivity();
        assertEquals(SystemSpecialConfigActivity.class.getName(), next.getComponent().getClassName());

        SystemSpecialConfigActivity help = Robolectric.buildActivity(SystemSpecialConfigActivity.class, next).setup().get();
        // On Xiaomi the sectioned helper layout is shown, with a Xiaomi title and an autostart
        // description.
        assertEquals(View.VISIBLE, help.helperLayout.getVisibility());
        assertTrue(help.autoStartDesc.getText().toString().startsWith("Let the app start"));
        assertEquals("Xiaomi Settings for reminders", help.getTitle().toString());
        // The autostart button starts an activity in the MIUI security centre package.
        help.autoStartButton.performClick();
        assertEquals("com.miui.securitycenter", shadowOf(help).getNextStartedActivity().getComponent().getPackageName());
    }

    /** Spoken reminders: every switch, button and slider has its label; elsewhere than on Xiaomi the Xiaomi help is hidden with its table. */
    @Test
    public void spokenRemindersAreLabelledAndHideXiaomiHelp() {
        PreferenceFragment main = generalSettings();
        SettingsScreenTest.clickPreference(main, "sp_link_tts_reminder");
        Intent spoken = shadowOf(main.getActivity()).getNextStartedActivity();
        TTSSettingActivity tts = Robolectric.buildActivity(TTSSettingActivity.class, spoken).setup().get();
        // With the manufacturer left at its default, the Xiaomi button is not shown while the
        // battery button is.
        assertFalse(tts.miOptimizationButton.isShown());
        assertTrue(tts.batteryOptimizationButton.isShown());
        // The hidden Xiaomi button is checked too, so it keeps a label even while hidden.
        for (TextView control : new TextView[]{tts.reminderToggle, tts.ttsToggle, tts.wifiConnectedToggle, tts.fullscreenAlertToggle,
                tts.customColorToggle, tts.customSoundToggle, tts.showSystemTtsButton, tts.previewButton, tts.selectSoundButton,
                tts.batteryOptimizationButton, tts.miOptimizationButton}) {
            assertFalse(control.getText().toString().isEmpty());
        }
        // The sliders have no text of their own, so `labelOf` finds their labels.
        assertFalse(EventsJobsTest.labelOf(tts.findViewById(R.id.seekbarTTSSpeed)).isEmpty());
        assertFalse(EventsJobsTest.labelOf(tts.findViewById(R.id.seekbarTTSPitch)).isEmpty());
    }

    /**
     * A non-Xiaomi manufacturer hides the sectioned layout and puts its advice into the single
     * help text.
     */
    @Test
    public void otherDevicesGetOneHelpText() {
        ShadowBuild.setManufacturer("samsung");
        SystemSpecialConfigActivity help = Robolectric.buildActivity(SystemSpecialConfigActivity.class).setup().get();
        assertEquals(View.GONE, help.helperLayout.getVisibility());
        assertTrue(help.specificHelpText.getText().toString().contains("Background usage limits"));
    }

    /** World clock widget: four cities from the time-zone list; a new pick is stored and shown. */
    @Test
    public void worldClockCityPickIsStored() {
        WorldclockPreferenceActivity clock = Robolectric.buildActivity(WorldclockPreferenceActivity.class).setup().get();
        ListPreference city1 = (ListPreference) clock.findPreference("sp_city1_timezone_id");
        // The reset sets city 1 to America/New_York, which the title shows as "New York".
        assertEquals("New York", city1.getTitle());
        assertEquals("Hong Kong", clock.findPreference("sp_city4_timezone_id").getTitle());
        assertTrue(city1.getEntries().length > 40);

        // The change listener returning true accepts the pick, stores the zone id in
        // `city1TimezoneId` and retitles the row with the city name.
        assertTrue(city1.getOnPreferenceChangeListener().onPreferenceChange(city1, "Asia/Singapore"));
        assertEquals("Asia/Singapore", Settings.city1TimezoneId);
        assertEquals("Singapore", city1.getTitle());
    }

    /** Counter widget settings: a changed value marks the reloads and the screen closes on leaving. */
    @Test
    public void counterSettingsMarkReloadsAndCloseOnPause() {
        // The activity is set up first, so it sees the change made through `Settings` below.
        ActivityController<ConfigCounterPreferenceActivity> c = Robolectric.buildActivity(ConfigCounterPreferenceActivity.class).setup();
        // Writing the counter through `Settings` sets the pending calendar reload and the
        // activity's own `changed` flag.
        Settings.getInstance(context).setWidgetCounterValue(5);
        assertTrue(AppPreferenceActivity.calendarReloadPending);
        assertTrue(c.get().changed);
        // Pausing finishes the screen.
        c.pause();
        assertTrue(c.get().isFinishing());
    }

    /** Xiaomi's pop-up permission dialog: "Never show" is remembered and the next call goes straight on. */
    @Test
    public void specialPermissionDialogNeverShowIsRemembered() {
        ShadowBuild.setManufacturer("Xiaomi");
        // A one-element array lets the lambda, which can only capture effectively final variables,
        // count its runs.
        final int[] ran = {0};
        Runnable next = () -> ran[0]++;
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        PermissionDialogs.showSpecialPermissionDialog(host, next);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // On Xiaomi the dialog lists one permission row.
        assertEquals(1, ((android.widget.ListView) dialog.findViewById(R.id.lvPermission)).getAdapter().getCount());
        // The neutral button ("Never show") runs the follow-up once and stores the choice in
        // `Settings`.
        dialog.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ran[0]);
        assertTrue(Settings.getInstance(context).isNeverShowMiUiDialog());

        // With the choice stored, the call runs the follow-up at once; the latest dialog is still
        // the old one, so no new dialog was shown.
        PermissionDialogs.showSpecialPermissionDialog(host, next);
        assertEquals(2, ran[0]);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
