/*
 * Measures how long named operations take and writes the result to the debug log. start records
 * the current System.nanoTime value under a tag in a shared concurrent map. stop looks that value
 * up, removes it and logs the elapsed time, so each start should be paired with one later stop
 * under the same tag.
 */
package info.selmevia.calendar;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * ExecutionTimer 是一个使用 TAG 定义的简洁定时器。
 * 这个工具类提供了安全记录多个操作耗时的简便方式。
 */
public final class ExecutionTimer {

    public static final ConcurrentHashMap<String, Long> startTimes = new ConcurrentHashMap<>();
    public static final String TAG = "ExecutionTimeLogger";

    /**
     * 使用唯一的TAG开始计时
     */
    public static void start(final String tag) {
        // A second start with the same tag replaces the earlier time.
        startTimes.put(tag, System.nanoTime());
        Log.d(TAG, "Timer '" + tag + "' started.");
    }

    /**
     * 使用唯一的TAG停止计时，并打印总耗时
     */
    public static void stop(final String tag) {
        final Long start = startTimes.get(tag);
        if (start != null) {
            long duration = System.nanoTime() - start;
            startTimes.remove(tag);
            Log.d(TAG, "Timer '" + tag + "' finished. Duration: " +
                    TimeUnit.NANOSECONDS.toMillis(duration) + " ms (" + duration + " ns)");
        } else {
            Log.w(TAG, "Timer '" + tag + "' was ended but never started.");
        }
    }
}
