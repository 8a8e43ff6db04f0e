package com.google.code.yadview;

/** One event instance in the day view. */
public class DayViewEvent {
    public long id;
    public long begin;
    public long end;
    public boolean allDay;
    public String title;
    public int color;
    public Object source;

    /** The event id. */
    public long getId() {
        return id;
    }
}
