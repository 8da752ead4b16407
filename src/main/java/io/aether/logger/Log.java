/*
 * Routes log calls through a per-thread stack of LNode contexts. Every static level method asks
 * get() for the top node of the calling thread's stack and delegates to it; when the stack is
 * empty, get() first creates and pushes a blank root node. push, pop and context() scope a node
 * for a block in strict last-in-first-out order, checked by identity. fire() sends nodes that pass
 * the global filter to onEvent, where addListener subscribers apply their own filter and field
 * dropping. The wrap methods and LogExecutor capture the current node when a task is built or
 * submitted, then push it around the task's run on whichever thread executes it.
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

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static logging entry point backed by a thread-local stack of context nodes.
 */
public class Log {
    public static final boolean TRACE = true;
    /**
     * Keys under which a node's time, level, component, message and exception are read. The
     * console printers build their columns from TIME, LEVEL, SYSTEM_COMPONENT and MSG, and
     * LogFilter's level switches test LEVEL.
     */
    public static final String TIME = "logTime";
    public static final String LEVEL = "logLevel";
    public static final String SYSTEM_COMPONENT = "SystemComponent";
    public static final String MSG = "logMessage";
    public static final String EXCEPTION_STR = "exception";



    /**
     * Global filter consulted by fire(). addFilter and addFilterNot extend it, and a node reaches
     * onEvent only if every predicate added so far accepts it.
     */
    public final static LogFilter filter = new LogFilter();
    /**
     * Formats the TIME column as month:day:hour:minute:second.fraction. SSSS is milliseconds
     * padded to four digits, so 7 ms prints as 0007.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM:dd:HH:mm:ss.SSSS");
    /**
     * Read on every call. When false, push, pop and fire do nothing, get and createContext return
     * LNode.EMPTY, and the wrap methods hand back their argument unchanged.
     */
    public static boolean ENABLED = true;


    /**
     * Places n on top of this thread's stack. Every push must be matched by a pop of the same node
     * on the same thread, in reverse order, or pop will throw.
     */
    public static void push(LNode n) {
        if (!ENABLED) {
            return;
        }
        if (n == null) {
            throw new IllegalStateException("Cannot push null LNode");
        }
        stack.get().addFirst(n);
    }

    /**
     * Returns the top of this thread's stack. On an empty stack it builds a node with no parent
     * whose own lookup yields null, whose iteration is empty and whose count is 0, then pushes and
     * returns it, so later calls on this thread return that same node.
     */
    public static LNode get() {
        if (!ENABLED) {
            return LNode.EMPTY;
        }
        Deque<LNode> q = stack.get();
        if (q == null || q.isEmpty()) {
            LNode res = new LNode(null){
                @Override
                protected Object get0(String key) {
                    return null;
                }

                @Override
                protected void foreach0(Set<String> exclude, ABiConsumer<String, Object> c) {

                }

                @Override
                protected int count0() {
                    return 0;
                }
            };

            push(res);
            return res;
        }
        return q.getFirst();
    }

    /**
     * Removes the top node and checks by identity that it is n. On a mismatch it throws after the
     * wrong node has already been removed, so the stack is one shorter either way.
     */
    public static void pop(LNode n) {
        if (!ENABLED) {
            return;
        }
        Deque<LNode> q = stack.get();
        if (q == null || q.isEmpty()) {
            throw new IllegalStateException("Pop called on empty stack, expected " + n.id);
        }
        LNode pop = q.removeFirst();
        if (pop != n) {
            throw new IllegalStateException("Logger stack corruption. Popped wrong node.");
        }
    }


    /**
     * Each thread gets its own ArrayDeque on first use, and the head of that deque is the current
     * node.
     */
    public final static ThreadLocal<Deque<LNode>> stack = ThreadLocal.withInitial(ArrayDeque::new);


    public final static AtomicLong ID_COUNTER = new AtomicLong();

