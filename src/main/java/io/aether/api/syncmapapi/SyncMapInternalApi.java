/*
 * Declares a one-way remote interface of three commands for a synchronized map, together with its
 * FastMetaApi codec. On the receiving side, makeLocal reads a stream of commands, each a one-byte
 * ID (3 putRemote, 4 syncRequest, 5 requestEntry) followed by its argument. It invokes the local
 * implementation between the context's before and after hooks. On the sending side, makeRemote
 * returns a proxy that encodes each call the same way into a buffer and hands it to the context as
 * a lazily written packet. The ID numbers must stay identical across makeLocal, makeRemote and
 * isValidCommand.
 */
package io.aether.api.syncmapapi;

import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.LazyPacket;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;

public interface SyncMapInternalApi {
	
	void putRemote(SyncPut data);
	/**
	 * makeLocal calls these arguments-object overloads. By default they unwrap the argument and
	 * forward to the plain method.
	 */
	default void  putRemote(SyncMapInternalApiPutRemoteArguments __arguments){
		putRemote(__arguments.getData());
	}

	void syncRequest(SyncRequest data);
	default void  syncRequest(SyncMapInternalApiSyncRequestArguments __arguments){
		syncRequest(__arguments.getData());
	}

	void requestEntry(byte[] key);
	default void  requestEntry(SyncMapInternalApiRequestEntryArguments __arguments){
		requestEntry(__arguments.getKey());
	}

	
	public static final FastMetaApi<SyncMapInternalApi,SyncMapInternalApiRemote> META = new FastMetaApi<SyncMapInternalApi,SyncMapInternalApiRemote>() {
		@Override public void makeLocal(MetaContext context, DataIn in) {
			SyncMapInternalApi localApi=(SyncMapInternalApi) context.getLocalApi();

			// Processes commands back to back until the input is exhausted or an API switch is
			// requested.
			while(in.isReadable()) {
				byte commandId = in.readByte();
				switch (commandId) {
					case 3: {
						SyncPut data = SyncPut.META.deserialize(context, in);
						SyncMapInternalApiPutRemoteArguments arguments = new SyncMapInternalApiPutRemoteArguments(data);
						String[] argsNames = {"data"};
						Object[] argsValues = {data};
						context.invokeLocalMethodBefore("putRemote", argsNames, argsValues);
						localApi.putRemote(arguments);
						context.invokeLocalMethodAfter("putRemote", null, argsNames, argsValues);
						break;
					}
					case 4: {
						SyncRequest data = SyncRequest.META.deserialize(context, in);
						SyncMapInternalApiSyncRequestArguments arguments = new SyncMapInternalApiSyncRequestArguments(data);
						String[] argsNames = {"data"};
						Object[] argsValues = {data};
						context.invokeLocalMethodBefore("syncRequest", argsNames, argsValues);
						localApi.syncRequest(arguments);
						context.invokeLocalMethodAfter("syncRequest", null, argsNames, argsValues);
						break;
					}
					case 5: {
						int __arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
						// The length is a packed number read from the stream and is rejected if
						// negative or larger than the bytes still readable. For example, a claimed
						// 1000 with 12 bytes left drops the connection before any array is
						// allocated.
						if (__arraySize < 0 || __arraySize > in.getSizeForRead()) {
							throw new SecurityConnectionDropException("Invalid array size: " + __arraySize);
						}
						byte[] key = new byte[__arraySize];
						in.read(key);
						SyncMapInternalApiRequestEntryArguments arguments = new SyncMapInternalApiRequestEntryArguments(key);
						String[] argsNames = {"key"};
						Object[] argsValues = {key};
						context.invokeLocalMethodBefore("requestEntry", argsNames, argsValues);
						localApi.requestEntry(arguments);
						context.invokeLocalMethodAfter("requestEntry", null, argsNames, argsValues);
						break;
					}

					// Any ID other than 3, 4 or 5 drops the connection, and the remaining bytes
					// are not read.
					default:
						throw new SecurityConnectionDropException("Unknown command ID: " + commandId);
				}

				
				// Checked after every command. If the context switches to another API, the rest of
				// the input goes to that API's makeLocal, but only when bytes remain, and this
				// loop stops. This lets one input carry commands for two APIs.
				FastMetaApi<?,?> nextApi=context.applyLocalApiSwitch();
				if(nextApi!=null){
					if(in.isReadable()==true){
						nextApi.makeLocal(context,in);
					}
					break;
				}
			}
		}

		@Override public SyncMapInternalApiRemote makeRemote(MetaContext context){
			return new SyncMapInternalApiRemote() {
				
				@Override public MetaContext getFastMetaContext() {
					return context;
				}
				
				@Override public void putRemote(SyncPut data) {
					DataInOut dataOut=new DataInOut();
					dataOut.writeByte(3);
					String[] argsNames={"data"};
					Object[] argsValues={data};
					// The after-hook runs before the argument is serialized and before the packet
					// is sent.
					context.invokeRemoteMethodAfter("putRemote",null,argsNames,argsValues);
					SyncPut.META.serialize(context,data,dataOut);

					// The packet's size and content both come from the already filled buffer,
					// which is written whole when the packet is serialized.
					context.sendToRemote(new LazyPacket() {
						@Override public int size() {
							return dataOut.getSizeForRead();
						}

						@Override public void serialize(DataOut _o) {
							_o.write(dataOut);
						}
					});
				}

				@Override public void syncRequest(SyncRequest data) {
					DataInOut dataOut=new DataInOut();
					dataOut.writeByte(4);
					String[] argsNames={"data"};
					Object[] argsValues={data};
					context.invokeRemoteMethodAfter("syncRequest",null,argsNames,argsValues);
					SyncRequest.META.serialize(context,data,dataOut);

					context.sendToRemote(new LazyPacket() {
						@Override public int size() {
							return dataOut.getSizeForRead();
						}

						@Override public void serialize(DataOut _o) {
							_o.write(dataOut);
						}
					});
				}

				@Override public void requestEntry(byte[] key) {
					DataInOut dataOut=new DataInOut();
					dataOut.writeByte(5);
					String[] argsNames={"key"};
					Object[] argsValues={key};
					context.invokeRemoteMethodAfter("requestEntry",null,argsNames,argsValues);
					// Mirrors command 5 in makeLocal: a packed length followed by the raw bytes. A
					// null key fails at key.length.
					SerializerPackNumber.INSTANCE.put(dataOut,key.length);
					dataOut.write(key);

					context.sendToRemote(new LazyPacket() {
						@Override public int size() {
							return dataOut.getSizeForRead();
						}

						@Override public void serialize(DataOut _o) {
							_o.write(dataOut);
						}
					});
				}

				
			};
		}

		// Must accept exactly the IDs handled by makeLocal's switch.
		public boolean isValidCommand(int commandId) {
			switch(commandId){
				case 3:
				case 4:
				case 5:
					return true;
				default:
					return false;
			}
		}
	};
	
}
