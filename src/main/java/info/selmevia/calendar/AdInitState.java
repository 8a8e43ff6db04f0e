/*
 * Starts the AppLovin SDK with MAX mediation and exposes the outcome through static fields that
 * other code reads. initializeSdk stores the built configuration in App.initConfig, sets the
 * privacy signals and then starts initialization. Its listener later sets sdkInitialized, stores
 * countryCode, mutes the SDK, records consentRequired and sets initFinished last.
 * GdprConsentHelper.personalConsentGiven is read at call time, so it must already hold its final
 * value before initializeSdk runs.
 */
package info.selmevia.calendar;

import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;

import java.util.ArrayList;

public class AdInitState {

    /**
     * Becomes true only when the SDK reports that a consent dialog applies; nothing here resets it
     * to false.
     */
    public static boolean consentRequired = false;
    public static boolean sdkInitialized = false;
    /**
     * Set as the last step of the init callback, after countryCode and consentRequired have been
     * written.
     */
    public static boolean initFinished = false;
    public static String countryCode = "";

    public static String sdkKey = "YOUR_APPLOVIN_SDK_KEY";

    public static ArrayList<String> getTestDeviceAdvertisingIds() {
        ArrayList<String> list = new ArrayList<String>();

        list.add("18eeced5-83a1-4f18-b3b9-cd63f214b3ff");
        list.add("3cd59f6c-d1c4-42c5-9b0c-c28bc61881ad");
        list.add("093d9f77-11fb-44b2-a6f4-009e2e509a9c");
        list.add("cdbcfc0b-83ab-41da-bea0-8ad82035d216");
        list.add("e00bffaf-e9ac-4949-bd2d-4402b3cbbcca");
        list.add("c4fe5a07-1dca-48bf-862c-fcbc15de34ef");
        list.add("e1db4063-46cd-484e-9c2a-341510d5c8ce");

        return list;
    }

    public static void initializeSdk(final Context context) {

        App.initConfig = AppLovinSdkInitializationConfiguration.builder(sdkKey)
                .setMediationProvider("max")
                .setTestDeviceAdvertisingIds(getTestDeviceAdvertisingIds())
                .build();

        // Set the "do not sell" signal
        AppLovinPrivacySettings.setDoNotSell( true, context );

        // Pass the user's consent state
        AppLovinPrivacySettings.setHasUserConsent( GdprConsentHelper.personalConsentGiven, context );

        // initialize returns before the listener runs, so right after initializeSdk returns the
        // flags may still be false.
        AppLovinSdk.getInstance( context ).initialize( App.initConfig, new AppLovinSdk.SdkInitializationListener()
        {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration)
            {
                // AppLovin SDK is initialized
                sdkInitialized = true;

                storeCountryCode(configuration);

                muteSdk(context);

                if (configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES) {
                    // Remember that a consent dialog applies to this user
                    consentRequired = true;
                }

                initFinished = true;
            }
        } );
    }

    public static void muteSdk(final Context context) {
        if (context != null) {
            AppLovinSdk.getInstance(context).getSettings().setMuted(true);
        }
    }

    /**
     * If reading the country code throws, the exception is printed and swallowed, and countryCode
     * keeps its previous value.
     */
    public static void storeCountryCode(AppLovinSdkConfiguration configuration) {
        try {
            countryCode = configuration.getCountryCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
