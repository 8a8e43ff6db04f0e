/*
 * Reports whether the given object is an instance of ForegroundServiceStartNotAllowedException, so
 * a caught throwable can be tested by type; null gives false.
 */
package info.selmevia.calendar;

import android.app.ForegroundServiceStartNotAllowedException;

public final class ForegroundServiceUtil {
    public static boolean isForegroundStartNotAllowed(Object throwable) {
        return throwable instanceof ForegroundServiceStartNotAllowedException;
    }
}
