package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;

/**
 * A pending request, registered under its request id; the reply's input goes to onDone, or to
 * onError for an error reply.
 */
public interface FutureRec {
    void onDone(DataIn in);

    void onError(DataIn in);
}
