package io.aether.utils.interfaces;

/**
 * A three-argument predicate.
 */
@FunctionalInterface
public interface A3Predicate<T1, T2, T3> {
    /**
     * Shared instances, so callers may compare a predicate with them by identity.
     */
    A3Predicate<?, ?, ?> TRUE = (v1, v2, v3) -> true;
    A3Predicate<?, ?, ?> FALSE = (v1, v2, v3) -> false;

    /**
     * Throws no checked exception, as the field filters call it directly.
     */
    boolean test2(T1 value1, T2 value2, T3 value3);

    default boolean test(T1 value1, T2 value2, T3 value3) {
        return test2(value1, value2, value3);
    }

    /**
     * Raw, so that a typed predicate can be compared with it as well as be set to it.
     */
    @SuppressWarnings("rawtypes")
    static A3Predicate TRUE_STUB() {
        return TRUE;
    }

    @SuppressWarnings("rawtypes")
    static A3Predicate FALSE_STUB() {
        return FALSE;
    }
}
