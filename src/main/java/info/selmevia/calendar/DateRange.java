/*
 * Holds a start and an end Date, both null until assigned, with no ordering enforced.
 */
package info.selmevia.calendar;

import java.util.Date;

public class DateRange {
    public Date startDate;
    public Date endDate;

    public DateRange() {
    }
}
