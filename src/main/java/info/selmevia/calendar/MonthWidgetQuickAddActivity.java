/*
 * On creation, opens a quick-add event dialog set to the current moment, but only after checking
 * that EventLoader has calendars loaded. The check goes through hasAnyCalendars, which combines
 * two tests. hasSyncableCalendars tests allCalendars and shows a "no calendars" confirmation
 * dialog when that table is null or empty. hasLocalCalendars tests visibleCalendars and shows
 * nothing. The dialog reads the context field, which is assigned in onCreate before the check
 * runs.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class MonthWidgetQuickAddActivity extends AppCompatActivity {
    public Context context;
    public boolean hasAnyCalendars() {
        // The && short-circuits, so hasLocalCalendars runs only when allCalendars is non-empty. An
        // empty or null visibleCalendars yields false silently, with no dialog shown.
        return hasSyncableCalendars() && hasLocalCalendars();
    }

    public boolean hasSyncableCalendars() {

        boolean canContinue = false;
        if(EventLoader.allCalendars != null && EventLoader.allCalendars.size() > 0)
        {
            canContinue = true;
        }
        else
        {
            showNoCalendarsDialog();
            canContinue = false;
        }
        return canContinue;
    }

    public boolean hasLocalCalendars() {

        boolean canContinue = false;
        if(EventLoader.visibleCalendars != null) {
            if(EventLoader.visibleCalendars.size() > 0) {
                canContinue = true;
            }
        }
        return canContinue;
    }

    public final void showQuickAddDialog()
    {
        // The dialog opens at the device's current time in epoch milliseconds, not at any
        // particular day chosen by the user.
        long mOnDay = Calendar.getInstance().getTimeInMillis();

        QuickAddEventDialog mQuickAddEventDialog = QuickAddEventDialog.newInstance(true, false, mOnDay);
        mQuickAddEventDialog.show(getSupportFragmentManager(), "addquick_dialog");
    }

    public void tryShowQuickAdd()
    {
        if (hasAnyCalendars()) {
            showQuickAddDialog();
        }
    }

    /**
     * Show a dialog asking if new account should be created.
     */
    public final void showNoCalendarsDialog() {

        String squeezeInfo = context.getString(R.string.no_syncable_calendars);
        String title = context.getString(R.string.no_calendars_found);
        String ok = context.getString(R.string.add_account);
        String cancel = context.getString(R.string.cancel);


        DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        DialogInterface.OnClickListener neg = new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        // Both listeners have empty bodies, so neither button runs any code of its own here.
        CalendarUtils.showConfirmDialog(context, squeezeInfo, title, ok, cancel, pos, neg);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This must precede tryShowQuickAdd, because the no-calendars path reads context and would
        // throw on null otherwise.
        context = this;
        tryShowQuickAdd();
    }
}
