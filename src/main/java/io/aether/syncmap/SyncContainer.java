package io.aether.syncmap;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

/**
 * An immutable container that wraps a value with synchronization metadata.
 *
 * <p>SyncContainer enables version tracking and deletion semantics for synchronized maps.
 * Each container holds:
 *
 * <ul>
 *   <li>The actual data payload
 *   <li>An owner SID identifying which instance owns this entry
 *   <li>A sequence number for version tracking
 *   <li>A deletion flag for removal semantics (tombstones)
 * </ul>
 *
 * <p>The container is immutable and uses a "wither" pattern for creating modified copies.
 *
 * @param <V> the type of data being synchronized
 */
public class SyncContainer<V> {

    /** The data payload. */
    private final V data;

    /** SID of the instance that owns/created this entry. */
    private final int ownerSid;

    /** Sequence number indicating the version of this entry. */
    private final long seqNo;

    /** Whether this entry has been deleted (tombstone). */
    private final boolean deleted;

    /**
     * Creates a new SyncContainer.
     *
     * @param data the data payload
     * @param ownerSid SID of the owning instance
     * @param seqNo sequence number for version tracking
     * @param deleted whether this is a deletion tombstone
     */
    public SyncContainer(V data, int ownerSid, long seqNo, boolean deleted) {
        // No field is checked. Data may be null and seqNo may be any value, including a negative
        // one. The payload object is stored as given, so it stays shared with the caller.
        this.data = data;
        this.ownerSid = ownerSid;
        this.seqNo = seqNo;
        this.deleted = deleted;
    }

    /**
     * Returns the data payload.
     *
     * @return the data
     */
    public V getData() {
        return data;
    }

    /**
     * Returns the SID of the owning instance.
     *
     * @return owner SID
     */
    public int getOwnerSid() {
        return ownerSid;
    }

    /**
     * Returns the sequence number.
     *
     * @return sequence number
     */
    public long getSeqNo() {
        return seqNo;
    }

    /**
     * Returns whether this entry is marked as deleted.
     *
     * @return true if deleted (tombstone)
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Creates a new container with updated data.
     *
     * @param newData the new data
     * @return new container with the updated data value, preserving other fields
     */
    public SyncContainer<V> withData(V newData) {
        // Every wither builds a new instance, even when the value is unchanged, and never changes
        // this one.
        return new SyncContainer<>(newData, ownerSid, seqNo, deleted);
    }

    /**
     * Creates a new container with updated sequence number.
     *
     * @param newSeqNo the new sequence number
     * @return new container with the updated sequence number, preserving other fields
     */
    public SyncContainer<V> withSeqNo(long newSeqNo) {
        return new SyncContainer<>(data, ownerSid, newSeqNo, deleted);
    }

    /**
     * Creates a new container with updated owner.
     *
     * @param newOwnerSid the new owner SID
     * @return new container with the updated owner SID, preserving other fields
     */
    public SyncContainer<V> withOwnerSid(int newOwnerSid) {
        return new SyncContainer<>(data, newOwnerSid, seqNo, deleted);
    }

    /**
     * Creates a new container with updated deleted flag.
     *
     * @param newDeleted the new deleted state
     * @return new container with the updated deleted flag, preserving other fields
     */
    public SyncContainer<V> withDeleted(boolean newDeleted) {
        return new SyncContainer<>(data, ownerSid, seqNo, newDeleted);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The raw instanceof check ignores V. Two containers with different type arguments are
        // equal if all four fields match.
        if (!(o instanceof SyncContainer)) return false;
        SyncContainer<?> that = (SyncContainer<?>) o;
        // A null data compares equal to another null data through Objects.equals.
        return ownerSid == that.ownerSid
                && seqNo == that.seqNo
                && deleted == that.deleted
                && Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal containers always hash alike.
        return Objects.hash(data, ownerSid, seqNo, deleted);
    }

    @Override
    public String toString() {
        return "SyncContainer{"
                + "data="
                + data
                + ", ownerSid="
                + ownerSid
                + ", seqNo="
                + seqNo
                + ", deleted="
                + deleted
                + '}';
    }

    /**
     * Serializes a SyncContainer to the given DataOut stream.
     *
     * <p>Format: ownerSid (int), seqNo (long), deleted (boolean), data (via dataMeta).
     *
     * @param container the container to serialize
     * @param dataMeta the FastMetaType for the data payload
     * @param out the output stream
     * @param <V> the data type
     */
    public static <V> void serialize(SyncContainer<V> container, FastMetaType<V> dataMeta, DataOut out) {
        out.writeInt(container.ownerSid);
        out.writeLong(container.seqNo);
        out.writeBoolean(container.deleted);
        // The payload goes last, after the fixed-width header. Only dataMeta knows how many bytes
        // it takes.
        dataMeta.serialize(MetaContext.STUB, container.data, out);
    }

    /**
     * Deserializes a SyncContainer from the given DataIn stream.
     *
     * @param dataMeta the FastMetaType for the data payload
     * @param in the input stream
     * @param <V> the data type
     * @return the deserialized container
     */
    public static <V> SyncContainer<V> deserialize(FastMetaType<V> dataMeta, DataIn in) {
        // Fields are read in exactly the order serialize writes them: ownerSid, seqNo, deleted,
        // then the payload. Any change to one method's order must be made in the other, or every
        // later field is read from the wrong bytes.
        int ownerSid = in.readInt();
        long seqNo = in.readLong();
        boolean deleted = in.readBoolean();
        V data = dataMeta.deserialize(MetaContext.STUB, in);
        return new SyncContainer<>(data, ownerSid, seqNo, deleted);
    }
}
