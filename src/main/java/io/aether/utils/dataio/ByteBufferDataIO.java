/*
 * Adapts a fixed-capacity, little-endian heap ByteBuffer to the DataIO read and write interface,
 * so one buffer can be filled and drained in turn. A single flag records which mode the buffer
 * cursors are in. Each reading method switches to read mode through flipBuffer, and each writing
 * method and size query switches to write mode. In write mode the unread bytes always sit from
 * index 0 up to position, and toArray and getSizeForRead rely on that.
 */
package io.aether.utils.dataio;

import io.aether.utils.HexUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper over a ByteBuffer
 */
public class ByteBufferDataIO implements DataIO {
    /**
     * Heap-allocated, so array() is available to toArray.
     */
    private final ByteBuffer buffer;
    /**
     * True when position is the write cursor and limit is capacity. False when position is the
     * read cursor and limit marks the end of the written data.
     */
    private boolean isWriting;
    public ByteBufferDataIO(int capacity){
        // Little-endian matches the DataIn and DataOut defaults, which put the low byte first:
        // writeInt(0x01020304) stores 04 03 02 01.
        this.buffer = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
        isWriting = true;
    }

    @Override
    public int getSizeForWrite() {
        // Switching to write mode compacts away bytes already read, so the room returned includes
        // the space they freed. Example: capacity 8, six bytes written and four read; compact
        // leaves two bytes at the front, and this returns 6.
        if (!isWriting){
            flipBuffer();
        }
        return buffer.remaining();
    }

    @Override
    public boolean isWritable() {
        if (!isWriting){
            flipBuffer();
        }
        return buffer.hasRemaining();
    }

    @Override
    public void clear() {
        // Discards all bytes, read or not, and sets write mode directly without flipping.
        buffer.clear();
        isWriting = true;
    }

    @Override
    public int getSizeForRead() {
        // Answers in write mode, where position counts the unread bytes. A size query therefore
        // compacts the buffer and moves the unread bytes to index 0.
        if (!isWriting){
            flipBuffer();
        }
        return buffer.position();
    }

    /**
     * flip() sets limit to the current position and position to zero. Going from writing to
     * reading therefore exposes exactly the bytes written. compact() moves the unread bytes to the
     * front and sets position after them, so going back to writing keeps them.
     */
    private void flipBuffer() {
        if (isWriting) buffer.flip(); else buffer.compact();
        isWriting = !isWriting;
    }

    @Override
    public int read(byte[] bytes, int offset, int len) {
        if (isWriting){
            flipBuffer();
        }
        int remaining = buffer.remaining();
        // Count is bounded by len, the room after offset and the bytes left to read. It is 0 when
        // nothing is left, and then get is not called.
        int count = Math.min(Math.min(len, bytes.length - offset), remaining);
        if (count > 0) {
            buffer.get(bytes, offset, count);
        }
        return count;
    }

    @Override
    public void write(byte @NotNull[] bytes) {
        if (!isWriting){
            flipBuffer();
        }
        // Fails before writing anything, so an array that is too large leaves the buffer
        // unchanged.
        if (bytes.length > buffer.remaining()){
            throw new IllegalStateException();
        }
        buffer.put(bytes);
    }

    @Override
    public int write(byte @NotNull[] bytes, int off, int len) {
        if (!isWriting){
            flipBuffer();
        }
        // Writes as much as fits and reports the count. The write overloads for DataInOut and
        // DataInOutStatic use that count to advance their source.
        int count = Math.min(len, buffer.remaining());
        buffer.put(bytes, off, count);
        return count;
    }

    @Override
    public void writeShort(int value) {
        if (!isWriting){
            flipBuffer();
        }
        // The room is checked first, so an overflow is reported as IllegalStateException and the
        // buffer is left untouched; the other fixed-width writes follow the same pattern.
        if (buffer.remaining() < 2){
            throw new IllegalStateException();
        }
        buffer.putShort((short) value);
    }

    @Override
    public short readShort() {
        if (isWriting){
            flipBuffer();
        }
        // Checks that the whole value is readable before consuming any byte, so a short read
        // leaves the cursor where it was.
        if (buffer.position() + 2 > buffer.limit()){
            throw new RuntimeException();
        }
        return buffer.getShort();
    }

    @Override
    public void writeInt(int value) {
        if (!isWriting){
            flipBuffer();
        }
        if (buffer.remaining() < 4){
            throw new IllegalStateException();
        }
        buffer.putInt(value);
    }

    @Override
    public int readInt() {
        if (isWriting){
            flipBuffer();
        }
        if (buffer.position() + 4 > buffer.limit()){
            throw new RuntimeException();
        }
        return buffer.getInt();
    }

    @Override
    public void writeLong(long value) {
        if (!isWriting){
            flipBuffer();
        }
        if (buffer.remaining() < 8){
            throw new IllegalStateException();
        }
        buffer.putLong(value);
    }

    @Override
    public long readLong() {
        if (isWriting){
            flipBuffer();
        }
        if (buffer.position() + 8 > buffer.limit()){
            throw new RuntimeException();
        }
        return buffer.getLong();
    }

