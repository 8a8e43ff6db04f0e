package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * @param <R> the type of the Result that will be returned.
 */
public abstract class PendingResult<R extends Result> {

  /**
   * Always throws here; subclasses must override before listeners can be added.
   */
  public void a(PendingResult$StatusListener listener) {
        throw new UnsupportedOperationException();
    }

    public abstract R a(long timeout, TimeUnit unit);
}
