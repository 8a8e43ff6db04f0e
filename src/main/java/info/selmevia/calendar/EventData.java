/*
 * Mutable holder for one calendar event: text, start and end times, colour, reminder and repeat
 * settings, ids, and display flags. Every field is public.
 */
package info.selmevia.calendar;

import android.graphics.Color;

public class EventData {
    public String title = "";
    public String description = "";
    /**
     * Start and end default to -999 rather than 0 until a caller sets them.
     */
    public long startTime = -999;
    public long endTime = -999;
    public int color = Color.RED;
    public long reminderTime = 0;
    public long repeatEnd = 0;
    public boolean allDay = false;
    public boolean hasReminder = false;
    public boolean hasRepeat = false;
    public boolean hasLocation = false;
    /** A holiday-calendar instance (HolidaySyncHelper): its calendar and event ids, flags and "MM/dd" day. */
    public long calendarId;
    public long eventId;
    public boolean important;
    public boolean completed;
    public boolean multiDay;
    public boolean firstDay;
    public String dateText = "";

    public EventData()
    {

    }
}
