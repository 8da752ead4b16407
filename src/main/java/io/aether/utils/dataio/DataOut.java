/*
 * Describes a little-endian byte sink whose default methods build every wider write from
 * writeByte, low byte first. The defaults treat the sink as unbounded unless isWritable or
 * getSizeForWrite is overridden. The bulk writes report how much was accepted, and the write
 * overloads for DataInOut and DataInOutStatic use that count to advance the source read cursor.
 */
package io.aether.utils.dataio;

import io.aether.utils.HexUtils;

import org.jetbrains.annotations.NotNull;

public interface DataOut {

    default void write(byte @NotNull[] bytes){
        int written = write(bytes, 0, bytes.length);
        // Checked only when assertions are enabled; otherwise a short write into a bounded sink
        // goes unreported.
        assert written == bytes.length;
    }

    default void write(int @NotNull[] ints){
        int written = write(ints, 0, ints.length);
        assert written == ints.length;
    }

    default int write(byte @NotNull[] bytes, int off, int len){
        // Stops at the first byte that finds no room and returns how many bytes went in.
        for (int i = off; i < off + len; i++){
            if (!isWritable()) return i - off;
            writeByte(bytes[i]);
        }
        return len;
    }
    default int write(int @NotNull[] ints, int off, int len){
        for (int i = off; i < off + len; i++){
            // Stops before an int that would not fully fit, so no int is split; the return value
            // counts ints, not bytes.
            if (getSizeForWrite() < 4) return i - off;
            writeInt(ints[i]);
        }
        return len;
    }

    default void clear() {}

    default void writeBoolean(boolean value){
        writeByte(value ? 1 : 0);
    }
    void writeByte(int value);

    default void writeShort(int value) {
        writeShort((short) value);
    }
    default void writeShort(short value) {
        // Low byte first: 0x0102 writes 02, then 01.
        writeByte((byte) value);
        writeByte((byte) (value >>> 8));
    }
    default void writeChar(char value){
        // Keeps only the low eight bits, matching the one-byte readChar.
        writeByte((byte) value);
    }
    default void writeInt(int value){
        // writeInt(0x01020304) writes 0x0304 and then 0x0102, giving the bytes 04 03 02 01.
        writeShort((short) value);
        writeShort((short) (value >>> 16));
    }
    default void writeLong(long value){
        writeInt((int) value);
        writeInt((int) (value >>> 32));
    }

    default void writeFloat(float value){
        writeInt(Float.floatToIntBits(value));
    }
    default void writeDouble(double value){
        writeLong(Double.doubleToLongBits(value));
    }


    default boolean isWritable(){
        return true;
    }
    default int getSizeForWrite(){
        return Integer.MAX_VALUE;
    }

    default void writeHexBytes(String hex){
        write(HexUtils.hexToBytes(hex));
    }

    default void write(@NotNull DataInOut data){
        // The bytes written are taken from the source; what did not fit stays readable there. A
        // source left empty has both of its cursors reset to zero.
        int written = write(data.data, data.readPos, data.writePos - data.readPos);
        data.readPos += written;
        data.trim();
    }
    default void write(@NotNull DataInOutStatic data){
        // Same hand-off as for DataInOut, with the reset done here because DataInOutStatic has no
        // trim.
        int written = write(data.data, data.readPos, data.writePos - data.readPos);
        data.readPos += written;
        if (data.readPos == data.writePos) {
            data.readPos = 0;
            data.writePos = 0;
        }
    }
    default void write(@NotNull DataIn data){
        // The source's own toArray decides whether it is consumed; the DataIn default reads its
        // bytes out.
        write(data.toArray());
    }
}
