package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataOut;

/**
 * A packet that writes its bytes only when it is sent; size tells how many it will write.
 */
public interface LazyPacket {
    int size();

    void serialize(DataOut out);
}
