/*
 * Describes a little-endian byte source whose default methods build every multi-byte and string
 * read from readUByte, one byte at a time, low byte first. Implementers supply readUByte,
 * getSizeForRead and indexOf. The defaults do not check availability themselves, so readUByte or
 * an overriding read decides what happens when data runs out.
 */
package io.aether.utils.dataio;

import org.jetbrains.annotations.NotNull;

public interface DataIn {
    int getSizeForRead();

    default int read(byte @NotNull[] bytes){
        return read(bytes, 0, bytes.length);
    }
    default int read(int @NotNull[] ints){
        return read(ints, 0, ints.length);
    }

    /**
     * Reads len bytes, cut short only by the end of the array and not by the data available, and
     * returns the number of array slots filled.
     */
    default int read(byte @NotNull[] bytes, int offset, int len){
        int endIndex = Math.min(offset + len, bytes.length);
        for (int i = offset; i < endIndex; i++){
            bytes[i] = readByte();
        }
        return endIndex - offset;
    }

    /**
     * Each int consumes four bytes through readInt, and the return value counts ints.
     */
    default int read(int @NotNull[] ints, int offset, int len){
        int endIndex = Math.min(offset + len, ints.length);
        for (int i = offset; i < endIndex; i++){
            ints[i] = readInt();
        }
        return endIndex - offset;
    }

    default boolean isEmpty(){
        return getSizeForRead() == 0;
    }
    default void skipBytes(int count){
        for (int i = 0; i < count; i++) readUByte();
    }

    default boolean isReadable(){
        return getSizeForRead() != 0;
    }
    default boolean readBoolean() {
        return readUByte() != 0;
    }
    default byte readByte(){
        return (byte) readUByte();
    }
    int readUByte();

    /**
     * The result is sized length, but its write position is set to what read returned. Overrides
     * of read that stop at the available bytes therefore give a shorter result.
     */
    default DataIO readSubData(int length){
        DataInOutStatic res = new DataInOutStatic(length);
        res.setWritePos(read(res.data));
        return res;
    }

    default short readShort(){
        return (short) readUShort();
    }
    default int readUShort() {
        int res = 0;
        for (int i = 0; i < 2; i++){
            res |= ((readUByte() & 0xFF) << 8*i);
        }
        return res;
    }
    default char readChar(){
        return (char) readUByte();
    }
    default int readInt(){
        int res = 0;
        // Assembles the value little-endian: bytes 04 03 02 01 give 0x01020304, and the last byte
        // lands in the sign bit.
        for (int i = 0; i < 4; i++){
            res |= (readUByte() << 8*i);
        }
        return res;
    }
    /**
     * Widened to long so the unsigned value survives: bytes FF FF FF FF give 4294967295, where
     * readInt gives -1.
     */
    default long readUInt(){
        long res = 0;
        for (int i = 0; i < 4; i++){
            res |= (long) readUByte() << 8*i;
        }
        return res;
    }
    default long readLong(){
        long res = 0;
        for (int i = 0; i < 8; i++){
            res |= (long) readUByte() << 8*i;
        }
        return res;
    }
    default float readFloat(){
        return Float.intBitsToFloat(readInt());
    }
    default double readDouble(){
        return Double.longBitsToDouble(readLong());
    }
    default String readString1(){
        // The length is one unsigned byte, so at most 255 bytes are read; they are decoded with
        // the platform default charset.
        int len = readUByte();
        byte[] data = new byte[len];
        read(data);
        return new String(data);
    }
    default byte[] toArray() {
        // Consumes the bytes it copies.
        byte[] copy = new byte[getSizeForRead()];
        read(copy);
        return copy;
    }
    default void skipAllBytes(){
        int count = getSizeForRead();
        for (int i = 0; i < count; i++){
            readUByte();
        }
    }

    int indexOf(int limit, byte val);

    default byte[] readBytes(int len){
        var res = new byte[len];
        read(res);
        return res;
    }
}
