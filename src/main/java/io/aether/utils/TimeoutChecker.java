package io.aether.utils;

import io.aether.utils.interfaces.ASupplier;

import java.util.concurrent.ScheduledFuture;

/**
 * Runs a task once its time has passed, unless done was called first.
 */
public final class TimeoutChecker {
    private final ScheduledFuture<?> future;

    private TimeoutChecker(long ms, ASupplier<String> task) {
        future = RU.schedule(ms, task::get);
    }

    public static TimeoutChecker error(int seconds, ASupplier<String> task) {
        return errorMs(seconds * 1000L, task);
    }

    public static TimeoutChecker errorMs(long ms, ASupplier<String> task) {
        return new TimeoutChecker(ms, task);
    }

    public void done() {
        future.cancel(false);
    }
}
