/*
 * Tests SyncMap replication between in-memory peers. Each MemMap keeps its storage in a map and
 * adds itself to the shared net, and its onSendToPeer calls the target's receiveFromPeer straight
 * away on the sending thread. Since work happens on other threads, tests use await() to poll the
 * cache or storage until every peer agrees. closeAll shuts every map after each test. Some tests
 * hook into dbPut and executeAsync to block, fail or reorder storage writes and so see what close
 * and the conflict rules do.
 */
package io.aether.syncmap;

import io.aether.api.common.Cloud;
import io.aether.net.fastMeta.FastMeta;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.ARunnable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class SyncMapTest {
    /** Peers by sid; onSendToPeer hands data to the target's receiveFromPeer. */
    private final Map<Integer, MemMap> net = new ConcurrentHashMap<>();
    /** Links "from>to" that drop their data. */
    private final Set<String> down = ConcurrentHashMap.newKeySet();

    /** A SyncMap with its storage in memory. */
    class MemMap extends SyncMap<UUID, Cloud> {
        /**
         * The peer id given to SyncMap, kept here for building the "from>to" keys in down.
         */
        final int sid;
        final Map<UUID, SyncContainer<Cloud>> db = new ConcurrentHashMap<>();
        /**
         * Counts every send attempt, including ones dropped because the target is unknown or the
         * link is down.
         */
        final AtomicInteger sent = new AtomicInteger();
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile boolean failPut;
        /**
         * When set, dbPut counts down putEntered and then blocks for up to 5 s on putRelease, so a
         * test can hold a storage write in progress.
         */
        volatile CountDownLatch putEntered;
        volatile CountDownLatch putRelease;
        /** When set, tracked tasks wait here instead of starting a thread. */
        volatile List<ARunnable> queued;

        MemMap(int sid) {
            super(sid, FastMeta.META_UUID, Cloud.META);
            this.sid = sid;
            net.put(sid, this);
            // Delivery happens on the sender's thread, inside the send call.
            onSendToPeer = (target, data) -> {
                sent.incrementAndGet();
                MemMap peer = net.get(target);
                if (peer != null && !down.contains(sid + ">" + target)) peer.receiveFromPeer(sid, data);
            };
        }

        @Override
        protected ARFuture<SyncContainer<Cloud>> dbGet(UUID key) {
            return ARFuture.of(db.get(key));
        }

        @Override
        protected void dbPut(UUID key, SyncContainer<Cloud> given) {
            if (putEntered != null) {
                putEntered.countDown();
                try {
                    putRelease.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (failPut) throw new IllegalStateException("storage is full");
            db.put(key, given);
            events.add("dbPut");
        }

        @Override
        protected void forEachStorageEntry(int ownerSid, long afterSeqNo, BiConsumer<UUID, SyncContainer<Cloud>> consumer) {
            db.forEach((k, c) -> {
                if ((ownerSid == ALL_OWNERS || c.getOwnerSid() == ownerSid) && c.getSeqNo() > afterSeqNo) consumer.accept(k, c);
            });
        }

        @Override
        protected void closePersistence() {
            events.add("closePersistence");
        }

        @Override
        protected void executeAsync(ARunnable task) {
            // Tasks that are collected here never run by themselves; the test must run them.
            if (queued != null) queued.add(task);
            else super.executeAsync(task);
        }
    }

    @AfterEach
    void closeAll() {
        // Closing every map after each test ends its pending tasks so they do not leak into the
        // next test.
        net.values().forEach(SyncMap::close);
    }

    private static Cloud cloud(int... ids) {
        short[] data = new short[ids.length];
        for (int i = 0; i < ids.length; i++) data[i] = (short) ids[i];
        return new Cloud(data);
    }

    /**
     * Polls every 2 ms and fails the test once 5 s pass without the condition holding.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("condition not reached in 5 s");
            Thread.sleep(2);
        }
    }

    /**
     * Checks the stored container, not the cache: its value, owner and delete flag all must match.
     */
    private static boolean stored(MemMap m, UUID key, Cloud value, int ownerSid, boolean deleted) {
        SyncContainer<Cloud> c = m.db.get(key);
        return c != null && c.getData().equals(value) && c.getOwnerSid() == ownerSid && c.isDeleted() == deleted;
    }

    @Test
    void peersAgreeAfterPutAndDelete() throws Exception {
        MemMap a = new MemMap(1), b = new MemMap(2), c = new MemMap(3);
        a.addPeer(2);
        a.addPeer(3);
        b.addPeer(3);
        UUID key = UUID.randomUUID();
        a.put(key, cloud(7, 8));
        await(() -> net.values().stream().allMatch(m -> cloud(7, 8).equals(m.getData(key))));
        await(() -> net.values().stream().allMatch(m -> stored(m, key, cloud(7, 8), 1, false)));

        // Deleting keeps the data and sets the deleted flag under b's owner id. After that, get
        // gives null on every peer.
        b.delete(key);
        await(() -> net.values().stream().allMatch(m -> stored(m, key, cloud(7, 8), 2, true)));
        for (MemMap m : net.values()) assertNull(m.get(key).get(5000));
    }

    @Test
    void higherSeqNoWinsThenHigherOwnerSid() throws Exception {
        MemMap a = new MemMap(1), b = new MemMap(2);
        UUID k0 = UUID.randomUUID(), kTie = UUID.randomUUID(), kSeq = UUID.randomUUID();
        // a: k0 seq 1, kTie seq 2, kSeq seq 3; b: kSeq seq 1, kTie seq 2.
        a.put(k0, cloud(0));
        a.put(kTie, cloud(1));
        a.put(kSeq, cloud(1));
        b.put(kSeq, cloud(2));
        b.put(kTie, cloud(2));
        // Each map numbers its own puts, so only the order within one map decides a key's seqNo.
        await(() -> a.db.size() == 3 && b.db.size() == 2);

        a.addPeer(2);
        // kTie has seqNo 2 on both sides, so the higher owner id, 2, wins. For kSeq, a's seqNo 3
        // beats b's 1. k0 exists only on a and is copied to b.
        await(() -> stored(a, kTie, cloud(2), 2, false) && stored(b, kTie, cloud(2), 2, false));
        await(() -> stored(a, kSeq, cloud(1), 1, false) && stored(b, kSeq, cloud(1), 1, false));
        await(() -> stored(b, k0, cloud(0), 1, false));
        assertEquals(cloud(1), a.get(kSeq).get(5000));
        assertEquals(cloud(2), b.get(kTie).get(5000));
    }

    @Test
    void latePeerCatchesUpByReconciliationAndRequestKey() throws Exception {
        MemMap a = new MemMap(1), b = new MemMap(2);
        a.addPeer(2);
        UUID k1 = UUID.randomUUID(), k2 = UUID.randomUUID();
        a.put(k1, cloud(1));
        await(() -> stored(b, k1, cloud(1), 1, false));

        MemMap c = new MemMap(3);
        c.addPeer(1);
        await(() -> stored(c, k1, cloud(1), 1, false));

        // b does not know c, and a stores b's version without sending it on.
        b.put(k2, cloud(2));
        // Only a called addPeer(2), yet b's put reaches a.
        await(() -> stored(a, k2, cloud(2), 2, false));
        assertNull(c.db.get(k2));
        // requestKey fetches one key from the known peers, here a, outside the normal spread of
        // updates.
        c.requestKey(k2);
        await(() -> stored(c, k2, cloud(2), 2, false));
        assertEquals(cloud(2), c.get(k2).get(5000));
    }

    @Test
    void storedVersionsAreNeitherLostNorReplacedByOlderOnes() throws Exception {
        MemMap a = new MemMap(1);
        // A key not yet cached is compared against storage: seq 40 from sid 2 beats local seq 1.
        UUID stored = UUID.randomUUID();
        a.db.put(stored, new SyncContainer<>(cloud(9), 2, 40, false));
        // The key is not cached yet, so put loads it from storage; the stored seqNo 40 from sid 2
        // beats a's own seqNo 1, and the stored value stays.
        a.put(stored, cloud(1));
        assertEquals(cloud(9), a.get(stored).get(5000));
        assertTrue(stored(a, stored, cloud(9), 2, false));

        // Two versions persisted in reverse order: the newer one stays in storage.
        UUID key = UUID.randomUUID();
        a.queued = new ArrayList<>();
        a.put(key, cloud(1));
        a.put(key, cloud(2));
        List<ARunnable> tasks = a.queued;
        a.queued = null;
        // Running the two storage tasks newest-first makes the older version's write come last.
        // The newer version still stays in storage.
        for (int i = tasks.size() - 1; i >= 0; i--) tasks.get(i).run();
        assertTrue(stored(a, key, cloud(2), 1, false));

        // A second storagePut of a key replaces the first in the cache and in storage.
        UUID direct = UUID.randomUUID();
        a.storagePut(direct, new SyncContainer<>(cloud(3), 1, 50, false));
        a.storagePut(direct, new SyncContainer<>(cloud(4), 1, 51, false));
        assertEquals(cloud(4), a.get(direct).get(5000));
        assertTrue(stored(a, direct, cloud(4), 1, false));
    }

    @Test
    void failedDbPutEvictsThatVersionAndIsNotSent() throws Exception {
        MemMap a = new MemMap(1), b = new MemMap(2);
        a.addPeer(2);
        UUID kept = UUID.randomUUID(), failed = UUID.randomUUID();
        a.put(kept, cloud(1));
        await(() -> stored(b, kept, cloud(1), 1, false));

        a.failPut = true;
        a.put(failed, cloud(2));
        // close waits for the failed write to finish. That version then leaves the cache, while
        // the earlier key stays.
        a.close();
        assertNull(a.get(failed).get(5000));
        assertEquals(cloud(1), a.get(kept).get(5000));
        // Closing b first waits for its pending tasks, so checking b.db does not race a late
        // write.
        b.close();
        assertNull(b.db.get(failed));
    }

    @Test
    void closeWaitsForTrackedTasksAndClosedMapSendsNothing() throws Exception {
        MemMap a = new MemMap(1), b = new MemMap(2);
        a.addPeer(2);
        // b has sent something to a after addPeer; the count taken next is the baseline for
        // everything a sends later.
        await(() -> b.sent.get() >= 1);
        int sentBefore = a.sent.get();
        a.putEntered = new CountDownLatch(1);
        a.putRelease = new CountDownLatch(1);
        UUID key = UUID.randomUUID();
        a.put(key, cloud(5));
        assertTrue(a.putEntered.await(5, TimeUnit.SECONDS));

        Thread closer = new Thread(a::close);
        closer.start();
        // WAITING means close is blocked on the tracked put that is still inside dbPut; events is
        // still empty, so persistence has not been closed yet.
        await(() -> closer.getState() == Thread.State.WAITING || closer.getState() == Thread.State.TERMINATED);
        assertEquals(List.of(), a.events);
        a.putRelease.countDown();
        closer.join(5000);
        assertFalse(closer.isAlive());
        // Once released, the write finishes before close shuts persistence.
        assertEquals(List.of("dbPut", "closePersistence"), a.events);

        a.put(UUID.randomUUID(), cloud(6));
        a.requestFullReconciliation();
        a.addPeer(3);
        a.requestKey(key);
        b.put(UUID.randomUUID(), cloud(7));
        // Waiting until b has sent makes sure b's data reached the closed map before a's count is
        // checked.
        await(() -> b.sent.get() >= 2);
        b.close();
        assertEquals(sentBefore, a.sent.get());
        // b holds only its own new key, so nothing from a reached it, neither the key written just
        // before close nor anything after it.
        assertTrue(b.db.size() == 1 && b.db.get(key) == null);
    }
}
