package io.aether.net.fastMeta;

/**
 * Thrown when incoming data cannot be trusted; the connection it came from is dropped.
 */
public class SecurityConnectionDropException extends RuntimeException {
    public SecurityConnectionDropException(String message) {
        super(message);
    }
}
