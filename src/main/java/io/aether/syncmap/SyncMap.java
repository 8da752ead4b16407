package io.aether.syncmap;

import io.aether.api.syncmapapi.SyncMapInternalApi;
import io.aether.api.syncmapapi.SyncMapInternalApiRemote;
import io.aether.api.syncmapapi.SyncPut;
import io.aether.api.syncmapapi.SyncRequest;
import io.aether.logger.Log;
import io.aether.net.fastMeta.AutoFlushContext;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.RU;
import io.aether.utils.WeakCollection;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataInOutStatic;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.ARunnable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

/**
 * This class represents a replicated state.
 *
 * @param <K> the type of keys
 * @param <V> the type of values
 */
public abstract class SyncMap<K, V> {
    /**
     * Passed to forEachStorageEntry to visit entries of every owner.
     */
    protected static final int ALL_OWNERS = Integer.MIN_VALUE;

    private final int mySid;
    private final FastMetaType<K> keyMeta;
    private final FastMetaType<V> valueMeta;
    private final Map<Integer, SyncMapInternalApiRemote> peers = new ConcurrentHashMap<>();
    /**
     * Per-owner highest sequence that is persisted and known here. It is sent in delta
     * reconciliation requests.
     */
    private final Map<Integer, Long> stateVector = new ConcurrentHashMap<>();
    private final AtomicLong localSeqNoCounter = new AtomicLong(0L);
    private final AtomicLong reconciliationRound = new AtomicLong();
    /** Soft cache of versioned entries keyed by SyncMap key; replaced on every accepted version. */
    private final ConcurrentHashMap<K, SoftReference<ARFuture<SyncContainer<V>>>> cache = new ConcurrentHashMap<>();

    /** High-water marks for every owner observed through this SyncMap. */
    protected final Map<Integer, Long> dbMaxSeqNoCache = new ConcurrentHashMap<>();
    /**
     * A null callback drops outgoing peer data.
     */
    public ABiConsumer<Integer, byte[]> onSendToPeer;
    /**
     * Starts with one party, which stands for the map itself. Each tracked task adds one party,
     * and close removes the map's party.
     */
    private final Phaser asyncTasks = new Phaser(1);
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Weakly held, so registration alone does not keep a map alive.
     */
    private static final WeakCollection<SyncMap<?, ?>> allSyncMaps = new WeakCollection<>();

    static {
        // Runs every 1000 ms for all live maps. A throw from one map ends that tick's loop, and
        // the catch keeps it from escaping the scheduled task.
        RU.scheduleAtFixedRate(1000L, TimeUnit.MILLISECONDS, () -> {
            try {
                for (SyncMap<?, ?> m : allSyncMaps) {
                    m.broadcastSyncRequest();
                }
            } catch (Throwable _ignore) {
            }
        });
    }

    public SyncMap(int mySid, FastMetaType<K> keyMeta, FastMetaType<V> valueMeta) {
        if (keyMeta == null) throw new NullPointerException("keyMeta cannot be null");
        if (valueMeta == null) throw new NullPointerException("valueMeta cannot be null");
        this.mySid = mySid;
        this.keyMeta = keyMeta;
        this.valueMeta = valueMeta;
        // Registers for the periodic reconciliation tick.
        allSyncMaps.add(this);
    }

    /** Stops new network/mutation activity and closes persistence only after accepted tasks finish. */
    public final void close() {
        // Only the first caller waits and closes persistence. A second caller returns at once,
        // even if the first is still waiting.
        if (!closed.compareAndSet(false, true)) return;
        // Deregisters the map's own party, so the phase advances only after every tracked task has
        // also deregistered. With no tasks pending it advances at once. Once no party is left the
        // Phaser terminates, and later register calls return a negative number.
        int phase = asyncTasks.arriveAndDeregister();
        asyncTasks.awaitAdvance(phase);
        try {
            closePersistence();
        } finally {
            peers.clear();
        }
    }

    // ----------------------------------------------------------------
    // Internal helpers for local cached mutation
    // ----------------------------------------------------------------

