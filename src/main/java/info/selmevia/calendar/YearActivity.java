/*
 * Shows one year at a time and routes taps out of it. onCreate wires the arrows and the title to
 * showYear and pickYear, and every year change goes through showYear. showYear clamps the year,
 * shows it in the title and hands it to MiniYearView together with
 * Settings.lastSelectedYearlyCalendarId and this activity's own EventBus. A CalendarDate posted on
 * that bus reaches onDayTapped, which opens the day view for that date.
 */
package info.selmevia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Calendar;

/**
 * The year view: twelve month grids with the festival days of the chosen categories in their
 * colours. A tapped day opens in the day view; the arrows and the year picker change the year.
 */
public class YearActivity extends AppCompatActivity {

    /**
     * Day backgrounds of the festival categories (virtual calendars -999 to -994).
     */
    public static int generalFestColor = 0x66FFB300;
    public static int chineseFestColor = 0x66E53935;
    public static int solarTermFestColor = 0x6643A047;
    public static int worshipFestColor = 0x668E24AA;
    public static int publicHolidayColor = 0x66F4511E;
    public static int hkStatColor = 0x661E88E5;

    public int year;
    public MiniYearView yearView;
    public TextView titleView;
    public EventBus eventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalendarUtils.prepareActivity(this, this);
        ActivityHelper.apply(this);
        // The static reference is cleared in onDestroy only while it still points at this
        // instance, so destroying an older instance cannot wipe the reference to a newer one.
        App.yearActivity = this;
        setContentView(R.layout.activity_year);
        titleView = (TextView) findViewById(R.id.tvYearTitle);
        yearView = (MiniYearView) findViewById(R.id.yearView);
        eventBus = new EventBus();
        // Registering this object lets Guava's EventBus deliver every CalendarDate posted on this
        // bus to onDayTapped, since it matches by parameter type.
        eventBus.register(this);
        findViewById(R.id.btnPrevYear).setOnClickListener(v -> showYear(year - 1));
        findViewById(R.id.btnNextYear).setOnClickListener(v -> showYear(year + 1));
        titleView.setOnClickListener(v -> pickYear());
        // Without a "year" extra, the view opens on the current calendar year.
        showYear(getIntent().getIntExtra("year", Calendar.getInstance().get(Calendar.YEAR)));
    }

    @Override
    protected void onDestroy() {
        if (App.yearActivity == this) {
            App.yearActivity = null;
        }
        super.onDestroy();
    }

    public void showYear(int year) {
        // The year is clamped to the range from CalendarUtils.getMinYear() to getMaxYear(). A
        // request above the maximum shows the maximum, so at either edge the arrow buttons keep
        // the same year.
        this.year = Math.max(CalendarUtils.getMinYear(), Math.min(CalendarUtils.getMaxYear(), year));
        titleView.setText(String.valueOf(this.year));
        yearView.showYear(this.year, Settings.lastSelectedYearlyCalendarId, eventBus);
    }

    public void pickYear() {
        new YearPickerDialog(this, year, new YearPickerDialog.OnYearSelectedListener() {
            @Override
            public void onYearSelected(int year) {
                showYear(year);
            }
        }).show();
    }

    /**
     * A day tapped in one of the month grids.
     */
    @Subscribe
    public void onDayTapped(CalendarDate date) {
        // The day, month and year go as separate int extras, copied unchanged from the
        // CalendarDate.
        Intent intent = new Intent(this, GCalendar_DayViewActivity.class);
        intent.putExtra("day", date.day);
        intent.putExtra("month", date.month);
        intent.putExtra("year", date.year);
        startActivity(intent);
    }
}
