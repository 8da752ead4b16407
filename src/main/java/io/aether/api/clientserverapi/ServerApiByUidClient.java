/*
 * Client-side decoder for one protocol channel. META turns incoming bytes into completions of
 * pending requests, and builds a remote whose operations only pass through to the shared
 * FastFutureContext. That context is the shared state: it maps request ids to pending futures and
 * owns the outgoing flush.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.futures.AFuture;

public interface ServerApiByUidClient {
    /**
     * A no-op implementation; the anonymous class compiles with an empty body, so the interface
     * declares nothing that has to be implemented.
     */
    public final static ServerApiByUidClient EMPTY = new ServerApiByUidClient() {
    };

    public final static FastMetaApi<ServerApiByUidClient, ServerApiByUidClientRemote> META =
            new FastMetaApi<ServerApiByUidClient, ServerApiByUidClientRemote>() {

                @Override
                public void makeLocal(FastFutureContext serializeContext, DataIn in, ServerApiByUidClient localApi) {
                    // One buffer may carry several commands, so decoding repeats until the input
                    // runs out; each command starts with a one-byte id.
                    while (in.isReadable()) {
                        byte commandId = in.readByte();
                        switch (commandId) {
                            case 0: {  // result of a pending request
                                // The id links this reply to a request sent earlier through the
                                // same context; when no pending record matches, nothing is
                                // completed.
                                Integer requestId = FastMeta.META_REQUEST_ID.deserialize(serializeContext, in);
                                FutureRec futureRec = serializeContext.getFuture(requestId);
                                if (futureRec != null) {
                                    // The stream is handed over positioned just after the request
                                    // id.
                                    futureRec.onDone(in);
                                }
                                break;
                            }
                            case 1: {  // error of a pending request
                                Integer requestId = FastMeta.META_REQUEST_ID.deserialize(serializeContext, in);
                                FutureRec futureRec = serializeContext.getFuture(requestId);
                                if (futureRec != null) {
                                    // Same lookup as command 0, but the record is completed as
                                    // failed.
                                    futureRec.onError(in);
                                }
                                break;
                            }
                            default:
                                // Any id other than 0 or 1 stops the whole decode by throwing, and
                                // later commands in the buffer stay unread.
                                throw new IllegalArgumentException("Unknown command ID: " + commandId);
                        }
                    }
                }

                @Override
                public ServerApiByUidClientRemote makeRemote(FastFutureContext fastContext) {

                    return new ServerApiByUidClientRemote() {

                        @Override
                        public void flush(AFuture sendFuture) {
                            // Sending is left entirely to the context; the remote keeps no buffer
                            // of its own.
                            fastContext.flush(sendFuture);
                        }

                        @Override
                        public FastFutureContext getFastMetaContext() {
                            return fastContext;
                        }

                    };
                }

            };


}
