package io.aether.utils.interfaces;

import io.aether.utils.RU;

/**
 * A runnable whose body may throw; run rethrows any Throwable unchecked, so it can be handed to an
 * Executor.
 */
@FunctionalInterface
public interface ARunnable extends Runnable {
    void run2() throws Throwable;

    @Override
    default void run() {
        try {
            run2();
        } catch (Throwable e) {
            RU.error(e);
        }
    }
}
