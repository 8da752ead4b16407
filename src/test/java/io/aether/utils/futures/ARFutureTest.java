/*
 * Exercises ARFuture, a future that carries a value, null included, and ends as done, error or
 * canceled. Values move through map, mapRFuture and the static map, and they are combined with
 * and, all and any. The tests check that errors and cancels reach derived futures unchanged and
 * that canceling a derived future reaches its source. They also cover get with timeouts and
 * rethrown errors, getNow fallbacks, and running suppliers on a list used as an executor so the
 * test controls when tasks run.
 */
package io.aether.utils.futures;

import io.aether.utils.flow.Flow;
import io.aether.utils.tuples.Tuple2;
import io.aether.utils.tuples.Tuple3;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Futures with a value (job 2).
 */
class ARFutureTest {

    @Test
    void valueFlowsThroughMapsAndCombinations() {
        ExecutorService ex = Executors.newFixedThreadPool(2);
        try {
            ARFuture<Integer> computed = ARFuture.run(ex, () -> 20);
            ARFuture<String> made = ARFuture.make();
            // The static map waits for both futures and applies the combiner: 20 + 22 = 42.
            ARFuture<Integer> sum = ARFuture.map(computed, made.map(Integer::parseInt), Integer::sum);
            // run2 runs a supplier that returns a future, and mapRFuture completes with that inner
            // future's value.
            ARFuture<String> chained = sum.mapRFuture(v -> ARFuture.run2(ex, () -> ARFuture.of("=" + v)));
            made.done("22");
            assertEquals("=42", chained.get(5000L));
            // and pairs both values in a Tuple2.
            assertEquals(new Tuple2<>(20, "22"), computed.and(made).get(5000L));
            assertEquals("22", made.getNow());
            // toFuture keeps only the status, while toWithFlag keeps the value.
            assertTrue(made.toFuture().isDone());
            assertEquals("22", made.toWithFlag().getNow());
        } finally {
            ex.shutdown();
        }
    }

    @Test
    void getReportsTimeoutErrorAndCancel() {
        ARFuture<String> pending = ARFuture.make();
        // get with a timeout throws TimeoutException while pending, and getNow gives null.
        assertThrows(TimeoutException.class, () -> pending.get(20L));
        assertNull(pending.getNow());
        assertEquals("else", pending.getNowElse("else"));

        Exception e = new Exception("x");
        ARFuture<String> failed = ARFuture.ofThrow(e);
        // get rethrows the stored exception itself, not a wrapper.
        assertSame(e, assertThrows(Exception.class, failed::get));
        assertSame(e, assertThrows(Exception.class, () -> failed.get(1000L)));
        assertEquals("else", failed.getNowElse("else"));
        // doThrow builds a failed future just as ofThrow does.
        assertSame(e, ARFuture.doThrow(e).getError());

        // get on a canceled future throws a RuntimeException.
        assertThrows(RuntimeException.class, () -> ARFuture.canceled().get());
        assertThrows(IllegalStateException.class, () -> ARFuture.of("a").done("b"));
        assertFalse(ARFuture.of("a").tryDone("b"));
        // of(true) returns the shared TRUE constant.
        assertSame(ARFuture.TRUE, ARFuture.of(true));
    }

    @Test
    void nullIsAValue() {
        ARFuture<String> f = ARFuture.make();
        List<String> seen = new ArrayList<>();
        f.to(seen::add);
        f.done(null);
        assertTrue(f.isDone());
        assertNull(f.get());
        // A null value still counts as done, so the fallback is not used.
        assertNull(f.getNowElse("else"));
        ARFuture<String> of = ARFuture.of(null);
        assertTrue(of.isDone());
        of.to(seen::add);
        // Arrays.asList is used because it accepts null elements.
        assertEquals(Arrays.asList(null, null), seen);
    }

    @Test
    void mapAndMapRFuturePassOnErrorsAndCancel() {
        IllegalStateException e = new IllegalStateException();
        ARFuture<String> src = ARFuture.make();
        ARFuture<Object> throwing = src.map(v -> {
            throw e;
        });
        ARFuture<Object> throwingR = src.mapRFuture(v -> {
            throw e;
        });
        ARFuture<Object> failingInner = src.mapRFuture(v -> ARFuture.ofThrow(e));
        ARFuture<Object> throwingSafe = src.mapSafe(v -> {
            throw e;
        });
        src.done("a");
        // mapSafe also reports a throwing mapper as an error.
        assertSame(e, throwingSafe.getError());
        assertEquals(10, ARFuture.of(2).mapSafe(v -> v * 5).get());
        assertSame(e, throwing.getError());
        assertSame(e, throwingR.getError());
        // An inner future that fails passes its error to the outer result.
        assertSame(e, failingInner.getError());

        ARFuture<String> failed = ARFuture.ofThrow(e);
        assertSame(e, failed.map(v -> v).getError());
        assertSame(e, failed.mapRFuture(ARFuture::of).getError());
        assertSame(e, failed.mapToFuture(v -> {
        }).getError());
        assertSame(e, failed.mapSafe(v -> v).getError());
        // A canceled source gives a canceled result in every mapping form.
        assertTrue(ARFuture.<String>canceled().mapSafe(v -> v).isCanceled());
        assertTrue(ARFuture.<String>canceled().map(v -> v).isCanceled());
        assertTrue(ARFuture.<String>canceled().mapRFuture(ARFuture::of).isCanceled());

        // Canceling the mapped future cancels the future the mapper returned.
        ARFuture<String> inner = ARFuture.make();
        ARFuture<String> outer = ARFuture.of("x").mapRFuture(v -> inner);
        outer.cancel();
        assertTrue(inner.isCanceled());

        ARFuture<Integer> target = ARFuture.make();
        ARFuture<Integer> source = ARFuture.make();
        source.to(target);
        target.cancel();
        // Canceling the target also cancels the source it was linked from.
        assertTrue(source.isCanceled());
        AFuture plain = AFuture.make();
        ARFuture<Integer> source2 = ARFuture.make();
        source2.to(plain);
        source2.error(e);
        // Linking to a valueless AFuture passes the error along.
        assertSame(e, plain.getError());
    }

