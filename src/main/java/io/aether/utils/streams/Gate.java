/*
 * Builds processing chains over stream gates: a gate writes TWrite values and receives TRead
 * values from whatever it is linked to. Each default method creates a stage and links one side of
 * it to this gate. A stage is a converter, async converter, filter, buffer or logger node, or an
 * FGate wrapping a consumer. The method then returns the stage's other side, so calls can be
 * chained to stack stages. Values travel as Value wrappers, and the whole-value converter hooks
 * let a stage see values that carry no data.
 */
package io.aether.utils.streams;

import io.aether.logger.Log;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.utils.AString;
import io.aether.utils.CTypeI;
import io.aether.utils.ConcurrentHashSet;
import io.aether.utils.RU;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.interfaces.APredicate;

import java.util.Arrays;
import java.util.Queue;
import java.util.Set;

public interface Gate<TWrite, TRead> extends GateI<TWrite> {
    /**
     * Serializes LT writes into byte arrays going up to this gate and deserializes byte arrays
     * coming down into RT, using the given FastMetaType codecs with the stub future context. The
     * node's up side is linked here and its down side returned, so the caller writes LT and reads
     * RT.
     */
    default <LT, RT> Gate<LT, RT> map(FastMetaType<LT> metaLt, FastMetaType<RT> metaRt) {
        NodeConverter res = new NodeConverter<byte[], byte[], LT, RT>() {
            @Override
            public void toString(AString sb) {
                sb.add("(" + metaLt + ":" + metaRt + ")");
            }

            // conversion is done on whole values, see the *ConverterValue overrides
            @Override
            protected RT toDownConverter(byte[] value) {
                return null;
            }

            @Override
            protected byte[] toUpConverter(LT value) {
                return null;
            }

            @Override
            protected Value<RT> toDownConverterValue(Value<byte[]> value) {
                // Values that carry no data skip deserialization and are only re-typed, since
                // there is no payload to decode.
                if (!value.isData()) {
                    return RU.cast(value);
                }
                return value.map(v -> {
                    DataInOutStatic d = new DataInOutStatic(v);
                    RT dd = metaRt.deserialize(FastFutureContext.STUB, d);
                    // the whole payload must be consumed by the deserializer
                    if (d.isReadable()) {
                        throw new IllegalStateException();
                    }
                    return dd;
                });
            }

            @Override
            protected Value<byte[]> toUpConverterValue(Value<LT> value) {
                return value.map(dd -> {
                    // A null value stays null instead of being handed to the serializer.
                    if (dd == null) {
                        return null;
                    }
                    DataInOut d = new DataInOut();
                    metaLt.serialize(FastFutureContext.STUB, dd, d);
                    return d.toArray();
                });
            }
        };
        // The cast lets a gate of any declared types be linked; the codecs assume it actually
        // carries byte arrays.
        res.up().link(RU.cast(this));
        return res.down();
    }

    void unlink();

    Gate<TRead, TWrite> link();

    void link0(Gate<TRead, TWrite> link);

    default Gate<TWrite, TRead> buffer() {
        return BufferNode.of(this).up();
    }

    /**
     * Puts a BufferNode between this gate and its current partner unless one side already has a
     * BGate acceptor, so calling it twice does not stack buffers. This gate must be an FGate
     * outside gate, or the cast throws ClassCastException.
     */
    default void insertBuffer() {
        FGate<TRead, TWrite>.OutSideGate old = (FGate.OutSideGate) link();
        FGate<TWrite, TRead> fGate = ((FGate.OutSideGate) this).getFGate();
        if (fGate.acceptor instanceof BufferNode.BGate) {
            return;
        }
        // The null check lets an unlinked gate skip the partner test.
        if (old != null && old.getFGate().acceptor instanceof BufferNode.BGate) {
            return;
        }
        BufferNode.of(this).up().link(old);
    }

    default void linkFGate(FGate<TRead, TWrite> side) {
        link(side.outSide());
    }

    void link(Gate<TRead, TWrite> v);

    /**
     * Maps only received values through f1; the other direction gets AFunction.stub().
     */
    default <TWrite2> Gate<TWrite, TWrite2> mapWrite(String name, AFunction<TRead, TWrite2> f1) {
        return map(name, f1, AFunction.stub());
    }

