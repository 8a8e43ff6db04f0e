package info.selmevia.calendar;

import java.util.ArrayList;
import java.util.Hashtable;

public class EventCache
{
    public static Hashtable<String, ArrayList<DayCell>> cache;
    
    static
    {
        EventCache.cache = new Hashtable<String, ArrayList<DayCell>>();
    }
    
    public static void store(int year, int month, int day, ArrayList<DayCell> datas)
    {
        final String key = CalendarUtils.dateKey(year, month, day);
        EventCache.cache.put(key, datas);
    }
    
    public static ArrayList<DayCell> fetch(int year, int month, int day)
    {
        final String key = CalendarUtils.dateKey(year, month, day);
        if (EventCache.cache.containsKey(key)) {
            return EventCache.cache.get(key);
        }
        return null;
    }
}
