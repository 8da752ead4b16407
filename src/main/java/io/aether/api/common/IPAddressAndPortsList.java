/*
 * IPAddressAndPortsList holds an array of IPAddressAndPorts entries and writes them as a packed
 * count followed by each entry in its own IPAddressAndPorts.META form. Reading decodes the count,
 * rejects negatives and rebuilds the entries in order. META forwards to META_BODY. Equality and
 * hashing are element by element and depend on order.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class IPAddressAndPortsList implements ToString, IPAddressAndPortsListUtil {


    public static final FastMetaType<IPAddressAndPortsList> META_BODY = new FastMetaType<IPAddressAndPortsList>() {
        @Override
        public void serialize(FastFutureContext context, IPAddressAndPortsList obj, DataOut out) {
            // The count uses packed-number encoding, and each element then writes its own body, so
            // the reader must decode the count first to know how many entries follow.
            SerializerPackNumber.INSTANCE.put(out, obj.addresses.length);
            for (IPAddressAndPorts el : obj.addresses) {
                IPAddressAndPorts.META.serialize(context, el, out);
            }
        }

        public IPAddressAndPortsList deserialize(FastFutureContext context, DataIn in) {
            int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
            // A negative count stops decoding at once, while a zero count gives an empty list.
            if (arraySize < 0) throw new IllegalArgumentException("Array length is bad for addresses==" + arraySize);
            List<IPAddressAndPorts> addresses = new ArrayList<>();
            for (int i = 0; i < arraySize; i++) {
                addresses.add(IPAddressAndPorts.META.deserialize(context, in));
            }
            // Passing a zero-length typed array makes toArray allocate a correctly sized
            // IPAddressAndPorts array.
            return new IPAddressAndPortsList(addresses.toArray(new IPAddressAndPorts[0]));
        }
    };
    public static final FastMetaType<IPAddressAndPortsList> META = new FastMetaType<IPAddressAndPortsList>() {
        public void serialize(FastFutureContext context, IPAddressAndPortsList obj, DataOut out) {
            META_BODY.serialize(context, obj, out);
        }

        public IPAddressAndPortsList deserialize(FastFutureContext context, DataIn in) {
            return META_BODY.deserialize(context, in);
        }
    };
    /**
     * The constructor stores the caller's array without copying it, and getAddresses returns that
     * same array.
     */
    protected final IPAddressAndPorts[] addresses;

    public IPAddressAndPortsList(IPAddressAndPorts[] addresses) {
        if (addresses == null) throw new NullPointerException("Field 'addresses' cannot be null.");
        this.addresses = addresses;
    }

    public IPAddressAndPorts[] getAddresses() {
        return this.addresses;
    }

    public boolean addressesContains(IPAddressAndPorts el) {
        // asList wraps the array without copying, and contains scans it using
        // IPAddressAndPorts.equals.
        return Arrays.asList(this.addresses).contains(el);
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof IPAddressAndPortsList)) return false;
        IPAddressAndPortsList that = (IPAddressAndPortsList) o;
        // Arrays.equals compares the entries pairwise in order, so the same addresses in a
        // different order are not equal.
        return Arrays.equals(addresses, that.addresses);
    }

    public int hashCode() {
        return Objects.hash(Arrays.hashCode(addresses));
    }

    public String toString() {
        return this.toString2();
    }

    public void toString(AString sb) {
        sb.add("IPAddressAndPortsList(");
        sb.add("addresses:");
        sb.add(addresses);
        sb.add(')');
    }


}
