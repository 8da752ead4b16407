/*
 * Implements the shared future state with two volatile fields changed by VarHandle
 * compare-and-set: result, which moves once from null to a final value, and tasks, a linked stack
 * of listeners. updateStatus wins that single move and then pingListeners swaps the stack for
 * NOP_TASK and runs each listener; a listener added after the swap runs at once in the caller's
 * thread. All status queries read result: a Throwable means error, CANCEL_VALUE means canceled,
 * and any other non-null value means done. Waiting, timeouts and the to, onError and onCancel
 * helpers are all built on addListener.
 */
package io.aether.utils.futures;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.utils.CTypeI;
import io.aether.utils.RU;
import io.aether.utils.TimeoutChecker;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.ARunnable;

import java.lang.invoke.VarHandle;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

abstract class AFutureBaseImpl<Self extends AFutureBase<Self>> implements AFutureBase<Self> {
	/**
	 * Marks a completed null value so that result stays non-null once final; null itself means
	 * pending.
	 */
	static final Object NULL = new Object();
	/**
	 * Identity marker compared with ==, so no other object can be mistaken for a cancel.
	 */
	static final Object CANCEL_VALUE = new Object();

	static final VarHandle OFFSET_RESULT = CTypeI.of(AFutureBaseImpl.class).getFieldVarHandle("result");

	static final VarHandle TASKS = CTypeI.of(AFutureBaseImpl.class).getFieldVarHandle("tasks");

	/**
	 * Sentinel stored in tasks after the listeners have fired; addListener runs a listener
	 * directly when it sees it.
	 */
	final static Task<?> NOP_TASK = new Task<>(d -> {
	}, null, null);

	@SuppressWarnings("all")
	private final static boolean DISABLE_TIMEOUT = false;

	volatile Object result;

	/**
	 * Head of a stack pushed newest-first, so listeners run in reverse order of registration.
	 */
	volatile Task<Self> tasks;


