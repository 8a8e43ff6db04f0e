/*
 * Declares an empty class whose only member is a no-argument constructor.
 */
package info.selmevia.calendar;

public class PlaceholderHolder2 {
    
    public PlaceholderHolder2(){

    }




}