    /** Gets the known sequence for an owner, falling back to storage once and caching the result. */
    private long getKnownSeqNo(int ownerSid) {
        // Looks in the state vector first, then the cached storage high-water mark, and queries
        // storage only when both miss.
        Long known = stateVector.get(ownerSid);
        if (known != null) return known;
        known = dbMaxSeqNoCache.get(ownerSid);
        if (known != null) return known;
        long dbSeq = dbGetMaxSeqNo(ownerSid);
        dbMaxSeqNoCache.put(ownerSid, dbSeq);
        return dbSeq;
    }

    protected final void restoreKnownSeqNo(int ownerSid, long seqNo) {
        if (seqNo < 0) throw new IllegalArgumentException("seqNo cannot be negative: " + seqNo);
        // max merging means a restore never lowers a known sequence.
        dbMaxSeqNoCache.merge(ownerSid, seqNo, Math::max);
        stateVector.merge(ownerSid, seqNo, Math::max);
        // Raising the local counter makes the next local version exceed the restored one. For
        // example, with the counter at 5, restoring 12 makes the next put use 13.
        if (ownerSid == mySid) {
            localSeqNoCounter.accumulateAndGet(seqNo, Math::max);
        }
    }

    protected V merge(V a, V b) {
        return b;
    }

    /** Deterministically chooses the winner only from the two in-memory versions being replaced. */
    protected SyncContainer<V> mergeContainers(SyncContainer<V> current, SyncContainer<V> incoming) {
        if (current == null) return incoming;
        if (incoming == null) return current;
        // A higher sequence wins whichever node owns it. With equal sequences the higher owner sid
        // wins: seq 7 from sid 3 beats seq 7 from sid 2.
        int cmp = Long.compare(incoming.getSeqNo(), current.getSeqNo());
        if (cmp != 0) return cmp > 0 ? incoming : current;
        cmp = Integer.compare(incoming.getOwnerSid(), current.getOwnerSid());
        if (cmp != 0) return cmp > 0 ? incoming : current;
        // Equal owner and sequence: break the tie deterministically by the serialized bytes.
        DataInOut aIo = new DataInOut();
        DataInOut bIo = new DataInOut();
        SyncContainer.serialize(current, valueMeta, aIo);
        SyncContainer.serialize(incoming, valueMeta, bIo);
        // The tie is broken by comparing the serialized bytes as unsigned values. Incoming wins
        // only when its bytes compare strictly greater. Identical bytes return current itself, so
        // callers see newValue == current and persist nothing.
        cmp = Arrays.compareUnsigned(bIo.toArray(), aIo.toArray());
        return cmp > 0 ? incoming : current;
    }

    // ----------------------------------------------------------------
    // Storage abstraction (user implements)
    // ----------------------------------------------------------------

    /**
     * Loads the latest known version. Missing keys complete successfully with null.
     */
    protected abstract ARFuture<SyncContainer<V>> dbGet(K key);

    private ARFuture<SyncContainer<V>> dbGet0(K key) {
        Log.trace("dbGet");
        return this.dbGet(key).to(given -> {
            if (given==null){
                Log.trace("dbGet done",
                        "found", false);
            }else{
                Log.trace("dbGet done",
                        "found", true,
                        "ownerSid", given.getOwnerSid(),
                        "seqNo", given.getSeqNo(),
                        "deleted", given.isDeleted()
                );
            }
        });
    }

    /**
     * Durably replaces the entire entry for a key.
     */
    protected abstract void dbPut(K key, SyncContainer<V> given);

    /** Persists the version and reports whether it was applied. */
    protected boolean dbPutApplied(K key, SyncContainer<V> given) {
        dbPut(key, given);
        // The default reports every write as applied.
        return true;
    }

    /**
     * Returns the highest sequence known for an owner.
     */
    protected long dbGetMaxSeqNo(int ownerSid) {
        // The default makes owners with no cached or restored sequence start from 0.
        return 0L;
    }

    // ----------------------------------------------------------------
    // Accessor API
    // ----------------------------------------------------------------

