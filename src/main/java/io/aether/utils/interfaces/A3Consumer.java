package io.aether.utils.interfaces;

import io.aether.utils.RU;

/**
 * A three-argument consumer whose body may throw; accept rethrows any Throwable unchecked.
 */
@FunctionalInterface
public interface A3Consumer<T1, T2, T3> {
    void accept2(T1 value1, T2 value2, T3 value3) throws Throwable;

    default void accept(T1 value1, T2 value2, T3 value3) {
        try {
            accept2(value1, value2, value3);
        } catch (Throwable e) {
            RU.error(e);
        }
    }
}