    /**
     * Nodes rejected by the global filter are dropped here and never reach onEvent or any
     * listener.
     */
    public static void fire(LNode node) {
        if (!ENABLED) {
            return;
        }
        if (filter.predicate.test(node)) {
            Log.onEvent.fire(node);
        }
    }

    /**
     * Subscribes consumer to onEvent behind its own filter. A node must pass the global filter in
     * fire and then this one, and the consumer receives the view built by filter.dropFields rather
     * than the node itself. Closing the returned handle removes exactly this subscription.
     */
    public static java.lang.AutoCloseable addListener(LogFilter filter, AConsumer<LNode> consumer) {
        AConsumer<LNode> c = n -> {
            if (filter.predicate.test(n)) {
                consumer.accept(filter.dropFields(n));
            }
        };
        onEvent.add(c);
        return () -> {
            onEvent.remove(c);
        };
    }

    /**
     * Adds the negation of p to the global filter, so from then on any node for which p is true is
     * rejected.
     */
    public static void addFilterNot(APredicate<LNode> p) {
        filter.not(p);
    }

    /**
     * Adds p to the global filter. From then on a node reaches onEvent only if p and every earlier
     * predicate accept it.
     */
    public static void addFilter(APredicate<LNode> p) {
        filter.filter(p);
    }

    /**
     * This and the level methods below all delegate to the node returned by get(), so what they
     * record depends on the context currently pushed on the calling thread.
     */
    public static void log(LNode node) {
        get().log(node);
    }

    public static LNode trace(ToString msg, Object... data) {
        return get().trace(msg, data);
    }

    public static LNode trace(String msg, LNode... data) {
        return get().trace(msg, data);
    }

    public static LNode trace(String msg, LNode data) {
        return get().trace(msg, data);
    }

    public static LNode trace(String msg, Object... data) {
        return get().trace(msg, data);
    }

    public static LNode debug(ToString msg, Object... data) {
        return get().debug(msg, data);
    }

    public static LNode debug(String msg, Object... data) {
        return get().debug(msg, data);
    }

    public static LNode debug(String msg, LNode... data) {
        return get().debug(msg, data);
    }

    public static LNode debug(String msg, LNode data) {
        return get().debug(msg, data);
    }

    public static LNode info(ToString msg, Object... data) {
        return get().info(msg, data);
    }

    public static LNode info(String msg, Object... data) {
        return get().info(msg, data);
    }

    public static LNode info(String msg, LNode... data) {
        return get().info(msg, data);
    }

    public static LNode info(String msg, LNode data) {
        return get().info(msg, data);
    }

    public static LNode warn(ToString msg, Object... data) {
        return get().warn(msg, data);
    }

    public static LNode warn(String msg, Object... data) {
        return get().warn(msg, data);
    }

    public static LNode warn(String msg, LNode... data) {
        return get().warn(msg, data);
    }

    public static LNode warn(String msg, LNode data) {
        return get().warn(msg, data);
    }

    public static LNode warn(String msg, Throwable throwable, Object... data) {
        return get().warn(msg, throwable, data);
    }

    public static LNode error(String msg, Throwable throwable, Object... data) {
        return get().error(msg, throwable, data);
    }

    public static LNode error(String msg, Object... data) {
        return get().error(msg, data);
    }

    public static LNode error(Throwable throwable, Object... data) {
        return get().error(throwable, data);
    }

    /**
     * Delegates to the current node's add methods. LNode decides what is returned and whether the
     * current node itself changes.
     */
    public static LNode of(Object... data) {
        return get().add(data);
    }

    public static LNode of(LNode data) {
        return get().add(data);
    }

    public static LNode of(LNode... data) {
        return get().add(data);
    }

    public static LNode ofMap(Map<String, ?> vals) {
        return get().addMap(vals);
    }

    public static LNode of2(String[] keys, Object[] vals) {
        return get().add(keys, vals);
    }

    /**
     * Same as get(): returns the current node, creating one if the stack is empty.
     */
    public static LNode of() {
        return get();
    }

