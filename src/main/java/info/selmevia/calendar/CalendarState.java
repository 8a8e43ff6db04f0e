/*
 * Holds a start and end date, both set to creation time, plus hidden and enabled flags.
 */
package info.selmevia.calendar;

import java.util.Calendar;

public class CalendarState {


    public Calendar startDate = Calendar.getInstance();
    public Calendar endDate = Calendar.getInstance();

    public boolean isHidden = false;
    public boolean isEnabled = true;
}
