/*
 * CoderAndPort pairs an AetherCodec with a port and writes them as the codec (through
 * AetherCodec.META) followed by the port as a two-byte short. Reading takes them in that same
 * order. META forwards to META_BODY, and equals and hashCode cover both fields.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class CoderAndPort implements ToString, CoderAndPortUtil {


    public static final FastMetaType<CoderAndPort> META_BODY = new FastMetaType<CoderAndPort>() {
        @Override
        public void serialize(FastFutureContext context, CoderAndPort obj, DataOut out) {
            AetherCodec.META.serialize(context, obj.codec, out);
            // The port is a signed short, so a port above 32767 only fits as its wrapped negative
            // value; for example, 40000 is held as -25536.
            out.writeShort(obj.port);
        }

        public CoderAndPort deserialize(FastFutureContext context, DataIn in) {
            AetherCodec codec = AetherCodec.META.deserialize(context, in);
            // The port must be read after the codec because serialize writes them in that order;
            // swapping the order would misread the stream.
            short port = in.readShort();
            return new CoderAndPort(codec, port);
        }
    };
    public static final FastMetaType<CoderAndPort> META = new FastMetaType<CoderAndPort>() {
        public void serialize(FastFutureContext context, CoderAndPort obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        public CoderAndPort deserialize(FastFutureContext context, DataIn in) {
            return META_BODY.deserialize(context, in);
        }
    };
    protected final AetherCodec codec;
    protected final short       port;

    public CoderAndPort(AetherCodec codec, short port) {
        // Only the codec is null-checked, since the port is a primitive and cannot be null.
        if (codec == null) throw new NullPointerException("Field 'codec' cannot be null.");
        this.codec = codec;
        this.port = port;
    }

    public AetherCodec getCodec() {
        return this.codec;
    }

    public short getPort() {
        return this.port;
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof CoderAndPort)) return false;
        CoderAndPort that = (CoderAndPort) o;
        // Objects.equals boxes both shorts and compares them by value.
        return Objects.equals(codec, that.codec) && Objects.equals(port, that.port);
    }

    public int hashCode() {
        return Objects.hash(codec, port);
    }

    public String toString() {
        return this.toString2();
    }

    public void toString(AString sb) {
        sb.add("CoderAndPort(");
        sb.add("codec:");
        sb.add(codec);
        sb.add(", ");
        sb.add("port:");
        sb.add(port);
        sb.add(')');
    }

}
