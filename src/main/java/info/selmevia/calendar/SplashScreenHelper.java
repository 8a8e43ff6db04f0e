/*
 * Installs the AndroidX splash screen on the given activity, printing and swallowing any exception
 * so startup continues.
 */
package info.selmevia.calendar;

import android.app.Activity;

import androidx.core.splashscreen.SplashScreen;

public class SplashScreenHelper {
    public static void install(Activity context){
        try{
            SplashScreen.installSplashScreen(context);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
