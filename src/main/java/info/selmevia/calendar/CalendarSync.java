package info.selmevia.calendar;

import android.content.Context;

public final class CalendarSync {
    private CalendarSync() {}

    /** When the screen comes on, the synced accounts are asked for their latest events. */
    public static final class CalendarRefresher {
        private CalendarRefresher() {}

        public static void refresh(Context context) {
            EventLoader.requestCalendarSync(context);
        }
    }
}
