/*
 * Shows an IconTypeFragment created with argument 1 in the layout's contentFrame container,
 * replacing any fragment already placed there.
 */
package info.selmevia.calendar;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TestIconActivity   extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_icon);

        IconTypeFragment fr = IconTypeFragment.newInstance(1);

        getSupportFragmentManager().beginTransaction().replace(R.id.contentFrame, fr).commit();
    }
}
