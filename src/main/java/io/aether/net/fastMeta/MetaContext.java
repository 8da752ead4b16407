package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataInOut;

/**
 * A FastFutureContext that also knows the local api that incoming calls go to, and sends packets
 * that write themselves.
 */
public interface MetaContext extends FastFutureContext {
    /**
     * For serialising values without a real connection; it behaves as FastFutureContext.STUB and
     * has no local api.
     */
    MetaContext STUB = new FastFutureMetaContext(FastFutureContext.STUB, null);

    Object getLocalApi();

    /**
     * Returns the api that the rest of the input belongs to when a command switched it, else
     * null. By default no command switches it.
     */
    default FastMetaApi<?, ?> applyLocalApiSwitch() {
        return null;
    }

    /**
     * Writes the packet out and sends its bytes.
     */
    default void sendToRemote(LazyPacket packet) {
        DataInOut out = new DataInOut(Math.max(packet.size(), 1));
        packet.serialize(out);
        sendToRemote(out.toArray());
    }
}
