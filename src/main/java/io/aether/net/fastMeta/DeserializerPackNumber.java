/*
 * Decodes a base-128 varint whose low seven bits come first.
 */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;

/**
 * Reads a number written by SerializerPackNumber.
 */
public class DeserializerPackNumber {
    public static final DeserializerPackNumber INSTANCE = new DeserializerPackNumber();

    public Long put(DataIn in) {
        long res = 0;
        int shift = 0;
        int b;
        do {
            // Each byte adds its low seven bits at the next shift, and a set top bit means another
            // byte follows. For example, 0xAC then 0x02 gives 44 + 2·128 = 300.
            b = in.readUByte();
            res |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return res;
    }
}
