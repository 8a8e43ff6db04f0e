/*
 * Activity that adds nothing to AppCompatActivity; onCreate only passes the saved state on to
 * super.
 */
package info.selmevia.calendar;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class SimpleActivity2 extends AppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle inState) {
        super.onCreate(inState);
    }
}
