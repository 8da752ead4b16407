package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataOut;

/**
 * Writes an unsigned number in packed form: seven bits a byte, low bits first, the high bit set
 * on every byte but the last. 300 takes two bytes, 0xAC 0x02. DeserializerPackNumber reads it.
 */
public class SerializerPackNumber {
    public static final SerializerPackNumber INSTANCE = new SerializerPackNumber();

    public void put(DataOut out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte((int) value);
    }

    /**
     * The number of bytes put writes for the value.
     */
    public int calcSize(long value) {
        int size = 1;
        while ((value & ~0x7FL) != 0) {
            size++;
            value >>>= 7;
        }
        return size;
    }
}
