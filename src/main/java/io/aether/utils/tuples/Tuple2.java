package io.aether.utils.tuples;

/**
 * Two values, compared by value.
 */
public record Tuple2<T1, T2>(T1 val1, T2 val2) {
}
