/*
 * Exposes a held result that is both a Result and an f0.a_2 as a DataBuffer, passing each
 * DataBuffer call on to that result. The result sits in ResultHolder, and every method reads it
 * again through getResult and casts it, so a result must be stored before any method here runs.
 */
package api.parcel;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.data.DataBuffer;

import java.util.Iterator;

@KeepForSdk
public class DataBufferResult<T, R extends f0.a_2<T> & Result> extends ResultHolder<R> implements DataBuffer<T> {
  @KeepForSdk
  public DataBufferResult() {
    // The int constructor of ResultHolder stores nothing, so the result stays null until setResult
    // is called.
    super(0);
  }

  @Override
  public final void close() {
    ((f0.a_2) getResult()).release();
  }

  @Override
  @NonNull
  public final T get(int position) {
    // Position checks are left to the held result; nothing is validated here.
    return (T) ((f0.a_2) getResult()).get(position);
  }

  @Override
  public final int getCount() {
    return ((f0.a_2) getResult()).getCount();
  }

  @Override
  @Nullable
  public final Bundle getMetadata() {
    return ((f0.a_2) getResult()).getMetadata();
  }

  @Override
  public final boolean isClosed() {
    // Closed state comes from the held result, and both close and release end in its release.
    return ((f0.a_2) getResult()).isClosed();
  }

  @Override
  @NonNull
  public final Iterator<T> iterator() {
    return ((f0.a_2) getResult()).iterator();
  }

  @Override
  public final void release() {
    ((f0.a_2) getResult()).release();
  }

  @Override
  @NonNull
  public final Iterator<T> singleRefIterator() {
    return ((f0.a_2) getResult()).singleRefIterator();
  }

  @KeepForSdk
  public DataBufferResult(@NonNull R result) {
    // Stores the given result so the forwarding methods have a target from the start.
    super((Result) result);
  }
}
