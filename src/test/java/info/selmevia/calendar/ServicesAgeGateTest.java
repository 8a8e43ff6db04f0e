/*
 * Tests AgeActivity and AgeVerifier, the gate in front of StartActivity. The outcome is recorded
 * in the static flags ageDone, blockAccess, hideAds and fullAccess. assertStarted checks whether
 * StartActivity was the gate's next started activity. checkWith builds a gate, drains and clears
 * what its own start-up did, and resets ageDone. It then runs checkAge with a
 * FakeAgeSignalsManager and a callback that launches StartActivity, idling the main looper so the
 * answer is delivered before the flags are read.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;
import java.util.TimeZone;

import app.agecheck.AgeVerifier;

/** The entry gate: no check outside the US and Brazil; inside, Play's answer decides. */
public class ServicesAgeGateTest extends ServicesTestBase {

    /**
     * With started false, nothing may have been launched, so the queue must hand back null.
     */
    private static void assertStarted(AgeActivity gate, boolean started) {
        Intent next = shadowOf(gate).getNextStartedActivity();
        if (started) {
            assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        } else {
            assertNull(next);
        }
    }

    @Test
    public void outsideTheRegionsTheAppGoesStraightOn() {
        // Both locale and time zone are set to Germany; with them the gate sets ageDone, launches
        // StartActivity and finishes without any looper pass.
        Locale.setDefault(Locale.GERMANY);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        AgeActivity gate = Robolectric.buildActivity(AgeActivity.class).setup().get();
        assertTrue(AgeVerifier.ageDone);
        assertStarted(gate, true);
        assertTrue(gate.isFinishing());
    }

    @Test
    public void insideTheRegionsAFailedCheckFallsBackToTheOldLogic() {
        // No Play Store here: the age signals library fails, and the code proceeds as before.
        AgeActivity gate = Robolectric.buildActivity(AgeActivity.class).setup().get();
        // The failure arrives on the main looper, so it is idled before the flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AgeVerifier.ageDone);
        assertFalse(AgeVerifier.blockAccess);
        assertStarted(gate, true);
    }

    private AgeActivity checkWith(FakeAgeSignalsManager manager) {
        // Only create() runs, so the gate's own check is drained and its launch cleared before
        // checkAge runs with the fake manager.
        AgeActivity gate = Robolectric.buildActivity(AgeActivity.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(gate).clearNextStartedActivities();
        AgeVerifier.ageDone = false;
        // The callback is what launches StartActivity when the answer lets the user in.
        AgeVerifier.checkAge(manager, gate, null, () -> AgeActivity.launchStartActivityFor(gate));
        shadowOf(Looper.getMainLooper()).idle();
        return gate;
    }

    @Test
    public void pendingApprovalBlocksWithItsMessage() {
        FakeAgeSignalsManager manager = new FakeAgeSignalsManager();
        // An age band of 13 to 15 with significant-change status 2 blocks access, shows the
        // supervised-pending message and the OK button, and launches nothing.
        manager.setNextAgeSignalsResult(AgeSignalsResult.builder()
                .setAgeLower(13).setAgeUpper(15).setSignificantChangeStatus(2).build());
        AgeActivity gate = checkWith(manager);
        assertTrue(AgeVerifier.ageDone);
        assertTrue(AgeVerifier.blockAccess);
        assertEquals(gate.getString(R.string.play_age_supervised_pending),
                ((TextView) gate.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals(View.VISIBLE, gate.findViewById(R.id.btnOK).getVisibility());
        assertStarted(gate, false);
    }

    @Test
    public void supervisedMinorGoesOnWithoutAdsAndAdultGetsFullAccess() {
        FakeAgeSignalsManager manager = new FakeAgeSignalsManager();
        // The same band without that status lets the user in with hideAds set; a lower bound of 18
        // then gives fullAccess, clears hideAds and sets personal consent.
        manager.setNextAgeSignalsResult(AgeSignalsResult.builder().setAgeLower(13).setAgeUpper(15).build());
        AgeActivity gate = checkWith(manager);
        assertTrue(AgeVerifier.hideAds);
        assertFalse(AgeVerifier.blockAccess);
        assertStarted(gate, true);

        manager.setNextAgeSignalsResult(AgeSignalsResult.builder().setAgeLower(18).build());
        gate = checkWith(manager);
        assertTrue(AgeVerifier.fullAccess);
        assertFalse(AgeVerifier.hideAds);
        assertTrue(GdprConsentHelper.personalConsentGiven);
        assertStarted(gate, true);

        // An AgeSignalsException with code -1 clears fullAccess but still launches StartActivity.
        manager.setNextAgeSignalsException(new AgeSignalsException(-1));
        gate = checkWith(manager);
        assertFalse(AgeVerifier.fullAccess);
        assertStarted(gate, true);
    }
}
