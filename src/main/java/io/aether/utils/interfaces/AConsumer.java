package io.aether.utils.interfaces;

import io.aether.utils.RU;

import java.lang.ref.WeakReference;

/**
 * A consumer whose body may throw; accept rethrows any Throwable unchecked.
 */
@FunctionalInterface
public interface AConsumer<T> {
    void accept2(T value) throws Throwable;

    default void accept(T value) {
        try {
            accept2(value);
        } catch (Throwable e) {
            RU.error(e);
        }
    }

    /**
     * A consumer that holds its target through a weak reference; once the target is collected it
     * does nothing and isEmptyRef is true.
     */
    final class Weak<O, T> implements AConsumer<T> {
        private final WeakReference<O> ref;
        private final ABiConsumer<O, T> consumer;

        public Weak(O target, ABiConsumer<O, T> consumer) {
            this.ref = new WeakReference<>(target);
            this.consumer = consumer;
        }

        public boolean isEmptyRef() {
            return ref.get() == null;
        }

        @Override
        public void accept2(T value) throws Throwable {
            O target = ref.get();
            if (target != null) consumer.accept2(target, value);
        }
    }
}
