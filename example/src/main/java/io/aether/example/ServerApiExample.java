package io.aether.example;

import io.aether.api.clientserverapi.ServerApiByUid;
import io.aether.api.clientserverapi.ServerApiByUidClient;
import io.aether.api.clientserverapi.ServerApiByUidRemote;
import io.aether.net.fastMeta.nio.FastApiContextClientNIO;
import io.aether.net.fastMeta.nio.FastMetaClientNIO;
import io.aether.utils.consoleCanonical.ConsoleMgrCanonical;

import java.net.URI;

/**
 * Runs its arguments as a command of the server's ServerApiByUid, such as help, set-parent &lt;uid&gt;
 * or get-parent, and prints the answer. The server is the system property aether.server, by
 * default the stand-in on tcp://127.0.0.1:7000.
 */
public class ServerApiExample {
    public static void main(String[] args) {
        URI uri = URI.create(System.getProperty("aether.server", "tcp://127.0.0.1:7000"));
        FastMetaClientNIO<ServerApiByUidClient, ServerApiByUidRemote> client = new FastMetaClientNIO<>();
        FastApiContextClientNIO<ServerApiByUidClient, ServerApiByUidRemote> context = client
                .connect(uri, ServerApiByUidClient.META, ServerApiByUid.META, remote -> ServerApiByUidClient.EMPTY)
                .get(10000);
        ServerApiByUidRemote remote = ServerApiByUid.META.makeRemote(context);
        var result = new ConsoleMgrCanonical(args).execute(remote);
        // The calls wait in the context until it is flushed.
        context.flush();
        result.get(10000);
        client.destroy(true);
    }
}
