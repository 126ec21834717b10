/**
 * Implements the SHA-1 message digest algorithm.
 */

public final class Sha1 extends DigestBase
{
    // PUBLIC

    /**
     * Constructs a new instance of the SHA-1 digest algorithm.
     */
    public Sha1()
    {
        m_state = new int[5];
        m_words = new int[80];
        m_block = new byte[64];
        // reset has to run after m_state exists, because it writes the five start words.
        reset();
    }

    /**
     * Resets the SHA-1 state.
     */
    public final void reset()
    {
        super.reset();
        m_state[0] = 0x67452301;
        m_state[1] = 0xefcdab89;
        m_state[2] = 0x98badcfe;
        m_state[3] = 0x10325476;
        m_state[4] = 0xc3d2e1f0;
    }

    /**
     * Computes the SHA-1 digest of one 64-byte block.
     *
     * @param p_block
     *            The data block to compute.
     */
    protected final void processBlock(byte[] p_block)
    {
        for (int l_i = 0; l_i < 16; l_i++)
        {
            // Four bytes per word, first byte highest; the & 255 stops sign extension of negative
            // bytes.
            m_words[l_i] = (p_block[l_i << 2] & 255) << 24 | (p_block[(l_i << 2) + 1] & 255) << 16
                    | (p_block[(l_i << 2) + 2] & 255) << 8 | p_block[(l_i << 2) + 3] & 255;
        }
        for (int l_i = 16; l_i < 80; l_i++)
        {
            int l_w = m_words[l_i - 3] ^ m_words[l_i - 8] ^ m_words[l_i - 14] ^ m_words[l_i - 16];
            // Rotates left by one bit.
            m_words[l_i] = l_w << 1 | l_w >>> 31;
        }
        int l_a = m_state[0];
        int l_b = m_state[1];
        int l_c = m_state[2];
        int l_d = m_state[3];
        int l_e = m_state[4];
        // Four rounds of 20 steps, each with its own function and constant; int overflow wraps
        // modulo 2^32, as the sums need.
        for (int l_i = 0; l_i < 80; l_i++)
        {
            int l_f;
            if (l_i < 20)
            {
                l_f = (l_b & l_c | ~l_b & l_d) + 0x5a827999;
            }
            else if (l_i < 40)
            {
                l_f = (l_b ^ l_c ^ l_d) + 0x6ed9eba1;
            }
            else if (l_i < 60)
            {
                l_f = (l_b & l_c | l_b & l_d | l_c & l_d) + 0x8f1bbcdc;
            }
            else
            {
                l_f = (l_b ^ l_c ^ l_d) + 0xca62c1d6;
            }
            int l_t = (l_a << 5 | l_a >>> 27) + l_f + l_e + m_words[l_i];
            l_e = l_d;
            l_d = l_c;
            // Rotates b left by 30 bits.
            l_c = l_b << 30 | l_b >>> 2;
            l_b = l_a;
            l_a = l_t;
        }
        m_state[0] += l_a;
        m_state[1] += l_b;
        m_state[2] += l_c;
        m_state[3] += l_d;
        m_state[4] += l_e;
    }

    /**
     * Completes the SHA-1 calculation.
     *
     * @param p_block
     *            The remaining data to calculate.
     * @param p_bytecount
     *            Number of remaining bytes in the input.
     * @return byte[] The 20-byte digest of all data.
     */
    public final byte[] finish(byte[] p_block, int p_bytecount)
    {
        int l_bitlength = getBitLength();
        // p_bytecount must be 0 to 63, since the 0x80 marker is written at that index.
        System.arraycopy(p_block, 0, m_block, 0, p_bytecount);
        m_block[p_bytecount++] = -128;
        // Past 56 bytes the 8-byte length no longer fits in bytes 56 to 63, so this block is
        // padded and processed and a second block carries the length; 56 data bytes become 57 and
        // take two blocks.
        if (p_bytecount > 56)
        {
            while (p_bytecount < 64)
            {
                m_block[p_bytecount++] = 0;
            }
            processBlock(m_block);
            p_bytecount = 0;
        }
        // Zeros run to byte 59, so bytes 56 to 59 stay zero.
        while (p_bytecount < 60)
        {
            m_block[p_bytecount++] = 0;
        }
        // only the low 32 bits of the bit length are stored
        for (int l_i = 0; l_i < 4; l_i++)
        {
            m_block[60 + l_i] = (byte) (l_bitlength >>> (24 - (l_i << 3)));
        }
        processBlock(m_block);
        byte[] l_digest = new byte[20];
        for (int l_i = 0; l_i < 20; l_i++)
        {
            // Each state word gives four bytes, highest first; byte 5 is the top byte of
            // m_state[1].
            l_digest[l_i] = (byte) (m_state[l_i >> 2] >>> (24 - ((l_i & 3) << 3)));
        }
        // Resets so the same instance can start a new digest.
        reset();
        return l_digest;
    }

    // PRIVATE

    /** Message schedule. */
    private int[] m_words = null;

    /** Digest state. */
    private int[] m_state = null;

    /** Block buffer used when finishing the digest. */
    private byte[] m_block = null;
}
