package info.selmevia.calendar;

/**
 * Posted by CalendarService.onCreate with a 30 second delay: redraws every widget once the
 * service has settled.
 */
public class DelayedWidgetUpdate implements Runnable {
    public final CalendarService outer;
    public final CalendarService service;

    public DelayedWidgetUpdate(CalendarService outer, CalendarService service) {
        this.outer = outer;
        this.service = service;
    }

    @Override
    public void run() {
        CalendarService.refreshWidgets(service);
    }
}
