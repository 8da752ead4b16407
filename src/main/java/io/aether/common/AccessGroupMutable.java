/*
 * Mutable access group with a fixed id, a changeable owner and time, and a reactive set of member
 * UUIDs. It converts to and from the AccessGroup DTO: the constructor copies the DTO's members
 * into the set, and toDTO snapshots the set into a new array. Holders such as the group list
 * subscribe to the set returned by getGroup to observe membership changes.
 */
package io.aether.common;

import io.aether.api.common.AccessGroup;
import io.aether.utils.rcollections.RCol;
import io.aether.utils.rcollections.RSet;

import java.util.Arrays;
import java.util.UUID;

public class AccessGroupMutable {
    final UUID id;
    /**
     * getGroup hands out this live set itself, not a copy, so edits made through it change the
     * membership directly.
     */
    final RSet<UUID> group = RCol.set();
    volatile UUID owner;
    volatile int time;

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public AccessGroupMutable(AccessGroup a) {
        id = a.getId();
        time = a.getTime();
        owner = a.getOwner();
        group.addAll(Arrays.asList(a.getData()));
    }

    public AccessGroupMutable(UUID id, UUID owner) {
        this.id = id;
        this.owner = owner;
    }

    public AccessGroup toDTO() {
        return new AccessGroup(getId(), time, getOwner(), getGroup().toArray(new UUID[0]));
    }

    public UUID getId() {
        return id;
    }

    public UUID getOwner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public RSet<UUID> getGroup() {
        return group;
    }


    public boolean add(UUID uid) {
        return group.add(uid);
    }

    public boolean remove(UUID uid) {
        return group.remove(uid);
    }

    public boolean contains(UUID uid) {
        return group.contains(uid);
    }


    public void addAll(UUID[] uuids) {
        for (UUID u : uuids) add(u);
    }

    public void removeAll(UUID[] uuids) {
        for (UUID u : uuids) remove(u);
    }
}
