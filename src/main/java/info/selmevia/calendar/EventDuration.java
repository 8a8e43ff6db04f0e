/*
 * Splits a duration string into a sign and counts of weeks, days, hours, minutes and seconds, then
 * totals them in milliseconds. Call parse before getMillis; a fresh object gives 0.
 */
package info.selmevia.calendar;

/**
 * An RFC 5545 duration such as "P1D", "P90M" (taken as minutes, as this app writes it),
 * "P3600S", "PT1H30M" or "-P1W".
 */
public class EventDuration {
    public int sign = 1;
    public int weeks;
    public int days;
    public int hours;
    public int minutes;
    public int seconds;

    public void parse(String text) throws DurationParseException {
        // Resetting first means a reused object keeps nothing from an earlier parse, even when
        // this one throws.
        sign = 1;
        weeks = days = hours = minutes = seconds = 0;
        // Null reads as empty and then fails the P check. Lowercase units are accepted.
        String s = text == null ? "" : text.trim().toUpperCase();
        int i = 0;
        if (s.startsWith("+")) {
            i++;
        } else if (s.startsWith("-")) {
            sign = -1;
            i++;
        }
        if (i >= s.length() || s.charAt(i) != 'P') {
            throw new DurationParseException("Duration must start with P: " + text);
        }
        i++;
        int number = 0;
        boolean digits = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                number = number * 10 + (c - '0');
                digits = true;
                continue;
            }
            // T is skipped and never checked, so M always means minutes, before or after T.
            if (c == 'T') {
                continue;
            }
            if (!digits) {
                throw new DurationParseException("Missing number in duration: " + text);
            }
            // A unit given twice keeps its last number: "P1D2D" gives 2 days.
            switch (c) {
                case 'W': weeks = number; break;
                case 'D': days = number; break;
                case 'H': hours = number; break;
                case 'M': minutes = number; break;
                case 'S': seconds = number; break;
                default: throw new DurationParseException("Bad unit '" + c + "' in duration: " + text);
            }
            number = 0;
            digits = false;
        }
        // Trailing digits with no unit, as in "P5", are rejected.
        if (digits) {
            throw new DurationParseException("Missing unit in duration: " + text);
        }
    }

    public long getMillis() {
        // The long constants keep the sum in long: "-PT1H30M" gives -1 * (3600000 + 1800000) =
        // -5400000.
        return sign * (weeks * 604800000L + days * 86400000L + hours * 3600000L
                + minutes * 60000L + seconds * 1000L);
    }
}