    @Test
    void applyRunsBeforeTheResultCompletes() {
        List<String> order = new ArrayList<>();
        ARFuture<String> src = ARFuture.make();
        ARFuture<String> applied = src.apply(v -> order.add("apply " + v));
        applied.to(v -> order.add("done " + v));
        ARFuture<String> failing = src.apply(() -> {
            throw new IllegalStateException();
        });
        src.done("a");
        // The apply action runs before the returned future completes, so its listener sees the
        // value second.
        assertEquals(List.of("apply a", "done a"), order);
        assertFalse(failing.isFinalStatus());
    }

    @Test
    void allCollectsInOrderAndFailsOnTheFirstFailure() {
        ARFuture<String> a = ARFuture.make(), b = ARFuture.make();
        ARFuture<String[]> arr = ARFuture.all(String.class, a, b);
        ARFuture<List<String>> list = ARFuture.all(List.of(a, b));
        ARFuture<Tuple3<String, String, Integer>> tuple = ARFuture.all(a, b, ARFuture.of(3));
        List<String> task = new ArrayList<>();
        ARFuture.all(a, b, (x, y) -> task.add(x + y));
        b.done("b");
        assertFalse(arr.isFinalStatus() || list.isFinalStatus() || tuple.isFinalStatus());
        a.done("a");
        // Values keep the order of the inputs, not the order in which they finished.
        assertArrayEquals(new String[]{"a", "b"}, arr.getNow());
        assertEquals(List.of("a", "b"), list.getNow());
        assertEquals(new Tuple3<>("a", "b", 3), tuple.getNow());
        assertEquals(List.of("ab"), task);
        // An empty input flow gives an empty array.
        assertEquals(0, ARFuture.all(String.class, Flow.flow(List.<ARFuture<String>>of())).getNow().length);
        assertArrayEquals(new String[]{"a"}, ARFuture.all(String.class, a).getNow());

        Exception e = new Exception();
        ARFuture<String> c = ARFuture.make(), d = ARFuture.make(), g = ARFuture.make();
        ARFuture<String[]> failed = ARFuture.all(String.class, c, d);
        ARFuture<Tuple2<String, String>> failedTuple = ARFuture.all(c, d);
        ARFuture<String[]> canceled = ARFuture.all(String.class, g, d);
        c.error(e);
        g.cancel();
        d.done("d");
        assertSame(e, failed.getError());
        assertSame(e, failedTuple.getError());
        // The first error or cancel decides each result; d finishing afterwards changes nothing.
        assertTrue(canceled.isCanceled());
        // The last input to finish fails after the others succeeded.
        assertSame(e, ARFuture.all(String.class, ARFuture.of("a"), ARFuture.ofThrow(e)).getError());
        assertSame(e, ARFuture.all(ARFuture.of("a"), ARFuture.of("b"), ARFuture.ofThrow(e)).getError());
    }

    @Test
    void anyTakesTheFirstFinisherAndAnyAndCancelCancelsTheRest() {
        ARFuture<String> a = ARFuture.make(), b = ARFuture.make();
        ARFuture<String> any = ARFuture.any(List.of(a, b));
        b.done("b");
        a.done("a");
        // b finished first, so a's later value is ignored.
        assertEquals("b", any.getNow());

        ARFuture<String> c = ARFuture.make(), d = ARFuture.make(), g = ARFuture.make();
        ARFuture<String> first = ARFuture.anyAndCancel(Flow.flow(c, d, g));
        Exception e = new Exception();
        d.error(e);
        assertSame(e, first.getError());
        // An error from the first finisher wins, and the other inputs are canceled.
        assertTrue(c.isCanceled() && g.isCanceled());

        ARFuture<String> h = ARFuture.make(), k = ARFuture.make();
        ARFuture<String> canceled = ARFuture.any(List.of(h, k));
        h.cancel();
        assertTrue(canceled.isCanceled());
        // A cancel of one input cancels the result of any, while the other input stays pending.
        assertFalse(k.isFinalStatus());
    }

    @Test
    void runOnAnExecutorReportsErrorsAndKeepsACancel() {
        List<Runnable> queue = new ArrayList<>();
        Exception e = new Exception();
        ARFuture<String> failed = ARFuture.run(queue::add, () -> {
            throw e;
        });
        ARFuture<String> canceled = ARFuture.run(queue::add, () -> "late");
        // Canceled before the queued task runs; the test expects the canceled status to remain.
        canceled.cancel();
        ARFuture<String> failed2 = ARFuture.run2(queue::add, () -> {
            throw e;
        });
        queue.forEach(Runnable::run);
        assertSame(e, failed.getError());
        assertTrue(canceled.isCanceled());
        // A run2 supplier that throws fails the result just as run does.
        assertSame(e, failed2.getError());

        List<String> seen = new ArrayList<>();
        ARFuture<String> src = ARFuture.make();
        src.to2(queue::add, seen::add);
        src.done("v");
        // to2 delivers through the executor, so nothing is seen until the queued task runs.
        assertTrue(seen.isEmpty());
        // The last queued task is the delivery that to2 added.
        queue.get(queue.size() - 1).run();
        assertEquals(List.of("v"), seen);
    }
}
