package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.futures.AFuture;

/**
 * A proxy of the client's ServerApiByUidClient; it sends nothing of its own and only flushes its
 * context.
 */
public interface ServerApiByUidClientRemote extends ServerApiByUidClient, RemoteApi {
    void flush(AFuture sendFuture);
}
