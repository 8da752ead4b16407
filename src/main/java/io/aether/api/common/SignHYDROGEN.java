/*
 * SignHYDROGEN holds a fixed 64-byte signature under type id 2 and writes it as raw bytes with no
 * length prefix. Reading fills a new 64-byte buffer. META forwards to META_BODY. Equality and
 * hashing compare the bytes.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;

import java.util.Arrays;
import java.util.Objects;

public class SignHYDROGEN extends Sign implements ToString {


    public int getAetherTypeId() {
        // The id 2 separates this Sign kind from SignAE_ED25519, which returns 1.
        return 2;
    }

    public static final FastMetaType<SignHYDROGEN> META_BODY = new FastMetaType<SignHYDROGEN>() {
        @Override
        public void serialize(FastFutureContext context, SignHYDROGEN obj, DataOut out) {
            // The serializer refuses any length except 64, because the reader always consumes
            // exactly 64 bytes.
            if (obj.data.length != 64) throw new IllegalArgumentException("Array length is bad for obj_147.data==" + obj.data.length + " but must be " + 64);
            out.write(obj.data);
        }

        public SignHYDROGEN deserialize(FastFutureContext context, DataIn in) {
            // A fresh 64-byte buffer is filled from the input and then checked again by the
            // constructor.
            byte[] data = new byte[64];
            in.read(data);
            return new SignHYDROGEN(data);
        }
    };
    public static final FastMetaType<SignHYDROGEN> META = new FastMetaType<SignHYDROGEN>() {
        public void serialize(FastFutureContext context, SignHYDROGEN obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        public SignHYDROGEN deserialize(FastFutureContext context, DataIn in) {
            return META_BODY.deserialize(context, in);
        }
    };
    protected final byte[] data;

    public SignHYDROGEN(byte[] data) {
        if (data == null) throw new NullPointerException("Field 'data' cannot be null.");
        // Only 64-byte arrays are accepted; for example, a 65-byte array throws
        // IllegalArgumentException.
        if (data.length != 64) throw new IllegalArgumentException("Array length for field 'data' must be " + 64 + " but was " + data.length);
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }

    public boolean dataContains(byte el) {
        // wrap views the bytes without copying, and contains scans for the given value.
        return ByteArrayList.wrap(this.data).contains(el);
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof SignHYDROGEN)) return false;
        SignHYDROGEN that = (SignHYDROGEN) o;
        return Arrays.equals(data, that.data);
    }

    public int hashCode() {
        // The hash comes from the byte contents, so equal signatures hash alike.
        return Objects.hash(Arrays.hashCode(data));
    }

    public String toString() {
        return this.toString2();
    }

    public void toString(AString sb) {
        sb.add("SignHYDROGEN(");
        sb.add("data:");
        sb.add(data);
        sb.add(')');
    }


}
