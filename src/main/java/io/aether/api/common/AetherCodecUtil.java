/*
 * Picks a transport from a URI scheme and supplies per-connection Protocol objects that sit
 * between socket bytes and application values. The UDP protocol passes every value through
 * untouched. The TCP protocol prefixes each outgoing packet with its packed-number length and, on
 * input, rebuilds whole packets from a byte stream split at arbitrary points. TCP reassembly keeps
 * state across fromSocket calls (a partial length prefix, a partly filled body, the input values
 * that fed it), so one ProtocolTCP instance has to serve one stream in arrival order.
 */
package io.aether.api.common;

import io.aether.common.NetworkConfigurator;
import io.aether.common.Protocol;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.net.serialization.DeserializerSizeStream;
import io.aether.utils.ConcurrentHashSet;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.streams.Value;

import java.net.URI;
import java.util.Collection;

public interface AetherCodecUtil {
    /**
     * Uppercases the scheme to match an enum constant name, so a scheme of tcp or Tcp gives TCP.
     * An unknown scheme makes valueOf throw IllegalArgumentException, and a URI without a scheme
     * fails on the null scheme.
     */
    static AetherCodec of(URI uri){
        return AetherCodec.valueOf(uri.getScheme().toUpperCase());
    }

    static NetworkConfigurator getNetworkConfigurator(URI uri){
        return getNetworkConfigurator(of(uri));
    }

