package io.aether.utils.slots;

import io.aether.utils.interfaces.AConsumer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Listeners of one kind of event; fire hands the event to each in the order they were added. A
 * listener may be added or removed while an event is fired.
 */
public class EventConsumer<T> {
    protected final Queue<AConsumer<T>> listeners = new ConcurrentLinkedQueue<>();

    public void add(AConsumer<T> l) {
        listeners.add(l);
    }

    /**
     * Removes one listener equal to l.
     */
    public void remove(AConsumer<T> l) {
        listeners.remove(l);
    }

    public void fire(T v) {
        for (AConsumer<T> l : listeners) {
            l.accept(v);
        }
    }
}
