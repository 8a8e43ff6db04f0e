/*
 * Lays an activity out edge to edge on API 35 and later. enableEdgeToEdge turns off system-window
 * fitting and installs a listener on the decor view. On each insets pass, that listener shows or
 * hides the status bar and pads android.R.id.content by the system-bar and cutout insets not
 * already covered by the decor content parent's offset. It also draws black scrims over the side
 * insets and a colored scrim over the top inset. State is kept in view tags: the content's
 * original padding, the saved light navigation preference and an optional status bar color, so
 * repeated passes start from the same base. requestInsetsReapply triggers another pass later.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Edge-to-edge insets handling for API 35 and above.
 */
public final class WindowInsetsHelper {

    /**
     * Returns early for a null activity, below API 35, when there is no window, or when the decor
     * view is not a ViewGroup. That last check is needed because the scrims are added to it as
     * children.
     */
    public static void enableEdgeToEdge(Activity activity) {
        if (activity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < 35) {
            // Only applied from API 35.
            return;
        }
        if (activity.getWindow() == null) {
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        if (!(decorView instanceof ViewGroup)) {
            return;
        }

        // Stores the light navigation preference as a decor tag before any pass runs, so
        // updateNavBarScrims always has a saved Boolean to restore.
        setNavBarLightAppearance(activity, true);

        // With fitting disabled, the framework no longer pads the content itself, so this listener
        // receives the raw insets and applies them.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        updateSystemBarsVisibility(activity, decorView);

        ViewCompat.setOnApplyWindowInsetsListener(decorView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                try {
                    // Re-run on every pass, so a rotation or a change in multi-window mode updates
                    // status bar visibility.
                    updateSystemBarsVisibility(activity, decorView);

                    View content = activity.findViewById(android.R.id.content);
                    // One Insets value covering both system bars and display cutouts for each
                    // edge.
                    Insets bars = insets.getInsets(
                            WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());

                    if (content != null) {
                        // After the first pass, the padding comes back from the view tag, so the
                        // extra padding computed below is never added twice.
                        int[] orig = captureOriginalPadding(content);
                        int[] consumed = computeConsumedInsets(activity, decorView);

                        if (consumed[0] > 0 || consumed[1] > 0 || consumed[2] > 0 || consumed[3] > 0) {
                            Log.d("calendar", "### Insets consumed, bars: " + bars + ", consumed: " + consumed[0] + ", " + consumed[1] + ", " + consumed[2] + ", " + consumed[3]);
                        }

                        // Calculate how much we still need to push content past.
                        // If consumed is less than bars, push by the difference.
                        // If consumed >= bars, do not add any extra padding.
                        int extraLeft = Math.max(0, bars.left - consumed[0]);
                        // Example: a 63 px top bar with the content parent already 63 px below the
                        // decor top gives extraTop 0. If the parent sits at 0, the full 63 px is
                        // added to the original top padding.
                        int extraTop = Math.max(0, bars.top - consumed[1]);
                        int extraRight = Math.max(0, bars.right - consumed[2]);
                        int extraBottom = Math.max(0, bars.bottom - consumed[3]);

                        // Apply on top of the original padding.
                        content.setPadding(
                                orig[0] + extraLeft,
                                orig[1] + extraTop,
                                orig[2] + extraRight,
                                orig[3] + extraBottom);
                    }

                    // Draw scrims behind the status bar and the side navigation bars.
                    updateStatusBarScrim(activity, decorView, bars.top);
                    // A zero side inset hides the matching scrim instead of sizing it.
                    updateNavBarScrims(activity, decorView, bars.left, bars.right);
                } catch (Exception e) {
                    // Exceptions are logged and swallowed, so a failed pass leaves the previous
                    // layout in place instead of crashing.
                    Log.e("calendar", "Insets pass failed: " + String.valueOf(activity), e);
                }
                // Return the insets unchanged so descendants still receive them.
                return insets;
            }
        });
        // Requests a pass straight away so the padding and scrims apply without waiting for the
        // next system dispatch.
        ViewCompat.requestApplyInsets(decorView);
    }

    /**
     * Request a full re-evaluation of insets for the activity.
     */
    public static void requestInsetsReapply(Activity activity) {
        // Uses the same API-level and window guards as enableEdgeToEdge. It only requests a
        // dispatch, so padding and scrims change only if that listener is installed.
        if (activity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < 35) {
            return;
        }
        if (activity.getWindow() == null) {
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
            ViewCompat.requestApplyInsets(decorView);
        }
    }

    /**
     * Compute the offsets of the decor content parent from each edge of the decor view.
     */
    public static int[] computeConsumedInsets(Activity activity, View decorView) {
        // Returns the gaps as {left, top, right, bottom}. All four are zero when an argument is
        // null, the content parent is missing, either view has not been laid out yet, or an
        // exception occurs.
        try {
            int[] consumed = new int[4];
            if (activity == null || decorView == null) {
                return consumed;
            }

            View target = activity.findViewById(R.id.decor_content_parent);
            if (target == null) {
                return consumed;
            }

            if (decorView.getWidth() <= 0 || decorView.getHeight() <= 0
                    || target.getWidth() <= 0 || target.getHeight() <= 0) {
                return consumed;
            }

            int[] rootLoc = new int[2];
            int[] targetLoc = new int[2];
            decorView.getLocationInWindow(rootLoc);
            target.getLocationInWindow(targetLoc);

            // Example: a decor at x 0 with width 1080 and a parent at x 126 with width 954 gives
            // left 126 and right 0. Negative gaps are clamped to 0.
            consumed[0] = Math.max(0, targetLoc[0] - rootLoc[0]);
            consumed[1] = Math.max(0, targetLoc[1] - rootLoc[1]);
            consumed[2] = Math.max(0, (rootLoc[0] + decorView.getWidth())
                    - (targetLoc[0] + target.getWidth()));
            consumed[3] = Math.max(0, (rootLoc[1] + decorView.getHeight())
                    - (targetLoc[1] + target.getHeight()));

            return consumed;
        } catch (Exception e) {
            Log.e("calendar", "Consumed inset pass failed", e);
            return new int[4];
        }
    }

    public static int[] captureOriginalPadding(View content) {
        // The first padding seen is cached in a tag on the view. Later calls return that same
        // array, so padding applied by the listener is never mistaken for the original; callers
        // must not modify the returned array.
        Object cached = content.getTag(R.id.insets_original_padding);
        if (cached instanceof int[]) {
            return (int[]) cached;
        }
        int[] orig = new int[]{
            content.getPaddingLeft(),
            content.getPaddingTop(),
            content.getPaddingRight(),
            content.getPaddingBottom()
        };
        content.setTag(R.id.insets_original_padding, orig);
        return orig;
    }

    /**
     * Show, size or hide a full-height black scrim view of the given width.
     */
    public static void updateScrim(Activity activity, View decorView, int scrimId, int width, int gravity) {
        // The scrim is found by id. On the first positive width it is created and added to the
        // decor view. A width of zero or less only hides an existing scrim and keeps it for reuse.
        View scrim = activity.findViewById(scrimId);
        if (width <= 0) {
            if (scrim != null) {
                scrim.setVisibility(View.GONE);
            }
            return;
        }
        if (scrim == null) {
            scrim = new View(activity);
            scrim.setId(scrimId);
            scrim.setClickable(false);
            scrim.setFocusable(false);
            scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            scrim.setBackgroundColor(Color.BLACK);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            // TOP is combined with the side gravity so the full-height strip is anchored at the
            // top edge.
            lp.gravity = gravity | Gravity.TOP;
            ((ViewGroup) decorView).addView(scrim, lp);
        } else {
            // An existing scrim only gets new width and height; its gravity and color stay as they
            // were set at creation.
            ViewGroup.LayoutParams lp = scrim.getLayoutParams();
            lp.width = width;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            scrim.setLayoutParams(lp);
        }
        scrim.setVisibility(View.VISIBLE);
    }

    public static void updateNavBarScrims(Activity activity, View decorView, int leftInset, int rightInset) {
        // Cover the side inset widths with black scrims.
        updateScrim(activity, decorView, R.id.insets_nav_bar_left_scrim, leftInset, Gravity.LEFT);
        updateScrim(activity, decorView, R.id.insets_nav_bar_right_scrim, rightInset, Gravity.RIGHT);

        // While side insets are present, use light navigation icons and restore the saved
        // appearance once they are gone.
        WindowInsetsControllerCompat ctrl = WindowCompat.getInsetsController(activity.getWindow(), decorView);
        if (ctrl != null) {
            // The tag normally holds the value stored by setNavBarLightAppearance. If no Boolean
            // is there when side insets appear, the controller's current value is saved first.
            // When restoring, dark icons are still forced in full-screen landscape.
            Object saved = decorView.getTag(R.id.insets_nav_bar_light_appearance);
            if (leftInset > 0 || rightInset > 0) {
                if (!(saved instanceof Boolean)) {
                    decorView.setTag(R.id.insets_nav_bar_light_appearance, ctrl.isAppearanceLightNavigationBars());
                }
                ctrl.setAppearanceLightNavigationBars(false);
            } else if (saved instanceof Boolean) {
                boolean isFullscreenLandscape = activity.getResources().getConfiguration().orientation
                        == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                        && !activity.isInMultiWindowMode();
                ctrl.setAppearanceLightNavigationBars((Boolean) saved && !isFullscreenLandscape);
            }
        }
    }

    public static void updateStatusBarScrim(Activity activity, View decorView, int topInset) {
        // Follows the same pattern as updateScrim, but the scrim spans the full width with a
        // height of topInset. Its color is resolved again on every pass instead of being fixed at
        // creation.
        View scrim = activity.findViewById(R.id.insets_status_bar_scrim);
        if (topInset <= 0) {
            if (scrim != null) {
                scrim.setVisibility(View.GONE);
            }
            return;
        }
        if (scrim == null) {
            scrim = new View(activity);
            scrim.setId(R.id.insets_status_bar_scrim);
            scrim.setClickable(false);
            scrim.setFocusable(false);
            scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    topInset);
            lp.gravity = Gravity.TOP;
            ((ViewGroup) decorView).addView(scrim, lp);
        } else {
            ViewGroup.LayoutParams lp = scrim.getLayoutParams();
            lp.height = topInset;
            scrim.setLayoutParams(lp);
        }

        int barColor = resolveStatusBarColor(activity);
        scrim.setBackgroundColor(barColor);
        scrim.setVisibility(View.VISIBLE);

        WindowInsetsControllerCompat ctrl = WindowCompat.getInsetsController(activity.getWindow(), decorView);
        if (ctrl != null) {
            // A light status bar appearance means dark icons, so it is chosen only when the scrim
            // color is not dark.
            ctrl.setAppearanceLightStatusBars(!ColorUtil.isDarkColor(barColor));
        }
    }

    public static int resolveStatusBarColor(Activity activity) {
        // Prefer a color tagged on the decor view.
        View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
            Object tagged = decorView.getTag(R.id.insets_status_bar_color);
            if (tagged instanceof Integer) {
                return (Integer) tagged;
            }
        }

        View actionBar = activity.findViewById(R.id.action_bar_container);
        if (actionBar != null) {
            Drawable bg = actionBar.getBackground();
            if (bg instanceof ColorDrawable) {
                int color = ((ColorDrawable) bg).getColor();
                // A white or fully transparent action bar background is skipped, so a later source
                // decides the color.
                if (color != Color.WHITE && Color.alpha(color) != 0) {
                    return ColorUtil.getInvertedColor(color);
                }
            }
        }
        int statusBar = activity.getWindow().getStatusBarColor();
        // Transparent, black and white status bar colors fall through to the theme-color fallback.
        if (statusBar != Color.TRANSPARENT
                && statusBar != Color.BLACK
                && statusBar != Color.WHITE) {
            return statusBar;
        }
        return ColorUtil.getInvertedColor(CalendarUtils.getThemeColor());
    }

    public static void setNavBarLightAppearance(Activity activity, boolean requestedLight) {
        if (activity == null || Build.VERSION.SDK_INT < 35 || activity.getWindow() == null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        if (decorView == null) {
            return;
        }
        // The requested value is stored before the controller check, so it is kept for later
        // restoring even when no controller is available.
        decorView.setTag(R.id.insets_nav_bar_light_appearance, requestedLight);

        WindowInsetsControllerCompat ctrl = WindowCompat.getInsetsController(activity.getWindow(), decorView);
        if (ctrl == null) {
            return;
        }

        // Full-screen landscape never uses the light navigation bar appearance.
        boolean isLandscape = activity.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        boolean isFullscreenLandscape = isLandscape && !activity.isInMultiWindowMode();
        // Example: with light requested in landscape and not in multi-window, applyLight is false.
        // In portrait it stays true.
        boolean applyLight = requestedLight && !isFullscreenLandscape;
        ctrl.setAppearanceLightNavigationBars(applyLight);
    }

    /**
     * Hide the status bar in full-screen landscape and show it otherwise.
     */
    public static void updateSystemBarsVisibility(Activity activity, View decorView) {
        // Called on every insets pass as well as at setup. Without a controller, visibility is
        // left unchanged.
        WindowInsetsControllerCompat ctrl = WindowCompat.getInsetsController(activity.getWindow(), decorView);
        if (ctrl == null) {
            return;
        }

        boolean isLandscape = activity.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape && !activity.isInMultiWindowMode()) {
            // Only hide in full-screen landscape, not in multi-window landscape
            ctrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            ctrl.hide(WindowInsetsCompat.Type.statusBars());
        } else {
            // Show in portrait or multi-window mode
            ctrl.show(WindowInsetsCompat.Type.statusBars());
        }
    }
}
