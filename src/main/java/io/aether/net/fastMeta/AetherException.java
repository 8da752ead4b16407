package io.aether.net.fastMeta;

/**
 * The library's own unchecked error.
 */
public class AetherException extends RuntimeException {
    public AetherException() {
    }

    public AetherException(String message) {
        super(message);
    }
}
