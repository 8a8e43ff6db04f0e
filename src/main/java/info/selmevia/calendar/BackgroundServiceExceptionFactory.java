/*
 * Builds a BackgroundServiceStartNotAllowedException with the given message and returns it without
 * throwing; the type exists only from Android 12 (API 31).
 */
package info.selmevia.calendar;

import android.app.BackgroundServiceStartNotAllowedException;

public final class BackgroundServiceExceptionFactory {
    public static BackgroundServiceStartNotAllowedException create(String message) {
        return new BackgroundServiceStartNotAllowedException(message);
    }
}
