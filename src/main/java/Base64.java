/**
 * A utility class that converts from base-64 to byte array and byte array to base-64
 */

public final class Base64
{
    // PUBLIC

    /**
     * This method converts a byte array to a Base64 string.
     * 
     * @param p_by
     *            The byte array to encode
     * @return String The Base64 representation of the byte array
     */
    public static String encode(byte[] p_by) {
        // Each 3-byte group becomes 4 characters, and empty input yields an empty string. 4 bytes
        // give 8 characters, ending in "==".
        char[] sa;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < p_by.length; i += 3)
        {
            sa = Base64.encodeChunk(p_by, i);
            sb.append(sa);
        }
        return sb.toString();
    }

    // PRIVATE

    /**
     * This method converts up to 3 bytes from an array into Base64 encoded form
     * 
     * @param p_by
     *            Byte array to process.
     * @param p_i
     *            Offset in byte array.
     * @return Base64 encoded 4 characters of data.
     */
    private static char[] encodeChunk(byte[] p_by, int p_i) {
        int l_c = 0;
        // l_x is the index of the last byte in this group, from 0 to 2.
        int l_x = p_by.length - p_i - 1;
        l_x = l_x >= 2 ? 2 : l_x;
        for (int i = 0; i <= l_x; i++)
        {
            byte b = p_by[p_i + i];
            int l_u = b;
            // Bytes are signed, so adding 256 maps them to 0..255 before packing.
            l_u = l_u < 0 ? l_u + 256 : l_u;
            // Bytes are packed big-endian into 24 bits, and absent bytes leave zero bits.
            l_c += l_u << (8 * (2 - i));
        }
        char l_result[] = new char[4];
        for (int i = 0; i < 4; i++)
        {
            // The 6-bit groups are taken from the top bits down.
            int l_i = (l_c >>> (6 * (3 - i))) & 0x3f;
            int l_v = l_i;
            l_result[i] = l_i >= 0 && l_v <= 25 ? (char)(l_v + 65) : l_i >= 26 && l_v <= 51 ? (char)(97 + l_v - 26) : l_i >= 52
                    && l_v <= 61 ? (char)(48 + l_v - 52) : l_i == 62 ? '+' : l_i == 63 ? '/' : '?';
        }
        // One input byte pads two characters, and two input bytes pad one.
        if (l_x < 1)
        {
            l_result[2] = '=';
        }
        if (l_x < 2)
        {
            l_result[3] = '=';
        }
        return l_result;
    }

    /**
     * This method decodes Base64 encoded data into a byte array
     * 
     * @param p_s
     *            String containing Base64 encoded data
     * @return byte[] Byte array of the decoded data.
     */
    public static byte[] decode(String p_s) {
        int l_nequal = 0;
        int l_i;
        // Trailing '=' are stripped and the string is then padded back to a multiple of 4, so
        // missing padding is accepted.
        for (l_i = p_s.length() - 1; l_i >= 0 && p_s.charAt(l_i) == '='; l_i--)
        {
        }
        String l_next = p_s.substring(0, l_i + 1);
        int l_x = l_next.length();
        int l_x1 = l_next.length() / 4;
        l_x1 = l_next.length() - (l_x1 << 2);
        l_x = 4 - l_x1;
        for (int i = 0; i < l_x && l_x != 4; i++)
        {
            l_next = (new StringBuffer()).append(l_next).append("=").toString();
        }
        for (int i = l_next.length() - 1; i >= 0 && l_next.charAt(i) == '='; i--)
        {
            l_nequal++;
        }
        // Output size is 3 bytes per 4 characters minus padding: "QQ==" gives 3 - 2 = 1 byte.
        byte l_pres[] = new byte[(l_next.length() * 3) / 4 - l_nequal];
        int j = 0;
        for (int i = 0; i < l_next.length(); i += 4)
        {
            int l_decoded = (Base64.decodeChar(l_next.charAt(i)) << 18) + (Base64.decodeChar(l_next.charAt(i + 1)) << 12)
                    + (Base64.decodeChar(l_next.charAt(i + 2)) << 6) + Base64.decodeChar(l_next.charAt(i + 3));
            for (int k = 0; k < 3; k++)
            {
                // This guards the bytes that stand for padding.
                if (j + k < l_pres.length)
                {
                    l_pres[j + k] = (byte)(l_decoded >> 8 * (2 - k));
                }
            }

            j += 3;
        }
        return l_pres;
    }

    /**
     * This method returns the value of a character in Base64 encoded data.
     * 
     * @param p_c
     *            The character in the Base64 encoded data.
     * @return int The decoded value.
     */
    private static int decodeChar(char p_c) {
        if (p_c >= 'A' && p_c <= 'Z')
        {
            return p_c - 65;
        }
        if (p_c >= 'a' && p_c <= 'z')
        {
            return (p_c - 97) + 26;
        }
        if (p_c >= '0' && p_c <= '9')
        {
            return (p_c - 48) + 52;
        }
        if (p_c == '+')
        {
            return 62;
        }
        if (p_c == '/')
        {
            return 63;
        }
        // '=' decodes as 0, so padded positions add no bits.
        return p_c != '=' ? -1 : 0;
    }
}
