/**
 * Implements the MD5 message digest algorithm.
 */

public final class Md5 extends DigestBase
{
    // PUBLIC

    /**
     * Constructs a new instance of the MD5 digest algorithm.
     */
    public Md5()
    {
        // The arrays are created before reset, which writes into m_state.
        m_state = new int[4];
        m_words = new int[16];
        m_block = new byte[64];
        reset();
    }

    /**
     * Resets the MD5 message digest algorithms state.
     */
    public final void reset()
    {
        // The base state is reset first, then the four standard MD5 starting words are set.
        super.reset();
        m_state[0] = 0x67452301;
        m_state[1] = 0xefcdab89;
        m_state[2] = 0x98badcfe;
        m_state[3] = 0x10325476;
    }

    /**
     * Computes the MD5 digest of the data block.
     * 
     * @param p_block
     *            The data block to compute.
     */
    protected final void processBlock(byte[] p_block) {
        // One 64-byte block becomes 16 little-endian words.
        decodeWords(p_block, 0, m_words, 0, 16);
        transform(m_words);
    }

    /**
     * Completes the MD5 digest calculation. The result is returned as an array
     * of 8-bit values.
     * 
     * @param p_block
     *            The remaining data to calculate.
     * @param p_bytecount
     *            Number of remaining bytes in the input.
     * @return byte[] The digest of all data.
     */
    public final byte[] finish(byte[] p_block, int p_bytecount) {
        // p_bytecount must be 0 to 63, since the 0x80 marker byte below needs one free slot.
        if (p_bytecount != 0)
        {
            System.arraycopy(p_block, 0, m_block, 0, p_bytecount);
        }
        m_block[p_bytecount++] = -128;

        // After the marker, the last 8 bytes must be free for the length. With 60 remaining bytes
        // the marker lands at 60, so an extra zero-padded block is processed. With 55 the marker
        // fills byte 55 and one block suffices.
        if (p_bytecount > 56) {
            while (p_bytecount < 64)
            {
                m_block[p_bytecount++] = 0;
            }
            // The next block starts from index 0 and is zero-filled up to the length words.
            p_bytecount = 0;
            decodeWords(m_block, 0, m_words, 0, 16);
            transform(m_words);
        }
        while (p_bytecount < 56)
        {
            m_block[p_bytecount++] = 0;
        }
        // Only 14 words come from the buffer, because words 14 and 15 take the length.
        decodeWords(m_block, 0, m_words, 0, 14);

        /*
         * Only the low 32 bits of the bit length are stored; the upper word is
         * zero.
         */

        int l_bitlength = getBitLength();
        m_words[14] = l_bitlength;
        m_words[15] = 0;
        transform(m_words);
        byte[] l_digest = new byte[16];

        int l_j = 0;
        // The state words are output little-endian, m_state[0] first.
        for (int l_i = 0; l_i < 4; l_i++)
        {
            int l_k = m_state[l_i];
            l_digest[l_j++] = (byte)l_k;
            l_digest[l_j++] = (byte)(l_k >>> 8);
            l_digest[l_j++] = (byte)(l_k >>> 16);
            // >> and >>> give the same byte here, since only the low 8 bits are kept.
            l_digest[l_j++] = (byte)(l_k >> 24);
        }

        // The state is reset so the instance can start a new digest.
        reset();
        return l_digest;
    }

    // PRIVATE

    /**
     * Auxiliary function F.
     * 
     * @param p_a
     *            Integer 1.
     * @param p_b
     *            Integer 2.
     * @param p_c
     *            Integer 3.
     * @param p_d
     *            Integer 4.
     * @param p_x
     *            Integer 5.
     * @param p_s
     *            Integer 6.
     * @param p_t
     *            Integer 7.
     * @return int The F result.
     */
    private static int roundF(int p_a, int p_b, int p_c, int p_d, int p_x, int p_s, int p_t) {
        int l_i = p_d;
        int l_temp3 = p_c;
        int l_temp2 = p_d;
        // d ^ (b & (c ^ d)) picks bits of c where b is 1 and bits of d where b is 0.
        int l_j = p_x + p_t + (l_i ^ p_b & (l_temp3 ^ l_temp2));
        int l_k = p_a + l_j;
        // Java uses only the low 5 bits of a shift count, so >>> -s equals >>> (32 - s). For
        // example, s = 7 gives 25.
        int l_l = l_k << p_s | l_k >>> -p_s;
        return l_l + p_b;
    }

