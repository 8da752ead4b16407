package io.aether.utils.interfaces;

import io.aether.utils.RU;

/**
 * A three-argument function whose body may throw; apply rethrows any Throwable unchecked.
 */
@FunctionalInterface
public interface A3Function<T1, T2, T3, R> {
    R apply2(T1 value1, T2 value2, T3 value3) throws Throwable;

    default R apply(T1 value1, T2 value2, T3 value3) {
        try {
            return apply2(value1, value2, value3);
        } catch (Throwable e) {
            return RU.error(e);
        }
    }
}
