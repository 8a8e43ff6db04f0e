package info.selmevia.calendar;

public class EventRecord4 {
    public EventRecord4(){}

    /**
     * String fields start empty rather than null.
     */
    public String title = "";
    public String note = "";
    public String place = "";
    public int colorId;
}
