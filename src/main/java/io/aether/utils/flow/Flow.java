/*
 * Wraps a single iterator. map, filter and filterNot wrap it lazily, and toList, toArray and join
 * drain it, so a flow and those made from it share one cursor and can be read only once.
 * iterator() hands back that same iterator, so a second for-each over the flow sees no elements.
 */
package io.aether.utils.flow;

import io.aether.utils.RU;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.APredicate;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringJoiner;

/**
 * A one-pass sequence of elements: map and filter give a new flow over the rest of this one.
 */
public final class Flow<T> implements Iterable<T> {
    private final Iterator<T> it;

    private Flow(Iterator<T> it) {
        this.it = it;
    }

    public static <T> Flow<T> flow(Iterable<T> source) {
        return new Flow<>(source.iterator());
    }

    public static <T> Flow<T> flow(Iterator<T> source) {
        return new Flow<>(source);
    }

    @SafeVarargs
    public static <T> Flow<T> flow(T... source) {
        return new Flow<>(Arrays.asList(source).iterator());
    }

    @Override
    public Iterator<T> iterator() {
        return it;
    }

    /**
     * Consumes what remains, so a second call returns an empty list.
     */
    public List<T> toList() {
        List<T> res = new ArrayList<>();
        it.forEachRemaining(res::add);
        return res;
    }

    public List<T> toImmutableList() {
        return Collections.unmodifiableList(toList());
    }

    public <E> E[] toArray(Class<E> type) {
        List<T> l = toList();
        // The array is sized to the list so toArray fills it in place; elements that do not fit
        // type E make the store throw.
        return l.toArray(RU.<E[]>cast(Array.newInstance(type, l.size())));
    }

    public <R> Flow<R> map(AFunction<T, R> f) {
        return new Flow<>(new Iterator<R>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public R next() {
                // Applied on each pull, not ahead of time, so f runs once for each element
                // actually read.
                return f.apply(it.next());
            }
        });
    }

    public Flow<T> filter(APredicate<T> p) {
        return new Flow<>(new Iterator<T>() {
            // Holds one element read ahead by hasNext, so repeated hasNext calls skip nothing.
            T next;
            boolean found;

            @Override
            public boolean hasNext() {
                while (!found && it.hasNext()) {
                    next = it.next();
                    found = p.test(next);
                }
                return found;
            }

            @Override
            public T next() {
                // Calls hasNext first, so next works even when the caller never asked hasNext.
                if (!hasNext()) throw new NoSuchElementException();
                // Clearing the flag makes the next hasNext read a fresh element instead of
                // returning this one again.
                found = false;
                return next;
            }
        });
    }

    public Flow<T> filterNot(APredicate<T> p) {
        return filter(v -> !p.test(v));
    }

    public String join(String delimiter) {
        StringJoiner res = new StringJoiner(delimiter);
        // Null elements are written as the text null.
        it.forEachRemaining(v -> res.add(String.valueOf(v)));
        return res.toString();
    }
}