    /**
     * Only TCP and UDP yield a configurator; WEBSOCKET and any other codec throw
     * UnsupportedOperationException. Each init call builds a fresh Protocol, so per-stream TCP
     * state is never shared between connections, and the host URI is not consulted.
     */
    static NetworkConfigurator getNetworkConfigurator(AetherCodec codec){
        switch (codec){
            case TCP:
                return new NetworkConfigurator() {
                    @Override
                    public Protocol initConnectionServer() {
                        return new ProtocolTCP();
                    }

                    @Override
                    public Protocol initConnectionClient(URI host) {
                        return new ProtocolTCP();
                    }

                    @Override
                    public String getName() {
                        return "tcp";
                    }
                };

           case UDP:
                return new NetworkConfigurator() {
                    @Override
                    public Protocol initConnectionServer() {
                        return new ProtocolUDP();
                    }

                    @Override
                    public Protocol initConnectionClient(URI host) {
                        return new ProtocolUDP();
                    }

                    @Override
                    public String getName() {
                        return "udp";
                    }
                };
            case WEBSOCKET:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Forwards each value unchanged in both directions, adding no framing.
     */
    class ProtocolUDP implements Protocol {

        @Override
        public void fromSocket(Value<byte[]> data, AConsumer<Value<byte[]>> result) {
            result.accept(data);
        }

        @Override
        public void toSocket(Value<byte[]> data, AConsumer<Value<byte[]>> result) {
            result.accept(data);
        }
    }

    /**
     * Frames packets on a byte stream: toSocket prepends a length, and fromSocket strips it and
     * emits one value per complete body.
     */
    class ProtocolTCP implements Protocol {

        /**
         * The largest packet body taken, as large as the frame FastApiContextClientNIO's write buffer
         * holds; a longer length prefix is refused before anything is allocated for it.
         */
        static final int MAX_PACKET_SIZE = 65536;

        /**
         * Accumulates the length prefix, which may itself be split across incoming chunks; it
         * keeps its partial state between calls until reset.
         */
        final DeserializerSizeStream deserializerSizeStream = new DeserializerSizeStream();

        /**
         * Body of the packet being assembled, sized exactly to the prefix; null while the next
         * prefix is still being read.
         */
        volatile DataInOutStatic pkg;

        /**
         * Input values whose bytes went into the current packet; they are handed on with it and
         * cleared once it is emitted.
         */
        private volatile Collection<Value<?>> values;

        @Override
        public void fromSocket(Value<byte[]> value, AConsumer<Value<byte[]>> result) {
            value.enter(this);
            // Request-only values are forwarded without touching the framing state.
            if (value.isOnlyRequestData()){
                result.accept(value);
                return;
            }
            assert !value.isRequestData();
            if (value.isData()){
                DataInOutStatic b = new DataInOutStatic(value.data());

                // The set is created lazily per packet and dropped after delivery. A chunk that
                // finishes one packet and also starts another is therefore recorded only with the
                // first.
                if (values==null){
                    values = new ConcurrentHashSet<>();
                }
                values.add(value);

                while (b.isReadable()){
                    if (pkg==null){
                        // An incomplete prefix ends this call; the partial prefix stays in the
                        // deserializer and the next chunk continues it.
                        if (!deserializerSizeStream.put(b)) return;
                        long rawSize = deserializerSizeStream.getValue();
                        // A zero, negative or over-limit length is refused before anything is
                        // allocated. The deserializer is reset first so the next prefix starts
                        // clean, and the throw abandons the rest of this chunk.
                        if (rawSize <= 0 || rawSize > MAX_PACKET_SIZE) {
                            deserializerSizeStream.reset();
                            throw new IllegalStateException("Bad packet size: " + rawSize);
                        }
                        int size = (int) rawSize;
                        // Exact-size buffer to fill; getSizeForWrite then reports how many body
                        // bytes are still missing.
                        pkg = new DataInOutStatic(new byte[size], 0,0);
                        deserializerSizeStream.reset();
                    }

                    // Enough bytes remain to finish the body, so copy only the missing part and
                    // leave the rest of the chunk for the next prefix. Example: the prefix says 5
                    // and the first chunk brought 3 body bytes; a second chunk of 9 bytes then
                    // gives 2 here and returns 7 to the loop.
                    if (b.isReadable() && b.getSizeForRead()>=pkg.getSizeForWrite()){
                        b.read(pkg.data, pkg.writePos, pkg.getSizeForWrite());
                        pkg.writePos = pkg.data.length;
                        DataInOutStatic p = pkg;
                        // pkg and values are detached before the callback, so a packet started
                        // later in this chunk, or a reentrant call, begins from empty state.
                        final Collection<Value<?>> vv = values;
                        values = null;
                        pkg = null;
                        byte[] arr = p.toArray();
                        // vv is null when this packet began in the same chunk after an earlier
                        // packet took the collected values, so it is sent without them.
                        if (vv==null) {
                            result.accept(Value.of(arr));
                        } else {
                            result.accept(Value.of(arr, false, vv));
                        }
                    } else {
                        // The chunk ends mid-body: copy everything left and wait for more. The
                        // loop then stops because b is drained.
                        int s = b.getSizeForRead();
                        b.read(pkg.data, pkg.writePos, s);
                        pkg.writePos+=s;
                    }
                }
            } else if (value.isForce() || value.isClose()){
                // Force and close signals are forwarded; any other non-data value is dropped here.
                result.accept(value);
            }
        }


        /**
         * Builds the wire form: a body of n bytes becomes calcSize(n) bytes of packed length
         * followed by the n body bytes, the same prefix that fromSocket decodes.
         */
        Value<byte[]> convert(Value<byte[]> value){
            return value.map(d->{
                DataInOutStatic b = new DataInOutStatic(value.data());
                int sizeHead = SerializerPackNumber.INSTANCE.calcSize(b.getSizeForRead());
                byte[] buf = new byte[sizeHead+b.getSizeForRead()];
                DataInOutStatic bb = new DataInOutStatic(buf);
                bb.setWritePos(0);
                SerializerPackNumber.INSTANCE.put(bb, b.getSizeForRead());
                b.read(buf, sizeHead, b.getSizeForRead());
                return buf;
            });
        }

        @Override
        public void toSocket(Value<byte[]> value, AConsumer<Value<byte[]>> result) {
            value.enter(this);
            if (value.isData()){
                // Empty data is rejected because fromSocket on the receiving side would refuse its
                // zero length prefix.
                if (value.data().length==0) throw new IllegalStateException();
                result.accept(convert(value));
            } else {
                result.accept(value);
            }
        }
    }
}
