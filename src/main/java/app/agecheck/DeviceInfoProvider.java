package app.agecheck;

import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device facts the age gate relies on: maker, model, Android version, locale and time zone.
 * They are read when the class is first used; ready tells that the last read succeeded.
 */
public class DeviceInfoProvider {
    public static boolean ready = false;
    public static String manufacturer = "";
    public static String model = "";
    public static int sdkInt = 0;
    public static String locale = "";
    public static String timeZone = "";

    static {
        refresh();
    }

    public static void refresh() {
        try {
            manufacturer = Build.MANUFACTURER;
            model = Build.MODEL;
            sdkInt = Build.VERSION.SDK_INT;
            locale = Locale.getDefault().toString();
            timeZone = TimeZone.getDefault().getID();
            ready = true;
        } catch (Exception e) {
            e.printStackTrace();
            ready = false;
        }
    }

    public static String getSummary() {
        return manufacturer + " " + model + " / SDK " + sdkInt + " / " + locale + " / " + timeZone;
    }
}
