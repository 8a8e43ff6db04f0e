/*
 * Provides the abstract base for the day view's page factory. A subclass supplies the two
 * renderers, and the base keeps the activity, the ViewSwitcher, the event source and the activity
 * holder so the subclass and its pages can read them back through getters. The activity also
 * serves as the Context for building views.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.widget.ViewSwitcher;

import com.google.code.yadview.ChineseTranslator;
import com.google.code.yadview.DayViewRenderer;
import com.google.code.yadview.EventRenderer;
import com.google.code.yadview.EventResource;
import com.google.code.yadview.PublicHolidayHelper;

/** The base of the day view's page factory. */
public final class DayViewSupport {
    /**
     * Never instantiated; it only holds CalendarViewBase.
     */
    private DayViewSupport() {}

    /** Makes the day views of a ViewSwitcher and hands them their renderers and event source. */
    public abstract static class CalendarViewBase implements ViewSwitcher.ViewFactory {
        private final Activity activity;
        private final ViewSwitcher viewSwitcher;
        private final EventResource eventResource;
        private final CalendarEventRenderer.ActivityHolder activityHolder;

        public CalendarViewBase(Activity activity, ViewSwitcher viewSwitcher, EventResource eventResource, String prefsName,
                                CalendarEventRenderer.ActivityHolder activityHolder, boolean showWeekends, boolean showLunar,
                                int firstDayOfWeek, ChineseTranslator chineseTranslator, PublicHolidayHelper publicHolidayHelper,
                                int daysShown, int numberOfDays) {
            this.activity = activity;
            this.viewSwitcher = viewSwitcher;
            this.eventResource = eventResource;
            this.activityHolder = activityHolder;
        }

        /**
         * Each subclass supplies the grid renderer, for example a DayRenderer.
         */
        public abstract DayViewRenderer buildDayViewRenderer();

        /**
         * Each subclass supplies the renderer that draws the event blocks themselves.
         */
        public abstract EventRenderer buildEventRenderer();

        public ViewSwitcher getViewSwitcher() {
            return viewSwitcher;
        }

        /**
         * The activity given to the constructor doubles as the Context.
         */
        public Context getContext() {
            return activity;
        }

        public CalendarEventRenderer.ActivityHolder getActivityHolder() {
            return activityHolder;
        }

        public EventResource getEventResource() {
            return eventResource;
        }

        /** The event source, paused and resumed with the screen. */
        public EventResource getLifecycle() {
            // Returns the same object as getEventResource under a second name.
            return eventResource;
        }
    }
}
