package info.selmevia.calendar;

public class EventRecord2 {
    public int type;
    public String title;
    public String text;
    public String date;
    public String time;

    public EventRecord2() {}

    /**
     * The int argument is ignored, and every field keeps its default.
     */
    public EventRecord2(int unused) {}
}
