/*
 * Tests the logger. Events are built from a per-thread stack of context nodes and passed through
 * filters to global listeners. Each test puts its own "test" field in the context, so a listener
 * built by only() sees just that test's events. The tests cover the five levels, pushing and
 * popping the stack, moving the context to other threads, the filters and message placeholders.
 * Every push is matched by a pop in a finally block, so the calling thread's stack is restored
 * even when an assertion fails.
 */
package io.aether.logger;

import io.aether.utils.AString;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.ARunnable;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static io.aether.logger.Log.Level.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Logging with its context stack and filters (job 4). Every test marks its events with its own
 * "test" field and listens only to those, since the listeners are global.
 */
class LogTest {

    /**
     * Builds a filter that passes only events whose "test" field equals the given name, whether
     * that field comes from the context or from the event's own data.
     */
    private static LogFilter only(String test) {
        LogFilter f = new LogFilter();
        f.filter(n -> test.equals(n.get("test")));
        return f;
    }

    @Test
    void eachLevelReachesListenersWithItsContext() throws Exception {
        List<LNode> got = new CopyOnWriteArrayList<>();
        LNode ctx = LNode.of("test", "levels", "user", "bob");
        // The listener is registered only for the try-with-resources block; closing it removes it
        // from the global listeners.
        try (AutoCloseable c = Log.addListener(only("levels"), got::add)) {
            Log.push(ctx);
            try {
                Log.trace("t", "k", 1);
                Log.debug("d", LNode.of("k", 2));
                Log.info("i", "k", 3);
                Log.warn("w", new Exception("w"), "k", 4);
                Log.error("e", new IllegalStateException("bad"), "k", 5);
            } finally {
                Log.pop(ctx);
            }
            // This event is logged after the pop, so it lacks the "test" field and the filter
            // rejects it.
            Log.info("outside the context", "k", 6);
        }
        // This event carries the right "test" field but is logged after the listener was closed,
        // so the list still holds exactly five nodes.
        Log.info("after close", "test", "levels");
        assertEquals(List.of(TRACE, DEBUG, INFO, WARN, ERROR), got.stream().map(LNode::getLevel).toList());
        for (int i = 0; i < 5; i++) {
            LNode n = got.get(i);
            assertEquals("bob", n.get("user"));
            assertEquals(i + 1, n.get("k"));
            // Each delivered event gets a Long timestamp under Log.TIME, next to the context's
            // "user" and the call's own "k".
            assertInstanceOf(Long.class, n.get(Log.TIME));
        }
        assertEquals("e", got.get(4).get(Log.MSG));
        // Only the ERROR event counts as an error; the WARN event carries an exception but isError
        // is false for it.
        assertTrue(got.get(4).isError() && !got.get(3).isError());
        assertEquals("bad", got.get(4).getException().getMessage());
    }

