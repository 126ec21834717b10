/**
 * Feeds input to a block-based digest in 64-byte blocks. update hands each full block to the
 * subclass's processBlock and keeps any remainder in buffer, and digest passes that partial block
 * to finish. byteCount counts all input since the last reset, and getBitLength reports it in bits.
 */
public abstract class DigestBase {
    private byte[] buffer = null;
    private int bufferOffset = 0;
    private int byteCount = 0;
    private int blockSize = 0;

    protected DigestBase() {
        blockSize = 64;
        buffer = new byte[blockSize];
    }

    protected abstract void processBlock(byte[] p1);
    public abstract byte[] finish(byte[] p1, int p2);

    protected final int getBitLength() {
        return byteCount << 3;
    }

    public void reset() {
        bufferOffset = 0;
        byteCount = 0;
    }

    public final void update(byte[] s, int offset, int len) throws ConnectionException {
        byteCount += len;
        // The count is raised before the check. 268435455 is 2^28 - 1, the largest byte count
        // whose bit length (<<3) still fits in an int.
        if (byteCount > 268435455) {
            throw new ConnectionException(ErrorMessages.getErrorText(25));
        }

        int tempBlock = 0;
        int blockSize = this.blockSize;

        // Each pass fills the buffer up to 64 bytes. With bufferOffset 60 and len 70, it copies 4,
        // then 64, and leaves 2 buffered.
        while (len >= (tempBlock = blockSize - this.bufferOffset)) {
            System.arraycopy(s, offset, buffer, bufferOffset, tempBlock);
            processBlock(buffer);
            len -= tempBlock;
            offset += tempBlock;
            bufferOffset = 0;
        }


        if (len > 0) {
            System.arraycopy(s, offset, buffer, bufferOffset, len);
            bufferOffset += len;
        }
    }

    public final byte[] digest() {
        return finish(buffer, bufferOffset);
    }

}
