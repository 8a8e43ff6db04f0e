/*
 * Creates activity, broadcast and service PendingIntents with an explicit mutability flag. On
 * Android 12 (API level S) and newer, each method ORs FLAG_IMMUTABLE or FLAG_MUTABLE into the
 * caller's flags, because the platform there requires a PendingIntent to state one of them. On
 * older levels the flags pass through unchanged.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PendingIntentFactory {
    /** The default kind: immutable, like getImmutableActivity. */
    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        return getImmutableActivity(context, requestCode, intent, flags);
    }

    /** The default kind: immutable, like getImmutableBroadcast. */
    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return getImmutableBroadcast(context, requestCode, intent, flags);
    }

    /**
     * Passes a null options Bundle. FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT |
     * FLAG_IMMUTABLE on S and newer.
     */
    public static PendingIntent getImmutableActivity(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE, null);
        } else {
            return PendingIntent.getActivity(context, requestCode, intent, flags, null);
        }
    }

    /**
     * The mutable form lets the Intent be filled in or changed when the PendingIntent is sent.
     */
    public static PendingIntent getMutableActivity(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(context, requestCode, intent, flags | PendingIntent.FLAG_MUTABLE, null);
        } else {
            return PendingIntent.getActivity(context, requestCode, intent, flags, null);
        }
    }

    /**
     * Same version branch as getImmutableActivity, but without an options argument.
     */
    public static PendingIntent getImmutableBroadcast(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags);
        }
    }

    public static PendingIntent getMutableBroadcast(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags);
        }
    }

    /**
     * Services are offered only in an immutable form here.
     */
    public static PendingIntent getImmutableService(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getService(context, requestCode, intent, flags);
        }
    }
}
