package com.google.code.yadview;

import android.content.Context;

import java.util.List;

/** Where the day view gets its events from: numDays days from a Julian day on. */
public interface EventResource {
    List<DayViewEvent> loadEvents(Context context, int startJulianDay, int numDays);

    void pause();

    void resume();
}
