/*
 * Exception recording the source and target UUIDs when one party lacks access to the other.
 */
package io.aether.common;

import io.aether.net.fastMeta.AetherException;

import java.util.UUID;

public class NoAccessException extends AetherException {
    public final UUID fromUid;
    public final UUID toUid;

    public NoAccessException(UUID fromUid, UUID toUid) {
        this.fromUid = fromUid;
        this.toUid = toUid;
    }
}
