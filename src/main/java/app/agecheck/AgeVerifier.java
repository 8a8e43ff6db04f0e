/*
 * Decides how much of the app a user may reach from the Play age signals API and records the
 * outcome in public static flags that other code reads. startAgeCheck creates a manager and
 * requests access asynchronously: status 1 moves on to checkWithManager, any other status goes to
 * handleUnknown, and a task failure goes to fallbackOnError. checkWithManager fetches the signals,
 * and handleResult maps them through statusOf onto the flags, shows a block message in the
 * activity for blocking outcomes, and runs the caller's two callbacks. Every finishing path sets
 * ageDone, and results arrive on task listeners after startAgeCheck has returned.
 */
package app.agecheck;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

import info.selmevia.calendar.GdprConsentHelper;
import info.selmevia.calendar.R;

/** Checks the Google Play age signals and sets the app's access flags. */
public class AgeVerifier {
    /**
     * Set to true at the end of every path (success, block or failure), so readers can tell that
     * the asynchronous check has finished; nothing here resets it to false.
     */
    public static boolean ageDone = false;
    public static boolean fullAccess = false;       // → full app access
    /**
     * True for every signal-derived outcome except an empty or null result; false after errors.
     */
    public static boolean ageRestricted = false;
    /**
     * True only for supervised, pending, denied and unknown outcomes; a verified adult keeps ads.
     */
    public static boolean hideAds = false;          // → ads removed
    /**
     * While true, handleResult skips onAgeCheckCompleted.
     */
    public static boolean blockAccess = false;      // → block access entirely (e.g., supervised approval denied or pending)

    /**
     * Outcome categories that statusOf derives from a result and handleResult maps onto the flags.
     */
    public enum AgeStatus {
        VERIFIED,
        SUPERVISED,
        SUPERVISED_APPROVAL_PENDING,
        SUPERVISED_APPROVAL_DENIED,
        UNKNOWN,
        EMPTY
    }

    /**
     * Runs only the signals query and skips the access request, for a caller that already holds a
     * manager, such as the one startAgeCheck returned.
     */
    public static void checkAge(final AgeSignalsManager ageSignalsManager,
                                final Activity activity,
                                final Runnable onProceedWithAccess,
                                final Runnable onAgeCheckCompleted) {
        checkWithManager(ageSignalsManager, activity, onProceedWithAccess, onAgeCheckCompleted);
    }

    /**
     * Returns the manager at once. The outcome arrives later on the task listeners, so callers
     * must wait for the callbacks or ageDone rather than read the flags on return.
     */
    public static AgeSignalsManager startAgeCheck(Activity activity, Runnable onProceedWithAccess, Runnable onAgeCheckCompleted) {

        // Initialize the manager (synchronous)
        final AgeSignalsManager ageSignalsManager = AgeSignalsManagerFactory.create(activity);

        // Run pre-flight check (asynchronous)
        AgeSignalsAccessRequest ageSignalsRequest = AgeSignalsAccessRequest.builder()
                .setActivity(activity)
                .build();

        ageSignalsManager.requestAgeSignalsAccess(ageSignalsRequest)
                .addOnSuccessListener(response -> {
                    Integer userStatus = response.ageSignalsStatus();

                    // Only an access status of 1 proceeds to the signals query. Null or any other
                    // value goes to handleUnknown, which blocks on 3 and otherwise proceeds with
                    // the flags cleared.
                    if (userStatus != null && userStatus == 1)
                        checkWithManager(ageSignalsManager, activity, onProceedWithAccess, onAgeCheckCompleted);
                    else {
                        handleUnknown(activity, userStatus, onProceedWithAccess, onAgeCheckCompleted);
                    }
                })
                .addOnFailureListener(error -> {
                    // A failed access request takes the same path as a failed signals query: the
                    // flags are cleared and both callbacks run.
                    fallbackOnError(error, onProceedWithAccess, onAgeCheckCompleted);
                });

        return ageSignalsManager;
    }

    public static void checkWithManager(AgeSignalsManager ageSignalsManager, final Activity activity,
                                        Runnable onProceedWithAccess,
                                        Runnable onAgeCheckCompleted) {

        ageSignalsManager
                .checkAgeSignals(AgeSignalsRequest.builder().build())  // empty request
                .addOnSuccessListener(result -> {
                    // Logs the raw fields, nulls included, before they are interpreted, so the log
                    // shows the inputs behind each decision.
                    Log.d("calendar", "### AGE: source=" + result.ageRangeSource() +
                            " change=" + result.significantChangeStatus() +
                            " range=[" + result.ageLower() + "," + result.ageUpper() + "]" +
                            " date=" + result.significantChangeApprovalDate() +
                            " installId=" + result.installId()
                        );

                    handleResult(activity, result, onProceedWithAccess, onAgeCheckCompleted);
                })
                .addOnFailureListener(error -> {
                    fallbackOnError(error, onProceedWithAccess, onAgeCheckCompleted);
                });
    }

