package io.aether.utils.rcollections;

import io.aether.utils.RU;
import io.aether.utils.slots.EventConsumer;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set that tells listeners of each element added or removed. forAdd listeners get an element once
 * it is in the set, forRemove listeners once it has left it, whichever call took it out (remove,
 * removeIf, an iterator). Only a call that changes the set fires.
 */
public class RSet<T> extends AbstractSet<T> {
    private final Set<T> set = ConcurrentHashMap.newKeySet();
    private final EventConsumer<T> forAdd = new EventConsumer<>();
    private final EventConsumer<T> forRemove = new EventConsumer<>();

    public EventConsumer<T> forAdd() {
        return forAdd;
    }

    public EventConsumer<T> forRemove() {
        return forRemove;
    }

    @Override
    public boolean add(T v) {
        if (!set.add(v)) return false;
        forAdd.fire(v);
        return true;
    }

    @Override
    public boolean remove(Object o) {
        if (!set.remove(o)) return false;
        forRemove.fire(RU.cast(o));
        return true;
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public int size() {
        return set.size();
    }

    /**
     * Its remove goes through {@link #remove(Object)}, so forRemove listeners are told.
     */
    @Override
    public Iterator<T> iterator() {
        Iterator<T> it = set.iterator();
        return new Iterator<>() {
            T last;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                return last = it.next();
            }

            @Override
            public void remove() {
                RSet.this.remove(last);
            }
        };
    }
}
