package info.selmevia.calendar;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Every setContentView variant calls WindowInsetsHelper.enableEdgeToEdge after super, so the content
 * view already exists. A new overload needs the same call.
 */
public class ThemedActivity extends AppCompatActivity {
    public ThemedActivity() {
    }

    // The argument is passed to the superclass, which inflates that layout on create.
    public ThemedActivity(int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        WindowInsetsHelper.enableEdgeToEdge(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        WindowInsetsHelper.enableEdgeToEdge(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        WindowInsetsHelper.enableEdgeToEdge(this);
    }
}
