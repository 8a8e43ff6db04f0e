package util.function;

import f5.l_2;

import h4.o_2;

/**
 * Read-only accessor that yields a V for thisInit and instance.
 */
public interface ValueFunction<T, V> {
  V apply(T thisInit, @l_2 o_2<?> instance);
}
