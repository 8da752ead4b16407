package io.aether.stubs;

import io.aether.api.clientserverapi.ServerApiByUid;
import io.aether.api.common.Cloud;
import io.aether.logger.Log;
import io.aether.net.fastMeta.FastApiContext;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.net.serialization.DeserializerSizeStream;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the real server, which cannot be had here; it is test code and the library does
 * not carry it. It listens on 127.0.0.1 at the port given as its argument or by the system
 * property aether.port (7000 when neither is given), reads packets framed as the client frames them
 * (a packed length, then the body), decodes the ServerApiByUid calls in them with
 * ServerApiByUid.META into one in-memory ServerApiByUid for the whole server, and sends the
 * answers back framed the same way. Its answers come from what earlier calls set, also over
 * earlier connections.
 */
public class StandInServer implements AutoCloseable {
    private final ServerSocket serverSocket;
    private final ServerApiByUid api = new InMemoryApi();

    public StandInServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptAll, "stand-in-server");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("aether.port", 7000);
        new StandInServer(port);
        System.out.println("The stand-in server listens on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptAll() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Thread t = new Thread(() -> serve(s), "stand-in-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Each connection has its own context; the packets it reads are handed to the one api, and
     * what the api answers is written back once the packet is done.
     */
    private void serve(Socket socket) {
        FastApiContext context = new FastApiContext();
        DeserializerSizeStream size = new DeserializerSizeStream();
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (!size.put(new DataInOutStatic(new byte[]{(byte) b}))) continue;
                byte[] body = in.readNBytes((int) size.getValue());
                size.reset();
                ServerApiByUid.META.makeLocal(context, body, api);
                byte[] answer = context.remoteDataToArray();
                if (answer.length == 0) continue;
                DataInOut frame = new DataInOut();
                SerializerPackNumber.INSTANCE.put(frame, answer.length);
                frame.write(answer);
                out.write(frame.toArray());
                out.flush();
            }
        } catch (Exception e) {
            Log.warn("stand-in server connection failed", e);
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    /**
     * The state of the one client the server answers for.
     */
    private static class InMemoryApi implements ServerApiByUid {
        private final Date created = new Date();
        private final Set<Long> accessGroups = ConcurrentHashMap.newKeySet();
        private volatile UUID parent = new UUID(0, 0);
        private volatile UUID beneficiary = new UUID(0, 0);
        /**
         * The time of the last block, or the epoch when unblocked.
         */
        private volatile Date blockTime = new Date(0);

        @Override
        public ARFuture<Long> getBalance() {
            return ARFuture.of(0L);
        }

        @Override
        public AFuture setParent(UUID uid) {
            parent = uid;
            return AFuture.completed();
        }

        @Override
        public AFuture block() {
            blockTime = new Date();
            return AFuture.completed();
        }

        @Override
        public ARFuture<Cloud> getPosition() {
            return ARFuture.of(new Cloud(new short[0]));
        }

        @Override
        public ARFuture<UUID> getParent() {
            return ARFuture.of(parent);
        }

        @Override
        public ARFuture<UUID> getBeneficiary() {
            return ARFuture.of(beneficiary);
        }

        @Override
        public AFuture setBeneficiary(UUID uid) {
            beneficiary = uid;
            return AFuture.completed();
        }

        @Override
        public ARFuture<Date> getBlockTime() {
            return ARFuture.of(blockTime);
        }

        @Override
        public AFuture unblock() {
            blockTime = new Date(0);
            return AFuture.completed();
        }

        @Override
        public ARFuture<Date> createTime() {
            return ARFuture.of(created);
        }

        @Override
        public ARFuture<Date> onlineTime() {
            // The client is online while it asks.
            return ARFuture.of(new Date());
        }

        @Override
        public ARFuture<Boolean> addAccessGroup(long groupId) {
            return ARFuture.of(accessGroups.add(groupId));
        }

        @Override
        public ARFuture<Boolean> removeAccessGroup(long groupId) {
            return ARFuture.of(accessGroups.remove(groupId));
        }
    }
}
