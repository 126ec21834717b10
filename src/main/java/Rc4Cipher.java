/**
 *  RC4 stream cipher engine. Builds a 256-entry state table from the key and
 *  processes data with it; overlapping input and output in the same array are
 *  handled by copying the input first.
 */
public final class Rc4Cipher
{
    public Rc4Cipher()
    {
        iBox_ = null;
        i_ = 0;
        j_ = 0;
        iBox_ = new int[256];
    }

    public final void setKey(byte key[])
        throws ConnectionException
    {
        keySchedule(key);
    }

    /**
     * Behaves like setKey: the table is rebuilt and both counters reset, so the keystream restarts
     * from its beginning.
     */
    public final void reinitKey(byte key[])
        throws ConnectionException
    {
        keySchedule(key);
    }

    /**
     * Returns len after filling result. When input and output ranges overlap in the same array,
     * the input is copied first so bytes are not overwritten before being read; with offset 0,
     * resultOffset 5 and len 10, the ranges overlap and a copy is made.
     */
    private int processBlock(byte data[], int offset, int len, byte result[], int resultOffset)
    {
        if(len < 0)
            throw new IllegalArgumentException(ErrorMessages.getErrorText(67));
        if(data == result && (resultOffset >= offset && resultOffset < offset + len || offset >= resultOffset && offset < resultOffset + len))
        {
            byte orig[] = new byte[len];
            System.arraycopy(data, offset, orig, 0, len);
            data = orig;
            offset = 0;
        }
        transform(data, offset, len, result, resultOffset);
        return len;
    }

    /**
     * This is the RC4 output step. Each byte advances i_ and j_, swaps two table entries and XORs
     * the input with the entry at their sum. The table and counters persist across calls, so
     * consecutive calls continue one keystream, and encrypting and decrypting are the same
     * operation.
     */
    private void transform(byte input[], int inOffset, int len, byte output[], int outOffset)
    {
        for(int pos = 0; pos < len; pos++)
        {
            i_ = i_ + 1 & 0xff;
            j_ = iBox_[i_] + j_ & 0xff;
            int tmp = iBox_[i_];
            iBox_[i_] = iBox_[j_];
            iBox_[j_] = tmp;
            int idx = iBox_[i_] + iBox_[j_] & 0xff;
            output[outOffset++] = (byte)(input[inOffset++] ^ iBox_[idx]);
        }

    }

    /**
     * This is standard RC4 key scheduling. The table starts as the identity 0..255 and is permuted
     * 256 times, cycling through the key bytes with idx2 modulo the key length. A null or empty
     * key is rejected before any state changes.
     */
    private void keySchedule(byte seed[])
        throws ConnectionException
    {
        if(seed == null)
            throw new ConnectionException(ErrorMessages.getErrorText(23));
        int keyLen = seed.length;
        if(keyLen == 0)
            throw new ConnectionException(ErrorMessages.getErrorText(24));
        j_ = 0;
        i_ = 0;
        for(int idx = 0; idx < 256; idx++)
            iBox_[idx] = idx;

        int idx2 = 0;
        int swapIdx = 0;
        for(int i = 0; i < 256; i++)
        {
            swapIdx = (seed[idx2] & 0xff) + iBox_[i] + swapIdx & 0xff;
            int tmp = iBox_[i];
            iBox_[i] = iBox_[swapIdx];
            iBox_[swapIdx] = tmp;
            idx2 = (idx2 + 1) % keyLen;
        }

    }

    /**
     * Processes len bytes from offset into a new array of exactly len bytes, advancing the shared
     * keystream.
     */
    public final byte[] encryptRange(byte data[], int offset, int len)
    {
        byte result[] = new byte[len];
        processBlock(data, offset, len, result, 0);
        return result;
    }

    public final byte[] encrypt(byte data[])
    {
        byte result[] = new byte[data.length];
        processBlock(data, 0, data.length, result, 0);
        return result;
    }

    /**
     * Writes into the caller's array at resultOffset, so result must have room for len bytes from
     * there.
     */
    public final void encryptInto(byte data[], int offset, int len, byte result[], int resultOffset)
    {
        processBlock(data, offset, len, result, resultOffset);
    }

    public static byte buffer[] = null;
    private int iBox_[];
    private int i_;
    private int j_;

}
