// Stand-in for the app-lock library (com.android.lock, served by no registry): the text of a new
// password, reported on every change while the user types it.
package com.android.lock;

public interface PasswordCallback {
    void onPasswordChanged(String password);
}
