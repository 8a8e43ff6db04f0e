package util.function;

import f5.l_2;

import h4.o_2;

/**
 * Accessor that can also write: store sets the value that apply returns.
 */
public interface MutableValueFunction<T, V> extends ValueFunction<T, V> {
  void store(T thisInit, @l_2 o_2<?> instance, V value);
  @Override
  V apply(T t, @l_2 o_2<?> instance);
}
