package info.selmevia.calendar;

/**
 * One row of the provider's Calendars table, as EventLoader.readCalendarInfo reads it
 * (CALENDAR_COLUMNS).
 */
public class CalendarAccount {
    public long id;
    public String accountName;
    public String displayName;
    public String ownerAccount;
    public int visible;
    public int color;
    public String accountType;
    public int maxReminders;
    public int accessLevel;
    public String allowedReminders;
    public String timeZone;
    public int canModify;
    public int syncEvents;

    @Override
    public String toString() {
        return displayName;
    }
}
