/*
 * Test screen that loads a layout with two MainEventLayout views, initializes preferences and
 * starts the calendar service. It then configures both views with this activity and its fragment
 * manager, and the two configure calls differ only in their second argument. Preferences and the
 * service are set up before either configure call runs.
 */
package info.selmevia.calendar;

import android.os.Bundle;

public class TestActivity extends SimpleActivity {

    MainEventLayout eventLayout, eventLayout2;

    public TestActivity() {
        super(0);
    }

    private void setupEventLayouts() {
        eventLayout =
                (MainEventLayout) this.findViewById(R.id.mainEventLayout);

        eventLayout.configure(this,
                9999,
                1,
                1,
                2015,
                getSupportFragmentManager());

        eventLayout2 =
                (MainEventLayout) this.findViewById(R.id.mainEventLayout2);

        eventLayout2.configure(this,
                8888,
                1,
                1,
                2015,
                getSupportFragmentManager());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalendarUtils.prepareActivity(this, this);

        setContentView(R.layout.test_mainevent);

        Settings.getInstance(this).initPreferences();
        CalendarService.startCalendarService(this);

        setupEventLayouts();

    }
}
