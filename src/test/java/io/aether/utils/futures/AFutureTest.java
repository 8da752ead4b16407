/*
 * Exercises AFuture, a future without a value that reaches one final status: done, error or
 * canceled. The tests show that the first final status sticks, that later attempts are refused or
 * ignored, and that each listener fires once, with late listeners run at once on the caller's
 * thread. They cover the combinators all, any and anyAndCancel, linking with to, and mapping into
 * ARFuture, with errors and cancels passed along. Tasks run on executors, including a plain list
 * used as an executor so the test decides when queued tasks run, and timeouts use the shared
 * scheduler.
 */
package io.aether.utils.futures;

import io.aether.utils.RU;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Futures without a value (job 1).
 */
class AFutureTest {

    @Test
    void chainAndCombineOnAnExecutor() throws Exception {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            // The empty task completes the future once the executor thread runs it.
            AFuture ran = AFuture.run(ex, () -> {
            });
            AFuture manual = AFuture.make();
            AtomicInteger applied = new AtomicInteger();
            // both waits for ran and manual, apply runs its action after both, and mapRFuture
            // turns that into a value "v".
            AFuture both = ran.and(manual);
            AFuture after = both.apply(applied::incrementAndGet);
            ARFuture<String> mapped = after.mapRFuture(() -> "v");
            // manual is still pending, so nothing downstream can be final yet.
            assertFalse(after.isFinalStatus());
            manual.done();
            assertTrue(after.waitDoneSeconds(5));
            both.toCompletableFuture().get(5, TimeUnit.SECONDS);
            assertEquals("v", mapped.get(5000L));
            // The apply action ran exactly once.
            assertEquals(1, applied.get());
        } finally {
            ex.shutdown();
        }
    }

    @Test
    void firstFinalStatusWinsAndListenersFireOnce() {
        AFuture f = AFuture.make();
        AtomicInteger to = new AtomicInteger(), any = new AtomicInteger(), err = new AtomicInteger(), can = new AtomicInteger();
        f.to(() -> to.incrementAndGet());
        f.onError(e -> err.incrementAndGet());
        f.onCancel(() -> can.incrementAndGet());
        // Returns true while the future is pending, which means the listener was queued.
        assertTrue(f.addListener(x -> any.incrementAndGet()));
        f.addListener(x -> {
            throw new IllegalStateException("a failing listener does not stop the others");
        });
        // The first tryDone wins; a second returns false rather than throwing.
        assertTrue(f.tryDone());
        assertFalse(f.tryDone());
        // done, unlike tryDone, throws once a final status is set.
        assertThrows(IllegalStateException.class, f::done);
        // cancel, setError, tryError and tryCancel after done do not throw and leave the status
        // unchanged.
        f.cancel();
        f.setError(new Exception());
        assertFalse(f.tryError(new Exception()));
        f.tryCancel();
        assertTrue(f.isDone());
        assertFalse(f.isError() || f.isCanceled());
        // Late listeners run at once, on this thread, and are not queued.
        AtomicBoolean late = new AtomicBoolean();
        // Returns false because the listener ran immediately instead of being queued.
        assertFalse(f.addListener(x -> late.set(true)));
        assertTrue(late.get());
        f.to(() -> to.incrementAndGet());
        // to fired twice (once at completion and once late), the generic listener once, and the
        // error and cancel listeners never; the throwing listener did not block the rest.
        assertEquals(List.of(2, 1, 0, 0), List.of(to.get(), any.get(), err.get(), can.get()));
    }

    @Test
    void errorAndCancelAreFinalButNotDone() {
        Exception e = new Exception("x");
        AFuture failed = AFuture.make();
        List<Throwable> errors = new ArrayList<>();
        failed.onError(errors::add);
        AtomicBoolean ran = new AtomicBoolean();
        failed.to(() -> ran.set(true));
        failed.error(e);
        // Error is final but not done, so the success callback registered with to never runs.
        assertTrue(failed.isFinalStatus() && failed.isError() && failed.isNotDone());
        assertSame(e, failed.getError());
        assertEquals(List.of(e), errors);
        assertFalse(ran.get());
        assertThrows(IllegalStateException.class, failed::done);
        // The CompletableFuture view wraps the original error as the cause of an
        // ExecutionException.
        ExecutionException ee = assertThrows(ExecutionException.class, () -> failed.toCompletableFuture().get(1, TimeUnit.SECONDS));
        assertSame(e, ee.getCause());
        // waitDoneSeconds returns false for a future that ended in error.
        assertFalse(failed.waitDoneSeconds(1));

        AFuture canceled = AFuture.make();
        AtomicInteger onCancel = new AtomicInteger();
        canceled.onCancel(() -> onCancel.incrementAndGet());
        // Both the no-argument and the one-argument onCancel listeners fire.
        canceled.onCancel(c -> onCancel.incrementAndGet());
        canceled.cancel();
        // A canceled future refuses tryDone.
        assertFalse(canceled.tryDone());
        assertTrue(canceled.isCanceled() && canceled.isFinalStatus() && !canceled.isDone());
        assertEquals(2, onCancel.get());
        assertThrows(CancellationException.class, () -> canceled.toCompletableFuture().get(1, TimeUnit.SECONDS));

        assertTrue(AFuture.of().isDone());
        assertThrows(IllegalStateException.class, () -> AFuture.of().done());
        assertTrue(AFuture.canceled().isCanceled());
        assertSame(e, AFuture.of(e).getError());
    }

    @Test
    void allWaitsForEveryInputAndStopsAtTheFirstFailure() {
        // all with no inputs completes at once.
        assertTrue(AFuture.all().isDone());
        assertTrue(AFuture.all(List.of()).isDone());

        AFuture a = AFuture.make(), b = AFuture.make();
        AFuture all = AFuture.all(a, b);
        a.done();
        // One of two inputs done is not enough.
        assertFalse(all.isFinalStatus());
        b.done();
        assertTrue(all.isDone());

        Exception e = new Exception();
        AFuture c = AFuture.make(), d = AFuture.make();
        AFuture failed = AFuture.all(List.of(c, d));
        c.error(e);
        assertSame(e, failed.getError());
        // The first error decides the result; later completions do not change it.
        d.done();
        assertSame(e, failed.getError());

        AFuture g = AFuture.make();
        // In the iterator form, canceling one input cancels the combined future.
        AFuture canceled = AFuture.all(List.of(g, AFuture.make()).iterator());
        g.cancel();
        assertTrue(canceled.isCanceled());

        // An input that has already failed fails the result at once, even though the other input
        // is still pending.
        assertSame(e, AFuture.all(AFuture.make(), AFuture.of(e)).getError());
    }

    @Test
    void anyTakesTheFirstFinisherAndAnyAndCancelCancelsTheRest() {
        AFuture a = AFuture.make(), b = AFuture.make();
        AFuture any = AFuture.any(List.of(a, b));
        b.done();
        assertTrue(any.isDone());
        // any leaves the other inputs untouched, and their later errors are ignored.
        assertFalse(a.isFinalStatus());
        a.error(new Exception());
        assertTrue(any.isDone());

        AFuture c = AFuture.make(), d = AFuture.make(), g = AFuture.make();
        AFuture first = AFuture.anyAndCancel(List.of(c, d, g));
        d.done();
        assertTrue(first.isDone());
        // anyAndCancel cancels every input that did not finish first.
        assertTrue(c.isCanceled() && g.isCanceled());

        Exception e = new Exception();
        AFuture h = AFuture.make(), k = AFuture.make();
        AFuture failed = AFuture.anyAndCancel(List.of(h, k));
        h.error(e);
        // An error from the first finisher also wins, and the rest are canceled.
        assertSame(e, failed.getError());
        assertTrue(k.isCanceled());

        AFuture done = AFuture.of();
        // If an input is already done, any returns that same instance.
        assertSame(done, AFuture.any(List.of(AFuture.make(), done)));
    }

    @Test
    void linkedFuturesAndMappingPassOnEveryStatus() {
        AFuture src = AFuture.make(), dst = AFuture.make();
        src.to(dst);
        // Canceling the target of to also cancels the source.
        dst.cancel();
        assertTrue(src.isCanceled());

        Exception e = new Exception();
        AFuture failing = AFuture.make();
        ARFuture<Integer> mapped = failing.mapRFuture(() -> 1);
        failing.error(e);
        assertSame(e, mapped.getError());

        AFuture canceled = AFuture.make();
        ARFuture<Integer> mappedCanceled = canceled.mapRFuture(() -> 1);
        canceled.cancel();
        assertTrue(mappedCanceled.isCanceled());

        AFuture ok = AFuture.make();
        // The decomposite form completes with the inner future's value rather than with the future
        // itself.
        ARFuture<Integer> decomposed = ok.mapRFutureWithDecomposite(() -> ARFuture.of(7));
        // A supplier that throws fails the mapped future with the same exception.
        ARFuture<Integer> throwing = ok.mapRFuture(() -> {
            throw e;
        });
        ok.done();
        assertEquals(7, decomposed.getNow());
        assertSame(e, throwing.getError());

        // A failed or canceled source passes that on, and the supplier is not run.
        AtomicBoolean supplied = new AtomicBoolean();
        AFuture failingToo = AFuture.make(), canceledToo = AFuture.make();
        ARFuture<Integer> failedDecomposed = failingToo.mapRFutureWithDecomposite(() -> {
            supplied.set(true);
            return ARFuture.of(7);
        });
        ARFuture<Integer> canceledDecomposed = canceledToo.mapRFutureWithDecomposite(() -> ARFuture.of(7));
        failingToo.error(e);
        canceledToo.cancel();
        assertSame(e, failedDecomposed.getError());
        assertTrue(canceledDecomposed.isCanceled());
        assertFalse(supplied.get());
    }

    @Test
    void runOnAnExecutorReportsErrorsAndSkipsCanceledTasks() throws Exception {
        List<Runnable> queue = new ArrayList<>();
        AtomicBoolean ran = new AtomicBoolean();
        // queue::add works as an executor that only collects tasks; nothing runs until forEach.
        AFuture skipped = AFuture.run(queue::add, () -> ran.set(true));
        // Canceled before its queued task runs, so the task body is skipped.
        skipped.cancel();
        Exception e = new Exception("task");
        AFuture failed = AFuture.run(queue::add, () -> {
            throw e;
        });
        // The task receives its own future and can end it with a cancel.
        AFuture selfCanceled = AFuture.run(queue::add, f -> f.cancel());
        queue.forEach(Runnable::run);
        assertFalse(ran.get());
        assertTrue(skipped.isCanceled());
        assertSame(e, failed.getError());
        assertTrue(selfCanceled.isCanceled());

        AFuture src = AFuture.make();
        CountDownLatch onExecutor = new CountDownLatch(1);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            // The listener runs on the executor thread; the latch confirms it ran.
            src.to(ex, onExecutor::countDown);
            src.done();
            assertTrue(onExecutor.await(5, TimeUnit.SECONDS));
        } finally {
            ex.shutdown();
        }
    }

    @Test
    void timeoutsFireOnlyWhilePending() throws Exception {
        AFuture slow = AFuture.make();
        // After the delay, the pending future fails with a TimeoutException carrying the given
        // message.
        slow.timeoutError(1, "too slow");
        ExecutionException ee = assertThrows(ExecutionException.class, () -> slow.toCompletableFuture().get(5, TimeUnit.SECONDS));
        assertInstanceOf(TimeoutException.class, ee.getCause());
        assertEquals("too slow", ee.getCause().getMessage());

        AFuture pending = AFuture.make();
        // The callback receives the future and cancels it when the time runs out.
        pending.timeoutMs(10, f -> f.tryCancel());
        assertThrows(CancellationException.class, () -> pending.toCompletableFuture().get(5, TimeUnit.SECONDS));

        AtomicBoolean fired = new AtomicBoolean();
        AFuture quick = AFuture.make();
        quick.timeoutMs(20, () -> fired.set(true));
        // Completed before its 20 ms timeout, which must therefore be dropped.
        quick.done();
        // One scheduler thread runs the tasks in time order: once a later one has run, an
        // uncancelled timeout would have run too.
        CountDownLatch later = new CountDownLatch(1);
        RU.schedule(60, later::countDown);
        assertTrue(later.await(5, TimeUnit.SECONDS));
        assertFalse(fired.get());
        assertTrue(quick.isDone());
    }
}
