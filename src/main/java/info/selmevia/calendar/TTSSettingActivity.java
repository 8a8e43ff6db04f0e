/*
 * Builds the reminder settings screen. It inflates the layout, ties each switch, seek bar and
 * button to a Settings setter, and after every change redraws enabled and visible states through
 * refreshControls. onCreate must run changeAppearance before readPreference and refreshControls,
 * because the setup methods assign the view fields those two read. A notification sound is chosen
 * either through AttachmentHelper's picker or through the system ringtone picker, whose result
 * comes back in onActivityResult. One static MediaPlayer plays sound previews; stopPreview
 * releases it on pause, on completion and before any new preview.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.util.Calendar;

public class TTSSettingActivity extends AppCompatActivity {

    /**
     * Holds the activity itself; the Settings.getInstance calls and most system service lookups
     * here go through it.
     */
    public Context appContext = this;

    public SwitchCompat reminderToggle;
    public SwitchCompat customSoundToggle;
    public Button selectSoundButton;
    public TextView currentSoundText;
    public SwitchCompat ttsToggle;
    public Button showSystemTtsButton;
    public Button miOptimizationButton;
    public LinearLayout chineseTtsRecommendLayout;
    public TextView chineseTtsRecommendText;
    public SwitchCompat wifiConnectedToggle;
    public Button previewButton;
    public Button batteryOptimizationButton;
    public SwitchCompat customColorToggle;
    public SwitchCompat fullscreenAlertToggle;
    /**
     * Static, so one preview player is shared by every instance of this screen. It is null while
     * no preview is loaded, and stopPreview sets it back to null after releasing it.
     */
    public static MediaPlayer previewPlayer;
    /**
     * pickRingtone passes this code to the system picker, and onActivityResult matches it to
     * recognise that picker's result.
     */
    public static final int RINGTONE_REQUEST_CODE = 0;
    public SeekBar pitchSeekBar;
    public TextView pitchValueText;
    public SeekBar speedSeekBar;
    public TextView speedValueText;
    public EditText sampleEditText;
    public TableLayout batteryOptimizationTable;
    public TableLayout miOptimizationTable;
    public TableLayout fullscreenAlertTable;
    public TableLayout ttsTableOne;
    public TableLayout ttsTableTwo;
    public TableLayout ttsTableThree;
    public TableLayout ttsTableFour;
    public TableRow notificationColorRow;
    public LinearLayout extraLayout;
    public Button extraButton;
    public TextView systemTtsText;
    public LinearLayout notificationWarningRow;
    public TextView notificationWarningText;
    public TextView soundLengthWarningText;
    /**
     * Static accessors that the listener lambdas and anonymous classes below use to reach this
     * instance's context, views and methods.
     */
    public static Context contextOf(TTSSettingActivity a) {
        return a.appContext;
    }

    public static void requestRefresh(TTSSettingActivity a) {
        a.refreshControls();
    }

    public static EditText getSampleEditText(TTSSettingActivity a) {
        return a.sampleEditText;
    }

    public static SeekBar getPitchSeekBar(TTSSettingActivity a) {
        return a.pitchSeekBar;
    }

    public static TextView getPitchValueText(TTSSettingActivity a) {
        return a.pitchValueText;
    }

    public static SeekBar getSpeedSeekBar(TTSSettingActivity a) {
        return a.speedSeekBar;
    }

    public static TextView getSpeedValueText(TTSSettingActivity a) {
        return a.speedValueText;
    }

    public static void stopPreviewFor(TTSSettingActivity a) {
        a.stopPreview();
    }

    public static void openSystemConfigFor(TTSSettingActivity a) {
        a.openSystemConfig();
    }

    /**
     * The up arrow shown here is handled in onOptionsItemSelected, which finishes the activity.
     */
    private void prepareActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            CalendarUtils.styleActionBar(bar);
        }

        setTitle(R.string.reminders);
    }

    private void changeAppearance() {
        // The layout must be inflated first, because every findViewById below, and in the setup
        // methods called at the end, looks up views in it.
        setContentView(R.layout.activity_tts);

        this.reminderToggle = findViewById(R.id.toggleReminder);
        this.ttsToggle = findViewById(R.id.toggleTTS);
        this.showSystemTtsButton = findViewById(R.id.btnShowSystemTTS);
        this.chineseTtsRecommendLayout = findViewById(R.id.chineseTTSRecommandLayout);
        this.chineseTtsRecommendText = findViewById(R.id.tvChineseTTSRecomend);
        this.wifiConnectedToggle = findViewById(R.id.toggleWiFiConnected);
        this.speedSeekBar = findViewById(R.id.seekbarTTSSpeed);
        this.pitchSeekBar = findViewById(R.id.seekbarTTSPitch);
        this.previewButton = findViewById(R.id.btnPreview);
        this.sampleEditText = findViewById(R.id.txtTTSSample);
        this.systemTtsText = findViewById(R.id.tvShowSystemTTS);
        this.fullscreenAlertToggle = findViewById(R.id.toggleFullscreenAlert);
        this.fullscreenAlertTable = findViewById(R.id.fullscreenAlertTable);
        this.soundLengthWarningText = findViewById(R.id.tvSoundLengthWarning);

        this.ttsTableOne = findViewById(R.id.ttsTable1);
        this.ttsTableTwo = findViewById(R.id.ttsTable2);
        this.ttsTableThree = findViewById(R.id.ttsTable3);
        this.ttsTableFour = findViewById(R.id.ttsTable4);

        // The full-screen lock-screen alert option is shown only where CalendarUtils reports
        // support for it.
        if (CalendarUtils.isFullscreenAlertSupported()) {
            fullscreenAlertTable.setVisibility(View.VISIBLE);
        } else {
            fullscreenAlertTable.setVisibility(View.GONE);
        }

        // The sound length warning is shown only on ROMs that RomDetector identifies as MIUI.
        if (RomDetector.isRom("MIUI")) {
            soundLengthWarningText.setVisibility(View.VISIBLE);
        } else {
            soundLengthWarningText.setVisibility(View.GONE);
        }

        setupNotificationWarning();

        CalendarUtils.setLinkText(systemTtsText, getString(R.string.system_tts), getString(R.string.tts_download_suggestion), this.appContext);

        // Each switch listener saves its new state through Settings, then calls refreshControls so
        // the controls that depend on it are enabled or disabled to match.
        fullscreenAlertToggle.setOnCheckedChangeListener((buttonView, isChecked) ->
                {
                    Settings.getInstance(contextOf(this)).setShowFullscreenOnLockScreen(isChecked);
                    requestRefresh(this);
                }
        );

        // Turning reminders on also asks AlertReceiver to refresh alerts; turning them off only
        // saves the flag.
        reminderToggle.setOnCheckedChangeListener(
                (buttonView, isChecked) ->
                {
                    Settings.getInstance(contextOf(this)).setNotification(isChecked);
                    requestRefresh(this);
                    if (isChecked) {
                        info.selmevia.calendar.alerts.AlertReceiver.refreshAlerts(appContext);
                    }
                }
        );

        ttsToggle.setOnCheckedChangeListener(
                (buttonView, isChecked) ->
                {
                    Settings.getInstance(contextOf(this)).setTtsEnabled(isChecked);
                    requestRefresh(this);
                    if (isChecked) {
                        info.selmevia.calendar.alerts.AlertReceiver.refreshAlerts(appContext);
                    }
                }
        );

        wifiConnectedToggle.setOnCheckedChangeListener(
                (buttonView, isChecked) ->
                {
                    Settings.getInstance(contextOf(this)).setTtsWifi(isChecked);
                    requestRefresh(this);
                }
        );

        // The action string opens the system text-to-speech settings. Any failure to start it,
        // such as no activity handling the action, is swallowed, so the tap then does nothing.
        showSystemTtsButton.setOnClickListener(v ->
        {
            try {
                Intent intent = new Intent();
                intent.setAction("com.android.settings.TTS_SETTINGS");
                startActivity(contextOf(this), intent);
            } catch (Exception e) {
            }
        });

        // Saves the sample text on every edit, so the stored value tracks the field; the setText
        // call in readPreference also passes through here.
        sampleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Settings.getInstance(contextOf(TTSSettingActivity.this)).setPreviewSampleText(s.toString());
            }
        });

        // Hides the keyboard first, then speaks whatever sample text is in the field through
        // TtsHelper.
        previewButton.setOnClickListener(v ->
        {
            InputMethodManager imm =
                    (InputMethodManager) contextOf(TTSSettingActivity.this).getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(sampleEditText.getWindowToken(), 0);
            TtsHelper.speak(TTSSettingActivity.this, sampleEditText.getText().toString(), true);
        });

        // The pitch and speed bars update their label live while dragging but save only when the
        // drag ends, so Settings gets one write per gesture.
        pitchValueText = findViewById(R.id.tvTTSPitch);
        pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Settings.getInstance(contextOf(TTSSettingActivity.this)).setTtsPitchNum(seekBar.getProgress());
                requestRefresh(TTSSettingActivity.this);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Zero is not allowed. The bar is pushed back to 1, which calls this method again
                // with progress 1 and shows 1. For example, dragging to 0 leaves the bar and label
                // at 1, and onStopTrackingTouch then saves 1.
                if (progress == 0) {
                    getPitchSeekBar(TTSSettingActivity.this).setProgress(1);
                    return;
                }

                getPitchValueText(TTSSettingActivity.this).setText(progress + "");
            }
        });

        speedValueText = findViewById(R.id.tvTTSSpeed);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Settings.getInstance(contextOf(TTSSettingActivity.this)).setTtsSpeedNum(seekBar.getProgress());
                requestRefresh(TTSSettingActivity.this);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same floor of 1 as the pitch bar, with the same re-entry through setProgress.
                if (progress == 0) {
                    getSpeedSeekBar(TTSSettingActivity.this).setProgress(1);
                    return;
                }

                getSpeedValueText(TTSSettingActivity.this).setText(progress + "");
            }
        });
        // These calls assign customSoundToggle, customColorToggle and other fields that
        // readPreference and refreshControls use, so they must stay before those calls in
        // onCreate.
        setupSoundSettings();
        setupNotificationColor();
        setupBatteryOptimization();
        setupMiOptimization();
    }

    /**
     * Copies stored values into the controls. The listeners are already attached, so any switch
     * whose checked state changes here fires its listener, which writes the same value back and
     * calls refreshControls.
     */
    private void readPreference() {
        this.reminderToggle.setChecked(Settings.notification);
        this.ttsToggle.setChecked(Settings.ttsEnabled);
        this.wifiConnectedToggle.setChecked(Settings.ttsWifi);
        this.speedSeekBar.setProgress(Settings.ttsSpeedNum);
        this.pitchSeekBar.setProgress(Settings.ttsPitchNum);

        // An empty stored sample is replaced in the static field by the default sample string. The
        // setText below then saves it through the text watcher.
        if (Settings.previewSampleText.equals("")) {
            Settings.previewSampleText = appContext.getString(R.string.preview_tts_sample);
        }
        this.customSoundToggle.setChecked(Settings.customNotificationSound);
        this.sampleEditText.setText(Settings.previewSampleText);
        this.customColorToggle.setChecked(Settings.reminderShowColor);
    }

    /**
     * Recomputes enabled states, labels and visibility from Settings' static fields. Every
     * listener ends here, so this method must stay harmless when it runs many times in a row.
     */
    private void refreshControls() {
        this.ttsToggle.setChecked(Settings.ttsEnabled);

        // With reminders off, every TTS control and the full-screen toggle is disabled. With
        // reminders on, the main TTS switch is enabled and the other TTS controls follow
        // ttsEnabled.
        if (Settings.notification) {
            ttsToggle.setEnabled(true);
            showSystemTtsButton.setEnabled(Settings.ttsEnabled);
            wifiConnectedToggle.setEnabled(Settings.ttsEnabled);
            speedSeekBar.setEnabled(Settings.ttsEnabled);
            pitchSeekBar.setEnabled(Settings.ttsEnabled);
            previewButton.setEnabled(Settings.ttsEnabled);
            fullscreenAlertToggle.setEnabled(true);
        } else {
            ttsToggle.setEnabled(false);
            showSystemTtsButton.setEnabled(false);
            wifiConnectedToggle.setEnabled(false);
            speedSeekBar.setEnabled(false);
            pitchSeekBar.setEnabled(false);
            previewButton.setEnabled(false);
            fullscreenAlertToggle.setEnabled(false);
        }

        // The sound controls follow the same rule: all are disabled when reminders are off, and
        // the select button is enabled only while custom sound is on.
        if (Settings.notification) {
            customSoundToggle.setEnabled(true);
            if (Settings.customNotificationSound) {
                if (!TextUtils.isEmpty(Settings.notificationSoundUri)) {
                    // With the custom picker, the stored value is resolved through
                    // AttachmentHelper. The label falls back step by step: the file's title tag,
                    // then the attachment title, then the raw stored value. It stays "-" only if
                    // reading throws.
                    if (CalendarUtils.useCustomSoundPicker(this)) {
                        String titleAttachmentModernSound = "-";

                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        try {
                            mediaMetadataRetriever.setDataSource(this, AttachmentHelper.getSoundUri(this, Settings.notificationSoundUri));
                            String extractedTitle = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                            // When the file has no title tag and the stored value is a plain
                            // number, such as 42 or -3.5, that number is looked up as an
                            // attachment.
                            if (extractedTitle == null && Settings.notificationSoundUri.matches("-?\\d+(\\.\\d+)?")) {
                                EventAttachment i = AttachmentHelper.findAttachment(this, Settings.notificationSoundUri);
                                if (i != null) {
                                    extractedTitle = i.title;
                                }
                            }
                            // If neither source gave a title, the stored value itself becomes the
                            // label.
                            if (TextUtils.isEmpty(extractedTitle)) {
                                extractedTitle = Settings.notificationSoundUri;
                            }

                            if (!TextUtils.isEmpty(extractedTitle)) {
                                titleAttachmentModernSound = extractedTitle;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                // Released in finally, so the retriever is freed whether or not
                                // reading the metadata failed.
                                mediaMetadataRetriever.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        this.currentSoundText.setText(titleAttachmentModernSound);
                    } else {
                        // With the system picker, the stored value is parsed as a ringtone URI and
                        // its title is shown. If the lookup throws, the label keeps its previous
                        // text.
                        try {
                            String title = "";
                            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(Settings.notificationSoundUri));
                            title = ringtone.getTitle(appContext);
                            this.currentSoundText.setText(title);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Custom sound is on but no sound has been chosen yet, so the label is
                    // cleared.
                    this.currentSoundText.setText("");
                }

                selectSoundButton.setEnabled(true);
            } else {
                selectSoundButton.setEnabled(false);
            }

            customColorToggle.setEnabled(true);
            customColorToggle.setChecked(Settings.reminderShowColor);
        } else {
            selectSoundButton.setEnabled(false);
            customSoundToggle.setEnabled(false);
            customColorToggle.setEnabled(false);
        }

        // The labels come from the stored numbers, not from the bars, so they show what has been
        // saved.
        this.pitchValueText.setText(Settings.ttsPitchNum + "");
        this.speedValueText.setText(Settings.ttsSpeedNum + "");

        fullscreenAlertToggle.setChecked(Settings.showFullscreenOnLockScreen);

        updateTtsTableVisibility();
    }

    /**
     * Compares the current time with a fixed moment, built in the default time zone with seconds
     * and milliseconds set to zero. Returns true once that moment has passed.
     */
    public boolean isAfterCutoffDate() {
        Calendar cutoffDate = Calendar.getInstance();
        cutoffDate.set(2024, Calendar.SEPTEMBER, 15, 0, 0, 0);
        cutoffDate.set(Calendar.MILLISECOND, 0);

        Calendar currentDate = Calendar.getInstance();

        return currentDate.after(cutoffDate);
    }

    /**
     * Returns false instead of throwing when there is no player, or when isPlaying fails because
     * of the player's state.
     */
    public final boolean isPreviewPlaying() {
        try {
            if (TTSSettingActivity.previewPlayer == null) {
                return false;
            }
            return TTSSettingActivity.previewPlayer.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The four TTS tables are shown whenever TTS is on. With TTS off they appear only after at
     * least 7 launches or once the cutoff moment has passed. For example, with TTS off, 3 launches
     * and the cutoff not reached, all four are hidden; at 7 launches they appear.
     */
    public final void updateTtsTableVisibility() {
        if (Settings.ttsEnabled) {
            ttsTableOne.setVisibility(View.VISIBLE);
            ttsTableTwo.setVisibility(View.VISIBLE);
            ttsTableThree.setVisibility(View.VISIBLE);
            ttsTableFour.setVisibility(View.VISIBLE);
        } else {
            if (CalendarUtils.getLaunchCount(this) >= 7) {
                ttsTableOne.setVisibility(View.VISIBLE);
                ttsTableTwo.setVisibility(View.VISIBLE);
                ttsTableThree.setVisibility(View.VISIBLE);
                ttsTableFour.setVisibility(View.VISIBLE);
            } else {
                ttsTableOne.setVisibility(View.GONE);
                ttsTableTwo.setVisibility(View.GONE);
                ttsTableThree.setVisibility(View.GONE);
                ttsTableFour.setVisibility(View.GONE);
            }
            // Checked after the launch-count branch, so it can only make hidden tables visible and
            // never hides them.
            if (isAfterCutoffDate()) {
                ttsTableOne.setVisibility(View.VISIBLE);
                ttsTableTwo.setVisibility(View.VISIBLE);
                ttsTableThree.setVisibility(View.VISIBLE);
                ttsTableFour.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The battery table is shown only while the app is not yet exempt from battery optimization.
     * It is also hidden whenever needsMiOptimization is true, the same check setupMiOptimization
     * uses to show its own table.
     */
    public final void setupBatteryOptimization() {
        this.batteryOptimizationTable = findViewById(R.id.batteryOptimizationTableLayout);
        this.batteryOptimizationButton = findViewById(R.id.btnOpenBatteryOptimization);

        CalendarUtils.isAtLeastM();
        if (CalendarUtils.isIgnoringBatteryOptimizations(this.appContext)) {
            batteryOptimizationTable.setVisibility(View.GONE);
        } else {
            batteryOptimizationTable.setVisibility(View.VISIBLE);
        }

        if (MainActivity.needsMiOptimization()) {
            batteryOptimizationTable.setVisibility(View.GONE);
        }

        batteryOptimizationButton.setOnClickListener(v ->
        {
            Intent intent = new Intent();
            // This action opens the system list of battery optimization exemptions.
            intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
            startActivity(this, intent);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == RINGTONE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    // A null picked URI gives an empty title and is stored as an empty string,
                    // which refreshControls shows as an empty label.
                    Uri pickedUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    Ringtone ringtone = RingtoneManager.getRingtone(this, pickedUri);
                    String title = "";
                    if (ringtone != null) {
                        title = ringtone.getTitle(this);
                    }

                    this.currentSoundText = findViewById(R.id.tvCurrentSound);
                    this.currentSoundText.setText(title);
                    if (pickedUri != null) {
                        Settings.getInstance(appContext).setNotificationSoundUri(pickedUri.toString());
                    } else {
                        Settings.getInstance(appContext).setNotificationSoundUri("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs even if reading the result threw, so the label is redrawn from whatever
                // Settings now holds.
                refreshControls();
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Screen settings are applied again after a configuration change, as at the end of
        // onCreate.
        super.onConfigurationChanged(newConfig);
        CalendarUtils.applyScreenSettings(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalendarUtils.prepareActivity(this.appContext, this);
        ActivityHelper.apply(this);
        prepareActionBar();
        changeAppearance();
        readPreference();
        refreshControls();
        CalendarUtils.applyScreenSettings(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes the screen, and the item is still passed on to the superclass.
        if (id == (android.R.id.home)) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops any sound preview and releases the shared player.
        stopPreview();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on every resume, so the warning row reflects permission changes made while
        // the screen was in the background, such as in the settings opened by tapping the warning.
        setupNotificationWarning();
    }

    public final void setupNotificationColor() {
        // The colour toggle saves through Settings and redraws; refreshControls also resets its
        // checked state from Settings.
        notificationColorRow = findViewById(R.id.notificationColorRow);
        customColorToggle = findViewById(R.id.toggleCustomNotificationColor);
        customColorToggle.setOnCheckedChangeListener(
                (buttonView, isChecked) ->
                {
                    Settings.getInstance(contextOf(this)).setReminderShowColor(isChecked);
                    requestRefresh(this);
                }
        );
    }

    public final void setupMiOptimization() {
        this.miOptimizationTable = findViewById(R.id.miOptimizationTableLayout);
        this.miOptimizationButton = findViewById(R.id.btnOpenMiOptimization);
        // Uses the same check that hides the battery table in setupBatteryOptimization, so on such
        // devices this table takes its place.
        if (MainActivity.needsMiOptimization()) {
            miOptimizationTable.setVisibility(View.VISIBLE);
        } else {
            miOptimizationTable.setVisibility(View.GONE);
        }
        miOptimizationButton.setOnClickListener(v ->
        {
            openSystemConfig();
        });
    }

    /**
     * Called from changeAppearance and again on each resume. Each call finds the views again and
     * sets a new click listener, which replaces the previous one.
     */
    public final void setupNotificationWarning() {
        this.notificationWarningRow = findViewById(R.id.notificationDisableWarningRow);
        this.notificationWarningText = findViewById(R.id.tvNotificationDisabledWarning);
        if (CalendarUtils.hasNotificationPermission(this)) {
            notificationWarningRow.setVisibility(View.GONE);
        } else {
            notificationWarningRow.setVisibility(View.VISIBLE);
        }

        CalendarUtils.styleWarningText(notificationWarningText);

        // Tapping the warning opens this app's notification settings.
        notificationWarningText.setOnClickListener(v ->
        {
            CalendarUtils.openNotificationSettings(TTSSettingActivity.this, getPackageName());

        });
    }

    public final void placeholder() {

    }

    public final void setupSoundSettings() {
        selectSoundButton = findViewById(R.id.btnSelectSound);
        currentSoundText = findViewById(R.id.tvCurrentSound);
        customSoundToggle = findViewById(R.id.toggleCustomNotificationSound);
        // Any running preview is stopped before the custom sound flag changes or the picker opens,
        // so a preview does not keep playing past the choice it belonged to.
        customSoundToggle.setOnCheckedChangeListener(
                (buttonView, isChecked) ->
                {
                    stopPreviewFor(this);
                    Settings.getInstance(appContext).setCustomNotificationSound(isChecked);
                    requestRefresh(this);
                }
        );
        selectSoundButton.setOnClickListener(view ->
        {
            stopPreviewFor(this);
            // The stored sound is passed so the picker can start with it selected.
            pickRingtone(Settings.notificationSoundUri);
        });
    }

    /**
     * Opens SystemSpecialConfigActivity; the MI optimization button leads here.
     */
    public final void openSystemConfig() {
        Intent intent = new Intent();
        intent.setClass(this, SystemSpecialConfigActivity.class);
        startActivity(this, intent);
    }

    /**
     * Stops the player if it is playing, then releases any existing player and gives up the audio
     * focus taken for the preview.
     */
    public final void stopPreview() {
        try {
            if (TTSSettingActivity.previewPlayer != null) {
                if (TTSSettingActivity.previewPlayer.isPlaying()) {
                    TTSSettingActivity.previewPlayer.stop();
                }
                // Release runs whether or not the player was playing. The field is then cleared so
                // isPreviewPlaying and later calls see no player.
                TTSSettingActivity.previewPlayer.release();
                TTSSettingActivity.previewPlayer = null;
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pickRingtone(String existingUri) {
        // The custom picker reports back through the Runnable, which redraws the label. The system
        // picker reports back through onActivityResult.
        if (CalendarUtils.useCustomSoundPicker(this)) {
            AttachmentHelper.pickSound(this, existingUri, new Runnable() {
                @Override
                public void run() {
                    TTSSettingActivity.requestRefresh(TTSSettingActivity.this);
                }
            });
        } else {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification_sound));

            // Both null and empty mean no current sound, and either one is sent as a null existing
            // URI.
            if (existingUri != null && !existingUri.equals("")) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingUri));
            } else {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
            }

            startActivityForResult(this, intent, RINGTONE_REQUEST_CODE);
        }
    }

    /**
     * Null arguments are ignored. Otherwise any earlier preview is released first, so at most one
     * player exists at a time.
     */
    public void playPreview(Context context, Uri soundUri) {
        if (context == null || soundUri == null) {
            return;
        }

        try {
            stopPreview();

            MediaPlayer mp = new MediaPlayer();
            // Stored before setDataSource so that, if loading fails, the half-built player can
            // still be reached and released by stopPreview.
            TTSSettingActivity.previewPlayer = mp;
            mp.setDataSource(context, soundUri);
            mp.setLooping(false);

            // Get the AudioManager
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Set a fixed playback level
            float volumeLevel = 0.8f;

            // Apply the volume to media player
            mp.setVolume(volumeLevel, volumeLevel);

            // Takes transient audio focus and plays on the alarm stream, so the preview follows
            // the alarm volume; stopPreview gives the focus back.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            mp.setAudioStreamType(AudioManager.STREAM_ALARM);
            // prepare is synchronous, so the player is ready by the time start is reached. Any
            // failure falls into the catch blocks, which only print the stack trace.
            mp.prepare();


            // When playback ends, stopPreview releases the player and resets the shared field to
            // null.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPreview();
                }
            });

            if (!mp.isPlaying()) {
                mp.start();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works as a toggle: a tap while a preview plays stops it, otherwise the stored sound starts.
     * Nothing happens when no sound is stored. The two branches differ only in how the stored
     * value becomes a URI.
     */
    public final void previewCurrentSound() {
        try {
            if (!TextUtils.isEmpty(Settings.notificationSoundUri)) {
                if (CalendarUtils.useCustomSoundPicker(this.appContext)) {
                    Uri uri = AttachmentHelper.getSoundUri(appContext, Settings.notificationSoundUri);
                    if (isPreviewPlaying()) {
                        stopPreview();
                    } else {
                        playPreview(appContext, uri);
                    }
                } else {
                    Uri uri = Uri.parse(Settings.notificationSoundUri);
                    if (isPreviewPlaying()) {
                        stopPreview();
                    } else {
                        playPreview(appContext, uri);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // Logs the call, then starts the activity for a result; a null intent is ignored.
    public static void startActivityForResult(ComponentActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        // The log line comes before the null check, so a call with a null intent is still logged.
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    // Logs the call, then starts the activity; a null intent is ignored.
    public static void startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // Callers in this class pass the activity itself as the context, so the new screen opens
        // on top of this one.
        context.startActivity(intent);
    }
}
