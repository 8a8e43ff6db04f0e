package converter;

import android.content.Context;

/**
 * Chinese script conversion through the platform's ICU transliterators.
 */
public class ChineseConverter {

    /** Traditional to Simplified Chinese. */
    public static String convert(Context context, String text) {
        return text == null ? null : android.icu.text.Transliterator.getInstance("Hant-Hans").transliterate(text);
    }

    /** Simplified to Traditional Chinese. */
    public static String toTraditional(String text) {
        return text == null ? null : android.icu.text.Transliterator.getInstance("Hans-Hant").transliterate(text);
    }
}
