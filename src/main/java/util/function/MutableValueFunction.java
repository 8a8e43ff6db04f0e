/*
 * Extends ValueFunction with store, which takes the same owner object and KProperty plus the value
 * to write.
 */
package util.function;

import org.jetbrains.annotations.NotNull;

import kotlin.reflect.KProperty;

public interface MutableValueFunction<T, V> extends ValueFunction<T, V> {
  void store(T thisInit, @NotNull KProperty<?> instance, V value);
  @Override
  V apply(T t, @NotNull KProperty<?> instance);
}
