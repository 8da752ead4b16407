/*
 * PairKeysAsym holds a private and a public Key under type id 1. It writes the private key then
 * the public key, each through Key.META, with no prefix between them, and reads them back in the
 * same order. META forwards to META_BODY. Both keys are required and both take part in equality
 * and hashing.
 */
package io.aether.api.common;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class PairKeysAsym extends PairKeys implements ToString {


    /**
     * The id 1 marks this PairKeys kind, while PairKeysSign returns 3.
     */
    public int getAetherTypeId() {
        return 1;
    }

    public static final FastMetaType<PairKeysAsym> META_BODY = new FastMetaType<PairKeysAsym>() {
        @Override
        public void serialize(FastFutureContext context, PairKeysAsym obj, DataOut out) {
            // The private key goes first and deserialize reads it first; changing the order on
            // only one side would swap the two keys on decode.
            Key.META.serialize(context, obj.privateKey, out);
            Key.META.serialize(context, obj.publicKey, out);
        }

        public PairKeysAsym deserialize(FastFutureContext context, DataIn in) {
            Key privateKey = Key.META.deserialize(context, in);
            Key publicKey = Key.META.deserialize(context, in);
            return new PairKeysAsym(privateKey, publicKey);
        }
    };
    public static final FastMetaType<PairKeysAsym> META = new FastMetaType<PairKeysAsym>() {
        public void serialize(FastFutureContext context, PairKeysAsym obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        public PairKeysAsym deserialize(FastFutureContext context, DataIn in) {
            return META_BODY.deserialize(context, in);
        }
    };
    protected final Key privateKey;
    protected final Key publicKey;

    public PairKeysAsym(Key privateKey, Key publicKey) {
        // Each key is checked for null before it is assigned, so an instance never holds a missing
        // key.
        if (privateKey == null) throw new NullPointerException("Field 'privateKey' cannot be null.");
        this.privateKey = privateKey;
        if (publicKey == null) throw new NullPointerException("Field 'publicKey' cannot be null.");
        this.publicKey = publicKey;
    }


    public Key getPrivateKey() {
        return this.privateKey;
    }

    public Key getPublicKey() {
        return this.publicKey;
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof PairKeysAsym)) return false;
        PairKeysAsym that = (PairKeysAsym) o;
        // Two pairs are equal only when both keys match by Key.equals.
        return Objects.equals(privateKey, that.privateKey) && Objects.equals(publicKey, that.publicKey);
    }

    public int hashCode() {
        return Objects.hash(privateKey, publicKey);
    }

    public String toString() {
        return this.toString2();
    }

    public void toString(AString sb) {
        sb.add("PairKeysAsym(");
        sb.add("privateKey:");
        sb.add(privateKey);
        sb.add(", ");
        sb.add("publicKey:");
        sb.add(publicKey);
        sb.add(')');
    }

}
