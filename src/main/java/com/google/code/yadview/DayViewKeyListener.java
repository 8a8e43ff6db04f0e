/*
 * Moves the day view a page back or forward on D-pad left or right; move only posts a
 * ShowDateEvent. Other keys return false, which leaves them to other handlers.
 */
package com.google.code.yadview;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

/** Left and right keys move the day view back or forward by its number of days. */
public class DayViewKeyListener implements View.OnKeyListener {
    private final Context context;
    private final DayView view;

    public DayViewKeyListener(Context context, DayView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down acts, so releasing the key does not move the view a second time.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            view.move(-1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            view.move(1);
            return true;
        }
        return false;
    }
}
