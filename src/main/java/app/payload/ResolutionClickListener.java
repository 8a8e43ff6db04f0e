/*
 * Click handler that closes the dialog and asks GoogleApiAvailability for an error-resolution
 * PendingIntent for the held Activity. When one exists, it sends that intent through the launcher
 * as an IntentSenderRequest.
 */
package app.payload;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Dialog button handler that starts a resolution flow for the given request code through the
 * launcher it holds.
 */
public final class ResolutionClickListener implements DialogInterface.OnClickListener {
  public final GoogleApiAvailability resolver;
  public final Activity activity;
  public final int requestCode;
  public final ActivityResultLauncher launcher;

  public ResolutionClickListener(GoogleApiAvailability resolver,
                          Activity activity,
                          int requestCode,
                          ActivityResultLauncher launcher) {
    this.resolver = resolver;
    this.activity = activity;
    this.requestCode = requestCode;
    this.launcher = launcher;
  }
  @Override
  public final void onClick(DialogInterface dialog, int id) {
    // The dialog is dismissed first, so it closes even when nothing is launched; the clicked
    // button id is not consulted.
    dialog.dismiss();
    // The int held in requestCode is passed as the error code argument, and 0 as the request code.
    final PendingIntent pendingIntent = resolver.getErrorResolutionPendingIntent(activity, requestCode, 0);
    if (pendingIntent == null) {
      // No resolution available; nothing to launch.
      return;
    }

    IntentSenderRequest senderRequest = new IntentSenderRequest.Builder(
        pendingIntent.getIntentSender()).build();

    // The raw launcher receives an IntentSenderRequest, so it must be registered with a contract
    // that accepts one.
    launcher.launch(senderRequest);
  }
}
