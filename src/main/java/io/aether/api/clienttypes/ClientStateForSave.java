/*
 * Holds a client's saved setup and converts it to and from bytes. The setup covers registration
 * URIs, known servers and clients, root signing keys, the crypto library, timing settings,
 * identity UUIDs and the master key. META_BODY writes the four arrays first, each as a packed
 * length followed by its elements, and then the single-value fields in a fixed order. deserialize
 * reads exactly that order, so a field that is added or moved must change in both methods
 * together. META only delegates to META_BODY.
 */
package io.aether.api.clienttypes;

import io.aether.api.common.CryptoLib;
import io.aether.api.common.Key;
import io.aether.api.common.ServerDescriptor;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.net.URI;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public class ClientStateForSave implements ToString {

    public static final FastMetaType<ClientStateForSave> META_BODY = new FastMetaType<>() {

        @Override
        public void serialize(FastFutureContext serializeContext, ClientStateForSave obj, DataOut out) {
            // Each array goes out as its length followed by its elements in index order; an empty
            // array writes only the length 0, which deserialize turns back into an empty array.
            SerializerPackNumber.INSTANCE.put(out, obj.registrationUri.length);
            for (URI el : obj.registrationUri)
                FastMeta.META_URI.serialize(serializeContext, el, out);

            // Servers, clients and root signers use the same length-then-elements layout, and each
            // element is encoded by its own type's META.
            SerializerPackNumber.INSTANCE.put(out, obj.servers.length);
            for (ServerDescriptor el : obj.servers)
                ServerDescriptor.META.serialize(serializeContext, el, out);

            SerializerPackNumber.INSTANCE.put(out, obj.clients.length);
            for (ClientInfo el : obj.clients)
                ClientInfo.META.serialize(serializeContext, el, out);

            SerializerPackNumber.INSTANCE.put(out, obj.rootSigners.length);
            for (Key el : obj.rootSigners)
                Key.META.serialize(serializeContext, el, out);

            // After the arrays come the single fields: pingDuration and the timeout as raw long
            // values, countServersForRegistration as a raw int, and UUIDs, keys and the crypto
            // library through their own codecs.
            CryptoLib.META.serialize(serializeContext, obj.cryptoLib, out);
            out.writeLong(obj.pingDuration);
            FastMeta.META_UUID.serialize(serializeContext, obj.parentUid, out);
            out.writeInt(obj.countServersForRegistration);
            out.writeLong(obj.timeoutForConnectToRegistrationServer);
            FastMeta.META_UUID.serialize(serializeContext, obj.uid, out);
            FastMeta.META_UUID.serialize(serializeContext, obj.alias, out);
            Key.META.serialize(serializeContext, obj.masterKey, out);
        }

        @Override
        public ClientStateForSave deserialize(FastFutureContext serializeContext, DataIn in) {
            // The packed count is narrowed with intValue and sizes the array before any element is
            // read, so a stream written by serialize gives back arrays of the same length and
            // order.
            int registrationUriCount = DeserializerPackNumber.INSTANCE.put(in).intValue();
            URI[] registrationUri = new URI[registrationUriCount];
            for (int i = 0; i < registrationUriCount; i++) {
                registrationUri[i] = FastMeta.META_URI.deserialize(serializeContext, in);
            }

            int serversCount = DeserializerPackNumber.INSTANCE.put(in).intValue();
            ServerDescriptor[] servers = new ServerDescriptor[serversCount];
            for (int i = 0; i < serversCount; i++) {
                servers[i] = ServerDescriptor.META.deserialize(serializeContext, in);
            }

            int clientsCount = DeserializerPackNumber.INSTANCE.put(in).intValue();
            ClientInfo[] clients = new ClientInfo[clientsCount];
            for (int i = 0; i < clientsCount; i++) {
                clients[i] = ClientInfo.META.deserialize(serializeContext, in);
            }

            int rootSignersCount = DeserializerPackNumber.INSTANCE.put(in).intValue();
            Key[] rootSigners = new Key[rootSignersCount];
            for (int i = 0; i < rootSignersCount; i++) {
                rootSigners[i] = Key.META.deserialize(serializeContext, in);
            }

            // Reads the single fields in the order serialize wrote them; swapping two reads of the
            // same type, such as uid and alias, would not fail but would quietly exchange their
            // values.
            CryptoLib cryptoLib = CryptoLib.META.deserialize(serializeContext, in);
            long pingDuration = in.readLong();
            UUID parentUid = FastMeta.META_UUID.deserialize(serializeContext, in);
            int countServersForRegistration = in.readInt();
            long timeoutForConnectToRegistrationServer = in.readLong();
            UUID uid = FastMeta.META_UUID.deserialize(serializeContext, in);
            UUID alias = FastMeta.META_UUID.deserialize(serializeContext, in);
            Key masterKey = Key.META.deserialize(serializeContext, in);
            // Builds through the public constructor, so its null checks also apply to decoded
            // values.
            return new ClientStateForSave(registrationUri, servers, clients, rootSigners, cryptoLib, pingDuration, parentUid, countServersForRegistration, timeoutForConnectToRegistrationServer, uid, alias, masterKey);
        }

    };

    public static final FastMetaType<ClientStateForSave> META = new FastMetaType<>() {

        @Override
        public void serialize(FastFutureContext serializeContext, ClientStateForSave obj, DataOut out) {
            ClientStateForSave.META_BODY.serialize(serializeContext, obj, out);
        }

        @Override
        public ClientStateForSave deserialize(FastFutureContext serializeContext, DataIn in) {
            return ClientStateForSave.META_BODY.deserialize(serializeContext, in);
        }

    };

    /**
     * The arrays are stored as passed in, with no copy, and the getters return these same
     * references.
     */
    protected final URI[] registrationUri;
    protected final ServerDescriptor[] servers;
    protected final ClientInfo[] clients;
    protected final Key[] rootSigners;
    protected final CryptoLib cryptoLib;
    protected final long pingDuration;
    protected final UUID parentUid;
    protected final int countServersForRegistration;
    protected final long timeoutForConnectToRegistrationServer;
    protected final UUID uid;
    protected final UUID alias;
    protected final Key masterKey;

    public ClientStateForSave(URI[] registrationUri, ServerDescriptor[] servers, ClientInfo[] clients, Key[] rootSigners, CryptoLib cryptoLib, long pingDuration, UUID parentUid, int countServersForRegistration, long timeoutForConnectToRegistrationServer, UUID uid, UUID alias, Key masterKey) {
        // Only the four arrays, cryptoLib and masterKey must be non-null; the constructor accepts
        // a null parentUid, uid or alias.
        if (registrationUri == null) throw new NullPointerException("Field 'registrationUri' cannot be null.");
        if (servers == null) throw new NullPointerException("Field 'servers' cannot be null.");
        if (clients == null) throw new NullPointerException("Field 'clients' cannot be null.");
        if (rootSigners == null) throw new NullPointerException("Field 'rootSigners' cannot be null.");
        if (cryptoLib == null) throw new NullPointerException("Field 'cryptoLib' cannot be null.");
        if (masterKey == null) throw new NullPointerException("Field 'masterKey' cannot be null.");

        this.registrationUri = registrationUri;
        this.servers = servers;
        this.clients = clients;
        this.rootSigners = rootSigners;
        this.cryptoLib = cryptoLib;
        this.pingDuration = pingDuration;
        this.parentUid = parentUid;
        this.countServersForRegistration = countServersForRegistration;
        this.timeoutForConnectToRegistrationServer = timeoutForConnectToRegistrationServer;
        this.uid = uid;
        this.alias = alias;
        this.masterKey = masterKey;
    }

    public URI[] getRegistrationUri() {
        return registrationUri;
    }

    public boolean registrationUriContains(URI el) {
        // Builds a fastutil set from the whole array on every call and then tests membership, so
        // nothing is cached and the cost grows with the array length.
        return ObjectSet.of(registrationUri).contains(el);
    }

    public ServerDescriptor[] getServers() {
        return servers;
    }

    public boolean serversContains(ServerDescriptor el) {
        // Same per-call set building as registrationUriContains, here over servers.
        return ObjectSet.of(servers).contains(el);
    }

    public ClientInfo[] getClients() {
        return clients;
    }

    public boolean clientsContains(ClientInfo el) {
        return ObjectSet.of(clients).contains(el);
    }

    public Key[] getRootSigners() {
        return rootSigners;
    }

    public boolean rootSignersContains(Key el) {
        return ObjectSet.of(rootSigners).contains(el);
    }

    public CryptoLib getCryptoLib() {
        return cryptoLib;
    }

    public long getPingDuration() {
        return pingDuration;
    }

    public UUID getParentUid() {
        return parentUid;
    }

    public int getCountServersForRegistration() {
        return countServersForRegistration;
    }

    public long getTimeoutForConnectToRegistrationServer() {
        return timeoutForConnectToRegistrationServer;
    }

    public UUID getUid() {
        return uid;
    }

    public UUID getAlias() {
        return alias;
    }

    public Key getMasterKey() {
        return masterKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o != null && o instanceof ClientStateForSave)) return false;
        ClientStateForSave that = (ClientStateForSave) o;
        // Array fields are compared element by element rather than by reference; the primitive
        // fields are boxed so that Objects.equals can compare them.
        return Arrays.equals(registrationUri, that.registrationUri) &&
                Arrays.equals(servers, that.servers) &&
                Arrays.equals(clients, that.clients) &&
                Arrays.equals(rootSigners, that.rootSigners) &&
                Objects.equals(cryptoLib, that.cryptoLib) &&
                Objects.equals(pingDuration, that.pingDuration) &&
                Objects.equals(parentUid, that.parentUid) &&
                Objects.equals(countServersForRegistration, that.countServersForRegistration) &&
                Objects.equals(timeoutForConnectToRegistrationServer, that.timeoutForConnectToRegistrationServer) &&
                Objects.equals(uid, that.uid) &&
                Objects.equals(alias, that.alias) &&
                Objects.equals(masterKey, that.masterKey);
    }

    @Override
    public int hashCode() {
        // Array fields contribute Arrays.hashCode values, so the hash agrees with the element-wise
        // equals; hashing the array references would give equal states different hashes.
        return Objects.hash(Arrays.hashCode(registrationUri), Arrays.hashCode(servers), Arrays.hashCode(clients), Arrays.hashCode(rootSigners), cryptoLib, pingDuration, parentUid, countServersForRegistration, timeoutForConnectToRegistrationServer, uid, alias, masterKey);
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public void toString(AString sb) {
        // Produces ClientStateForSave(name:value, ...) with every field in declaration order, and
        // passes each array to the builder as a whole.
        sb.add("ClientStateForSave(");
        sb.add("registrationUri:");
        sb.add(registrationUri);
        sb.add(", ");
        sb.add("servers:");
        sb.add(servers);
        sb.add(", ");
        sb.add("clients:");
        sb.add(clients);
        sb.add(", ");
        sb.add("rootSigners:");
        sb.add(rootSigners);
        sb.add(", ");
        sb.add("cryptoLib:");
        sb.add(cryptoLib);
        sb.add(", ");
        sb.add("pingDuration:");
        sb.add(pingDuration);
        sb.add(", ");
        sb.add("parentUid:");
        sb.add(parentUid);
        sb.add(", ");
        sb.add("countServersForRegistration:");
        sb.add(countServersForRegistration);
        sb.add(", ");
        sb.add("timeoutForConnectToRegistrationServer:");
        sb.add(timeoutForConnectToRegistrationServer);
        sb.add(", ");
        sb.add("uid:");
        sb.add(uid);
        sb.add(", ");
        sb.add("alias:");
        sb.add(alias);
        sb.add(", ");
        sb.add("masterKey:");
        sb.add(masterKey);
        sb.add(')');
    }

}
