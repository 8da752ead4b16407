package io.aether.logger;

import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.interfaces.ABiConsumer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A log node: its own fields (get0, foreach0, count0) and parent nodes whose fields it also shows.
 * A log event is a node whose parents are the event's data and the context it was logged in. A
 * key found in the node itself hides the same key of its parents, and earlier parents hide later
 * ones.
 */
public abstract class LNode implements ToString {
    public static final LNode EMPTY = of();

    public final long id = Log.ID_COUNTER.incrementAndGet();
    /**
     * Data added later goes in front, so it hides what was there before.
     */
    private volatile LNode[] parents;

    protected LNode(LNode... parents) {
        this.parents = parents == null ? new LNode[0] : parents;
    }

    protected abstract Object get0(String key);

    protected abstract void foreach0(Set<String> exclude, ABiConsumer<String, Object> c);

    protected abstract int count0();

    /**
     * A node of key/value pairs: key1, value1, key2, value2...
     */
    public static LNode of(Object... data) {
        return new LNode() {
            @Override
            protected Object get0(String key) {
                for (int i = 0; i + 1 < data.length; i += 2) {
                    if (key.equals(String.valueOf(data[i]))) return data[i + 1];
                }
                return null;
            }

            @Override
            protected void foreach0(Set<String> exclude, ABiConsumer<String, Object> c) {
                for (int i = 0; i + 1 < data.length; i += 2) {
                    String k = String.valueOf(data[i]);
                    if (!exclude.contains(k)) c.accept(k, data[i + 1]);
                }
            }

            @Override
            protected int count0() {
                return data.length / 2;
            }
        };
    }

