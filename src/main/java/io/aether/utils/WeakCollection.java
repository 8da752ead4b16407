package io.aether.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds its elements weakly: an element nothing else holds is dropped. Safe to add to while it is
 * iterated.
 */
public class WeakCollection<T> implements Iterable<T> {
    private final Queue<WeakReference<T>> refs = new ConcurrentLinkedQueue<>();

    public void add(T value) {
        refs.add(new WeakReference<>(value));
    }

    /**
     * Iterates the elements still held when it is called, dropping the cleared ones.
     */
    @Override
    public Iterator<T> iterator() {
        List<T> live = new ArrayList<>();
        refs.removeIf(r -> {
            T v = r.get();
            if (v == null) return true;
            live.add(v);
            return false;
        });
        return live.iterator();
    }
}
