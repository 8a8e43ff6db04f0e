/*
 * Holds one on/off flag that starts off.
 */
package info.selmevia.calendar;

public class ToggleState
{
    public boolean enabled;
    
    public ToggleState()
    {
        super();
        this.enabled = false;
    }
}
