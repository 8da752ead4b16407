package io.aether.utils.interfaces;

import io.aether.utils.RU;

/**
 * A supplier whose body may throw; get rethrows any Throwable unchecked.
 */
@FunctionalInterface
public interface ASupplier<T> {
    T get2() throws Throwable;

    default T get() {
        try {
            return get2();
        } catch (Throwable e) {
            return RU.error(e);
        }
    }
}
