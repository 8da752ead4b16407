/*
 * Holds the single SyncPut argument of the putRemote command as an immutable, non-null value with
 * value-based equality and a binary codec. META_BODY writes just the SyncPut encoding, with no
 * header of its own. META wraps META_BODY so that failures surface as
 * SecurityConnectionDropException.
 */
package io.aether.api.syncmapapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class SyncMapInternalApiPutRemoteArguments implements ToString{

	protected final SyncPut data;

	public SyncMapInternalApiPutRemoteArguments(SyncPut data){
		// Rejecting null here also makes deserialization fail if SyncPut decoding yields null,
		// since the resulting NullPointerException is caught below as a body error.
		if(data==null) throw new NullPointerException("Field 'data' cannot be null.");
		this.data=data;
	}

	public SyncPut getData(){
		return data;
	}

	@Override public boolean equals(Object o){
        if (this == o) return true;
		if (o == null || !(o instanceof SyncMapInternalApiPutRemoteArguments)) return false;
		SyncMapInternalApiPutRemoteArguments that=(SyncMapInternalApiPutRemoteArguments) o;
		// Equality and hash both depend only on data, so two wrappers of equal SyncPut values
		// behave alike as map keys.
		return Objects.equals(data,that.data);
	}

	@Override public int hashCode(){
		return Objects.hash(data);
	}

	@Override public String toString(){
		return toString2();
	}

	@Override public AString toAString(AString sb){
		sb.add("SyncMapInternalApiPutRemoteArguments(");
		sb.add("data:");sb.add(data);
		sb.add(')');
		return sb;
	}

	public static final FastMetaType<SyncMapInternalApiPutRemoteArguments> META_BODY = new FastMetaType<SyncMapInternalApiPutRemoteArguments>() {
		@Override public void serialize(MetaContext context, SyncMapInternalApiPutRemoteArguments obj, DataOut out) {
			SyncPut.META.serialize(context,obj.data,out);
		}

		@Override public SyncMapInternalApiPutRemoteArguments deserialize(MetaContext context, DataIn in) {
			// Any Exception from decoding or from construction becomes a connection drop that
			// keeps only the original message.
			try {
				SyncPut data = SyncPut.META.deserialize(context,in);
				return new SyncMapInternalApiPutRemoteArguments(data);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};

	public static final FastMetaType<SyncMapInternalApiPutRemoteArguments> META = new FastMetaType<SyncMapInternalApiPutRemoteArguments>() {
		@Override public void serialize(MetaContext context, SyncMapInternalApiPutRemoteArguments obj, DataOut out) {
			META_BODY.serialize(context, obj, out);
		}

		@Override public SyncMapInternalApiPutRemoteArguments deserialize(MetaContext context, DataIn in) {
			try{
				return META_BODY.deserialize(context,in);
			}catch(SecurityConnectionDropException se){
				throw se;
			}catch(Exception e){
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};
}
