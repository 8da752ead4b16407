package io.aether.net.fastMeta;

/**
 * A proxy of the remote side's api; its calls are sent through its context.
 */
public interface RemoteApi {
    FastFutureContext getFastMetaContext();
}
