/*
 * Runs a caller's Runnable on an activity's UI thread once the ad SDK start-up tracked by
 * AdInitState is done. A background thread polls AdInitState.initFinished every 50 ms for at most
 * 50 rounds, but only while AdInitState.sdkInitialized is true. When the wait ends, it posts the
 * Runnable through runOnUiThread.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.util.Log;

public class MeditationLauncher {

    public static void runWhenReady(Activity activity,
                                       Runnable runnable) {

        // A null or finishing activity means no thread is started and the runnable never runs.
        if (activity == null || activity.isFinishing()) return;

        new Thread(() -> {

            try {
                int retryCount = 0;
                int maxRetries = 50; // 2500ms / 50ms

                // If sdkInitialized is false, the loop exits at once and the runnable is posted
                // without waiting; only a start-up that has begun but not finished makes it wait.
                while (!AdInitState.initFinished && AdInitState.sdkInitialized && retryCount < maxRetries) {

                    Log.e("calendar", "### AppLoving init not completed! waiting...");
                    try {
                        Thread.sleep(50);
                        retryCount++;
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and returns, so an interrupted wait drops
                        // the runnable.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

                // Reached after 50 rounds, about 2500 ms of sleep, with start-up still unfinished;
                // the runnable is dropped rather than run.
                if (!AdInitState.initFinished && AdInitState.sdkInitialized) {
                    Log.e("calendar", "### AppLoving init NOT completed after " + (maxRetries * 50) + "ms");
                    return;
                }
                Log.d("calendar", "### AppLoving init completed after " + retryCount * 50 + "ms");

                // 準備跳到 Main Thread 執行 Meditation
                if (!activity.isFinishing()) {


                    // Catches and logs any Exception the runnable throws, instead of letting it
                    // escape on the UI thread.
                    Runnable maxMeditationOnUIThreadRunnable = () -> {
                        try {
                            Log.d("calendar", "### Meditation STARTED");

                            if (runnable != null) runnable.run();
                        } catch (Exception e) {
                            Log.e("calendar", "### Exception in maxMeditationOnUIThreadRunnable", e);
                        }
                    };

                    // Called from the worker thread, so runOnUiThread queues the lambda on the UI
                    // thread rather than running it inline.
                    activity.runOnUiThread(maxMeditationOnUIThreadRunnable);

                }
            } catch (Exception e) {
                Log.e("calendar", "### Unexpected exception in waitForMeditation thread", e);
            }
        }).start();
    }
}