    /**
     * The current node of this thread, to be made current on another thread with context(LNode).
     */
    public static LNode createContext() {
        if (!ENABLED) {
            return LNode.EMPTY;
        }
        return get();
    }

    /**
     * Pushes n until the returned handle is closed; null and LNode.EMPTY are not pushed.
     */
    public static LogAutoClose context(LNode n) {
        // Disabled logging, null or LNode.EMPTY yield the shared no-op handle, so closing it pops
        // nothing. Otherwise close pops n and, as with pop, throws if n is no longer on top.
        if (!ENABLED || n == null || n == LNode.EMPTY) {
            return LogAutoClose.EMPTY;
        }
        push(n);
        return () -> pop(n);
    }

    /**
     * Holds a one-element array for the single console printer shared by printConsoleColored and
     * printPlainConsole. The array is installed by compareAndSet before the printer is built, so
     * only one caller builds it, and whichever method wins first fixes the style returned to every
     * later call of either.
     */
    final static AtomicReference<LogPrinter[]> consolePrinter = new AtomicReference<>();

    /**
     * Passes a fresh LogFilter with no added predicates.
     */
    public static LogPrinter printConsoleColored() {
        return printConsoleColored(new LogFilter());
    }

    /**
     * If a printer already exists it is returned as is, and filter is ignored.
     */
    public static LogPrinter printConsoleColored(LogFilter filter) {
        LogPrinter[] ar = consolePrinter.get();
        if (ar != null) {
            return ar[0];
        }
        ar = new LogPrinter[1];
        if (consolePrinter.compareAndSet(null, ar)) {
            // Columns in order: TIME formatted with DATE_FORMAT, LEVEL with min 5,
            // SYSTEM_COMPONENT sized automatically but at least 10, the message rendered by
            // printMessage with min 60, then colAll for the remaining fields, with the splitters
            // between them.
            LogPrinter printer = new LogPrinter(new LogPrinter.Column[]{
                    LogPrinter.col(
                            TIME,
                            (Long v) -> DATE_FORMAT.format(new Date(v))
                    ),
                    LogPrinter.splitter(" "),
                    LogPrinter.col(LEVEL).min(5),
                    LogPrinter.splitter("│"),
                    LogPrinter.col(SYSTEM_COMPONENT).minAuto().min(10),
                    LogPrinter.splitter("│"),
                    LogPrinter.col(MSG, (o, n, foundColumns) -> {
                        n.printMessage(o, foundColumns, null, null);
                    }).min(60),
                    LogPrinter.splitter("  "),
                    LogPrinter.colAll()
            }, filter) {
                @Override
                public AString printNode(AString s, LNode n) {
                    s = s.limitByteArrays(50);
                    // Sets the foreground colour from the level as RGB: TRACE grey 150,150,150,
                    // DEBUG green 100,255,100, INFO blue 100,100,255, WARN 255,50,50 and ERROR
                    // pure red 255,0,0. A node with no level gets no colour.
                    Level level = n.getLevel();
                    if (level != null) {
                        switch (level) {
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
                    }
                    AString res = super.printNode(s, n);
                    // Clears the style after the row, so the next text appended to s does not
                    // inherit this level's colour.
                    s.styleClear();
                    return res;
                }
            };
            ar[0] = printer;
            return printer;
        } else {
            return consolePrinter.get()[0];
        }
    }

    /**
     * Uses the same columns without colour, with the message at min 100 and no splitter before
     * colAll. It does not check for an existing printer first: if either method already installed
     * one, the compareAndSet fails and that printer is returned, whatever its style or filter.
     */
    public static LogPrinter printPlainConsole(LogFilter filter) {
        LogPrinter[] ar = new LogPrinter[1];
        if (consolePrinter.compareAndSet(null, ar)) {
            LogPrinter printer = new LogPrinter(new LogPrinter.Column[]{
                    LogPrinter.col(
                            TIME,
                            (Long v) -> DATE_FORMAT.format(new Date(v))
                    ),
                    LogPrinter.splitter(" "),
                    LogPrinter.col(LEVEL).min(5),
                    LogPrinter.splitter("│"),
                    LogPrinter.col(SYSTEM_COMPONENT).minAuto().min(10),
                    LogPrinter.splitter("│"),
                    LogPrinter.col(MSG, (o, n, foundColumns) -> {
                        n.printMessage(o, foundColumns, null, null);
                    }).min(100),
                    LogPrinter.colAll()
            }, filter);
            ar[0] = printer;
            return printer;
        } else {
            return consolePrinter.get()[0];
        }
    }



    /**
     * The returned executor captures the submitter's context for each task; see LogExecutor.
     */
    public static Executor wrapExecutor(Executor executor) {
        if (!ENABLED) {
            return executor;
        }
        return new LogExecutor(executor);
    }

    /**
     * Runs t under the node returned by of(data) rather than the bare current node. If that node
     * is null or empty, t is returned unwrapped, so nothing is pushed when it runs.
     */
    public static ARunnable wrapRunnable(ARunnable t, Object... data) {
        if (!ENABLED) {
            return t;
        }
        LNode l = of(data);
        if (l == null || l.isEmpty()) {
            return t;
        }
        return new ARunnableWrapper(l, t);
    }

    /**
     * The wrap methods capture the current node when the wrapper is built, not when it is called.
     * The wrapped code therefore logs under the context of the thread that built it, even when it
     * is invoked later on another thread.
     */
    public static <T> ASupplier<T> wrapSupplier(ASupplier<T> t) {
        if (!ENABLED) {
            return t;
        }
        LNode l = Log.get();
        return new ASupplierWrapper<>(l, t);
    }

    public static <T> ASupplier<T> wrap(ASupplier<T> t) {
        if (!ENABLED) {
            return t;
        }
        return wrapSupplier(t);
    }

    public static ARunnable wrap(ARunnable t) {
        if (!ENABLED) {
            return t;
        }
        LNode l = Log.get();
        return new ARunnableWrapper(l, t);
    }



    public static <T> AConsumer<T> wrap(AConsumer<T> t) {
        if (!ENABLED) {
            return t;
        }
        LNode l = Log.get();
        return new AConsumerWrapper<>(l, t);
    }

    public static <T, T2> ABiConsumer<T, T2> wrap(ABiConsumer<T, T2> t) {
        if (!ENABLED) {
            return t;
        }
        LNode l = Log.get();
        return new ABiConsumerWrapper<>(l, t);
    }

    public static <T, R> AFunction<T, R> wrap(AFunction<T, R> t) {
        if (!ENABLED) {
            return t;
        }
        LNode l = Log.get();
        return new AFunctionWrapper<>(l, t);
    }

    /**
     * Affects all threads at once, including scopes already open. A push done while enabled needs
     * its matching pop done while enabled too.
     */
    public static void loggerOff() {
        ENABLED = false;
    }

    public static void loggerOn() {
        ENABLED = true;
    }

    /**
     * Receives each node that passes the global filter in fire. Listeners from addListener
     * subscribe here.
     */
    public final static EventConsumer<LNode> onEvent = new EventConsumer<>();

    /**
     * Declared from least to most severe, and printConsoleColored colours each constant
     * differently.
     */
    public static enum Level {
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Inherited
    public @interface Tag {
        String value();
    }

    /**
     * Runs its delegate with l pushed and pops it in finally, so the stack stays balanced even
     * when the delegate throws. It equals another wrapper of the same class around an equal
     * delegate, and also any object equal to the bare delegate; hashCode is the delegate's, which
     * keeps the two consistent.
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
            if (this == obj) {
                return true;
            } else if (obj instanceof AConsumerWrapper) {
                return t.equals(((AConsumerWrapper) obj).t);
            } else return obj != null && obj.equals(t);

        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public void accept2(T v) throws Throwable {
            Log.push(l);
            try {
                t.accept(v);
            } finally {
                Log.pop(l);
            }
        }
    }

    /**
     * Uses the same push, call and pop-in-finally scheme and the same equality rules as
     * AConsumerWrapper, for a two-argument consumer.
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
            if (this == obj) {
                return true;
            } else if (obj instanceof ABiConsumerWrapper) {
                return t.equals(((ABiConsumerWrapper) obj).t);
            } else return obj != null && obj.equals(t);

        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public void accept2(T v, T2 v2) throws Throwable {
            Log.push(l);
            try {
                t.accept(v, v2);
            } finally {
                Log.pop(l);
            }
        }
    }

    /**
     * Uses the same scheme as AConsumerWrapper, and returns the delegate's result only after l has
     * been popped.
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
            if (this == obj) {
                return true;
            } else if (obj instanceof AFunctionWrapper) {
                return t.equals(((AFunctionWrapper) obj).t);
            } else return obj != null && obj.equals(t);

        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public R apply2(T v) throws Throwable {
            Log.push(l);
            try {
                return t.apply(v);
            } finally {
                Log.pop(l);
            }
        }
    }

    /**
     * Uses the same push, run and pop-in-finally scheme and equality rules as AConsumerWrapper.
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
            if (this == obj) {
                return true;
            } else if (obj instanceof ARunnableWrapper) {
                return t.equals(((ARunnableWrapper) obj).t);
            } else return obj != null && obj.equals(t);

        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public void run2() throws Throwable {
            Log.push(l);
            try {
                t.run();
            } finally {
                Log.pop(l);
            }
        }
    }

    /**
     * Uses the same scheme as AConsumerWrapper, returning the supplied value after the pop.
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
            if (this == obj) {
                return true;
            } else if (obj instanceof ASupplierWrapper) {
                return t.equals(((ASupplierWrapper) obj).t);
            } else return obj != null && obj.equals(t);

        }

        @Override
        public int hashCode() {
            return t.hashCode();
        }

        @Override
        public T get2() throws Exception {
            Log.push(l);
            try {
                return t.get();
            } finally {
                Log.pop(l);
            }
        }
    }


    /**
     * Wraps each submitted command so it runs with the submitter's node pushed. find lets callers
     * reach this wrapper, or the executor inside it, by type.
     */
    private static class LogExecutor implements Executor, ObjectFind {
        private final Executor executor;

        public LogExecutor(Executor executor) {
            this.executor = executor;
        }

        /**
         * Checks this wrapper first, then the wrapped executor, then anything the wrapped executor
         * can find itself. Returns null when none matches.
         */
        @Override
        public <T> T find(Class<T> type) {
            if (type.isInstance(this)) {
                return RU.cast(this);
            }
            if (type.isInstance(executor)) {
                return type.cast(executor);
            }
            if (executor instanceof ObjectFind) {
                return ((ObjectFind) executor).find(type);
            }
            return null;
        }

        @Override
        public <T> T find(CTypeI<T> type) {
            if (type.isInstance(this)) {
                return RU.cast(this);
            }
            if (type.isInstance(executor)) {
                return type.cast(executor);
            }
            if (executor instanceof ObjectFind) {
                return ((ObjectFind) executor).find(type);
            }
            return null;
        }

        @Override
        public void execute(Runnable command) {
            // Read on the submitting thread, so the task sees the context current at execute time,
            // not whatever is on the worker thread's stack.
            LNode nn = Log.get();
            executor.execute(() -> {
                Log.push(nn);
                try {
                    command.run();
                } catch (Throwable e) {
                    // A throwing command is logged as an error and not rethrown, so the exception
                    // does not propagate out of the task. The pop in finally still runs.
                    Log.error(e);
                } finally {
                    Log.pop(nn);
                }
            });
        }
    }

    /**
     * Narrows close so it throws no checked exception, which lets try-with-resources on context()
     * work without a catch. EMPTY does nothing when closed.
     */
    public static interface LogAutoClose extends java.lang.AutoCloseable {
        public final static LogAutoClose EMPTY = () -> {};
        @Override
        void close();
    }
}
