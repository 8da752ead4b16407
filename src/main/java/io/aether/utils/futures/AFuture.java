/*
 * Declares a future with no result value that ends as done, error or canceled, along with static
 * factories that hand off to AFutureImpl for ready-made, executor-run, first-of and all-of
 * futures. The default toCompletableFuture adapts it to the JDK type by registering done, error
 * and cancel handlers that complete a fresh CompletableFuture, and waitDoneSeconds blocks on that
 * adapter.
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

/**
 * AFuture are futures that have no result, they are either DONE, ERROR, or CANCELED.
 */
public interface AFuture extends AFutureBase<AFuture> {
	void done();

	boolean tryDone();

	/**
	 * Returns false on timeout, interruption, error or cancel, because get throws in each case and
	 * every exception is caught; each call builds a new CompletableFuture.
	 */
	default boolean waitDoneSeconds(int seconds) {
		try {
			toCompletableFuture().get(seconds, TimeUnit.SECONDS);
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	AFuture and(AFuture other);

	default CompletableFuture<?> toCompletableFuture() {
		CompletableFuture<Object> res = new CompletableFuture<>();
		this.to(() -> {
			var rawResult = this.getNowRaw();
			// A completed null is stored internally as the NULL marker and mapped back to null
			// here; any other raw value, including a done marker object, is passed through as is.
			res.complete(rawResult==AFutureBaseImpl.NULL ? null : rawResult);
		});
		onError(res::completeExceptionally);
		// Cancellation surfaces on the JDK side as an exceptional completion with
		// CancellationException.
		onCancel(f -> res.completeExceptionally(new CancellationException("AFuture was canceled")));
		return res;
	}

	AFuture apply(ARunnable task);

	<T> ARFuture<T> mapRFuture(ASupplier<T> t);

	<T> ARFuture<T> mapRFutureWithDecomposite(ASupplier<ARFuture<T>> t);

	static AFuture of() {
		// Returns one shared, already-done instance, so calling done() on it throws
		// IllegalStateException.
		return AFutureImpl.DONED;
	}

	static AFuture make() {
		return new AFutureImpl();
	}

	AFuture to(@NotNull AFuture f);

	static AFuture canceled() {
		return AFutureImpl.CANCELED;
	}

	/**
	 * Returns a future being already in an erroneous state.
	 *
	 * @param e the error
	 */
	static AFuture of(Throwable e) {
		return new AFutureImpl(e);
	}

	static AFuture run(Executor executor, AConsumer<AFuture> task) {
		return AFutureImpl.run(executor, task);
	}

	static AFuture run(Executor executor, ARunnable task) {
		return AFutureImpl.run(executor, task);
	}

	static AFuture anyAndCancel(Collection<AFuture> ff) {
		// Once the first input finishes, every other input is canceled.
		return AFutureImpl.any(ff, AFutureBase::cancel);
	}

	static AFuture any(Iterable<AFuture> ff) {
		// Copied into a list because AFutureImpl.any walks the collection more than once.
		return any(Flow.flow(ff).toImmutableList());
	}

	static AFuture any(Collection<AFuture> ff) {
		// The no-op consumer leaves the inputs that did not finish first untouched.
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

	/* -=-=-=-=-=-=-=-=-=-=-=-=- ALIASES -=-=-=-=-=-=-=-=-=-=-=-=- */

	static AFuture completed() {
		return AFuture.of();
	}

	static AFuture doThrow(Throwable e) {
		return AFuture.of(e);
	}

}
