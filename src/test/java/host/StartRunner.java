package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.calendar.CalendarProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's host part (README, "Start the app"): Robolectric stands in for Android.
 * It does what a device does when the user taps the app's icon, and no more: it registers the calendar
 * provider stand-in for the OS's authority, grants the permissions that the manifest asks for (as after a
 * first run), creates the app's own content providers, launches the manifest's MAIN/LAUNCHER activity, then launches each activity and starts each
 * service that the running app starts, until nothing more is started. It prints each screen's class and
 * the texts it shows, and saves a PNG of the last screen as target/start-last-screen.png.
 * It is not one of the tests (its name matches no test pattern): run it with -Dtest=StartRunner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    private static final int MAX_STEPS = 30;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);

        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
        // A device creates the app's own content providers when its process starts (androidx.startup's
        // initializers, WorkManager among them, run there); Robolectric creates them only on first use.
        if (info.providers != null) {
            for (ProviderInfo provider : info.providers) {
                ContentProviderClient client =
                        app.getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]);
                if (client != null) {
                    client.close();
                }
            }
        }
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = pm.resolveActivity(launch, 0);
        if (launcher == null) {
            throw new IllegalStateException("The manifest declares no MAIN/LAUNCHER activity");
        }
        launch.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        Activity last = open(launch, screens);
        for (int step = 0; step < MAX_STEPS; step++) {
            settle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                break;
            }
            last = open(next, screens);
        }
        settle();
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                last = a;
                break;
            }
        }
        System.out.println("== The app is running; last screen: " + last.getClass().getName());
        printTexts(last);
        savePng(last, new File("target", "start-last-screen.png"));
    }

    /** Launches one activity as the system would, and pauses the one below it. */
    @SuppressWarnings("unchecked")
    private Activity open(Intent intent, List<ActivityController<? extends Activity>> screens) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        for (ActivityController<? extends Activity> below : screens) {
            Activity a = below.get();
            if (!a.isDestroyed()) {
                if (a.isFinishing()) {
                    below.pause().stop().destroy();
                } else {
                    below.pause().stop();
                }
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        settle();
        Activity activity = controller.get();
        System.out.println("== Screen: " + cls.getName() + (activity.isFinishing() ? " (finished itself)" : ""));
        if (!activity.isFinishing()) {
            printTexts(activity);
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        System.out.println("== Service: " + cls.getName());
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** Lets the main thread run what is due, including work posted with a short delay. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void printTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (String t : texts) {
            System.out.println("   " + t);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            System.out.println("   [dialog]");
            List<String> dialogTexts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), dialogTexts);
            for (String t : dialogTexts) {
                System.out.println("   " + t);
            }
        }
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Saved " + file.getPath() + " (" + width + "x" + height + ")");
    }
}
