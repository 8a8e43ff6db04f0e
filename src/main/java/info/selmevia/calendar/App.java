/*
 * Application class whose static fields hold references shared across activities, such as the main
 * and year activities, the AppLovin initialization configuration and a cached font. On API 35 and
 * newer it registers InsetsLifecycleCallbacks, which the system calls for each activity. It clears
 * bAskConsentOnce at each process start.
 */
package info.selmevia.calendar;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.applovin.sdk.AppLovinSdkInitializationConfiguration;

public class App extends MultiDexApplication {
    public static MainActivity mainActivity;
    public static StickynoteEditActivity lastStickynoteActivity;
    public static AppLovinSdkInitializationConfiguration initConfig;
    public static YearActivity yearActivity;

    public static boolean bAskConsentOnce = false;

    // font_request
    public static Typeface fontRequestTypeface = null;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= 35) {
            registerActivityLifecycleCallbacks(new InsetsLifecycleCallbacks());
        }

        bAskConsentOnce = false;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
