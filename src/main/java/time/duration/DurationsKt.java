package time.duration;

import f5.l_2;
import f5.m_2;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import p4.b2_2;
import p4.d1_2;
import p4.s0_2;
import p4.v3_2;

import u4.i_2;
import u4.r_2;

import x3.p_2;

import z2.r2_2;

/**
 * Duration adapters that convert to milliseconds through toMillisSafe before delegating.
 */
public final class DurationsKt {
  // Whole milliseconds: non-positive gives 0, up to one millisecond gives 1, overflow saturates.
  public static final long toMillisSafe(Duration $this$toMillisSafe) {
    if ($this$toMillisSafe.compareTo(Duration.ZERO) <= 0) return 0L;
    if ($this$toMillisSafe.compareTo(ChronoUnit.MILLIS.getDuration()) <= 0) return 1L;
    // Long.MAX_VALUE milliseconds is 9223372036854775 s plus 807 ms. At or past that point the
    // result saturates instead of overflowing.
    if ($this$toMillisSafe.getSeconds() >= 9223372036854775L &&
        ($this$toMillisSafe.getSeconds() != 9223372036854775L ||
        $this$toMillisSafe.getNano() >= 807_000_000)) {
      return Long.MAX_VALUE;
    }
    // Truncates sub-millisecond parts, so 1.9 ms gives 1.
    return $this$toMillisSafe.toMillis();
  }
  @l_2
  @b2_2
  public static final <T> i_2<T> timeoutFlow(@l_2 i_2<? extends T> $this$timeoutFlow,
                                             @l_2 Duration timeout) {
    // A negative timeout becomes 0 and a very large one becomes Long.MAX_VALUE.
    return r_2.a($this$timeoutFlow, toMillisSafe(timeout));
  }
  @m_2
  public static final Object delayFor(@l_2 Duration $this$delayFor,
                                      @l_2 i3.d_2<? super r2_2> $completion) {
    Object object = d1_2.b(toMillisSafe($this$delayFor), $completion);
    // The suspension marker passes through unchanged. Any other outcome is reported as r2_2.a.
    return object == k3.a_2.COROUTINE_SUSPENDED ? object : r2_2.a;
  }
  /**
   * Timeout follows the same conversion rules as timeoutFlow.
   */
  public static final <R> void runWithTimeout(@l_2 final a5.c_2<? super R> $this$runWithTimeout,
      @l_2 Duration timeout,
      @l_2 x3.l_2<? super i3.d_2<? super R>, ?> block) {
    a5.b_2.a(
        $this$runWithTimeout,
        DurationsKt.toMillisSafe(timeout),
        block);
  }
  @l_2
  @b2_2
  public static final <T> i_2<T> debounceFlow(@l_2 i_2<? extends T> $this$debounceFlow,
                                              @l_2 Duration timeout) {
    return r_2.h($this$debounceFlow, DurationsKt.toMillisSafe(timeout));
  }
  @m_2
  public static final <T> Object withTimeout(@l_2 Duration $this$withTimeout,
                                             @l_2 p_2<? super s0_2, ? super i3.d_2<? super T>, ? extends Object> block, @l_2 i3.d_2<? super T> $completion) {
    return v3_2.c(toMillisSafe($this$withTimeout), block, $completion);
  }

  @m_2
  public static final <T> Object withTimeoutOrNull(@l_2 Duration $this$withTimeoutOrNull, @l_2 p_2<? super s0_2, ? super i3.d_2<? super T>, ? extends Object> block, @l_2 i3.d_2<? super T> $completion) {
    return v3_2.e(toMillisSafe($this$withTimeoutOrNull), block, $completion);
  }
}
