package com.google.code.yadview;

/** Public holidays for the day view's header (month 0-based). */
public interface PublicHolidayHelper {
    boolean IsPublicHoliday(int day, int month, int year);

    String computePublicHoliday(int day, int month, int year);
}
