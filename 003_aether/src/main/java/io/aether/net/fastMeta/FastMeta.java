package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.UUID;

/**
 * Types of the values that frames are built from.
 */
public interface FastMeta {
    /**
     * Sixteen bytes: the most significant long, then the least significant one.
     */
    FastMetaType<UUID> META_UUID = new FastMetaType<UUID>() {
        @Override
        public void serialize(FastFutureContext context, UUID obj, DataOut out) {
            out.writeLong(obj.getMostSignificantBits());
            out.writeLong(obj.getLeastSignificantBits());
        }

        @Override
        public UUID deserialize(FastFutureContext context, DataIn in) {
            long most = in.readLong();
            long least = in.readLong();
            return new UUID(most, least);
        }
    };

    /**
     * A command id, one byte.
     */
    FastMetaType<Integer> META_COMMAND = new FastMetaType<Integer>() {
        @Override
        public void serialize(FastFutureContext context, Integer obj, DataOut out) {
            out.writeByte(obj);
        }

        @Override
        public Integer deserialize(FastFutureContext context, DataIn in) {
            return (int) in.readByte();
        }
    };

    /**
     * A request id, four bytes, as the frames of a request write it.
     */
    FastMetaType<Integer> META_REQUEST_ID = new FastMetaType<Integer>() {
        @Override
        public void serialize(FastFutureContext context, Integer obj, DataOut out) {
            out.writeInt(obj);
        }

        @Override
        public Integer deserialize(FastFutureContext context, DataIn in) {
            return in.readInt();
        }
    };
}
