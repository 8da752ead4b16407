/*
 * Broadcasts events to listeners and keeps values fired while no listener exists. fire always
 * enqueues first. If any listener is registered, it drains the queue into a batch and delivers
 * that batch to each listener. Finished TaskConsumers and Weak consumers whose reference is empty
 * are then removed.
 */
package io.aether.utils.slots;

import io.aether.utils.RU;
import io.aether.utils.TaskConsumer;
import io.aether.utils.interfaces.AConsumer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EventConsumerWithQueue<T> extends EventConsumer<T> {
    // Events fired while no listener is present are kept here until one is added
    final Queue<T> queue = new ConcurrentLinkedQueue<>();

    @Override
    public void add(final AConsumer<T> l) {

        // Only the newly added listener receives the queued backlog.
        listeners.add(l);
        RU.readAll(this.queue, l);
    }
    @Override
    public void fire(final T v) {
        // With no listeners the value stays queued until the next add.
        queue.add(v);

        Iterator<AConsumer<T>> it = listeners.iterator();
        if (it.hasNext()) {
            final var batch = new ObjectArrayList<T>();
            // The queue is drained once, so every listener sees the same values. For example, two
            // queued values and three listeners give six accept calls.
            RU.readAll(queue, batch::add);

            while (it.hasNext()) {
                final var l = it.next();
                for (T q : batch) {
                    l.accept(q);
                }
                // Pruning happens after delivery, so a listener still receives the current batch
                // before it is removed.
                if (l instanceof TaskConsumer && ((TaskConsumer) l).isExecuted()) {
                    it.remove();
                } else if (l instanceof AConsumer.Weak && ((AConsumer.Weak) l).isEmptyRef()) {
                    it.remove();
                }
            }
        }
    }

}