    /** Gets an entry, sharing one cached future per key, including absent keys. */
    public final ARFuture<SyncContainer<V>> storageGet(K key) {
        SoftReference<ARFuture<SyncContainer<V>>> existingRef = cache.get(key);
        if (existingRef != null) {
            ARFuture<SyncContainer<V>> existing = existingRef.get();
            if (existing != null) return existing;
        }
        AtomicReference<ARFuture<SyncContainer<V>>> out = new AtomicReference<>();
        AtomicBoolean load = new AtomicBoolean();
        // compute makes one caller per key the loader. Concurrent callers get the same future, and
        // a cleared soft reference counts as absent.
        cache.compute(key, (k, old) -> {
            ARFuture<SyncContainer<V>> existing = old != null ? old.get() : null;
            if (existing != null) {
                out.set(existing);
                return old;
            }
            ARFuture<SyncContainer<V>> loading = ARFuture.make();
            out.set(loading);
            load.set(true);
            return new SoftReference<>(loading);
        });
        ARFuture<SyncContainer<V>> result = out.get();
        if (!load.get()) return result;
        try {
            ARFuture<SyncContainer<V>> db = dbGet0(key);
            db.addListener(done -> {
                if (done.isError()) {
                    // Do not cache failures; a later caller gets a fresh database attempt.
                    cache.computeIfPresent(key,
                            (k, ref) -> ref != null && ref.get() == result ? null : ref);
                    result.tryError(done.getError());
                    return;
                }
                SyncContainer<V> loadedObj = done.getNow();
                // A present value replaces the loading future with a completed one.
                if (loadedObj != null) {
                    cache.computeIfPresent(key,
                            (k, ref) -> ref != null && ref.get() == result ? new SoftReference<>(ARFuture.of(loadedObj)) : ref);
                }
                result.tryDone(loadedObj);
            });
        } catch (Throwable e) {
            cache.computeIfPresent(key,
                    (k, ref) -> ref != null && ref.get() == result ? null : ref);
            result.tryError(e);
        }
        return result;
    }

    /**
     * Publishes a version to the cache, completing any pending future, then persists it
     * synchronously. The cached version is evicted if persistence fails.
     */
    public final void storagePut(K key, SyncContainer<V> given) {
        cache.compute(key, (k, ref) -> {
            ARFuture<SyncContainer<V>> existing = ref != null ? ref.get() : null;
            if (existing != null) {
                // Readers already waiting on a pending load receive this version instead of the
                // stored one; a completed future is simply replaced.
                existing.tryDone(given);
            }
            return new SoftReference<>(ARFuture.of(given));
        });
        // Persistence runs on the caller's thread, outside the compute lock.
        try {
            if (!dbPutApplied(key, given)) {
                invalidateFailedVersion(key, given);
            }
        } catch (Throwable failure) {
            // Only this exact version is evicted; a newer cached version stays.
            invalidateFailedVersion(key, given);
            Log.error("SyncMap.storagePut failed, cache invalidated", failure,
                    "ownerSid", given.getOwnerSid(), "seqNo", given.getSeqNo(), "deleted", given.isDeleted());
        }
    }

    /** Visits persisted entries of an owner after the given sequence; ALL_OWNERS visits every entry. */
    protected abstract void forEachStorageEntry(int ownerSid, long afterSeqNo, BiConsumer<K, SyncContainer<V>> consumer);

    /** Gets the latest effective value; tombstones and missing keys are represented by null. */
    public ARFuture<V> get(K key) {
        return this.storageGet(key).map(given -> given == null || given.isDeleted() ? null : given.getData());
    }

    private long getSeqNo(SyncContainer<V> c) {
        // A missing container counts as sequence 0.
        return c != null ? c.getSeqNo() : 0L;
    }

    private int getOwnerSid(SyncContainer<V> c) {
        return c != null ? c.getOwnerSid() : 0;
    }

    private boolean isDeleted(SyncContainer<V> c) {
        return c != null && c.isDeleted();
    }

    protected void sendToPeer(int target, byte[] data) {
        if (closed.get()) return;
        if (onSendToPeer != null) {
            onSendToPeer.accept(target, data);
        }
    }

