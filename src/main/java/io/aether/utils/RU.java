package io.aether.utils;

import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.ARunnable;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runtime utilities shared by the library.
 */
public final class RU {
    /**
     * One daemon thread runs every scheduled task, so a program that only schedules still ends.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "RU-scheduler");
        t.setDaemon(true);
        return t;
    });

    private RU() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object o) {
        return (T) o;
    }

    /**
     * Rethrows e as it is, checked or not; the declared result only lets callers write
     * {@code return RU.error(e)}.
     */
    public static <T> T error(Throwable e) {
        throw RU.<RuntimeException>sneakyThrow(e);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneakyThrow(Throwable e) throws E {
        throw (E) e;
    }

    public static long time() {
        return System.currentTimeMillis();
    }

    /**
     * Drops the frames of the given class (and of classes named after it, such as its Impl) from
     * the front and the back of the stack trace, so that the trace starts at the caller.
     */
    public static <T extends Throwable> T filterFrontAndBackStackTrace(T e, Class<?> type) {
        StackTraceElement[] st = e.getStackTrace();
        String prefix = type.getName();
        int from = 0;
        int to = st.length;
        while (from < to && st[from].getClassName().startsWith(prefix)) from++;
        while (to > from && st[to - 1].getClassName().startsWith(prefix)) to--;
        e.setStackTrace(Arrays.copyOfRange(st, from, to));
        return e;
    }

    /**
     * Runs the task once after the delay in milliseconds.
     */
    public static ScheduledFuture<?> schedule(long delayMs, ARunnable task) {
        return SCHEDULER.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task every period, the first time one period from now.
     */
    public static ScheduledFuture<?> scheduleAtFixedRate(long period, TimeUnit unit, ARunnable task) {
        return SCHEDULER.scheduleAtFixedRate(task, period, period, unit);
    }

    /**
     * Takes every element out of the queue, in order, and hands each to the consumer.
     */
    public static <T> void readAll(Queue<T> queue, AConsumer<T> consumer) {
        T v;
        while ((v = queue.poll()) != null) {
            consumer.accept(v);
        }
    }
}
