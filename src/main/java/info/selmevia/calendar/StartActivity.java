/*
 * Acts as the launch screen. When calendar permissions are already held, or introEnabled is false,
 * it goes straight to launchNextScreen; otherwise it shows one intro slide whose Done button
 * requests the permissions. That request uses code 9, and its result is handed to PermissionHelper
 * with launchNextScreen as the action to run. launchNextScreen sets startInitiated, clears the
 * exit preference and starts CalendarService one of two ways; only the newer way also opens
 * MainActivity. While the intro shows, an insets listener pads the intro background and adds black
 * side scrims to the decor view for side cutouts.
 */
package info.selmevia.calendar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntroPageTransformerType;

public class StartActivity extends GdprIntroActivity
{
    /**
     * Both flags are static, so they are shared by the whole process. startInitiated is set once
     * launchNextScreen runs and is never reset here.
     */
    public static boolean introEnabled = true;
    public static boolean startInitiated = false;
    public SharedPreferences prefs;

    public View leftScrim;
    public View rightScrim;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Settings.getInstance(this).initPreferences();

        if (introEnabled)
        {
            Log.d("calendar", "@StartActivity");

            CalendarUtils.checkDeviceState();

			boolean hasPermission = PermissionHelper.hasPermissions(this, MainActivity.requiredPermissions);
            if (!hasPermission)
			{
				// The theme is chosen before super.onCreate, where it must be set. The permission
				// check is repeated after super.onCreate to decide which flow to take.
				setTheme(R.style.AppTheme_AppIntro);
        	}
        }

        super.onCreate(savedInstanceState);

		ActivityHelper.apply(this);

		if (introEnabled)
		{
            CalendarUtils.checkDeviceState();

			if(PermissionHelper.hasPermissions(this, MainActivity.requiredPermissions))
			{
				// Returning here skips adding slides, so a user who already granted permissions
				// never sees the intro.
				launchNextScreen();
				return;
			}

			showIntroSlide();

			addSlide(IntroSlideFragment.newInstance(R.layout.app_intro_slide));

			setTransformer(AppIntroPageTransformerType.SlideOver.INSTANCE);

			showStatusBar(true);

			setupWindowInsets();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		else
		{
			launchNextScreen();
		}
	}


    private void showIntroSlide()
    {
        checkConsentAndRun(this, null, null, null, true, true);
    }

	/**
	 * Each step that cannot find what it needs returns quietly, and any exception is logged, so
	 * the intro still shows without inset handling. The background view is looked up by name;
	 * getIdentifier returns 0 when this package has no id of that name.
	 */
	public final void setupWindowInsets()
	{
        try
        {
            if (!CalendarUtils.isInsetHandlingEnabled())
            {
                return;
            }

            int bgId = getResources().getIdentifier("background", "id", getPackageName());
            if (bgId == 0)
            {
                return;
            }

            View background = findViewById(bgId);
            if (background == null)
            {
                return;
            }

            View decor = getWindow().getDecorView();
            if (!(decor instanceof ViewGroup))
            {
                return;
            }

            ViewGroup decorGroup = (ViewGroup) decor;

            ViewCompat.setOnApplyWindowInsetsListener(background, new OnApplyWindowInsetsListener()
            {
                @NonNull
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat windowInsets)
                {
                    try
                    {
                        // System bars and display cutout are combined, so a landscape cutout on
                        // the left shows up as insets.left.
                        int types = WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout();
                        Insets insets = windowInsets.getInsets(types);

                        int leftInset = Math.max(0, insets.left);
                        int rightInset = Math.max(0, insets.right);

                        // Keep content slightly away from side cutouts, but keep the black background full-width.
                        view.setPadding(leftInset, 0, rightInset, Math.max(0, insets.bottom));

                        // In landscape (notch at left/right), ensure status bar icons/text are visible on black.
                        updateSideScrim(decorGroup, true, leftInset);
                        updateSideScrim(decorGroup, false, rightInset);

                        WindowInsetsControllerCompat controller =
                                WindowCompat.getInsetsController(getWindow(), decorGroup);
                        if (controller != null)
                        {
                            // If notch is on the left (landscape), use light (white) icons.
                            if (leftInset > 0)
                            {
                                controller.setAppearanceLightStatusBars(false);
                            }
                            // If notch is on the right (landscape), use light (white) icons.
                            if (rightInset > 0)
                            {
                                controller.setAppearanceLightNavigationBars(false);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("calendar", "AppIntro insets failed", e);
                    }

                    // The insets are returned unchanged, so child views still receive them.
                    return windowInsets;
                }
            });

            // Requests a first pass, so the listener runs without waiting for the next insets
            // change.
            ViewCompat.requestApplyInsets(background);
        }
        catch (Exception e)
        {
            Log.e("calendar", "AppIntro inset setup failed", e);
        }
    }

    public final void proceed()
    {
        launchNextScreen();
    }
	
	/**
	 * Starts MainActivity without its own enter animation. The bundle passes the splash screen
	 * style as an activity option, and the exit transition fades this screen out.
	 */
	public void startMainActivity()
    {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);

        Intent startIntent = intent;
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        Bundle options = new Bundle();

        // icon splash screen style
        options.putInt("android.activity.splashScreenStyle", 1);

        startActivity(startIntent, options);

        overridePendingTransition(0, R.anim.my_fade_out); // disable fade in
    }

