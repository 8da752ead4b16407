package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.futures.AFuture;

/**
 * A proxy of the server's ServerApiByUid; each call is sent through its context once flushed.
 */
public interface ServerApiByUidRemote extends ServerApiByUid, RemoteApi {
    void flush(AFuture sendFuture);
}
