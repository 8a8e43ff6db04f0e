/*
 * Routes taps on point widget rows to one of three targets, using the intent extras. Edit-mode
 * taps open the title editor, and only when quick edit is enabled. Percentage-mode taps open the
 * progress editor. Any other tap goes to WidgetClickHandler. The position and appWidgetId are
 * passed on to each target.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.safedk.android.utils.Logger;

public class PointWidgetActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Settings settings = Settings.getInstance(context);
            // Loads preferences first so that the static Settings.quickEdit flag reflects the
            // stored value before it is read below.
            settings.initPreferences();

            boolean percentageMode = intent.getBooleanExtra("percentageMode", false);
            int position = intent.getIntExtra("position", -1);
            // A missing appWidgetId arrives as 0 here, not -1, so the editors receive 0 and look
            // up that id.
            int appWidgetId = intent.getIntExtra("appWidgetId", 0);
            boolean editMode = intent.getBooleanExtra("editMode", false);

            if (position == -1) return;

            // editMode is checked before percentageMode, so a tap carrying both opens the title
            // editor. If quick edit is off, that tap does nothing.
            if (editMode) {
                if (Settings.quickEdit) {
                    Intent i = new Intent();
                    i.setClass(context, PointUpdateTitleActivity.class);
                    i.putExtra("position", position);
                    i.putExtra("appWidgetId", appWidgetId);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Gives each launch intent a distinct action string taken from the current
                    // time.
                    i.setAction(Long.toString(System.currentTimeMillis()));
                    startActivityLogged(context, i);
                }
            } else if (percentageMode) {
                Intent i = new Intent(context, PointUpdateProgressActivity.class);
                i.putExtra("position", position);
                i.putExtra("appWidgetId", appWidgetId);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.setAction(Long.toString(System.currentTimeMillis()));
                startActivityLogged(context, i);
            } else {
                // This bare intent only carries the two extras for WidgetClickHandler and is not
                // used to start anything.
                Intent i = new Intent();
                i.putExtra("position", position);
                i.putExtra("appWidgetId", appWidgetId);
                WidgetClickHandler wch = new WidgetClickHandler();
                wch.handleClick(context, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Logs the call through SafeDK before starting the activity
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // The log line is written even when the intent is null and nothing is started.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
