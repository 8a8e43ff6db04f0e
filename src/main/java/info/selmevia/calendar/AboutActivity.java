/*
 * Shows the About screen. onCreate loads the package version name, sets up the action bar, then
 * builds the layout in changeAppearance. There, the version, screen size in dp and pixels, font
 * scale, locale, Android version and device id are joined into one text. Tapping that text opens
 * DebugCalendarActivity, the license view opens a dialog with the text of the license.txt asset,
 * and the privacy policy view opens a link. loadVersionName must run before changeAppearance,
 * because changeAppearance reads versionName.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

public class AboutActivity extends AppCompatActivity {

    /**
     * Same object as the activity; the click handlers and readLicense use it for strings, assets
     * and intents.
     */
    public Context context = this;
    /**
     * Stays empty until loadVersionName fills it, and is set back to empty if the package lookup
     * fails.
     */
    public String versionName = "";
    public TextView versionNameView;
    public TextView licenseView;
    public TextView byView;
    public TextView privacyPolicyView;

    private void changeAppearance() {
        setContentView(R.layout.activity_about);

        versionNameView = findViewById(R.id.tvVersionName);
        byView = findViewById(R.id.tvBy);
        licenseView = findViewById(R.id.tvLicense);

        String deviceID = CalendarUtils.getDeviceId(context);

        String language = getLanguage2();
        String country = getCountry2();
        String script = getScript2();

        privacyPolicyView = findViewById(R.id.tvPrivacyPolicy);

        // copyright and version name
        byView.setText(getString(R.string.copyright_notice,  Calendar.getInstance().get(Calendar.YEAR)));
        // Example: version 2.1, 411x891 dp, 1080x2340 px, font scale 1.0, locale en-US and no
        // script give "2.1", a blank line, "411x891dp / 1080x2340px / scale 1.00", then "en-us / "
        // plus the Android version, then the device id on the last line.
        String versionNameText = versionName + "\n\n" + getScreenSizeDp() + " / " + getScreenPixels() + " / scale " + getScale() + "\n" + language + "-" + country + script + " / " + CalendarUtils.getAndroidVersion() + "\n" + deviceID;
        versionNameView.setText(versionNameText);
        versionNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, DebugCalendarActivity.class);
                startActivity(intent);
            }
        });

        // license
        String s = readLicense();

        // The license text goes into the dialog as read, so it is an empty string when the asset
        // could not be opened; the final 12 is passed through unchanged.
        CalendarUtils.setTextDialogOnClick(licenseView, context.getString(R.string.component_license), s, context, 12);

        // privacy policy
        CalendarUtils.setLinkOnClick(privacyPolicyView, context.getString(R.string.privacy_policy_url), context);


    }

    private String getScale() {
        float scale = CalendarUtils.getFontScale(getContentResolver());
        // Locale.US keeps a dot as decimal separator whatever the device language, so a scale of
        // 1.15 shows as 1.15 and not 1,15.
        return String.format(Locale.US,"%.2f", scale);
    }

    private String getScreenSizeDp() {
        int wDp = CalendarUtils.getScreenWidthDp(this);
        // Height comes from the current configuration's screenHeightDp; the result reads like
        // 411x891dp.
        int hDp = getResources().getConfiguration().screenHeightDp;
        return ""+wDp+"x"+hDp+"dp";
    }

    private void prepareActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Called even when there is no action bar, so styleActionBar receives null in that case.
        CalendarUtils.styleActionBar(actionBar);

        setTitle(getString(R.string.about));
    }

    public final String getLanguage2() {
        String language = "";
        try {
            // Falls back to an empty string if reading the default locale throws.
            language = java.util.Locale.getDefault().getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return language;
    }

    public final String getCountry2() {
        String country = "";
        try {
            // Lowercased with Locale.US so the case rules don't depend on the device language; a
            // country of US gives us, so the label reads en-us.
            country = java.util.Locale.getDefault().getCountry().toLowerCase(Locale.US);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return country;
    }

    public final String getScript2() {
        String s = "";
        try {
            String script = java.util.Locale.getDefault().getScript();
            if (!TextUtils.isEmpty(script)) {
                // The dash is added only when a script exists, so zh-TW with script Hant shows as
                // zh-tw-Hant and a locale without one adds nothing.
                s = "-" + script;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;
    }

    public final String getScreenPixels() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Takes the default display's metrics and reports width first, e.g. 1080x2340px.
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        return width + "x" + height + "px";
    }

    public final void loadVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0 );
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
             versionName = "";
        }
    }

    public final String readLicense() {
        String s = "";

        try {
            // If the asset cannot be opened, the outer catch leaves s as an empty string.
            InputStream is = context.getAssets().open("license.txt");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                //Read byte from input stream

                int i = is.read();
                // Copies one byte at a time until read returns -1 at end of stream; if a read
                // throws, the bytes gathered so far are still turned into the string.
                while (i != -1) {
                    baos.write(i);
                    i = is.read();
                }

                //Close input stream
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            //Return File content as string
            s =  baos.toString();

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return s;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared setup from CalendarUtils and ActivityHelper runs before the version, action bar
        // and layout are prepared.
        CalendarUtils.prepareActivity(context, this);
        ActivityHelper.apply(this);


        // Order matters: versionName has to be loaded before changeAppearance builds the version
        // text from it.
        loadVersionName();

        prepareActionBar();

        changeAppearance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes the screen; super is still called afterwards for every item.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
