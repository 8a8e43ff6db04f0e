/*
 * Turns consent results from the GDPR dialog library into app state. It builds the dialog setup,
 * and handleConsentState maps each reported consent value onto the AppLovin user-consent flag, a
 * flag stored through Settings, three static flags and the caller's callbacks. The grant and deny
 * helpers do nothing without a Context, and runCallback guards every callback call against null.
 * Non-personal consent, and automatic personal consent with the birthdate check on, hand off to
 * ConsentDialogLauncher when no birthdate is stored instead of continuing directly. The static
 * flags are shared by all callers in the process and keep the last state handled.
 */
package info.selmevia.calendar;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRLocationCheck;
import com.michaelflisar.gdprdialog.GDPRSetup;

public class GdprConsentHelper {
    /**
     * Set to true once handleConsentState runs with a non-null Context; nothing here sets it back
     * to false.
     */
    public static boolean consentChecked = false;
    /**
     * True after personal or automatic personal consent, and false after non-personal consent or
     * no consent.
     */
    public static boolean personalConsentGiven = false;
    /**
     * Starts true and stays true until a consent other than NO_CONSENT is handled; NO_CONSENT sets
     * it to true again.
     */
    public static boolean consentPending = true;

    /**
     * 构建GDPR配置
     */
    public static GDPRSetup buildGdprSetup(String privacyPolicyUrl) {
        // Every option is fixed here and only the privacy policy link comes from the caller; the
        // resulting setup object is later handed to showDialog and checkIfNeedsToBeShown.
        GDPRSetup gdpr = new GDPRSetup(GDPRDefinitions.APPLOVIN, GDPRDefinitions.ADMOB)
                .withPrivacyPolicy(privacyPolicyUrl)
                .withAllowNoConsent(true)
                .withPaidVersion(true)
                .withCustomDialogTheme(R.style.AppThemeForGdprBottomSheet)
                .withExplicitAgeConfirmation(false)
                .withExplicitNonPersonalisedConfirmation(true)
                .withCheckRequestLocation(GDPRLocationCheck.DEFAULT_WITH_FALLBACKS)
                .withBottomSheet(true)
                .withForceSelection(true)
                .withShortQuestion(true)
                .withNoToolbarTheme(false)
                .withShowPaidOrFreeInfoText(false);
        return gdpr;
    }

    /**
     * Only the activity's Context role is used. The flag goes to Settings.setOutsideEea, and
     * handleConsentState passes true only for AUTOMATIC_PERSONAL_CONSENT.
     */
    public static <T extends AppCompatActivity & GDPR.IGDPRCallback> void savePersonalConsent(T activity,
                                                                                          boolean isPersonalConsent) {
        Settings.getInstance(activity).setOutsideEea(isPersonalConsent);
    }

    /**
     * With a null Context nothing happens at all, so onContinue is not run either.
     */
    public static void grantConsent(Context context, Runnable onContinue) {
        if (context != null) {
            AppLovinPrivacySettings.setHasUserConsent(true, context);

            runCallback(onContinue);
        }
    }

    public static void denyConsent(Context context) {
        if (context != null) {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }
    }

    /**
     * Unlike grantConsent, onRevoke runs even when context is null; only the AppLovin flag depends
     * on the Context.
     */
    public static void revokeConsent(Context context, Runnable onRevoke) {
        if (context != null) {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }

        runCallback(onRevoke);
    }