    default <TRead2> Gate<TRead2, TRead> mapRead(String name, AFunction<TRead2, TWrite> f2) {
        return map(name, AFunction.stub(), f2);
    }

    /**
     * ARFuture::of lifts the untouched direction into the future-returning form mapAsync expects.
     */
    default <TWrite2> Gate<TWrite, TWrite2> mapAsyncWrite(String name, AFunction<TRead, ARFuture<TWrite2>> f1) {
        return mapAsync(name, f1, ARFuture::of);
    }

    default <TRead2> Gate<TRead2, TRead> mapAsyncRead(String name, AFunction<TRead2, ARFuture<TWrite>> f2) {
        return mapAsync(name, ARFuture::of, f2);
    }

    /**
     * f1 turns values read from this gate into futures of TWrite2, and f2 turns the caller's
     * TRead2 writes into futures of TWrite. The node's up side is linked to this gate and its down
     * side returned.
     */
    default <TWrite2, TRead2> Gate<TRead2, TWrite2> mapAsync(String name, AFunction<TRead, ARFuture<TWrite2>> f1, AFunction<TRead2, ARFuture<TWrite>> f2) {
        NodeConverterAsync res = new NodeConverterAsync<TRead, TWrite, TRead2, TWrite2>() {
            @Override
            public void toString(AString sb) {
                sb.add("mapAsync(").add(name).add(":").add(f1).add(':').add(f2).add(")");
            }

            @Override
            public String toString() {
                return toString2();
            }

            @Override
            protected ARFuture<TWrite2> toDownConverter(TRead value) {
                return f1.apply(value);
            }

            @Override
            protected ARFuture<TWrite> toUpConverter(TRead2 value) {
                return f2.apply(value);
            }
        };
        res.up().link(this);
        return res.down();
    }

    default <TWrite2, TRead2> Gate<TRead2, TWrite2> map(String name, AFunction<TRead, TWrite2> f1, AFunction<TRead2, TWrite> f2) {
        // f2 converts the caller's TRead2 writes into TWrite for this gate, and f1 converts this
        // gate's TRead into TWrite2 for the caller. Here the node's down side is linked to this
        // gate and the up side returned, the reverse of mapAsync's wiring.
        NodeConverter res = new NodeConverter<TRead2, TWrite2, TRead, TWrite>() {
            @Override
            public void toString(AString sb) {
                Class<? extends AFunction> c1 = f1.getClass();
                Class<? extends AFunction> c2 = f2.getClass();
                sb.add("map(").add(name).add(":");
                String n = c1.getName();
                // A synthetic class name is cut at its first '$', so a lambda declared in
                // pkg.Owner prints as pkg.Owner instead of its generated suffix.
                if (c1.isSynthetic()) {
                    sb.add(n.substring(0, n.indexOf("$")));
                } else {
                    sb.add(c1.getSimpleName());
                }
                sb.add(':');
                n = c2.getName();
                if (c2.isSynthetic()) {
                    sb.add(n.substring(0, n.indexOf("$")));
                } else {
                    sb.add(c2.getSimpleName());
                }
                sb.add(")");
            }

            @Override
            public String toString() {
                return toString2();
            }


            @Override
            protected TWrite toDownConverter(TRead2 value) {
                return f2.apply(value);
            }

            @Override
            protected TWrite2 toUpConverter(TRead value) {
                return f1.apply(value);
            }
        };
        res.down().link(this);
        return res.up();
    }

    /**
     * Same wiring as map: the auto-flushing buffer's down side is linked here and its up side
     * returned.
     */
    default Gate<TWrite, TRead> bufferAutoFlush() {
        BufferNodeAutoFlush<TRead, TWrite> n = new BufferNodeAutoFlush<>();
        n.down().link(this);
        return n.up();
    }

    /**
     * Answers every received Value by mapping it with acceptor and sending the result back through
     * the reply gate, giving one reply per input; Value.map decides how values without data are
     * handled.
     */
    default GateI<TWrite> ofFunction(String name, AFunction<TRead, TWrite> acceptor) {
        return ofBiConsumer(name, (value, gate) -> {
            gate.send(value.map(acceptor));
        });
    }

