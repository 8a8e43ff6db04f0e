// Stand-in for the SafeDK logger (a build-time instrumentation library that no registry serves):
// the app's wrappers log each activity start through it; here the line goes to the Android log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
