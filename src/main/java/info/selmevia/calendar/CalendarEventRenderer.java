/*
 * Adapts the app's events to the yadview day view's EventRenderer: titles and colours come
 * straight from each DayViewEvent, and a selection hands the event's start day and its
 * CalendarEvent source to the page factory. The context and activity holder are kept but not read
 * by these methods.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;

import com.google.code.yadview.EventRenderer;
import com.google.code.yadview.DayViewEvent;

import java.util.Calendar;

/** Shows the app's events in the day view: their titles and colours; a long press selects one. */
public class CalendarEventRenderer implements EventRenderer {
    public final Context context;
    public final ActivityHolder activityHolder;
    public final CalendarPageFactory pageFactory;

    /** The activity that hosts the day view. */
    public static class ActivityHolder {
        public final Activity activity;

        public ActivityHolder(Activity activity) {
            this.activity = activity;
        }
    }

    public CalendarEventRenderer(Context context, ActivityHolder activityHolder, CalendarPageFactory pageFactory) {
        this.context = context;
        this.activityHolder = activityHolder;
        this.pageFactory = pageFactory;
    }

    @Override
    public String getTitle(DayViewEvent event) {
        return event.title == null ? "" : event.title;
    }

    @Override
    public int getColor(DayViewEvent event) {
        return event.color;
    }

    @Override
    public void onEventSelected(DayViewEvent event) {
        // The start time in milliseconds is placed in the device's default time zone, so the
        // stored day is the local day.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(event.begin);
        // Throws ClassCastException when the event's source is not a CalendarEvent.
        pageFactory.storeSelectedEvent(day, (CalendarEvent) event.source);
    }
}
