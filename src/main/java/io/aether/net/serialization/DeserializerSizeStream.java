package io.aether.net.serialization;

import io.aether.utils.dataio.DataIn;

/**
 * Reads a packed length, as SerializerPackNumber writes it, that may arrive split across reads:
 * put takes what there is and says whether the length is whole.
 */
public class DeserializerSizeStream {
    private long value;
    private int shift;
    private boolean done;

    /**
     * Reads bytes of the length until it is whole or the input is empty; true once it is whole.
     */
    public boolean put(DataIn in) {
        while (!done && in.isReadable()) {
            int b = in.readUByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            done = (b & 0x80) == 0;
        }
        return done;
    }

    public long getValue() {
        return value;
    }

    /**
     * Makes ready for the next length.
     */
    public void reset() {
        value = 0;
        shift = 0;
        done = false;
    }
}
