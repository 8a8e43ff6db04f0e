/*
 * Places the week, two-week, mini-month and month-bar widgets and checks what they show. It checks
 * how the previous and next taps move the static page offsets of the renderers and updaters. It
 * also checks that the month bar marks today and keeps its text readable on its background.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;

public class WidgetsWeekTest extends WidgetsTestBase {

    /**
     * The offsets are static and survive from one test to the next, so each test has to start on
     * the current page.
     */
    @Before
    public void resetPages() {
        WeekWidgetRenderer.weekOffset = 0;
        Week2WidgetRenderer.weekOffset = 0;
        MiniMonthWidgetUpdater.monthOffset = 0;
    }

    @Test
    public void weekWidgetShowsTheWeekAndItsEventsAndPagesBack() {
        addEvent("Team lunch", today(12), 1);
        View widget = place(WeekWidget.class, R.layout.week_widget);
        // The list of texts is the failure message, so a failure shows what the widget did
        // display.
        assertTrue(texts(widget).toString(), texts(widget).contains("Team lunch"));
        int week = CalendarUtils.getWeekOfYear(Calendar.getInstance());
        // The header ends with the week number CalendarUtils gives for today under the current
        // settings.
        assertTrue(text(widget, R.id.tvMonth), text(widget, R.id.tvMonth).endsWith("Week " + week));

        tap(widget, R.id.btnPrev);
        assertEquals(-1, WeekWidgetRenderer.weekOffset);
        assertTrue(text(current(WeekWidget.class), R.id.tvMonth).endsWith("(-1wk)"));
        // The event is today's, so the previous week has no row for it.
        assertTrue(!texts(current(WeekWidget.class)).contains("Team lunch"));
    }

    @Test
    public void twoWeekWidgetShowsEventsAndPagesForward() {
        addEvent("Review", today(9), 2);
        View widget = place(Week2Widget.class, R.layout.week2_widget);
        assertTrue(texts(widget).toString(), texts(widget).contains("Review"));

        tap(widget, R.id.btnNext);
        assertEquals(1, Week2WidgetRenderer.weekOffset);
        assertTrue(text(current(Week2Widget.class), R.id.tvMonth).contains("(+1wk)"));
    }

    @Test
    public void miniMonthPagesAndReturnsToThisMonth() {
        View widget = place(MinimonthWidget.class, R.layout.minimonth_widget);
        String thisMonth = text(widget, R.id.tvMonth);
        // Today's day number appears among the cells.
        assertTrue(texts(widget).contains(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))));

        tap(widget, R.id.btnPrev);
        // Each tap applies new views, so the second tap must act on current() and not on the view
        // from placement.
        tap(current(MinimonthWidget.class), R.id.btnPrev);
        assertEquals(-2, MiniMonthWidgetUpdater.monthOffset);
        assertTrue(text(current(MinimonthWidget.class), R.id.tvMonth).contains("(-2mo)"));

        // Tapping the month title goes back to offset 0, and the title is the original one again.
        tap(current(MinimonthWidget.class), R.id.tvMonth);
        assertEquals(0, MiniMonthWidgetUpdater.monthOffset);
        assertEquals(thisMonth, text(current(MinimonthWidget.class), R.id.tvMonth));
    }

    @Test
    public void monthBarMarksTodayWithABoldNumberAndADot() {
        View widget = place(MonthbarWidget.class, R.layout.monthbar_widget);
        String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        int todayIndex = -1;
        // Cells tvDay1 to tvDay14 hold two weeks. Today's cell is the one whose text is a Spanned
        // equal to today's day number and whose first StyleSpan is bold.
        for (int i = 1; i <= 14; i++) {
            CharSequence shown = ((android.widget.TextView) widget.findViewById(
                    context.getResources().getIdentifier("tvDay" + i, "id", context.getPackageName()))).getText();
            if (shown instanceof Spanned && shown.toString().equals(day)) {
                StyleSpan[] spans = ((Spanned) shown).getSpans(0, shown.length(), StyleSpan.class);
                if (spans.length > 0 && spans[0].getStyle() == Typeface.BOLD) {
                    todayIndex = i;
                }
            }
        }
        // Today has to fall in the first seven cells, so the strip opens on the current week.
        assertTrue("today is in the first week of the strip", todayIndex >= 1 && todayIndex <= 7);
        // The dot view carries the same number as today's cell.
        ImageView dot = widget.findViewById(context.getResources().getIdentifier("tvTimeDot" + todayIndex, "id", context.getPackageName()));
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertNotNull("the today dot has its image", dot.getDrawable());
    }

    /** The strip's colours are made for a dark background: the month and every day stand out from it. */
    @Test
    public void monthBarTextIsReadableOnItsBackground() {
        View widget = place(MonthbarWidget.class, R.layout.monthbar_widget);
        // Relative luminance of the solid background colour, from 0 for black to 1 for white.
        float background = Color.luminance(((ColorDrawable) widget.findViewById(R.id.holderLayout).getBackground()).getColor());
        for (int i = 0; i <= 14; i++) {
            // Index 0 checks the month label; indexes 1 to 14 check the day cells.
            String name = i == 0 ? "tvMonthBody" : "tvDay" + i;
            TextView view = widget.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
            float text = Color.luminance(view.getCurrentTextColor());
            // WCAG contrast ratio. White on black gives (1 + 0.05) / (0 + 0.05) = 21, and equal
            // colours give 1; the test requires at least 3.
            float contrast = (Math.max(text, background) + 0.05f) / (Math.min(text, background) + 0.05f);
            assertTrue(name + " contrast " + contrast, contrast >= 3f);
        }
    }
}