    /**
     * Receives one peer RPC and dispatches it asynchronously. close waits for this task
     * through the same Phaser as local and replication work.
     */
    public void receiveFromPeer(int source, byte[] data) {
        if (closed.get() || data == null) return;
        SyncMapInternalApiRemote peer = peers.get(source);
        // An unknown source is added as a peer, which also sends it a full synchronization
        // request.
        if (peer == null) {
            addPeer(source);
            peer = peers.get(source);
        }
        if (peer == null) return;
        SyncMapInternalApiRemote localPeer = peer;
        MetaContext ctx = localPeer.getFastMetaContext();
        executeTrackedAsync(() -> {
            // The peer may have been removed or replaced between dispatch and run. A stale message
            // is dropped rather than decoded against the old context.
            if (closed.get() || peers.get(source) != localPeer) return;
            SyncMapInternalApi.META.makeLocal(ctx, new DataInOutStatic(data));
        });
    }

    // ----------------------------------------------------------------
    // Persistence and network operations outside cache locks
    // ----------------------------------------------------------------

    /** Writes asynchronously and reports whether this version was applied to storage. */
    protected ARFuture<Boolean> persistAsync(K key, SyncContainer<V> accepted) {
        ARFuture<Boolean> result = ARFuture.make();
        boolean scheduled = executeTrackedAsync(() -> {
            try {
                // Writes are made one at a time, and a version that a newer cached one replaced
                // meanwhile is not written, so an older version never lands after a newer one.
                synchronized (cache) {
                    SoftReference<ARFuture<SyncContainer<V>>> ref = cache.get(key);
                    ARFuture<SyncContainer<V>> future = ref != null ? ref.get() : null;
                    SyncContainer<V> current = future != null && future.isDone() ? future.getNow() : null;
                    boolean replaced = current != null && current != accepted
                            && mergeContainers(current, accepted) == current;
                    result.tryDone(!replaced && dbPutApplied(key, accepted));
                }
            } catch (Throwable failure) {
                Log.error("SyncMap persistence failed", failure,
                        "ownerSid", accepted.getOwnerSid(), "seqNo", accepted.getSeqNo(), "deleted", accepted.isDeleted());
                result.tryError(failure);
            }
        });
        // Not scheduled means the map is closing. Reporting false makes the caller evict the
        // version.
        if (!scheduled) result.tryDone(false);
        return result;
    }

    /** Persists first; broadcasts only successful entries. Failed entries are evicted. */
    private void persistAcceptedVersion(K key, SyncContainer<V> accepted, SyncPut broadcastData) {
        ARFuture<Boolean> persisted = persistAsync(key, accepted);
        persisted.addListener(done -> {
            // A version is removed from the cache when the write failed or was reported as not
            // applied, including when the map closed before the write could be scheduled.
            if (done.isError() || !Boolean.TRUE.equals(done.getNow())) {
                invalidateFailedVersion(key, accepted);
                return;
            }
            // The state vector and the high-water cache advance only after a successful write.
            // This keeps reconciliation requests from claiming sequences that storage lacks.
            stateVector.merge(accepted.getOwnerSid(), accepted.getSeqNo(), Math::max);
            dbMaxSeqNoCache.merge(accepted.getOwnerSid(), accepted.getSeqNo(), Math::max);
            // Remote puts pass null here, so a version received from a peer is stored but not sent
            // on again.
            if (broadcastData == null || closed.get()) return;
            for (var entry : peers.entrySet()) {
                try {
                    entry.getValue().putRemote(broadcastData);
                } catch (Throwable failure) {
                    Log.error("SyncMap replication send failed", failure,
                            "peerSid", entry.getKey(), "ownerSid", accepted.getOwnerSid(),
                            "seqNo", accepted.getSeqNo(), "deleted", accepted.isDeleted());
                }
            }
        });
    }

    /** Removes exactly the failed version, never a newer version inserted during persistence. */
    private void invalidateFailedVersion(K key, SyncContainer<V> failed) {
        cache.computeIfPresent(key, (k, ref) -> {
            ARFuture<SyncContainer<V>> future = ref != null ? ref.get() : null;
            SyncContainer<V> current = future != null && future.isDone() ? future.getNow() : null;
            // The comparison is by identity, so a newer or equal-but-distinct version stored
            // during persistence stays in place. Pending loader futures never match and are left
            // alone.
            return current == failed ? null : ref;
        });
    }

