/*
 * Builds its layout in code from the intent's extras, as AlertReceiver.postNotification fills
 * them: the alert id, "title" and "text". The button goes through AlertReceiver.dismiss, which
 * marks the alert row dismissed and cancels its notification, and then closes the screen.
 */
package info.selmevia.calendar.alerts;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.selmevia.calendar.R;

/** The full-screen reminder shown over the lock screen: the event and a button that dismisses it. */
public class AlertActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowWhenLocked and setTurnScreenOn exist only from API 27, so older devices get
        // neither call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        // The id is -1 when the extra is missing, and dismiss is then called with -1.
        final long alertId = getIntent().getLongExtra(AlertReceiver.EXTRA_ALERT_ID, -1);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setTextSize(24);
        title.setText(getIntent().getStringExtra("title"));
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("text"));
        Button dismiss = new Button(this);
        dismiss.setText(R.string.dismiss);
        dismiss.setOnClickListener(v -> {
            AlertReceiver.dismiss(this, alertId);
            finish();
        });
        layout.addView(title);
        layout.addView(text);
        layout.addView(dismiss);
        setContentView(layout);
    }
}