    /**
     * Ends the check in unrestricted mode. The four access flags are cleared, ageDone is set, and
     * then onProceedWithAccess and onAgeCheckCompleted run, each only when non-null. The finally
     * block makes the callbacks run even if logging throws.
     */
    public static void fallbackOnError(@NonNull Exception error, Runnable onProceedWithAccess,
                                       Runnable onAgeCheckCompleted) {
        try {
            Log.d("calendar", "### AGE GENERIC ERROR: " + error.getMessage());

            // The type checks only choose the log detail; every error type ends with the same
            // flags.
            if (error instanceof UnsupportedOperationException) {
                Log.d("calendar", "### UnsupportedOperationException: " + error.getMessage());
            } else if (error instanceof ApiException) {
                ApiException apiEx = (ApiException) error;
                Log.d("calendar", "### ApiException (" + apiEx.getStatusCode() + "): " + error.getMessage());
            }

            // Fallback always:
            fullAccess = false;
            ageRestricted = false;
            hideAds = false;
            blockAccess = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.d("calendar", "### Fallback to old app logic");

            ageDone = true;

            if (onProceedWithAccess != null) {
                onProceedWithAccess.run();
            }

            if (onAgeCheckCompleted != null) {
                onAgeCheckCompleted.run();
            }
        }
    }

