/*
 * Tests how a result is sent to the remote side: the command byte 0 first, then the request id as
 * four little-endian bytes (0x01020304 goes out as 4, 3, 2, 1), then any data. Each call is
 * flushed on its own and leaves the context empty. Reading the bytes back with META_COMMAND and
 * META_REQUEST_ID gives the same values.
 */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataInOutStatic;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FastFutureContextTest {
    @Test
    void sendResultToRemoteSendsCommandZeroAndTheRequestId() {
        List<byte[]> sent = new ArrayList<>();
        AutoFlushContext ctx = new AutoFlushContext();
        ctx.onFlushData(sent::add);
        ctx.sendResultToRemote(0x01020304);
        ctx.sendResultToRemote(7, new byte[]{9, 8});
        assertEquals(2, sent.size());
        assertArrayEquals(new byte[]{0, 4, 3, 2, 1}, sent.get(0));
        assertArrayEquals(new byte[]{0, 7, 0, 0, 0, 9, 8}, sent.get(1));
        assertTrue(ctx.isEmpty());

        DataInOutStatic in = new DataInOutStatic(sent.get(1));
        assertEquals(0, FastMeta.META_COMMAND.deserialize(FastFutureContext.STUB, in));
        assertEquals(7, FastMeta.META_REQUEST_ID.deserialize(FastFutureContext.STUB, in));
    }
}
