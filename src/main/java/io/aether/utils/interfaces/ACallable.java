package io.aether.utils.interfaces;

import io.aether.utils.RU;

/**
 * A callable whose body may throw; call rethrows any Throwable unchecked.
 */
@FunctionalInterface
public interface ACallable<T> {
    T call2() throws Throwable;

    default T call() {
        try {
            return call2();
        } catch (Throwable e) {
            return RU.error(e);
        }
    }
}
