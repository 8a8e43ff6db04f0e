package info.selmevia.calendar;

import android.content.Context;
import android.provider.CalendarContract;
import android.widget.TextView;

/** The two labels of a calendar row: its display name, and its owner (or "Local calendar"). */
public final class CalendarItemBinder {
    private CalendarItemBinder() {}

    public static void bindAccountLabels(Context context, TextView ownerView, TextView displayNameView, CalendarAccount account) {
        if (account == null) {
            return;
        }
        displayNameView.setText(account.displayName);
        if (CalendarContract.ACCOUNT_TYPE_LOCAL.equals(account.accountType)) {
            ownerView.setText(context.getString(R.string.local_calendar));
        } else {
            ownerView.setText(account.ownerAccount);
        }
    }
}
