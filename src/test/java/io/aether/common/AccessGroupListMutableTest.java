/*
 * Tests AccessGroupListMutable, a list of member groups whose contains and all answer over the
 * members of every group, and whose containsFuture completes when an id is present now, is added
 * later to a held group, or arrives with a group added later. Reflection reads the size of the
 * listener queues inside EventConsumer, so the tests can check that finished or canceled futures
 * and removed groups leave no listeners behind.
 */
package io.aether.common;

import io.aether.api.common.AccessGroup;
import io.aether.utils.futures.AFuture;
import io.aether.utils.slots.EventConsumer;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class AccessGroupListMutableTest {
    static final UUID OWNER = UUID.randomUUID();

    /**
     * Reads EventConsumer's listeners queue through reflection, since the class offers no count;
     * renaming that field breaks these helpers.
     */
    static int size(EventConsumer<?> ec) throws Exception {
        Field f = EventConsumer.class.getDeclaredField("listeners");
        f.setAccessible(true);
        return ((Collection<?>) f.get(ec)).size();
    }

    /**
     * A pending containsFuture is expected to hold exactly one listener in the list's private
     * onChange.
     */
    static int onChangeListeners(AccessGroupListMutable list) throws Exception {
        Field f = AccessGroupListMutable.class.getDeclaredField("onChange");
        f.setAccessible(true);
        return size((EventConsumer<?>) f.get(list));
    }

    /**
     * Sums the add and remove listeners on a group's member set; a group held by a list is
     * expected to carry one of each, giving 2.
     */
    static int memberListeners(AccessGroupMutable g) throws Exception {
        return size(g.getGroup().forAdd()) + size(g.getGroup().forRemove());
    }

    @Test
    void unionOfGroupsAndTheirDto() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
        AccessGroupMutable g1 = new AccessGroupMutable(UUID.randomUUID(), OWNER);
        g1.addAll(new UUID[]{a, b});
        // The DTO form lists c twice and carries a time of 7; the DTO built back later has only
        // two members, so the duplicate collapses.
        AccessGroupMutable g2 = new AccessGroupMutable(new AccessGroup(UUID.randomUUID(), 7, OWNER, new UUID[]{b, c, c}));
        AccessGroupListMutable list = new AccessGroupListMutable();
        list.add(g1);
        list.add(g2);

        assertTrue(list.contains(a));
        assertTrue(list.contains(c));
        assertFalse(list.contains(UUID.randomUUID()));
        // b belongs to both groups yet appears once in the union.
        assertEquals(Set.of(a, b, c), list.all());
        assertEquals(Set.of(a, b, c), Set.of(list.allAsArray()));
        assertEquals(Set.of(g1.getId(), g2.getId()), Set.of(list.allGroupIdsAsArray()));

        AccessGroup dto = g2.toDTO();
        assertEquals(g2.getId(), dto.getId());
        assertEquals(7, dto.getTime());
        assertEquals(OWNER, dto.getOwner());
        assertEquals(2, dto.getData().length);
        assertEquals(Set.of(b, c), Set.of(dto.getData()));
        g2.removeAll(new UUID[]{b});
        // After b is removed only c is left, and exactly once.
        assertArrayEquals(new UUID[]{c}, g2.toDTO().getData());
    }

    @Test
    void containsFutureCompletesAtOnceOrOnAMemberAdded() throws Exception {
        UUID x = UUID.randomUUID();
        AccessGroupMutable held = new AccessGroupMutable(UUID.randomUUID(), OWNER);
        AccessGroupListMutable list = new AccessGroupListMutable();
        list.add(held);

        held.add(x);
        assertTrue(list.containsFuture(x).isDone());
        // A member already present completes the future at once without registering a listener.
        assertEquals(0, onChangeListeners(list));

        UUID y = UUID.randomUUID();
        AFuture f = list.containsFuture(y);
        held.add(UUID.randomUUID());
        // An unrelated id leaves the future pending; the matching id then completes it, and its
        // listener is dropped, back to zero.
        assertFalse(f.isDone());
        held.add(y);
        assertTrue(f.isDone());
        assertEquals(0, onChangeListeners(list));

        AFuture canceled = list.containsFuture(UUID.randomUUID());
        assertEquals(1, onChangeListeners(list));
        // Canceling a pending future removes its listener, so abandoned lookups do not pile up.
        canceled.cancel();
        assertEquals(0, onChangeListeners(list));
    }

    @Test
    void containsFutureSeesGroupsTakenInAfterTheCall() {
        UUID x = UUID.randomUUID();
        AccessGroupListMutable list = new AccessGroupListMutable();
        // Asked before any group exists, the future must still see a group added afterwards and
        // then a member added to it.
        AFuture viaMember = list.containsFuture(x);
        AccessGroupMutable late = new AccessGroupMutable(UUID.randomUUID(), OWNER);
        list.add(late);
        assertFalse(viaMember.isDone());
        late.add(x);
        assertTrue(viaMember.isDone());

        UUID y = UUID.randomUUID();
        AFuture viaGroup = list.containsFuture(y);
        AccessGroupMutable holding = new AccessGroupMutable(UUID.randomUUID(), OWNER);
        holding.add(y);
        list.add(holding);
        // Here the id is already in the group when the group joins, so adding the group alone
        // completes the future.
        assertTrue(viaGroup.isDone());
    }

    @Test
    void removedGroupIsDetachedWhetherRemovedByItselfOrById() throws Exception {
        UUID x = UUID.randomUUID();
        AccessGroupMutable g1 = new AccessGroupMutable(UUID.randomUUID(), OWNER);
        AccessGroupMutable g2 = new AccessGroupMutable(UUID.randomUUID(), OWNER);
        AccessGroupListMutable list = new AccessGroupListMutable();
        list.add(g1);
        list.add(g2);
        assertEquals(2, memberListeners(g1));
        AFuture f = list.containsFuture(x);

        // Another instance with the same id stands for g1.
        assertTrue(list.remove(new AccessGroupMutable(g1.getId(), OWNER)));
        // Removal by id succeeds once; a second removal of the same id reports false.
        assertTrue(list.remove(g2.getId()));
        assertFalse(list.remove(g2.getId()));
        assertEquals(0, list.allGroupIdsAsArray().length);
        // Either kind of removal takes the list's listeners off the group.
        assertEquals(0, memberListeners(g1));
        assertEquals(0, memberListeners(g2));

        g1.add(x);
        g2.add(x);
        // Detached groups feed neither the pending future nor contains.
        assertFalse(f.isDone());
        assertFalse(list.contains(x));
    }
}
