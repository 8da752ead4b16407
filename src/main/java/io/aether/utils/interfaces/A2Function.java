package io.aether.utils.interfaces;

import io.aether.utils.RU;

/**
 * A two-argument function whose body may throw; apply rethrows any Throwable unchecked.
 */
@FunctionalInterface
public interface A2Function<T1, T2, R> {
    R apply2(T1 value1, T2 value2) throws Throwable;

    default R apply(T1 value1, T2 value2) {
        try {
            return apply2(value1, value2);
        } catch (Throwable e) {
            return RU.error(e);
        }
    }
}
