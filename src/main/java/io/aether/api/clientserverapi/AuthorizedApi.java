/*
 * Defines a numbered command set and, in META, the binary codec that carries it over a
 * FastFutureContext in both directions. makeRemote returns a stub whose calls each write the
 * command byte, a request id when the method returns a future, and then the arguments, and pass
 * the bytes to sendToRemote. Calls that return a future first register a FutureRec, so a later
 * reply can complete them. makeLocal runs the other way: it reads frames one after another,
 * decodes the arguments in the order the stub wrote them, and calls the local implementation. For
 * future-returning commands it sends the resolved value back under the caller's request id, and
 * command ids 0 and 1 route incoming replies to the registered FutureRec.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.AccessCheckPair;
import io.aether.api.common.AccessGroup;
import io.aether.net.fastMeta.AetherException;
import io.aether.net.fastMeta.Command;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

public interface AuthorizedApi {
    /**
     * One-way: a single byte follows the command id and no request id is sent, so this frame never
     * gets a reply.
     */
    @Command(3)
    void backId(byte id);

    /**
     * The frame carries a request id and then one long. The reply has no payload, so the caller
     * only learns whether the returned AFuture completed or failed.
     */
    @Command(4)
    AFuture ping(long nextConnectMsDuration);

    /**
     * One-way: the UUID goes first and the ClientApiStream follows, encoded by its own META. Both
     * sides must keep this order.
     */
    @Command(5)
    void client(UUID uid, ClientApiStream stream);

    /**
     * One-way: a single Message encoded by Message.META, with no count prefix.
     */
    @Command(6)
    void sendMessage(Message msg);

    /**
     * One-way batch: a packed count followed by that many Message encodings. An empty array sends
     * only the count 0, and the local side then passes an empty array.
     */
    @Command(7)
    void sendMessages(Message[] msg);

    /**
     * The frame is request id, owner UUID, a packed count and the UUIDs. The reply payload is one
     * long, written locally with writeLong and read back in the stub through META_LONG.
     */
    @Command(8)
    ARFuture<Long> createAccessGroup(UUID owner, UUID[] uids);

    /**
     * The frame is request id, long, UUID. The boolean reply travels as one byte, 1 for true and 0
     * for false.
     */
    @Command(9)
    ARFuture<Boolean> addToAccessGroup(long groupId, UUID uid);

    /**
     * Uses the same frame and reply layout as addToAccessGroup: request id, long, UUID, and a
     * one-byte boolean reply.
     */
    @Command(10)
    ARFuture<Boolean> removeFromAccessGroup(long groupId, UUID uid);

    /**
     * Like ping, the reply has no payload, so completion or failure of the AFuture is the whole
     * answer. The request id is followed by one UUID.
     */
    @Command(11)
    AFuture checkAccessForSendMessage(UUID uid);

    /**
     * One-way: a packed count followed by each short. On the local side readShorts decodes it.
     */
    @Command(12)
    void resolverServers(short[] sid);

    /**
     * One-way: a packed count followed by that many UUIDs.
     */
    @Command(13)
    void resolverClouds(UUID[] uids);

    /**
     * The request is request id plus one UUID. The reply is a packed count followed by that many
     * longs.
     */
    @Command(14)
    ARFuture<long[]> getAccessGroups(UUID uid);

    /**
     * The request carries only the request id and the long group id. The reply is one AccessGroup
     * encoded by AccessGroup.META.
     */
    @Command(15)
    ARFuture<AccessGroup> getAccessGroup(long groupId);

    /**
     * The request is request id plus one UUID. The reply is a packed count followed by that many
     * UUIDs.
     */
    @Command(16)
    ARFuture<UUID[]> getAllAccessedClients(UUID uid);

    /**
     * After the request id come two UUIDs, uid1 then uid2. The boolean reply is one byte.
     */
    @Command(17)
    ARFuture<Boolean> checkAccessForSendMessage2(UUID uid1, UUID uid2);

    /**
     * One-way: one Telemetry value encoded by Telemetry.META.
     */
    @Command(18)
    void sendTelemetry(Telemetry telemetry);

    /**
     * One-way list form: a packed count and then UUIDs. No request id is written, so this frame
     * gets no reply.
     */
    @Command(19)
    void requestAccessGroupsForClients(UUID[] uids);

    /**
     * One-way: a packed count followed by longs, decoded locally by readLongs. No request id is
     * written.
     */
    @Command(20)
    void requestAccessGroupsItems(long[] ids);

    /**
     * One-way: the UUID comes first, then a packed count and that many longs.
     */
    @Command(21)
    void sendAccessGroupForClient(UUID uid, long[] groups);

    /**
     * One-way: the long comes first, then a packed count and that many UUIDs. The array holds
     * UUIDs even though it is named groups.
     */
    @Command(22)
    void addItemsToAccessGroup(long id, UUID[] groups);

    /**
     * Same layout as addItemsToAccessGroup: a long, a packed count, then UUIDs.
     */
    @Command(23)
    void removeItemsFromAccessGroup(long id, UUID[] groups);

    /**
     * One-way: a UUID, then a packed count and that many longs.
     */
    @Command(24)
    void addAccessGroupsToClient(UUID uid, long[] groups);

    /**
     * Same layout as addAccessGroupsToClient: a UUID, a packed count, then longs.
     */
    @Command(25)
    void removeAccessGroupsFromClient(UUID uid, long[] groups);

    /**
     * One-way: a packed count followed by UUIDs, with no request id and no reply.
     */
    @Command(26)
    void requestAllAccessedClients(UUID[] uids);

    /**
     * One-way: a packed count, then each AccessCheckPair encoded by AccessCheckPair.META.
     */
    @Command(27)
    void requestAccessCheck(AccessCheckPair[] requests);

    /**
     * The codec object has no fields of its own. Every piece of state it touches, such as
     * registered futures, hooks and the outbound channel, lives in the FastFutureContext passed to
     * each call, so one instance serves any number of contexts.
     */
    FastMetaApi<AuthorizedApi, AuthorizedApiRemote> META = new FastMetaApi<>() {
        // Reads a packed count, then calls reader that many times and returns the items in wire
        // order. For example, a count of 3 calls reader.get() three times and gives a 3-element
        // list. A count of 0 gives an empty list and reads nothing more. A negative count throws
        // IllegalArgumentException before any item is read, and because nothing catches it, that
        // also ends makeLocal's loop.
        private <T> List<T> readItems(DataIn in, Supplier<T> reader) {
            // The count is read with the same packed-number format that SerializerPackNumber
            // writes in the stubs. intValue narrows it to an int before the sign check.
            int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
            if (arraySize < 0) {
                throw new IllegalArgumentException("Negative array size: " + arraySize);
            }
            List<T> items = new ArrayList<>();
            for (int i = 0; i < arraySize; i++) {
                items.add(reader.get());
            }
            return items;
        }

        // Unboxes the list from readItems into a primitive array of the same length. For example,
        // a count of 2 followed by 5 and 7 gives {5, 7}. Every long[] argument decoded in
        // makeLocal goes through here.
        private long[] readLongs(DataIn in) {
            List<Long> items = readItems(in, () -> in.readLong());
            long[] result = new long[items.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = items.get(i);
            }
            return result;
        }

        // Works the same way as readLongs but for shorts. Only resolverServers uses it, mirroring
        // the stub's packed count followed by writeShort for each element.
        private short[] readShorts(DataIn in) {
            List<Short> items = readItems(in, () -> in.readShort());
            short[] result = new short[items.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = items.get(i);
            }
            return result;
        }
        @Override
        public void makeLocal(FastFutureContext context, DataIn in, AuthorizedApi localApi) {
            while (in.isReadable()) {
                // The first byte of each frame selects the case. It equals the @Command number and
                // the first byte each stub in makeRemote writes.
                byte commandId = in.readByte();
                switch (commandId) {
                    case 3: { // backId
                        byte id = in.readByte();
                        // Every case builds these parallel name and value arrays only after all
                        // arguments are decoded, then passes them to the context's before and
                        // after hooks.
                        var ____argsNames = new String[]{"id"};
                        var ____argsValues = new Object[]{id};
                        // The before hook runs just before the local method. The after hook runs
                        // once the method has returned and gets null for one-way commands or the
                        // returned future otherwise.
                        context.invokeLocalMethodBefore("backId", ____argsNames, ____argsValues);
                        localApi.backId(id);
                        context.invokeLocalMethodAfter("backId", null, ____argsNames, ____argsValues);
                        break;
                    }
                    case 4: { // ping
                        // In every future-returning case the request id comes straight after the
                        // command byte, before any argument, matching the stub's order: regFuture,
                        // writeInt(requestId), then the arguments.
                        int requestId = in.readInt();
                        long nextConnectMsDuration = in.readLong();
                        var ____argsNames = new String[]{"nextConnectMsDuration"};
                        var ____argsValues = new Object[]{nextConnectMsDuration};
                        context.invokeLocalMethodBefore("ping", ____argsNames, ____argsValues);
                        // regLocalFuture is called right before the local method in each
                        // future-returning case and in none of the one-way cases.
                        context.regLocalFuture();
                        AFuture result = localApi.ping(nextConnectMsDuration);
                        context.invokeLocalMethodAfter("ping", result, ____argsNames, ____argsValues);
                        // When the local future completes, the reply goes back under the caller's
                        // requestId with no payload, because ping has no value to return.
                        result.to(() -> {
                            DataInOut data = new DataInOut();
                            context.sendResultToRemote(requestId);
                        });
                        break;
                    }
                    case 5: { // client
                        // The UUID is decoded before the stream, in the order the client stub
                        // serialises them.
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        ClientApiStream stream = ClientApiStream.META.deserialize(context, in);
                        var ____argsNames = new String[]{"uid", "stream"};
                        var ____argsValues = new Object[]{uid, stream};
                        context.invokeLocalMethodBefore("client", ____argsNames, ____argsValues);
                        localApi.client(uid, stream);
                        context.invokeLocalMethodAfter("client", null, ____argsNames, ____argsValues);
                        break;
                    }
                    case 6: { // sendMessage
                        Message msg = Message.META.deserialize(context, in);
                        var ____argsNames = new String[]{"msg"};
                        var ____argsValues = new Object[]{msg};
                        context.invokeLocalMethodBefore("sendMessage", ____argsNames, ____argsValues);
                        localApi.sendMessage(msg);
                        context.invokeLocalMethodAfter("sendMessage", null, ____argsNames, ____argsValues);
                        break;
                    }
                    case 7: { // sendMessages
                        // readItems calls Message.META once per packed element, and toArray with a
                        // zero-length Message array turns the list into the typed array the
                        // interface expects.
                        Message[] msg = readItems(in, () -> Message.META.deserialize(context, in)).toArray(new Message[0]);
                        var ____argsNames = new String[]{"msg"};
                        var ____argsValues = new Object[]{msg};
                        context.invokeLocalMethodBefore("sendMessages", ____argsNames, ____argsValues);
                        localApi.sendMessages(msg);
                        context.invokeLocalMethodAfter("sendMessages", null, ____argsNames, ____argsValues);
                        break;
                    }
                    case 8: { // createAccessGroup
                        // Decoding order here is request id, owner UUID, then the packed UUID
                        // list, matching the createAccessGroup stub.
                        int requestId = in.readInt();
                        UUID owner = FastMeta.META_UUID.deserialize(context, in);
                        UUID[] uids = readItems(in, () -> FastMeta.META_UUID.deserialize(context, in)).toArray(new UUID[0]);
                        var ____argsNames = new String[]{"owner", "uids"};
                        var ____argsValues = new Object[]{owner, uids};
                        context.invokeLocalMethodBefore("createAccessGroup", ____argsNames, ____argsValues);
                        context.regLocalFuture();
                        ARFuture<Long> result = localApi.createAccessGroup(owner, uids);
                        context.invokeLocalMethodAfter("createAccessGroup", result, ____argsNames, ____argsValues);
                        // The Long value is written with writeLong and sent under requestId. The
                        // stub's FutureRec for command 8 decodes that payload with META_LONG.
                        result.to((v) -> {
                            DataInOut data = new DataInOut();
                            data.writeLong(v);
                            context.sendResultToRemote(requestId, data.toArray());
                        });
                        break;
                    }
                    case 9: { // addToAccessGroup
                        int requestId = in.readInt();
                        long groupId = in.readLong();
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        var ____argsNames = new String[]{"groupId", "uid"};
                        var ____argsValues = new Object[]{groupId, uid};
                        context.invokeLocalMethodBefore("addToAccessGroup", ____argsNames, ____argsValues);
                        context.regLocalFuture();
                        ARFuture<Boolean> result = localApi.addToAccessGroup(groupId, uid);
                        context.invokeLocalMethodAfter("addToAccessGroup", result, ____argsNames, ____argsValues);
                        // The boolean becomes one byte, 1 for true and 0 for false. The stub reads
                        // it with META_BOOLEAN.
                        result.to((v) -> {
                            DataInOut data = new DataInOut();
                            data.writeByte(v ? 1 : 0);
                            context.sendResultToRemote(requestId, data.toArray());
                        });
                        break;
                    }
                    case 10: { // removeFromAccessGroup
                        int requestId = in.readInt();
                        long groupId = in.readLong();
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        var ____argsNames = new String[]{"groupId", "uid"};
                        var ____argsValues = new Object[]{groupId, uid};
                        context.invokeLocalMethodBefore("removeFromAccessGroup", ____argsNames, ____argsValues);
                        context.regLocalFuture();
                        ARFuture<Boolean> result = localApi.removeFromAccessGroup(groupId, uid);
                        context.invokeLocalMethodAfter("removeFromAccessGroup", result, ____argsNames, ____argsValues);
                        // Uses the same reply encoding as addToAccessGroup: a single 1 or 0 byte
                        // under the caller's request id.
                        result.to((v) -> {
                            DataInOut data = new DataInOut();
                            data.writeByte(v ? 1 : 0);
                            context.sendResultToRemote(requestId, data.toArray());
                        });
                        break;
                    }
                    case 11: { // checkAccessForSendMessage
                        int requestId = in.readInt();
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        var ____argsNames = new String[]{"uid"};
                        var ____argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("checkAccessForSendMessage", ____argsNames, ____argsValues);
                        context.regLocalFuture();
                        AFuture result = localApi.checkAccessForSendMessage(uid);
                        context.invokeLocalMethodAfter("checkAccessForSendMessage", result, ____argsNames, ____argsValues);
                        // Like ping, the completion is reported with no payload. The caller's
                        // AFuture only records that the check finished.
                        result.to(() -> {
                            DataInOut data = new DataInOut();
                            context.sendResultToRemote(requestId);
                        });
                        break;
                    }
                    case 12: { // resolverServers
                        // Decodes a packed count of shorts. A negative count throws here before
                        // the local method or its hooks run.
                        short[] sid = readShorts(in);
                        var ____argsNames = new String[]{"sid"};
                        var ____argsValues = new Object[]{sid};
                        context.invokeLocalMethodBefore("resolverServers", ____argsNames, ____argsValues);
                        localApi.resolverServers(sid);
                        context.invokeLocalMethodAfter("resolverServers", null, ____argsNames, ____argsValues);
                        break;
                    }
                    case 13: { // resolverClouds
                        UUID[] uids = readItems(in, () -> FastMeta.META_UUID.deserialize(context, in)).toArray(new UUID[0]);
                        var ____argsNames = new String[]{"uids"};
                        var ____argsValues = new Object[]{uids};
                        context.invokeLocalMethodBefore("resolverClouds", ____argsNames, ____argsValues);
                        localApi.resolverClouds(uids);
                        context.invokeLocalMethodAfter("resolverClouds", null, ____argsNames, ____argsValues);
                        break;
                    }
                    case 14: { // getAccessGroups
                        int requestId = in.readInt();
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        var ____argsNames = new String[]{"uid"};
                        var ____argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("getAccessGroups", ____argsNames, ____argsValues);
                        context.regLocalFuture();
                        ARFuture<long[]> result = localApi.getAccessGroups(uid);
                        context.invokeLocalMethodAfter("getAccessGroups", result, ____argsNames, ____argsValues);
                        // v must not be null, because its length is read directly.
                        result.to((v) -> {
                            DataInOut data = new DataInOut();
                            // The long[] reply is length-prefixed with the packed count, then each
                            // value in order. For example, {4, 9} sends count 2, then 4, then 9,
                            // and an empty array sends only the count 0.
                            SerializerPackNumber.INSTANCE.put(data, v.length);
                            for (long item : v) {
                                data.writeLong(item);
                            }
                            context.sendResultToRemote(requestId, data.toArray());
                        });
                        break;
                    }
                    case 15: { // getAccessGroup
                        int requestId = in.readInt();
                        long groupId = in.readLong();
                        var ____argsNames = new String[]{"groupId"};
                        var ____argsValues = new Object[]{groupId};
                        context.invokeLocalMethodBefore("getAccessGroup", ____argsNames, ____argsValues);
                        context.regLocalFuture();
                        ARFuture<AccessGroup> result = localApi.getAccessGroup(groupId);
                        context.invokeLocalMethodAfter("getAccessGroup", result, ____argsNames, ____argsValues);
                        result.to((v) -> {
                            DataInOut data = new DataInOut();
                            // The whole AccessGroup is encoded by AccessGroup.META into the reply
                            // buffer, and the stub's FutureRec decodes it with the same META.
                            AccessGroup.META.serialize(context, v, data);
                            context.sendResultToRemote(requestId, data.toArray());
                        });
                        break;
                    }
                    case 16: { // getAllAccessedClients
                        int requestId = in.readInt();
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        var ____argsNames = new String[]{"uid"};
                        var ____argsValues = new Object[]{uid};
                        context.invokeLocalMethodBefore("getAllAccessedClients", ____argsNames, ____argsValues);
                        context.regLocalFuture();
                        ARFuture<UUID[]> result = localApi.getAllAccessedClients(uid);
                        context.invokeLocalMethodAfter("getAllAccessedClients", result, ____argsNames, ____argsValues);
                        result.to((v) -> {
                            DataInOut data = new DataInOut();
                            // Uses the same layout as the long[] reply: a packed count first, then
                            // each UUID through META_UUID.
                            SerializerPackNumber.INSTANCE.put(data, v.length);
                            for (UUID item : v) {
                                FastMeta.META_UUID.serialize(context, item, data);
                            }
                            context.sendResultToRemote(requestId, data.toArray());
                        });
                        break;
                    }
                    case 17: { // checkAccessForSendMessage2
                        int requestId = in.readInt();
                        UUID uid1 = FastMeta.META_UUID.deserialize(context, in);
                        UUID uid2 = FastMeta.META_UUID.deserialize(context, in);
                        var ____argsNames = new String[]{"uid1", "uid2"};
                        var ____argsValues = new Object[]{uid1, uid2};
                        context.invokeLocalMethodBefore("checkAccessForSendMessage2", ____argsNames, ____argsValues);
                        context.regLocalFuture();
                        ARFuture<Boolean> result = localApi.checkAccessForSendMessage2(uid1, uid2);
                        context.invokeLocalMethodAfter("checkAccessForSendMessage2", result, ____argsNames, ____argsValues);
                        result.to((v) -> {
                            DataInOut data = new DataInOut();
                            // Uses the same one-byte boolean encoding as commands 9 and 10.
                            data.writeByte(v ? 1 : 0);
                            context.sendResultToRemote(requestId, data.toArray());
                        });
                        break;
                    }
                    case 18: { // sendTelemetry
                        // Telemetry.META reads the whole value; there is no count prefix because
                        // this is a single object.
                        Telemetry telemetry = Telemetry.META.deserialize(context, in);
                        var ____argsNames = new String[]{"telemetry"};
                        var ____argsValues = new Object[]{telemetry};
                        context.invokeLocalMethodBefore("sendTelemetry", ____argsNames, ____argsValues);
                        localApi.sendTelemetry(telemetry);
                        context.invokeLocalMethodAfter("sendTelemetry", null, ____argsNames, ____argsValues);
                        break;
                    }
                    case 19: { // requestAccessGroupsForClients
                        // A packed count of UUIDs. An empty list yields a zero-length array rather
                        // than null.
                        UUID[] uids = readItems(in, () -> FastMeta.META_UUID.deserialize(context, in)).toArray(new UUID[0]);
                        var ____argsNames = new String[]{"uids"};
                        var ____argsValues = new Object[]{uids};
                        context.invokeLocalMethodBefore("requestAccessGroupsForClients", ____argsNames, ____argsValues);
                        localApi.requestAccessGroupsForClients(uids);
                        context.invokeLocalMethodAfter("requestAccessGroupsForClients", null, ____argsNames, ____argsValues);
                        break;
                    }
                    case 20: { // requestAccessGroupsItems
                        // readLongs turns the packed count and the longs into a primitive array.
                        long[] ids = readLongs(in);
                        var ____argsNames = new String[]{"ids"};
                        var ____argsValues = new Object[]{ids};
                        context.invokeLocalMethodBefore("requestAccessGroupsItems", ____argsNames, ____argsValues);
                        localApi.requestAccessGroupsItems(ids);
                        context.invokeLocalMethodAfter("requestAccessGroupsItems", null, ____argsNames, ____argsValues);
                        break;
                    }
                    case 21: { // sendAccessGroupForClient
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        // The UUID is read first, then the packed long list, the same order the
                        // stub writes them.
                        long[] groups = readLongs(in);
                        var ____argsNames = new String[]{"uid", "groups"};
                        var ____argsValues = new Object[]{uid, groups};
                        context.invokeLocalMethodBefore("sendAccessGroupForClient", ____argsNames, ____argsValues);
                        localApi.sendAccessGroupForClient(uid, groups);
                        context.invokeLocalMethodAfter("sendAccessGroupForClient", null, ____argsNames, ____argsValues);
                        break;
                    }
                    case 22: { // addItemsToAccessGroup
                        long id = in.readLong();
                        // The long id comes first, then a packed count and UUIDs. Swapping these
                        // reads would misparse the frame.
                        UUID[] groups = readItems(in, () -> FastMeta.META_UUID.deserialize(context, in)).toArray(new UUID[0]);
                        var ____argsNames = new String[]{"id", "groups"};
                        var ____argsValues = new Object[]{id, groups};
                        context.invokeLocalMethodBefore("addItemsToAccessGroup", ____argsNames, ____argsValues);
                        localApi.addItemsToAccessGroup(id, groups);
                        context.invokeLocalMethodAfter("addItemsToAccessGroup", null, ____argsNames, ____argsValues);
                        break;
                    }
                    case 23: { // removeItemsFromAccessGroup
                        long id = in.readLong();
                        // Same decoding as case 22: a long, then the packed UUID list.
                        UUID[] groups = readItems(in, () -> FastMeta.META_UUID.deserialize(context, in)).toArray(new UUID[0]);
                        var ____argsNames = new String[]{"id", "groups"};
                        var ____argsValues = new Object[]{id, groups};
                        context.invokeLocalMethodBefore("removeItemsFromAccessGroup", ____argsNames, ____argsValues);
                        localApi.removeItemsFromAccessGroup(id, groups);
                        context.invokeLocalMethodAfter("removeItemsFromAccessGroup", null, ____argsNames, ____argsValues);
                        break;
                    }
                    case 24: { // addAccessGroupsToClient
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        // UUID first, then readLongs, as in cases 21 and 25.
                        long[] groups = readLongs(in);
                        var ____argsNames = new String[]{"uid", "groups"};
                        var ____argsValues = new Object[]{uid, groups};
                        context.invokeLocalMethodBefore("addAccessGroupsToClient", ____argsNames, ____argsValues);
                        localApi.addAccessGroupsToClient(uid, groups);
                        context.invokeLocalMethodAfter("addAccessGroupsToClient", null, ____argsNames, ____argsValues);
                        break;
                    }
                    case 25: { // removeAccessGroupsFromClient
                        UUID uid = FastMeta.META_UUID.deserialize(context, in);
                        long[] groups = readLongs(in);
                        var ____argsNames = new String[]{"uid", "groups"};
                        var ____argsValues = new Object[]{uid, groups};
                        context.invokeLocalMethodBefore("removeAccessGroupsFromClient", ____argsNames, ____argsValues);
                        localApi.removeAccessGroupsFromClient(uid, groups);
                        context.invokeLocalMethodAfter("removeAccessGroupsFromClient", null, ____argsNames, ____argsValues);
                        break;
                    }
                    case 26: { // requestAllAccessedClients
                        // A packed count of UUIDs; the local method gets an array even when the
                        // count is 0.
                        UUID[] uids = readItems(in, () -> FastMeta.META_UUID.deserialize(context, in)).toArray(new UUID[0]);
                        var ____argsNames = new String[]{"uids"};
                        var ____argsValues = new Object[]{uids};
                        context.invokeLocalMethodBefore("requestAllAccessedClients", ____argsNames, ____argsValues);
                        localApi.requestAllAccessedClients(uids);
                        context.invokeLocalMethodAfter("requestAllAccessedClients", null, ____argsNames, ____argsValues);
                        break;
                    }
                    case 27: { // requestAccessCheck
                        // Each element is decoded by AccessCheckPair.META in turn, and the list
                        // becomes an AccessCheckPair array.
                        AccessCheckPair[] requests = readItems(in, () -> AccessCheckPair.META.deserialize(context, in)).toArray(new AccessCheckPair[0]);
                        var ____argsNames = new String[]{"requests"};
                        var ____argsValues = new Object[]{requests};
                        context.invokeLocalMethodBefore("requestAccessCheck", ____argsNames, ____argsValues);
                        localApi.requestAccessCheck(requests);
                        context.invokeLocalMethodAfter("requestAccessCheck", null, ____argsNames, ____argsValues);
                        break;
                    }
                    // Reply to a call this side made through a stub. The request id is decoded
                    // with META_REQUEST_ID and looked up in the context, and the matching
                    // FutureRec then reads the rest of the payload from the same in.
                    case 0: { // _FUTURE_OK
                        int requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
                        FutureRec futureRec = context.getFuture(requestId);
                        // When getFuture returns null, no record is called and the loop goes on to
                        // read the next byte as a command id.
                        if (futureRec != null) {
                            futureRec.onDone(in);
                        }
                        break;
                    }
                    case 1: { // _FUTURE_ERROR
                        // Error reply: the id is resolved the same way as in case 0. The stubs'
                        // onError implementations ignore in and fail their future with a generic
                        // AetherException.
                        int requestId = FastMeta.META_REQUEST_ID.deserialize(context, in);
                        FutureRec futureRec = context.getFuture(requestId);
                        if (futureRec != null) {
                            futureRec.onError(in);
                        }
                        break;
                    }
                    // Any other id throws, and the rest of the buffer stays unread. Frames carry
                    // no length, so an unknown command cannot be skipped over.
                    default:
                        throw new IllegalArgumentException("Unknown command ID: " + commandId);
                }
            }
        }

        @Override
        public AuthorizedApiRemote makeRemote(FastFutureContext context) {
            return new AuthorizedApiRemote() {
                @Override
                public void flush(AFuture sendFuture) {
                    // Delegates entirely to the context; the stub keeps no buffer of its own.
                    context.flush(sendFuture);
                }

                @Override
                public FastFutureContext getFastMetaContext() {
                    // Exposes the same context the stub sends through, so callers can reach its
                    // futures and hooks.
                    return context;
                }

                @Override
                @Command(3)
                public void backId(byte id) {
                    // Every stub starts with a fresh buffer whose first byte is the command
                    // number. It must equal the @Command value and the case label in makeLocal.
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(3);
                    var ____argsNames = new String[]{"id"};
                    var ____argsValues = new Object[]{id};
                    // The remote hook runs once per call, before the arguments are written. It
                    // gets null for one-way commands and the new future otherwise.
                    context.invokeRemoteMethodAfter("backId", null, ____argsNames, ____argsValues);
                    dataOut.writeByte(id);
                    // The whole frame goes out as one byte array. Nothing here waits for delivery
                    // or reports a send failure.
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(4)
                public AFuture ping(long nextConnectMsDuration) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(4);
                    var ____argsNames = new String[]{"nextConnectMsDuration"};
                    var ____argsValues = new Object[]{nextConnectMsDuration};
                    // The future handed back to the caller is created first, so the FutureRec can
                    // complete it when a frame 0 or 1 with this request id arrives.
                    AFuture result = AFuture.make();
                    context.invokeRemoteMethodAfter("ping", result, ____argsNames, ____argsValues);
                    // regFuture allocates the request id that links the reply to this FutureRec.
                    // Registration comes before the id is written and before sendToRemote, so the
                    // record already exists when the reply is processed.
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // onDone does not read in, because ping's reply carries no payload.
                            result.done();
                        }

                        @Override
                        public void onError(DataIn in) {
                            // Error frames are not decoded, so every failure surfaces as the same
                            // fixed-message AetherException.
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    // The request id is written before the long argument, the order makeLocal's
                    // case 4 reads them in.
                    dataOut.writeInt(requestId);
                    dataOut.writeLong(nextConnectMsDuration);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                @Override
                @Command(5)
                public void client(UUID uid, ClientApiStream stream) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(5);
                    var ____argsNames = new String[]{"uid", "stream"};
                    var ____argsValues = new Object[]{uid, stream};
                    context.invokeRemoteMethodAfter("client", null, ____argsNames, ____argsValues);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    ClientApiStream.META.serialize(context, stream, dataOut);
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(6)
                public void sendMessage(Message msg) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(6);
                    var ____argsNames = new String[]{"msg"};
                    var ____argsValues = new Object[]{msg};
                    context.invokeRemoteMethodAfter("sendMessage", null, ____argsNames, ____argsValues);
                    Message.META.serialize(context, msg, dataOut);
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(7)
                public void sendMessages(Message[] msg) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(7);
                    var ____argsNames = new String[]{"msg"};
                    var ____argsValues = new Object[]{msg};
                    context.invokeRemoteMethodAfter("sendMessages", null, ____argsNames, ____argsValues);
                    // msg must not be null, because its length is read directly. The packed count
                    // comes before the items, as readItems expects on the other side.
                    SerializerPackNumber.INSTANCE.put(dataOut, msg.length);
                    for (Message item : msg) {
                        Message.META.serialize(context, item, dataOut);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(8)
                public ARFuture<Long> createAccessGroup(UUID owner, UUID[] uids) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(8);
                    var ____argsNames = new String[]{"owner", "uids"};
                    var ____argsValues = new Object[]{owner, uids};
                    ARFuture<Long> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("createAccessGroup", result, ____argsNames, ____argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // The reply payload is decoded with META_LONG and completes the
                            // caller's ARFuture<Long>.
                            result.done(FastMeta.META_LONG.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    // Frame order: request id, owner, packed count, then each UUID. For example,
                    // two uids make count 2 followed by two UUID encodings.
                    dataOut.writeInt(requestId);
                    FastMeta.META_UUID.serialize(context, owner, dataOut);
                    SerializerPackNumber.INSTANCE.put(dataOut, uids.length);
                    for (UUID item : uids) {
                        FastMeta.META_UUID.serialize(context, item, dataOut);
                    }
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                @Override
                @Command(9)
                public ARFuture<Boolean> addToAccessGroup(long groupId, UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(9);
                    var ____argsNames = new String[]{"groupId", "uid"};
                    var ____argsValues = new Object[]{groupId, uid};
                    ARFuture<Boolean> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("addToAccessGroup", result, ____argsNames, ____argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // The one-byte boolean reply is decoded with META_BOOLEAN.
                            result.done(FastMeta.META_BOOLEAN.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    // The request id comes first, then groupId, then uid, matching case 9's reads.
                    dataOut.writeInt(requestId);
                    dataOut.writeLong(groupId);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                @Override
                @Command(10)
                public ARFuture<Boolean> removeFromAccessGroup(long groupId, UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(10);
                    var ____argsNames = new String[]{"groupId", "uid"};
                    var ____argsValues = new Object[]{groupId, uid};
                    ARFuture<Boolean> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("removeFromAccessGroup", result, ____argsNames, ____argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // Uses the same boolean decoding as addToAccessGroup.
                            result.done(FastMeta.META_BOOLEAN.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    dataOut.writeLong(groupId);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                @Override
                @Command(11)
                public AFuture checkAccessForSendMessage(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(11);
                    var ____argsNames = new String[]{"uid"};
                    var ____argsValues = new Object[]{uid};
                    AFuture result = AFuture.make();
                    context.invokeRemoteMethodAfter("checkAccessForSendMessage", result, ____argsNames, ____argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // The payload is ignored: as with ping, only completion matters.
                            result.done();
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                @Override
                @Command(12)
                public void resolverServers(short[] sid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(12);
                    var ____argsNames = new String[]{"sid"};
                    var ____argsValues = new Object[]{sid};
                    context.invokeRemoteMethodAfter("resolverServers", null, ____argsNames, ____argsValues);
                    // sid must not be null. The packed count comes first, then each value through
                    // writeShort, which readShorts mirrors.
                    SerializerPackNumber.INSTANCE.put(dataOut, sid.length);
                    for (short item : sid) {
                        dataOut.writeShort(item);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(13)
                public void resolverClouds(UUID[] uids) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(13);
                    var ____argsNames = new String[]{"uids"};
                    var ____argsValues = new Object[]{uids};
                    context.invokeRemoteMethodAfter("resolverClouds", null, ____argsNames, ____argsValues);
                    // uids must not be null. Each UUID follows the packed count through META_UUID.
                    SerializerPackNumber.INSTANCE.put(dataOut, uids.length);
                    for (UUID item : uids) {
                        FastMeta.META_UUID.serialize(context, item, dataOut);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(14)
                public ARFuture<long[]> getAccessGroups(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(14);
                    var ____argsNames = new String[]{"uid"};
                    var ____argsValues = new Object[]{uid};
                    ARFuture<long[]> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("getAccessGroups", result, ____argsNames, ____argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // The reply is decoded by META_ARRAY_LONG, and the cast narrows its
                            // result to the long[] the future carries.
                            result.done((long[]) FastMeta.META_ARRAY_LONG.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                @Override
                @Command(15)
                public ARFuture<AccessGroup> getAccessGroup(long groupId) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(15);
                    var ____argsNames = new String[]{"groupId"};
                    var ____argsValues = new Object[]{groupId};
                    ARFuture<AccessGroup> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("getAccessGroup", result, ____argsNames, ____argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // AccessGroup.META decodes the payload, and the cast gives the future
                            // its declared type.
                            result.done((AccessGroup) AccessGroup.META.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    dataOut.writeLong(groupId);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                @Override
                @Command(16)
                public ARFuture<UUID[]> getAllAccessedClients(UUID uid) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(16);
                    var ____argsNames = new String[]{"uid"};
                    var ____argsValues = new Object[]{uid};
                    ARFuture<UUID[]> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("getAllAccessedClients", result, ____argsNames, ____argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // The UUID array reply is decoded by META_ARRAY_UUID and cast to
                            // UUID[].
                            result.done((UUID[]) FastMeta.META_ARRAY_UUID.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                @Override
                @Command(17)
                public ARFuture<Boolean> checkAccessForSendMessage2(UUID uid1, UUID uid2) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(17);
                    var ____argsNames = new String[]{"uid1", "uid2"};
                    var ____argsValues = new Object[]{uid1, uid2};
                    ARFuture<Boolean> result = ARFuture.make();
                    context.invokeRemoteMethodAfter("checkAccessForSendMessage2", result, ____argsNames, ____argsValues);
                    int requestId = context.regFuture(new FutureRec() {
                        @Override
                        public void onDone(DataIn in) {
                            // Uses the same one-byte boolean decoding as the other
                            // Boolean-returning stubs.
                            result.done(FastMeta.META_BOOLEAN.deserialize(context, in));
                        }

                        @Override
                        public void onError(DataIn in) {
                            result.error(new AetherException("Remote call failed without a typed exception"));
                        }
                    });
                    dataOut.writeInt(requestId);
                    // uid1 is written before uid2, and case 17 reads them in that order.
                    FastMeta.META_UUID.serialize(context, uid1, dataOut);
                    FastMeta.META_UUID.serialize(context, uid2, dataOut);
                    context.sendToRemote(dataOut.toArray());
                    return result;
                }

                @Override
                @Command(18)
                public void sendTelemetry(Telemetry telemetry) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(18);
                    var ____argsNames = new String[]{"telemetry"};
                    var ____argsValues = new Object[]{telemetry};
                    context.invokeRemoteMethodAfter("sendTelemetry", null, ____argsNames, ____argsValues);
                    // The Telemetry value is written whole by its META, with no count prefix.
                    Telemetry.META.serialize(context, telemetry, dataOut);
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(19)
                public void requestAccessGroupsForClients(UUID[] uids) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(19);
                    var ____argsNames = new String[]{"uids"};
                    var ____argsValues = new Object[]{uids};
                    context.invokeRemoteMethodAfter("requestAccessGroupsForClients", null, ____argsNames, ____argsValues);
                    // Each UUID follows the packed count. A zero-length array sends only the
                    // count.
                    SerializerPackNumber.INSTANCE.put(dataOut, uids.length);
                    for (UUID item : uids) {
                        FastMeta.META_UUID.serialize(context, item, dataOut);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(20)
                public void requestAccessGroupsItems(long[] ids) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(20);
                    var ____argsNames = new String[]{"ids"};
                    var ____argsValues = new Object[]{ids};
                    context.invokeRemoteMethodAfter("requestAccessGroupsItems", null, ____argsNames, ____argsValues);
                    // A packed count followed by each long, decoded on the other side by
                    // readLongs.
                    SerializerPackNumber.INSTANCE.put(dataOut, ids.length);
                    for (long item : ids) {
                        dataOut.writeLong(item);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(21)
                public void sendAccessGroupForClient(UUID uid, long[] groups) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(21);
                    var ____argsNames = new String[]{"uid", "groups"};
                    var ____argsValues = new Object[]{uid, groups};
                    context.invokeRemoteMethodAfter("sendAccessGroupForClient", null, ____argsNames, ____argsValues);
                    // UUID first, then the packed long list; case 21 reads them in this order.
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
                    for (long item : groups) {
                        dataOut.writeLong(item);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(22)
                public void addItemsToAccessGroup(long id, UUID[] groups) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(22);
                    var ____argsNames = new String[]{"id", "groups"};
                    var ____argsValues = new Object[]{id, groups};
                    context.invokeRemoteMethodAfter("addItemsToAccessGroup", null, ____argsNames, ____argsValues);
                    // The long id is written before the packed UUID list, mirroring case 22.
                    dataOut.writeLong(id);
                    SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
                    for (UUID item : groups) {
                        FastMeta.META_UUID.serialize(context, item, dataOut);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(23)
                public void removeItemsFromAccessGroup(long id, UUID[] groups) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(23);
                    var ____argsNames = new String[]{"id", "groups"};
                    var ____argsValues = new Object[]{id, groups};
                    context.invokeRemoteMethodAfter("removeItemsFromAccessGroup", null, ____argsNames, ____argsValues);
                    // Same layout as addItemsToAccessGroup: the long, then the packed UUID list.
                    dataOut.writeLong(id);
                    SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
                    for (UUID item : groups) {
                        FastMeta.META_UUID.serialize(context, item, dataOut);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(24)
                public void addAccessGroupsToClient(UUID uid, long[] groups) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(24);
                    var ____argsNames = new String[]{"uid", "groups"};
                    var ____argsValues = new Object[]{uid, groups};
                    context.invokeRemoteMethodAfter("addAccessGroupsToClient", null, ____argsNames, ____argsValues);
                    // UUID first, then the packed long list, the order case 24 reads them in.
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
                    for (long item : groups) {
                        dataOut.writeLong(item);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(25)
                public void removeAccessGroupsFromClient(UUID uid, long[] groups) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(25);
                    var ____argsNames = new String[]{"uid", "groups"};
                    var ____argsValues = new Object[]{uid, groups};
                    context.invokeRemoteMethodAfter("removeAccessGroupsFromClient", null, ____argsNames, ____argsValues);
                    // Same layout as addAccessGroupsToClient; case 25 decodes it the same way.
                    FastMeta.META_UUID.serialize(context, uid, dataOut);
                    SerializerPackNumber.INSTANCE.put(dataOut, groups.length);
                    for (long item : groups) {
                        dataOut.writeLong(item);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(26)
                public void requestAllAccessedClients(UUID[] uids) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(26);
                    var ____argsNames = new String[]{"uids"};
                    var ____argsValues = new Object[]{uids};
                    context.invokeRemoteMethodAfter("requestAllAccessedClients", null, ____argsNames, ____argsValues);
                    // A packed count followed by each UUID. No request id is written, so no reply
                    // is tracked.
                    SerializerPackNumber.INSTANCE.put(dataOut, uids.length);
                    for (UUID item : uids) {
                        FastMeta.META_UUID.serialize(context, item, dataOut);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

                @Override
                @Command(27)
                public void requestAccessCheck(AccessCheckPair[] requests) {
                    DataInOut dataOut = new DataInOut();
                    dataOut.writeByte(27);
                    var ____argsNames = new String[]{"requests"};
                    var ____argsValues = new Object[]{requests};
                    context.invokeRemoteMethodAfter("requestAccessCheck", null, ____argsNames, ____argsValues);
                    // requests must not be null. The packed count comes first, then each pair
                    // through AccessCheckPair.META, mirroring case 27.
                    SerializerPackNumber.INSTANCE.put(dataOut, requests.length);
                    for (AccessCheckPair item : requests) {
                        AccessCheckPair.META.serialize(context, item, dataOut);
                    }
                    context.sendToRemote(dataOut.toArray());
                }

            };
        }
    };
}
