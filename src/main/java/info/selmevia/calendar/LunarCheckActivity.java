/*
 * Calls LunarDate.loadYear for each year from 2060 through 2100, 41 years in all, when created. It
 * sets no layout.
 */
package info.selmevia.calendar;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class LunarCheckActivity extends AppCompatActivity {

    private void changeAppearance() {
        for (int i = 2060; i != 2101; i++) {
            LunarDate.loadYear(i);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        changeAppearance();
    }
}
