package io.aether.utils.interfaces;

import io.aether.utils.CTypeI;

/**
 * An object that can hand out a part of itself, or of what it wraps, by type; null when none fits.
 */
public interface ObjectFind {
    <T> T find(Class<T> type);

    <T> T find(CTypeI<T> type);
}
