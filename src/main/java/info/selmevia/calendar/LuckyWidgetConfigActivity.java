/*
 * Configuration screen for adding this widget. It reads the widget id from the launching intent.
 * For users flagged as Chinese, it refreshes the widgets and returns RESULT_OK with that id at
 * once; otherwise it shows a toast and closes. RESULT_CANCELED is set first, so each early exit
 * leaves a cancelled result.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class LuckyWidgetConfigActivity extends AppCompatActivity {

    public Context hostContext = null;
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private void readWidgetId() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // Missing extras or a missing key leave the id invalid, and the activity then
            // finishes.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
    }

    private void changeAppearance() {
        setContentView(R.layout.activity_goodhour_config);

        if (!Settings.isChinese) {
            Toast.makeText(hostContext, hostContext.getString(R.string.chinese_user_only), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        LuckyWidget.updateWidgets(hostContext, true);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.goodhour_widget_name));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostContext = this;
        setResult(RESULT_CANCELED);
        CalendarUtils.prepareActivity(hostContext, this);
        readWidgetId();
        // finish() in readWidgetId does not stop onCreate, so this second check keeps
        // changeAppearance from running for an invalid id.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return;
        }

        changeAppearance();
    }

}
