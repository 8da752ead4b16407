/*
 * Pairs two byte arrays and compares them by content. META writes and reads them as two
 * length-prefixed byte runs, key first and then value, and both directions must keep that order.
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
 * One version of a SyncMap entry: the serialized key and the serialized container. Neither is
 * null.
 */
public class SyncPut implements ToString{

	protected final byte[] key;
	protected final byte[] value;

	public SyncPut(byte[] key, byte[] value){
		if(key==null) throw new NullPointerException("Field 'key' cannot be null.");
		if(value==null) throw new NullPointerException("Field 'value' cannot be null.");
		this.key=key;
		this.value=value;
	}

	public byte[] getKey(){
		return key;
	}

	public byte[] getValue(){
		return value;
	}

	/**
	 * Compares contents with Arrays.equals, so two puts read from separate buffers are equal when
	 * their bytes match. hashCode combines the content hashes to agree with this.
	 */
	@Override public boolean equals(Object o){
        if (this == o) return true;
		if (o == null || !(o instanceof SyncPut)) return false;
		SyncPut that=(SyncPut) o;
		return Arrays.equals(key,that.key) && Arrays.equals(value,that.value);
	}

	@Override public int hashCode(){
		return Objects.hash(Arrays.hashCode(key), Arrays.hashCode(value));
	}

	@Override public String toString(){
		return toString2();
	}

	@Override public AString toAString(AString sb){
		sb.add("SyncPut(");
		sb.add("key:");sb.add(key);
		sb.add(", ");
		sb.add("value:");sb.add(value);
		sb.add(')');
		return sb;
	}

	/**
	 * Each array is a packed length followed by its bytes. A length beyond the bytes left drops
	 * the connection.
	 */
	public static final FastMetaType<SyncPut> META = new FastMetaType<SyncPut>() {
		@Override public void serialize(MetaContext context, SyncPut obj, DataOut out) {
			// The length is written as a packed number ahead of the bytes. For example, a 3-byte
			// key is written as one byte holding 3 and then the three key bytes.
			SerializerPackNumber.INSTANCE.put(out,obj.key.length);
			out.write(obj.key);
			SerializerPackNumber.INSTANCE.put(out,obj.value.length);
			out.write(obj.value);
		}

		@Override public SyncPut deserialize(MetaContext context, DataIn in) {
			// The packed value is a long, and intValue can turn one above the int range into a
			// negative number, which is why negatives are rejected too.
			int __arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
			// The length is checked against the bytes still unread before the array is allocated,
			// so a corrupt length cannot force a large allocation.
			if (__arraySize < 0 || __arraySize > in.getSizeForRead()) {
				throw new SecurityConnectionDropException("Invalid array size: " + __arraySize);
			}
			byte[] key = new byte[__arraySize];
			in.read(key);
			__arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
			// The value length is checked against what remains after the key has been read.
			if (__arraySize < 0 || __arraySize > in.getSizeForRead()) {
				throw new SecurityConnectionDropException("Invalid array size: " + __arraySize);
			}
			byte[] value = new byte[__arraySize];
			in.read(value);
			return new SyncPut(key,value);
		}
	};
}
