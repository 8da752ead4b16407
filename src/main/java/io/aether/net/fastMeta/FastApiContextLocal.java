package io.aether.net.fastMeta;

import io.aether.utils.interfaces.AFunction;

/**
 * local api specific extension of context
 * @param <LT> type of the local api
 */
public class FastApiContextLocal <LT> extends FastApiContext {
    public final LT localApi;
    /**
     * The factory receives this before localApi is assigned, so reading localApi inside the
     * factory gives null.
     */
    public FastApiContextLocal(AFunction<FastApiContextLocal<LT>,LT> localApi) {
        this.localApi = localApi.apply(this);
    }
    public FastApiContextLocal(LT localApi) {
        this.localApi = localApi;
    }
}
