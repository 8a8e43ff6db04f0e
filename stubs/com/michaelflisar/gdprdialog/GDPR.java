// Stand-in for the GDPR consent dialog library (not served by any registry here). It keeps the
// user's answer and location in the app's preferences, finds the location from the device's
// network, SIM, locale and time zone (no request to any server), and asks the question as a
// dialog. Outside the EEA it gives automatic personal consent, as the app expects.
package com.michaelflisar.gdprdialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class GDPR {
    public interface IGDPRCallback {
        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);

        void onConsentNeedsToBeRequested(GDPRPreperationData data);
    }

    /** EU members, the other EEA states and the United Kingdom. */
    static final Set<String> EEA_COUNTRIES = new HashSet<>(Arrays.asList(
            "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie",
            "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se",
            "is", "li", "no", "gb"));

    private static final String PREFS = "gdpr_consent";
    private static final GDPR INSTANCE = new GDPR();
    private Context context;

    public static GDPR getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public GDPRConsentState getConsentState() {
        if (context == null) {
            return null;
        }
        SharedPreferences p = prefs();
        return new GDPRConsentState(
                GDPRConsent.valueOf(p.getString("consent", GDPRConsent.UNKNOWN.name())),
                GDPRLocation.valueOf(p.getString("location", GDPRLocation.UNDEFINED.name())));
    }

    private GDPRConsentState save(GDPRConsent consent, GDPRLocation location) {
        prefs().edit().putString("consent", consent.name()).putString("location", location.name()).apply();
        return new GDPRConsentState(consent, location);
    }

    public void resetConsent() {
        if (context != null) {
            prefs().edit().clear().apply();
        }
    }

    /**
     * Reports a stored answer, or gives automatic consent outside the EEA, or else asks the
     * caller to request consent. The answer comes later on the main thread, as the library's
     * location check does.
     */
    public <T extends AppCompatActivity & IGDPRCallback> void checkIfNeedsToBeShown(
            final T activity, GDPRSetup setup) {
        init(activity);
        GDPRConsentState state = getConsentState();
        final Handler main = new Handler(Looper.getMainLooper());
        if (state.getConsent() != GDPRConsent.UNKNOWN) {
            main.post(() -> activity.onConsentInfoUpdate(state, false));
            return;
        }
        final GDPRLocation location = detectLocation(activity);
        if (location == GDPRLocation.NOT_IN_EAA) {
            GDPRConsentState automatic = save(GDPRConsent.AUTOMATIC_PERSONAL_CONSENT, location);
            main.post(() -> activity.onConsentInfoUpdate(automatic, false));
        } else {
            main.post(() -> activity.onConsentNeedsToBeRequested(new GDPRPreperationData(location)));
        }
    }

    static GDPRLocation detectLocation(Context context) {
        String country = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            country = tm.getNetworkCountryIso();
            if (country == null || country.length() != 2) {
                country = tm.getSimCountryIso();
            }
        } catch (Exception ignored) {
        }
        if (country == null || country.length() != 2) {
            country = Locale.getDefault().getCountry();
        }
        if (country == null || country.length() != 2) {
            // No country known: the time zone decides.
            return TimeZone.getDefault().getID().startsWith("Europe/")
                    ? GDPRLocation.IN_EAA_OR_UNKNOWN : GDPRLocation.NOT_IN_EAA;
        }
        if (EEA_COUNTRIES.contains(country.toLowerCase(Locale.ROOT))) {
            return GDPRLocation.IN_EAA_OR_UNKNOWN;
        }
        return GDPRLocation.NOT_IN_EAA;
    }

    /** Asks the question; the answer is stored and handed to the activity's callback. */
    public <T extends AppCompatActivity & IGDPRCallback> void showDialog(
            final T activity, final GDPRSetup setup, final GDPRLocation location) {
        init(activity);
        StringBuilder names = new StringBuilder();
        for (GDPRNetwork network : setup.networks) {
            if (names.length() > 0) names.append(", ");
            names.append(network.getName());
        }
        String message = (setup.shortQuestion
                ? "May " + names + " use your data to show you personalised ads?"
                : "This app is kept free by ads from " + names + ". They may use data about your "
                        + "device and use of apps to show ads that fit you. Do you agree to this?");
        if (setup.privacyPolicyUrl != null) {
            message += "\n\nPrivacy policy: " + setup.privacyPolicyUrl;
        }
        AlertDialog.Builder builder = setup.customDialogTheme != 0
                ? new AlertDialog.Builder(activity, setup.customDialogTheme)
                : new AlertDialog.Builder(activity);
        builder.setTitle("Your data and ads")
                .setMessage(message)
                .setCancelable(!setup.forceSelection)
                .setPositiveButton("Personalised ads", (d, w) ->
                        activity.onConsentInfoUpdate(save(GDPRConsent.PERSONAL_CONSENT, location), true))
                .setNeutralButton("Non-personalised ads", (d, w) ->
                        activity.onConsentInfoUpdate(save(GDPRConsent.NON_PERSONAL_CONSENT_ONLY, location), true));
        if (setup.allowNoConsent) {
            builder.setNegativeButton("No consent", (d, w) ->
                    activity.onConsentInfoUpdate(save(GDPRConsent.NO_CONSENT, location), true));
        }
        builder.show();
    }
}
