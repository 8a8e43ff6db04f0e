/*
 * Gives a bottom-sheet dialog a blurred or dimmed backdrop while it is shown. On Android 12 (API
 * S) and later, show sets a background blur radius of 15 and dismiss resets it to 0 before
 * closing. Older versions get a 0.4 dim instead. All versions get the blur-behind flag and a
 * transparent window background.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BlurBottomSheetDialog extends BottomSheetDialog {

    public BlurBottomSheetDialog(@NonNull Context context, @StyleRes int theme) {
        super(context, theme);
    }

    @Override
    public void dismiss() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Window window = getWindow();

            if (window != null) {
                window.setBackgroundBlurRadius(0);
            }
        }

        super.dismiss();
    }

    @Override
    public void show() {
        // The window is adjusted only after the base class has shown the dialog, and only if the
        // window is not null.
        super.show();

        Window window = this.getWindow();

        if (window != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                window.setBackgroundBlurRadius(15);
            } else {
                window.setDimAmount(0.4f);
            }

            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * The third argument is not used, so this behaves the same as the two-argument constructor.
     */
    public BlurBottomSheetDialog(Context context, int theme, int ignored) {
        super(context, theme);
    }
}
