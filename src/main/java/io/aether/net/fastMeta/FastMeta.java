package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Date;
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

    /**
     * Eight bytes, as a reply writes a long with writeLong.
     */
    FastMetaType<Long> META_LONG = new FastMetaType<Long>() {
        @Override
        public void serialize(FastFutureContext context, Long obj, DataOut out) {
            out.writeLong(obj);
        }

        @Override
        public Long deserialize(FastFutureContext context, DataIn in) {
            return in.readLong();
        }
    };

    /**
     * The milliseconds of the date as eight bytes, as a reply writes getTime().
     */
    FastMetaType<Date> META_DATE = new FastMetaType<Date>() {
        @Override
        public void serialize(FastFutureContext context, Date obj, DataOut out) {
            out.writeLong(obj.getTime());
        }

        @Override
        public Date deserialize(FastFutureContext context, DataIn in) {
            return new Date(in.readLong());
        }
    };

    /**
     * One byte, 1 for true and 0 for false.
     */
    FastMetaType<Boolean> META_BOOLEAN = new FastMetaType<Boolean>() {
        @Override
        public void serialize(FastFutureContext context, Boolean obj, DataOut out) {
            out.writeBoolean(obj);
        }

        @Override
        public Boolean deserialize(FastFutureContext context, DataIn in) {
            return in.readBoolean();
        }
    };
}
