/*
 * SignAE_ED25519 holds a fixed 64-byte signature under type id 1 and writes it as raw bytes with
 * no length prefix, because its size is fixed. Reading fills a new 64-byte buffer. META forwards
 * to META_BODY. Equality and hashing compare the bytes.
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

public class SignAE_ED25519 extends Sign implements ToString {


    public int getAetherTypeId() {
        return 1;
    }

    public static final FastMetaType<SignAE_ED25519> META_BODY = new FastMetaType<SignAE_ED25519>() {
        @Override
        public void serialize(FastFutureContext context, SignAE_ED25519 obj, DataOut out) {
            // Only exactly 64 bytes may be written, because a reader always takes 64 and any other
            // length would misalign the data that follows.
            if (obj.data.length != 64) throw new IllegalArgumentException("Array length is bad for obj_137.data==" + obj.data.length + " but must be " + 64);
            out.write(obj.data);
        }

        public SignAE_ED25519 deserialize(FastFutureContext context, DataIn in) {
            // The buffer size is fixed at 64, matching what the serializer writes.
            byte[] data = new byte[64];
            in.read(data);
            return new SignAE_ED25519(data);
        }
    };
    public static final FastMetaType<SignAE_ED25519> META = new FastMetaType<SignAE_ED25519>() {
        public void serialize(FastFutureContext context, SignAE_ED25519 obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        public SignAE_ED25519 deserialize(FastFutureContext context, DataIn in) {
            return META_BODY.deserialize(context, in);
        }
    };
    /**
     * The array is stored and returned by getData without copying.
     */
    protected final byte[] data;

    public SignAE_ED25519(byte[] data) {
        if (data == null) throw new NullPointerException("Field 'data' cannot be null.");
        // Any length but 64 is rejected; for example, a 32-byte array throws
        // IllegalArgumentException.
        if (data.length != 64) throw new IllegalArgumentException("Array length for field 'data' must be " + 64 + " but was " + data.length);
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }

    public boolean dataContains(byte el) {
        // Checks whether the given byte appears anywhere among the 64 bytes by scanning them.
        return ByteArrayList.wrap(this.data).contains(el);
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof SignAE_ED25519)) return false;
        SignAE_ED25519 that = (SignAE_ED25519) o;
        // Two signatures are equal when their 64 bytes match in order.
        return Arrays.equals(data, that.data);
    }

    public int hashCode() {
        return Objects.hash(Arrays.hashCode(data));
    }

    public String toString() {
        return this.toString2();
    }

    public void toString(AString sb) {
        sb.add("SignAE_ED25519(");
        sb.add("data:");
        sb.add(data);
        sb.add(')');
    }


}
