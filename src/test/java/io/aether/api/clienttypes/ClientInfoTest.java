/*
 * Checks that a ClientInfo and a Cloud written with their META serializers read back equal and use
 * up all their bytes, that a cloud lookup finds a server named twice, and that a corrupt count is
 * rejected.
 */
package io.aether.api.clienttypes;

import io.aether.api.common.Cloud;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class ClientInfoTest {
    @Test
    void clientInfoWrittenWithMetaReadsBackEqual() {
        // From i = 99 on, i * 331 passes 32767 and wraps negative (99 * 331 = 32769 becomes
        // -32767), so the round trip also carries negative server numbers.
        short[] servers = new short[200];
        for (int i = 0; i < servers.length; i++) servers[i] = (short) (i * 331);
        ClientInfo info = new ClientInfo(UUID.randomUUID(), new Cloud(servers));
        DataInOut out = new DataInOut();
        ClientInfo.META.serialize(FastFutureContext.STUB, info, out);
        // 16 uid bytes, a two-byte packed count of 200, two bytes a server.
        assertEquals(16 + 2 + 400, out.getSizeForRead());
        ClientInfo back = ClientInfo.META.deserialize(FastFutureContext.STUB, out);
        assertEquals(info, back);
        assertEquals(info.getUid(), back.getUid());
        // Reading must take every written byte, or a value read after it would start at the wrong
        // place.
        assertTrue(out.isEmpty());

        Cloud empty = new Cloud(new short[0]);
        assertEquals(empty, Cloud.META.deserialize(Cloud.META.serialize(empty)));
        // A cloud may name a server twice.
        Cloud twice = new Cloud(new short[]{4, 7, 4});
        assertTrue(twice.dataContains((short) 7));
        assertFalse(twice.dataContains((short) 5));
    }

    @Test
    void cloudRejectsANegativeCount() {
        // The packed count 0xFFFFFFFF reads as -1 once taken as an int.
        byte[] data = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x0F};
        assertThrows(IllegalArgumentException.class,
                () -> Cloud.META.deserialize(FastFutureContext.STUB, new DataInOutStatic(data)));
    }
}