    /**
     * A node with no fields of its own that shows the fields of the given nodes.
     */
    public static LNode ofMulti(LNode... nodes) {
        return new LNode(nodes) {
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
    }

    public Object get(String key) {
        return get(key, new HashSet<>());
    }

    /**
     * visited holds the nodes already asked in this lookup, so a node reached twice is asked once.
     */
    public Object get(String key, Set<LNode> visited) {
        if (!visited.add(this)) return null;
        Object v = get0(key);
        if (v != null) return v;
        for (LNode p : parents) {
            v = p.get(key, visited);
            if (v != null) return v;
        }
        return null;
    }

    /**
     * Visits every key once, with the value that get gives for it, skipping the excluded keys.
     */
    public void foreach(Set<String> exclude, ABiConsumer<String, Object> c) {
        foreach(new HashSet<>(exclude), new HashSet<>(), c);
    }

    private void foreach(Set<String> done, Set<LNode> visited, ABiConsumer<String, Object> c) {
        if (!visited.add(this)) return;
        foreach0(done, (k, v) -> {
            if (done.add(k)) c.accept(k, v);
        });
        for (LNode p : parents) p.foreach(done, visited, c);
    }

    public boolean isEmpty() {
        if (count0() != 0) return false;
        for (LNode p : parents) {
            if (!p.isEmpty()) return false;
        }
        return true;
    }

    public boolean check(String key, Object value) {
        return Objects.equals(get(key), value);
    }

    public Log.Level getLevel() {
        return (Log.Level) get(Log.LEVEL);
    }

    public boolean isError() {
        return getLevel() == Log.Level.ERROR;
    }

    public Throwable getException() {
        return (Throwable) get(Log.EXCEPTION_STR);
    }

    /**
     * Adds the nodes to this one and returns it. EMPTY, shared by everyone, takes nothing.
     */
    public LNode add(LNode... nodes) {
        if (this == EMPTY) return this;
        synchronized (this) {
            LNode[] pp = Arrays.copyOf(nodes, nodes.length + parents.length);
            System.arraycopy(parents, 0, pp, nodes.length, parents.length);
            parents = pp;
        }
        return this;
    }

    public LNode add(LNode node) {
        return add(new LNode[]{node});
    }

    public LNode add(Object... data) {
        return add(of(data));
    }

    public LNode add(String[] keys, Object[] values) {
        Object[] data = new Object[keys.length * 2];
        for (int i = 0; i < keys.length; i++) {
            data[i * 2] = keys[i];
            data[i * 2 + 1] = values[i];
        }
        return add(of(data));
    }

    public LNode addMap(Map<String, ?> values) {
        return add(values.keySet().toArray(new String[0]), values.values().toArray());
    }

    /**
     * Hands the node, seen inside this context, to the listeners.
     */
    public void log(LNode node) {
        Log.fire(ofMulti(node, this));
    }

    private LNode log(Log.Level level, String msg, Throwable throwable, LNode data) {
        LNode head = throwable == null ? of(Log.TIME, System.currentTimeMillis(), Log.LEVEL, level, Log.MSG, msg)
                : of(Log.TIME, System.currentTimeMillis(), Log.LEVEL, level, Log.MSG, msg, Log.EXCEPTION_STR, throwable);
        LNode n = ofMulti(head, data, this);
        Log.fire(n);
        return n;
    }

    public LNode trace(ToString msg, Object... data) {
        return log(Log.Level.TRACE, msg.toString2(), null, of(data));
    }

    public LNode trace(String msg, LNode... data) {
        return log(Log.Level.TRACE, msg, null, ofMulti(data));
    }

    public LNode trace(String msg, LNode data) {
        return log(Log.Level.TRACE, msg, null, data);
    }

    public LNode trace(String msg, Object... data) {
        return log(Log.Level.TRACE, msg, null, of(data));
    }

    public LNode debug(ToString msg, Object... data) {
        return log(Log.Level.DEBUG, msg.toString2(), null, of(data));
    }

    public LNode debug(String msg, Object... data) {
        return log(Log.Level.DEBUG, msg, null, of(data));
    }

    public LNode debug(String msg, LNode... data) {
        return log(Log.Level.DEBUG, msg, null, ofMulti(data));
    }

    public LNode debug(String msg, LNode data) {
        return log(Log.Level.DEBUG, msg, null, data);
    }

    public LNode info(ToString msg, Object... data) {
        return log(Log.Level.INFO, msg.toString2(), null, of(data));
    }

    public LNode info(String msg, Object... data) {
        return log(Log.Level.INFO, msg, null, of(data));
    }

    public LNode info(String msg, LNode... data) {
        return log(Log.Level.INFO, msg, null, ofMulti(data));
    }

    public LNode info(String msg, LNode data) {
        return log(Log.Level.INFO, msg, null, data);
    }

    public LNode warn(ToString msg, Object... data) {
        return log(Log.Level.WARN, msg.toString2(), null, of(data));
    }

    public LNode warn(String msg, Object... data) {
        return log(Log.Level.WARN, msg, null, of(data));
    }

    public LNode warn(String msg, LNode... data) {
        return log(Log.Level.WARN, msg, null, ofMulti(data));
    }

    public LNode warn(String msg, LNode data) {
        return log(Log.Level.WARN, msg, null, data);
    }

    public LNode warn(String msg, Throwable throwable, Object... data) {
        return log(Log.Level.WARN, msg, throwable, of(data));
    }

    public LNode error(String msg, Throwable throwable, Object... data) {
        return log(Log.Level.ERROR, msg, throwable, of(data));
    }

    public LNode error(String msg, Object... data) {
        return log(Log.Level.ERROR, msg, null, of(data));
    }

    public LNode error(Throwable throwable, Object... data) {
        return log(Log.Level.ERROR, throwable.getMessage(), throwable, of(data));
    }

    /**
     * Prints the message with each $name replaced by the field name, in the given style when one
     * is given, and adds the keys it printed to printed. A $name with no field stays as it is.
     */
    public void printMessage(AString s, Set<String> printed, AString.Style style, AString.Color color) {
        Object msg = get(Log.MSG);
        if (msg == null) return;
        s.addVars(msg.toString(), name -> {
            Object v = get(name);
            if (v == null) return "$" + name;
            printed.add(name);
            if (style == null) return v;
            return AString.of().style(style, color).add(v).styleClear();
        });
    }

    /**
     * Writes the fields as {k=v, k2=v2}.
     */
    @Override
    public void toString(AString sb) {
        sb.add('{');
        foreach(Set.of(), new ABiConsumer<String, Object>() {
            boolean first = true;

            @Override
            public void accept2(String k, Object v) {
                if (first) first = false;
                else sb.add(", ");
                sb.add(k).add('=').add(v);
            }
        });
        sb.add('}');
    }

    @Override
    public String toString() {
        return toString2();
    }
}
