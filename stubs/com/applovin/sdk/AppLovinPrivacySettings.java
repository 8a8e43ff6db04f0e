// Stand-in for the AppLovin ad SDK (not served by any registry here): it loads no ad and fires no
// ad callback. This class keeps the privacy flags the app hands over, as the SDK would.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static boolean doNotSell;
    private static boolean hasUserConsent;

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }

    public static void setHasUserConsent(boolean value, Context context) {
        hasUserConsent = value;
    }
}
