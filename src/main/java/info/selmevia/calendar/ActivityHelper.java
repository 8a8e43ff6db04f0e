/*
 * Colours a screen from the theme setting: getThemeColor turns Settings.themeIndex into an ARGB
 * colour, and apply paints the first action bar it finds with it, then gives the status bar the
 * inverted colour.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Applies the colour theme chosen in the settings (Settings.themeIndex, one of the names in
 * R.array.theme) to a screen: its action bar and its status bar.
 */
public class ActivityHelper {

    /**
     * One colour per entry of R.array.theme.
     */
    public static final int[] THEME_COLORS = {
            0xFF1976D2, 0xFF388E3C, 0xFFD32F2F, 0xFF7B1FA2, 0xFFF57C00, 0xFF0097A7, 0xFF5D4037,
            0xFF455A64, 0xFFC2185B, 0xFF303F9F, 0xFF689F38, 0xFF00796B, 0xFF616161, 0xFF212121
    };

    public static int getThemeColor() {
        int index = Settings.themeIndex;
        // An index outside the 14 entries falls back to the last colour.
        if (index < 0 || index >= THEME_COLORS.length) {
            index = 13;
        }
        return THEME_COLORS[index];
    }

    public static void apply(Activity activity) {
        if (activity == null) {
            return;
        }
        int color = getThemeColor();
        // Only the first match is painted: an AppCompat activity's support bar, then the
        // preference activity's support bar, then the platform bar.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(color));
            }
        } else if (activity instanceof IABAppCompatPreferenceActivity
                && ((IABAppCompatPreferenceActivity) activity).getSupportActionBar() != null) {
            ((IABAppCompatPreferenceActivity) activity).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        } else if (activity.getActionBar() != null) {
            activity.getActionBar().setBackgroundDrawable(new ColorDrawable(color));
        }
        if (activity.getWindow() != null) {
            // ORing with Color.BLACK forces the alpha byte to 0xFF, so the status bar is opaque
            // whatever alpha invertColor leaves.
            activity.getWindow().setStatusBarColor(CalendarUtils.invertColor(color) | Color.BLACK);
        }
    }
}
