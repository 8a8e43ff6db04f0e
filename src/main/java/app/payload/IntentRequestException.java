package app.payload;

import android.content.Intent;

import androidx.annotation.NonNull;

public class IntentRequestException extends IntentException {

    public final int requestCode;

    public IntentRequestException(int requestCode, @NonNull String cause, @NonNull Intent intent) {
        super(cause, intent);
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