    /** Override when persistence owns resources. Called after tracked SyncMap work has finished. */
    protected void closePersistence() {
    }

    protected void executeAsync(ARunnable task) {
        // Starts a new thread per task. Overrides decide the execution model.
        new Thread(task).start();
    }

    // ----------------------------------------------------------------
    // Sync logic
    // ----------------------------------------------------------------

    public void putRemote(SyncPut data) {
        if (closed.get()) return;
        K key = keyMeta.deserialize(data.getKey());
        DataInOutStatic reader = new DataInOutStatic(data.getValue());
        SyncContainer<V> incoming = SyncContainer.deserialize(valueMeta, reader);
        if (incoming == null) return;
        // The stored version is loaded first, then re-read inside compute, because the cache may
        // have changed while loading.
        storageGet(key).to(possibleCurrent -> {
            AtomicReference<SyncContainer<V>> persistedRef = new AtomicReference<>();
            cache.compute(key, (k, ref) -> {
                ARFuture<SyncContainer<V>> future = ref != null ? ref.get() : null;
                SyncContainer<V> current = future != null && future.isDone() ? future.getNow() : null;
                SyncContainer<V> newValue = current == null ? incoming : mergeContainers(current, incoming);
                if (newValue == current) return ref;
                persistedRef.set(newValue);
                return new SoftReference<>(ARFuture.of(newValue));
            });
            SyncContainer<V> persisted = persistedRef.get();
            if (persisted == null) return;
            Log.trace("SyncMap.putRemote", "ownerSid", persisted.getOwnerSid(),
                    "seqNo", persisted.getSeqNo(), "deleted", persisted.isDeleted());
            persistAcceptedVersion(key, persisted, null);
        });
    }

    public void syncRequest(SyncRequest data) {
        // A requester of -1 makes each matching entry go to every known peer rather than one.
        syncRequest(data, -1);
    }

    private void syncRequest(SyncRequest data, int requester) {
        if (closed.get()) return;
        int[] sids = data.getSids();
        long[] seqNos = data.getSeqNos();
        if (sids == null || seqNos == null) return;
        // Sends one stored entry to the requester, or to every peer when there is no requester.
        BiConsumer<K, SyncContainer<V>> sendEntry = (k, current) -> {
            if (closed.get() || current == null) return;
            try {
                SyncPut reply = new SyncPut(keyMeta.serialize(k), serializeContainerWithData(k, current));
                // A non-negative requester gets the reply only while it is still a known peer.
                if (requester >= 0) {
                    SyncMapInternalApiRemote e = peers.get(requester);
                    if (e != null) sendReconciliationEntry(requester, reply);
                } else {
                    for (var e : peers.entrySet()) {
                        try {
                            sendReconciliationEntry(e.getKey(), reply);
                        } catch (Throwable sendFailure) {
                            logReconciliationEntryFailure(sendFailure, e.getKey(), k, current);
                        }
                    }
                }
            } catch (Throwable sendFailure) {
                logReconciliationEntryFailure(sendFailure, requester, k, current);
            }
        };

        // Empty arrays request a full replay of every owner from sequence 0.
        if (sids.length == 0 || seqNos.length == 0) {
            forEachStorageEntry(ALL_OWNERS, 0L, sendEntry);
            return;
        }

        // Pairs are read up to the shorter array, and extra entries in the longer one are ignored.
        for (int i = 0; i < Math.min(sids.length, seqNos.length); i++) {
            int ownerSid = sids[i];
            long requestedSeq = seqNos[i];
            forEachStorageEntry(ownerSid, requestedSeq, (k, current) -> {
                // Only entries newer than the requester's known sequence are sent.
                if (current != null && getSeqNo(current) > requestedSeq) sendEntry.accept(k, current);
            });
        }
    }

    private void logReconciliationEntryFailure(Throwable failure, int peerSid, K key, SyncContainer<V> current) {
        Log.error("SyncMap reconciliation entry send failed", failure,
                "peerSid", peerSid, "ownerSid", current.getOwnerSid(),
                "seqNo", current.getSeqNo(), "deleted", current.isDeleted());
    }

