/*
 * Copies the keys of the shared EventLoader.hasEventDay table into a new list and skips empty
 * ones. The Boolean values are ignored, and the order is whatever the Hashtable enumeration
 * yields; an empty table gives an empty list.
 */
package info.selmevia.calendar;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class KeyListUtil
{
    public static ArrayList<String> getNonEmptyKeys()
    {
        ArrayList<String> al = new ArrayList<String>();
        Hashtable<String, Boolean> hasEventDay = EventLoader.hasEventDay;

        if(hasEventDay.size() > 0){
            Enumeration<String> keys = hasEventDay.keys() ;

            while( keys.hasMoreElements() ) {
                String key = keys.nextElement() ;
                if (key != null && key.equals("") == false)
                {
                    al.add(key);
                }
            }
            
        }
        
        return al;
    }

}
