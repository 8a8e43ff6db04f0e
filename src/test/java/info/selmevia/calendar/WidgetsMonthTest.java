package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;

public class WidgetsMonthTest extends WidgetsTestBase {

    @Before
    public void resetPage() {
        MonthWidgetUpdater.monthOffset = 0;
    }

    @Test
    public void showsTodaysEventAndPagesByMonth() {
        addEvent("Dentist", today(10), 1);
        View widget = place(MonthWidget.class, R.layout.month_widget);
        assertTrue(texts(widget).toString(), texts(widget).contains("Dentist"));
        String thisMonth = text(widget, R.id.tvMonth);

        tap(widget, R.id.btnNext);
        assertEquals(1, MonthWidgetUpdater.monthOffset);
        widget = current(MonthWidget.class);
        assertTrue(text(widget, R.id.tvMonth), !text(widget, R.id.tvMonth).equals(thisMonth));

        tap(widget, R.id.btnRefresh);
        assertEquals(0, MonthWidgetUpdater.monthOffset);
        assertEquals(thisMonth, text(current(MonthWidget.class), R.id.tvMonth));
    }

    @Test
    public void addButtonOpensTheEventEditor() {
        View widget = place(MonthWidget.class, R.layout.month_widget);
        Intent started = tapForActivity(widget, R.id.btnAdd);
        assertOpens(ShortcutAddEventActivity.class, started);
        assertEquals("add_dayview", started.getStringExtra("mode"));
    }
}
