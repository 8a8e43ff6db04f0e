package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Calendar;

public class WidgetsListTest extends WidgetsTestBase {

    private RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> service, int widgetId) {
        // The widget id extra selects whose data the service serves; the day widget test passes 0,
        // and the point tests pass the id the launcher returned.
        Intent intent = new Intent(context, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory f = Robolectric.setupService(service).onGetViewFactory(intent);
        // onCreate and then onDataSetChanged run before getCount or getViewAt, the order a host
        // follows, so the rows are loaded when read.
        f.onCreate();
        f.onDataSetChanged();
        return f;
    }

    private View row(RemoteViewsService.RemoteViewsFactory f, int position) {
        // Inflates the row's RemoteViews into a throwaway parent, so its text and visibility can
        // be read like any view.
        return f.getViewAt(position).apply(context, new FrameLayout(context));
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks from the object's own class up through its superclasses, because getDeclaredField
        // finds a private field only on the class that declares it. NoSuchFieldException is thrown
        // once the walk passes the top of the hierarchy.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The fill-in intent a row sets on a view, which the launcher merges into the list's template. */
    private static Intent fillIn(RemoteViews row, int viewId) throws Exception {
        // Reads framework-private fields of RemoteViews. mActions holds the recorded actions, and
        // the SetOnClickResponse action for the given view carries the fill-in intent inside
        // mResponse. An AssertionError is thrown if the view has no such action.
        for (Object action : (List<?>) field(row, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse") && (int) field(action, "mViewId") == viewId) {
                return (Intent) field(field(action, "mResponse"), "mFillIntent");
            }
        }
        throw new AssertionError("no fill-in intent on view " + viewId);
    }

    private Intent nextService(Class<?> service) {
        // Takes started-service intents off the queue until one targets the given class; intents
        // for other services are consumed along the way.
        for (Intent i = shadowOf(context).getNextStartedService(); i != null; i = shadowOf(context).getNextStartedService()) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /** The launcher's part of a list tap: the widget's template sent with the row's fill-in. */
    private void sendTemplate(PendingIntent template, Intent fillIn) throws Exception {
        // FLAG_NO_CREATE makes the lookup return null when the widget never registered that
        // template, and the test fails here with a message.
        assertNotNull("the widget registered no list template", template);
        template.send(context, 0, fillIn);
        // Sending only queues the delivery; idling the main looper runs the started activity or
        // receiver before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void daytimeWidgetListsComingEventsByDayAndOpensOne() throws Exception {
        long dentist = addEvent("Dentist", today(10), 1);
        // Tomorrow at 18:00: the hour is set on today, then the date moves one day.
        Calendar tomorrow = today(18);
        tomorrow.add(Calendar.DATE, 1);
        addEvent("Gym", tomorrow, 1);

        View widget = place(DaytimeWidget.class, R.layout.daytime_widget);
        assertEquals(CalendarService.dateFormat.format(Calendar.getInstance().getTime()), text(widget, R.id.tvDate));
        assertOpens(AgeActivity.class, tapForActivity(widget, R.id.daytimeHolderLayout));

        RemoteViewsService.RemoteViewsFactory f = factory(DaytimeWidgetRemoteViewsService.class, 0);
        // Two events on two different days give two rows. The second row shows a day header
        // because its day differs from the first row's.
        assertEquals(2, f.getCount());
        View first = row(f, 0);
        View second = row(f, 1);
        assertEquals("Dentist", text(first, R.id.txtEventName));
        assertEquals("Gym", text(second, R.id.txtEventName));
        assertEquals(View.VISIBLE, second.findViewById(R.id.headerLayout).getVisibility());

        // Built with the same request code 0 and the same target, this matches the template the
        // widget registered, if there is one.
        PendingIntent template = PendingIntent.getActivity(context, 0, new Intent(context, ViewGCalendarEventActivity.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        sendTemplate(template, fillIn(f.getViewAt(0), R.id.rowHolderLayout));
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertOpens(ViewGCalendarEventActivity.class, opened);
        // The opened activity receives the event id that addEvent returned, and the current month,
        // since the event is today.
        assertEquals(dentist, opened.getLongExtra("eventID", -1));
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), opened.getIntExtra("month", -1));
    }

    /**
     * Stores a point list as a DayInfo row: lunarDate holds the title, solarDate the widget id as
     * text, and weekday the items serialised by pointsToString.
     */
    private void saveList(int widgetId, String title, String... items) {
        ArrayList<ItemState> points = new ArrayList<>();
        for (String item : items) {
            ItemState p = new ItemState();
            p.text = item;
            points.add(p);
        }
        DayInfo todo = new DayInfo();
        todo.lunarDate = title;
        todo.solarDate = String.valueOf(widgetId);
        todo.weekday = CalendarUtils.pointsToString(points);
        new TodoDatabaseHelper(context).insertTodo(todo);
    }

    @Test
    public void eachPointWidgetOpensItsOwnListAndAddsToIt() {
        int first = launcher().createWidget(PointWidget.class, R.layout.point_widget);
        int second = launcher().createWidget(PointWidget.class, R.layout.point_widget);
        saveList(first, "Groceries", "Milk");
        saveList(second, "Work", "Report");
        // The lists are saved after the widgets exist, so the widgets are redrawn explicitly
        // before being read.
        PointWidget.updateWidgets(context, true);

        View widget = launcher().getViewFor(first);
        assertEquals("Groceries", text(widget, R.id.tvListTitle));
        Intent open = tapForActivity(widget, R.id.tvListTitle);
        assertOpens(PointActivity.class, open);
        // Both taps carry the first widget's own id, with mode open or add, and the second
        // widget's title carries the second id, so the two lists stay apart.
        assertEquals(first, open.getIntExtra("id", -1));
        assertEquals("open", open.getStringExtra("mode"));
        Intent add = tapForActivity(widget, R.id.ivAddIcon);
        assertEquals(first, add.getIntExtra("id", -1));
        assertEquals("add", add.getStringExtra("mode"));
        assertEquals(second, tapForActivity(launcher().getViewFor(second), R.id.tvListTitle).getIntExtra("id", -1));
    }

    @Test
    public void tappingAPointRowTicksTheItem() throws Exception {
        int id = launcher().createWidget(PointWidget.class, R.layout.point_widget);
        saveList(id, "Groceries", "Milk", "Bread");
        PointWidget.updateWidgets(context, true);

        RemoteViewsService.RemoteViewsFactory f = factory(PointWidgetRemoteViewsService.class, id);
        assertEquals(2, f.getCount());
        View bread = row(f, 1);
        assertEquals("Bread", text(bread, R.id.title));

        // The template is a broadcast to PointWidgetActionReceiver under REQUEST_CODE_TEMPLATE,
        // and the check button's fill-in from row 1 is merged into it.
        PendingIntent template = PendingIntent.getBroadcast(context, PointWidgetUpdater.REQUEST_CODE_TEMPLATE,
                new Intent(context, PointWidgetActionReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        sendTemplate(template, fillIn(f.getViewAt(1), R.id.btnCheck));
        // The receiver passes the work to PointCheckIntentService, whose intent is run here by
        // hand so the tick is saved before the list is read.
        Intent service = nextService(PointCheckIntentService.class);
        Robolectric.buildIntentService(PointCheckIntentService.class, service).handleIntent();

        ArrayList<ItemState> saved = CalendarUtils.stringToPoints(CalendarUtils.loadWidgetData(context, id));
        // The tick is read back as hasAlarm, set on the second item only; the first item stays
        // unset.
        assertTrue(saved.get(1).hasAlarm);
        assertTrue(!saved.get(0).hasAlarm);
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void chineseUsersSeeTheAlmanacOnTheDayAndEventsWidget() {
        View widget = place(DaytimeWidget.class, R.layout.daytime_widget);
        // Under zh-rTW the almanac block is shown and the sun block is hidden.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.candoLayout).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.sunLayout).getVisibility());
        assertTrue(text(widget, R.id.tvGoodHour).startsWith(context.getString(R.string.good_hour)));

        // The fortune rows of a fixed ordinary day list what to do; a year-breaking day (12-16) shows the warning.
        View ordinary = fortuneOf(CalendarUtils.createCalendar(10, Calendar.MARCH, 2026));
        assertTrue(text(ordinary, R.id.tvCando), text(ordinary, R.id.tvCando).startsWith(context.getString(R.string.cando) + ": "));
        View yearBreak = fortuneOf(CalendarUtils.createCalendar(16, Calendar.DECEMBER, 2026));
        assertEquals(View.GONE, yearBreak.findViewById(R.id.tvCando).getVisibility());
        assertEquals(context.getString(R.string.not_do_big_thing_year_break), text(yearBreak, R.id.tvCannotDo));
    }

    /**
     * Builds fresh RemoteViews and binds the fortune for a given day, so fixed dates can be
     * checked whatever today's date is.
     */
    private View fortuneOf(Calendar day) {
        DaytimeWidgetUpdater updater = new DaytimeWidgetUpdater();
        RemoteViews rv = updater.buildRemoteViews(context);
        updater.bindDayFortune(rv, day, new LunarDate(day), context);
        return rv.apply(context, new FrameLayout(context));
    }

    @Test
    public void pointConfigureStepKeepsTheNewWidget() {
        Intent start = new Intent(context, PointWidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 12);
        android.app.Activity config = Robolectric.buildActivity(PointWidgetConfigActivity.class, start).setup().get();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The confirmation may be a framework or an androidx AlertDialog. It is pressed only if
        // the activity has not already finished on its own.
        if (!config.isFinishing() && dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (!config.isFinishing() && dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Queued work runs before the result is read, so a result set after the click is seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(12, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }
}
