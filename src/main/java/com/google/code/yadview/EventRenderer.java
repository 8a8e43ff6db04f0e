package com.google.code.yadview;

/** How the day view shows an event: its title and colour, and what a long press selects. */
public interface EventRenderer {
    String getTitle(h_2 event);

    int getColor(h_2 event);

    void onEventSelected(h_2 event);
}
