package io.aether.utils;

import io.aether.utils.interfaces.AConsumer;

/**
 * A consumer that says when its task is executed; an event source then drops it.
 */
public interface TaskConsumer<T> extends AConsumer<T> {
    boolean isExecuted();
}