    /**
     * Prepares the window behind a block message. The app stops drawing under a translucent status
     * bar, the bar is painted black, and LIGHT_STATUS_BAR is cleared so the icons turn light
     * against the black.
     */
    public static void applyBlockedWindow(Activity activity) {
        Window window = activity.getWindow();

        // ✅ Make sure status bar area is not occupied by the app
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Paint the status bar black (if available)
        window.setStatusBarColor(Color.BLACK);

        // Light status bar icons (clears LIGHT_STATUS_BAR, API 23+)
        View decor = window.getDecorView();
        // Read-modify-write keeps any other system UI flags already set on the decor view.
        int flags = decor.getSystemUiVisibility();
        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Maps one signals result onto the flags and callbacks. VERIFIED, EMPTY and a null status run
     * onProceedWithAccess. Denied, pending and unknown outcomes block the window and show a
     * message with the OK button instead. SUPERVISED runs neither branch's proceed call but still
     * completes. Example: ageLower 16 with no change status gives SUPERVISED, so hideAds is true,
     * blockAccess is false, and only onAgeCheckCompleted runs.
     */
    public static void handleResult(Activity activity, AgeSignalsResult result,
                                    Runnable onProceedWithAccess,
                                    Runnable onAgeCheckCompleted) {
        // Records whether onProceedWithAccess already ran, so that if it throws, the catch block
        // does not run it a second time.
        boolean proceeded = false;
        try {
            AgeVerifier.AgeStatus status = statusOf(result);

            if (status != null) {
                if (status.equals(AgeVerifier.AgeStatus.VERIFIED)) {
                    // A verified adult also marks personal consent as given and no longer pending
                    // in GdprConsentHelper; both are set before the proceed callback runs.
                    fullAccess = true;
                    ageRestricted = true;
                    hideAds = false;
                    blockAccess = false;
                    GdprConsentHelper.personalConsentGiven = true;
                    GdprConsentHelper.consentPending = false;

                    Log.d("calendar", "### AGE VERIFIED -> full access");

                    proceeded = true;
                    if (onProceedWithAccess != null)
                        onProceedWithAccess.run();
                } else if (status.equals(AgeVerifier.AgeStatus.SUPERVISED_APPROVAL_DENIED)) {
                    fullAccess = false;
                    ageRestricted = true;
                    hideAds = true;
                    blockAccess = true;
                    Log.d("calendar", "### AGE SUPERVISED_APPROVAL_DENIED -> BLOCK access completely");

                    // The UI changes need an activity; with null, only the flags change.
                    if (activity != null) {
                        applyBlockedWindow(activity);
                        // Lookups search the activity's current layout; a missing tvMessage or
                        // btnOK is skipped rather than failing.
                        TextView tvMessage = activity.findViewById(R.id.tvMessage);
                        Button btnOK = activity.findViewById(R.id.btnOK);

                        if (tvMessage != null)
                            tvMessage.setText(activity.getString(R.string.play_age_supervised_denied));
                        if (btnOK != null)
                            btnOK.setVisibility(View.VISIBLE);
                    }
                } else if (status.equals(AgeVerifier.AgeStatus.SUPERVISED_APPROVAL_PENDING)) {
                    fullAccess = false;
                    ageRestricted = true;
                    hideAds = true;
                    blockAccess = true;
                    Log.d("calendar", "### AGE SUPERVISED_APPROVAL_DENIED -> BLOCK access temporarily");

                    if (activity != null) {
                        applyBlockedWindow(activity);
                        TextView tvMessage = activity.findViewById(R.id.tvMessage);
                        Button btnOK = activity.findViewById(R.id.btnOK);

                        if (tvMessage != null)
                            tvMessage.setText(activity.getString(R.string.play_age_supervised_pending));
                        if (btnOK != null)
                            btnOK.setVisibility(View.VISIBLE);
                    }
                } else if (status.equals(AgeVerifier.AgeStatus.SUPERVISED)) {
                    fullAccess = false;
                    ageRestricted = true;
                    hideAds = true;
                    blockAccess = false;
                    Log.d("calendar", "### AGE SUPERVISED -> Remove Ads");
                } else if (status.equals(AgeVerifier.AgeStatus.UNKNOWN)) {
                    fullAccess = false;
                    ageRestricted = true;
                    hideAds = true;
                    blockAccess = true;
                    Log.d("calendar", "### AGE UNKNOWN -> Cannot verify age, please visit Google Play to resolve the issue.");

                    if (activity != null) {
                        applyBlockedWindow(activity);
                        TextView tvMessage = activity.findViewById(R.id.tvMessage);
                        Button btnOK = activity.findViewById(R.id.btnOK);

                        if (tvMessage != null)
                            tvMessage.setText(activity.getString(R.string.play_age_not_verified_google_play_resolve));
                        if (btnOK != null)
                            btnOK.setVisibility(View.VISIBLE);
                    }
                } else {
                    fullAccess = false;
                    ageRestricted = false;
                    hideAds = false;
                    blockAccess = false;
                    Log.d("calendar", "### AGE (EMPTY) -> All others users, OLD logic");

                    proceeded = true;
                    if (onProceedWithAccess != null)
                        onProceedWithAccess.run();
                }
            } else {
                fullAccess = false;
                ageRestricted = false;
                hideAds = false;
                blockAccess = false;
                Log.d("calendar", "### AGE (userStatus is null) -> OLD logic");

                proceeded = true;
                if (onProceedWithAccess != null)
                    onProceedWithAccess.run();
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Any exception, including one thrown by a callback, resets all four flags to the
            // unrestricted values. This holds even after a blocking branch set them, so a failure
            // inside such a branch ends unblocked and still completes.
            fullAccess = false;
            ageRestricted = false;
            hideAds = false;
            blockAccess = false;
            Log.d("calendar", "### AGE (onSuccessHandler exception: " + e.getMessage() + ") -> OLD logic");

            if (!proceeded && onProceedWithAccess != null)
                onProceedWithAccess.run();
        } finally {
            ageDone = true;

            // Blocked outcomes never run onAgeCheckCompleted, so a caller waiting on it stays on
            // the block screen; ageDone is still set.
            if (!blockAccess && onAgeCheckCompleted != null) {
                onAgeCheckCompleted.run();
            }
        }
    }

    /**
     * Checks significantChangeStatus first, so 3 and 2 win over any age: status 2 with ageLower 20
     * gives SUPERVISED_APPROVAL_PENDING. Otherwise ageLower decides: null gives EMPTY, 18 or more
     * gives VERIFIED, and 17 or less gives SUPERVISED. A null result throws NullPointerException,
     * which handleResult's catch turns into the unrestricted outcome.
     */
    public static AgeStatus statusOf(AgeSignalsResult result) {
        Integer userStatus = result.significantChangeStatus();
        Integer age = result.ageLower();

        if (userStatus != null && userStatus == 3) {
            return AgeStatus.SUPERVISED_APPROVAL_DENIED;
        }

        if (userStatus != null && userStatus == 2) {
            return AgeStatus.SUPERVISED_APPROVAL_PENDING;
        }

        if (age == null)
            return AgeStatus.EMPTY;
        else if (age >= 18)
            return AgeStatus.VERIFIED;              // full access
        else
            return AgeStatus.SUPERVISED;
    }

    /**
     * Creates a new manager on every call; nothing here caches it.
     */
    public static AgeSignalsManager getManager(Context context) {
        return AgeSignalsManagerFactory.create(context);
    }

    /**
     * Handles an access status other than 1. Status 3 blocks with the same message as the UNKNOWN
     * case in handleResult and runs neither callback. Every other value, null included, clears the
     * flags and runs both callbacks, proceed first. Both branches set ageDone.
     */
    public static void handleUnknown(
            Activity context,
            Integer userStatus,
            Runnable onProceedWithAccess,
            Runnable onAgeCheckCompleted) {
        if (userStatus != null && userStatus == 3) {
            fullAccess = false;
            ageRestricted = true;
            hideAds = true;
            blockAccess = true;
            Log.d("calendar", "### AGE UNKNOWN -> Cannot verify age, please visit Google Play to resolve the issue.");

            if (context != null) {
                applyBlockedWindow(context);
                TextView tvMessage = context.findViewById(R.id.tvMessage);
                Button btnOK = context.findViewById(R.id.btnOK);

                if (tvMessage != null)
                    tvMessage.setText(context.getString(R.string.play_age_not_verified_google_play_resolve));
                if (btnOK != null)
                    btnOK.setVisibility(View.VISIBLE);
            }

            ageDone = true;
        } else {
            fullAccess = false;
            ageRestricted = false;
            hideAds = false;
            blockAccess = false;
            Log.d("calendar", "### AGE (EMPTY) -> All others users, OLD logic");

            if (onProceedWithAccess != null)
                onProceedWithAccess.run();

            ageDone = true;

            if (onAgeCheckCompleted != null) {
                onAgeCheckCompleted.run();
            }
        }
    }
}
