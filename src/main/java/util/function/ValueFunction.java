/*
 * Reads a V for an owner object of type T and the KProperty being accessed.
 */
package util.function;

import org.jetbrains.annotations.NotNull;

import kotlin.reflect.KProperty;

public interface ValueFunction<T, V> {
  V apply(T thisInit, @NotNull KProperty<?> instance);
}
