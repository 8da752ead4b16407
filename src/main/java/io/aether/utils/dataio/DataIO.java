/*
 * Combines DataIn and DataOut into one read-write byte stream type.
 */
package io.aether.utils.dataio;

public interface DataIO extends DataIn, DataOut {
}