    default GateI<TWrite> ofDataOut(String name, DataOut consumer) {
        // The cast assumes this gate reads byte arrays; each received array is written to
        // consumer.
        return RU.<Gate<TWrite, byte[]>>cast(this).toConsumer(name, consumer::write);
    }

    /**
     * Each received value is passed to consumer.tryDone.
     */
    default GateI<TWrite> ofFuture(String name, ARFuture<TRead> consumer) {
        return toConsumer(name, consumer::tryDone);
    }

    /**
     * Same wiring as ofFuture.
     */
    default GateI<TWrite> ofSideTryFuture(String name, ARFuture<TRead> consumer) {
        return toConsumer(name, consumer::tryDone);
    }

    /**
     * Wraps the consumer in a new FGate, links that gate's outside to this gate and returns its
     * inside. The caller writes TWrite values through that inside, and received TRead values go to
     * consumer.
     */
    default GateI<TWrite> toConsumer(String name, AConsumer<TRead> consumer) {
        FGate<TRead, TWrite> res = FGate.of(new OfConsumer(consumer, name));
        link(res.outSide());
        return res.inSide;
    }

    /**
     * Like toConsumer, but the consumer gets the whole Value, so it also sees values that carry no
     * data.
     */
    default GateI<TWrite> toConsumerValue(String name, AConsumer<Value<TRead>> consumer) {
        FGate<TRead, TWrite> res = FGate.of(new OfConsumerValue(name, consumer));
        link(res.outSide());
        return res.inSide;
    }

    /**
     * The consumer gets each Value together with the FGate's inside, so it can reply on the same
     * link.
     */
    default GateI<TWrite> ofBiConsumer(String name, ABiConsumer<Value<TRead>, GateI<TWrite>> consumer) {
        FGate<TRead, TWrite> res = FGate.of(new OfBiConsumer(name, consumer));
        link(res.outSide());
        return res.inSide;
    }

    default GateI<TWrite> toAcceptor(String name, AcceptorI<TWrite, TRead> g) {
        // Forwards send, setFGate, both find lookups and getOwners to g, and only wraps its
        // toString output in the given name.
        FGate<TRead, TWrite> res = FGate.of(new AcceptorI<TWrite, TRead>() {
            @Override
            public void send(FGate<TRead, TWrite> fGate, Value<TRead> value) {
                g.send(fGate, value);
            }

            @Override
            public void setFGate(FGate<TRead, TWrite> target) {
                g.setFGate(target);
            }

            @Override
            public void toString(AString sb) {
                sb.add(name).add("(");
                g.toString(sb);
                sb.add(")");
            }

            @Override
            public String toString2() {
                return g.toString2();
            }

            @Override
            public <T> T find(Class<T> type) {
                return g.find(type);
            }

            @Override
            public Object[] getOwners() {
                return g.getOwners();
            }

            @Override
            public <T> T find(CTypeI<T> type) {
                return g.find(type);
            }
        });
        link(res.outSide());
        return res.inSide;
    }

    default GateI<TWrite> ofCollection(String name, Queue<TRead> q) {
        // Queue.add throws if a bounded queue is full, and that exception surfaces in the
        // receiving path.
        return toConsumer(name, q::add);
    }

    /**
     * Drops writes equal to an earlier write: Set.add returns false for a value already present,
     * so the filter rejects it. Writing "a", "b", "a" lets through "a" and "b" only. Reads pass
     * the TRUE stub.
     */
    default Gate<TWrite, TRead> distinctWrite(String name) {
        Set<TWrite> oldData = new ConcurrentHashSet<>();
        return filter(name, APredicate.TRUE_STUB(), oldData::add);
    }

    /**
     * Mirror of distinctWrite: repeated received values are dropped and writes pass unfiltered.
     */
    default Gate<TWrite, TRead> distinctRead(String name) {
        Set<TRead> oldData = new ConcurrentHashSet<>();
        return filter(name, oldData::add, APredicate.TRUE_STUB());
    }

