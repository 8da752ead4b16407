/*
 * Exception carrying the UUID of a client that could not be found.
 */
package io.aether.common;

import io.aether.net.fastMeta.AetherException;

import java.util.UUID;

public class ClientNotFoundException extends AetherException {
    public final UUID uid;

    public ClientNotFoundException(UUID uid) {
        this.uid = uid;
    }
}