	@Override
	public Self onCancel(ARunnable l) {
		return onCancel(f -> l.run());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Self onCancel(AConsumer<Self> l) {
		// The listener fires on every final status but forwards only the cancel case.
		addListener(f -> {
			if (f.isCanceled())
				l.accept(f);
		});
		return RU.cast(this);
	}

	@Override
	public Self onError(AConsumer<Throwable> l) {
		addListener(f -> {
			if (f.isError())
				l.accept(f.getError());
		});
		return (Self) this;
	}

	@Override
	public Self onError(AFuture l) {
		return onError(l::error);
	}

	@Override
	public Self onError(ARFuture<?> l) {
		return onError(l::error);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFinalStatus() {
		return result != null;
	}

	/**
	 * Blocks until any final status, including error or cancel. If addListener returns false the
	 * status is already final, so there is nothing to wait for; the loop rechecks under the lock
	 * so a notify that arrives before wait is not lost.
	 */
	public void waitSuccessful() {
		if(isFinalStatus()) return;
		var self = this;
		if(!addListener(c->{
			synchronized (self) {
				self.notifyAll();
			}
		})) return;

		try {
			synchronized (self) {
				while (!isFinalStatus()) self.wait();
			}
		} catch (InterruptedException e) {
			RU.error(e);
		}
	}

	public boolean waitSuccessful(long timeout) {
		if(isFinalStatus()) return true;
		var self = this;
		if(!addListener(c->{
			synchronized (self) {
				self.notifyAll();
			}
		})) return true;

		try {
			var begin = RU.time();
			synchronized (self) {
				while (!isFinalStatus()){
					// The remaining time is recomputed after every wake so that early wakeups do
					// not stretch the total; with a timeout of 100, waking after 30 leaves 70.
					var remaining  = timeout-(RU.time()-begin);
					if(remaining <=0)
						return false;
					else
						self.wait(remaining);
				}
				return true;
			}
		} catch (InterruptedException e) {
			return RU.error(e);
		}
	}

	@Override
	public boolean isError() {
		return result instanceof Throwable;
	}

	@Override
	public Self error(Throwable e) {
		updateStatus(e);
		return (Self) this;
	}

	@Override
	public Throwable getError() {
		// Only meaningful when isError(): on a pending future it returns null, and on a done or
		// canceled one the cast throws ClassCastException.
		return (Throwable) result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setError(Throwable e) {
		updateStatus(e);
	}

	@Override
	public boolean updateStatus(Object result) {
		// Mapping null to NULL lets the compare-and-set from null succeed while the future still
		// reads as final.
		if (result==null) result=NULL;

		// Only the first caller wins; later calls return false and change nothing, so done, error
		// and cancel can race and exactly one sticks.
		if (OFFSET_RESULT.compareAndSet(this, null, result)) {
			// Listeners run in the thread that set the status.
			pingListeners();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isNotDone() {
		return !isDone();
	}

	@Override
	public boolean isDone() {
		return isFinalStatus() && !isError() && !isCanceled();
	}

	@Override
	public boolean isCanceled() {
		return result == CANCEL_VALUE;
	}

	@Override
	public void cancel() {
		updateStatus(CANCEL_VALUE);
	}

	@Override
	public Self timeoutError(int seconds, String text) {
		// No timer is started for a future that is already final; the listener stops the checker
		// once the future finishes.
		if (DISABLE_TIMEOUT || isFinalStatus()) return (Self) this;
		var tc = TimeoutChecker.error(seconds, () -> {
			TimeoutException er = new TimeoutException(text);
			// If the future finished first, this setError changes nothing because updateStatus
			// fails.
			setError(er);
			return text;
		});
		addListener(c -> tc.done());
		return (Self) this;
	}

	@Override
	public Self timeout(int seconds, ARunnable task) {
		if (DISABLE_TIMEOUT || isFinalStatus()) return (Self) this;
		var tc = TimeoutChecker.error(seconds, () -> {
			task.run();
			return "";
		});
		addListener(c -> tc.done());
		return (Self) this;
	}

	@Override
	public Self timeoutMs(long ms, ARunnable task) {
		if (DISABLE_TIMEOUT || isFinalStatus()) return RU.cast(this);
		var tc = TimeoutChecker.errorMs(ms, () -> {
			task.run();
			return "";
		});
		addListener(c -> tc.done());
		return RU.cast(this);
	}

	@Override
	public Self timeoutMs(long ms, AConsumer<Self> task) {
		if (DISABLE_TIMEOUT || isFinalStatus()) return RU.cast(this);
		var tc = TimeoutChecker.errorMs(ms, () -> {
			task.accept(RU.cast(this));
			return "";
		});
		addListener(c -> tc.done());
		return RU.cast(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addListener(AConsumer<Self> l) {
		assert l != null;
		Task old;
		LNode logContext=null;
		do {
			old = tasks;
			// NOP_TASK means the listeners have already fired, so this one runs now and false is
			// returned.
			if (old == NOP_TASK) {
				l.accept((Self) this);
				return false;
			}

			// The log context is captured once, outside the retries, and pushed by pingListeners
			// around the listener's run.
			if(logContext == null) logContext = Log.of();
		} while (!TASKS.compareAndSet(this, old, new Task<>(l, old,logContext)));

		return true;
	}

	/**
	 * The stack is swapped for NOP_TASK before anything runs, so a concurrent addListener either
	 * lands in the detached chain or sees NOP_TASK and runs itself; in both cases each listener
	 * runs once.
	 */
	private void pingListeners() {
		Task<Self> t;
		Self self = (Self)this;
		do {
			t = tasks;
			if (t == NOP_TASK) {
				return;
			}
		} while (!TASKS.compareAndSet(this, t, NOP_TASK));


		// An Exception from one listener is logged and the walk continues with the next.
		while (t != null) {
			Log.push(t.logContext);
			try {
				t.task.accept(self);
			} catch (Exception e) {
				Log.error(e);
			} finally {
				Log.pop(t.logContext);
			}
			t = t.next;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Self to(Executor executor, ARunnable t) {
		if (isDone()) {
			executor.execute(t);
			return (Self) this;
		}

		// The future ended in error or cancel, so the task never runs.
		if (isFinalStatus()) {
			return (Self) this;
		}

		addListener(s -> {
			if (s.isDone()) {
				executor.execute(t);
			}
		});
		return (Self) this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Self to(ARunnable t) {
		// Runs inline if already done, otherwise later in the completing thread; skipped on error
		// or cancel.
		if (isDone()) {
			t.run();
		} else {
			addListener(s -> {
				if (s.isDone()) {
					t.run();
				}
			});
		}
		return RU.cast(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getNowRaw() {
		return result;
	}

	/**
	 * An immutable stack node whose next points to the previously added listener.
	 */
	protected final static class Task<Self> {
		public final AConsumer<Self> task;
		public final Task<Self> next;

		public final LNode logContext;

		public Task(AConsumer<Self> task, Task<Self> next,LNode logContext) {
			this.task = task;
			this.next = next;
			this.logContext = logContext;
		}
	}

	@Override
	public boolean tryError(@NotNull Throwable error) {
		// Null is rejected up front because updateStatus would store it as NULL, which reads as
		// done; unlike error(), this returns whether this call set the status.
		Objects.requireNonNull(error);
		return updateStatus(error);
	}

	@Override
	public Self tryCancel() {
		// Whether the cancel won is ignored; this is returned either way.
		updateStatus(CANCEL_VALUE);
		return RU.cast(this);
	}

}
