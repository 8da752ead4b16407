package io.aether.api.common;

/**
 * What Cloud implements; it declares nothing of its own.
 */
public interface CloudUtil {
}
