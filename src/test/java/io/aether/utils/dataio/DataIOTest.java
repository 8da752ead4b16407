/*
 * Checks that the three DataIO stores (the growing DataInOut, the fixed-size DataInOutStatic and
 * ByteBufferDataIO) write identical low-byte-first bytes and read each other's output. It also
 * checks that they move unread bytes between each other and keep to their capacity limits.
 * writeAll and readAll are a matched pair, run for every writer and reader combination drawn from
 * KINDS. Further tests cover indexOf and sub-data counting, hex parsing, array-string parsing, and
 * what each store does on overflow and short reads.
 */
package io.aether.utils.dataio;

import io.aether.utils.HexUtils;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Binary data in and out, low byte first (job 3).
 */
class DataIOTest {
    /**
     * Each supplier gives a fresh empty store; 64 bytes is room enough for everything writeAll
     * writes.
     */
    private static final List<Supplier<DataIO>> KINDS = List.of(
            DataInOut::new,
            () -> new DataInOutStatic(64),
            () -> new ByteBufferDataIO(64));

    /**
     * Writes one value of each supported kind; readAll must read them back in exactly this order.
     */
    private static void writeAll(DataOut w) {
        w.writeByte(0xFE);
        w.writeBoolean(true);
        w.writeShort(0x1234);
        w.writeShort((short) -2);
        w.writeChar('A');
        w.writeInt(0x11223344);
        w.writeInt(-1);
        w.writeLong(Long.MIN_VALUE + 5);
        w.writeFloat(1.5f);
        w.writeDouble(-2.25);
        byte[] text = "hello".getBytes(StandardCharsets.US_ASCII);
        // A one-byte length prefix followed by the bytes is the layout that readString1 reads
        // back.
        w.writeByte(text.length);
        w.write(text);
        // The hex pairs 00, FF and 10 become the bytes 0, -1 and 16.
        w.writeHexBytes("00FF10");
        w.write(new byte[]{1, 2, 3});
    }

    private static void readAll(DataIn r) {
        // The size is captured first so the check after four reads can confirm that reading
        // shrinks it.
        int size = r.getSizeForRead();
        assertEquals(0xFE, r.readUByte());
        assertTrue(r.readBoolean());
        assertEquals(0x1234, r.readUShort());
        assertEquals(-2, r.readShort());
        // The byte, boolean and two shorts consumed 1 + 1 + 2 + 2 = 6 bytes.
        assertEquals(size - 6, r.getSizeForRead());
        assertEquals('A', r.readChar());
        assertEquals(0x11223344, r.readInt());
        // The int -1 read unsigned is returned as a long, 0xFFFFFFFF.
        assertEquals(0xFFFFFFFFL, r.readUInt());
        assertEquals(Long.MIN_VALUE + 5, r.readLong());
        assertEquals(1.5f, r.readFloat());
        assertEquals(-2.25, r.readDouble());
        assertEquals("hello", r.readString1());
        assertArrayEquals(new byte[]{0, -1, 16}, r.readBytes(3));
        byte[] rest = new byte[3];
        // read(byte[]) returns how many bytes it filled.
        assertEquals(3, r.read(rest));
        assertArrayEquals(new byte[]{1, 2, 3}, rest);
        assertTrue(r.isEmpty());
        assertFalse(r.isReadable());
    }

    @Test
    void everyTypeRoundTripsAcrossImplementations() {
        byte[] expected = null;
        for (Supplier<DataIO> writer : KINDS) {
            DataIO w = writer.get();
            writeAll(w);
            byte[] bytes = w.toArray();
            // The first implementation's bytes become the reference, and every other writer must
            // match them byte for byte.
            if (expected == null) expected = bytes;
            assertArrayEquals(expected, bytes, w.getClass().getSimpleName());
            for (Supplier<DataIO> reader : KINDS) {
                DataIO r = reader.get();
                // Each reader is loaded by writing the bytes into it, so every store works as a
                // write-then-read buffer.
                r.write(bytes);
                readAll(r);
            }
        }
        // Low byte first: 0x1234 is 34 12, 0x11223344 is 44 33 22 11.
        assertEquals("fe013412feff41", HexUtils.toHexString(expected, 0, 7));
        assertEquals("44332211", HexUtils.toHexString(expected, 7, 11));
    }