    /**
     * Null-safe runner used for every callback in this class.
     */
    public static void runCallback(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Marks the user as not consenting for AppLovin. It then runs onContinue directly if a
     * birthdate is stored, and otherwise launches ConsentDialogLauncher with onContinue and no
     * second callback. A null Context skips all of this.
     */
    public static void grantNonPersonalConsent(Context context, Runnable onContinue,
                                               boolean setupInterstitialAd) {
        if (context != null) {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
            // Preferences are initialised on the instance before the static Settings.hasBirthdate
            // query, which takes no Context.
            Settings mSettings_ = Settings.getInstance(context);
            mSettings_.initPreferences();
            if (!Settings.hasBirthdate()) {
                ConsentDialogLauncher.launch(
                        context,
                        onContinue,
                        null,
                        setupInterstitialAd);
            } else {
                runCallback(onContinue);
            }
        }
    }

    /**
     * With checkBirthdate set, a missing birthdate sends both callbacks to ConsentDialogLauncher,
     * while a stored one runs onContinue and then onAgeMissing at once. Without the check, the
     * user is recorded as giving personal consent and grantConsent runs only onContinue. Example:
     * called from handleConsentState with checkBirtdate false, onSkip arrives as onAgeMissing and
     * is never run.
     */
    public static void applyConsentChoice(Context context,
            boolean checkBirthdate,
            Runnable onContinue,
            Runnable onAgeMissing) {
        if (checkBirthdate) {
            Settings mSettings_ = Settings.getInstance(context);
            mSettings_.initPreferences();
            if (!Settings.isBirthdateSet()) {
                ConsentDialogLauncher.launch(context,
                        onContinue,
                        onAgeMissing,
                        true);
            } else {
                runCallback(onContinue);
                runCallback(onAgeMissing);
            }
        } else {
            personalConsentGiven = true;
            consentPending = false;
            grantConsent(context, onContinue);
        }
    }

   /**
    * Shows the dialog only when the state did not come from the dialog, the consent is NO_CONSENT
    * and the activity exists and is not finishing; App.bAskConsentOnce is set just before the
    * dialog opens. The location is fixed to IN_EAA_OR_UNKNOWN rather than detected. Any exception,
    * such as one from a null state, is printed and swallowed.
    */
   public static <T extends AppCompatActivity & GDPR.IGDPRCallback> void showConsentDialogIfNeeded(
           GDPRConsentState state,
           boolean isFromDialog,
           GDPRSetup setup,
           T activity
   ) {
      try {
         if (!isFromDialog && state.getConsent() == GDPRConsent.NO_CONSENT) {
            if (activity != null && !activity.isFinishing()) {
               App.bAskConsentOnce = true;
               GDPR.getInstance().showDialog(
                       activity,
                       setup,
                       GDPRLocation.IN_EAA_OR_UNKNOWN);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

    /**
     * Does nothing with a null Context. The two switches differ only in NO_CONSENT. Coming from
     * the dialog, consent is revoked, CalendarUtils.handleNoConsent runs and then onSkip runs.
     * Otherwise consent is revoked and the dialog is shown again if setupInterstitialAd is set,
     * and onSkip does not run. A consent value outside the four cases changes only consentChecked.
     */
    public static <T extends AppCompatActivity & GDPR.IGDPRCallback> void handleConsentState(
            GDPRConsentState state,
            boolean isFromDialog,
            final Context context,
            final GDPRSetup setup,
            T activity,
            final Runnable onContinue,
            final Runnable onNoConsent,
            final Runnable onSkip,
            boolean setupInterstitialAd,
            boolean checkBirtdate) {
        if (context != null) {
            consentChecked = true;

            if (isFromDialog) {
                switch (state.getConsent()) {
                    // savePersonalConsent receives true only here. onSkip goes to
                    // applyConsentChoice as onAgeMissing, so it runs at once only when the
                    // birthdate check is on and a birthdate is stored.
                    case AUTOMATIC_PERSONAL_CONSENT: {
                        savePersonalConsent(activity, true);

                        personalConsentGiven = true;
                        consentPending = false;

                        applyConsentChoice(context, checkBirtdate, onContinue, onSkip);
                        break;
                    }

                    case PERSONAL_CONSENT: {
                        savePersonalConsent(activity, false);

                        personalConsentGiven = true;
                        consentPending = false;

                        //授予同意
                        grantConsent(context, onContinue);
                        // onSkip runs after onContinue, which grantConsent has already run because
                        // context is non-null in this branch.
                        runCallback(onSkip);
                        break;
                    }

                    case NON_PERSONAL_CONSENT_ONLY: {
                        savePersonalConsent(activity, false);

                        personalConsentGiven = false;
                        consentPending = false;

                        // Passes false for setupInterstitialAd whatever the caller gave. onSkip
                        // runs as soon as this returns, even if ConsentDialogLauncher was
                        // launched.
                        grantNonPersonalConsent(context, onContinue, false);
                        runCallback(onSkip);

                        break;
                    }

                    case NO_CONSENT: {
                        savePersonalConsent(activity, false);

                        personalConsentGiven = false;
                        consentPending = true;

                        //撤销同意
                        revokeConsent(context, onNoConsent);
                        // Runs after onNoConsent, which revokeConsent has already called.
                        CalendarUtils.handleNoConsent(context);
                        runCallback(onSkip);
                        break;
                    }
                }
            } else {
                switch (state.getConsent()) {
                    case AUTOMATIC_PERSONAL_CONSENT: {
                        savePersonalConsent(activity, true);

                        personalConsentGiven = true;
                        consentPending = false;

                        applyConsentChoice(context, checkBirtdate, onContinue, onSkip);
                        break;
                    }

                    case PERSONAL_CONSENT: {
                        savePersonalConsent(activity, false);

                        personalConsentGiven = true;
                        consentPending = false;

                        //授予同意
                        grantConsent(context, onContinue);
                        runCallback(onSkip);
                        break;
                    }

                    case NON_PERSONAL_CONSENT_ONLY: {
                        savePersonalConsent(activity, false);

                        personalConsentGiven = false;
                        consentPending = false;

                        grantNonPersonalConsent(context, onContinue, false);
                        runCallback(onSkip);
                        break;
                    }

                    case NO_CONSENT: {
                        savePersonalConsent(activity, false);

                        personalConsentGiven = false;
                        consentPending = true;

                        //撤销同意
                        revokeConsent(context, onNoConsent);
                        // isFromDialog is false in this branch, so showConsentDialogIfNeeded shows
                        // the dialog unless the activity is null or finishing.
                        if (setupInterstitialAd) {
                            showConsentDialogIfNeeded(state, isFromDialog, setup, activity);
                        }
                        break;
                    }
                }
            }
        }
    }

    public final void noop() {}
}
