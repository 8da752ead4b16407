package io.aether.utils.futures;

/**
 * The future that toWithFlag hands out, completed with the value of the future it came from.
 */
public class ARFutureWithFlag<T> extends ARFutureImpl<T> {
}
