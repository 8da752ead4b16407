/*
 * Supplies a Protocol for each server or client connection, plus a short transport name.
 */
package io.aether.common;

import java.net.URI;

public interface NetworkConfigurator {
    Protocol initConnectionServer();

    Protocol initConnectionClient(URI host);

    String getName();
}
