package io.aether.utils.interfaces;

/**
 * The name the console uses for a two-argument function.
 */
@FunctionalInterface
public interface ABiFunction<T1, T2, R> extends A2Function<T1, T2, R> {
}
