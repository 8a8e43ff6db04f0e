package info.selmevia.calendar.alerts;

import android.app.Activity;

/** A screen of the reminder alerts that the app only names (edge-to-edge is not applied to it). */
public class QuickResponseActivity extends Activity {
}