    /**
     * Auxiliary function G.
     * 
     * @param p_a
     *            Integer 1.
     * @param p_b
     *            Integer 2.
     * @param p_c
     *            Integer 3.
     * @param p_d
     *            Integer 4.
     * @param p_x
     *            Integer 5.
     * @param p_s
     *            Integer 6.
     * @param p_t
     *            Integer 7.
     * @return int The G result.
     */
    private static int roundG(int p_a, int p_b, int p_c, int p_d, int p_x, int p_s, int p_t) {
        int l_i = p_d;
        int l_temp4 = p_c;
        int l_temp3 = p_b;
        int l_temp2 = p_c;
        // c ^ (d & (b ^ c)) picks bits of b where d is 1 and bits of c where d is 0.
        int l_k = p_x + p_t + (l_temp4 ^ l_i & (l_temp3 ^ l_temp2));
        int l_l = p_a + l_k;
        int l_s2 = l_l << p_s | l_l >>> -p_s;
        return l_s2 + p_b;
    }

    /**
     * Auxiliary function H.
     * 
     * @param p_a
     *            Integer 1.
     * @param p_b
     *            Integer 2.
     * @param p_c
     *            Integer 3.
     * @param p_d
     *            Integer 4.
     * @param p_x
     *            Integer 5.
     * @param p_s
     *            Integer 6.
     * @param p_t
     *            Integer 7.
     * @return int The H result.
     */
    private static int roundH(int p_a, int p_b, int p_c, int p_d, int p_x, int p_s, int p_t) {
        int l_i = p_d;
        int l_temp4 = p_c;
        // This is the bitwise parity of b, c and d.
        int l_k = p_x + p_t + (p_b ^ l_temp4 ^ l_i);
        int l_l = p_a + l_k;
        int l_s2 = l_l << p_s | l_l >>> -p_s;
        return l_s2 + p_b;
    }

    /**
     * Auxiliary function I.
     * 
     * @param p_a
     *            Integer 1.
     * @param p_b
     *            Integer 2.
     * @param p_c
     *            Integer 3.
     * @param p_d
     *            Integer 4.
     * @param p_x
     *            Integer 5.
     * @param p_s
     *            Integer 6.
     * @param p_t
     *            Integer 7.
     * @return int The I result.
     */
    private static int roundI(int p_a, int p_b, int p_c, int p_d, int p_x, int p_s, int p_t) {
        int l_i = p_c;
        int l_j = p_x + p_t + (l_i ^ (p_b | ~p_d));
        int l_k = p_a + l_j;
        int l_l = l_k << p_s | l_k >>> -p_s;
        return l_l + p_b;
    }

