/*
 * Handles broadcasts that refresh this app's ongoing notifications. Both week-view actions
 * re-render the week notification through CalendarService, and the note-pin action refreshes
 * sticky notes. Nothing happens when CalendarUtils.canUpdateNotification is false or the action is
 * not recognised. Any exception is printed and not rethrown.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnGoingDismissReceiver extends BroadcastReceiver {

    /**
     * Incoming actions are matched against these strings. They are static but not final, so
     * reassigning one changes which broadcasts are matched.
     */
    public static String weekviewAction = "WEEKVIEW_NOTIFY";
    public static String weekviewWorkAction = "WEEKVIEW_WORK_NOTIFY";
    public static String notePinAction = "NOTE_PIN_NOTIFY";

    @Override
    public void onReceive(Context context, Intent intent) {
        try
        {
            if(!CalendarUtils.canUpdateNotification()) return;

            // equals is called on the constant, so a null action matches none of the branches and
            // does not throw.
            if(weekviewAction.equals(intent.getAction())) {
                CalendarService.refreshNotification(context);
            }
            else if(weekviewWorkAction.equals(intent.getAction()))
            {
                CalendarService.refreshNotification(context);
            }
            else if(notePinAction.equals(intent.getAction())) {
                CalendarService.refreshStickyNotes(context);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
}
