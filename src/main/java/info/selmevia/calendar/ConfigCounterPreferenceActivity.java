/*
 * Hosts the counter widget's preference screen from pref_counter and watches the default shared
 * preferences while it is open. Each change re-reads the Settings singleton, raises reload flags
 * in AppPreferenceActivity and marks this screen changed. onPause then redraws counter widgets
 * once, if anything changed, and finishes the activity, so leaving the screen always closes it and
 * onDestroy unregisters the listener.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class ConfigCounterPreferenceActivity extends PreferenceActivity {
    public Context context = this;
    public int appWidgetId;
    public SharedPreferences preferences;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * referenced nowhere else could be collected and stop firing.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Set by any preference change and checked in onPause, so widgets are redrawn only after a
     * change.
     */
    public boolean changed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		CalendarUtils.prepareActivity(this, this);
        ActivityHelper.apply(this);
        
        addPreferences();

        registerListener();

    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterListener();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (changed) {
        	CounterWidget.updateWidgets(context, true);
        }
        // Finishing here means any pause ends the activity instead of leaving it in the back
        // stack.
        finish();
    }

    public final void addPreferences() {
    	addPreferencesFromResource(R.xml.pref_counter);
    }

    public void registerListener() {
        try {
            /*
             * Registers a listener whenever a key changes
             */
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Setup a listener for changes of the preferences
            preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            	public void onSharedPreferenceChanged(
                        SharedPreferences sharedPreferences, String key) {

            		// Settings are re-read on every change, whatever the key.
            		Settings settings = Settings.getInstance(context);
                    settings.initPreferences();
                    

                    // Only the counter value key requests a calendar reload; every key requests a
                    // content reload.
                    if (key.equals(Settings.widgetCounterValueKey)) {
                    	AppPreferenceActivity.calendarReloadPending = true;
                    }
                    AppPreferenceActivity.reloadContentPending = true;
                    changed = true;
                }
            };
            preferences
                    .registerOnSharedPreferenceChangeListener(preferenceListener);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void unregisterListener() {
        try {

            if (preferences != null) {
                // Unregister the set listener
                preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Deprecated
	@Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {

        final String key = preference.getKey();
        
        // The help entry opens the URL held in the youtube_counter string; every click, this one
        // included, still goes to the superclass.
        if (key != null && "sp_help_counter_demo".equals(key)) {
        	CalendarUtils.openUrl(this, getString(R.string.youtube_counter));
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

}
