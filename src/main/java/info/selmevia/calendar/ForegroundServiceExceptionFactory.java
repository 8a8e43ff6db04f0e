/*
 * Builds a ForegroundServiceStartNotAllowedException with the given message and returns it without
 * throwing; the type exists only from Android 12 (API 31).
 */
package info.selmevia.calendar;

import android.app.ForegroundServiceStartNotAllowedException;

public final class ForegroundServiceExceptionFactory {
    public static ForegroundServiceStartNotAllowedException create(String message) {
        return new ForegroundServiceStartNotAllowedException(message);
    }
}
