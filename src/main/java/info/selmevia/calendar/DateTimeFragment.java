/*
 * Preference fragment that shows only the settings defined in pref_daytime.
 */
package info.selmevia.calendar;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class DateTimeFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_daytime);
    }
	
}