    @Override
    public void writeFloat(float value) {
        if (!isWriting){
            flipBuffer();
        }
        if (buffer.remaining() < 4){
            throw new IllegalStateException();
        }
        buffer.putFloat(value);
    }

    @Override
    public float readFloat() {
        if (isWriting){
            flipBuffer();
        }
        if (buffer.position() + 4 > buffer.limit()){
            throw new RuntimeException();
        }
        return buffer.getFloat();
    }

    @Override
    public void writeDouble(double value) {
        if (!isWriting){
            flipBuffer();
        }
        if (buffer.remaining() < 8){
            throw new IllegalStateException();
        }
        buffer.putDouble(value);
    }

    @Override
    public double readDouble() {
        if (isWriting){
            flipBuffer();
        }
        if (buffer.position() + 8 > buffer.limit()){
            throw new RuntimeException();
        }
        return buffer.getDouble();
    }

    @Override
    public void writeBoolean(boolean value) {
        if (!isWriting){
            flipBuffer();
        }
        writeByte(value ? 1 : 0);
    }

    @Override
    public boolean readBoolean() {
        if (isWriting){
            flipBuffer();
        }
        // One byte; any nonzero value reads as true.
        return readUByte() != 0;
    }

    @Override
    public byte[] toArray() {
        if (!isWriting){
            flipBuffer();
        }
        // When the buffer is exactly full and its unread bytes fill it from index 0, the backing
        // array itself is returned rather than a copy, so writes after a clear change that array.
        if (buffer.position() == buffer.capacity() && buffer.limit() == buffer.capacity()){
            return buffer.array();
        }
        // In write mode, position equals the number of unread bytes from index 0, so this copies
        // exactly those bytes. Nothing is consumed.
        byte[] array = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, array, 0, buffer.position());
        return array;
    }

    @Override
    public void skipBytes(int count) {
        if (isWriting){
            flipBuffer();
        }
        // Skipping more than is readable throws and moves nothing.
        if (count > buffer.remaining()){
            throw new IllegalStateException("Not enough bytes to skip");
        }
        buffer.position(buffer.position() + count);
    }

    @Override
    public boolean isEmpty() {
        return getSizeForRead() == 0;
    }

    @Override
    public void skipAllBytes() {
        if (isWriting){
            flipBuffer();
        }
        // Drops all unread bytes; the next switch to write mode compacts to an empty buffer.
        buffer.position(buffer.limit());
    }

    @Override
    public int indexOf(int limit, byte val) {
        if (isWriting){
            flipBuffer();
        }
        // Both limit and the returned index are absolute positions in the backing buffer. The
        // index stays meaningful only until a switch to write mode compacts the bytes.
        for (int i = buffer.position(); i < Math.min(limit, buffer.limit()); i++){
            if (buffer.get(i) == val){
                return i;
            }
        }
        return -1;
    }

    @Override
    public DataIO readSubData(int length) {
        if (isWriting){
            flipBuffer();
        }
        // The copy is a new buffer of capacity length, filled byte by byte and left in write mode.
        // Its getSizeForRead is therefore the count actually copied, which is less than length
        // when this buffer runs out.
        ByteBufferDataIO res = new ByteBufferDataIO(length);
        for (int i = 0; i < length && buffer.hasRemaining(); i++){
            res.writeByte(buffer.get());
        }
        return res;
    }

    @Override
    public void writeHexBytes(String hex) {
        if (!isWriting){
            flipBuffer();
        }
        byte[] bytes = HexUtils.hexToBytes(hex);
        // All or nothing, like write(byte[]).
        if (bytes.length > buffer.remaining()){
            throw new IllegalStateException();
        }
        buffer.put(bytes);
    }
    @Override
    public void write(@NotNull DataInOut data){
        if (!isWriting){
            flipBuffer();
        }
        // The bytes written are taken from data; what did not fit stays readable there. A source
        // left empty has both of its cursors reset to zero.
        int written = write(data.data, data.readPos, data.writePos - data.readPos);
        data.readPos += written;
        data.trim();
    }
    @Override
    public void write(@NotNull DataInOutStatic data){
        if (!isWriting){
            flipBuffer();
        }
        // Same hand-off as for DataInOut, done through the accessors: consumed bytes advance the
        // source read cursor, and a drained source has both cursors reset to zero.
        int written = write(data.getData(), data.getReadPos(), data.getWritePos() - data.getReadPos());
        data.setReadPos(data.getReadPos() + written);
        if (data.getReadPos() == data.getWritePos()) {
            data.setReadPos(0);
            data.setWritePos(0);
        }
    }
    @Override
    public void write(@NotNull DataIn data){
        if (!isWriting){
            flipBuffer();
        }
        // The source becomes an array through its own toArray, and write(byte[]) then throws if
        // the array does not fit.
        write(data.toArray());
    }

    @Override
    public int readUByte() {
        if (isWriting){
            flipBuffer();
        }
        // On an empty buffer, get throws BufferUnderflowException.
        return Byte.toUnsignedInt(buffer.get());
    }

    @Override
    public void writeByte(int value) {
        if (!isWriting){
            flipBuffer();
        }
        // No room check here; put throws BufferOverflowException when the buffer is full. Only the
        // low eight bits are stored.
        buffer.put((byte) (value & 0xFF));
    }
}
