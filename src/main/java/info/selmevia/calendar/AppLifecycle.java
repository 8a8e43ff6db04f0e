package info.selmevia.calendar;

import android.content.Context;

import com.google.code.yadview.EventResource;
import com.google.code.yadview.DayViewEvent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The day view's event source: the instances of the watched calendars over the shown days, read
 * through EventLoader and kept until reset() (after an edit) or a resume.
 */
public class AppLifecycle implements EventResource {
    static final Hashtable<String, List<DayViewEvent>> cache = new Hashtable<String, List<DayViewEvent>>();

    public Context context;
    public CalendarPageFactory pageFactory;

    public AppLifecycle(Context context, CalendarPageFactory pageFactory) {
        this.context = context;
        this.pageFactory = pageFactory;
    }

    /** Forgets the loaded days, so the next load reads the provider again. */
    public static void reset() {
        cache.clear();
        EventLoader.clearEventCache();
    }

    @Override
    public List<DayViewEvent> loadEvents(Context context, int startJulianDay, int numDays) {
        String key = startJulianDay + "+" + numDays;
        List<DayViewEvent> list = cache.get(key);
        if (list != null) {
            return list;
        }
        list = new ArrayList<DayViewEvent>();
        for (CalendarEvent event : EventLoader.queryEventsByDayUncached(context.getContentResolver(), context, 0,
                startJulianDay, startJulianDay + numDays - 1)) {
            DayViewEvent item = new DayViewEvent();
            item.id = event.rowId;
            item.begin = event.startMillis;
            item.end = event.endMillis;
            item.allDay = event.allDay == 1 || event.importance == 1;
            item.title = event.getTitle();
            item.color = event.getColor();
            item.source = event;
            list.add(item);
        }
        cache.put(key, list);
        return list;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        cache.clear();
    }
}
