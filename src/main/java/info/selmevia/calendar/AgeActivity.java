/*
 * Gate screen that runs before StartActivity. When device info is ready and the region is neither
 * the US nor Brazil, it marks the age check done, initializes the ad SDK and moves straight on.
 * Otherwise it shows its own layout and starts AgeVerifier's age check. That check is given two
 * runnables: one initializes the SDK and the other opens StartActivity.
 */
package info.selmevia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.agecheck.AgeVerifier;
import app.agecheck.DeviceInfoProvider;
import app.agecheck.RegionDetector;

public class AgeActivity extends AppCompatActivity {

    public Button okButton;

    public static void launchStartActivityFor(AgeActivity a)
    {
        // Opens StartActivity from the given activity; the stay runnable calls it.
        a.launchStartActivity();
    }

    private void changeAppearance() {
        setContentView(R.layout.activity_age);

        okButton = findViewById(R.id.btnOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
                // The button is hidden below; were it shown, tapping it would finish the screen
                // and end the process with exit code -1.
                System.exit(-1);
            }
        });

        // not shown
        okButton.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean requiresAgeCheck = RegionDetector.isUsOrBrazil(this);

        if (DeviceInfoProvider.ready && !requiresAgeCheck) {
            AgeVerifier.ageDone = true;
            App.bAskConsentOnce = false;

            AdInitState.initializeSdk(getApplicationContext());
            launchStartActivity();
        } else {
            changeAppearance();
            requestConsent();
        }
    }

    public final void launchStartActivity()
    {
        Intent intent = new Intent();
        intent.setClass(this, StartActivity.class);
        // No entry animation is used, and the fade-out override is applied both after
        // startActivity and after finish.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, R.anim.fade_out);
        finish();
        overridePendingTransition(0, R.anim.fade_out);
    }


    public final void requestConsent() {
        final Runnable proceedRunnable = new Runnable() {
            @Override
            public void run() {
                App.bAskConsentOnce = false;

                AdInitState.initializeSdk(getApplicationContext());
            }
        };

        final Runnable stayRunnable = new Runnable() {
            @Override
            public void run() {
                AgeActivity.launchStartActivityFor(AgeActivity.this);
            }
        };

        // Device info is refreshed before the age check starts.
        DeviceInfoProvider.refresh();

        try {
            AgeVerifier.startAgeCheck(this, proceedRunnable, stayRunnable);

        } catch (Exception e) {
            // If starting the check throws, the user is let through: age is marked done, the SDK
            // is initialized and StartActivity opens.
            AgeVerifier.ageDone = true;
            AdInitState.initializeSdk(getApplicationContext());
            stayRunnable.run();
        }
    }
}
