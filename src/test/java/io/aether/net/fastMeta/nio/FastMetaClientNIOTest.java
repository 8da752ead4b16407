/*
 * Tests the NIO client over real loopback sockets. Some tests run against a StandInServer; others
 * use a plain ServerSocket that reads and writes frames by hand. Each frame is a packed length
 * followed by its body. The helpers frame(), readFrame() and answer() build and parse these
 * frames, using the same serializers as the client. Requests go out only when the context is
 * flushed, and answers are matched back to their futures by request id. Other tests cover retrying
 * a connect, stopping on destroy, writing a large frame in parts, and the error paths for unknown
 * request ids and commands.
 */
package io.aether.net.fastMeta.nio;

import io.aether.api.clientserverapi.ServerApiByUid;
import io.aether.api.clientserverapi.ServerApiByUidClient;
import io.aether.api.clientserverapi.ServerApiByUidRemote;
import io.aether.api.common.Cloud;
import io.aether.logger.Log;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastApiContext;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FutureRec;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.stubs.StandInServer;
import io.aether.utils.consoleCanonical.ConsoleMgrCanonical;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.futures.ARFuture;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class FastMetaClientNIOTest {
    /**
     * A fixed UUID, so that the second connection can check it gets back exactly what the first
     * one stored.
     */
    static final UUID UID = UUID.fromString("3ac93165-3d37-4970-87a6-fa4ee27744e4");

    static URI uri(int port) {
        return URI.create("tcp://127.0.0.1:" + port);
    }

    static FastApiContextClientNIO<ServerApiByUidClient, ServerApiByUidRemote> connect(
            FastMetaClientNIO<ServerApiByUidClient, ServerApiByUidRemote> client, int port) {
        // Waits for the connect future to finish and returns the connected context. It fails the
        // test if that does not happen within the timeout.
        return client.connect(uri(port), ServerApiByUidClient.META, ServerApiByUid.META, r -> ServerApiByUidClient.EMPTY)
                .get(10000);
    }

    static <T> T call(ServerApiByUidRemote remote, ARFuture<T> f) {
        // Flushes first so the queued request goes out; otherwise the wait would see no answer.
        remote.getFastMetaContext().flush();
        return f.get(10000);
    }

    @Test
    void remoteCallsAreAnsweredByTheServer() throws Exception {
        // Port 0 makes the server bind to any free port; getPort gives the port it chose.
        try (StandInServer server = new StandInServer(0)) {
            FastMetaClientNIO<ServerApiByUidClient, ServerApiByUidRemote> client = new FastMetaClientNIO<>();
            ServerApiByUidRemote remote = ServerApiByUid.META.makeRemote(connect(client, server.getPort()));
            remote.setParent(UID);
            assertEquals(UID, call(remote, remote.getParent()));
            remote.block();
            assertTrue(call(remote, remote.getBlockTime()).getTime() > 0);
            // The first add of group 5 returns true and the repeat returns false, so the server
            // keeps this state.
            assertTrue(call(remote, remote.addAccessGroup(5)));
            assertFalse(call(remote, remote.addAccessGroup(5)));
            client.destroy(true);

            // A new connection sees what the earlier one set, here through the console.
            FastMetaClientNIO<ServerApiByUidClient, ServerApiByUidRemote> client2 = new FastMetaClientNIO<>();
            ServerApiByUidRemote remote2 = ServerApiByUid.META.makeRemote(connect(client2, server.getPort()));
            PrintStream out = System.out;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // System.out is swapped so the console command's output can be checked, and it is put
            // back in finally.
            System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
            try {
                // The console command "get-parent" calls the remote, returns the result as a
                // future and prints it as one line.
                ARFuture<Object> res = new ConsoleMgrCanonical("get-parent").execute(remote2);
                assertEquals(UID, call(remote2, res));
            } finally {
                System.setOut(out);
            }
            assertEquals(UID + "\n", buf.toString(StandardCharsets.UTF_8));
            client2.destroy(true);
        }
    }

    @Test
    void connectRetriesUntilTheServerListensAndDestroyStopsIt() throws Exception {
        int port;
        // Binding port 0 and closing at once gives a loopback port on which nothing listens.
        try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // A refused connect fails the context's connect future.
        SocketChannel refused = SocketChannel.open();
        refused.configureBlocking(false);
        refused.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        // The context is built straight on a channel whose non-blocking connect will be refused,
        // without going through the client.
        var context = new FastApiContextClientNIO<>(refused, ServerApiByUidClient.META, ServerApiByUid.META,
                r -> ServerApiByUidClient.EMPTY, Log.createContext());
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> context.connectedFuture.toCompletableFuture().get(5, TimeUnit.SECONDS));
        assertInstanceOf(ConnectException.class, failed.getCause());

        FastMetaClientNIO<ServerApiByUidClient, ServerApiByUidRemote> client = new FastMetaClientNIO<>();
        var connected = client.connect(uri(port), ServerApiByUidClient.META, ServerApiByUid.META, r -> ServerApiByUidClient.EMPTY);
        // After 1.5 s with no listener, the client's connect future is still open, so the client
        // keeps trying instead of failing.
        Thread.sleep(1500);
        assertFalse(connected.isFinalStatus());
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            // Once a server listens on that port, a later attempt by the client is accepted.
            try (Socket s = server.accept()) {
                connected.get(10000);
                client.destroy(true);
                // The client closed its side.
                s.setSoTimeout(5000);
                // read returning -1 means end of stream: destroy closed the client's socket.
                assertEquals(-1, s.getInputStream().read());
            }
            // And it does not try again.
            server.setSoTimeout(2000);
            // The accept times out, which shows the destroyed client does not connect again.
            assertThrows(SocketTimeoutException.class, server::accept);
        }
    }

    /**
     * Reads the packed length one byte at a time while bit 0x80 is set; that bit means more length
     * bytes follow. It decodes the collected prefix, then reads exactly that many body bytes.
     */
    static byte[] readFrame(InputStream in) throws Exception {
        ByteArrayOutputStream prefix = new ByteArrayOutputStream();
        int b;
        do {
            b = in.read();
            prefix.write(b);
        } while ((b & 0x80) != 0);
        long size = DeserializerPackNumber.INSTANCE.put(new DataInOutStatic(prefix.toByteArray()));
        return in.readNBytes((int) size);
    }

    static byte[] frame(byte[] body) {
        DataInOut d = new DataInOut();
        // The body length goes first in packed form, matching what readFrame expects.
        SerializerPackNumber.INSTANCE.put(d, body.length);
        d.write(body);
        return d.toArray();
    }

    /**
     * Builds an answer as the client reads it: command 0, the request id, then the serialized
     * Cloud value.
     */
    static byte[] answer(int requestId, Cloud value) {
        DataInOut d = new DataInOut();
        FastMeta.META_COMMAND.serialize(FastFutureContext.STUB, 0, d);
        FastMeta.META_REQUEST_ID.serialize(FastFutureContext.STUB, requestId, d);
        Cloud.META.serialize(FastFutureContext.STUB, value, d);
        return d.toArray();
    }

    @Test
    void packetsSplitAcrossReadsOrSharingOneReadAreDecoded() throws Exception {
        // 100 shorts make the body too long for a one-byte length, so the split below cuts inside
        // both the length and the body.
        Cloud big = new Cloud(new short[100]);
        Cloud small = new Cloud(new short[]{1, 2});
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            FastMetaClientNIO<ServerApiByUidClient, ServerApiByUidRemote> client = new FastMetaClientNIO<>();
            var connected = client.connect(uri(server.getLocalPort()), ServerApiByUidClient.META, ServerApiByUid.META,
                    r -> ServerApiByUidClient.EMPTY);
            try (Socket s = server.accept()) {
                ServerApiByUidRemote remote = ServerApiByUid.META.makeRemote(connected.get(10000));
                List<ARFuture<Cloud>> calls = new ArrayList<>();
                for (int i = 0; i < 3; i++) calls.add(remote.getPosition());
                remote.getFastMetaContext().flush();
                DataIn requests = new DataInOutStatic(readFrame(s.getInputStream()));
                int[] ids = new int[3];
                for (int i = 0; i < 3; i++) {
                    // Each getPosition request is the command byte 6 and a four-byte request id, 5
                    // bytes in all. All three requests arrive in one frame from the single flush.
                    assertEquals(6, requests.readByte());
                    ids[i] = requests.readInt();
                }
                OutputStream out = s.getOutputStream();
                // The first answer's length takes two bytes, sent apart, and so does its body.
                byte[] first = frame(answer(ids[0], big));
                out.write(first, 0, 1);
                out.flush();
                // The pauses let the client read each piece on its own, so it must keep a partial
                // length and a partial body between reads.
                Thread.sleep(300);
                out.write(first, 1, 10);
                out.flush();
                Thread.sleep(300);
                out.write(first, 11, first.length - 11);
                // The other two in one write.
                DataInOut both = new DataInOut();
                both.write(frame(answer(ids[1], small)));
                both.write(frame(answer(ids[2], big)));
                // Both frames go in one write, so one read may hold two whole frames, and the
                // client must split them.
                out.write(both.toArray());
                out.flush();
                assertEquals(big, calls.get(0).get(10000));
                assertEquals(small, calls.get(1).get(10000));
                assertEquals(big, calls.get(2).get(10000));
            }
            client.destroy(true);
        }
    }

    @Test
    void aFrameWrittenInPartsIsNotCutByTheNextOne() throws Exception {
        try (ServerSocket server = new ServerSocket()) {
            // Small buffers on both ends. The 3000 requests of 5 bytes each make a 15000-byte
            // frame that cannot be written in one go while the server is not reading.
            server.setReceiveBufferSize(4096);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            SocketChannel channel = SocketChannel.open();
            channel.setOption(StandardSocketOptions.SO_SNDBUF, 4096);
            channel.configureBlocking(false);
            channel.connect(server.getLocalSocketAddress());
            var context = new FastApiContextClientNIO<>(channel, ServerApiByUidClient.META, ServerApiByUid.META,
                    r -> ServerApiByUidClient.EMPTY, Log.createContext());
            try (Socket s = server.accept()) {
                context.connectedFuture.toCompletableFuture().get(5, TimeUnit.SECONDS);
                ServerApiByUidRemote remote = ServerApiByUid.META.makeRemote(context);
                // The first frame does not fit the socket's buffers; the second is queued while the
                // first is still being written.
                for (int i = 0; i < 3000; i++) remote.getPosition();
                remote.getFastMetaContext().flush();
                // The pause lets the client start writing the first frame, so the second flush
                // comes while part of it is still unwritten.
                Thread.sleep(300);
                for (int i = 0; i < 10; i++) remote.getPosition();
                remote.getFastMetaContext().flush();
                s.setSoTimeout(5000);
                // Both frames arrive whole and in order: 15000 bytes, then 50.
                assertEquals(3000 * 5, readFrame(s.getInputStream()).length);
                assertEquals(10 * 5, readFrame(s.getInputStream()).length);
            }
            context.close();
        }
    }

    @Test
    void answersForUnknownRequestsAreSkippedAndUnknownCommandsRefused() {
        FastApiContext context = new FastApiContext();
        List<String> got = new ArrayList<>();
        // The registered record reports which callback runs; regFuture returns the request id used
        // below.
        int id = context.regFuture(new FutureRec() {
            @Override
            public void onDone(DataIn in) {
                got.add("done");
            }

            @Override
            public void onError(DataIn in) {
                got.add("error");
            }
        });
        DataInOut d = new DataInOut();
        // One input holds two messages. The first is an answer (command 0) for an id that was
        // never registered and has no body; it is skipped. The second is an error (command 1) for
        // the real id, which runs onError.
        d.writeByte(0);
        d.writeInt(id + 100);
        d.writeByte(1);
        d.writeInt(id);
        ServerApiByUidClient.META.makeLocal(context, d.toArray(), ServerApiByUidClient.EMPTY);
        assertEquals(List.of("error"), got);
        // A request has one answer: a second one for the same id is skipped too.
        ServerApiByUidClient.META.makeLocal(context, new byte[]{0, (byte) id, 0, 0, 0}, ServerApiByUidClient.EMPTY);
        assertEquals(List.of("error"), got);
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> ServerApiByUidClient.META.makeLocal(context, new byte[]{7}, ServerApiByUidClient.EMPTY));
        assertEquals("Unknown command ID: 7", e.getMessage());
        // The server-side API refuses command 2 in the same way.
        assertThrows(IllegalArgumentException.class,
                () -> ServerApiByUid.META.makeLocal(context, new byte[]{2, 0, 0, 0, 0}, null));
    }
}
