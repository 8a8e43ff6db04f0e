/*
 * An AppIntro2 screen that also serves as the GDPR library's callback. checkConsentAndRun first
 * checks AgeVerifier, then saves the callbacks and flags in fields, builds the setup and asks the
 * library whether consent must be requested. The library answers through
 * onConsentNeedsToBeRequested, which shows the dialog, and through onConsentInfoUpdate, which
 * passes the state and the saved fields to GdprConsentHelper.handleConsentState.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.util.Log;

import com.github.appintro.AppIntro2;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import app.agecheck.AgeVerifier;

public class GdprIntroActivity extends AppIntro2 implements GDPR.IGDPRCallback {
    public Runnable onContinue;
    public Runnable onNoConsent;
    public Runnable onSkip;
    public boolean setupInterstitialAd = true;
    public boolean checkBirthdate = false;
    public GDPRSetup gdpr;

    public void checkConsentAndRun(
            Context context,
            Runnable onContinue,
            Runnable onNoConsent,
            Runnable onSkip,
            boolean setupInterstitialAd,
            boolean checkBirthdate) {
        // Nothing runs until age verification is done. Full access runs onContinue and skips the
        // consent check, blocked access or hidden ads end silently, and any other result goes on
        // to the consent check.
        try {
            if (AgeVerifier.ageDone) {
                if (AgeVerifier.fullAccess) {
                    if (onContinue != null) {
                        onContinue.run();
                    }
                    return;
                } else if (AgeVerifier.blockAccess || AgeVerifier.hideAds) {
                    return;
                }
            } else {
                return;
            }

            Log.d("calendar", "*** STATE check...");

            // These fields and gdpr are stored before checkIfNeedsToBeShown because the library
            // callbacks read them later.
            this.onContinue = onContinue;
            this.onNoConsent = onNoConsent;
            this.onSkip = onSkip;
            this.setupInterstitialAd = setupInterstitialAd;
            this.checkBirthdate = checkBirthdate;

            GDPR.getInstance().init(this);
            gdpr = GdprConsentHelper.buildGdprSetup(context.getString(R.string.privacy_policy_url));
            GDPR.getInstance().checkIfNeedsToBeShown(
                    this,
                    gdpr);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("calendar", "*** ERR: " + e.getMessage());
        }
    }

    @Override
    public void onConsentInfoUpdate(GDPRConsentState state, boolean isFromDialog) {
        GdprConsentHelper.handleConsentState(
                state,
                isFromDialog,
                this,
                gdpr,
                this,
                onContinue,
                onNoConsent,
                onSkip,
                setupInterstitialAd,
                checkBirthdate);
    }

    @Override
    public void onConsentNeedsToBeRequested(GDPRPreperationData data) {
        if (!isFinishing()) {
            // Sets the same App flag that GdprConsentHelper sets before showing the dialog; a
            // finishing activity shows nothing.
            App.bAskConsentOnce = true;
            GDPR.getInstance().showDialog(
                    this,
                    gdpr,
                    data.getLocation());
        }
    }
}
