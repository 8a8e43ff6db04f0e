/*
 * Drives the app's launch path under Robolectric. An AgeActivity is set up, and the intent it
 * starts is captured and replayed to build StartActivity. Each test then checks what StartActivity
 * does with the calendar permission denied or granted. Permission state is set on the shadow
 * application before StartActivity is built, so its setup sees it. The main looper is idled after
 * each setup so that posted work runs before the shadows are queried.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The app's start: the launcher gate leads to StartActivity, which asks for the calendar or goes on. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /**
     * JUnit makes a new instance for each test, so each test reads the application Robolectric set
     * up for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the launcher does: AgeActivity (outside the age-check regions) hands on to StartActivity. */
    private Intent launchToStartActivity() {
        Activity gate = Robolectric.buildActivity(AgeActivity.class).setup().get();
        // Runs work the gate posted to the main thread; without it the hand-on to StartActivity
        // may not have been recorded yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("the launcher screen starts nothing", next);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // The gate is expected to finish once it has handed on, not stay under StartActivity.
        assertTrue(gate.isFinishing());
        return next;
    }

    @Test
    public void firstRunWithoutCalendarPermissionShowsTheIntroAndAsksForIt() {
        shadowOf(app).denyPermissions(MainActivity.requiredPermissions);
        // Building StartActivity from the captured intent gives it whatever extras the gate put
        // there.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launchToStartActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = start.getWindow().getDecorView();
        assertNotNull("the intro slide's privacy link is not shown", root.findViewById(R.id.tvPrivacyPolicy));
        assertNull("nothing may start before the permission is granted", shadowOf(app).getNextStartedService());

        // Done is found by its visible label through the view tree rather than by id.
        Button done = findButton(root, "Done");
        assertNotNull(done);
        done.performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        assertNotNull("Done does not ask for the calendar permission", request);
        assertEquals(9, request.requestCode);
        assertArrayEquals(MainActivity.requiredPermissions, request.requestedPermissions);
    }

    @Test
    public void withCalendarPermissionStartActivityGoesStraightOn() {
        shadowOf(app).grantPermissions(MainActivity.requiredPermissions);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launchToStartActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // With the permission already granted, no intro is shown and StartActivity closes itself
        // at once.
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getLastRequestedPermission());
        Intent service = shadowOf(app).getNextStartedService();
        Intent activity = shadowOf(app).getNextStartedActivity();
        // The service is checked first: if StartActivity started both, only the service's name is
        // judged, otherwise the activity's, and null when neither was started, which fails the
        // assertion.
        String next = service != null ? service.getComponent().getClassName()
                : activity != null ? activity.getComponent().getClassName() : null;
        assertTrue("StartActivity hands on to " + next,
                CalendarService.class.getName().equals(next) || MainActivity.class.getName().equals(next));
    }

    /**
     * Depth-first search from view that returns the first Button whose text equals text and whose
     * own visibility is VISIBLE, or null when none matches. A visible button inside a hidden
     * parent still matches, because ancestors' visibility is not checked.
     */
    private static Button findButton(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text such as a Spanned label
        // still matches by its characters.
        if (view instanceof Button && text.contentEquals(((TextView) view).getText())
                && view.getVisibility() == View.VISIBLE) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
