/*
 * Keeps a per-thread stack of context nodes and turns log calls into LNode events that merge the
 * message, its data and that stack. Each accepted event is fired through a shared EventConsumer
 * after a global LogFilter check. Callers open a context with push or context(...) and must close
 * contexts in reverse order, since pop checks that it removes the node it was given. Wrappers for
 * executors and functional interfaces capture the current thread's context and push it around the
 * call on whatever thread later runs it. A single console printer is built once and shared, and
 * the static ENABLED flag short-circuits most entry points.
 */
package io.aether.logger;

import io.aether.utils.AString;
import io.aether.utils.CTypeI;
import io.aether.utils.RU;
import io.aether.utils.ToString;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.APredicate;
import io.aether.utils.interfaces.ARunnable;
import io.aether.utils.interfaces.ASupplier;
import io.aether.utils.interfaces.ObjectFind;
import io.aether.utils.slots.EventConsumer;

import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

class LogImpl {

    /**
     * Global filter tested by log and log0 before any event fires; addFilter and addFilterNot
     * change it for every thread and every listener.
     */
    static final LogFilter filter = new LogFilter();

    /**
     * Delivers each accepted log node to all registered listeners; addListener registers them and
     * its returned closer removes them.
     */
    static final EventConsumer<LNode> onEvent = new EventConsumer<>();
    static final AtomicLong ID_COUNTER = new AtomicLong();
    /**
     * Holds a one-slot array, so only the first printConsoleColored or printPlainConsole call
     * creates the shared printer and later calls read slot 0.
     */
    static final AtomicReference<LogPrinter[]> consolePrinter = new AtomicReference<>();

    /**
     * Iterator with no elements, used by SetStub; its next returns null instead of throwing.
     */
    static final Iterator<String> EMPTY_ITERATOR = new Iterator<String>() {
        public boolean hasNext() {
            return false;
        }

        public String next() {
            return null;
        }
    };
    private static final Set<String> emptySet = new SetStub();
    /**
     * Per-thread table from name to node; values are weak references, so a stored node can still
     * be garbage collected once nothing else holds it.
     */
    private static final ThreadLocal<Map<String, WeakReference<LNode>>> namedNodes = ThreadLocal.withInitial(HashMap::new);

    /**
     * Flag that switches the whole logger off/on
     */
    public static boolean ENABLED = true;

    /**
     * Registers the node under name for the current thread only; a second call with the same name
     * replaces the earlier entry.
     */
    public static void storeNode(String name, LNode n) {
        if (!ENABLED) return;

        namedNodes.get().put(name, new WeakReference<>(n));
    }

    /**
     * Sets key on the node stored under nameNode on this thread; does nothing if no node was
     * stored under that name or if it was already collected.
     */
    public static void setStored(String nameNode, String key, Object value) {
        if (!ENABLED) return;

        WeakReference<LNode> nr = namedNodes.get().get(nameNode);
        if (nr == null) return;
        LNode n = nr.get();
        if (n == null) return;
        n.set(key, value);
    }

    /**
     * Per-thread context stack; push adds at the front, so iteration and toArray run from the
     * newest context to the oldest.
     */
    static public ThreadLocal<Deque<LNode>> stack = ThreadLocal.withInitial(ArrayDeque::new);

    public static Deque<LNode> getStack() {
        return stack.get();
    }

    /**
     * Adds a listener of the log events
     *
     * @param consumer consumer of the log lines
     * @return AutoCloseable to remove the listener
     */
    public static AutoCloseable addListener(LogFilter filter, AConsumer<LNode> consumer) {
        // Events reaching this lambda already passed the global filter in log or log0; the
        // listener's own predicate is tested next and only then are fields dropped, so the
        // predicate sees the full node.
        AConsumer<LNode> c = (n) -> {
            if (filter.predicate.test(n)) {
                consumer.accept(filter.dropFields(n));
            }
        };
        onEvent.add(c);
        // Closing removes exactly this lambda, so each addListener call needs its own close even
        // for the same consumer.
        return () -> onEvent.remove(c);
    }