    /** Sends one reconciliation entry to a known peer. Subclasses may override transport-specific fan-out. */
    protected void sendReconciliationEntry(int peerSid, SyncPut reply) {
        SyncMapInternalApiRemote e = peers.get(peerSid);
        if (e != null) e.putRemote(reply);
    }

    private byte[] serializeContainerWithData(K key, SyncContainer<V> c) {
        DataInOut d = new DataInOut();
        SyncContainer.serialize(c, valueMeta, d);
        return d.toArray();
    }

    public void addPeer(int sid) {
        if (closed.get()) return;
        SyncMapInternalApiRemote peer = peers.get(sid);
        if (peer == null) {
            SyncMapInternalApiRemote created = createRemote(sid);
            // putIfAbsent keeps a single remote per sid when two callers race. The loser's remote
            // is discarded.
            SyncMapInternalApiRemote existing = peers.putIfAbsent(sid, created);
            peer = existing != null ? existing : created;
        }
        try {
            // Sent on every call, including for an existing peer.
            peer.syncRequest(new SyncRequest(new int[0], new long[0]));
        } catch (Throwable failure) {
            // A temporarily unavailable peer is not fatal; periodic reconciliation retries later.
            Log.error("SyncMap full synchronization request failed", failure, "peerSid", sid);
        }
    }

    public void requestKey(K key) {
        byte[] serialized = keyMeta.serialize(key);
        for (var peer : peers.values()) {
            try {
                peer.requestEntry(serialized);
            } catch (Throwable failure) {
                Log.error("SyncMap entry request failed", failure);
            }
        }
    }

    private void requestEntry(byte[] serializedKey, int requester) {
        SyncMapInternalApiRemote peer = peers.get(requester);
        // Requests from unknown peers are ignored, and a missing key sends no reply.
        if (peer == null) return;
        K key = keyMeta.deserialize(serializedKey);
        storageGet(key).to(c -> {
            if (c == null) return;
            peer.putRemote(new SyncPut(serializedKey, serializeContainerWithData(key, c)));
        });
    }

    private SyncMapInternalApiRemote createRemote(int serverId) {
        AutoFlushContext ctx = new AutoFlushContext();
        ctx.localApi = new SyncMapInternalApi() {
            // Captured so incoming calls from this remote are attributed to the right peer.
            private final int peerId = serverId;

            @Override
            public void putRemote(SyncPut data) {
                SyncMap.this.putRemote(data);
            }

            @Override
            public void syncRequest(SyncRequest data) {
                SyncMap.this.syncRequest(data, peerId);
            }

            @Override
            public void requestEntry(byte[] key) {
                SyncMap.this.requestEntry(key, peerId);
            }
        };
        // Outgoing data passes through sendToPeer, which drops it after close.
        ctx.onFlushData(data -> sendToPeer(serverId, data));
        return ctx.makeRemote(SyncMapInternalApi.META);
    }

    public void removePeer(int serverId) {
        // Messages from this peer that are already queued are dropped by the identity check in
        // receiveFromPeer.
        peers.remove(serverId);
    }

    // ----------------------------------------------------------------
    // API
    // ----------------------------------------------------------------

    /** Creates and replicates the next LWW version for the local node. Old caller futures remain unchanged. */
    public void put(K key, V newData) {
        applyLocalMutation(key, newData, false);
    }

    /** Deletes only a currently present non-tombstone; deleting an absent key does not create a version. */
    public void delete(K key) {
        if (closed.get()) return;
        storageGet(key).to(c -> {
            // The tombstone keeps the last data. An absent key or an existing tombstone creates no
            // version. The sequence is taken only when the load completes.
            if (c != null && !c.isDeleted()) applyLocalMutation(key, c.getData(), true);
        });
    }

