package info.selmevia.calendar;

import com.google.code.yadview.DayViewEvent;

import java.util.Calendar;

/** What the day view posts on its event bus. */
public final class DayViewEvents {
    private DayViewEvents() {}

    /** A tap on an empty slot: a new event starting there, all day when tapped in the all-day strip. */
    public static class AddEventRequest {
        private final long startMillis;
        private final boolean allDay;

        public AddEventRequest(long startMillis, boolean allDay) {
            this.startMillis = startMillis;
            this.allDay = allDay;
        }

        public long getStartMillis() {
            return startMillis;
        }

        public boolean isAllDay() {
            return allDay;
        }
    }

    /** A swipe or key: show the days from this date on. */
    public static class ShowDateEvent {
        private final Calendar date;

        public ShowDateEvent(Calendar date) {
            this.date = date;
        }

        public Calendar getDate() {
            return date;
        }
    }

    /** A tap on an event instance starting at timeInMillis. */
    public static class ViewEventRequest {
        private final DayViewEvent event;
        private final long timeInMillis;

        public ViewEventRequest(DayViewEvent event, long timeInMillis) {
            this.event = event;
            this.timeInMillis = timeInMillis;
        }

        public DayViewEvent getEvent() {
            return event;
        }

        public long getTimeInMillis() {
            return timeInMillis;
        }
    }

    /** The shown days changed: the title follows (a full date for one day, the month for more). */
    public static class DateChangeEvent extends info.selmevia.calendar.DateChangeEvent {
        private final int viewMode;

        public DateChangeEvent(int viewMode, Calendar calendar) {
            this.viewMode = viewMode;
            this.calendar = calendar;
        }

        public int getViewMode() {
            return viewMode;
        }

        public Calendar getCalendar() {
            return calendar;
        }
    }
}
