package util.function;

import f5.l_2;

import h4.o_2;

import z2.g1_2;

/**
 * Computes a D from the receiver thisInit and instance.
 */
@g1_2(version = "1.4")
public interface ParamFunction<T, D> {
  D apply(
                         T thisInit, @l_2 o_2<?> instance);
}
