package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The invisible screen that the doze wake-up opens: it starts the calendar service and closes. */
public class ServicesWakeTest extends ServicesTestBase {

    @Test
    public void emptyActivityStartsTheServiceAndCloses() {
        EmptyActivity empty = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        assertEquals(CalendarService.class.getName(),
                shadowOf(empty).getNextStartedService().getComponent().getClassName());
        assertTrue(empty.isFinishing());
    }
}
