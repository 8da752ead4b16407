/*
 * Keeps bytes in a growable array with a read cursor and a write cursor. Writes grow the array as
 * needed, and trim resets both cursors to zero whenever reads drain the data, so the array is
 * reused from its start. Multi-byte reads pull their bytes through an unchecked helper and trim
 * once at the end. toArray and skipAllBytes leave the object empty, while toArrayCopy leaves it
 * unchanged.
 */
package io.aether.utils.dataio;

import io.aether.utils.HexUtils;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Growable byte array whose readable region is readPos up to writePos. The fields are public and
 * are moved directly by DataOut.write(DataInOut).
 */
public class DataInOut implements DataIO {
    public byte[] data;
    public int writePos;
    public int readPos;

    /**
     * Shares the given array and treats its first len bytes as readable.
     */
    public DataInOut(byte[] data, int len) {
        this.data = data;
        this.writePos = len;
    }

    @Override
    public byte[] toArray() {
        // Equal sizes mean the whole array is unread, so it is handed over and replaced by a fresh
        // array of the same length; otherwise the readable range is copied. Either way the object
        // is left empty.
        if (data.length == getSizeForRead()){
            byte[] d = data;
            data = new byte[d.length];
            clear();
            return d;
        }
        byte[] r = Arrays.copyOfRange(data, readPos, writePos);
        clear();
        return r;
    }

    public DataInOut() {
        this(100);
    }
    public DataInOut(int initSize) {
        this.data = new byte[initSize];
    }

    public DataInOut(byte[] data) {
        this.data = data;
        this.writePos = data.length;
    }

    @Override
    public String toString() {
        return HexUtils.toHexString(data, readPos, writePos);
    }

    @Override
    public void write(@NotNull DataIn data) {
        // Grows to twice the needed end. Example: length 100, writePos 90 and 20 incoming bytes
        // give needEnd 110 and a new length of 220.
        int needEnd = writePos + data.getSizeForRead();
        if (needEnd >= this.data.length){
            this.data = Arrays.copyOf(this.data, needEnd*2);
        }
        data.read(this.data, writePos, data.getSizeForRead());
        writePos = needEnd;
    }

    public byte[] getData() {
        return data;
    }
    /**
     * Adopts the array as fully readable from index 0.
     */
    public void setData(byte[] data) {
        this.data = data;
        writePos = data.length;
        readPos = 0;
    }
    public int getWritePos() {
        return writePos;
    }
    public void setWritePos(int writePos) {
        this.writePos = writePos;
    }
    public int getReadPos() {
        return readPos;
    }
    public void setReadPos(int readPos) {
        this.readPos = readPos;
    }

    @Override
    public void clear() {
        writePos = 0;
        readPos = 0;
    }

    @Override
    public int readInt(){
        // Reads all four bytes without trimming between them and trims once afterwards, so the
        // cursors are reset only after the whole value is taken.
        int res = 0;
        for (int i = 0; i < 4; i++){
            res |= (readUByte0() << 8*i);
        }
        trim();
        return res;
    }
    @Override
    public long readLong(){
        long res = 0;
        for (int i = 0; i < 8; i++){
            res |= (long) readUByte0() << 8*i;
        }
        trim();
        return res;
    }
    @Override
    public int readUShort() {
        int res = 0;
        for (int i = 0; i < 2; i++){
            res |= ((readUByte0() & 0xFF) << 8*i);
        }
        trim();
        return res;
    }
    public byte[] toArrayCopy(){
        return Arrays.copyOfRange(data, readPos, writePos);
    }

    @Override
    public int getSizeForRead() {
        return writePos - readPos;
    }

    @Override
    public int read(byte @NotNull [] bytes, int offset, int len) {
        // Copies at most what is readable, then trims, so a drained buffer restarts at index 0.
        int available = getSizeForRead();
        int count = Math.min(Math.min(len, bytes.length - offset), available);
        if (count > 0) {
            System.arraycopy(data, readPos, bytes, offset, count);
            readPos += count;
        }
        trim();
        return count;
    }
    public void trim(){
        // Resetting when the cursors meet lets the next write start at index 0 instead of growing
        // the array.
        if (writePos == readPos){
            writePos = 0;
            readPos = 0;
        }
    }

    /**
     * Callers must keep readPos below writePos; only the array bound is enforced here.
     */
    private int readUByte0() {
        return Byte.toUnsignedInt(data[readPos++]);
    }

    @Override
    public void skipAllBytes() {
        // Drops everything unread by resetting both cursors.
        writePos = 0;
        readPos = 0;
    }

    @Override
    public int indexOf(int limit, byte val) {
        for (int i = readPos; i < writePos && i < limit; i++){
            if (data[i] == val){
                return i;
            }
        }
        return -1;
    }

    @Override
    public void skipBytes(int count) {
        readPos += count;
        // The bound is checked only by this assert, which runs only when assertions are enabled.
        assert readPos <= writePos;
        trim();
    }

    @Override
    public void write(byte @NotNull[] bytes) {
        checkSize(bytes.length);
        System.arraycopy(bytes, 0, data, writePos, bytes.length);
        writePos += bytes.length;
    }
    @Override
    public int write(byte @NotNull[] bytes, int off, int len) {
        // Grows first, so all len bytes are always written and len is returned.
        checkSize(len);
        System.arraycopy(bytes, off, data, writePos, len);
        writePos += len;
        return len;
    }

    @Override
    public int readUByte() {
        assert readPos < writePos;
        int res = readUByte0();
        trim();
        return res;
    }

    @Override
    public void writeByte(int value) {
        if (writePos >= data.length){
            // Doubles the array, with a floor of one so a zero-length array can still grow.
            data = Arrays.copyOf(data, Math.max(data.length*2, 1));
        }
        data[writePos++] = (byte) value;
    }

    public void checkSize(int size){
        if (data.length - writePos < size){
            // Grows to 1.3 times the needed end. Example: length 100, writePos 95 and size 10 give
            // (95 + 10) * 1.3 = 136.5, truncated to 136.
            data = Arrays.copyOf(data, (int) ((writePos + size)* 1.3));
        }
    }
}
