/*
 * Holds two parallel arrays compared by content. META writes and reads them as two count-prefixed
 * runs of fixed-width numbers: the sids as ints and then the sequences as longs.
 */
package io.aether.api.syncmapapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Arrays;
import java.util.Objects;

/**
 * A reconciliation request: for each owner sid in sids, the sequence known at the same index in
 * seqNos. Empty arrays ask for every entry.
 */
public class SyncRequest implements ToString{

	protected final int[] sids;
	protected final long[] seqNos;

	/**
	 * Nothing here checks that the two arrays have the same length. The wire form carries a
	 * separate count for each array.
	 */
	public SyncRequest(int[] sids, long[] seqNos){
		this.sids=sids;
		this.seqNos=seqNos;
	}

	public int[] getSids(){
		return sids;
	}

	public long[] getSeqNos(){
		return seqNos;
	}

	/**
	 * Arrays.equals makes two requests equal when their elements match, and hashCode uses the
	 * content hashes so it agrees with this.
	 */
	@Override public boolean equals(Object o){
        if (this == o) return true;
		if (o == null || !(o instanceof SyncRequest)) return false;
		SyncRequest that=(SyncRequest) o;
		return Arrays.equals(sids,that.sids) && Arrays.equals(seqNos,that.seqNos);
	}

	@Override public int hashCode(){
		return Objects.hash(Arrays.hashCode(sids), Arrays.hashCode(seqNos));
	}

	@Override public String toString(){
		return toString2();
	}

	@Override public AString toAString(AString sb){
		sb.add("SyncRequest(");
		sb.add("sids:");sb.add(sids);
		sb.add(", ");
		sb.add("seqNos:");sb.add(seqNos);
		sb.add(')');
		return sb;
	}

	/**
	 * Each array is a packed element count followed by its elements, four bytes a sid and eight
	 * a sequence. A count beyond the bytes left drops the connection.
	 */
	public static final FastMetaType<SyncRequest> META = new FastMetaType<SyncRequest>() {
		@Override public void serialize(MetaContext context, SyncRequest obj, DataOut out) {
			// The prefix is an element count, not a byte count. Three sids, for example, write a
			// count of 3 followed by 12 bytes.
			SerializerPackNumber.INSTANCE.put(out,obj.sids.length);
			for(int el:obj.sids){
				out.writeInt(el);
			}
			SerializerPackNumber.INSTANCE.put(out,obj.seqNos.length);
			for(long el:obj.seqNos){
				out.writeLong(el);
			}
		}

		@Override public SyncRequest deserialize(MetaContext context, DataIn in) {
			int __arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
			// The bytes left are divided by four because each sid takes four bytes. With 10 bytes
			// unread, any count above 2 drops the connection before an array is allocated.
			if (__arraySize < 0 || __arraySize > in.getSizeForRead() / 4) {
				throw new SecurityConnectionDropException("Invalid array size: " + __arraySize);
			}
			int[] sids = new int[__arraySize];
			for(int i=0;i<__arraySize;i++){
				sids[i]=in.readInt();
			}
			__arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
			// Each sequence takes eight bytes, and the check uses what remains after the sids.
			// With 20 bytes left, at most 2 sequences are accepted.
			if (__arraySize < 0 || __arraySize > in.getSizeForRead() / 8) {
				throw new SecurityConnectionDropException("Invalid array size: " + __arraySize);
			}
			long[] seqNos = new long[__arraySize];
			for(int i=0;i<__arraySize;i++){
				seqNos[i]=in.readLong();
			}
			return new SyncRequest(sids,seqNos);
		}
	};
}
