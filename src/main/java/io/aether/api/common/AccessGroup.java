/*
 * Holds an access group's fields as final references. They are set once in the constructor and
 * read back through getters.
 */
package io.aether.api.common;

import java.util.UUID;

/**
 * An access group as a message: its id, time, owner and members.
 */
public class AccessGroup {
    protected final UUID   id;
    protected final int    time;
    protected final UUID   owner;
    protected final UUID[] data;

    public AccessGroup(UUID id, int time, UUID owner, UUID[] data) {
        // Only data is checked; id and owner may be null. The array is stored and returned as
        // given, so a caller's later changes show through.
        if (data == null) throw new NullPointerException("Field 'data' cannot be null.");
        this.id = id;
        this.time = time;
        this.owner = owner;
        this.data = data;
    }

    public UUID getId() {
        return this.id;
    }

    public int getTime() {
        return this.time;
    }

    public UUID getOwner() {
        return this.owner;
    }

    public UUID[] getData() {
        return this.data;
    }
}
