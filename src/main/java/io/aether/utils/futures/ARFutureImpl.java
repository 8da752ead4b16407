/*
 * A value-carrying future whose inherited result slot settles once, as done, error or canceled,
 * with listeners added through the inherited addListener. A done value is stored in result with
 * null replaced by the NULL sentinel, so a stored null differs from no result, and every reader
 * maps NULL back to null. Instance methods chain a new future off this one (map, mapRFuture,
 * apply, to) by adding a listener that copies the outcome across. Static helpers build constant,
 * canceled, failed or executor-driven futures, and combine several futures through any and all.
 * The combining helpers fill a plain array through a volatile VarHandle, and an AtomicInteger
 * countdown picks the listener that completes the result.
 */
package io.aether.utils.futures;

import io.aether.logger.Log;
import io.aether.utils.AString;
import io.aether.utils.RU;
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

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

class ARFutureImpl<T> extends AFutureBaseImpl<ARFuture<T>> implements ARFuture<T> {
    /**
     * Shared completed futures that of hands out for Boolean values, so no new instance is made
     * per boolean.
     */
    static final ARFuture<Boolean> TRUE = new ARFutureImpl<>(true);
    static final ARFuture<Boolean> FALSE = new ARFutureImpl<>(false);
    private static final AConsumer<ARFuture<?>> CANCEL = AFutureBase::cancel;
    /**
     * setVolatile through this handle makes a slot written on one listener's thread visible to
     * whichever thread reads the array to complete the result.
     */
    private static final VarHandle ARRAY_ELEMENTS = MethodHandles.arrayElementVarHandle(Object[].class);

    ARFutureImpl() {
    }

    /**
     * The future is final at construction, so tasks is set to NOP_TASK rather than starting empty.
     */
    ARFutureImpl(T value) {
        result = value == null ? NULL : value;
        tasks = RU.cast(NOP_TASK);
    }


    @Override
    public ARFuture<T> to(@NotNull AConsumer<T> task, int timeout, ARunnable onTimeout) {
        to(task);
        return timeout(timeout, onTimeout);
    }

    @Override
    public ARFutureWithFlag<T> toWithFlag() {
        var res = new ARFutureWithFlag<T>();
        to(res);
        return res;
    }

