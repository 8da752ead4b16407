package io.aether.api.syncmapapi;

import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.RemoteApi;

/**
 * A proxy of a peer's SyncMapInternalApi; each call is sent through its context.
 */
public interface SyncMapInternalApiRemote extends SyncMapInternalApi, RemoteApi{
	@Override MetaContext getFastMetaContext();
}