    /**
     * Transforms a block of sixteen input words and updates the internal state
     * accordingly.
     * 
     * @param p_block
     *            Block array to transform.
     */
    private void transform(int[] p_block) {
        // Each round cycles through its four shift amounts across its 16 steps.
        int l_sa = 7;
        int l_sb = 12;
        int l_sc = 17;
        int l_sd = 22;
        int l_se = 5;
        int l_sf = 9;
        int l_sg = 14;
        int l_sh = 20;
        int l_si = 4;
        int l_sj = 11;
        int l_sk = 16;
        int l_sl = 23;
        int l_sm = 6;
        int l_sn = 10;
        int l_so = 15;
        int l_sp = 21;
        int l_a = m_state[0];
        int l_b = m_state[1];
        int l_c = m_state[2];
        int l_d = m_state[3];

        // Round 1 reads the words in order 0..15, and the target register rotates a, d, c, b.
        l_a = roundF(l_a, l_b, l_c, l_d, p_block[0], l_sa, 0xd76aa478);
        l_d = roundF(l_d, l_a, l_b, l_c, p_block[1], l_sb, 0xe8c7b756);
        l_c = roundF(l_c, l_d, l_a, l_b, p_block[2], l_sc, 0x242070db);
        l_b = roundF(l_b, l_c, l_d, l_a, p_block[3], l_sd, 0xc1bdceee);
        l_a = roundF(l_a, l_b, l_c, l_d, p_block[4], l_sa, 0xf57c0faf);
        l_d = roundF(l_d, l_a, l_b, l_c, p_block[5], l_sb, 0x4787c62a);
        l_c = roundF(l_c, l_d, l_a, l_b, p_block[6], l_sc, 0xa8304613);
        l_b = roundF(l_b, l_c, l_d, l_a, p_block[7], l_sd, 0xfd469501);
        l_a = roundF(l_a, l_b, l_c, l_d, p_block[8], l_sa, 0x698098d8);
        l_d = roundF(l_d, l_a, l_b, l_c, p_block[9], l_sb, 0x8b44f7af);
        l_c = roundF(l_c, l_d, l_a, l_b, p_block[10], l_sc, 0xffff5bb1);
        l_b = roundF(l_b, l_c, l_d, l_a, p_block[11], l_sd, 0x895cd7be);
        l_a = roundF(l_a, l_b, l_c, l_d, p_block[12], l_sa, 0x6b901122);
        l_d = roundF(l_d, l_a, l_b, l_c, p_block[13], l_sb, 0xfd987193);
        l_c = roundF(l_c, l_d, l_a, l_b, p_block[14], l_sc, 0xa679438e);
        l_b = roundF(l_b, l_c, l_d, l_a, p_block[15], l_sd, 0x49b40821);

        // Round 2 reads word (1 + 5i) mod 16 at step i: 1, 6, 11, 0, and so on.
        l_a = roundG(l_a, l_b, l_c, l_d, p_block[1], l_se, 0xf61e2562);
        l_d = roundG(l_d, l_a, l_b, l_c, p_block[6], l_sf, 0xc040b340);
        l_c = roundG(l_c, l_d, l_a, l_b, p_block[11], l_sg, 0x265e5a51);
        l_b = roundG(l_b, l_c, l_d, l_a, p_block[0], l_sh, 0xe9b6c7aa);
        l_a = roundG(l_a, l_b, l_c, l_d, p_block[5], l_se, 0xd62f105d);
        l_d = roundG(l_d, l_a, l_b, l_c, p_block[10], l_sf, 0x2441453);
        l_c = roundG(l_c, l_d, l_a, l_b, p_block[15], l_sg, 0xd8a1e681);
        l_b = roundG(l_b, l_c, l_d, l_a, p_block[4], l_sh, 0xe7d3fbc8);
        l_a = roundG(l_a, l_b, l_c, l_d, p_block[9], l_se, 0x21e1cde6);
        l_d = roundG(l_d, l_a, l_b, l_c, p_block[14], l_sf, 0xc33707d6);
        l_c = roundG(l_c, l_d, l_a, l_b, p_block[3], l_sg, 0xf4d50d87);
        l_b = roundG(l_b, l_c, l_d, l_a, p_block[8], l_sh, 0x455a14ed);
        l_a = roundG(l_a, l_b, l_c, l_d, p_block[13], l_se, 0xa9e3e905);
        l_d = roundG(l_d, l_a, l_b, l_c, p_block[2], l_sf, 0xfcefa3f8);
        l_c = roundG(l_c, l_d, l_a, l_b, p_block[7], l_sg, 0x676f02d9);
        l_b = roundG(l_b, l_c, l_d, l_a, p_block[12], l_sh, 0x8d2a4c8a);

        // Round 3 reads word (5 + 3i) mod 16: 5, 8, 11, 14, and so on.
        l_a = roundH(l_a, l_b, l_c, l_d, p_block[5], l_si, 0xfffa3942);
        l_d = roundH(l_d, l_a, l_b, l_c, p_block[8], l_sj, 0x8771f681);
        l_c = roundH(l_c, l_d, l_a, l_b, p_block[11], l_sk, 0x6d9d6122);
        l_b = roundH(l_b, l_c, l_d, l_a, p_block[14], l_sl, 0xfde5380c);
        l_a = roundH(l_a, l_b, l_c, l_d, p_block[1], l_si, 0xa4beea44);
        l_d = roundH(l_d, l_a, l_b, l_c, p_block[4], l_sj, 0x4bdecfa9);
        l_c = roundH(l_c, l_d, l_a, l_b, p_block[7], l_sk, 0xf6bb4b60);
        l_b = roundH(l_b, l_c, l_d, l_a, p_block[10], l_sl, 0xbebfbc70);
        l_a = roundH(l_a, l_b, l_c, l_d, p_block[13], l_si, 0x289b7ec6);
        l_d = roundH(l_d, l_a, l_b, l_c, p_block[0], l_sj, 0xeaa127fa);
        l_c = roundH(l_c, l_d, l_a, l_b, p_block[3], l_sk, 0xd4ef3085);
        l_b = roundH(l_b, l_c, l_d, l_a, p_block[6], l_sl, 0x4881d05);
        l_a = roundH(l_a, l_b, l_c, l_d, p_block[9], l_si, 0xd9d4d039);
        l_d = roundH(l_d, l_a, l_b, l_c, p_block[12], l_sj, 0xe6db99e5);
        l_c = roundH(l_c, l_d, l_a, l_b, p_block[15], l_sk, 0x1fa27cf8);
        l_b = roundH(l_b, l_c, l_d, l_a, p_block[2], l_sl, 0xc4ac5665);

        // Round 4 reads word 7i mod 16: 0, 7, 14, 5, and so on.
        l_a = roundI(l_a, l_b, l_c, l_d, p_block[0], l_sm, 0xf4292244);
        l_d = roundI(l_d, l_a, l_b, l_c, p_block[7], l_sn, 0x432aff97);
        l_c = roundI(l_c, l_d, l_a, l_b, p_block[14], l_so, 0xab9423a7);
        l_b = roundI(l_b, l_c, l_d, l_a, p_block[5], l_sp, 0xfc93a039);
        l_a = roundI(l_a, l_b, l_c, l_d, p_block[12], l_sm, 0x655b59c3);
        l_d = roundI(l_d, l_a, l_b, l_c, p_block[3], l_sn, 0x8f0ccc92);
        l_c = roundI(l_c, l_d, l_a, l_b, p_block[10], l_so, 0xffeff47d);
        l_b = roundI(l_b, l_c, l_d, l_a, p_block[1], l_sp, 0x85845dd1);
        l_a = roundI(l_a, l_b, l_c, l_d, p_block[8], l_sm, 0x6fa87e4f);
        l_d = roundI(l_d, l_a, l_b, l_c, p_block[15], l_sn, 0xfe2ce6e0);
        l_c = roundI(l_c, l_d, l_a, l_b, p_block[6], l_so, 0xa3014314);
        l_b = roundI(l_b, l_c, l_d, l_a, p_block[13], l_sp, 0x4e0811a1);
        l_a = roundI(l_a, l_b, l_c, l_d, p_block[4], l_sm, 0xf7537e82);
        l_d = roundI(l_d, l_a, l_b, l_c, p_block[11], l_sn, 0xbd3af235);
        l_c = roundI(l_c, l_d, l_a, l_b, p_block[2], l_so, 0x2ad7d2bb);
        l_b = roundI(l_b, l_c, l_d, l_a, p_block[9], l_sp, 0xeb86d391);

        // The additions wrap modulo 2^32, as Java int arithmetic does.
        m_state[0] += l_a;
        m_state[1] += l_b;
        m_state[2] += l_c;
        m_state[3] += l_d;
    }

    /**
     * Decodes little-endian bytes into 32-bit words.
     * 
     * @param p_input
     *            Input array to decode.
     * @param p_inPos
     *            Index into input array.
     * @param p_output
     *            Output decoded words into this array.
     * @param p_outPos
     *            Index into output array.
     * @param p_count
     *            Number of words being decoded.
     */
    private static void decodeWords(byte[] p_input, int p_inPos, int[] p_output, int p_outPos, int p_count) {
        int l_i = p_inPos;
        int l_j = p_outPos;
        int l_k = p_count;
        // This reads 4 * p_count bytes, and the input must hold them starting at p_inPos.
        while (l_k-- > 0)
        {
            // & 255 removes sign extension. Bytes 01 02 03 04 give 0x04030201.
            p_output[l_j++] = p_input[l_i++] & 255 | (p_input[l_i++] & 255) << 8 | (p_input[l_i++] & 255) << 16 | (p_input[l_i++] & 255) << 24;
        }

    }

    /** Temporary work data storage for md5. */
    private int[] m_words = null;

    /** Digest state for md5. */
    private int[] m_state = null;

    /** Block buffer used when finishing the digest. */
    private byte[] m_block = null;
}
