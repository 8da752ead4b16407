package io.aether.net.fastMeta;

import io.aether.utils.interfaces.AConsumer;

/**
 * A context that keeps nothing: every packet sent to the remote side is handed on as bytes at
 * once to the consumer given to onFlushData.
 */
public class AutoFlushContext extends FastApiContext {
    public Object localApi;
    private volatile AConsumer<byte[]> onFlushData;

    public void onFlushData(AConsumer<byte[]> onFlushData) {
        this.onFlushData = onFlushData;
    }

    /**
     * A proxy of the remote api whose calls are sent through this context.
     */
    public <RT> RT makeRemote(FastMetaApi<?, RT> meta) {
        return meta.makeRemote(this);
    }

    @Override
    public Object getLocalApi() {
        return localApi;
    }

    @Override
    public void sendToRemote(byte[] data) {
        onFlushData.accept(data);
    }
}
