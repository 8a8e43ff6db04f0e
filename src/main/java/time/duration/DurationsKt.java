/*
 * Duration-taking wrappers around kotlinx.coroutines timing calls: delay, withTimeout,
 * withTimeoutOrNull, the select onTimeout clause, flow debounce and an r_2.a flow call. Each
 * wrapper first converts its Duration with toMillisSafe. As a result, zero and negative durations
 * reach the coroutine call as 0, any positive amount as at least 1 millisecond, and durations too
 * large for a long as Long.MAX_VALUE.
 */
package time.duration;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.TimeoutKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.selects.OnTimeoutKt;
import kotlinx.coroutines.selects.SelectBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import p4.b2_2;

import u4.r_2;

public final class DurationsKt {
  // Whole milliseconds: non-positive gives 0, up to one millisecond gives 1, overflow saturates.
  public static final long toMillisSafe(Duration $this$toMillisSafe) {
    // This check comes first, so zero and negative durations never reach toMillis.
    if ($this$toMillisSafe.compareTo(Duration.ZERO) <= 0) return 0L;
    // E.g. 500 microseconds returns 1 here instead of truncating to 0, so a tiny positive wait is
    // not turned into no wait.
    if ($this$toMillisSafe.compareTo(ChronoUnit.MILLIS.getDuration()) <= 0) return 1L;
    // Long.MAX_VALUE milliseconds is 9223372036854775 seconds plus 807 ms; past that point
    // toMillis throws ArithmeticException, so those durations are capped here instead.
    if ($this$toMillisSafe.getSeconds() >= 9223372036854775L &&
        ($this$toMillisSafe.getSeconds() != 9223372036854775L ||
        $this$toMillisSafe.getNano() >= 807_000_000)) {
      return Long.MAX_VALUE;
    }
    // toMillis truncates, so e.g. 2.7 ms becomes 2.
    return $this$toMillisSafe.toMillis();
  }
  @NotNull
  @b2_2
  public static final <T> Flow<T> timeoutFlow(@NotNull Flow<? extends T> $this$timeoutFlow,
                                              @NotNull Duration timeout) {
    return r_2.a($this$timeoutFlow, toMillisSafe(timeout));
  }
  @Nullable
  public static final Object delayFor(@NotNull Duration $this$delayFor,
                                      @NotNull Continuation<? super Unit> $completion) {
    Object object = DelayKt.delay(toMillisSafe($this$delayFor), $completion);
    // The suspension marker passes through unchanged. Any other outcome is reported as
    // Unit.INSTANCE.
    return object == CoroutineSingletons.COROUTINE_SUSPENDED ? object : Unit.INSTANCE;
  }
  public static final <R> void runWithTimeout(@NotNull final SelectBuilder<? super R> $this$runWithTimeout,
      @NotNull Duration timeout,
      @NotNull Function1<? super Continuation<? super R>, ?> block) {
    // Adds the block as the select's timeout clause, using the converted millisecond count.
    OnTimeoutKt.onTimeout(
        $this$runWithTimeout,
        DurationsKt.toMillisSafe(timeout),
        block);
  }
  @NotNull
  @b2_2
  public static final <T> Flow<T> debounceFlow(@NotNull Flow<? extends T> $this$debounceFlow,
                                               @NotNull Duration timeout) {
    // The debounce window is the converted count; e.g. a 1.5 ms Duration debounces at 1 ms.
    return FlowKt.debounce($this$debounceFlow, DurationsKt.toMillisSafe(timeout));
  }
  @Nullable
  public static final <T> Object withTimeout(@NotNull Duration $this$withTimeout,
                                             @NotNull Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block, @NotNull Continuation<? super T> $completion) {
    // A zero or negative Duration arrives here as 0 milliseconds; withTimeoutOrNull below converts
    // the same way.
    return TimeoutKt.withTimeout(toMillisSafe($this$withTimeout), block, $completion);
  }

  @Nullable
  public static final <T> Object withTimeoutOrNull(@NotNull Duration $this$withTimeoutOrNull, @NotNull Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block, @NotNull Continuation<? super T> $completion) {
    return TimeoutKt.withTimeoutOrNull(toMillisSafe($this$withTimeoutOrNull), block, $completion);
  }
}
