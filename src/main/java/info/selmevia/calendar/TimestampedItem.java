/*
 * Holds a list item (title, location, url, tags) with a timestamp string and turns that timestamp
 * into display text. parseTimestamp reads it as ISO 8601 with a numeric zone, and
 * formatDisplayTime renders the result through Android's DateUtils, falling back to the raw
 * string.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TimestampedItem {
    public int sortOrder;

    public String title;

    public int priority;
    public String location;

    public String url;

    public int score;

    public ArrayList<String> tags;

    public String timestamp;

    // constructor
    public TimestampedItem() {
        sortOrder = 0;
        title = "";
        priority = 0;
        location = "";
        url = "";
        // Starts at -1, unlike the other int fields, which start at 0.
        score = -1;
        tags = new ArrayList<String>();
        timestamp = "";
    }

    // ISO 8601 date time with numeric time zone
    public final static SimpleDateFormat isoDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Returns null for a null or empty timestamp and for text that does not match the pattern,
     * such as a value with no T separator. A value ending in a numeric offset such as +0800
     * parses.
     */
    public final Date parseTimestamp() {
        if (timestamp != null && !timestamp.equals("")) {
            try {
                return isoDateFormat.parse(timestamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Has three outcomes: a localized abbreviated date and time when parsing works, the raw
     * timestamp when it fails, and an empty string when timestamp is null.
     */
    public String formatDisplayTime(Context context) {
        String mStr = "";

        Date fdate = this.parseTimestamp();
        if (fdate != null) {
            mStr = (DateUtils.formatDateTime(context,
                    fdate.getTime(), DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL));
        } else if (timestamp != null) {
            mStr = timestamp;
        }

        return mStr;
    }
}
