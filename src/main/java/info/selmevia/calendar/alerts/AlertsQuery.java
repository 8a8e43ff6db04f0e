/*
 * Gives fireDueAlerts a single column list for its CalendarAlerts query, together with the
 * position of each column it reads. The two must stay in step, because the rows are read by index
 * only.
 */
package info.selmevia.calendar.alerts;

/** The columns of a CalendarAlerts row (joined with its event) that the alert code reads, by index. */
public final class AlertsQuery {
    /**
     * Entries 12 and 14 are SQL expressions evaluated per row, yielding 1 or 0. Adding or removing
     * an entry shifts every later index, so the INDEX constants must be changed along with it.
     */
    public static final String[] PROJECTION = {
        "_id",                                  // 0
        "event_id",                             // 1
        "state",                                // 2
        "title",                                // 3
        "eventTimezone",                        // 4
        "allDay",                               // 5
        "state",                                // 6
        "alarmTime",                            // 7
        "minutes",                              // 8
        "begin",                                // 9
        "end",                                  // 10
        "description",                          // 11
        "rrule IS NOT NULL AND rrule <> ''",    // 12: 1 for a repeating event
        "eventLocation",                        // 13
        "rdate IS NOT NULL AND rdate <> ''",    // 14: 1 for dates repeated by RDATE
    };

    public static final int INDEX_ID = 0;
    public static final int INDEX_EVENT_ID = 1;
    public static final int INDEX_TITLE = 3;
    public static final int INDEX_ALL_DAY = 5;
    /**
     * INDEX_STATE refers to the second "state" entry, at position 6.
     */
    public static final int INDEX_STATE = 6;
    public static final int INDEX_ALARM_TIME = 7;
    public static final int INDEX_MINUTES = 8;
    public static final int INDEX_BEGIN = 9;
    public static final int INDEX_END = 10;
    public static final int INDEX_DESCRIPTION = 11;
    public static final int INDEX_LOCATION = 13;

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private AlertsQuery() {}
}