    /**
     * filterRead decides which received values reach the caller, and filterWrite decides which
     * writes reach this gate. Unlike map, this gate links itself to the node's up side, and the
     * node's down side is returned.
     */
    default Gate<TWrite, TRead> filter(String name, APredicate<TRead> filterRead, APredicate<TWrite> filterWrite) {
        NodeFilter n = new NodeFilter<TRead, TWrite>(name) {

            @Override
            public void toString(AString sb) {
                sb.add("filter(").add(filterRead).add(':').add(filterWrite).add(")");
            }

            @Override
            protected boolean toDownFilter(TRead value) {
                return filterRead.test(value);
            }

            @Override
            protected boolean toUpFilter(TWrite value) {
                return filterWrite.test(value);
            }

        };
        link(n.up());
        return n.down();
    }

    /**
     * Passes every value through unchanged while logging it and calling a callback. directLeft
     * labels and directLeftFun sees values written toward this gate; directRight labels and
     * directRightFun sees values read from it.
     */
    default Gate<TWrite, TRead> log(String title, String directLeft, String directRight,
                                    AConsumer<Value<TWrite>> directLeftFun,
                                    AConsumer<Value<TRead>> directRightFun
    ) {

        NodeConverter res = new NodeConverter<TWrite, TRead, TRead, TWrite>() {

            @Override
            public void toString(AString sb) {
                sb.add("loggerWithFun(").add(title).add(")");
            }

            @Override
            public String toString() {
                return toString2();
            }

            @Override
            protected TWrite toDownConverter(TWrite value) {
                return value;
            }

            @Override
            protected TRead toUpConverter(TRead value) {
                return value;
            }

            private void printLog(String direction, Object val) {
                if (val == null)
                    return;
                if (val instanceof byte[]) {
                    byte[] v = (byte[]) val;
                    // Long byte payloads are cut for the log only: a 25-byte array logs its first
                    // 10 bytes, while a 10-byte array logs whole. The value sent on is never
                    // altered.
                    if (v.length > 10) {
                        val = Arrays.copyOf(v, 10);
                    }
                }
                // The $-names in the template are filled from the following key-value pairs.
                Log.debug("stream log [$streamLogTitle] $direction <- $data",
                        "streamLogTitle", title,
                        "direction", direction,
                        "data", val
                );
            }

            @Override
            protected Value<TWrite> toDownConverterValue(Value<TWrite> value) {
                // Logging and the callback run before the value is returned, so both see it before
                // the next stage does.
                printLog(directLeft, value.data());
                directLeftFun.accept(value);
                return value;
            }

            @Override
            protected Value<TRead> toUpConverterValue(Value<TRead> value) {
                printLog(directRight, value.data());
                directRightFun.accept(value);
                return value;
            }

        };
        res.down().link(this);
        return res.up();
    }

    /**
     * Same pass-through logger as the overload above, without callbacks.
     */
    default Gate<TWrite, TRead> log(String title, String directLeft, String directRight) {

        NodeConverter res = new NodeConverter<TWrite, TRead, TRead, TWrite>() {

            @Override
            public void toString(AString sb) {
                sb.add("logger(").add(title).add(")");
            }

            @Override
            public String toString() {
                return toString2();
            }

            private void printLog(String direction, Object val) {
                if (val == null)
                    return;
                if (val instanceof byte[]) {
                    byte[] v = (byte[]) val;
                    if (v.length > 10) {
                        val = Arrays.copyOf(v, 10);
                    }
                }
                Log.debug("stream log [$streamLogTitle] $direction <- $data",
                        "streamLogTitle", title,
                        "direction", direction,
                        "data", val
                );
            }

            @Override
            protected TWrite toDownConverter(TWrite value) {
                return value;
            }

            @Override
            protected TRead toUpConverter(TRead value) {
                return value;
            }

            @Override
            protected Value<TWrite> toDownConverterValue(Value<TWrite> value) {
                printLog(directLeft, value.data());
                return value;
            }

            @Override
            protected Value<TRead> toUpConverterValue(Value<TRead> value) {
                printLog(directRight, value.data());
                return value;
            }

        };
        res.down().link(this);
        return res.up();
    }
}
