/*
 * Draws the grid of the yadview day view: a horizontal line at each hour-row boundary across all
 * day columns, and a vertical line at the left edge of each column whose drawFully flag is set.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.code.yadview.DayViewRenderer;

/** The day view's grid: a line under each hour row and left of each day column. */
public class DayRenderer implements DayViewRenderer {
    public final CalendarEventRenderer.ActivityHolder activityHolder;
    public final Context context;

    public DayRenderer(CalendarEventRenderer.ActivityHolder activityHolder, Context context) {
        this.activityHolder = activityHolder;
        this.context = context;
    }

    @Override
    public void drawGridLines(Canvas canvas, Paint paint, int[] cellLefts, float colWidth, float rowHeight, int top, int rowCount,
                              int timeGridRow, boolean drawEveryTime, boolean hasAllDay, boolean[] drawFully) {
        // Horizontal lines stop at the right edge of the last column. With no columns they run
        // from x 0 to the canvas width.
        float right = cellLefts.length == 0 ? canvas.getWidth() : cellLefts[cellLefts.length - 1] + colWidth;
        // rowCount rows have rowCount + 1 borders, so top 10, rowHeight 50 and rowCount 2 draw
        // lines at y 10, 60 and 110.
        for (int row = 0; row <= rowCount; row++) {
            float y = top + row * rowHeight;
            canvas.drawLine(cellLefts.length == 0 ? 0 : cellLefts[0], y, right, y, paint);
        }
        for (int i = 0; i < cellLefts.length; i++) {
            if (drawFully[i]) {
                // With an all-day strip, the column line starts at y 0 so it also crosses the
                // strip above top.
                canvas.drawLine(cellLefts[i], hasAllDay ? 0 : top, cellLefts[i], top + rowCount * rowHeight, paint);
            }
        }
    }
}
