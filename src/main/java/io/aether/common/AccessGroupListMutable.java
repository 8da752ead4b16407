/*
 * Holds a reactive set of mutable access groups and answers whether a UUID belongs to any of them.
 * The instance initializer attaches one shared listener to a group's own add and remove events
 * when the group enters the set, and detaches it when the group leaves. As a result, a single
 * onChange event fires both on list changes and on membership changes inside any held group.
 * containsFuture relies on that event to complete once a UUID appears.
 */
package io.aether.common;

import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.rcollections.RCol;
import io.aether.utils.rcollections.RSet;
import io.aether.utils.slots.EventConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class AccessGroupListMutable {
    public final RSet<AccessGroupMutable> groups = RCol.set();
    private final EventConsumer<AccessGroupListMutable> onChange = new EventConsumer<>();
    /**
     * A single listener instance is kept in a field so that the identical object can later be
     * removed from a group's event lists.
     */
    private final AConsumer<UUID> onChangeListener = c -> onChange.fire(this);

    {
        groups.forRemove().add(a -> {
            a.getGroup().forAdd().remove(onChangeListener);
            a.getGroup().forRemove().remove(onChangeListener);
            onChange.fire(this);
        });
        groups.forAdd().add(a -> {
            a.getGroup().forAdd().add(onChangeListener);
            a.getGroup().forRemove().add(onChangeListener);
            onChange.fire(this);
        });
    }

    public void add(AccessGroupMutable ag) {
        groups.add(ag);
    }

    public boolean contains(UUID uid) {
        for (AccessGroupMutable g : groups) {
            if (g.contains(uid)) {
                return true;
            }
        }
        return false;
    }

    public AFuture containsFuture(UUID uid) {
        if (contains(uid)) return AFuture.completed();
        AFuture res = AFuture.make();
        AConsumer<AccessGroupListMutable> l = a -> {
            if (contains(uid)) res.tryDone();
        };
        // Registered before l is added, so l is taken off onChange when res completes and does not
        // keep being called afterwards.
        res.addListener(f -> onChange.remove(l));
        onChange.add(l);
        return res;
    }

    public UUID[] allAsArray() {
        return all().toArray(new UUID[0]);
    }

    public UUID[] allGroupIdsAsArray() {
        ArrayList<UUID> l = new ArrayList<>();
        for (AccessGroupMutable g : groups) {
            l.add(g.getId());
        }
        return l.toArray(UUID[]::new);
    }

    public Set<UUID> all() {
        HashSet<UUID> res = new HashSet<>();
        for (AccessGroupMutable g : groups) {
            res.addAll(g.getGroup());
        }
        return res;
    }

    public boolean remove(AccessGroupMutable gg) {
        // Matches by id rather than by object identity, so a different instance carrying the same
        // id removes the stored group.
        return groups.removeIf(g -> Objects.equals(g.id, gg.id));
    }

    public boolean remove(UUID id) {
        return groups.removeIf(g -> Objects.equals(g.id, id));
    }
}
