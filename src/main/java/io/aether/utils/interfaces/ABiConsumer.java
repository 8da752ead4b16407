package io.aether.utils.interfaces;

import io.aether.utils.RU;

/**
 * A two-argument consumer whose body may throw; accept rethrows any Throwable unchecked.
 */
@FunctionalInterface
public interface ABiConsumer<T1, T2> {
    void accept2(T1 value1, T2 value2) throws Throwable;

    default void accept(T1 value1, T2 value2) {
        try {
            accept2(value1, value2);
        } catch (Throwable e) {
            RU.error(e);
        }
    }
}
