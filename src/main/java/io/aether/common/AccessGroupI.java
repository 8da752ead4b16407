/*
 * Describes an identified, owned access group whose membership queries and edits complete
 * asynchronously as Boolean futures.
 */
package io.aether.common;

import io.aether.utils.futures.ARFuture;

import java.util.UUID;

public interface AccessGroupI {
    UUID getId();

    UUID getOwner();

    ARFuture<Boolean> contains(UUID uid);

    ARFuture<Boolean> add(UUID uid);

    ARFuture<Boolean> remove(UUID uid);
}
