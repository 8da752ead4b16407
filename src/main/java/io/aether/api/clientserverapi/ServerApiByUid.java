/*
 * Carries calls to the thirteen ServerApiByUid methods over a FastFutureContext as compact binary
 * frames, each made of a command byte, an int request id and the encoded arguments. makeLocal is
 * the serving side: it drains a stream of frames, runs the matching method on a local
 * implementation, and sends the future's value back tagged with the caller's request id, while
 * frames 0 and 1 settle calls this side made earlier. makeRemote is the calling side: its proxy
 * writes the same frame shape, registers a FutureRec under a fresh request id, sends the bytes and
 * returns an unfinished future. Both directions rely on the shared context for the request-id
 * registry, the before and after hooks and the transport, and both must keep the byte order of
 * every frame identical.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.Cloud;
import io.aether.net.fastMeta.AetherException;
import io.aether.net.fastMeta.Command;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;

import java.util.Date;
import java.util.UUID;

public interface ServerApiByUid {
    /**
     * The request frame holds only the request id; the reply payload is the balance written as a
     * long.
     */
    @Command(3) ARFuture<Long> getBalance();
    /**
     * The request frame adds the uid after the request id, encoded with META_UUID; the reply has
     * no payload and only completes the future.
     */
    @Command(4) AFuture setParent(UUID uid);
    /**
     * No arguments and no reply payload; completion of the returned AFuture is the only signal the
     * caller gets.
     */
    @Command(5) AFuture block();
    /**
     * The reply payload is a Cloud, encoded with Cloud.META on the serving side and decoded with
     * it on the calling side.
     */
    @Command(6) ARFuture<Cloud> getPosition();
    /**
     * The request body is empty; the reply payload is a UUID in META_UUID form.
     */
    @Command(7) ARFuture<UUID> getParent();
    /**
     * Same wire shape as getParent: empty request body, UUID reply.
     */
    @Command(8) ARFuture<UUID> getBeneficiary();
    /**
     * Same wire shape as setParent: one UUID argument, empty reply.
     */
    @Command(9) AFuture setBeneficiary(UUID uid);
    /**
     * The serving side writes the Date as its getTime millisecond count in a long, and the proxy
     * reads the reply back with META_DATE.
     */
    @Command(10) ARFuture<Date> getBlockTime();
    /**
     * Same wire shape as block: no arguments, empty reply.
     */
    @Command(11) AFuture unblock();
    /**
     * Uses the same Date encoding as getBlockTime.
     */
    @Command(12) ARFuture<Date> createTime();
    /**
     * Also uses the millisecond-long Date encoding shared with getBlockTime and createTime.
     */
    @Command(13) ARFuture<Date> onlineTime();
    /**
     * The group id travels as a raw long; the serving side writes the Boolean reply as one byte, 1
     * for true and 0 for false, and the proxy reads it with META_BOOLEAN.
     */
    @Command(14) ARFuture<Boolean> addAccessGroup(long groupId);
    /**
     * Same wire shape as addAccessGroup: raw long argument, one-byte Boolean reply.
     */
    @Command(15) ARFuture<Boolean> removeAccessGroup(long groupId);

    /**
     * A single anonymous codec serves both directions; it holds no fields, so anything that varies
     * per connection comes in through the context and api arguments of each call.
     */
    FastMetaApi<ServerApiByUid, ServerApiByUidRemote> META =
            new FastMetaApi<ServerApiByUid, ServerApiByUidRemote>() {

                // Decodes every frame left in in and dispatches it: result and error frames go to
                // pending FutureRecs, command frames run on api. It returns before the invoked
                // futures complete; replies are sent later from their callbacks, so api may finish
                // calls in any order and each reply still carries its own request id.
                @Override
                public void makeLocal(final FastFutureContext context, final DataIn in, final ServerApiByUid api) {
                    // Several frames may share one buffer, so the loop keeps dispatching until the
                    // stream is drained. Each case must read exactly the bytes its frame holds;
                    // reading too few or too many would shift every later frame and make the next
                    // command byte wrong.
                    while (in.isReadable()) {
                        // Frames carry no length prefix, so this byte alone decides how many more
                        // bytes the case reads; for an id outside 0, 1 and 3 to 15 the default
                        // case throws and the rest of the buffer is not decoded.
                        final byte commandId = in.readByte();
                        switch (commandId) {
                            // @Command(0)
                            case 0:
                                // Result frame: the request id is read with META_REQUEST_ID and
                                // the pending record for it is looked up; when one exists, onDone
                                // reads the typed value straight from this stream, as the proxy's
                                // onDone bodies below do with their deserialize calls.
                                Integer reqID = FastMeta.META_REQUEST_ID.deserialize(context, in);
                                FutureRec rec = context.getFuture(reqID);
                                if (rec != null) rec.onDone(in);
                                break;
                            case 1:
                                // reqID and rec were declared in case 0 and are only reassigned
                                // here, because case labels without braces share one scope. In
                                // this error frame the record's onError gets the stream; the
                                // proxy's onError bodies do not read from it and fail the future
                                // with a generic AetherException.
                                reqID = FastMeta.META_REQUEST_ID.deserialize(context, in);
                                rec = context.getFuture(reqID);
                                if (rec != null) rec.onError(in);
                                break;

                            // @Command(3)
                            case 3: {
                                // Every command frame starts with the int request id the caller
                                // wrote; it is kept here and echoed in sendResultToRemote so the
                                // caller can match the reply to its call.
                                final int requestId = in.readInt();
                                // Empty name and value arrays are passed because getBalance takes
                                // no arguments; the hooks still receive both arrays.
                                String[] argsNames = {};
                                Object[] argsValues = {};
                                // The before hook sees the method name and arguments before api
                                // runs; regLocalFuture is then called immediately ahead of the
                                // call, and the after hook receives the returned future, which may
                                // not have completed yet.
                                context.invokeLocalMethodBefore( "getBalance", argsNames, argsValues);
                                context.regLocalFuture();
                                // Nothing here catches exceptions, so one thrown synchronously by
                                // api propagates out of makeLocal and stops decoding of the frames
                                // after it.
                                final ARFuture<Long> result = api.getBalance();
                                context.invokeLocalMethodAfter("getBalance", result, argsNames, argsValues);
                                // The reply is built only when the future yields a value, possibly
                                // after makeLocal has returned; value is unboxed into writeLong,
                                // so a null Long would throw NullPointerException inside the
                                // callback.
                                result.to((value) -> {
                                    final DataInOut data = new DataInOut();
                                    data.writeLong(value);
                                    // The payload is just the long; the proxy's onDone reads it
                                    // back with META_LONG.
                                    context.sendResultToRemote(requestId, data.toArray());
                                });
                                break;
                            }
                            //end

                            // @Command(4)
                            case 4: {
                                // The request id comes first, then the uid, in the order the
                                // proxy's setParent writes them.
                                final int requestId = in.readInt();
                                final UUID uid = FastMeta.META_UUID.deserialize(context, in);
                                // argsNames and argsValues are parallel arrays: the name at index
                                // i describes the value at index i.
                                String[] argsNames = {"uid"};
                                Object[] argsValues = {uid};
                                context.invokeLocalMethodBefore( "setParent", argsNames, argsValues);
                                context.regLocalFuture();
                                final AFuture result = api.setParent(uid);
                                context.invokeLocalMethodAfter("setParent", result, argsNames, argsValues);
                                // A no-value future: on completion only the request id is sent
                                // back, so the reply frame has no payload for the proxy to read.
                                result.to(() -> {
                                    final DataInOut data = new DataInOut();
                                    context.sendResultToRemote(requestId);
                                });
                                break;
                            }
                            //end

                            // @Command(5)
                            case 5: {
                                // block takes no input beyond the request id, so nothing else is
                                // read from the frame before the call.
                                final int requestId = in.readInt();
                                String[] argsNames = {};
                                Object[] argsValues = {};
                                context.invokeLocalMethodBefore( "block", argsNames, argsValues);
                                context.regLocalFuture();
                                // The hooks and the call follow the same order as every other
                                // case: before hook, regLocalFuture, api call, after hook.
                                final AFuture result = api.block();
                                context.invokeLocalMethodAfter("block", result, argsNames, argsValues);
                                result.to(() -> {
                                    final DataInOut data = new DataInOut();
                                    context.sendResultToRemote(requestId);
                                });
                                break;
                            }
                            //end

                            // @Command(6)
                            case 6: {
                                // Only the request id is read; getPosition has no arguments.
                                final int requestId = in.readInt();
                                String[] argsNames = {};
                                Object[] argsValues = {};
                                context.invokeLocalMethodBefore( "getPosition", argsNames, argsValues);
                                context.regLocalFuture();
                                final ARFuture<Cloud> result = api.getPosition();
                                context.invokeLocalMethodAfter("getPosition", result, argsNames, argsValues);
                                result.to((value) -> {
                                    final DataInOut data = new DataInOut();
                                    // Cloud.META writes the value into data so the whole reply can
                                    // be sent as one byte array; the proxy decodes it with
                                    // Cloud.META.deserialize, so both sides depend on the same
                                    // Cloud codec.
                                    Cloud.META.serialize(context, value, data);
                                    context.sendResultToRemote(requestId, data.toArray());
                                });
                                break;
                            }
                            //end

                            // @Command(7)
                            case 7: {
                                final int requestId = in.readInt();
                                String[] argsNames = {};
                                Object[] argsValues = {};
                                // Flow matches getBalance; only the method name, result type and
                                // reply codec differ.
                                context.invokeLocalMethodBefore( "getParent", argsNames, argsValues);
                                context.regLocalFuture();
                                final ARFuture<UUID> result = api.getParent();
                                context.invokeLocalMethodAfter("getParent", result, argsNames, argsValues);
                                result.to((value) -> {
                                    final DataInOut data = new DataInOut();
                                    // The UUID reply uses META_UUID, the same codec the proxy's
                                    // onDone reads with.
                                    FastMeta.META_UUID.serialize(context, value, data);
                                    context.sendResultToRemote(requestId, data.toArray());
                                });
                                break;
                            }
                            //end

                            // @Command(8)
                            case 8: {
                                final int requestId = in.readInt();
                                String[] argsNames = {};
                                Object[] argsValues = {};
                                // Identical flow to getParent, differing only in the method name
                                // passed to the hooks and the api call.
                                context.invokeLocalMethodBefore( "getBeneficiary", argsNames, argsValues);
                                context.regLocalFuture();
                                final ARFuture<UUID> result = api.getBeneficiary();
                                context.invokeLocalMethodAfter("getBeneficiary", result, argsNames, argsValues);
                                result.to((value) -> {
                                    final DataInOut data = new DataInOut();
                                    FastMeta.META_UUID.serialize(context, value, data);
                                    context.sendResultToRemote(requestId, data.toArray());
                                });
                                break;
                            }
                            //end

                            // @Command(9)
                            case 9: {
                                final int requestId = in.readInt();
                                // Same argument decoding as setParent: META_UUID reads the uid
                                // that directly follows the request id.
                                final UUID uid = FastMeta.META_UUID.deserialize(context, in);
                                String[] argsNames = {"uid"};
                                Object[] argsValues = {uid};
                                context.invokeLocalMethodBefore( "setBeneficiary", argsNames, argsValues);
                                context.regLocalFuture();
                                final AFuture result = api.setBeneficiary(uid);
                                context.invokeLocalMethodAfter("setBeneficiary", result, argsNames, argsValues);
                                // As with setParent, completion sends a reply that carries only
                                // the request id.
                                result.to(() -> {
                                    final DataInOut data = new DataInOut();
                                    context.sendResultToRemote(requestId);
                                });
                                break;
                            }
                            //end

                            // @Command(10)
                            case 10: {
                                final int requestId = in.readInt();
                                String[] argsNames = {};
                                Object[] argsValues = {};
                                // No arguments are read; the hooks get empty arrays.
                                context.invokeLocalMethodBefore( "getBlockTime", argsNames, argsValues);
                                context.regLocalFuture();
                                final ARFuture<Date> result = api.getBlockTime();
                                context.invokeLocalMethodAfter("getBlockTime", result, argsNames, argsValues);
                                result.to((value) -> {
                                    final DataInOut data = new DataInOut();
                                    // The Date is flattened to its millisecond count via getTime;
                                    // for example a Date one second after the epoch goes out as
                                    // the long 1000, and a null Date would throw
                                    // NullPointerException here.
                                    data.writeLong(value.getTime());
                                    context.sendResultToRemote(requestId, data.toArray());
                                });
                                break;
                            }
                            //end

                            // @Command(11)
                            case 11: {
                                final int requestId = in.readInt();
                                String[] argsNames = {};
                                Object[] argsValues = {};
                                context.invokeLocalMethodBefore( "unblock", argsNames, argsValues);
                                context.regLocalFuture();
                                // unblock has the same shape as block: no arguments read, and
                                // completion sends an empty reply.
                                final AFuture result = api.unblock();
                                context.invokeLocalMethodAfter("unblock", result, argsNames, argsValues);
                                result.to(() -> {
                                    final DataInOut data = new DataInOut();
                                    context.sendResultToRemote(requestId);
                                });
                                break;
                            }
                            //end

                            // @Command(12)
                            case 12: {
                                final int requestId = in.readInt();
                                String[] argsNames = {};
                                Object[] argsValues = {};
                                context.invokeLocalMethodBefore( "createTime", argsNames, argsValues);
                                context.regLocalFuture();
                                final ARFuture<Date> result = api.createTime();
                                context.invokeLocalMethodAfter("createTime", result, argsNames, argsValues);
                                result.to((value) -> {
                                    final DataInOut data = new DataInOut();
                                    // Same millisecond encoding as getBlockTime, read back by the
                                    // proxy with META_DATE.
                                    data.writeLong(value.getTime());
                                    context.sendResultToRemote(requestId, data.toArray());
                                });
                                break;
                            }
                            //end

                            // @Command(13)
                            case 13: {
                                final int requestId = in.readInt();
                                String[] argsNames = {};
                                Object[] argsValues = {};
                                context.invokeLocalMethodBefore( "onlineTime", argsNames, argsValues);
                                context.regLocalFuture();
                                final ARFuture<Date> result = api.onlineTime();
                                context.invokeLocalMethodAfter("onlineTime", result, argsNames, argsValues);
                                result.to((value) -> {
                                    final DataInOut data = new DataInOut();
                                    // Again getTime's millisecond long; the proxy's onlineTime
                                    // decodes it with META_DATE.
                                    data.writeLong(value.getTime());
                                    context.sendResultToRemote(requestId, data.toArray());
                                });
                                break;
                            }
                            //end

                            // @Command(14)
                            case 14: {
                                final int requestId = in.readInt();
                                // groupId is read as a plain long with no codec, so the proxy must
                                // write it with writeLong right after the request id.
                                final long groupId = in.readLong();
                                String[] argsNames = {"groupId"};
                                // groupId is boxed to a Long to fit the Object array passed to the
                                // hooks.
                                Object[] argsValues = {groupId};
                                context.invokeLocalMethodBefore( "addAccessGroup", argsNames, argsValues);
                                context.regLocalFuture();
                                final ARFuture<Boolean> result = api.addAccessGroup(groupId);
                                context.invokeLocalMethodAfter("addAccessGroup", result, argsNames, argsValues);
                                result.to((value) -> {
                                    final DataInOut data = new DataInOut();
                                    // The Boolean is unboxed into a single byte, true as 1 and
                                    // false as 0; a null Boolean would throw NullPointerException
                                    // here.
                                    data.writeByte(value?1:0);
                                    context.sendResultToRemote(requestId, data.toArray());
                                });
                                break;
                            }
                            //end

                            // @Command(15)
                            case 15: {
                                final int requestId = in.readInt();
                                // Same decoding as addAccessGroup: request id, then the raw long
                                // group id.
                                final long groupId = in.readLong();
                                String[] argsNames = {"groupId"};
                                Object[] argsValues = {groupId};
                                context.invokeLocalMethodBefore( "removeAccessGroup", argsNames, argsValues);
                                context.regLocalFuture();
                                final ARFuture<Boolean> result = api.removeAccessGroup(groupId);
                                context.invokeLocalMethodAfter("removeAccessGroup", result, argsNames, argsValues);
                                result.to((value) -> {
                                    final DataInOut data = new DataInOut();
                                    // Same one-byte Boolean encoding as addAccessGroup.
                                    data.writeByte(value?1:0);
                                    context.sendResultToRemote(requestId, data.toArray());
                                });
                                break;
                            }
                            //end

                            default: throw new IllegalArgumentException("Unknown command ID: " + commandId);
                        }
                    }
                }

                // Builds a calling-side proxy bound to context; each method encodes one request
                // frame and sends it, returning a future that completes when the matching reply
                // reaches the FutureRec it registered. Calls on one proxy share the context's
                // request-id registry, so many calls can be pending at once.
                @Override
                public ServerApiByUidRemote makeRemote(final FastFutureContext context) {
                    return new ServerApiByUidRemote() {

                        // Delegates to the context, passing the caller's sendFuture through
                        // unchanged.
                        @Override
                        public void flush(AFuture sendFuture) {
                            context.flush(sendFuture);
                        }

                        // Returns the context the proxy was built with, the same one used for
                        // every send and future registration.
                        @Override
                        public FastFutureContext getFastMetaContext() {
                            return context;
                        }

                        // @Command(3)
                        @Override
                        @Command(3)
                        public ARFuture<Long> getBalance() {
                            // The frame starts with the command byte; the request id and any
                            // arguments are appended below in the exact order makeLocal reads
                            // them.
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(3);
                            String[] argsNames = {};
                            Object[] argsValues = {};
                            // The future is created before registration so the FutureRec can
                            // complete it, and it goes back to the caller before any reply
                            // arrives.
                            final ARFuture<Long> result = ARFuture.make();
                            // On this side only an after hook runs, and it runs before the frame
                            // is sent, so it sees the future still pending.
                            context.invokeRemoteMethodAfter("getBalance", result, argsNames, argsValues);
                            // regFuture stores the record and returns the id the reply will carry;
                            // it must run before sendToRemote so the record is in place however
                            // soon the reply arrives.
                            final int requestId = context.regFuture(new FutureRec() {
                                @Override
                                public void onDone(DataIn in) {
                                    // The reply payload is read as a long via META_LONG, the
                                    // counterpart of writeLong on the serving side.
                                    result.done(FastMeta.META_LONG.deserialize(context, in));
                                }

                                @Override
                                public void onError(DataIn in) {
                                    // The error payload is not read; each failure surfaces as the
                                    // same AetherException message, so the remote cause is not
                                    // visible to the caller.
                                    result.error(new AetherException("Remote call failed without a typed exception"));
                                }
                            });
                            // The id goes right after the command byte, where makeLocal's readInt
                            // expects it.
                            dataOut.writeInt(requestId);
                            // The whole frame is handed over as one byte array.
                            context.sendToRemote(dataOut.toArray());
                            return result;
                        }
                        //end

                        // @Command(4)
                        @Override
                        @Command(4)
                        public AFuture setParent(UUID uid) {
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(4);
                            String[] argsNames = {"uid"};
                            Object[] argsValues = {uid};
                            final AFuture result = AFuture.make();
                            context.invokeRemoteMethodAfter("setParent", result, argsNames, argsValues);
                            // The request id exists only once regFuture returns, so registration
                            // comes before the id is written, and the uid is written after that so
                            // it follows the id in the frame.
                            final int requestId = context.regFuture(new FutureRec() {
                                @Override
                                public void onDone(DataIn in) {
                                    // No payload to read; the reply only signals completion.
                                    result.done();
                                }

                                @Override
                                public void onError(DataIn in) {
                                    result.error(new AetherException("Remote call failed without a typed exception"));
                                }
                            });
                            dataOut.writeInt(requestId);
                            // The uid follows the request id, encoded with META_UUID, matching
                            // makeLocal's read order for command 4.
                            FastMeta.META_UUID.serialize(context, uid, dataOut);
                            context.sendToRemote(dataOut.toArray());
                            return result;
                        }
                        //end

                        // @Command(5)
                        @Override
                        @Command(5)
                        public AFuture block() {
                            // Same frame as getBalance apart from the command byte: byte 5, then
                            // the request id, nothing else.
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(5);
                            String[] argsNames = {};
                            Object[] argsValues = {};
                            final AFuture result = AFuture.make();
                            context.invokeRemoteMethodAfter("block", result, argsNames, argsValues);
                            final int requestId = context.regFuture(new FutureRec() {
                                @Override
                                public void onDone(DataIn in) {
                                    // An empty reply completes the void future.
                                    result.done();
                                }

                                @Override
                                public void onError(DataIn in) {
                                    result.error(new AetherException("Remote call failed without a typed exception"));
                                }
                            });
                            dataOut.writeInt(requestId);
                            context.sendToRemote(dataOut.toArray());
                            return result;
                        }
                        //end

                        // @Command(6)
                        @Override
                        @Command(6)
                        public ARFuture<Cloud> getPosition() {
                            // Frame is byte 6 plus the request id; the reply carries the encoded
                            // Cloud.
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(6);
                            String[] argsNames = {};
                            Object[] argsValues = {};
                            final ARFuture<Cloud> result = ARFuture.make();
                            context.invokeRemoteMethodAfter("getPosition", result, argsNames, argsValues);
                            final int requestId = context.regFuture(new FutureRec() {
                                @Override
                                public void onDone(DataIn in) {
                                    // Cloud.META.deserialize rebuilds the Cloud from the bytes
                                    // Cloud.META.serialize produced on the serving side.
                                    result.done(Cloud.META.deserialize(context, in));
                                }

                                @Override
                                public void onError(DataIn in) {
                                    result.error(new AetherException("Remote call failed without a typed exception"));
                                }
                            });
                            dataOut.writeInt(requestId);
                            context.sendToRemote(dataOut.toArray());
                            return result;
                        }
                        //end

                        // @Command(7)
                        @Override
                        @Command(7)
                        public ARFuture<UUID> getParent() {
                            // Frame is byte 7 plus the request id, with no argument.
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(7);
                            String[] argsNames = {};
                            Object[] argsValues = {};
                            final ARFuture<UUID> result = ARFuture.make();
                            context.invokeRemoteMethodAfter("getParent", result, argsNames, argsValues);
                            final int requestId = context.regFuture(new FutureRec() {
                                @Override
                                public void onDone(DataIn in) {
                                    // META_UUID decodes the parent UUID written by the serving
                                    // side with the same codec.
                                    result.done(FastMeta.META_UUID.deserialize(context, in));
                                }

                                @Override
                                public void onError(DataIn in) {
                                    result.error(new AetherException("Remote call failed without a typed exception"));
                                }
                            });
                            dataOut.writeInt(requestId);
                            context.sendToRemote(dataOut.toArray());
                            return result;
                        }
                        //end

                        // @Command(8)
                        @Override
                        @Command(8)
                        public ARFuture<UUID> getBeneficiary() {
                            // Same body as getParent except for command byte 8 and the hook name.
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(8);
                            String[] argsNames = {};
                            Object[] argsValues = {};
                            final ARFuture<UUID> result = ARFuture.make();
                            context.invokeRemoteMethodAfter("getBeneficiary", result, argsNames, argsValues);
                            final int requestId = context.regFuture(new FutureRec() {
                                @Override
                                public void onDone(DataIn in) {
                                    // The beneficiary UUID is decoded with META_UUID, as in
                                    // getParent.
                                    result.done(FastMeta.META_UUID.deserialize(context, in));
                                }

                                @Override
                                public void onError(DataIn in) {
                                    result.error(new AetherException("Remote call failed without a typed exception"));
                                }
                            });
                            dataOut.writeInt(requestId);
                            context.sendToRemote(dataOut.toArray());
                            return result;
                        }
                        //end

                        // @Command(9)
                        @Override
                        @Command(9)
                        public AFuture setBeneficiary(UUID uid) {
                            // Same frame as setParent except for command byte 9.
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(9);
                            String[] argsNames = {"uid"};
                            Object[] argsValues = {uid};
                            final AFuture result = AFuture.make();
                            context.invokeRemoteMethodAfter("setBeneficiary", result, argsNames, argsValues);
                            final int requestId = context.regFuture(new FutureRec() {
                                @Override
                                public void onDone(DataIn in) {
                                    result.done();
                                }

                                @Override
                                public void onError(DataIn in) {
                                    result.error(new AetherException("Remote call failed without a typed exception"));
                                }
                            });
                            dataOut.writeInt(requestId);
                            // The uid follows the request id in META_UUID form, where makeLocal's
                            // case 9 reads it.
                            FastMeta.META_UUID.serialize(context, uid, dataOut);
                            context.sendToRemote(dataOut.toArray());
                            return result;
                        }
                        //end

                        // @Command(10)
                        @Override
                        @Command(10)
                        public ARFuture<Date> getBlockTime() {
                            // Frame is byte 10 plus the request id; the reply carries a date.
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(10);
                            String[] argsNames = {};
                            Object[] argsValues = {};
                            final ARFuture<Date> result = ARFuture.make();
                            context.invokeRemoteMethodAfter("getBlockTime", result, argsNames, argsValues);
                            final int requestId = context.regFuture(new FutureRec() {
                                @Override
                                public void onDone(DataIn in) {
                                    // META_DATE decodes the reply, which the serving side wrote as
                                    // getTime's millisecond long.
                                    result.done(FastMeta.META_DATE.deserialize(context, in));
                                }

                                @Override
                                public void onError(DataIn in) {
                                    result.error(new AetherException("Remote call failed without a typed exception"));
                                }
                            });
                            dataOut.writeInt(requestId);
                            context.sendToRemote(dataOut.toArray());
                            return result;
                        }
                        //end

                        // @Command(11)
                        @Override
                        @Command(11)
                        public AFuture unblock() {
                            // Same frame as block except for command byte 11.
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(11);
                            String[] argsNames = {};
                            Object[] argsValues = {};
                            final AFuture result = AFuture.make();
                            context.invokeRemoteMethodAfter("unblock", result, argsNames, argsValues);
                            final int requestId = context.regFuture(new FutureRec() {
                                @Override
                                public void onDone(DataIn in) {
                                    result.done();
                                }

                                @Override
                                public void onError(DataIn in) {
                                    result.error(new AetherException("Remote call failed without a typed exception"));
                                }
                            });
                            dataOut.writeInt(requestId);
                            context.sendToRemote(dataOut.toArray());
                            return result;
                        }
                        //end

                        // @Command(12)
                        @Override
                        @Command(12)
                        public ARFuture<Date> createTime() {
                            // Frame is byte 12 plus the request id.
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(12);
                            String[] argsNames = {};
                            Object[] argsValues = {};
                            final ARFuture<Date> result = ARFuture.make();
                            context.invokeRemoteMethodAfter("createTime", result, argsNames, argsValues);
                            final int requestId = context.regFuture(new FutureRec() {
                                @Override
                                public void onDone(DataIn in) {
                                    // Decoded with META_DATE like getBlockTime.
                                    result.done(FastMeta.META_DATE.deserialize(context, in));
                                }

                                @Override
                                public void onError(DataIn in) {
                                    result.error(new AetherException("Remote call failed without a typed exception"));
                                }
                            });
                            dataOut.writeInt(requestId);
                            context.sendToRemote(dataOut.toArray());
                            return result;
                        }
                        //end

                        // @Command(13)
                        @Override
                        @Command(13)
                        public ARFuture<Date> onlineTime() {
                            // Frame is byte 13 plus the request id.
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(13);
                            String[] argsNames = {};
                            Object[] argsValues = {};
                            final ARFuture<Date> result = ARFuture.make();
                            context.invokeRemoteMethodAfter("onlineTime", result, argsNames, argsValues);
                            final int requestId = context.regFuture(new FutureRec() {
                                @Override
                                public void onDone(DataIn in) {
                                    // Decoded with META_DATE like the other date getters.
                                    result.done(FastMeta.META_DATE.deserialize(context, in));
                                }

                                @Override
                                public void onError(DataIn in) {
                                    result.error(new AetherException("Remote call failed without a typed exception"));
                                }
                            });
                            dataOut.writeInt(requestId);
                            context.sendToRemote(dataOut.toArray());
                            return result;
                        }
                        //end

                        // @Command(14)
                        @Override
                        @Command(14)
                        public ARFuture<Boolean> addAccessGroup(long groupId) {
                            // Example: addAccessGroup(42) writes byte 14, then the id from
                            // regFuture, say 7, then the long 42; makeLocal reads 14, 7 and 42 in
                            // that order, calls api.addAccessGroup(42), and if that yields true it
                            // sends a one-byte payload of 1 tagged with id 7, which this proxy's
                            // onDone turns back into true.
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(14);
                            String[] argsNames = {"groupId"};
                            // The primitive groupId is boxed to a Long for the hook's Object
                            // array.
                            Object[] argsValues = {groupId};
                            final ARFuture<Boolean> result = ARFuture.make();
                            context.invokeRemoteMethodAfter("addAccessGroup", result, argsNames, argsValues);
                            final int requestId = context.regFuture(new FutureRec() {
                                @Override
                                public void onDone(DataIn in) {
                                    // META_BOOLEAN reads the reply the serving side wrote as a
                                    // single 1 or 0 byte.
                                    result.done(FastMeta.META_BOOLEAN.deserialize(context, in));
                                }

                                @Override
                                public void onError(DataIn in) {
                                    result.error(new AetherException("Remote call failed without a typed exception"));
                                }
                            });
                            dataOut.writeInt(requestId);
                            // The long follows the request id with no codec, matching makeLocal's
                            // readLong.
                            dataOut.writeLong(groupId);
                            context.sendToRemote(dataOut.toArray());
                            return result;
                        }
                        //end

                        // @Command(15)
                        @Override
                        @Command(15)
                        public ARFuture<Boolean> removeAccessGroup(long groupId) {
                            // Same frame as addAccessGroup except for command byte 15.
                            DataInOut dataOut = new DataInOut();
                            dataOut.writeByte(15);
                            String[] argsNames = {"groupId"};
                            Object[] argsValues = {groupId};
                            final ARFuture<Boolean> result = ARFuture.make();
                            context.invokeRemoteMethodAfter("removeAccessGroup", result, argsNames, argsValues);
                            final int requestId = context.regFuture(new FutureRec() {
                                @Override
                                public void onDone(DataIn in) {
                                    // Decoded with META_BOOLEAN, as in addAccessGroup.
                                    result.done(FastMeta.META_BOOLEAN.deserialize(context, in));
                                }

                                @Override
                                public void onError(DataIn in) {
                                    result.error(new AetherException("Remote call failed without a typed exception"));
                                }
                            });
                            dataOut.writeInt(requestId);
                            // The raw long follows the request id, where makeLocal's case 15 reads
                            // it with readLong.
                            dataOut.writeLong(groupId);
                            context.sendToRemote(dataOut.toArray());
                            return result;
                        }
                        //end

                    };
                }
            };
}