    @Override
    public ARFuture<T> to2(Executor executor, AConsumer<T> consumer) {
        // The consumer runs on the executor, not on the thread that completes this future.
        return to(v -> executor.execute(() -> consumer.accept(v)));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public void toString(AString sb) {
        sb.add("ARFuture(");
        if (isCanceled()) {
            sb.add("canceled");
        } else {
            // The error branch is reached only when not done; result then holds the throwable, so
            // the same add prints either the value or the error.
            if (isDone()) sb.add("done:");
            else if (isError()) sb.add("error:");
            sb.add(result);
        }
        sb.add(")");
    }

    @Override
    public <T2> ARFuture<Tuple2<T, T2>> and(ARFuture<T2> f) {
        return ARFuture.all(this, f);
    }

    @Override
    public ARFuture<T> to(AConsumer<T> onDone, AConsumer<Throwable> onError) {
        to(onDone);
        onError(onError);
        return this;
    }

    @Override
    public ARFuture<T> to(AConsumer<T> onDone) {
        assert onDone != null;
        // Fast path: when already done, onDone runs synchronously on the caller's thread before to
        // returns.
        if (isDone()) {
            var r = result;
            if (r == NULL) r = null;
            onDone.accept(RU.cast(r));
            return this;
        }

        // The listener fires on any final status but calls onDone only when done; error and cancel
        // are ignored here and need onError or onCancel.
        addListener(f -> {
            if (f.isDone()) {
                var r = result;
                if (r == NULL) r = null;
                onDone.accept(RU.cast(r));
            }
        });
        return this;
    }

    @Override
    public void done(T value) {
        // updateStatus refuses a future that already has a final status, so a second done throws,
        // while tryDone returns false.
        if (!updateStatus(value)) {
            throw new IllegalStateException();
        }
    }

    @Override
    public boolean tryDone(T value) {
        return updateStatus(value);
    }


    @Override
    public T get() {
        // Blocks until the future is final; an error is rethrown through RU.error with the stored
        // throwable, and a cancel becomes a bare RuntimeException.
        waitSuccessful();
        var r1 = result;
        if (r1 == NULL) r1 = null;
        T r = RU.cast(r1);
        if (isError()) RU.error((Throwable) r1);
        else if (isCanceled()) throw new RuntimeException();
        return r;
    }

    public T get(int timeout) {
        return get((long) timeout);
    }

    public T getSeconds(int timeout) {
        // Seconds are multiplied by 1000 before calling get(long): getSeconds(5) passes 5000.
        return get(timeout * 1000L);
    }

    @Override
    public T get(long timeout) {
        // On timeout a TimeoutException, with its stack trimmed by filterFrontAndBackStackTrace,
        // is handed to RU.error.
        if (!waitSuccessful(timeout)) {
            RU.error(RU.filterFrontAndBackStackTrace(new TimeoutException(), ARFuture.class));
        }
        var r1 = result;
        if (r1 == NULL) r1 = null;
        T r = RU.cast(r1);
        if (isError()) RU.error((Throwable) r1);
        if (isCanceled()) throw new RuntimeException();
        return r;
    }

    @Override
    public T getNow() {
        // Returns null both while pending and when the done value is null.
        return getNowElse(null);
    }

    @Override
    public T getNowElse(T elseValue) {
        // Only the done status yields the stored value; error, canceled and pending all return
        // elseValue.
        if (isDone()) {
            var r1 = result;
            if (r1 == NULL) r1 = null;
            return RU.cast(r1);
        }
        return elseValue;
    }

    @Override
    public <E> ARFuture<E> mapSafe(@NotNull AFunction<T, E> f) {
        ARFuture<E> res = new ARFutureImpl<>();
        // The source is already done when get() is called here, so it returns the value; an
        // exception from f becomes res's error.
        addListener(c -> {
            if (c.isDone()) {
                T r = get();
                try {
                    res.done(f.apply(r));
                } catch (Throwable e) {
                    res.error(e);
                }
            } else if (c.isError())
                res.error(c.getError());
            else if (c.isCanceled())
                res.cancel();
        });
        return res;
    }

    @Override
    public @NotNull AFuture mapToFuture(@NotNull AConsumer<T> f) {
        return map(v -> {
            f.accept(v);
            return null;
        }).toFuture();
    }

    @Override
    public @NotNull <E> ARFuture<E> mapRFuture(@NotNull AFunction<T, ARFuture<E>> f) {
        ARFuture<E> res = new ARFutureImpl<>();
        addListener(c -> {
            if (c.isDone()) {
                try {
                    // The raw result is read directly, and the future that f returns is linked to
                    // res through to(ARFuture), so res takes its final status and canceling res
                    // cancels it.
                    var r = c.getNowRaw();
                    if (r == NULL) r = null;
                    f.apply(RU.cast(r)).to(res);
                } catch (Throwable e) {
                    res.error(e);
                }
            } else if (c.isError())
                res.error(c.getError());
            else if (c.isCanceled())
                res.cancel();
        });
        return res;
    }

    @Override
    public @NotNull <E> ARFuture<E> mapWL(@NotNull AFunction<T, E> f) {
        // Same chaining as map, with f first passed through Log.wrap.
        return map(Log.wrap(f));
    }

    @Override
    public @NotNull <E> ARFuture<E> map(@NotNull AFunction<T, E> f) {
        ARFuture<E> res = new ARFutureImpl<>();
        addListener(c -> {
            if (c.isDone()) {
                try {
                    var r = c.getNowRaw();
                    if (r == NULL) r = null;
                    // tryDone is used, so when res was already finalised, for example canceled by
                    // its consumer, the mapped value is dropped without an exception.
                    res.tryDone(f.apply(RU.cast(r)));
                } catch (Throwable e) {
                    res.error(e);
                }
            } else if (c.isError())
                res.error(c.getError());
            else if (c.isCanceled())
                res.cancel();
        });
        return res;
    }


    @Override
    public ARFuture<T> apply(ARunnable c) {
        return apply(v -> c.run());
    }

    @Override
    public ARFuture<T> apply(AConsumer<T> c) {
        // res completes only when this future is done and c has run; an error or cancel here is
        // not passed to res, and if c throws, res is left pending.
        ARFuture<T> res = new ARFutureImpl<>();
        to((d) -> {
            c.accept(d);
            res.done(d);
        });
        return res;
    }

    @SuppressWarnings("unused")
    public <E> ARFuture<E> decompose(Class<E> t) {
        return decompose();
    }

    @SuppressWarnings("checkstyle:all")
    private <E> ARFuture<E> decompose() {
        ARFuture<E> res = new ARFutureImpl<>();
        addListener(v -> {
            if (v.isDone()) {
                // This future's value is itself a future, and its raw inner result is copied into
                // res unchanged; for any other final status this future's own raw value is copied.
                res.updateStatus(((AFutureBaseImpl<?>) v.getNowRaw()).result);
            } else
                res.updateStatus(v.getNowRaw());
        });
        return res;
    }

    @Override
    public ARFuture<T> to(@NotNull ARFuture<T> f) {
        // Links both ways: canceling f cancels this, and every final status of this is copied raw
        // into f.
        f.onCancel(this::cancel);
        addListener(c -> f.updateStatus(getNowRaw()));
        return this;
    }

    @Override
    public ARFuture<T> to(@NotNull AFuture f) {
        // AFuture carries no value, so a done status maps to done() and the value is dropped.
        f.onCancel(this::cancel);
        addListener(c -> {
            if (c.isDone()) {
                f.done();
            } else if (c.isCanceled()) f.cancel();
            else if (c.isError()) f.error(c.getError());
        });
        return this;
    }

    @Override
    public AFuture toFuture() {
        AFuture res = new AFutureImpl();
        to(res);
        return res;
    }


    static <T> ARFuture<T> of(T value) {
        // Booleans reuse TRUE or FALSE, so of(true) twice returns the same instance.
        if (value instanceof Boolean)
            return (RU.cast(((Boolean) value) ? TRUE : FALSE));
        return new ARFutureImpl<>(value);
    }

    static <T> ARFuture<T> canceled() {
        var f = new ARFutureImpl<T>();
        f.cancel();
        return f;
    }

    static <T> ARFuture<T> ofThrow(Throwable throwable) {
        ARFuture<T> res = new ARFutureImpl<>();
        res.error(throwable);
        return res;
    }

    /**
     * The returned future stays pending until the executor runs the task; the future the task
     * returns is forwarded into f, and a throw from call becomes f's error.
     */
    static <T> ARFuture<T> run2(Executor executor, ACallable<ARFuture<T>> task) {
        ARFuture<T> f = new ARFutureImpl<>();
        executor.execute(() -> {
            try {
                var res = task.call();
                res.to(f);
            } catch (Throwable e) {
                f.error(e);
            }
        });
        return f;
    }

    static <T> ARFuture<T> run(Executor executor, ACallable<T> task) {
        ARFuture<T> f = new ARFutureImpl<>();
        executor.execute(() -> {
            try {
                T res = task.call();
                // Skips storing the result when f was canceled while the task ran, since done
                // would throw on a final future.
                if (!f.isCanceled())
                    f.done(res);
            } catch (Throwable e) {
                f.error(e);
            }
        });
        return f;
    }

    static <T> ARFuture<T> anyAndCancel(Flow<ARFuture<T>> ff) {
        // The first input to settle decides the result, and every other input is then canceled.
        return any(ff.toList(), AFutureBase::cancel);
    }

    static <T> ARFuture<T> any(Collection<ARFuture<T>> ff) {
        return any(ff, a -> {
        });
    }

    static <T> ARFuture<T> any(Collection<ARFuture<T>> ff, AConsumer<ARFuture<T>> other) {
        // A single input is returned itself, so other is never called; with an empty collection no
        // listener is added and the result stays pending.
        if (ff.size() == 1) return ff.iterator().next();

        // An input that is already done is returned directly, without calling other on the rest.
        for (var a : ff) {
            if (a.isDone()) {
                return a;
            }
        }
        ARFuture<T> res = new ARFutureImpl<>();
        for (var a : ff) {
            a.addListener(c -> {
                if (res.isDone()) return;
                if (!c.isFinalStatus()) return;
                if (c.isDone() || c.isError()) {
                    // Only the first settling input wins updateStatus, so other runs once per
                    // losing input; the raw status is copied, so a failed winner makes res fail
                    // with the same error.
                    if (res.updateStatus(c.getNowRaw())) {
                        for (var aa : ff) {
                            if (aa == c) continue;
                            other.accept(aa);
                        }
                    }
                } else if (c.isCanceled()) {
                    if (res.updateStatus(CANCEL_VALUE)) {
                        for (var aa : ff) {
                            if (aa == c) continue;
                            other.accept(aa);
                        }
                    }
                }
            });
        }
        return res;
    }


    static <T> ARFuture<T[]> all(Class<T> elType, Flow<ARFuture<T>> ff) {
        return all(elType, ff.toList());
    }

    @SafeVarargs
    static <T> ARFuture<T[]> all(Class<T> elType, ARFuture<T>... ff) {
        return all(elType, List.of(ff));
    }

    static <T> ARFuture<T[]> all(Class<T> elType, Collection<ARFuture<T>> ff) {
        // Copies the inputs into an array so each listener gets a fixed index into ar.
        ARFuture<T>[] aa = (ARFuture<T>[]) Flow.flow(ff).toArray(ARFuture.class);

        if (aa.length == 0) {
            // No inputs gives an already completed future holding an empty array of elType.
            return ARFuture.of(RU.cast(Array.newInstance(elType, 0)));
        }
        if (aa.length == 1)
            return aa[0].map(v -> {
                var res = (T[]) Array.newInstance(elType, 1);
                res[0] = v;
                return res;
            });

        T[] ar = RU.cast(Array.newInstance(elType, aa.length));
        ARFuture<T[]> res = new ARFutureImpl<>();
        // starts at 1 so the result cannot complete before every listener is registered
        AtomicInteger counter = new AtomicInteger(1);


        int i = 0;
        for (ARFuture<T> e : aa) {
            final int finalI = i;
            counter.incrementAndGet();
            e.addListener(c -> {
                // Once res is final, later listeners return without counting down, so an error or
                // cancel stops the countdown from completing it.
                if (res.isFinalStatus()) return;
                if (c.isDone())
                    ARRAY_ELEMENTS.setVolatile(ar, finalI, c.getNow());
                else if (c.isError())
                    res.error(c.getError());
                else if (c.isCanceled())
                    res.cancel();

                // The listener that brings the count to zero completes res with the shared array;
                // tryDone is used because an error or cancel may have finalised res first.
                if (counter.decrementAndGet() == 0) {
                    res.tryDone(RU.cast(ar));
                }
            });
            i++;
        }

        // Releases the extra starting count. Example with 3 inputs: the counter goes 1 → 4, three
        // listeners bring it to 1, and this drops it to 0. If every input was already done, the
        // result completes here, unless an input has already failed it.
        if (counter.decrementAndGet() == 0) {
            res.tryDone(RU.cast(ar));
        }

        // A null element in the completed array makes this consumer throw IllegalStateException;
        // when res is already done here, to runs it at once, so the exception leaves all itself.
        res.to(v -> {
            for (T e : v) {
                if (e == null)
                    throw new IllegalStateException();
            }
        });

        return res;
    }

    static <T> ARFuture<List<T>> all(@NotNull List<ARFuture<T>> list) {
        // Reuses the array version with Object as the element type, then turns the array into a
        // list with List.of.
        return RU.cast(all(Object.class, (Collection<ARFuture<Object>>) RU.cast(list)).map(List::of));
    }

    static <T1, T2> ARFuture<Tuple2<T1, T2>> all(ARFuture<T1> f1, ARFuture<T2> f2) {
        Object[] ar = new Object[2];
        ARFuture<Tuple2<T1, T2>> res = new ARFutureImpl<>();
        // Each listener fills its own slot before counting down; the one that brings the counter to
        // zero builds the tuple. An error or cancel finalises res, and later listeners return early.
        AtomicInteger counter = new AtomicInteger(2);

        f1.addListener(c -> {
            if (res.isFinalStatus()) return;

            if (c.isDone())
                ARRAY_ELEMENTS.setVolatile(ar, 0, c.getNow());
            else if (c.isError())
                res.error(c.getError());
            else if (c.isCanceled())
                res.cancel();
            int cc = counter.decrementAndGet();

            if (cc == 0) {
                res.tryDone(new Tuple2<>(RU.cast(ar[0]), RU.cast(ar[1])));
            }
        });
        f2.addListener(c -> {
            if (res.isFinalStatus()) return;

            if (c.isDone())
                ARRAY_ELEMENTS.setVolatile(ar, 1, c.getNow());
            else if (c.isError())
                res.error(c.getError());
            else if (c.isCanceled())
                res.cancel();
            int cc = counter.decrementAndGet();

            if (cc == 0) {
                res.tryDone(new Tuple2<>(RU.cast(ar[0]), RU.cast(ar[1])));
            }
        });
        return res;
    }


    /**
     * Same scheme as the two-input version, with three slots and a count starting at 3.
     */
    static <T1, T2, T3> ARFuture<Tuple3<T1, T2, T3>> all(ARFuture<T1> f1, ARFuture<T2> f2, ARFuture<T3> f3) {
        Object[] ar = new Object[3];
        ARFuture<Tuple3<T1, T2, T3>> res = new ARFutureImpl<>();
        AtomicInteger counter = new AtomicInteger(3);

        f1.addListener(c -> {
            if (res.isFinalStatus()) return;

            if (c.isDone())
                ARRAY_ELEMENTS.setVolatile(ar, 0, c.getNow());
            else if (c.isError())
                res.error(c.getError());
            else if (c.isCanceled())
                res.cancel();
            int cc = counter.decrementAndGet();

            if (cc == 0) {
                res.tryDone(new Tuple3<>(RU.cast(ar[0]), RU.cast(ar[1]), RU.cast(ar[2])));
            }
        });
        f2.addListener(c -> {
            if (res.isFinalStatus()) return;

            if (c.isDone())
                ARRAY_ELEMENTS.setVolatile(ar, 1, c.getNow());
            else if (c.isError())
                res.error(c.getError());
            else if (c.isCanceled())
                res.cancel();
            int cc = counter.decrementAndGet();

            if (cc == 0) {
                res.tryDone(new Tuple3<>(RU.cast(ar[0]), RU.cast(ar[1]), RU.cast(ar[2])));
            }
        });
        f3.addListener(c -> {
            if (res.isFinalStatus()) return;

            if (c.isDone())
                ARRAY_ELEMENTS.setVolatile(ar, 2, c.getNow());
            else if (c.isError())
                res.error(c.getError());
            else if (c.isCanceled())
                res.cancel();
            int cc = counter.decrementAndGet();

            if (cc == 0) {
                res.tryDone(new Tuple3<>(RU.cast(ar[0]), RU.cast(ar[1]), RU.cast(ar[2])));
            }
        });

        return res;
    }

    static <T1, T2> ARFuture<Tuple2<T1, T2>> all(ARFuture<T1> f1, ARFuture<T2> f2, ABiConsumer<T1, T2> task) {
        // task runs only when both inputs are done; the tuple future is returned, not a future for
        // the task.
        return all(f1, f2).to(vv -> task.accept(vv.val1(), vv.val2()));
    }

    static <T1, T2, T3> ARFuture<Tuple3<T1, T2, T3>> all(ARFuture<T1> f1, ARFuture<T2> f2, ARFuture<T3> f3,
                                                         A3Consumer<T1, T2, T3> task) {
        return all(f1, f2, f3).to(vv -> task.accept(vv.val1(), vv.val2(), vv.val3()));
    }

    static <T1, T2, R> ARFuture<R> map(ARFuture<T1> f1, ARFuture<T2> f2, A2Function<T1, T2, R> task) {
        // A failure in either input, or an exception from task, becomes the error of the returned
        // future through map.
        return all(f1, f2).map(vv -> task.apply(vv.val1(), vv.val2()));
    }

    static <T1, T2, T3, R> ARFuture<R> map(ARFuture<T1> f1, ARFuture<T2> f2, ARFuture<T3> f3,
                                           A3Function<T1, T2, T3, R> task) {
        return all(f1, f2, f3).map(vv -> task.apply(vv.val1(), vv.val2(), vv.val3()));
    }
}