    /**
     * Create context from params
     */
    public static LNode createContext(Object... data) {
        // The new data node comes before the stack snapshot, e.g. with only A on the stack the
        // result is ofMulti(of(data), A); with an empty stack the second part is LNode.EMPTY.
        if (!ENABLED) return LNode.EMPTY;

        return LNode.ofMulti(LNode.of(data), get());
    }

    public static LNode createContext(LNode... data) {
        if (!ENABLED) return LNode.EMPTY;

        return LNode.ofMulti(LNode.ofMulti(data), get());
    }

    public static LNode createContext() {
        if (!ENABLED) return LNode.EMPTY;

        return get();
    }

    /**
     * Creates context with autoclose
     */
    public static Log.LogAutoClose context(Object... data) {
        // The returned closer pops the very node pushed here; closing contexts out of order makes
        // pop throw.
        if (!ENABLED) return Log.LogAutoClose.EMPTY;

        LNode n = push0(data);
        return () -> pop(n);
    }

    /**
     * Creates context from the parent node and additional data
     */
    public static Log.LogAutoClose context(LNode parent, Object... addData) {
        if (!ENABLED) return Log.LogAutoClose.EMPTY;

        // The new data goes first and the parent second, and the pair is then pushed as one merged
        // node.
        return context(new LNode[]{of(addData), parent});
    }

    public static Log.LogAutoClose context(LNode... nn) {
        if (!ENABLED) return Log.LogAutoClose.EMPTY;

        // Null, an empty array, or a single null element pushes nothing and returns a closer that
        // does nothing.
        if (nn == null || nn.length == 0 || (nn.length == 1 && nn[0] == null)) return () -> {
        };
        LNode n = LNode.ofMulti(nn);
        push(n);
        return () -> pop(n);
    }

    public static Log.LogAutoClose context(LNode n) {
        if (!ENABLED) return Log.LogAutoClose.EMPTY;

        // Only null and the LNode.EMPTY instance are skipped; any other node, even one with no
        // fields, is pushed.
        if (n == null || n == LNode.EMPTY) return () -> {
        };
        push(n);
        return () -> pop(n);
    }

    private static LNode push0(Object... data) {
        LNode n = LNode.of(data);
        push(n);
        return n;
    }

    public static void push(LNode n) {
        if (!ENABLED) return;

        // A null node is rejected here, where the mistake is made, rather than surfacing later in
        // pop or get.
        if (n == null) throw new IllegalStateException();
        Deque<LNode> q = stack.get();
        if (q == null) {
            q = new LinkedList<>();
            stack.set(q);
        }
        // The front of the deque is the innermost context; pop and get both rely on this order.
        q.addFirst(n);
    }

    public static LNode get() {
        if (!ENABLED) return LNode.EMPTY;

        Deque<LNode> q = stack.get();
        if (q == null || q.isEmpty()) return LNode.EMPTY;
        // A single entry is returned as is; otherwise entries are merged newest first, e.g. A
        // pushed after B gives ofMulti(A, B). Each call builds a new snapshot that later pushes do
        // not change.
        if (q.size() == 1) return q.getFirst();
        else return LNode.ofMulti(q.toArray(new LNode[0]));
    }

    public static Executor wrapExecutor(Executor executor) {
        if (!ENABLED) return executor;

        return new LogExecutor(executor);
    }

    public static ARunnable wrapRunnable(ARunnable t, Object... data) {
        if (!ENABLED) return t;

        LNode l = LogImpl.createContext(data);
        // When the combined node is empty nothing is captured and the original runnable is
        // returned, so callers cannot count on getting a wrapper.
        if (l == null || l.isEmpty()) return t;
        return new ARunnableWrapper(l, t);
    }

    /**
     * Remove first element, it must be the given node
     */
    public static void pop(LNode n) {
        if (!ENABLED) return;

        Deque<LNode> q = stack.get();
        // The head is removed before the identity check, so a mismatched call still drops the top
        // node and then throws; on an empty ArrayDeque removeFirst throws NoSuchElementException.
        if (q.removeFirst() != n) throw new IllegalStateException();
    }


    /**
     * Wraps the supplier with the current log context
     */
    public static <T> ASupplier<T> wrapSupplier(ASupplier<T> t) {
        if (!ENABLED) return t;

        // The context is captured now, on the wrapping thread, not when the supplier later runs.
        LNode l = get();
        return new ASupplierWrapper<>(l, t);
    }

