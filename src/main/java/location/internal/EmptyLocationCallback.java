/*
 * A concrete j0_2 subclass that adds no members or overrides of its own.
 */
package location.internal;

import com.google.android.gms.location.j0_2;

public final class EmptyLocationCallback extends j0_2 {
}
