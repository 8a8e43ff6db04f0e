package info.selmevia.calendar;

/** One row of CalendarAlerts as the reminder list shows it. */
public class ReminderAlert {
    public long eventId;
    public long alertId;
    public long alarmTime;
    public String title;
    public int state;
}
