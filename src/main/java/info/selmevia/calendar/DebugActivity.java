/*
 * Activity that only shows the diary_recycler_view layout, with no data bound to it here.
 */
package info.selmevia.calendar;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DebugActivity extends AppCompatActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.diary_recycler_view);
        
    }
    
}