    public static <T> ASupplier<T> wrap(ASupplier<T> t) {
        if (!ENABLED) return t;

        return wrapSupplier(t);
    }

    public static ARunnable wrap(ARunnable t) {
        if (!ENABLED) return t;

        // Like wrapSupplier, every wrap overload captures the caller's context at wrap time, even
        // when it is LNode.EMPTY.
        LNode l = get();
        return new ARunnableWrapper(l, t);
    }

    public static <T> AConsumer<T> wrap(AConsumer<T> t) {
        if (!ENABLED) return t;

        LNode l = get();
        return new AConsumerWrapper<>(l, t);
    }

    public static <T, T2> ABiConsumer<T, T2> wrap(ABiConsumer<T, T2> t) {
        if (!ENABLED) return t;

        LNode l = get();
        return new ABiConsumerWrapper<>(l, t);
    }

    public static <T, R> AFunction<T, R> wrap(AFunction<T, R> t) {
        if (!ENABLED) return t;

        LNode l = get();
        return new AFunctionWrapper<>(l, t);
    }

    public static void log(LNode node) {
        if (!ENABLED) return;
        assert node != null;
        // The filter sees the node before logTime is added; what is fired is a new merge carrying
        // the logTime field.
        if (filter.predicate.test(node)) onEvent.fire(LNode.ofMulti(node, LNode.of("logTime", new Date())));
    }

    private static void log0(LNode node) {
        if (!ENABLED) return;
        assert node != null;
        if (filter.predicate.test(node)) onEvent.fire(node);
    }

    private static LNode log(Log.Level level, String msg, LNode... data) {
        return log(level, msg, of(data));
    }

    private static LNode log(Log.Level level, String msg, LNode data) {
        if (!ENABLED) return LNode.EMPTY;

        LNode n;

        // Builds the array as data, header, then stack entries newest first. Example: stack
        // holding A (inner) and B gives length 2 + 2 = 4, namely [data, header, A, B].
        Deque<LNode> q = stack.get();
        LNode nn[];
        if (q == null) {
            nn = new LNode[]{data, LNode.of("logTime", new Date(), "logLevel", level, "logMessage", msg)};
        } else {
            nn = new LNode[2 + q.size()];
            nn[0] = data;
            nn[1] = LNode.of("logTime", new Date(), "logLevel", level, "logMessage", msg);
            Iterator<LNode> it = q.iterator();
            int i = 2;
            while (it.hasNext()) {
                nn[i++] = it.next();
            }
        }
        // Stack entries are merged individually instead of through get(), so no intermediate
        // snapshot node is made.
        n = LNode.ofMulti(nn);
        log0(n);

        // The node is returned even when the filter rejected it or no listener is registered.
        return n;
    }

    public static LNode trace(ToString msg, Object... data) {
        // toString2 is evaluated before the ENABLED check in the String overload runs.
        return trace(msg.toString2(), data);
    }


    public static LNode trace(String msg, LNode... data) {
        return trace(msg, of(data));
    }

    public static LNode trace(String msg, LNode data) {
        if (!ENABLED) return LNode.EMPTY;

        return log(Log.Level.TRACE, msg, data);
    }

    public static LNode trace(String msg, Object... data) {
        if (!ENABLED) return LNode.EMPTY;

        return log(Log.Level.TRACE, msg, of(data));
    }

    public static LNode debug(ToString msg, Object... data) {
        return debug(msg.toString2(), data);
    }


    public static LNode debug(String msg, Object... data) {
        return debug(msg, of(data));
    }

    public static LNode debug(String msg, LNode... data) {
        return debug(msg, of(data));
    }

    public static LNode debug(String msg, LNode data) {
        if (!ENABLED) return LNode.EMPTY;

        return log(Log.Level.DEBUG, msg, data);
    }

    public static LNode info(ToString msg, Object... data) {
        // Unlike the other ToString overloads, the data is wrapped with of first, so the LNode
        // overload is chosen directly.
        return info(msg.toString2(), of(data));
    }


    public static LNode info(String msg, Object... data) {
        return info(msg, of(data));
    }

    public static LNode info(String msg, LNode... data) {
        return info(msg, of(data));
    }

