package io.aether.api.syncmapapi;

/**
 * Wraps the single argument of syncRequest. The data is never null.
 */
public class SyncMapInternalApiSyncRequestArguments{

	protected final SyncRequest data;

	public SyncMapInternalApiSyncRequestArguments(SyncRequest data){
		if(data==null) throw new NullPointerException("Field 'data' cannot be null.");
		this.data=data;
	}

	public SyncRequest getData(){
		return data;
	}
}
