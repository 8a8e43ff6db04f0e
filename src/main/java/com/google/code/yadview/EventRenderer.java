package com.google.code.yadview;

/** How the day view shows an event: its title and colour, and what a long press selects. */
public interface EventRenderer {
    String getTitle(DayViewEvent event);

    int getColor(DayViewEvent event);

    void onEventSelected(DayViewEvent event);
}
