package info.selmevia.calendar;

import androidx.appcompat.app.AppCompatActivity;

/**
 * AppCompatActivity with no extra behaviour, unlike ThemedActivity's edge-to-edge setup.
 */
public class SimpleActivity extends AppCompatActivity {
    public SimpleActivity() {
    }

    // The argument is not used.
    public SimpleActivity(int contentLayoutId) {
    }
}
