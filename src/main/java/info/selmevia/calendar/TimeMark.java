/*
 * Holds a timestamp together with first and last indices, both starting at zero.
 */
package info.selmevia.calendar;

public class TimeMark {
    public long timestamp;
    public int firstIndex;
    public int lastIndex;
    
    public TimeMark() {
        this.firstIndex = 0;
        this.lastIndex = 0;
    }
    
}
