/*
 * ViewPager subclass created from XML attributes that keeps the base touch handling.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class TouchInterceptViewPager extends ViewPager {
    public TouchInterceptViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Returns the base decision unchanged, so touch interception matches a plain ViewPager.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }
}
