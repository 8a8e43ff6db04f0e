/*
 * Runnable whose run forwards to CalendarUtils.runScheduledTask; both constructors do nothing and
 * the int argument is ignored.
 */
package info.selmevia.calendar;

public final class DelegatingRunnableC implements Runnable {
    public DelegatingRunnableC() {}

    @Override
    public final void run() {
        CalendarUtils.runScheduledTask();
    }

    public DelegatingRunnableC(int i) {}
}
