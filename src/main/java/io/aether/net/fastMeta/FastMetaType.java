package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.dataio.DataOut;

/**
 * Writes and reads values of one type. A type implements either the FastFutureContext form or the
 * MetaContext form of each method; the other form reaches it, so any type works with any context.
 */
public interface FastMetaType<T> {
    default void serialize(FastFutureContext context, T obj, DataOut out) {
        serialize(FastFutureMetaContext.of(context), obj, out);
    }

    default void serialize(MetaContext context, T obj, DataOut out) {
        serialize((FastFutureContext) context, obj, out);
    }

    default T deserialize(FastFutureContext context, DataIn in) {
        return deserialize(FastFutureMetaContext.of(context), in);
    }

    default T deserialize(MetaContext context, DataIn in) {
        return deserialize((FastFutureContext) context, in);
    }

    /**
     * Writes the value alone, without a connection.
     */
    default byte[] serialize(T obj) {
        DataInOut out = new DataInOut();
        serialize(MetaContext.STUB, obj, out);
        return out.toArray();
    }

    /**
     * Reads a value written by serialize(T).
     */
    default T deserialize(byte[] data) {
        return deserialize(MetaContext.STUB, new DataInOutStatic(data));
    }
}
