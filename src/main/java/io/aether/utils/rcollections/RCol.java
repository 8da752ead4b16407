package io.aether.utils.rcollections;

/**
 * Makes collections that tell listeners of their changes.
 */
public final class RCol {
    private RCol() {
    }

    public static <T> RSet<T> set() {
        return new RSet<>();
    }
}
