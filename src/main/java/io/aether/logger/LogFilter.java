/*
 * Holds two independently updated rules: a node predicate deciding whether a log node passes, and
 * a field predicate deciding which key/value pairs listeners see. Each filter or not call wraps
 * the current node predicate in a new one that also requires the added test. Each drop call wraps
 * the field predicate in one that also hides what the new test matches. Both are swapped in with
 * compareAndSet so concurrent additions are not lost. Log uses the node predicate in fire and
 * addListener, and dropFields to build the view a listener receives.
 */
package io.aether.logger;

import io.aether.utils.CTypeI;
import io.aether.utils.interfaces.A3Predicate;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.APredicate;

import java.lang.invoke.VarHandle;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Accepts or rejects log nodes by a composed predicate and hides selected fields from nodes passed to listeners.
 */
public class LogFilter {
    /**
     * Give compareAndSet access to the two volatile fields. A failed swap means another thread
     * replaced the field after it was read, and the loops in drop and filter then rebuild on the
     * newer value.
     */
    private final static VarHandle DROP_UPDATER = CTypeI.of(LogFilter.class).getFieldVarHandle("dropFields");
    private final static VarHandle PRED_UPDATER = CTypeI.of(LogFilter.class).getFieldVarHandle("predicate");
    volatile A3Predicate<LNode, String, Object> dropFields = A3Predicate.FALSE_STUB();
    volatile APredicate<LNode> predicate = APredicate.TRUE_STUB();

    /**
     * Returns node as is only when dropFields is the very TRUE_STUB instance. Otherwise it returns
     * a view with node as parent and empty storage of its own, which answers lookups and iteration
     * from node while hiding each pair the drop predicate matches.
     */
    public LNode dropFields(LNode node) {
        if (dropFields == A3Predicate.TRUE_STUB()) {
            return node;
        }
        return new LNode(node) {
            @Override
            protected Object get0(String key) {
                return null;
            }

            @Override
            protected void foreach0(Set<String> exclude, ABiConsumer<String, Object> c) {

            }

            public Object get(String key, Set<LNode> visited) {
                // Adding node to visited stops a cycle of nodes from being looked up twice, and a
                // repeat visit yields null.
                boolean added = visited.add(node);
                if (added) {
                    Object v = node.get(key);
                    if (dropFields.test2(node, key, v)) {
                        return null;
                    } else {
                        return v;
                    }
                }
                return null;
            }

            @Override
            public void foreach(Set<String> exclude, ABiConsumer<String, Object> c) {
                // Pairs come from the walk in super.foreach. A pair the drop predicate accepts is
                // skipped rather than passed to c.
                super.foreach(exclude, (k, v) -> {
                    if (dropFields.test(node, k, v)) {
                        return;
                    }
                    c.accept(k, v);
                });
            }

            @Override
            protected int count0() {
                return 0;
            }
        };
    }


    /**
     * Adds p so that a field is hidden if the previous predicate or p accepts it; for example,
     * dropping key a and then key b hides both. An exception from the previous predicate is logged
     * and p is still asked, while an exception from p is logged and keeps the field visible.
     */
    public void drop(A3Predicate<LNode, String, Object> p) {
        while (true) {
            A3Predicate<LNode, String, Object> o = this.dropFields;
            A3Predicate<LNode, String, Object> n = new A3Predicate<LNode, String, Object>() {
                @Override
                public boolean test2(LNode value1, String value2, Object value3) {
                    try {
                        if (o.test(value1, value2, value3)) {
                            return true;
                        }
                    } catch (Exception e) {
                        Log.error(e);
                    }
                    try {
                        if (p.test(value1, value2, value3)) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (Exception e) {
                        Log.error(e);
                        return false;
                    }

                }
            };
            if (DROP_UPDATER.compareAndSet(this, o, n)) {
                return;
            }
        }
    }

    /**
     * Reject or accept nodes by a plain substring of toString(). not("x") rejects every node whose
     * text contains x; filter("x") keeps only those.
     */
    public void not(String text) {
        not(n -> n.toString().contains(text));
    }
    public void filter(String text) {
        filter(n -> n.toString().contains(text));
    }

    /**
     * Adds the negation through filter, so any exception thrown by predicate is handled by the
     * link that filter builds.
     */
    public void not(APredicate<LNode> predicate) {
        filter(n -> !predicate.test(n));
    }

    /**
     * Discards every added node test at once. Field dropping set by drop is left as it is.
     */
    public void reset() {
        predicate = APredicate.TRUE_STUB();
    }

    /**
     * asMatchPredicate needs the whole toString() to match. For example, expr WARN rejects a node
     * printed as "12 WARN x", while .*WARN.* accepts it.
     */
    public void filterRegex(String expr) {
        Predicate<String> p = Pattern.compile(expr).asMatchPredicate();
        filter(n -> {
            return p.test(n.toString());
        });
    }
    public void notRegex(String expr) {
        Predicate<String> p = Pattern.compile(expr).asMatchPredicate();
        not(n -> {
            return p.test(n.toString());
        });
    }

    /**
     * Package-private level switches. Each rejects nodes for which check(LEVEL, level) holds.
     */
    void debugOff() {
        not(n -> n.check(Log.LEVEL, Log.Level.DEBUG));
    }
    void traceOff() {
        not(n -> n.check(Log.LEVEL, Log.Level.TRACE));
    }
    void infoOff() {
        not(n -> n.check(Log.LEVEL, Log.Level.INFO));
    }
    void warnOff() {
        not(n -> n.check(Log.LEVEL, Log.Level.WARN));
    }
    void errorOff() {
        not(n -> n.check(Log.LEVEL, Log.Level.ERROR));
    }

    /**
     * Chains predicate after the current one: a node passes only if the old chain passes and
     * predicate then returns true.
     */
    public void filter(APredicate<LNode> predicate) {
        while (true) {
            APredicate<LNode> old = this.predicate;
            if (PRED_UPDATER.compareAndSet(this, old, new APredicate<LNode>() {
                // Kept per link. Once either test in this link has thrown, the link accepts every
                // later node without testing it.
                Exception errorFlag;

                @Override
                public boolean test2(LNode n) {
                    if (errorFlag != null) {
                        return true;
                    }
                    try {
                        if (old.test(n) == false) {
                            return false;
                        }
                    } catch (Exception e) {
                        // errorFlag is set before logging, so if the logged error node reaches
                        // this same link it is accepted at once instead of failing again. The old
                        // chain's failure then counts as a pass, and predicate still decides.
                        if (errorFlag == null) {
                            errorFlag = e;
                            Log.error("logger filter exception", e);
                        } else {
                            errorFlag = e;
                        }
                    }
                    try {
                        if (predicate.test(n) == true) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (Exception e) {
                        // An exception from the new predicate is reported once as a warning, and
                        // the node is accepted.
                        if (errorFlag == null) {
                            errorFlag = e;
                            Log.warn("logger filter exception", e);
                            return true;
                        } else {
                            errorFlag = e;
                            return true;
                        }
                    }


                }
            })) {
                return;
            }
        }
    }
}
