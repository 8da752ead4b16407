/*
 * Adapts a FastFutureContext to MetaContext while carrying a local api of its own. The static of
 * methods return the context unchanged when it already fits and wrap it otherwise. The wrapper
 * answers getLocalApi itself. It passes applyLocalApiSwitch and LazyPacket sends to the context
 * only when that context is a MetaContext, and forwards every other call straight to it.
 */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.AFutureBase;

/**
 * A MetaContext over a FastFutureContext that is not one, or over one with another local api;
 * everything but the local api goes to the given context.
 */
class FastFutureMetaContext implements MetaContext {
    private final FastFutureContext context;
    private final Object localApi;

    FastFutureMetaContext(FastFutureContext context, Object localApi) {
        this.context = context;
        this.localApi = localApi;
    }

    /**
     * The context itself when it is a MetaContext.
     */
    static MetaContext of(FastFutureContext context) {
        // Here no local api is requested, so any MetaContext is used as it is, whatever its own
        // api. A wrapped plain context reports null.
        if (context instanceof MetaContext) return (MetaContext) context;
        return new FastFutureMetaContext(context, null);
    }

    /**
     * The context itself when it is a MetaContext with this local api.
     */
    static MetaContext of(FastFutureContext context, Object localApi) {
        // The check is by identity, so a MetaContext holding a different object, even an equal
        // one, gets wrapped. This way makeLocal(MetaContext, DataIn) sees the api that was passed
        // in.
        if (context instanceof MetaContext && ((MetaContext) context).getLocalApi() == localApi) {
            return (MetaContext) context;
        }
        return new FastFutureMetaContext(context, localApi);
    }

    @Override
    public Object getLocalApi() {
        // Returns the wrapper's api rather than the context's, which is what makeLocal reads.
        return localApi;
    }

    @Override
    public FastMetaApi<?, ?> applyLocalApiSwitch() {
        // A plain FastFutureContext has no switch to apply, so null is returned.
        return context instanceof MetaContext ? ((MetaContext) context).applyLocalApiSwitch() : null;
    }

    @Override
    public void sendToRemote(LazyPacket packet) {
        if (context instanceof MetaContext) {
            ((MetaContext) context).sendToRemote(packet);
        } else {
            // For a context that is not a MetaContext, this falls back to MetaContext's default
            // handling of a LazyPacket.
            MetaContext.super.sendToRemote(packet);
        }
    }

    @Override
    public int regFuture(FutureRec worker) {
        // Request ids and pending futures live in the wrapped context, so a reply matched there
        // finds requests registered through any wrapper of it.
        return context.regFuture(worker);
    }

    @Override
    public void regLocalFuture() {
        context.regLocalFuture();
    }

    @Override
    public FutureRec getFuture(int requestId) {
        return context.getFuture(requestId);
    }

    @Override
    public void flush(AFuture sendFuture) {
        context.flush(sendFuture);
    }

    @Override
    public void sendToRemote(byte[] data) {
        context.sendToRemote(data);
    }

    @Override
    public void sendResultToRemote(int requestId) {
        context.sendResultToRemote(requestId);
    }

    @Override
    public void sendResultToRemote(int requestId, byte[] data) {
        context.sendResultToRemote(requestId, data);
    }

    @Override
    public void invokeLocalMethodBefore(String methodName, String[] argsNames, Object[] argsValues) {
        context.invokeLocalMethodBefore(methodName, argsNames, argsValues);
    }

    @Override
    public void invokeLocalMethodAfter(String methodName, AFutureBase result, String[] argsNames, Object[] argsValues) {
        context.invokeLocalMethodAfter(methodName, result, argsNames, argsValues);
    }

    @Override
    public void invokeRemoteMethodAfter(String methodName, AFutureBase result, String[] argsNames, Object[] argsValues) {
        context.invokeRemoteMethodAfter(methodName, result, argsNames, argsValues);
    }

    @Override
    public void remoteDataToArray(DataOut out) {
        context.remoteDataToArray(out);
    }

    @Override
    public AFuture close() {
        // Closing the wrapper closes the wrapped context and returns that context's future.
        return context.close();
    }

    @Override
    public boolean isEmpty() {
        return context.isEmpty();
    }

    @Override
    public int size() {
        return context.size();
    }
}
