package io.aether.utils.tuples;

/**
 * Three values, compared by value.
 */
public record Tuple3<T1, T2, T3>(T1 val1, T2 val2, T3 val3) {
}
