/*
 * Single-method interface that produces a D from an owner of type T and a KProperty.
 */
package util.function;

import org.jetbrains.annotations.NotNull;

import kotlin.reflect.KProperty;

import kotlin.SinceKotlin;

@SinceKotlin(version = "1.4")
public interface ParamFunction<T, D> {
  D apply(
                         T thisInit, @NotNull KProperty<?> instance);
}
