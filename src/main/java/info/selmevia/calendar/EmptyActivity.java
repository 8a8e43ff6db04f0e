/*
 * Starts CalendarService and finishes from onCreate, so its layout, showing "1", appears at most
 * briefly.
 */
package info.selmevia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class EmptyActivity extends AppCompatActivity {

    public TextView mainText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_empty);
        
        mainText = (TextView) findViewById(R.id.tvMain);
        
        mainText.setText("1");
        
        Log.d("calendar", "*** Empty Activity created");

        final Intent intent = new Intent();
        
        intent.setClass(this, CalendarService.class);

        // startService can throw, for example when a background service start is refused; the
        // exception is logged and the activity still finishes.
        try {
        	startService(intent);
        } catch (Exception ex) {
        	CalendarUtils.logException(ex);
        }
        
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
