package io.aether.net.fastMeta;

/**
 * A client that connects a local api of type LT to a remote one, reached through a proxy of type
 * RT.
 */
public interface FastMetaClient<LT, RT extends RemoteApi> {
}