    @Test
    void oneImplementationWritesIntoAnother() {
        for (Supplier<DataIO> source : KINDS) {
            for (Supplier<DataIO> target : KINDS) {
                DataIO s = source.get();
                s.writeInt(7);
                s.writeInt(8);
                DataIO t = target.get();
                // The cast selects the overload that takes another store's unread bytes.
                t.write((DataIn) s);
                assertEquals(7, t.readInt());
                assertEquals(8, t.readInt());
                assertTrue(t.isEmpty());
            }
        }
        // Writes after a read go after the unread bytes; toArray gives the bytes not read yet.
        for (Supplier<DataIO> kind : KINDS) {
            DataIO d = kind.get();
            String name = d.getClass().getSimpleName();
            assertArrayEquals(new byte[0], d.toArray(), name);
            d.write(new byte[]{1, 2, 3});
            d.readByte();
            d.writeByte(4);
            // The byte already read is gone, and the appended 4 follows the unread 2 and 3.
            assertArrayEquals(new byte[]{2, 3, 4}, d.toArray(), name);
        }
        // The array wrappers are left empty once written into another.
        DataInOut dio = new DataInOut();
        dio.writeInt(5);
        DataInOutStatic st = new DataInOutStatic(8);
        st.writeInt(6);
        ByteBufferDataIO target = new ByteBufferDataIO(16);
        target.write(dio);
        target.write(st);
        assertTrue(dio.isEmpty() && st.isEmpty());
        assertEquals(5, target.readInt());
        assertEquals(6, target.readInt());
    }

    @Test
    void boundedWritersKeepWhatDoesNotFit() {
        // Written into a store with less room than it holds, the source keeps the rest.
        DataInOut dio = new DataInOut(new byte[]{1, 2, 3, 4});
        DataInOutStatic small = new DataInOutStatic(3);
        small.write(dio);
        // The target has room for 3, so it takes 1, 2 and 3, and the source keeps 4.
        assertArrayEquals(new byte[]{4}, dio.toArray());
        DataInOutStatic st = new DataInOutStatic(new byte[]{5, 6, 7});
        new DataInOutStatic(2).write(st);
        // Room for 2 takes 5 and 6, leaving 7 in the source.
        assertArrayEquals(new byte[]{7}, st.toArray());
        DataInOut dio2 = new DataInOut(new byte[]{1, 2, 3});
        DataInOutStatic st2 = new DataInOutStatic(new byte[]{5, 6, 7});
        ByteBufferDataIO bb = new ByteBufferDataIO(2);
        bb.write(dio2);
        assertArrayEquals(new byte[]{3}, dio2.toArray());
        // Clearing empties the buffer so the second transfer again has its full 2 bytes of room.
        bb.clear();
        bb.write(st2);
        assertArrayEquals(new byte[]{7}, st2.toArray());
        assertArrayEquals(new byte[]{5, 6}, bb.toArray());

        // The room for writing counts the space behind the unread bytes, in either mode.
        ByteBufferDataIO b = new ByteBufferDataIO(8);
        b.write(new byte[]{1, 2, 3});
        b.readByte();
        // With 8 bytes of capacity, 3 written and 1 read, writing room is 8 - 2 = 6, because the
        // byte already read counts as free space.
        assertEquals(6, b.getSizeForWrite());
        assertEquals(2, b.getSizeForRead());
    }