    @Test
    void contextStackPopsByIdentity() throws Exception {
        // On a thread of its own, so that the failed pops leave the test thread's stack alone.
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            ex.submit(() -> {
                // With nothing pushed, get returns the same base node on every call.
                LNode root = Log.get();
                assertSame(root, Log.get());
                LNode a = LNode.of("a", 1), b = LNode.of("b", 2);
                Log.push(a);
                // Log.of with fields adds them to the node on top of the stack, here a.
                Log.of("x", 3);
                assertEquals(3, a.get("x"));
                Log.push(b);
                assertSame(b, Log.of());
                // Popping a node that is not on top throws. After the failed call a is on top
                // again, so b is no longer on the stack.
                assertThrows(IllegalStateException.class, () -> Log.pop(a));
                assertSame(a, Log.get());
                Log.pop(a);
                assertSame(root, Log.get());
                // The base node can itself be popped once; a second pop of it, and a push of null,
                // both throw IllegalStateException.
                Log.pop(root);
                assertThrows(IllegalStateException.class, () -> Log.pop(root));
                assertThrows(IllegalStateException.class, () -> Log.push(null));
                return null;
            }).get(5, TimeUnit.SECONDS);
        } finally {
            ex.shutdown();
        }
    }

    @Test
    void wrappersExecutorsAndFutureListenersCarryTheContext() throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        List<LNode> got = new CopyOnWriteArrayList<>();
        LNode ctx = LNode.of("test", "wrap");
        AtomicReference<LNode> inRunnable = new AtomicReference<>(), inFunction = new AtomicReference<>(),
                inListener = new AtomicReference<>();
        try (AutoCloseable c = Log.addListener(only("wrap"), got::add)) {
            // Tasks given to the wrapped executor run in the context that was current when execute
            // was called.
            Executor wrapped = Log.wrapExecutor(pool);
            AFuture future = AFuture.make();
            ARunnable r;
            AFunction<Integer, Integer> f;
            Log.push(ctx);
            try {
                // Log.wrap takes the current context at wrap time. r and f run later on the pool
                // thread, after the pop, and still see ctx.
                r = Log.wrap(() -> inRunnable.set(Log.get()));
                f = Log.wrap((Integer v) -> {
                    inFunction.set(Log.get());
                    return v + 1;
                });
                future.addListener(x -> inListener.set(Log.get()));
                // The single-thread pool runs this failing task before the next one. The exception
                // is logged at ERROR in ctx, and the pool goes on with the next task.
                wrapped.execute(() -> {
                    throw new IllegalStateException("task failed");
                });
                wrapped.execute(() -> Log.info("from the pool"));
            } finally {
                Log.pop(ctx);
            }
            pool.submit(r).get(5, TimeUnit.SECONDS);
            assertEquals(3, pool.submit(() -> f.apply(2)).get(5, TimeUnit.SECONDS));
            // The listener was added while ctx was current, so completing the future on another
            // thread runs it in ctx.
            pool.submit(future::done).get(5, TimeUnit.SECONDS);
            assertSame(ctx, inRunnable.get());
            assertSame(ctx, inFunction.get());
            assertSame(ctx, inListener.get());
            // The failing task was logged in the context and the executor went on.
            assertEquals(List.of("task failed", "from the pool"), got.stream().map(n -> n.get(Log.MSG)).toList());
            assertEquals(ERROR, got.get(0).getLevel());
            // A plain task on the same pool thread does not get ctx, so the wrappers did not leave
            // it behind on that thread.
            assertNotSame(ctx, pool.submit(Log::get).get(5, TimeUnit.SECONDS));
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void filtersRegexAndDroppedFields() throws Exception {
        LogFilter f = only("filter");
        // Rules stack up. This chain rejects DEBUG events, text with skip-me or drop-me, and text
        // that does not match .*keep.*. It also removes any "secret" field.
        f.not(n -> n.check(Log.LEVEL, DEBUG));
        f.not("skip-me");
        f.filterRegex(".*keep.*");
        f.notRegex(".*drop-me.*");
        f.drop((n, k, v) -> k.equals("secret"));
        List<LNode> got = new CopyOnWriteArrayList<>();
        LNode ctx = LNode.of("test", "filter");
        try (AutoCloseable c = Log.addListener(f, got::add)) {
            Log.push(ctx);
            try {
                // Only this event passes. The debug event, the two with rejected words and "other"
                // are all held back.
                Log.info("keep", "secret", "s", "open", "o");
                Log.debug("keep");
                Log.info("keep skip-me");
                Log.info("keep drop-me");
                Log.info("other");
            } finally {
                Log.pop(ctx);
            }
        }
        assertEquals(1, got.size());
        LNode n = got.get(0);
        assertNull(n.get("secret"));
        assertEquals("o", n.get("open"));
        assertFalse(n.toString().contains("secret"));
        assertTrue(n.toString().contains("open=o"));
        // A regex must match the whole text of the node.
        LogFilter part = new LogFilter();
        part.filterRegex("keep");
        // A filter's predicate can be tested on a node directly, with no listener involved.
        assertFalse(part.predicate.test(LNode.of(Log.MSG, "keep")));

        // The global filter holds back events from every listener.
        List<LNode> global = new CopyOnWriteArrayList<>();
        LNode gctx = LNode.of("test", "global");
        try (AutoCloseable c = Log.addListener(only("global"), global::add)) {
            Log.push(gctx);
            try {
                // addFilterNot adds to the global Log.filter, which runs before any listener's own
                // filter.
                Log.addFilterNot(e -> "global".equals(e.get("test")));
                Log.info("held back");
                Log.filter.reset();
                Log.info("passed");
            } finally {
                // Resetting in finally clears the global filter even if this test fails, so it
                // does not hold back events in other tests.
                Log.filter.reset();
                Log.pop(gctx);
            }
        }
        assertEquals(List.of("passed"), global.stream().map(e -> e.get(Log.MSG)).toList());
    }

    @Test
    void eventDataHidesTheContextAndFillsMessagePlaceholders() {
        LNode ctx = LNode.of("who", "context", "where", "home");
        LNode n;
        Log.push(ctx);
        try {
            // The "who" in the call's data hides the context's "who", while "where" still comes
            // from the context.
            n = Log.info("$who at $where, $missing", "who", "data");
        } finally {
            Log.pop(ctx);
        }
        assertEquals("data", n.get("who"));
        assertEquals("home", n.get("where"));
        AString s = AString.of();
        Set<String> printed = new HashSet<>();
        n.printMessage(s, printed, null, null);
        // Each $name is replaced by its value, while $missing has no field and stays as written.
        // Only the names that were filled in are added to printed.
        assertEquals("data at home, $missing", s.toString());
        assertEquals(Set.of("who", "where"), printed);
    }
}
