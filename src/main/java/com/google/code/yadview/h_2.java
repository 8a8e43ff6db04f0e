package com.google.code.yadview;

/** One event instance in the day view. */
public class h_2 {
    public long id;
    public long begin;
    public long end;
    public boolean allDay;
    public String title;
    public int color;
    public Object source;

    /** The event id. */
    public long n() {
        return id;
    }
}
