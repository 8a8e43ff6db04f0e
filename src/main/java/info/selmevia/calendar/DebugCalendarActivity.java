/*
 * Diagnostic screen with two text areas: one lists device, app, screen, locale and storage
 * details, and the other lists the calendars in EventLoader.allCalendars. onCreate prepares the
 * activity and action bar. changeAppearance then sets the layout and looks up the views before
 * showDeviceInfo and showLogEntries write to them. An empty-state view appears when the calendar
 * table is null or has no entries.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.agecheck.DeviceInfoProvider;

import java.util.Enumeration;
import java.util.Locale;

public class DebugCalendarActivity extends AppCompatActivity {

    public Context context = this;

    /**
     * Receives the HTML calendar list built by showLogEntries.
     */
    public TextView diagramTitle;
    public TextView deviceInfo;
    public TextView emptyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		CalendarUtils.prepareActivity(context, this);

        // prepare Action Bar
        prepareActionBar();

        // change appearance
        changeAppearance();

    }

    private void prepareActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            CalendarUtils.styleActionBar(actionBar);
        }

        // set title
        setTitle(getString(R.string.debug_help));
    }

    private void changeAppearance() {

        setContentView(R.layout.activity_debug_calendar);

        diagramTitle = (TextView)findViewById(R.id.tvDiagramTitle);
        deviceInfo = (TextView)findViewById(R.id.tvDevice);
        emptyText = (TextView)findViewById(R.id.emptyView);
        
		showDeviceInfo();
		
		showLogEntries();

    }

    private String getScaleText() {
        // Locale.US fixes a dot as the decimal separator, with two places: a scale of 1.3 prints
        // as "1.30".
        return String.format(Locale.US, "%.2f", CalendarUtils.getFontScale(this.getContentResolver()));
    }

    private String getLanguageCode() {
        try {
            return Locale.getDefault().getLanguage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    private String getCountryCode() {
        try {
            // Lower-cased with Locale.US so the device locale's case rules cannot change it: "US"
            // becomes "us".
            return Locale.getDefault().getCountry().toLowerCase(Locale.US);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

	/**
	 * Joins three parts with newlines: the storage model label, "Device: " with the SDK level,
	 * then the text from CalendarUtils.getStorageInfo.
	 */
	public static String getStorageInfo(Context context) {
		String storage = "";
		String lb = "\n";
		
		storage = CalendarUtils.getStorageInfo(context);
		
		int version = android.os.Build.VERSION.SDK_INT;
		
		String storageModel = "Storage Model = ";
		// The SDK check short-circuits, so Environment.isExternalStorageLegacy, added in API 29
		// (Q), is only called from Q on; SDK 30 without legacy storage gives SCOPED.
		storageModel += version >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy() ? "SCOPED" : "Lagacy"; 
		
		String systemVersion = "Device: " + version;
		storage = storageModel + lb +
				  systemVersion + lb +
				  storage;
		
		return storage;
	}

    private String getScreenHeightInfo() {
        // Width comes from CalendarUtils and height from the current configuration, both in dp,
        // giving a form such as "411x731dp".
        return CalendarUtils.getScreenWidthDp(this) + "x" +
                this.getResources().getConfiguration().screenHeightDp + "dp";
    }

    private String getScreenSizeInfo() {

        DisplayMetrics metrics = new DisplayMetrics();

        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels + "x" +
                metrics.heightPixels + "px";
    }

    private String getScriptSuffix() {

        try {

            String scriptText = Locale.getDefault().getScript();

            if (!TextUtils.isEmpty(scriptText)) {

                // Appended after the country code, so a Latin-script Serbian locale shows as
                // "sr-rs-Latn".
                return "-" + scriptText;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

	public final String getBuildInfo() {
		return "Brand: " + Build.BRAND + "\n" +
			   "Manufacturer: " + Build.MANUFACTURER;
	}

	public final String getAppVersion() {
		String ver = "-";

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			ver = pInfo.versionName;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return ver;
	}

	public final void showLogEntries() {

		// A null table shows the empty view and leaves the title text as it was.
		if (EventLoader.allCalendars == null) {
			emptyText.setVisibility(View.VISIBLE);
			return;		
		}

		StringBuffer buffer = new StringBuffer();
		CalendarAccount cals = null;
		String addInNumber = "";
		boolean isRealCalendar = false;

		boolean result = false;

		Enumeration<String> key = EventLoader.allCalendars.keys();
		while (key.hasMoreElements()) {
			result = true;

			String next = key.nextElement().toString();
			cals = EventLoader.allCalendars.get(next);
			isRealCalendar = EventLoader.isKnownCalendar(cals.id);
			// Calendars known to EventLoader get "W" after "R", so their line reads "... - RW - "
			// followed by the access level.
			addInNumber = isRealCalendar ? "W" : "";
			
			buffer.append("<B>" + cals.displayName + "</B> ");
			buffer.append(" ");
			buffer.append(cals.accountName + " - " + cals.ownerAccount + " - R" + addInNumber);
			buffer.append(" - ");
			buffer.append(cals.accessLevel);
			buffer.append(" <BR><BR>");
		}

		// result turns true once any entry was written; an empty table shows the empty view
		// instead.
		if (result) {
			diagramTitle.setText(Html.fromHtml(buffer.toString()));
			emptyText.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.VISIBLE);
		}
	}

	public final void showDeviceInfo() {
		StringBuilder sb = new StringBuilder();

		String lb = "\n";
		
		// Sections are separated by blank lines; dp size, pixel size and font scale share one line
		// joined by " / ", as do the locale code and the CalendarUtils locale details.
		sb.append(getBuildInfo()).append(lb).append(lb);
		sb.append(getAppVersion()).append(lb).append(lb);
		sb.append(getScreenHeightInfo()).append(" / ");
		sb.append(getScreenSizeInfo()).append(" / scale ");
		sb.append(getScaleText()).append(lb);
		sb.append(getLanguageCode());
		sb.append("-"); // divider
		sb.append(getCountryCode());
		sb.append(getScriptSuffix());
		sb.append(" / ").append(CalendarUtils.getLocaleDetails()).append(lb);
		sb.append(getStorageInfo(this)).append(lb).append(lb);

		sb.append(DeviceInfoProvider.getSummary());
		
	    deviceInfo.setText(sb.toString());

	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation closes the activity, and the item is still passed to the superclass
            // afterward.
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
