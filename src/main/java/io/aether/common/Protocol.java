/*
 * Transforms byte values between socket and application in each direction. Output goes through a
 * callback, so one input can yield zero, one or several outputs.
 */
package io.aether.common;

import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.streams.Value;

public interface Protocol {
    void fromSocket(Value<byte[]> data, AConsumer<Value<byte[]> > result);

    void toSocket(Value<byte[]> data, AConsumer<Value<byte[]> > result);
}
