/*
 * Shows one preference screen chosen by the intent's "type" extra. createFragment maps the type to
 * a fragment and titleOf maps it to the screen title. onCreate finishes at once when no fragment
 * matches, and otherwise adds the fragment through the framework fragment manager
 * (android.app.Fragment, not AndroidX).
 */
package info.selmevia.calendar;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts one of AppPreferenceActivity's preference fragments full screen. The intent extra "type"
 * chooses it: "mainPref", "otherWidget", "worldClock" or "configCounter".
 */
public class BasicPrefActivity extends AppCompatActivity
{
    /**
     * Returns null for an unknown or missing type.
     */
    public static Fragment createFragment(String type)
    {
        if ("mainPref".equals(type)) {
            return new AppPreferenceActivity.PrefMainFragment();
        }
        if ("otherWidget".equals(type)) {
            return new AppPreferenceActivity.OtherWidgetFragment();
        }
        if ("worldClock".equals(type)) {
            return new AppPreferenceActivity.PrefWorldclockFragment();
        }
        if ("configCounter".equals(type)) {
            return new AppPreferenceActivity.ConfigCounterFragment();
        }
        return null;
    }

    /**
     * Any type not matched, including "mainPref" and null, gets the main preferences title.
     * onCreate has already finished for unknown types, so in practice only "mainPref" reaches the
     * fallback.
     */
    public static int titleOf(String type)
    {
        if ("otherWidget".equals(type)) {
            return R.string.pref_header_other_widget;
        }
        if ("worldClock".equals(type)) {
            return R.string.pref_header_world_clock;
        }
        if ("configCounter".equals(type)) {
            return R.string.pref_header_configure_counter;
        }
        return R.string.pref_header_main_pref;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final String type = getIntent().getStringExtra("type");
        // A fragment is created even after a re-creation, where it is not added. This still checks
        // the type, so an invalid extra finishes the screen either way.
        final Fragment fragment = createFragment(type);
        if (fragment == null) {
            finish();
            return;
        }

        setTitle(getString(titleOf(type)));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home (up) button closes this screen instead of moving to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
