/*
 * A concrete future with no result value; a done future holds the private DONE_VALUE marker.
 * Static helpers build shared pre-finished instances, executor-run tasks, and any/all combinators.
 * The combinators listen on their inputs and push the first decisive status into a fresh future
 * via updateStatus, so later outcomes are dropped. The map methods link into ARFuture by listening
 * and forwarding done, error or cancel.
 */
package io.aether.utils.futures;

import io.aether.logger.Log;
import io.aether.utils.flow.Flow;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.ARunnable;
import io.aether.utils.interfaces.ASupplier;

import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

final class AFutureImpl extends AFutureBaseImpl<AFuture> implements AFuture {


	/**
	 * A null e is stored as the NULL marker, which gives a done future rather than an error.
	 */
	AFutureImpl(Throwable e) {
		super();
		setError(e);
	}

	AFutureImpl() {
	}

	@Override
	public String toString() {
		return "AFuture(" +
				(isDone() ? "done:" : isError() ? "error:" : isCanceled() ? "canceled" : "")
				+ result + ")";
	}

	/* -=-=-=-=-=-=-=-=-=-=-=-=- METHODS -=-=-=-=-=-=-=-=-=-=-=-=- */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AFuture and(AFuture f) {
		return all(this, f);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AFuture apply(ARunnable t) {
		// The result is marked done even if the task throws, since the failure is only logged. If
		// this future ends in error or cancel, the task is not run and res stays pending.
		AFuture res = new AFutureImpl();
		to(() -> {
			try {
				t.run();
			} catch (Throwable e) {
				Log.error(e);
			}
			res.done();
		});
		return res;
	}

	@Override
	public void done() {
		// Throws if any final status is already set, including cancel or error.
		if (!updateStatus(DONE_VALUE))
			throw new IllegalStateException();
	}

	@Override
	public boolean tryDone() {
		return updateStatus(DONE_VALUE);
	}

	@Override
	public <T> ARFuture<T> mapRFuture(ASupplier<T> t) {
		ARFuture<T> res = new ARFutureImpl<>();
		// The supplier runs only on done; if it throws, the exception becomes res's error.
		addListener(f -> {
			if (f.isDone()) {
				try {
					res.done(t.get());
				} catch (Throwable e) {
					res.error(e);
				}
			} else if (f.isError())
				res.error(f.getError());
			else if (f.isCanceled())
				res.cancel();
		});
		return res;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> ARFuture<T> mapRFutureWithDecomposite(ASupplier<ARFuture<T>> t) {
		ARFuture<T> res = ARFuture.make();
		addListener(f -> {
			// A source that failed or was canceled passes that on, and the supplier is not run.
			if (f.isError()) {
				res.error(f.getError());
				return;
			} else if (f.isCanceled()) {
				res.cancel();
				return;
			}
			try {
				var v = t.get();
				// A null supplier result completes res with null instead of chaining.
				if (v == null) {
					res.done(null);
				} else {
					v.to(res);
				}
			} catch (Throwable e) {
				res.error(e);
			}
		});
		return res;
	}

	@NotNull
	public AFuture to(@NotNull AFuture f) {
		// Links both directions: whichever future finishes first copies its raw result, marker
		// values included, to the other. The other's listener then fails updateStatus because this
		// side is already final.
		f.addListener(c -> updateStatus(c.getNowRaw()));
		addListener(c -> f.updateStatus(c.getNowRaw()));
		return this;
	}

	/* -=-=-=-=-=-=-=-=-=-=-=-=- STATIC -=-=-=-=-=-=-=-=-=-=-=-=- */


	final static AFuture DONED  = new AFutureImpl();
	final static AFuture CANCELED = new AFutureImpl();


	private static final Object DONE_VALUE = new Object(){
		@Override
		public String toString() {
			return "DONE";
		}
	};

	static {
		// This block must stay below DONE_VALUE, because static initializers run in source order;
		// an earlier run would pass null, which is stored as NULL.
		DONED.updateStatus(DONE_VALUE);
		CANCELED.cancel();
	}
	
	
	/**
	 * The task receives the future and may cancel it. If the task finishes the future itself, the
	 * following done() throws, which is caught, and setError then changes nothing.
	 */
	static AFuture run(Executor executor, AConsumer<AFuture> task) {
		AFuture f = new AFutureImpl();
		executor.execute(() -> {
			try {
				task.accept(f);
				if (!f.isCanceled()) f.done();
			} catch (Throwable e) {
				f.setError(e);
			}
		});
		return f;
	}

	static AFuture run(Executor executor, ARunnable task) {
		AFuture f = new AFutureImpl();
		executor.execute(() -> {
			try {
				// A future canceled before the executor starts skips the task and stays canceled.
				if (!f.isCanceled()) task.run();
				if (!f.isCanceled()) f.done();
			} catch (Throwable e) {
				f.setError(e);
			}
		});
		return f;
	}

	
	/**
	 * A single input is returned as is. With an empty collection no listener is added and the
	 * result never finishes.
	 */
	static AFuture any(Collection<AFuture> ff, AConsumer<AFuture> other) {
		if (ff.size() == 1) {
			return ff.iterator().next();
		}
		// Only a done input short-circuits here; an input that already failed or was canceled is
		// handled by its listener, which addListener runs at once.
		for (AFuture a : ff) if (a.isDone()) return a;

		var res  = new AFutureImpl();

		for (AFuture a : ff) {
			a.addListener(c -> {
				// The first input to reach any final status copies its raw result, including error
				// or cancel. Winning updateStatus ensures that other is applied to the remaining
				// inputs only once.
				if (!res.isDone() && c.isFinalStatus()&&res.updateStatus(((AFutureBaseImpl<?>)c).result)) {
					//first result came through
					for (AFuture aa : ff) {
						if (aa == c) continue;
						other.accept(aa);
					}
				}
			});
		}
		return res;
	}

	
	static AFuture all(AFuture... ff) {
		if (ff.length == 0) {
			return AFuture.of();
		}

		return all(ObjectList.of(ff).iterator());
	}
	
	static AFuture all(Collection<AFuture> ff) {
		if (ff.isEmpty()) {
			return AFuture.of();
		}

		return all(ff.iterator());
	}
	
	
	static AFuture all(Iterator<AFuture> ff) {
		AFuture res = new AFutureImpl();
		AFuture[] fff = Flow.flow(ff).toArray(AFuture.class);

		// An empty iterator yields the shared done future.
		if (fff.length == 0) return AFuture.of();


		// starts at 1 so the result cannot complete before every input is counted
		AtomicInteger counter = new AtomicInteger(1);

		AConsumer<AFuture> listener = t->{
			// Once res is final, later inputs are ignored, so the first error or cancel is the one
			// kept.
			if (res.isFinalStatus()) return;
			if (t.isDone()) {
				// counter holds the inputs still pending, plus one until the loop below has counted
				// them all, so reaching zero means all of them succeeded.
				if (counter.decrementAndGet() == 0) {
					res.done();
				}
			} else if (t.isError()) {
				res.setError(t.getError());
			} else if (t.isCanceled()) {
				res.cancel();
			}
		};

		boolean allDone = true;
		// An input that has already failed or been canceled is copied to res at once, and the rest
		// are not listened to. Done inputs add nothing to the count.
		for (AFuture aFuture : fff) {
			AFutureBaseImpl<?> implFuture = (AFutureBaseImpl<?> )aFuture;
			if(implFuture.isFinalStatus()) {
				if(implFuture.isError()||implFuture.isCanceled()) {
					//-- propagate the error to the result --
					res.updateStatus(implFuture.getNowRaw());
					return res;
				}
			} else {
				allDone = false;
				//requires an increment
				counter.incrementAndGet();
				// The listener may run immediately if the input finished after the check above;
				// the extra 1 in the counter keeps res from completing mid-loop.
				aFuture.addListener(listener);
			}
		}
		if(allDone){ //if there was no future that was not done then the all is also done :)
			res.done();
		} else if (counter.decrementAndGet() == 0) {
			res.done();
		}
		return res;
	}

}
