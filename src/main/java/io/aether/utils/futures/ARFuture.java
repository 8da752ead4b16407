package io.aether.utils.futures;

import io.aether.utils.flow.Flow;
import io.aether.utils.interfaces.A2Function;
import io.aether.utils.interfaces.A3Consumer;
import io.aether.utils.interfaces.A3Function;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.ACallable;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.ARunnable;
import io.aether.utils.tuples.Tuple2;
import io.aether.utils.tuples.Tuple3;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * A future carrying a value of type T; it shares its status handling with AFutureBase.
 */
public interface ARFuture<T> extends AFutureBase<ARFuture<T>> {
	
	static <T> ARFuture<T> of(T value) {
		return ARFutureImpl.of(value);
	}
	
	static <T> ARFuture<T> canceled() {
		return ARFutureImpl.canceled();
	}
	
	
	static <T> ARFuture<T> ofThrow(Throwable throwable) {
		return ARFutureImpl.ofThrow(throwable);
	}
	
	
	static <T> ARFuture<T> run2(Executor executor, ACallable<ARFuture<T>> task) {
		return ARFutureImpl.run2(executor, task);
	}
	
	static <T> ARFuture<T> run(Executor executor, ACallable<T> task) {
		return ARFutureImpl.run(executor, task);
	}
	
	
	static <T> ARFuture<T> anyAndCancel(Flow<ARFuture<T>> ff) {
		return ARFutureImpl.anyAndCancel(ff);
	}
	
	/**
	 * Returns a future that completes with the first of the given futures to complete.
	 */
	
	static <T> ARFuture<T> any(Collection<ARFuture<T>> ff) {
		return ARFutureImpl.any(ff);
	}
	
	static <T> ARFuture<T[]> all(Class<T> elType, Flow<ARFuture<T>> ff) {
		return ARFutureImpl.all(elType, ff);
	}
	
	@SafeVarargs
	static <T> ARFuture<T[]> all(Class<T> elType, ARFuture<T>... ff) {
		return ARFutureImpl.all(elType, ff);
	}
	
	static <T1, T2> ARFuture<Tuple2<T1, T2>> all(ARFuture<T1> f1, ARFuture<T2> f2) {
		return ARFutureImpl.all(f1, f2);
	}
	
	static <T1, T2, T3> ARFuture<Tuple3<T1, T2, T3>> all(ARFuture<T1> f1, ARFuture<T2> f2, ARFuture<T3> f3) {
		return ARFutureImpl.all(f1, f2, f3);
	}
	
	static <T> ARFuture<List<T>> all(@NotNull List<ARFuture<T>> list) {
		return ARFutureImpl.all(list);
	}
	
	static <T1, T2> ARFuture<Tuple2<T1, T2>> all(ARFuture<T1> f1, ARFuture<T2> f2, ABiConsumer<T1, T2> task) {
		return ARFutureImpl.all(f1, f2, task);
	}
	
	static <T1, T2, T3> ARFuture<Tuple3<T1, T2, T3>> all(ARFuture<T1> f1, ARFuture<T2> f2, ARFuture<T3> f3, A3Consumer<T1, T2, T3> task) {
		return ARFutureImpl.all(f1, f2, f3, task);
	}
	
	static <T1, T2, R> ARFuture<R> map(ARFuture<T1> f1, ARFuture<T2> f2, A2Function<T1, T2, R> task) {
		return ARFutureImpl.map(f1, f2, task);
	}
	
	static <T1, T2, T3, R> ARFuture<R> map(ARFuture<T1> f1, ARFuture<T2> f2, ARFuture<T3> f3, A3Function<T1, T2, T3, R> task) {
		return ARFutureImpl.map(f1, f2, f3, task);
	}
	
	/* -=-=-=-=-=-=-=-=-=-=-=-=- GET -=-=-=-=-=-=-=-=-=-=-=-=- */
	
	
	T get();
	
	T get(long timeoutMs);
	
	T getNow();

	
	T getNowElse(T s);
	
	/* -=-=-=-=-=-=-=-=-=-=-=-=- TO -=-=-=-=-=-=-=-=-=-=-=-=- */
	
	/**
	 * Execute a simple handler on the result.
	 */
	
	ARFuture<T> to(AConsumer<T> listener);

	void done(T value);

	boolean tryDone(T value);
	
	/**
	 * Execute a handler on the result using the given executor.
	 */
	ARFuture<T> to2(Executor executor, AConsumer<T> listener);

	
	ARFuture<T> to(AConsumer<T> listener,AConsumer<Throwable> errorListener);
	
	
	ARFuture<T> to(@NotNull AConsumer<T> listener, int timeout, ARunnable task);
	
	/* -=-=-=-=-=-=-=-=-=-=-=-=- OTHER -=-=-=-=-=-=-=-=-=-=-=-=- */
	
	
	static <T> ARFuture<T> make() {
		return new ARFutureImpl<>();
	}
	
	static <T> ARFuture<T> doThrow(Throwable e) {
		// Always builds a new future and fails it through setError.
		ARFuture<T> future = ARFuture.make();
		future.setError(e);
		return future;
	}
	
	ARFuture<T> to(@NotNull ARFuture<T> other);
	
	ARFuture<T> to(@NotNull AFuture other);
	
	ARFutureWithFlag<T> toWithFlag();
	
	AFuture toFuture();
	
	/**
	 * Returns a future with the results of this and the other future.
	 */
	<T2> ARFuture<Tuple2<T,T2>> and(ARFuture<T2> other);
	
	/**
	 * Execute a simple handler on the result, and get another future with it.
	 */
	@NotNull
	<E> ARFuture<E> map(@NotNull AFunction<T,E> mapper);
	
	/**
	 * Execute a simple handler on the result, and get another future with it.
	 */
	@NotNull
	<E> ARFuture<E> mapWL(@NotNull AFunction<T,E> mapper);
	
	/**
	 * Execute a simple handler on the result, that should return a ARFuture, and get another future, that gets the result.
	 */
	@NotNull
	<E> ARFuture<E> mapRFuture(@NotNull AFunction<T,ARFuture<E>> mapper);
	
	/**
	 * Execute a simple handler on the result, and get another future with it.
	 */
	@NotNull
	AFuture mapToFuture(@NotNull AConsumer<T> consumer);
	
	
	/**
	 * Execute a simple handler on the result, and get another future with it.
	 */
	<E> ARFuture<E> mapSafe(@NotNull AFunction<T,E> mapper);

	ARFuture<T> apply(ARunnable task);

	ARFuture<T> apply(AConsumer<T> c);

	/**
	 * Shared by every caller, so they must not be completed, failed or canceled.
	 */
	ARFuture<Boolean> TRUE  = ARFuture.of(true);
	ARFuture<Boolean> FALSE = ARFuture.of(false);
}
