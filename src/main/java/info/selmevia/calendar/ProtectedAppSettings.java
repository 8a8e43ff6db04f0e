package info.selmevia.calendar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

/**
 * Opens MIUI's battery saver page for this app, where the user exempts it from background limits
 * ("protected app"). Elsewhere, or when the screen is missing, the app's system details page opens
 * instead.
 */
public final class ProtectedAppSettings
{
    public static void open(Activity activity)
    {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
        intent.putExtra("package_name", activity.getPackageName());
        intent.putExtra("package_label", activity.getString(R.string.app_name));
        CalendarUtils.startOrAppDetails(activity, intent);
    }
}
