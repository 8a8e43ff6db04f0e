/*
 * Configuration screen shown when a GoodhourWidget is placed. It reads the widget id, then either
 * finishes at once or, for a Chinese-locale user with the purchase flag set, updates the widgets
 * and returns RESULT_OK with the id. RESULT_CANCELED is set first, so every other exit cancels the
 * placement.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class GoodhourWidgetConfigActivity extends AppCompatActivity {

    public Context context = null;

    /**
     * Stays INVALID_APPWIDGET_ID when extras are missing, which ends the activity.
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private void readWidgetId() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    private void changeAppearance() {
        setContentView(R.layout.activity_goodhour_config);

        // Each of the three branches finishes immediately. Non-Chinese users and users without the
        // purchase see a toast and keep the cancelled result.
        if (!Settings.isChinese) {
            Toast.makeText(context, context.getString(R.string.chinese_user_only), Toast.LENGTH_SHORT).show();
            finish();
        } else if (Settings.buyGoodHourWidget) {
            GoodhourWidget.updateWidgets(context, true);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        } else {
            Toast.makeText(context, context.getString(R.string.premium_feature), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Shows the up button and the widget name in the action bar.
     */
    private void setupActionBar() {
        // setup the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // show the back button
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.goodhour_widget_name));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setResult(RESULT_CANCELED);
        CalendarUtils.prepareActivity(context, this);

        readWidgetId();
        // finish only marks the activity to close, so onCreate must return here to skip
        // changeAppearance.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return;
        }

        changeAppearance();
    }
}