    private void applyLocalMutation(K key, V value, boolean deleted) {
        if (closed.get()) return;
        // Taken before the merge, so a losing mutation still uses up a sequence number.
        long seq = localSeqNoCounter.incrementAndGet();
        SyncContainer<V> mutation = new SyncContainer<>(value, mySid, seq, deleted);
        // The stored version is loaded first, so a key not yet cached is compared against storage.
        storageGet(key).addListener(loaded -> {
            AtomicReference<SyncContainer<V>> persistedRef = new AtomicReference<>();
            cache.compute(key, (k, ref) -> {
                ARFuture<SyncContainer<V>> future = ref != null ? ref.get() : null;
                SyncContainer<V> current = future != null && future.isDone() ? future.getNow() : null;
                // A local mutation can lose here. If the cache holds seq 40 from sid 2 and this
                // node's counter gives seq 6, current is kept and nothing is persisted or
                // broadcast. A key whose load failed reads as absent.
                SyncContainer<V> newValue = current == null ? mutation : mergeContainers(current, mutation);
                if (newValue == current) return ref;
                persistedRef.set(newValue);
                return new SoftReference<>(ARFuture.of(newValue));
            });
            SyncContainer<V> persisted = persistedRef.get();
            if (persisted == null) return;
            SyncPut broadcastData = new SyncPut(keyMeta.serialize(key), serializeContainerWithData(key, persisted));
            Log.trace("SyncMap.notifyChanged", "peers", peers.size(), "ownerSid", persisted.getOwnerSid(),
                    "seqNo", persisted.getSeqNo(), "deleted", persisted.isDeleted());
            persistAcceptedVersion(key, persisted, broadcastData);
        });
    }

    private void broadcastSyncRequest() {
        if (closed.get() || peers.isEmpty()) return;
        // The round counter starts at 0, so the first full replay is at round 60. With the
        // one-second tick this is about once a minute.
        long round = reconciliationRound.incrementAndGet();
        // Every 60th round asks for a full replay; other rounds send the state vector.
        // Call requestFullReconciliation when immediate complete repair is required.
        sendReconciliationRequest(round % 60 == 0);
    }

    /** Requests a complete replay through the normal peer transport. */
    public final void requestFullReconciliation() {
        sendReconciliationRequest(true);
    }

    private void sendReconciliationRequest(boolean fullScan) {
        if (closed.get() || peers.isEmpty()) return;
        SyncRequest request;
        if (fullScan) {
            request = new SyncRequest(new int[0], new long[0]);
        } else {
            List<Map.Entry<Integer, Long>> snapshot = new ArrayList<>(stateVector.entrySet());
            // In delta mode nothing is sent until at least one owner sequence is known.
            if (snapshot.isEmpty()) return;
            int[] sids = new int[snapshot.size()];
            long[] seqNos = new long[snapshot.size()];
            // Each state-vector entry becomes one index pair. For example, {1=10, 2=4} gives sids
            // [1, 2] and seqNos [10, 4], in map iteration order.
            for (int i = 0; i < snapshot.size(); i++) {
                var entry = snapshot.get(i);
                sids[i] = entry.getKey();
                seqNos[i] = entry.getValue();
            }
            request = new SyncRequest(sids, seqNos);
        }
        for (var e : peers.entrySet()) {
            try {
                e.getValue().syncRequest(request);
            } catch (Throwable failure) {
                Log.error("SyncMap reconciliation request failed", failure,
                        "peerSid", e.getKey(), "full", fullScan);
            }
        }
    }

    /** Returns a completed value only when available synchronously, for wait-free callers. */
    public final V getData(K key) {
        // Does not wait, so it also returns what getNow gives for a pending load.
        return get(key).getNow();
    }

    /** Runs a task asynchronously and tracks it so close can wait for it. */
    private boolean executeTrackedAsync(ARunnable task) {
        if (closed.get()) return false;
        // Registering before the task starts keeps close from finishing while this task is still
        // queued. Closed is checked again afterwards because close may have run between the first
        // check and the registration.
        int registered = asyncTasks.register();
        if (registered < 0 || closed.get()) {
            if (registered >= 0) asyncTasks.arriveAndDeregister();
            return false;
        }
        try {
            executeAsync(() -> {
                try {
                    task.run();
                } finally {
                    asyncTasks.arriveAndDeregister();
                }
            });
            return true;
        } catch (Throwable failure) {
            // Without this deregistration, a failed thread start would leave one party registered
            // forever, and close would never return.
            asyncTasks.arriveAndDeregister();
            throw failure;
        }
    }
}