    public final void launchNextScreen()
    {
        Log.d("calendar", "StartActivity");

        startInitiated = true;

		// commit writes synchronously, so exit is false in storage before the service is started
		// below.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("exit", false);
		editor.commit();

		boolean huaweiNewSplashMode = false;
		boolean samsungOneUIMode = false;
		boolean specialMode = false;

        if (CalendarUtils.isHuawei())
        {
            huaweiNewSplashMode = CalendarUtils.isHuaweiNewSplashMode();
        }
        if (CalendarUtils.isSamsung())
        {
            samsungOneUIMode = CalendarUtils.isSamsungOneUIMode();
        }
        if (CalendarUtils.isSpecialMode())
        {
            specialMode = true;
        }

        boolean newSplashRequired = CalendarUtils.isNewSplashRequired();

        // Any one of the four device checks selects the new path, and only that path opens
        // MainActivity.
        if ((newSplashRequired) || (huaweiNewSplashMode) || (samsungOneUIMode) || (specialMode))
        {
            Log.d("calendar", "@@@ NEW START MISAM");
            startServiceNewWay();
            return;
        }
        else
        {
            Log.d("calendar", "@@@ OLD START");
            startServiceOldWay();
            return;
        }
    }

    /**
     * Starts the service as a user start and closes without opening MainActivity itself. A failing
     * startService is logged, and the screen still closes.
     */
    public final void startServiceOldWay()
    {
        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("startbyuser", true);
        serviceIntent.setClass(this, CalendarService.class);
        try
        {
            startService(serviceIntent);
        }
        catch (Exception ex)
        {
            CalendarUtils.logException(ex);
        }

        Log.d("calendar", "@@@ 1. StartActivity Finished (OLD)....");
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * prepareStart runs before the service intent is sent. finish only schedules the close, so
     * startMainActivity after it still launches the main screen from this activity.
     */
    public final void startServiceNewWay()
    {
        CalendarService.prepareStart(this);

        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("startbyuser", false);
        serviceIntent.setClass(this, CalendarService.class);

        try
        {
            startService(serviceIntent);
        }
        catch (Exception ex)
        {
            CalendarUtils.logException(ex);
        }

        finish();

        overridePendingTransition(0, 0);

        Log.d("calendar", "@@@ 1. StartActivity Finished....");
        startMainActivity();
    }

    @Override
    public void onDonePressed(Fragment currentFragment)
    {
        super.onDonePressed(currentFragment);

		// Done proceeds at once if permissions were granted in the meantime. Otherwise it requests
		// them with code 9, which onRequestPermissionsResult matches.
		if (PermissionHelper.hasPermissions(this, MainActivity.requiredPermissions))
		{
			proceed();
		}
		else
		{
			ActivityCompat.requestPermissions(this, MainActivity.requiredPermissions, 9);
		}
    }
    
    @Override
    public void onRequestPermissionsResult(
				int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only code 9 is handled, and other codes only reach super. The runnable, the description
		// text and the required permissions are passed on; this method does not read grantResults
		// itself.
		switch(requestCode)
        {
            case 9:
            {
                String reqPermissionDescription = getString(R.string.require_calendar_permission);

                PermissionHelper.handlePermissionResult(this,
                        new Runnable() {
                            @Override
                            public void run() {
                                launchNextScreen();
                            }
                        },
                        reqPermissionDescription,
                        requestCode,
						MainActivity.requiredPermissions);
            }

            break;
        }
    }

    @Override
    public void onSkipPressed(Fragment currentFragment)
    {
        super.onSkipPressed(currentFragment);
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment)
    {
        super.onSlideChanged(oldFragment, newFragment);
    }

    /**
     * Sets the first option only when CalendarUtils reports it available; any exception is printed
     * and ignored.
     */
    public final void applyFirstOption()
    {
        try
        {
            if (CalendarUtils.isFirstOptionAvailable())
            {
                CalendarUtils.setFirstOption(this, true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as applyFirstOption, for the second option.
     */
    public final void applySecondOption()
    {
        try
        {
            if (CalendarUtils.isSecondOptionAvailable())
            {
                CalendarUtils.setSecondOption(this, true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Keeps at most one scrim per side, in leftScrim or rightScrim. A width of 0 or less hides an
     * existing scrim. The first positive width creates a black, non-clickable view pinned to the
     * top-left or top-right of the decor at full height, and later calls only resize it. Width is
     * in pixels, taken straight from the insets.
     */
    public final void updateSideScrim(android.view.ViewGroup decorGroup, boolean left, int width)
    {
        try
        {
            android.view.View scrim = left ? leftScrim : rightScrim;

            if (width <= 0)
            {
                if (scrim != null)
                {
                    scrim.setVisibility(android.view.View.GONE);
                }
                return;
            }

            if (scrim == null)
            {
                scrim = new android.view.View(this);
                scrim.setClickable(false);
                scrim.setFocusable(false);
                scrim.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                scrim.setBackgroundColor(android.graphics.Color.BLACK);
                android.widget.FrameLayout.LayoutParams lp =
                        new android.widget.FrameLayout.LayoutParams(
                                width, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = (left ? android.view.Gravity.LEFT : android.view.Gravity.RIGHT)
                        | android.view.Gravity.TOP;
                decorGroup.addView(scrim, lp);

                if (left)
                {
                    leftScrim = scrim;
                }
                else
                {
                    rightScrim = scrim;
                }
            }
            else
            {
                android.view.ViewGroup.LayoutParams lp = scrim.getLayoutParams();
                if (lp != null)
                {
                    lp.width = width;
                    lp.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                    scrim.setLayoutParams(lp);
                }
            }

            scrim.setVisibility(android.view.View.VISIBLE);
        }
        catch (Exception e)
        {
            Log.e("calendar", "AppIntro side scrim failed", e);
        }
    }
}
