/*
 * Checks how EventConsumerWithQueue delivers events. Events fired before any listener exists are
 * queued and handed in order to the first listener added, and later events go to every listener. A
 * TaskConsumer that reports itself executed, or a weak consumer whose target was collected, is
 * removed from the listeners during a fire.
 */
package io.aether.utils.slots;

import io.aether.utils.TaskConsumer;
import io.aether.utils.interfaces.AConsumer;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EventConsumerWithQueueTest {
    @Test
    void backlogGoesToTheFirstListenerInOrderThenEventsToAll() {
        EventConsumerWithQueue<String> ec = new EventConsumerWithQueue<>();
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        ec.fire("a");
        ec.fire("b");
        // Adding the first listener drains "a" and "b" into it at once, so the assertion right
        // after already sees them.
        ec.add(first::add);
        assertEquals(List.of("a", "b"), first);
        ec.fire("c");
        // The backlog is already empty, so second only gets events fired after it joins.
        ec.add(second::add);
        ec.fire("d");
        assertEquals(List.of("a", "b", "c", "d"), first);
        assertEquals(List.of("d"), second);
    }

    @Test
    void executedTaskConsumerIsDroppedAfterDelivery() {
        EventConsumerWithQueue<String> ec = new EventConsumerWithQueue<>();
        List<String> got = new ArrayList<>();
        TaskConsumer<String> once = new TaskConsumer<>() {
            @Override
            public boolean isExecuted() {
                return !got.isEmpty();
            }

            @Override
            public void accept2(String value) {
                got.add(value);
            }
        };
        AConsumer<String> other = v -> {
        };
        ec.add(once);
        ec.add(other);
        ec.fire("a");
        // After "a" arrives, once reports isExecuted true and is gone, leaving only other.
        assertEquals(List.of(other), List.copyOf(ec.listeners));
        ec.fire("b");
        assertEquals(List.of("a"), got);
    }

    @Test
    void clearedWeakConsumerIsDroppedAfterDelivery() {
        EventConsumerWithQueue<String> ec = new EventConsumerWithQueue<>();
        List<String> got = new ArrayList<>();
        Object target = new Object();
        AConsumer.Weak<Object, String> weak = new AConsumer.Weak<>(target, (t, v) -> got.add(v));
        ec.add(weak);
        ec.fire("a");
        assertEquals(List.of("a"), got);
        assertEquals(1, ec.listeners.size());

        target = null;
        // System.gc is only a hint, so this retries up to 100 times until the reference clears.
        for (int i = 0; i < 100 && !weak.isEmptyRef(); i++) System.gc();
        assertTrue(weak.isEmptyRef());
        // The cleared consumer receives nothing and is dropped from the listeners.
        ec.fire("b");
        assertEquals(List.of("a"), got);
        assertTrue(ec.listeners.isEmpty());
    }
}
