/*
 * Immutable pairing of a client UUID with its Cloud, with a binary codec and value equality.
 * META_BODY writes uid and then cloud, and reads them back in the same order, so both methods must
 * change together. META only delegates to META_BODY, so the two produce identical bytes.
 */
package io.aether.api.clienttypes;

import io.aether.api.common.Cloud;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;
import java.util.UUID;

public class ClientInfo implements ToString {

    public static final FastMetaType<ClientInfo> META_BODY = new FastMetaType<>() {

        @Override
        public void serialize(FastFutureContext serializeContext, ClientInfo obj, DataOut out) {
            FastMeta.META_UUID.serialize(serializeContext, obj.uid, out);
            Cloud.META.serialize(serializeContext, obj.cloud, out);
        }

        @Override
        public ClientInfo deserialize(FastFutureContext serializeContext, DataIn in) {
            UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in);
            Cloud cloud = Cloud.META.deserialize(serializeContext, in);
            return new ClientInfo(uid, cloud);
        }

    };

    public static final FastMetaType<ClientInfo> META = new FastMetaType<>() {

        @Override
        public void serialize(FastFutureContext serializeContext, ClientInfo obj, DataOut out) {
            ClientInfo.META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ClientInfo deserialize(FastFutureContext serializeContext, DataIn in) {
            return ClientInfo.META_BODY.deserialize(serializeContext, in);
        }

    };

    protected final UUID uid;
    protected final Cloud cloud;

    public ClientInfo(UUID uid, Cloud cloud) {
        // Only cloud is checked, so the constructor accepts a null uid.
        if (cloud == null) throw new NullPointerException("Field 'cloud' cannot be null.");

        this.uid = uid;
        this.cloud = cloud;
    }

    public UUID getUid() {
        return uid;
    }

    public Cloud getCloud() {
        return cloud;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test already rejects null, and it lets an instance of a subclass compare
        // equal when both fields match.
        if (!(o != null && o instanceof ClientInfo)) return false;
        ClientInfo that = (ClientInfo) o;
        return Objects.equals(uid, that.uid) &&
                Objects.equals(cloud, that.cloud);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(uid, cloud);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public void toString(AString sb) {
        sb.add("ClientInfo(");
        sb.add("uid:");
        sb.add(uid);
        sb.add(", ");
        sb.add("cloud:");
        sb.add(cloud);
        sb.add(')');
    }

}
