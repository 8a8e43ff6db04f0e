// Stand-in for the app-lock library (com.android.lock, served by no registry): keeps the app
// password in the app's preferences and hands out the screens that set and check it.
package com.android.lock;

import android.content.Context;
import android.content.SharedPreferences;

public class LockManager {
    private final SharedPreferences prefs;

    private LockManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.android.lock", Context.MODE_PRIVATE);
    }

    public static LockManager getInstance(Context context) {
        return new LockManager(context);
    }

    /** The stored password, or null when none was ever set or it was cleared. */
    public String getPassword() {
        return prefs.getString("password", null);
    }

    /** lockType 1 is a text password; any other type is a numeric PIN. */
    public void savePassword(int lockType, String password) {
        prefs.edit().putInt("lock_type", lockType).putString("password", password).apply();
    }

    public void clearPassword() {
        prefs.edit().remove("password").remove("lock_type").apply();
    }

    /** The screen where a new password is typed, of the given lock type. */
    public LockFragment getLockFragment(int lockType) {
        return LockFragment.newInstance(false, lockType);
    }

    /** The screen that asks for the stored password and lets the user on only when it matches. */
    public LockFragment getUnlockFragment() {
        return LockFragment.newInstance(true, prefs.getInt("lock_type", 1));
    }

    boolean check(String typed) {
        String password = getPassword();
        return password != null && password.equals(typed);
    }
}
