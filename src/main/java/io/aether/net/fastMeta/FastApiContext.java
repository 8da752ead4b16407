package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A context that keeps the data sent to the remote side until it is taken, and the pending
 * requests by their request id.
 */
public class FastApiContext implements MetaContext {
    private final DataInOut remoteData = new DataInOut();
    private final Map<Integer, FutureRec> futures = new ConcurrentHashMap<>();
    private final AtomicInteger nextRequestId = new AtomicInteger();

    @Override
    public int regFuture(FutureRec worker) {
        int requestId = nextRequestId.incrementAndGet();
        futures.put(requestId, worker);
        return requestId;
    }

    /**
     * Takes the request out, since a request gets one reply; null when none is pending.
     */
    @Override
    public FutureRec getFuture(int requestId) {
        return futures.remove(requestId);
    }

    /**
     * No local api of its own.
     */
    @Override
    public Object getLocalApi() {
        return null;
    }

    @Override
    public synchronized void sendToRemote(byte[] data) {
        remoteData.write(data);
    }

    /**
     * Moves the kept data to out, leaving none.
     */
    @Override
    public synchronized void remoteDataToArray(DataOut out) {
        out.write(remoteData);
    }

    @Override
    public synchronized boolean isEmpty() {
        return remoteData.getSizeForRead() == 0;
    }

    @Override
    public synchronized int size() {
        return remoteData.getSizeForRead();
    }
}
