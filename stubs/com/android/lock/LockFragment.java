// Stand-in for the app-lock library (com.android.lock, served by no registry): one password field.
// In unlock mode an OK button checks the typed text against the stored password; in set mode each
// change is reported to the host as the new password.
package com.android.lock;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class LockFragment extends Fragment {
    private LockCallback callback;
    public EditText passwordEdit;
    public TextView messageView;
    public Button okButton;

    static LockFragment newInstance(boolean unlock, int lockType) {
        LockFragment fragment = new LockFragment();
        Bundle args = new Bundle();
        args.putBoolean("unlock", unlock);
        args.putInt("type", lockType);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(LockCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final boolean unlock = getArguments().getBoolean("unlock");
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        messageView = new TextView(getContext());
        messageView.setText(unlock ? "Enter your password" : "Type a new password");
        layout.addView(messageView);

        passwordEdit = new EditText(getContext());
        passwordEdit.setInputType(getArguments().getInt("type") == 1
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        layout.addView(passwordEdit);

        if (unlock) {
            okButton = new Button(getContext());
            okButton.setText(android.R.string.ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LockManager.getInstance(getContext()).check(passwordEdit.getText().toString())) {
                        if (callback != null) {
                            callback.onLockFinished();
                        }
                    } else {
                        passwordEdit.setText("");
                        messageView.setText("Wrong password, try again");
                    }
                }
            });
            layout.addView(okButton);
        } else {
            passwordEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (callback instanceof PasswordCallback) {
                        ((PasswordCallback) callback).onPasswordChanged(s.toString());
                    }
                }
            });
        }
        return layout;
    }
}
