// Stand-in for the app-lock library (com.android.lock, served by no registry): the screen is told
// that the user passed the lock step (a right password, or a new one typed).
package com.android.lock;

public interface LockCallback {
    void onLockFinished();
}