    public static LNode info(String msg, LNode data) {
        if (!ENABLED) return LNode.EMPTY;

        return log(Log.Level.INFO, msg, data);
    }


    public static LNode warn(ToString msg, Object... data) {
        return warn(msg.toString2(), data);
    }


    public static LNode warn(String msg, Object... data) {
        return warn(msg, of(data));
    }

    public static LNode warn(String msg, LNode... data) {
        return warn(msg, of(data));
    }

    public static LNode warn(String msg, LNode data) {
        if (!ENABLED) return LNode.EMPTY;

        return log(Log.Level.WARN, msg, data);
    }

    /**
     * The throwable is stored under the key error, while error(...) uses exception; header first,
     * then data, then the context collapsed by get().
     */
    public static LNode warn(String msg, Throwable throwable, Object... data) {
        if (!ENABLED) return LNode.EMPTY;

        LNode n = LNode.ofMulti(
                LNode.of("logTime", new Date(), "logLevel", Log.Level.WARN, "error", throwable, "logMessage", msg),
                LNode.of(data),
                get()
        );
        log0(n);
        return n;
    }


    public static LNode error(String msg, Throwable throwable, Object... data) {
        // No ENABLED check here: when off, get() yields EMPTY and log0 drops the node, but the
        // node is still built and returned.
        LNode n = LNode.ofMulti(
                LNode.of("logTime", new Date(), "logLevel", Log.Level.ERROR, "exception", throwable, "logMessage", msg),
                LNode.of(data),
                get()
        );
        log0(n);
        return n;
    }

    public static LNode error(String msg, Object... data) {
        LNode n = LNode.ofMulti(
                LNode.of("logTime", new Date(), "logLevel", Log.Level.ERROR, "logMessage", msg),
                LNode.of(data),
                get()
        );
        log0(n);
        return n;
    }

    public static LNode error(Throwable throwable, Object... data) {
        // getMessage may return null, which then becomes the logMessage value.
        return error(throwable.getMessage(), throwable, data);
    }

    public static void addFilterNot(APredicate<LNode> p) {
        // Adds to the shared static filter, affecting events from all threads from the next log
        // call on.
        filter.not(p);
    }

    public static void addFilter(APredicate<LNode> p) {
        filter.filter(p);
    }


    public static LogPrinter printConsoleColored() {
        return printConsoleColored(new LogFilter());
    }

    public static LogPrinter printConsoleColored(LogFilter filter) {
        LogPrinter[] ar = consolePrinter.get();
        // Once a holder is set its printer is returned and the filter argument of this call is
        // ignored.
        if (ar != null) return ar[0];
        ar = new LogPrinter[1];
        // Only the thread whose compareAndSet succeeds builds the printer; the others fall through
        // to read the holder.
        if (consolePrinter.compareAndSet(null, ar)) {
            // Columns: formatted time, level padded to 5, SystemComponent at least 10 wide,
            // message at least 100, then all remaining fields.
            LogPrinter printer = new LogPrinter(new LogPrinter.Column[]{
                    LogPrinter.col("logTime", (Date v) -> Log.DATE_FORMAT.format(v)),
                    LogPrinter.splitter(" "),
                    LogPrinter.col("logLevel").min(5),
                    LogPrinter.splitter("│"),
                    LogPrinter.col("SystemComponent").minAuto().min(10),
                    LogPrinter.splitter("│"),
                    LogPrinter.col("logMessage", (o, n, foundColumns) -> n.printMessage(o, foundColumns, null, null)).min(100),
                    LogPrinter.splitter("  "),
                    LogPrinter.colAll(),
            }, filter) {
                @Override
                public AString printNode(AString s, LNode n) {
                    // The string returned by limitByteArrays(50) replaces s, so it is that value
                    // which gets styled and printed.
                    s = s.limitByteArrays(50);
                    // Foreground RGB per level: gray for TRACE, green for DEBUG, blue for INFO,
                    // red for WARN and ERROR; any other level keeps the default colour.
                    switch (n.getLevel()) {
                        case TRACE:
                            s.styleForeground(null, 150, 150, 150);
                            break;
                        case DEBUG:
                            s.styleForeground(null, 100, 255, 100);
                            break;
                        case INFO:
                            s.styleForeground(null, 100, 100, 255);
                            break;
                        case WARN:
                            s.styleForeground(null, 255, 50, 50);
                            break;
                        case ERROR:
                            s.styleForeground(null, 255, 0, 0);
                            break;
                    }
                    AString res = super.printNode(s, n);
                    // The style is cleared after printing so the colour does not carry into the
                    // next output.
                    s.styleClear();
                    return res;
                }
            };
            ar[0] = printer;
            return printer;
        }
        return consolePrinter.get()[0];
    }

