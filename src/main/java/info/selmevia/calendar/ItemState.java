/*
 * Mutable state for one list item: text, label, alarm, check and selection flags, a count and two
 * positions, where index starts at -1.
 */
package info.selmevia.calendar;

public class ItemState
{
    public String text;
    public boolean hasAlarm;
    public boolean isChecked;
    public int count;
    public boolean selected;
    public int position;
    public int index;
    public String label;
    
    public ItemState()
    {
        super();
        this.text = "";
        this.hasAlarm = false;
        this.isChecked = false;
        this.count = 0;
        this.selected = false;
        this.position = 0;
        this.index = -1;
        this.label = "";
    }
}
