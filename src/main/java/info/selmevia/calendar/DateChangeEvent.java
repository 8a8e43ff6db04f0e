/*
 * Carries an enabled flag, true by default, and a calendar that starts null.
 */
package info.selmevia.calendar;

import java.util.Calendar;

public class DateChangeEvent {

    public boolean enabled = true;

    public Calendar calendar = null;
}