    public static LogPrinter printPlainConsole(LogFilter filter) {
        LogPrinter[] ar = new LogPrinter[1];
        // Shares the holder with printConsoleColored, so whichever is called first decides the
        // console printer's format and filter.
        if (consolePrinter.compareAndSet(null, ar)) {
            // Same layout as the coloured printer, but without the two-space splitter before the
            // remaining fields and without colouring.
            LogPrinter printer = new LogPrinter(new LogPrinter.Column[]{
                    LogPrinter.col("logTime", (Date v) -> Log.DATE_FORMAT.format(v)),
                    LogPrinter.splitter(" "),
                    LogPrinter.col("logLevel").min(5),
                    LogPrinter.splitter("│"),
                    LogPrinter.col("SystemComponent").minAuto().min(10),
                    LogPrinter.splitter("│"),
                    LogPrinter.col("logMessage", (o, n, foundColumns) -> n.printMessage(o, foundColumns, null, null)).min(100),
                    LogPrinter.colAll(),
            }, filter);
            ar[0] = printer;
            return printer;
        }
        return consolePrinter.get()[0];
    }

    /**
     * Just node with data
     */
    public static LNode of(Object... data) {
        if (!ENABLED) return LNode.EMPTY;

        return LNode.of(data);
    }

    /**
     * Returns the argument unchanged, even when the logger is off.
     */
    public static LNode of(LNode data) {
        return data;
    }

    /**
     * Delegates straight to LNode with no ENABLED check, as do the other of2 and ofMap overloads.
     */
    public static LNode of2(Object[] keys, Object[] vals) {
        return LNode.of2(keys, vals);
    }

    public static LNode of2(List<? extends CharSequence> keys, List<?> vals) {
        return LNode.of2(keys, vals);
    }

    public static LNode ofMap(Map<String, ?> vals) {
        return LNode.ofMap(vals);
    }

    public static LNode of(LNode... data) {
        if (!ENABLED) return LNode.EMPTY;

        return LNode.ofMulti(data);
    }

    public static void loggerOff() {
        // Only stops new calls; nodes already pushed stay on their threads' stacks.
        ENABLED = false;
    }

    public static void loggerOn() {
        ENABLED = true;
    }

    /**
     * Set that always stays empty: add reports true but stores nothing and size is always 0.
     */
    private static class SetStub extends AbstractSet<String> {
        @NotNull
        @Override
        public Iterator<String> iterator() {
            return EMPTY_ITERATOR;
        }

        @Override
        public boolean add(String s) {
            return true;
        }

        @Override
        public int size() {
            return 0;
        }
    }

    /**
     * Executor decorator that carries the submitting thread's context to the thread running the
     * task.
     */
    private static class LogExecutor implements Executor, ObjectFind {
        private final Executor executor;

        public LogExecutor(Executor executor) {
            this.executor = executor;
        }

        @Override
        public <T> T find(Class<T> type) {
            // Lookup order: this wrapper, then the wrapped executor, then the wrapped executor's
            // own find; null when nothing matches.
            if (type.isInstance(this)) return RU.cast(this);
            if (type.isInstance(executor)) return type.cast(executor);
            if (executor instanceof ObjectFind) return ((ObjectFind) executor).find(type);
            return null;
        }

        @Override
        public <T> T find(CTypeI<T> type) {
            if (type.isInstance(this)) return RU.cast(this);
            if (type.isInstance(executor)) return type.cast(executor);
            if (executor instanceof ObjectFind) return ((ObjectFind) executor).find(type);
            return null;
        }

