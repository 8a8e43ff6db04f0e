/*
 * Holds one mutable Date; both constructors leave it null.
 */
package info.selmevia.calendar;

import java.util.Date;

public class DateHolder {
    public Date date;

    public DateHolder() {}

    public DateHolder(int i) {}
}
