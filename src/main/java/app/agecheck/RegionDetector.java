package app.agecheck;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** Determines whether the device is located in the US or Brazil. */
public class RegionDetector {

    // Static sets of valid US and BR timezones
    public static final Set<String> US_TIMEZONES = new HashSet<>(Arrays.asList(
            // Continental US
            "America/New_York",
            "America/Chicago",
            "America/Denver",
            "America/Phoenix",
            "America/Los_Angeles",

            // Alaska & Hawaii
            "America/Anchorage",
            "America/Adak",
            "Pacific/Honolulu",

            // Other United States zones
            "America/Boise",
            "America/Detroit",
            "America/Indiana/Indianapolis",
            "America/Indiana/Knox",
            "America/Indiana/Marengo",
            "America/Indiana/Petersburg",
            "America/Indiana/Tell_City",
            "America/Indiana/Vevay",
            "America/Indiana/Vincennes",
            "America/Indiana/Winamac",
            "America/Juneau",
            "America/Kentucky/Louisville",
            "America/Kentucky/Monticello",
            "America/Menominee",
            "America/Metlakatla",
            "America/Nome",
            "America/North_Dakota/Beulah",
            "America/North_Dakota/Center",
            "America/North_Dakota/New_Salem",
            "America/Sitka",
            "America/Yakutat"
    ));

    public static final Set<String> BR_TIMEZONES = new HashSet<>(Arrays.asList(
            // Standard/main Brazilian zones
            "America/Sao_Paulo",   // the IANA official for GMT-3
            "America/Rio_Branco",  // Acre (GMT-5)
            "America/Manaus",      // Amazonas (GMT-4)
            "America/Cuiaba",      // Mato Grosso
            "America/Campo_Grande",// Mato Grosso do Sul
            "America/Bahia",       // Bahia
            "America/Belem",       // Pará
            "America/Fortaleza",   // Ceará (also used by some NE states)
            "America/Recife",      // Pernambuco (also used by Alagoas, Sergipe, etc.)
            "America/Maceio",      // Alagoas (GMT-3)
            "America/Araguaina",   // Tocantins
            "America/Porto_Velho", // Rondônia (GMT-4)
            "America/Boa_Vista",   // Roraima (GMT-4)
            "America/Noronha",     // Fernando de Noronha (GMT-2)
            "America/Santarem",    // Some Pará localities
            "America/Eirunepe"     // Western Amazonas
    ));

    /**
     * Check if device is in US or Brazil.
     *
     * @param context The context
     * @return true if in US or Brazil, false otherwise.
     */
    public static boolean isUsOrBrazil(Context context) {
        // The US test runs first and short-circuits, so a device matching both reaches only isUs.
        return isUs(context) || isBrazil(context);
    }

    /**
     * Check if device is in the US
     * using network country, sim country, timezone and locale fallback.
     *
     * @param context The context
     * @return true if in US, false otherwise.
     */
    public static boolean isUs(Context context) {
        return matchesRegion(context, "us", US_TIMEZONES);
    }

    /**
     * Check if device is in Brazil
     * using network country, sim country, timezone and locale fallback.
     *
     * @param context The context
     * @return true if in Brazil, false otherwise.
     */
    public static boolean isBrazil(Context context) {
        return matchesRegion(context, "br", BR_TIMEZONES);
    }

    /**
     * Detect region/country using multiple strategies.
     *
     * @param context  The context
     * @param country  The ISO 3166-1 alpha-2 country code (e.g., "us", "br")
     * @param timezones Set of timezone IDs for this region
     * @return true if matches the given region, false otherwise.
     */
    public static boolean matchesRegion(Context context, String country, Set<String> timezones) {
        // Network Country ISO
        try {
            // Signals are tried in order: network, SIM, timezone, locale. The first match returns
            // true, and a non-matching signal never rules the region out. Each step has its own
            // try, so a missing TelephonyManager or any exception moves on to the next signal.
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String networkCountryIso = tm.getNetworkCountryIso();
            // The ISO getters return an empty string when unavailable, and requiring two letters
            // skips it. equalsIgnoreCase lets "us" match "US".
            if (networkCountryIso != null && networkCountryIso.length() == 2) {
                if (networkCountryIso.equalsIgnoreCase(country)) return true;
            }
        } catch (Exception ignored) {}

        // SIM Country ISO
        try {
            // Checked even when the network country differs, so a US SIM roaming in another
            // country still matches.
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountryIso = tm.getSimCountryIso();
            if (simCountryIso != null && simCountryIso.length() == 2) {
                if (simCountryIso.equalsIgnoreCase(country)) return true;
            }
        } catch (Exception ignored) {}

        // Timezone fallback (covers Wi-Fi / non-mobile devices)
        try {
            // Only exact IDs match: an alias such as US/Eastern is not in the set and does not
            // match.
            String tz = TimeZone.getDefault().getID();
            if (timezones.contains(tz)) return true;
        } catch (Exception ignored) {}

        // Locale country fallback
        try {
            // Reflects the user's locale setting, not location. en_US matches the US anywhere, and
            // a locale without a country gives an empty string.
            final String localeCountry = Locale.getDefault().getCountry();
            if (!TextUtils.isEmpty(localeCountry) &&
                    localeCountry.equalsIgnoreCase(country)) return true;
        } catch (Exception ignored) {}

        // Reached only when none of the four signals matches.
        return false;
    }
}
