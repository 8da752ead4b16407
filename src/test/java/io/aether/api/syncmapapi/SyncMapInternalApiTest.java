/*
 * Drives the SyncMapInternalApi META codec end to end. A remote proxy encodes calls into a sender
 * context's outgoing bytes, and makeLocal decodes those bytes into calls on a recording
 * implementation. One test checks that three commands arrive in order and intact. The other checks
 * that an array length larger than the data, or an unknown command id, throws
 * SecurityConnectionDropException with a fixed message, after any command decoded before it has
 * been applied.
 */
package io.aether.api.syncmapapi;

import io.aether.net.fastMeta.AutoFlushContext;
import io.aether.net.fastMeta.FastApiContext;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.dataio.DataInOutStatic;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SyncMapInternalApiTest {
    /** Records every call it receives. */
    static class Recorder implements SyncMapInternalApi {
        /**
         * Holds each call's argument in arrival order, so the test can check both order and
         * content; the key is stored as the array itself, so it is compared with
         * assertArrayEquals.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void putRemote(SyncPut data) {
            calls.add(data);
        }

        @Override
        public void syncRequest(SyncRequest data) {
            calls.add(data);
        }

        @Override
        public void requestEntry(byte[] key) {
            calls.add(key);
        }
    }

    @Test
    void framesOfSeveralCommandsReachTheLocalApiInOrder() {
        // Both sides through the FastFutureContext forms, as the network layer calls them.
        FastApiContext sender = new FastApiContext();
        SyncMapInternalApiRemote remote = SyncMapInternalApi.META.makeRemote((FastFutureContext) sender);
        SyncPut put = new SyncPut(new byte[]{1, 2}, new byte[200]);
        // A negative int and Long.MAX_VALUE make sure signs and the widest long survive the
        // encoding.
        SyncRequest request = new SyncRequest(new int[]{1, -2}, new long[]{10, Long.MAX_VALUE});
        byte[] key = new byte[300];
        // A nonzero last byte lets the comparison catch a key whose tail was lost or shifted.
        key[299] = 9;
        remote.putRemote(put);
        remote.syncRequest(request);
        remote.requestEntry(key);

        Recorder local = new Recorder();
        SyncMapInternalApi.META.makeLocal(new FastApiContext(), new DataInOutStatic(sender.remoteDataToArray()), local);
        // Taking the sender's data leaves it empty.
        assertTrue(sender.isEmpty());
        assertEquals(3, local.calls.size());
        assertEquals(put, local.calls.get(0));
        assertEquals(request, local.calls.get(1));
        assertArrayEquals(key, (byte[]) local.calls.get(2));
    }

    @Test
    void badArraySizeAndUnknownCommandDropTheConnection() {
        Recorder local = new Recorder();
        AutoFlushContext ctx = new AutoFlushContext();
        // This makeLocal form takes no implementation argument, so the context supplies the local
        // api.
        ctx.localApi = local;
        // requestEntry declaring 5 key bytes where 2 follow.
        SecurityConnectionDropException e = assertThrows(SecurityConnectionDropException.class,
                () -> SyncMapInternalApi.META.makeLocal(ctx, new DataInOutStatic(new byte[]{5, 5, 1, 2})));
        assertEquals("Invalid array size: 5", e.getMessage());
        // A good requestEntry, then command 9: the first is applied before the drop.
        e = assertThrows(SecurityConnectionDropException.class,
                () -> SyncMapInternalApi.META.makeLocal(ctx, new DataInOutStatic(new byte[]{5, 1, 7, 9})));
        assertEquals("Unknown command ID: 9", e.getMessage());
        // Only the first command's key reached the recorder, so decoding throws at the bad id
        // instead of skipping it.
        assertEquals(1, local.calls.size());
        assertArrayEquals(new byte[]{7}, (byte[]) local.calls.get(0));
    }
}
