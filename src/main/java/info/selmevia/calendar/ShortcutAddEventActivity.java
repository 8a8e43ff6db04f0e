/*
 * Opens the add-event screen from a launcher shortcut, but only when calendar permissions are held
 * and CalendarService is running. Otherwise it closes, after a toast for missing permissions or
 * after starting the service. createShortcutIntent builds the all-day add intent that onCreate
 * launches.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class ShortcutAddEventActivity extends AppCompatActivity
{
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent srcIntent = getIntent();

		if (srcIntent == null)
		{
			finish();
			return;
		}

		CalendarUtils.prepareActivity(this);

		if (!PermissionHelper.hasPermissions(this, MainActivity.requiredPermissions))
		{
			finish();
			Toast.makeText(this, getString(R.string.require_calendar_permission), Toast.LENGTH_LONG).show();
			return;
		}

		// When the service is not running it is only started, flagged as started by widget, and
		// the add screen is not opened on this tap.
		if (CalendarService.instance == null)
		{
			// start service
			Intent intent = new Intent();

			intent.setClass(this, CalendarService.class);
			intent.putExtra("startbywidget", true);
			CalendarService.startServiceWith(this, intent);

			finish();
			return;
		}

		Intent intent = createShortcutIntent(this);

		startActivity(intent);

		finish();
	}

	@NonNull
	public static Intent createShortcutIntent(Context context)
	{
		Intent intent = new Intent(context, AddGCalendarEventActivity.class);
		intent.setAction(Intent.ACTION_VIEW);

		Calendar cal = Calendar.getInstance();
		Calendar clickTime = Calendar.getInstance();
		clickTime.clear(Calendar.MINUTE);
		clickTime.clear(Calendar.SECOND);
		clickTime.clear(Calendar.MILLISECOND);
		// The start is the current hour with minutes cleared, moved to the next hour from minute 5
		// on, except at minute 23. So 14:03 gives 14:00, 14:37 gives 15:00 and 14:23 gives 14:00.
		// The minute is read from cal, a separate Calendar, not from the cleared clickTime.
		if (cal.get(Calendar.MINUTE) != 23)
		{
			if (cal.get(Calendar.MINUTE) >= 5)
			{
				clickTime.add(Calendar.HOUR_OF_DAY, 1);
			}
		}
		intent.putExtra("shortcut", true);
		intent.putExtra("mode", "add_dayview");
		intent.putExtra("allday", true);
		intent.putExtra("startmillis", clickTime.getTimeInMillis());

		intent.putExtra("iconNum", -1);

		intent.putExtra("forcetime", true);
		return intent;
	}
}
