/*
 * Checks which ad views NotificationConfigActivity adds to its adRelativeLayout as consent, the
 * remove-ads purchase, the stored birthdate and AgeVerifier.hideAds vary. Each test stores consent
 * through the base class and sets AgeVerifier.ageDone before building the screen. It then waits in
 * settle() for asynchronous ad setup before counting MaxAdView children of the host.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.applovin.mediation.ads.MaxAdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.agecheck.AgeVerifier;

/** Ad screens with the ad SDK stand-in: what the purchase and consent gates let the ad code load. */
public class ServicesAdsTest extends ServicesTestBase {

    /** Lets the consent answer, the ad loader's thread and its hand-back to the UI thread run. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of draining the main looper with 25 ms sleeps give other threads about
        // half a second to post back; the last idle runs anything posted during the final sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts only direct MaxAdView children of the host: 0 means no ad view was added, 1 that one
     * was.
     */
    private static int adViews(ViewGroup host) {
        int n = 0;
        for (int i = 0; i < host.getChildCount(); i++) {
            if (host.getChildAt(i) instanceof MaxAdView) n++;
        }
        return n;
    }

    private NotificationConfigActivity openAdScreen() throws InterruptedException {
        // The static flag is set before every build, since each test opens fresh screens.
        AgeVerifier.ageDone = true;
        NotificationConfigActivity screen = Robolectric.buildActivity(NotificationConfigActivity.class).setup().get();
        settle();
        return screen;
    }

    @Test
    public void adAreaGetsTheEmptyAdViewUnlessRemoveAdsIsBought() throws InterruptedException {
        storeConsent("PERSONAL_CONSENT", "IN_EAA_OR_UNKNOWN");
        ViewGroup host = openAdScreen().findViewById(R.id.adRelativeLayout);
        assertEquals(View.VISIBLE, host.getVisibility());
        assertEquals(1, adViews(host));
        // The stand-in loads nothing into it.
        assertEquals(0, ((MaxAdView) host.getChildAt(host.getChildCount() - 1)).getChildCount());

        // A new screen is built after the purchase; it hides the host and adds no ad view.
        Settings.getInstance(context).setBuyRemoveAd(true);
        host = openAdScreen().findViewById(R.id.adRelativeLayout);
        assertEquals(View.GONE, host.getVisibility());
        assertEquals(0, adViews(host));
    }

    @Test
    public void refusedConsentLoadsNoAdUntilTheUserConsents() throws InterruptedException {
        storeConsent("NO_CONSENT", "IN_EAA_OR_UNKNOWN");
        NotificationConfigActivity screen = openAdScreen();
        ViewGroup host = screen.findViewById(R.id.adRelativeLayout);
        assertEquals(0, adViews(host));
        // With NO_CONSENT, consentPending stays true and the consent question is shown again on
        // this screen.
        assertTrue(GdprConsentHelper.consentPending);
        // The question is asked again; this time the user agrees to personalised ads.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        // Accepting records personal consent and clears the pending flag; after settle() the ad
        // view appears in the same host without rebuilding the screen.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(GdprConsentHelper.consentPending);
        assertTrue(GdprConsentHelper.personalConsentGiven);
        assertEquals(1, adViews(host));
    }

    @Test
    public void hiddenAdsOrAnUnderageBirthdateLoadNothing() throws InterruptedException {
        storeConsent("NON_PERSONAL_CONSENT_ONLY", "IN_EAA_OR_UNKNOWN");
        java.util.Calendar child = java.util.Calendar.getInstance();
        // A birthdate 12 years back, with non-personal consent only, makes hasConsent false;
        // moving it 10 more years back, to 22 years, makes it true and one ad view appears.
        child.add(java.util.Calendar.YEAR, -12);
        Settings.getInstance(context).setAgeCheckBirthdate(child.getTimeInMillis());
        assertFalse(ConsentDialogLauncher.hasConsent());
        assertEquals(0, adViews(openAdScreen().findViewById(R.id.adRelativeLayout)));

        child.add(java.util.Calendar.YEAR, -10);
        Settings.getInstance(context).setAgeCheckBirthdate(child.getTimeInMillis());
        assertTrue(ConsentDialogLauncher.hasConsent());
        assertEquals(1, adViews(openAdScreen().findViewById(R.id.adRelativeLayout)));

        // hideAds wins even with consent in place: the host is hidden and gets no ad view.
        AgeVerifier.hideAds = true;
        ViewGroup host = openAdScreen().findViewById(R.id.adRelativeLayout);
        assertEquals(View.GONE, host.getVisibility());
        assertEquals(0, adViews(host));
    }
}