        @Override
        public void execute(@NotNull Runnable command) {
            // The context is read on the submitting thread; with no context the task runs without
            // any push or pop.
            Deque<LNode> q = stack.get();
            if (q == null || q.isEmpty()) {
                executor.execute(() -> {
                    try {
                        command.run();
                    } catch (Throwable e) {
                        // Throwables are logged and not rethrown, so the wrapped executor never
                        // sees a task failure.
                        Log.error(e);
                        RU.error(e);
                    }
                });
                return;
            }
            // The snapshot is taken before submission, so later pushes or pops on this thread do
            // not affect the task.
            LNode nn = LogImpl.get();
            executor.execute(() -> {
                push(nn);
                try {
                    command.run();
                } catch (Throwable e) {
                    Log.error(e);
                } finally {
                    // Popping in finally keeps the worker thread's stack balanced even when the
                    // task throws.
                    pop(nn);
                }
            });
        }
    }

    /**
     * Runs the consumer with the context captured at wrap time pushed on whatever thread calls it.
     */
    private static class AConsumerWrapper<T> implements AConsumer<T>, LogWrapper {
        private final LNode l;
        private final AConsumer<T> t;

        public AConsumerWrapper(LNode l, AConsumer<T> t) {
            this.l = l;
            this.t = t;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            // Equality and hash follow the wrapped consumer, so a wrapper matches another wrapper
            // of the same consumer and the bare consumer itself, e.g. when a collection removes it
            // by the unwrapped value.
            if (obj instanceof AConsumerWrapper) return t.equals(((AConsumerWrapper) obj).t);
            return obj != null && obj.equals(t);
        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public void accept2(T v) throws Throwable {
            // push before try and pop in finally restore the stack even when accept throws.
            push(l);
            try {
                t.accept(v);
            } finally {
                pop(l);
            }
        }
    }

    /**
     * Same capture-push-call-pop pattern as AConsumerWrapper, for two-argument consumers.
     */
    private static class ABiConsumerWrapper<T, T2> implements ABiConsumer<T, T2>, LogWrapper {
        private final LNode l;
        private final ABiConsumer<T, T2> t;

        public ABiConsumerWrapper(LNode l, ABiConsumer<T, T2> t) {
            this.l = l;
            this.t = t;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj instanceof ABiConsumerWrapper) return t.equals(((ABiConsumerWrapper) obj).t);
            return obj != null && obj.equals(t);
        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public void accept2(T v, T2 v2) throws Throwable {
            push(l);
            try {
                t.accept(v, v2);
            } finally {
                pop(l);
            }
        }
    }

    /**
     * Same pattern for functions; the result is returned only after the context is popped in
     * finally.
     */
    private static class AFunctionWrapper<T, R> implements AFunction<T, R>, LogWrapper {
        private final LNode l;
        private final AFunction<T, R> t;

        public AFunctionWrapper(LNode l, AFunction<T, R> t) {
            this.l = l;
            this.t = t;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj instanceof AFunctionWrapper) return t.equals(((AFunctionWrapper) obj).t);
            return obj != null && obj.equals(t);
        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public R apply2(T v) throws Throwable {
            push(l);
            try {
                return t.apply(v);
            } finally {
                pop(l);
            }
        }
    }

    /**
     * Same pattern for runnables; wrapRunnable and wrap build it.
     */
    private static class ARunnableWrapper implements ARunnable, LogWrapper {
        private final LNode l;
        private final ARunnable t;

        public ARunnableWrapper(LNode l, ARunnable t) {
            this.l = l;
            this.t = t;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj instanceof ARunnableWrapper) return t.equals(((ARunnableWrapper) obj).t);
            return obj != null && obj.equals(t);
        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public void run2() throws Throwable {
            push(l);
            try {
                t.run();
            } finally {
                pop(l);
            }
        }
    }

    /**
     * Same pattern for suppliers, built by wrapSupplier; equality again follows the wrapped
     * supplier.
     */
    private static class ASupplierWrapper<T> implements ASupplier<T>, LogWrapper {
        private final LNode l;
        private final ASupplier<T> t;

        public ASupplierWrapper(LNode l, ASupplier<T> t) {
            this.l = l;
            this.t = t;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj instanceof ASupplierWrapper) return t.equals(((ASupplierWrapper) obj).t);
            return obj != null && obj.equals(t);
        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public T get2() throws Exception {
            push(l);
            try {
                return t.get();
            } finally {
                pop(l);
            }
        }
    }
}
