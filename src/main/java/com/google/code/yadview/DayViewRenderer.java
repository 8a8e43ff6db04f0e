package com.google.code.yadview;

import android.graphics.Canvas;
import android.graphics.Paint;

/** Draws the day view's grid: a line per hour row and per day column. */
public interface DayViewRenderer {
    void drawGridLines(Canvas canvas, Paint paint, int[] cellLefts, float colWidth, float rowHeight, int top, int rowCount,
                       int timeGridRow, boolean drawEveryTime, boolean hasAllDay, boolean[] drawFully);
}
