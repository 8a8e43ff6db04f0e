// Stand-in for the AppLovin ad SDK (not served by any registry here): it loads no ad and fires no
// ad callback. initialize() reports the SDK as started, with the device's country and no consent
// dialog, on the main thread, so the app's own start-up state is set as with the real SDK.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    private AppLovinSdk(Context context) {
        this.context = context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(context.getApplicationContext());
        }
        return instance;
    }

    /** The application context of the started SDK, or null before getInstance was called. */
    public static Context applicationContext() {
        return instance == null ? null : instance.context;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration,
                           final SdkInitializationListener listener) {
        final AppLovinSdkConfiguration result = new AppLovinSdkConfiguration(
                Locale.getDefault().getCountry().toLowerCase(Locale.ROOT),
                AppLovinSdkConfiguration.ConsentDialogState.UNKNOWN);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(result));
        }
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
