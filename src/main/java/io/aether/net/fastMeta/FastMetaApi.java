package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOutStatic;

/**
 * Turns incoming data into calls on a local api (makeLocal) and calls on a remote proxy into
 * outgoing data (makeRemote). An api implements either the FastFutureContext form or the
 * MetaContext form of each method; the other form reaches it, so any api works with any context.
 *
 * @param <LT> type of the local api
 * @param <RT> type of the remote proxy
 */
public interface FastMetaApi<LT, RT> {
    default void makeLocal(FastFutureContext context, DataIn in, LT localApi) {
        makeLocal(FastFutureMetaContext.of(context, localApi), in);
    }

    /**
     * One packet of commands, as it came off the connection.
     */
    default void makeLocal(FastFutureContext context, byte[] data, LT localApi) {
        makeLocal(context, new DataInOutStatic(data), localApi);
    }

    /**
     * The local api is the context's own.
     */
    @SuppressWarnings("unchecked")
    default void makeLocal(MetaContext context, DataIn in) {
        makeLocal((FastFutureContext) context, in, (LT) context.getLocalApi());
    }

    default RT makeRemote(FastFutureContext context) {
        return makeRemote(FastFutureMetaContext.of(context));
    }

    default RT makeRemote(MetaContext context) {
        return makeRemote((FastFutureContext) context);
    }
}
