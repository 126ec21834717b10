/*
 * Checks the codecs against fixed expected outputs: MD5 digests, RC4 output and its round trip,
 * Base64 with its padding, and ByteArrayStream writes and copies at offsets. Each byte result is
 * compared as lowercase hex built by hex, so a mismatch shows exactly which bytes differ.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The codecs the protocol and the settings rest on, against published test vectors. */
public class CodecTest {
    private static String hex(byte[] b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // OR-ing 0x100 forces three hex digits and substring(1) drops the leading 1, so every
            // byte gives two digits: 0x0a becomes 10a, then 0a.
            s.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
        }
        return s.toString();
    }

    private static String md5(String text) throws Exception {
        Md5 md5 = new Md5();
        // The character count serves as the byte count, which holds for the single-byte ASCII text
        // these tests pass.
        md5.update(text.getBytes(), 0, text.length());
        return hex(md5.digest());
    }

    @Test
    public void md5MatchesRfc1321() throws Exception {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                md5("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }

    @Test
    public void rc4MatchesKnownVectorAndDecryptsItsOutput() throws Exception {
        Rc4Cipher rc4 = new Rc4Cipher();
        rc4.setKey("Key".getBytes());
        byte[] encrypted = rc4.encrypt("Plaintext".getBytes());
        assertEquals("bbf316e8d940af0ad3", hex(encrypted));
        // reinitKey restarts the keystream from the key, so encrypting the ciphertext again yields
        // the plaintext; each later check reinitialises for the same reason.
        rc4.reinitKey("Key".getBytes());
        assertEquals("Plaintext", new String(rc4.encrypt(encrypted)));
        // the same text at an offset, into a result at an offset
        byte[] framed = "..Plaintext".getBytes();
        rc4.reinitKey("Key".getBytes());
        assertEquals("bbf316e8d940af0ad3", hex(rc4.encryptRange(framed, 2, 9)));
        byte[] out = new byte[11];
        rc4.reinitKey("Key".getBytes());
        // Nine bytes from offset 2 of the source land at offset 2 of out, leaving its first two
        // bytes zero.
        rc4.encryptInto(framed, 2, 9, out, 2);
        assertEquals("0000bbf316e8d940af0ad3", hex(out));
    }

    @Test(expected = ConnectionException.class)
    public void rc4RefusesAnEmptyKey() throws Exception {
        new Rc4Cipher().setKey(new byte[0]);
    }

    @Test
    public void base64BothWays() {
        assertEquals("TWFu", Base64.encode("Man".getBytes()));
        assertEquals("YWI=", Base64.encode("ab".getBytes()));
        assertEquals("YQ==", Base64.encode("a".getBytes()));
        assertArrayEquals("ab".getBytes(), Base64.decode("YWI="));
        assertArrayEquals("Man".getBytes(), Base64.decode("TWFu"));
    }

    @Test
    public void streamsWriteAndCopyAtTheirOffsets() {
        ByteArrayStream s = new ByteArrayStream(6);
        s.writeStringBytes("Duca", 0);
        // The short 0x0201 is stored low byte first, as 01 02.
        s.writeShort(0x0201);
        byte[] written = new byte[6];
        s.readBytes(written, 0, 0, 6);
        assertEquals("447563610102", hex(written));
        ByteArrayStream d = new ByteArrayStream(6);
        // Two bytes go from s offset 4 to d offset 1, then copyFrom puts s bytes 0 and 1 (44 75)
        // at d offset 4, giving 00 01 02 00 44 75.
        s.copyInto(d, 4, 1, 2);
        d.copyFrom(s, 0, 4, 2);
        byte[] copied = new byte[6];
        d.readBytes(copied, 0, 0, 6);
        assertEquals("000102004475", hex(copied));
    }
}
