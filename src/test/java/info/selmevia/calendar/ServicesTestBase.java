package info.selmevia.calendar;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.TimeZone;

import app.agecheck.AgeVerifier;

/**
 * Resets the process-wide state of the ad, consent and age code, which lives in static fields and
 * would otherwise carry over from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServicesTestBase {
    protected Context context;
    private Locale locale;
    private TimeZone timeZone;

    @Before
    public void resetState() {
        context = ApplicationProvider.getApplicationContext();
        locale = Locale.getDefault();
        timeZone = TimeZone.getDefault();
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        resetFlags();
        resetSettings();
    }

    /** Leaves the machine's locale and time zone and the flags as they were for the tests that follow. */
    @After
    public void restoreState() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
        resetFlags();
        resetSettings();
    }

    private static void resetFlags() {
        AgeVerifier.ageDone = false;
        AgeVerifier.fullAccess = false;
        AgeVerifier.ageRestricted = false;
        AgeVerifier.hideAds = false;
        AgeVerifier.blockAccess = false;
        GdprConsentHelper.consentChecked = false;
        GdprConsentHelper.personalConsentGiven = false;
        GdprConsentHelper.consentPending = true;
        AdInitState.sdkInitialized = false;
        AdInitState.initFinished = false;
        UpgradeActivity.licenseKey = "";
    }

    private void resetSettings() {
        // Settings' getters fall back to the static values, which outlive a test.
        Settings.buyRemoveAd = Settings.buyFullIcon = Settings.buyChineseConvert = false;
        Settings.buyGoodHourWidget = Settings.buyStickynoteConfig = Settings.buyWeekViewNotifyColor = false;
        Settings.outsideEea = true;
        Settings.ageCheckBirthdateTimestamp = Long.MAX_VALUE;
        Settings.instance = null;
        Settings.getInstance(context).initPreferences();
    }

    /** The consent answer the GDPR dialog stand-in has kept, as if the user had given it before. */
    protected void storeConsent(String consent, String location) {
        context.getSharedPreferences("gdpr_consent", Context.MODE_PRIVATE).edit()
                .putString("consent", consent).putString("location", location).commit();
    }
}
