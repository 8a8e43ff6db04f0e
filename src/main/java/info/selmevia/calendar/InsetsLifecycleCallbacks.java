package info.selmevia.calendar;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;

import info.selmevia.calendar.alerts.AlertActivity;
import info.selmevia.calendar.alerts.DismissAlarmsFullscreenLogicActivity;
import info.selmevia.calendar.alerts.DismissAlarmsLogicActivity;
import info.selmevia.calendar.alerts.QuickResponseActivity;

/**
 * Application lifecycle callback that decides, once per Activity at creation, whether to apply
 * edge-to-edge. The other callbacks do nothing.
 */
public class InsetsLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Excluded Activities - activities listed here will NOT get edge-to-edge applied.
     *
     * IMPORTANT: If you add a NEW Activity that should NOT have edge-to-edge,
     * you MUST add it to this list!
     */
    public final boolean isExcludedActivity(Activity activity) {
        // instanceof also matches subclasses, so anything extending a listed Activity is excluded
        // too.
        return  activity instanceof AgeActivity ||
            activity instanceof StartActivity ||
            activity instanceof EmptyActivity ||
            activity instanceof ShortcutAddEventActivity ||
            activity instanceof TransparentVoicePlayer ||
            activity instanceof PointUpdateProgressActivity ||
            activity instanceof PointUpdateTitleActivity ||
            activity instanceof StickynoteFirstTimeConflictResolutionActivity ||
            activity instanceof GoodhourWidgetConfigActivity ||
            activity instanceof LuckyWidgetConfigActivity ||
            activity instanceof PointWidgetConfigActivity ||
            activity instanceof MonthWidgetQuickAddActivity ||
            activity instanceof AlertActivity ||
            activity instanceof QuickResponseActivity ||
            activity instanceof DismissAlarmsLogicActivity ||
            activity instanceof DismissAlarmsFullscreenLogicActivity ||
            activity instanceof LunarCheckActivity ||
            activity instanceof DebugActivity ||
            activity instanceof TestActivity ||
            activity instanceof TestIconActivity;
    }

    /**
     * Detect if an Activity has floating or translucent theme.
     * Such activities are dialog-like and should NOT be edge-to-edge.
     */
    public final boolean isFloatingOrTranslucent(Activity activity) {
        try {
            // Either attribute resolving to true is enough to skip the Activity.
            return hasThemeFlag(activity, android.R.attr.windowIsFloating)
                    || hasThemeFlag(activity, android.R.attr.windowIsTranslucent);
        } catch (Exception e) {
            // If theme attribute check fails for any reason, be safe and exclude
            Log.e("calendar", "Theme attribute check failed: " + activity, e);
            return true;
        }
    }

    public final boolean hasThemeFlag(Activity activity, int themeAttr) {
        // true only when the theme resolves the attribute to a boolean true
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another boolean resource
        // is read through to its value.
        if (!activity.getTheme().resolveAttribute(themeAttr, value, true)) return false;
        // Any non-zero data counts as true. An attribute of any other type counts as false.
        return value.type == TypedValue.TYPE_INT_BOOLEAN && value.data != 0;
    }

    /**
     * Centralized decision logic for applying edge-to-edge.
     * Rules:
     * - API >= 35 only
     * - Skip AdActivity, BaseBillingActivity and ThemedActivity subclasses
     * - Skip IAB and basic preference activities and the weather management activities
     * - Skip floating/translucent activities (dialogs)
     * - Skip explicitly excluded activities
     */
    public final boolean shouldApplyInsets(Activity activity) {
        // A null Activity and any API below 35 (VANILLA_ICE_CREAM) return false. The base-class
        // checks also match subclasses, so everything built on AdActivity, BaseBillingActivity
        // or ThemedActivity is skipped. These type checks run before the theme lookup.
        if (activity != null &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
                !(activity instanceof AdActivity) &&
                !(activity instanceof BaseBillingActivity) &&
                !(activity instanceof ThemedActivity) &&
                !(activity instanceof IABAppCompatPreferenceActivity) &&
                !(activity instanceof BasicPrefActivity) &&
                !(activity instanceof WeatherhkMgntActivity) &&
                !(activity instanceof WeathermoMgntActivity) &&
                !(activity instanceof WeathertwMgntActivity)) {

            // Skip floating/translucent windows (dialogs)
            if (isFloatingOrTranslucent(activity)) return false;

            // Skip explicitly excluded activities
            return !isExcludedActivity(activity);
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Errors are logged and not rethrown, so a failed check or insets call does not interrupt
        // the Activity's creation.
        try {
            if (shouldApplyInsets(activity)) {
                WindowInsetsHelper.enableEdgeToEdge(activity);
            }
        } catch (Exception e) {
            Log.e("calendar", "Insets callback failed: " + activity, e);
        }
    }

    @Override public void onActivityDestroyed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
}
