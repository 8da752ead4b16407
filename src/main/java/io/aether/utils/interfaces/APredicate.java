package io.aether.utils.interfaces;

import io.aether.utils.RU;

/**
 * A predicate whose body may throw; test rethrows any Throwable unchecked.
 */
@FunctionalInterface
public interface APredicate<T> {
    /**
     * Shared instances, so callers may compare a predicate with them by identity.
     */
    APredicate<?> TRUE = v -> true;
    APredicate<?> FALSE = v -> false;

    boolean test2(T value) throws Throwable;

    default boolean test(T value) {
        try {
            return test2(value);
        } catch (Throwable e) {
            return RU.error(e);
        }
    }

    static <T> APredicate<T> TRUE_STUB() {
        return RU.cast(TRUE);
    }

    static <T> APredicate<T> FALSE_STUB() {
        return RU.cast(FALSE);
    }
}
