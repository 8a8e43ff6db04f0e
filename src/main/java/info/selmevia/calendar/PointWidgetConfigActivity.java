/*
 * Runs when a point widget is placed. It reads the widget id and may show a special permission
 * dialog. It then returns RESULT_OK with that id, which lets the host keep the widget. Leaving
 * early leaves RESULT_CANCELED in place.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class PointWidgetConfigActivity extends AppCompatActivity {
	public Context context = null;
	public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		Log.d("calendar", "Stickynote Conflict Resolutions");

		// Set first so that any early finish, such as a missing id or the back key, reports
		// cancellation to the widget host.
		setResult(RESULT_CANCELED);

		CalendarUtils.prepareActivity(context, this);

		readAppWidgetId();
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// readAppWidgetId has already called finish in this case; returning skips the layout
			// and the dialog.
			return;
		}
		changeAppearance();
	}

	private void changeAppearance() {
		setContentView(R.layout.activity_config_point_todo);

        // When the dialog cannot be shown, configuration completes at once. Otherwise it completes
        // from the dialog's callback.
        if (CalendarUtils.canShowSpecialPermission()) {
            runConflictResolution();
        } else {
            setResultAndFinish();
        }
	}

	public static void finishConfig(PointWidgetConfigActivity configActivity) {
		configActivity.setResultAndFinish();
	}

	private void readAppWidgetId() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
	}

	public final void setResultAndFinish() {
		Intent resultValue = new Intent();
		// The result must carry the same widget id the host passed in.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);

		finish();
	}

	public final void runConflictResolution() {
		try {
			PermissionDialogs.showSpecialPermissionDialog(this, new Runnable() {
				@Override
				public void run() {
					PointWidgetConfigActivity.finishConfig(PointWidgetConfigActivity.this);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// If the dialog fails to show, the widget is still accepted.
			setResultAndFinish();
		}
	}
}
