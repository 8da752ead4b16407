/*
 * Defines a future that only signals completion, error or cancellation and carries no value.
 * Static factories hand out the shared AFutureImpl.DONED and AFutureImpl.CANCELED instances or
 * build new AFutureImpl objects. The any and all combinators and the executor-based run methods
 * all delegate to AFutureImpl. toCompletableFuture connects this future to the standard
 * CompletableFuture API, and waitDoneSeconds blocks through that connection.
 */
package io.aether.utils.futures;

import io.aether.utils.flow.Flow;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.ARunnable;
import io.aether.utils.interfaces.ASupplier;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public interface AFuture extends AFutureBase<AFuture> {
    void done();

    boolean tryDone();

    /**
     * Any exception from the bounded get counts as not done, so a timeout, an error, a
     * cancellation or an interruption all return false rather than being thrown.
     */
    default boolean waitDoneSeconds(int seconds){
        try {
            toCompletableFuture().get(seconds, TimeUnit.SECONDS);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    AFuture and(AFuture ar);

    AFuture apply(ARunnable l);

    <T> ARFuture<T> mapRFuture(ASupplier<T> l);

    <T> ARFuture<T> mapRFutureWithDecomposite(ASupplier<ARFuture<T>> l);

    /**
     * Returns the shared DONED instance, so every call yields the same object; completed() returns
     * that same instance.
     */
    static AFuture of() {
        return AFutureImpl.DONED;
    }

    static AFuture make() {
        return new AFutureImpl();
    }

    AFuture to(@NotNull AFuture q);

    static AFuture canceled() {
        return AFutureImpl.CANCELED;
    }

    static AFuture of(Throwable e) {
        return new AFutureImpl(e);
    }

    static AFuture run(Executor executor, AConsumer<AFuture> task) {
        return AFutureImpl.run(executor, task);
    }

    static AFuture run(Executor executor, ARunnable task) {
        return AFutureImpl.run(executor, task);
    }

    /**
     * Differs from any(Collection) only in the callback given to AFutureImpl.any, which is
     * AFutureBase::cancel here and a no-op there.
     */
    static AFuture anyAndCancel(Collection<AFuture> ff) {
        return AFutureImpl.any(ff, AFutureBase::cancel);
    }

    /**
     * The Iterable is first collected into an immutable list through Flow, so the Collection
     * overload can do the work.
     */
    static AFuture any(Iterable<AFuture> ff) {
        return any(Flow.flow(ff).toImmutableList());
    }

    static AFuture any(Collection<AFuture> ff) {
        return AFutureImpl.any(ff, a -> {

        });
    }

    static AFuture all(AFuture... ff) {
        return AFutureImpl.all(ff);
    }

    static AFuture all(Iterator<AFuture> ff) {
        return AFutureImpl.all(ff);
    }

    static AFuture all(Collection<AFuture> ff) {
        return AFutureImpl.all(ff);
    }

    static AFuture completed() {
        return AFutureImpl.DONED;
    }

    static AFuture doThrow(Throwable e){
        return new AFutureImpl(e);
    }

    /**
     * Each call builds a new CompletableFuture and registers three callbacks, one each for
     * success, error and cancellation. Cancellation completes it exceptionally with a
     * CancellationException.
     */
    default CompletableFuture<?> toCompletableFuture(){
        CompletableFuture res = new CompletableFuture();
        to(() -> {
           var rawResult = getNowRaw();
            // The AFutureBaseImpl.NULL marker is turned back into a real null before it reaches
            // the CompletableFuture.
            res.complete(rawResult == AFutureBaseImpl.NULL? null : rawResult);
        });
        onError(res::completeExceptionally);
        onCancel(f -> res.completeExceptionally(new CancellationException("AFuture was canceled")));
        return res;
    }
}
