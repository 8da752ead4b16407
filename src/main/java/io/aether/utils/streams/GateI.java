/*
 * Write end of a stream gate; sendRequestData sends the Value.ofRequest marker.
 */
package io.aether.utils.streams;

import io.aether.utils.ToString;
import io.aether.utils.interfaces.ObjectFind;

public interface GateI<TWrite> extends ToString, ObjectFind {
    void send(Value<TWrite> data);

    default void sendRequestData() {
        send(Value.ofRequest());
    }
}
