package io.aether.utils.interfaces;

import io.aether.utils.RU;

/**
 * A consumer whose body may throw; accept rethrows any Throwable unchecked.
 */
@FunctionalInterface
public interface AConsumer<T> {
    void accept2(T value) throws Throwable;

    default void accept(T value) {
        try {
            accept2(value);
        } catch (Throwable e) {
            RU.error(e);
        }
    }
}
