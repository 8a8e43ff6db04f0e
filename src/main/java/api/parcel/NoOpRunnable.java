/*
 * Runnable whose run does nothing, with a shared INSTANCE so no new object is needed.
 */
package api.parcel;

public final class NoOpRunnable implements Runnable {
  public static final NoOpRunnable INSTANCE = new NoOpRunnable(0);

  public NoOpRunnable() {
  }

  @Override 
  public final void run() {
  }

  public NoOpRunnable(int i) {
  }
}
