package io.aether.utils.interfaces;

import io.aether.utils.RU;

/**
 * A function whose body may throw; apply rethrows any Throwable unchecked.
 */
@FunctionalInterface
public interface AFunction<T, R> {
    R apply2(T value) throws Throwable;

    default R apply(T value) {
        try {
            return apply2(value);
        } catch (Throwable e) {
            return RU.error(e);
        }
    }
}
