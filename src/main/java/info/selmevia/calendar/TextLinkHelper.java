/*
 * Finds every web, phone, e-mail and map-address link in a text with Linkify and returns them as
 * URLSpan objects.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;

/** Finds the links (web, phone, e-mail, map address) in a text. */
public final class TextLinkHelper {
    private TextLinkHelper() {}

    public static final class Finder {
        private Finder() {}

        public static URLSpan[] findUrlSpans(Context context, String text) {
            // A null text is treated as empty, which gives an empty array instead of an exception.
            SpannableString spannable = new SpannableString(text == null ? "" : text);
            Linkify.addLinks(spannable, Linkify.ALL);
            return spannable.getSpans(0, spannable.length(), URLSpan.class);
        }
    }
}
