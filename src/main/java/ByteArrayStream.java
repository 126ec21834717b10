/**
 * Fixed-size little-endian byte buffer that implements BinaryStream with a single cursor,
 * position, which every read and write moves forward. writeByte and readByte check the cursor
 * against capacity. The short and int methods index the array directly, so overrunning the end
 * raises the array's own exception. The bulk copies take explicit offsets and never move the
 * cursor, and copyInto and copyFrom read or write another stream's array directly. start is only
 * stored and returned.
 */
public final class ByteArrayStream extends BinaryStream {
    private byte[] data = null;
    private int capacity = 0;
    private int position = 0;
    private int start = 0;

    public ByteArrayStream(int Capacity) {
        data = null;
        capacity = -1;
        position = -1;

        data = new byte[Capacity];
        capacity = Capacity;
        position = 0;
    }

    public final int getCapacity() {
        return capacity;
    }

    public final void writeByte(int theByte) {
        if (position >= capacity) {
            throw new ArrayIndexOutOfBoundsException(ErrorMessages.getErrorText(69));
        }

        // The int is truncated to its low 8 bits.
        data[position++] = (byte) theByte;
    }

    public final int readByte() {
        if (position >= capacity) {
            throw new  ArrayIndexOutOfBoundsException(ErrorMessages.getErrorText(69));
        }

        // Masking with 0xFF gives 0..255 instead of a sign-extended byte; a stored 0xFE reads as
        // 254, not -2.
        return data[position++] & 0xFF;
    }

    // always copies from the start of b; startPosition is not used
    public final void writeBytes(byte[] b, int startPosition, int endPosition, int count) {
         // This rejects an empty source, a count larger than b, or a copy that would run past
         // capacity from endPosition. Here endPosition is the offset in this buffer.
         if (0 >= b.length || count > b.length || endPosition + count > capacity) {
             throw new ArrayIndexOutOfBoundsException(ErrorMessages.getErrorText(69));
         }
         System.arraycopy(b, startPosition, data, endPosition, count);
}

    public final void readBytes(byte[] b, int startPosition, int endPosition, int count) {
        // In readBytes, startPosition is the offset in b and endPosition the offset in this
        // buffer. The cursor does not move.
        if (startPosition >= b.length || startPosition + count > b.length || endPosition + count > capacity) {
            throw new ArrayIndexOutOfBoundsException(ErrorMessages.getErrorText(69));
        }

        System.arraycopy(data, endPosition, b, startPosition, count);
    }

    public final void copyInto(ByteArrayStream destination, int startPosition, int endPosition, int count) {
        // There is no bounds check here, so arraycopy itself throws on an out-of-range offset or
        // count.
        System.arraycopy(data, startPosition, destination.data, endPosition, count);
    }

    public final void copyFrom(ByteArrayStream source, int startPosition, int endPosition, int count) {
        System.arraycopy(source.data, startPosition, data, endPosition, count);
    }

    public final void setStart(int newStart) {
        start = newStart;
    }

    public final int getStart() {
        return start;
    }

    public final int getLength()
    {
        // This is the capacity, not the number of bytes written so far.
        return capacity;
    }

    public final int getPosition()
    {
        return position;
    }

    public final int readShort() {
        // Java evaluates the operands left to right, so the first increment reads the low byte;
        // bytes 0x34, 0x12 give 0x1234.
        return (data[position++] & 0xFF)
             + ((data[position++] & 0xFF) << 8);
    }

    public final int readShortBE() {
        // This is the big-endian counterpart; bytes 0x12, 0x34 give 0x1234.
        return ((data[position++] & 0xFF) << 8)
             +   (data[position++] & 0xFF);
    }

    public final void writeShort(int theShort) {
        // The low byte is written first, which matches readShort.
        data[position++] = (byte) theShort;
        data[position++] = (byte) (theShort >> 8);
    }

    public final void writeShortBE(int theShort) {
        data[position++] = (byte) (theShort >> 8);
        data[position++] = (byte) theShort;
    }

    public final int readInt() {
        return (data[position++] & 0xFF) +
             ((data[position++] & 0xFF) << 8) +
             ((data[position++] & 0xFF) << 16) +
             ((data[position++] & 0xFF) << 24);
    }

    public final void writeInt(int theInt) {
        data[position++] = (byte) theInt;
        data[position++] = (byte) (theInt >> 8);
        data[position++] = (byte) (theInt >> 16);
        // 0x12345678 is stored as 78 56 34 12. Only the low 8 bits survive the cast, so >>> and >>
        // store the same byte here.
        data[position++] = (byte) (theInt >>> 24);
    }

    public final void skip(int amount) {
        // The amount must be non-negative and may end exactly at capacity; with capacity 8 and
        // position 6, at most 2 is allowed.
        if (amount > capacity || amount + position > capacity || amount < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }

        position += amount;
    }

    public final void setPosition(int newPos) {
        // The position may equal capacity; after that, writeByte and readByte throw.
        if (newPos > capacity || newPos < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }

        position = newPos;
    }

}
