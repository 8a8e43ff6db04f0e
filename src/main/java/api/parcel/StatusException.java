/*
 * Checked exception that carries a Status; its message combines the status code and message, and
 * the getters read back the Status and its parts.
 */
package api.parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.Status;

public class StatusException extends Exception {
  @NonNull
  @Deprecated public final Status status;

  public StatusException(@NonNull Status status) {
    // messageOf reads the status before the field is assigned, so a null status throws here.
    super(messageOf(status));
    this.status = status;
  }
  // Builds "<code>: <message>", treating a missing message as empty.
  private static String messageOf(Status status) {
    // E.g. code 16 with message "busy" gives "16: busy", and code 7 with a null message gives "7:
    // ".
    int statusCode = status.getStatusCode();
    String statusMessage = status.getStatusMessage();
    String statusString = statusMessage != null ? statusMessage : "";
    // The capacity is the code's digits plus 2 for ": " plus the message length, so the builder
    // never has to grow.
    return new StringBuilder(
            String.valueOf(statusCode).length()
                + 2
                + String.valueOf(statusString).length())
        .append(statusCode)
        .append(": ")
        .append(statusString)
        .toString();
  }
  @NonNull
  public Status getStatus() {
    return status;
  }

  public int getStatusCode() {
    return status.getStatusCode();
  }

  @Nullable
  @Deprecated public String getStatusMessage() {
    return status.getStatusMessage();
  }
}
