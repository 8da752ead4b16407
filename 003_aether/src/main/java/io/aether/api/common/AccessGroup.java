package io.aether.api.common;

import io.aether.utils.AString;
import io.aether.utils.ToString;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * An access group as a message: its id, time, owner and members. Two instances are equal when all
 * four are, the members in the same order.
 */
public class AccessGroup implements ToString {
    protected final UUID   id;
    protected final int    time;
    protected final UUID   owner;
    protected final UUID[] data;

    public AccessGroup(UUID id, int time, UUID owner, UUID[] data) {
        if (id == null) throw new NullPointerException("Field 'id' cannot be null.");
        if (owner == null) throw new NullPointerException("Field 'owner' cannot be null.");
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

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AccessGroup)) return false;
        AccessGroup that = (AccessGroup) o;
        return Objects.equals(id, that.id) && Objects.equals(time, that.time) && Objects.equals(owner, that.owner) && Arrays.equals(data, that.data);
    }

    public int hashCode() {
        return Objects.hash(id, time, owner, Arrays.hashCode(data));
    }

    public String toString() {
        return this.toString2();
    }

    public void toString(AString sb) {
        sb.add("AccessGroup(");
        sb.add("id:");
        sb.add(id);
        sb.add(", ");
        sb.add("time:");
        sb.add(time);
        sb.add(", ");
        sb.add("owner:");
        sb.add(owner);
        sb.add(", ");
        sb.add("data:");
        sb.add(data);
        sb.add(')');
    }
}
