package io.aether.utils.futures;

import io.aether.utils.RU;
import io.aether.utils.ToString;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.ARunnable;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * The future interface contains the common parts.
 */
public interface AFutureBase<Self extends AFutureBase<Self>> extends ToString {

	/**
	 * Register a handler for cancelation.
	 */
	Self onCancel(ARunnable l);

	/**
	 * Sets the final status if none is set yet, returns true on success.
	 */
	boolean updateStatus(Object result);

	/**
	 * Register a handler for cancelation, the future is passed.
	 */
	Self onCancel(AConsumer<Self> l);

	/**
	 * Register a handler for errors.
	 */
	Self onError(AConsumer<Throwable> l);

	/**
	 * Forward errors to the given future.
	 */
	Self onError(AFuture l);

	/**
	 * Forwards errors to a result-carrying future, like the AFuture overload.
	 */
	Self onError(ARFuture<?> l);

	/**
	 * Returns true if the future is not in Pending state.
	 */
	boolean isFinalStatus();

	/**
	 * Returns true if the future is in an error state.
	 */
	boolean isError();

	Self error(Throwable e);

	/**
	 * Returns the actual error.
	 */
	Throwable getError();

	/**
	 * Puts the future into an error state.
	 */
	void setError(Throwable e);


	boolean isNotDone();

	/**
	 * True only for success; error and cancel are final states but not done.
	 */
	boolean isDone();

	boolean isCanceled();

	/**
	 * cancels the future.
	 */
	void cancel();


	/**
	 * After the given seconds, fails the future with a TimeoutException carrying the text, unless
	 * it finished first.
	 */
	Self timeoutError(int seconds, String text);

	Self timeout(int seconds, ARunnable task);

	Self timeoutMs(long ms, ARunnable task);
	Self timeoutMs(long ms, AConsumer<Self> task);
	/**
	 * Add a listener.
	 *
	 * @return true if the listener was added, else the listener is already called.
	 */
	boolean addListener(AConsumer<Self> l);

	/**
	 * Add a listener. Same as {@link #addListener(AConsumer)} but retuns this.
	 */
	default Self addListener2(AConsumer<Self> l) {
		// The boolean is dropped, so the listener may already have run on this thread before the
		// return.
		this.addListener(l);
		return RU.cast(this);
	}

	/**
	 * Runs the task on the executor once this future is done.
	 */
	Self to(Executor executor, ARunnable task);

	/**
	 * Runs the task once this future is done.
	 */
	Self to(ARunnable task);

	/**
	 * Returns the future raw internal value.
	 */
	Object getNowRaw();

	/**
	 * Returns false if the future already had a final status; the error is then dropped.
	 */
	boolean tryError(@NotNull Throwable error);

	/**
	 * Whether the cancel won is not reported; use isCanceled() to check.
	 */
	Self tryCancel();
}