    @Test
    void hexSubDataAndIndexOf() {
        for (Supplier<DataIO> kind : KINDS) {
            DataIO d = kind.get();
            String name = d.getClass().getSimpleName();
            d.writeHexBytes("05060706");
            assertArrayEquals(new byte[]{5, 6, 7, 6}, HexUtils.hexToBytes("05060706"), name);
            assertEquals(5, d.readByte(), name);
            // Indexes and limits count from the start of the data, not from the read position.
            assertEquals(1, d.indexOf(100, (byte) 6), name);
            assertEquals(2, d.indexOf(3, (byte) 7), name);
            // The 7 sits at index 2, so a limit of 3 reaches it but a limit of 2 stops just before
            // it.
            assertEquals(-1, d.indexOf(2, (byte) 7), name);
            assertEquals(-1, d.indexOf(100, (byte) 9), name);
            // The two unread bytes 6 and 7 form the sub-data, read low byte first as 0x0706.
            DataIO sub = d.readSubData(2);
            assertEquals(2, sub.getSizeForRead(), name);
            assertEquals(0x0706, sub.readShort(), name);
            // Asking for 5 bytes when only 1 is left gives just that byte and empties the source.
            DataIO shorter = d.readSubData(5);
            assertArrayEquals(new byte[]{6}, shorter.toArray(), name);
            assertTrue(d.isEmpty(), name);
        }
        DataInOut d = new DataInOut();
        d.writeInt(0x0A0B0C0D);
        // toString shows the bytes as lowercase hex in stored order, low byte first.
        assertEquals("0d0c0b0a", d.toString());
        // Odd-length text and non-hex characters are both rejected.
        assertThrows(IllegalArgumentException.class, () -> d.writeHexBytes("abc"));
        assertThrows(IllegalArgumentException.class, () -> d.writeHexBytes("zz"));
    }

    @Test
    void ofBytesReadsArraysToString() {
        byte[] b = {1, -2, 127, -128};
        // ofBytes parses the "[1, -2, 127, -128]" form produced by Arrays.toString.
        assertArrayEquals(b, DataInOutStatic.ofBytes(Arrays.toString(b)).toArray());
        // 300 is outside the byte range.
        assertThrows(NumberFormatException.class, () -> DataInOutStatic.ofBytes("[1, 300]"));
    }

    @Test
    void fixedSizeStoresRefuseOverflowAndShortReads() {
        DataInOutStatic st = new DataInOutStatic(3);
        // A whole array larger than the room is refused without writing anything, so the write
        // position stays 0.
        assertThrows(IllegalStateException.class, () -> st.write(new byte[4]));
        assertEquals(0, st.getWritePos());
        // The offset and length form writes as much as fits and returns the count, 3 of 4.
        assertEquals(3, st.write(new byte[]{1, 2, 3, 4}, 0, 4));
        assertFalse(st.isWritable());
        // A 4-byte read from 3 bytes fails and leaves the read position at 0.
        assertThrows(RuntimeException.class, st::readInt);
        assertEquals(0, st.getReadPos());
        st.skipBytes(3);
        assertThrows(IllegalStateException.class, st::readUByte);
        // On the full fixed array, a single-byte write fails with an index exception rather than
        // the IllegalStateException thrown by the array write.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> st.writeByte(5));

        ByteBufferDataIO bb = new ByteBufferDataIO(3);
        // A 4-byte write into 3 bytes of room is refused.
        assertThrows(IllegalStateException.class, () -> bb.writeInt(1));
        assertThrows(IllegalStateException.class, () -> bb.write(new byte[4]));
        assertEquals(3, bb.write(new byte[]{1, 2, 3, 4}, 0, 4));
        assertThrows(RuntimeException.class, bb::readInt);
        assertThrows(IllegalStateException.class, () -> bb.skipBytes(4));
        // The failed readInt and skip consumed nothing, so bytes 1 and 2 still read as 0x0201.
        assertEquals(0x0201, bb.readShort());

        // The growing store takes any amount, even from no room at all, and reuses its space once
        // everything was read.
        DataInOut empty = new DataInOut(0);
        empty.writeByte(7);
        assertEquals(7, empty.readByte());
        DataInOut grow = new DataInOut(1);
        byte[] big = new byte[300];
        big[299] = 9;
        grow.write(big);
        grow.writeLong(-1L);
        // 300 array bytes plus an 8-byte long make 308.
        assertEquals(308, grow.getSizeForRead());
        grow.skipBytes(299);
        assertEquals(9, grow.readByte());
        assertEquals(-1L, grow.readLong());
        // Once every byte has been read, the write position goes back to 0, so the space is
        // reused.
        assertEquals(0, grow.getWritePos());
    }
}
