package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks and the common handling of a permission request's result.
 */
public class PermissionHelper {

    /**
     * True when every listed permission is granted; an empty or null list needs nothing.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * After a request: runs onGranted when all permissions are now held. Otherwise, while the
     * system still lets the app ask, a dialog shows the rationale and asks again with the same
     * request code; once the user has refused for good, the rationale is shown as a toast.
     */
    public static void handlePermissionResult(final Activity activity, Runnable onGranted, String rationale,
                                              final int requestCode, final String[] permissions) {
        if (hasPermissions(activity, permissions)) {
            if (onGranted != null) {
                onGranted.run();
            }
            return;
        }

        boolean canAskAgain = false;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                canAskAgain = true;
            }
        }

        if (canAskAgain && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
    }
}
