/*
 * Reads an RRULE string into frequency, interval, count and until. It splits the string on ";" and
 * each part at its first "=". Keys it does not know are ignored, and a field whose key is absent
 * keeps its earlier value.
 */
package info.selmevia.calendar;

/**
 * An RFC 5545 RRULE such as "FREQ=WEEKLY;INTERVAL=2;UNTIL=20250101T000000Z" read into its parts.
 * Frequency codes: 4 DAILY, 5 WEEKLY, 6 MONTHLY, 7 YEARLY (0 when absent or unknown).
 */
public class RepeatRule {
    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;

    public int frequency;
    public int interval;
    public int count;
    public String until;

    public RepeatRule(int frequency) {
        this.frequency = frequency;
    }

    public void parse(String rrule) {
        if (rrule == null) {
            return;
        }
        // E.g. "FREQ=WEEKLY;INTERVAL=2" gives frequency 5 and interval 2.
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            // Keys match in any case, but FREQ values only in capitals, so "freq=weekly" gives
            // frequency 0.
            String key = part.substring(0, eq).trim().toUpperCase();
            String value = part.substring(eq + 1).trim();
            try {
                if (key.equals("FREQ")) {
                    frequency = value.equals("DAILY") ? DAILY : value.equals("WEEKLY") ? WEEKLY
                            : value.equals("MONTHLY") ? MONTHLY : value.equals("YEARLY") ? YEARLY : 0;
                } else if (key.equals("INTERVAL")) {
                    interval = Integer.parseInt(value);
                } else if (key.equals("COUNT")) {
                    count = Integer.parseInt(value);
                } else if (key.equals("UNTIL")) {
                    until = value;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
}
