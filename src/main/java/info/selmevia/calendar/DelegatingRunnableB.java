/*
 * Runnable whose run forwards to CalendarUtils.runQueuedTask; both constructors do nothing and the
 * int argument is ignored.
 */
package info.selmevia.calendar;

public final class DelegatingRunnableB implements Runnable {
    public DelegatingRunnableB() {}

    @Override
    public final void run() {
        CalendarUtils.runQueuedTask();
    }

    public DelegatingRunnableB(int i) {}
}
