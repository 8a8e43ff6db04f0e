/*
 * Robolectric tests for the clock-and-date, digital clock, world clock and day-number widgets.
 * Each test places a widget through the shared base and compares its text views with values that
 * CalendarService's own formats produce for the current time. It also checks which activity a tap
 * on the holder layout opens. The world clock tests read the time zone set on each TextClock, and
 * one of them drives the settings screens so that a city chosen there reaches the widget already
 * placed.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextClock;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

public class WidgetsClockTest extends WidgetsTestBase {

    @Test
    public void clockDayShowsTodayAndOpensTheApp() {
        View widget = place(ClockdayWidget.class, R.layout.clockday_widget);
        Calendar now = Calendar.getInstance();
        assertEquals(CalendarService.dateFormat.format(now.getTime()), text(widget, R.id.tvDate));
        assertEquals(CalendarService.weekdayFormat.format(now.getTime()), text(widget, R.id.tvWeekday));
        assertOpens(AgeActivity.class, tapForActivity(widget, R.id.clockDayHolderLayout));
    }

    @Test
    public void digitalClockShowsTheTimeAndDate() {
        View widget = place(DigitalclockWidget.class, R.layout.digitalclock_widget_with_17_textclock);
        String time = text(widget, R.id.tvTime);
        // One or two hour digits, a colon and two minute digits with nothing around them, so no
        // seconds and no AM/PM suffix.
        assertTrue(time, time.matches("\\d{1,2}:\\d{2}"));
        assertTrue(text(widget, R.id.tvDate1).contains(CalendarService.weekdayFormat.format(Calendar.getInstance().getTime())));
        assertOpens(AgeActivity.class, tapForActivity(widget, R.id.holderLayout));
    }

    @Test
    public void worldClockShowsFourCitiesInTheirZones() {
        Settings.getInstance(context).setCity3TimezoneId("Australia/Sydney");
        View widget = place(WorldclockWidget.class, R.layout.worldclock_widget_textclock_v17);
        // Changing city 3 after placing must not alter the drawn widget, which still shows Sydney
        // below.
        Settings.getInstance(context).setCity3TimezoneId("Asia/Tokyo");
        // zoneNames and indexOfZone are used only after this call, so their table is filled first.
        WorldclockPreferenceActivity.ensureZonesLoaded(context);
        String sydney = WorldclockPreferenceActivity.zoneNames[WorldclockPreferenceActivity.indexOfZone("Australia/Sydney")];
        assertEquals(sydney, text(widget, R.id.tvCity3));
        assertEquals("Australia/Sydney", ((TextClock) widget.findViewById(R.id.tcClock3)).getTimeZone());
        // City 2 is expected to be Europe/London without any setting made in this test.
        assertEquals("Europe/London", ((TextClock) widget.findViewById(R.id.tcClock2)).getTimeZone());
        assertOpens(WorldclockPreferenceActivity.class, tapForActivity(widget, R.id.holderLayout));
    }

    /** Settings -> World clock widget -> city 4 -> Paris: the placed widget shows Paris at once. */
    @Test
    public void worldClockCityPickedInSettingsReachesThePlacedWidget() {
        place(WorldclockWidget.class, R.layout.worldclock_widget_textclock_v17);
        PreferenceFragment clock = SettingsScreenTest.openSubScreen(SettingsScreenTest.openSettings(), R.id.header_world_clock, "worldClock");
        SettingsScreenTest.clickPreference(clock, "sp_city4_timezone_id");
        // The dialog item is found through indexOfZone, so the click follows the zone list's order
        // rather than a fixed position.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(WorldclockPreferenceActivity.indexOfZone("Europe/Paris"));
        // Queued main-thread work runs before the widget is read back, so the redraw is already
        // done.
        ShadowLooper.idleMainLooper();

        View widget = current(WorldclockWidget.class);
        assertEquals("Europe/Paris", ((TextClock) widget.findViewById(R.id.tcClock4)).getTimeZone());
        assertEquals(WorldclockPreferenceActivity.zoneNames[WorldclockPreferenceActivity.indexOfZone("Europe/Paris")], text(widget, R.id.tvCity4));
        // City 4 is set to Asia/Hong_Kong after the checks, so the Paris choice does not stay
        // stored.
        Settings.getInstance(context).setCity4TimezoneId("Asia/Hong_Kong");
    }

    @Test
    public void dayWidgetShowsTheDayNumberAndOpensTheApp() {
        View widget = place(DayWidget.class, R.layout.day_widget_auto_size_android8);
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DATE)), text(widget, R.id.tvDay));
        assertOpens(AgeActivity.class, tapForActivity(widget, R.id.dayHolderLayout));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void chineseUsersSeeTheLunarDateOnTheClockAndDayWidgets() {
        View clock = place(ClockdayWidget.class, R.layout.clockday_widget);
        // With the zh-rTW qualifier the lunar line is visible and not empty, and the day widget's
        // weekday-and-lunar text must also be filled.
        assertEquals(View.VISIBLE, clock.findViewById(R.id.tvLunar).getVisibility());
        assertTrue(text(clock, R.id.tvLunar).length() > 0);

        View day = place(DayWidget.class, R.layout.day_widget_auto_size_android8);
        assertFalse(text(day, R.id.tvWeekdayLunar).isEmpty());
    }
}
