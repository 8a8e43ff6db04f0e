package com.google.code.yadview;

import java.util.Calendar;

/**
 * Calendar helper of the day views and widgets: the current time with two fields set.
 */
public final class CalendarNow {
    private CalendarNow() {}

    /**
     * Now, with field1 set to value1 and then field2 set to value2.
     */
    public static Calendar with(int field1, int value1, int field2, int value2) {
        Calendar cal = Calendar.getInstance();
        cal.set(field1, value1);
        cal.set(field2, value2);
        return cal;
    }
}
