/*
 * Turns AppBarLayout offset callbacks into three scroll states. It calls onStateChanged only when
 * the state changes, so subclasses get one call per transition rather than one per scroll step.
 */
package info.selmevia.calendar;

import com.google.android.material.appbar.AppBarLayout;

public abstract class AppBarStateListener implements AppBarLayout.OnOffsetChangedListener
{

    /**
     * Starts at IDLE, so a first offset strictly between the two ends reports nothing.
     */
    public ScrollState state = ScrollState.IDLE;

    @Override
    public final void onOffsetChanged( AppBarLayout appBarLayout, int offset)
    {
        if ( offset == 0 )
        {
            if ( state != ScrollState.EXPANDED )
            {
                // The callback runs before the field is assigned, so inside onStateChanged the
                // field still holds the previous state.
                onStateChanged( appBarLayout, ScrollState.EXPANDED );
            }
            state = ScrollState.EXPANDED;
        }
        else if ( Math.abs( offset ) >= appBarLayout.getTotalScrollRange() )
        {
            if ( state != ScrollState.COLLAPSED )
            {
                onStateChanged( appBarLayout, ScrollState.COLLAPSED );
            }
            state = ScrollState.COLLAPSED;
        }
        else
        {
            if ( state != ScrollState.IDLE )
            {
                onStateChanged( appBarLayout, ScrollState.IDLE );
            }
            state = ScrollState.IDLE;
        }
    }

    public abstract void onStateChanged( AppBarLayout appBarLayout, ScrollState state );

    public enum ScrollState {
        EXPANDED,
        COLLAPSED,
        IDLE
    }
}
