package info.selmevia.calendar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

/**
 * Opens MIUI's auto-start manager, where the user lets the app start in the background (needed
 * for reminders and widget updates). Elsewhere, or when the screen is missing, the app's system
 * details page opens instead.
 */
public final class AutoStartSettings
{
    public static void open(Activity activity)
    {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        CalendarUtils.startOrAppDetails(activity, intent);
    }
}
