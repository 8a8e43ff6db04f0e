package info.selmevia.calendar;

import android.util.Log;

/**
 * Debug logging: trace() writes the calling class and method to the log.
 */
public final class DebugUtil {
    public static void trace() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d("calendar", "*** " + caller.getClassName() + "." + caller.getMethodName());
    }
}
