/*
 * Reads and writes over a fixed byte array that never grows, with readPos and writePos marking the
 * readable range. When the array is full, writes either throw or stop short. readUByte, readInt,
 * readLong and read check against writePos before they consume anything. Unlike DataInOut,
 * draining reads leave the cursors where they are; clear resets them.
 */
package io.aether.utils.dataio;

import io.aether.utils.HexUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Обертка над массивом байтов, позволяющая записывать и читать данные
 */
public class DataInOutStatic implements DataIO {
    /**
     * Final, so capacity is fixed at construction.
     */
    public final byte[] data;
    public int writePos;
    public int readPos;

    @Override
    public void skipBytes(int count) {
        // The check compares with the array length, and readPos has already been advanced when it
        // throws.
        readPos += count;
        if (data.length < readPos){
            throw new IllegalStateException("data.length("+data.length+") < readPos("+readPos+")");
        }
    }

    public DataInOutStatic(int initSize) {
        this(new byte[initSize], 0, 0);
    }
    public DataInOutStatic(byte[] ar) {
        // The whole array is readable.
        this(ar, 0, ar.length);
    }
    public DataInOutStatic(byte[] ar, int readPos, int writePos) {
        this.data = ar;
        this.readPos = readPos;
        this.writePos = writePos;
    }

    @Override
    public String toString() {
        return HexUtils.toHexString(data, readPos, writePos);
    }

    public byte[] getData() {
        return data;
    }
    public int getReadPos() {
        return readPos;
    }
    public void setReadPos(int readPos) {
        this.readPos = readPos;
    }
    public int getWritePos() {
        return writePos;
    }
    public void setWritePos(int writePos) {
        assert writePos <= data.length;
        this.writePos = writePos;
    }

    @Override
    public int getSizeForWrite() {
        return data.length - writePos;
    }

    @Override
    public boolean isWritable() {
        return writePos < data.length;
    }

    @Override
    public void clear() {
        writePos = 0;
        readPos = 0;
    }

    @Override
    public int getSizeForRead() {
        return writePos - readPos;
    }

    @Override
    public int read(byte @NotNull [] bytes, int offset, int len) {
        int available = getSizeForRead();
        int count = Math.min(Math.min(len, bytes.length - offset), available);
        if (count > 0) {
            System.arraycopy(data, readPos, bytes, offset, count);
            readPos += count;
        }
        return count;
    }

    @Override
    public void write(byte @NotNull[] bytes) {
        // Throws before copying when the array lacks room, so nothing is written.
        if (bytes.length > data.length - writePos){
            throw new IllegalStateException();
        }
        System.arraycopy(bytes, 0, data, writePos, bytes.length);
        writePos += bytes.length;
    }
    @Override
    public int write(byte @NotNull[] bytes, int off, int len) {
        // Writes only what fits and returns that count, which may be 0.
        int count = Math.min(len, data.length - writePos);
        System.arraycopy(bytes, off, data, writePos, count);
        writePos += count;
        return count;
    }


    @Override
    public int readInt() {
        // Checks that all four bytes are readable before moving readPos, so a failed read leaves
        // the cursor unchanged.
        if (readPos + 4 > writePos){
            throw new RuntimeException();
        }
        int res = 0;
        for (int i = 0; i < 4; i++){
            res |= (Byte.toUnsignedInt(data[readPos++]) << 8*i);
        }
        return res;
    }

    @Override
    public long readLong() {
        if (readPos + 8 > writePos){
            throw new RuntimeException();
        }
        long res = 0;
        for (int i = 0; i < 8; i++){
            res |= Byte.toUnsignedLong(data[readPos++]) << 8*i;
        }
        return res;
    }

    @Override
    public int readUByte() {
        if (readPos >= writePos){
            throw new IllegalStateException("Read position ["+readPos+"] > write position ["+writePos+"]");
        }
        return Byte.toUnsignedInt(data[readPos++]);
    }

    @Override
    public byte[] toArray() {
        // When the whole array is readable, the array itself is returned and the cursors do not
        // move. Otherwise the default copy reads the bytes and so consumes them.
        if (readPos == 0 && writePos == data.length){
            return data;
        }
        return DataIO.super.toArray();
    }

    @Override
    public int indexOf(int limit, byte val) {
        // Returns an absolute index into data, and limit is absolute too.
        for (int i = readPos; i < writePos && i < limit; i++){
            if (data[i] == val){
                return i;
            }
        }
        return -1;
    }

    @Override
    public void writeByte(int value) {
        // No room check; a write past the array end throws ArrayIndexOutOfBoundsException.
        data[writePos++] = (byte) value;
    }

    /**
     * Capacity, not the readable count.
     */
    public int total() {
        return data.length;
    }

    /**
     * Parses text in Arrays.toString form: "[1, -2, 3]" gives the bytes 1, -2, 3. Entries must be
     * signed decimal bytes separated by a comma and a space. An empty list "[]" leaves one empty
     * part, which parseByte rejects with NumberFormatException.
     */
    public static DataInOutStatic ofBytes(String s) {
        s = s.replaceAll("\\[", "");
        s = s.replaceAll("]", "");
        String[] parts = s.split(", ");
        byte[] result = new byte[parts.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = Byte.parseByte(parts[i].trim());
        }
        return new DataInOutStatic(result);
    }
}
