/*
 * Opens an eight-day view for the current date by placing a new EightDayFragment in the window's
 * content area.
 */
package info.selmevia.calendar;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Calendar;

public class EightdayActivity extends AppCompatActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eightday_view);
        
        // Arguments are day, month and year for today. newInstance takes a 1-based month, and
        // Calendar.MONTH is zero-based, hence + 1.
        Fragment frag = EightDayFragment.newInstance(
        		Calendar.getInstance().get(Calendar.DATE),
        		Calendar.getInstance().get(Calendar.MONTH) + 1,
        		Calendar.getInstance().get(Calendar.YEAR));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Targets the window's root content container, the same one that holds the layout set
        // above, so the fragment's view is added there.
        ft.replace(android.R.id.content, frag);
        // commit only schedules the transaction; it runs later on the main thread, not inside this
        // call.
        ft.commit();
        
	}
	
}
