/*
 * Starts the app at AgeActivity with German locale and time-zone defaults, set before each test,
 * then answers the consent question StartActivity shows. Each answer is checked through
 * GdprConsentHelper's static flags, the stored birthdate and the next started screen. One test
 * instead reaches the question again through WeatherMOActivity's update_consent menu item.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.agecheck.AgeVerifier;

/** The consent question at the first start, for a user in the EEA. */
public class ServicesConsentTest extends ServicesTestBase {

    @Before
    public void inGermany() {
        Locale.setDefault(Locale.GERMANY);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    /** Starts the app at its launcher and returns the consent question StartActivity asks. */
    private AlertDialog startAndGetQuestion() {
        // StartActivity is built from the intent the gate queued, and a looper pass lets the
        // question appear.
        AgeActivity gate = Robolectric.buildActivity(AgeActivity.class).setup().get();
        Robolectric.buildActivity(StartActivity.class, shadowOf(gate).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        return question;
    }

    @Test
    public void nonPersonalConsentAsksTheBirthdate() {
        // The neutral button means non-personal consent: it clears both flags and opens a
        // DatePickerDialog for the birthdate.
        startAndGetQuestion().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GdprConsentHelper.personalConsentGiven);
        assertFalse(GdprConsentHelper.consentPending);
        DatePickerDialog birthdate = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A 1990 birthdate is saved as a millisecond timestamp and is old enough for hasConsent to
        // return true.
        birthdate.updateDate(1990, Calendar.MAY, 1);
        birthdate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(Settings.getInstance(context).getAgeCheckBirthdateTimestamp());
        assertEquals(1990, saved.get(Calendar.YEAR));
        assertTrue(ConsentDialogLauncher.hasConsent());
    }

    @Test
    public void changeConsentMenuItemAsksAgain() throws Exception {
        WeatherTestFeeds.start();
        WeatherTestFeeds.useRegion(4);
        storeConsent("PERSONAL_CONSENT", "IN_EAA_OR_UNKNOWN");
        AgeVerifier.ageDone = true;
        WeatherMOActivity screen = Robolectric.buildActivity(WeatherMOActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The RoboMenu is filled by calling the create and prepare callbacks by hand; with
        // personal consent stored, update_consent is visible and no dialog has been shown yet.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.update_consent).isVisible());
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // Selecting the item shows the consent question again after a looper pass.
        screen.onOptionsItemSelected(menu.findItem(R.id.update_consent));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    @Test
    public void noConsentOffersTheAdFreePurchase() {
        // The negative button leaves consent pending and starts UpgradeActivity to offer the
        // ad-free purchase.
        startAndGetQuestion().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GdprConsentHelper.consentPending);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
