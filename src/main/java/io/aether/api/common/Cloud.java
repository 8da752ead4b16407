/*
 * Cloud holds an array of shorts and turns it to and from a wire form: a packed element count,
 * then each element as a two-byte short. META only forwards to META_BODY, so both write and read
 * the same bytes. Equality and hashing go by array contents, and toString returns the ToString
 * helper toString2.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.Arrays;
import java.util.Objects;

public class Cloud implements ToString, CloudUtil {


    public static final FastMetaType<Cloud> META_BODY = new FastMetaType<Cloud>() {
        @Override
        public void serialize(FastFutureContext context, Cloud obj, DataOut out) {
            // The count is written with SerializerPackNumber, so readers must decode it with
            // DeserializerPackNumber; an array of 3 shorts becomes the packed count 3 followed by
            // 6 bytes.
            SerializerPackNumber.INSTANCE.put(out, obj.data.length);
            for (short el : obj.data) {
                out.writeShort(el);
            }
        }

        public Cloud deserialize(FastFutureContext context, DataIn in) {
            int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
            // A negative decoded count is rejected before any element is read, while a count of 0
            // gives a Cloud with an empty array.
            if (arraySize < 0) throw new IllegalArgumentException("Array length is bad for data==" + arraySize);
            // Elements are gathered in a growable list and copied out by toShortArray, so the
            // final array has exactly arraySize entries.
            ShortArrayList data = new ShortArrayList();
            for (int i = 0; i < arraySize; i++) {
                data.add(in.readShort());
            }
            return new Cloud(data.toShortArray());
        }
    };
    public static final FastMetaType<Cloud> META = new FastMetaType<Cloud>() {
        public void serialize(FastFutureContext context, Cloud obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        public Cloud deserialize(FastFutureContext context, DataIn in) {
            return META_BODY.deserialize(context, in);
        }
    };
    /**
     * The constructor stores the caller's array as is and getData hands back that same array, so
     * writing into it changes this Cloud's equality and hash.
     */
    protected final short[] data;

    public Cloud(short[] data) {
        if (data == null) throw new NullPointerException("Field 'data' cannot be null.");
        this.data = data;
    }

    public short[] getData() {
        return this.data;
    }

    /**
     * wrap views the array in place without copying, and contains scans it element by element.
     */
    public boolean dataContains(short el) {
        return ShortArrayList.wrap(this.data).contains(el);
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof Cloud)) return false;
        Cloud that = (Cloud) o;
        return Arrays.equals(data, that.data);
    }

    public int hashCode() {
        // The hash is built from the array contents, so two Clouds with equal arrays hash alike,
        // matching equals.
        return Objects.hash(Arrays.hashCode(data));
    }

    public String toString() {
        return this.toString2();
    }

    public void toString(AString sb) {
        sb.add("Cloud(");
        sb.add("data:");
        sb.add(data);
        sb.add(')');
    }


}
