package io.aether.api.syncmapapi;

/**
 * Wraps the single argument of requestEntry. The key is never null.
 */
public class SyncMapInternalApiRequestEntryArguments{

	protected final byte[] key;

	public SyncMapInternalApiRequestEntryArguments(byte[] key){
		if(key==null) throw new NullPointerException("Field 'key' cannot be null.");
		this.key=key;
	}

	public byte[] getKey(){
		return key;
	}
}
