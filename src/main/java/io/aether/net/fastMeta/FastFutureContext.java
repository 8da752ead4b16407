/*
 * Describes a connection context that keeps pending requests by integer id, sends raw byte
 * messages to the remote side and traces method calls through Log. A result message is the
 * META_COMMAND value 0, then the request id, then an optional payload, serialized with FastMeta
 * into a DataInOut and passed to sendToRemote. STUB is a do-nothing context used as the context
 * argument of those serializers. The no-argument flush and remoteDataToArray wrap their
 * overridable or abstract counterparts.
 */
package io.aether.net.fastMeta;

import io.aether.logger.Log;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.AFutureBase;

public interface FastFutureContext {
    int regFuture(FutureRec worker);


    default void regLocalFuture() {

    }

    FutureRec getFuture(int requestId);

    default void flush(AFuture sendFuture) {

    }


    void sendToRemote(byte[] data);

    /**
     * Registering returns id 0 and sending discards the data, while getFuture and flush throw
     * UnsupportedOperationException.
     */
    FastFutureContext STUB = new FastFutureContext() {
        @Override
        public int regFuture(FutureRec worker) {
            return 0;
        }

        @Override
        public void flush(AFuture sendFuture) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FutureRec getFuture(int requestId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void remoteDataToArray(DataOut out) {
        }

        @Override
        public void sendToRemote(byte[] data) {
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public int size() {
            return 0;
        }
    };

    /**
     * A result with no payload carries only command 0 and the request id.
     */
    default void sendResultToRemote(int requestId) {
        DataInOut d = new DataInOut();
        FastMeta.META_COMMAND.serialize(STUB, 0, d);
        FastMeta.META_REQUEST_ID.serialize(STUB, requestId, d);
        sendToRemote(d.toArray());
    }

    default void sendResultToRemote(int requestId, byte[] data) {
        DataInOut d = new DataInOut();
        FastMeta.META_COMMAND.serialize(STUB, 0, d);
        FastMeta.META_REQUEST_ID.serialize(STUB, requestId, d);
        // The payload bytes follow the header directly, as given to d.write.
        d.write(data);
        sendToRemote(d.toArray());
    }

    /**
     * Returns the future passed to flush(AFuture); the default of that method leaves it untouched.
     */
    default AFuture flush() {
        AFuture f = AFuture.make();
        flush(f);
        return f;
    }

    /**
     * Builds alternating key and value entries for Log.trace; argsValues must be at least as long
     * as argsNames. Example: arguments x and y give six entries: methodName, the name, arg_x, x's
     * value, arg_y, y's value.
     */
    default void invokeLocalMethodBefore(String methodName, String[] argsNames, Object[] argsValues) {
        int len = argsNames.length;
        Object[] logData = new Object[2 + 2 * len];
        logData[0] = "methodName";
        logData[1] = methodName;
        for (int i = 0; i < len; i++) {
            logData[2 + 2 * i] = "arg_" + argsNames[i];
            logData[3 + 2 * i] = argsValues[i];
        }
        Log.trace("cmd local before: $methodName", logData);
    }

    default void invokeLocalMethodAfter(String methodName, AFutureBase result, String[] argsNames, Object[] argsValues) {
        int len = argsNames.length;
        // Two more slots than the before variant hold the result, so a single argument gives six
        // entries.
        Object[] logData = new Object[4 + 2 * len];
        logData[0] = "methodName";
        logData[1] = methodName;
        logData[2] = "result";
        logData[3] = result;
        for (int i = 0; i < len; i++) {
            logData[4 + 2 * i] = "arg_" + argsNames[i];
            logData[5 + 2 * i] = argsValues[i];
        }
        Log.trace("cmd local after : $methodName", logData);
    }


    default void invokeRemoteMethodAfter(String methodName, AFutureBase result, String[] argsNames, Object[] argsValues) {
        int len = argsNames.length;
        // Same layout as invokeLocalMethodAfter, logged under the remote message.
        Object[] logData = new Object[4 + 2 * len];
        logData[0] = "methodName";
        logData[1] = methodName;
        logData[2] = "result";
        logData[3] = result;
        for (int i = 0; i < len; i++) {
            logData[4 + 2 * i] = "arg_" + argsNames[i];
            logData[5 + 2 * i] = argsValues[i];
        }
        Log.trace("cmd remote      : $methodName", logData);
    }

    /**
     * Collects the output of remoteDataToArray(DataOut) in a fresh buffer and returns its bytes.
     */
    default byte[] remoteDataToArray() {
        DataInOut out = new DataInOut();
        remoteDataToArray(out);
        return out.toArray();
    }

    void remoteDataToArray(DataOut out);

    /**
     * The default close releases nothing and returns an already completed future.
     */
    default AFuture close() {
        return AFuture.completed();
    }

    boolean isEmpty();
    int size();
}
