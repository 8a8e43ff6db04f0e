package info.selmevia.calendar;

import android.util.Patterns;

/** Whether a location text is a web link rather than an address. */
public final class LinkChecker {
    private LinkChecker() {}

    public static boolean isLink(String text) {
        return text != null && Patterns.WEB_URL.matcher(text.trim()).matches();
    }
}
