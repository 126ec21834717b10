/*
 * Runs a full logon to a local server on port 3389 and checks drawing, outgoing byte counting and
 * disconnect, then verifies session key derivation, the MAC and RSA against the JDK digests and
 * hand-worked numbers. A stub server feeds crafted security data to check that certificate parsing
 * stops with the expected reason. connect returns null on success and a reason string on failure,
 * which each test relies on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;

import org.junit.Test;

/**
 * The connection job against the local xrdp (port 3389), as GooerController.run calls it, and the
 * security rules it rests on, checked against the JDK's digests.
 */
public class RdpConnectionTest {
    @Test
    public void logsOnDrawsTakesInputAndDisconnects() throws Exception {
        int before = GooerController.sessionBytesOut;
        assertNull(RdpConnection.connect("127.0.0.1:3389", "", "", "", "640x480"));
        assertTrue(RdpConnection.loggedIn);
        Surface surface = RdpConnection.surface;
        // Waits up to five seconds for the first drawing, then one more second so later updates
        // settle before the buffer is sampled.
        for (int i = 0; i < 50 && !surface.dirty; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        // readFull answers true here, whereas a fresh PixelBuffer answers false, so the session
        // has set the buffer up for reading.
        assertTrue(surface.buffer.readFull(new int[1], 0, 0, 1, 1));
        int[] dirty = surface.updateDirtyRect(false, 0, 0, 0, 0);
        assertNotNull(dirty);
        boolean mixed = false;
        for (int i = 1; i < surface.buffer.data.length && !mixed; i++) {
            mixed = surface.buffer.data[i] != surface.buffer.data[0];
        }
        assertTrue("the login screen has more than one colour", mixed);
        int sent = GooerController.sessionBytesOut;
        // Any input the dispatcher sends must raise the outgoing counter, and the logon itself
        // must already have raised it above its starting value.
        Config.dispatcher.sendRectangle(1, 32769, 2048, 100, 100);
        assertTrue(GooerController.sessionBytesOut > sent);
        assertTrue(sent > before);
        RdpConnection.disconnect();
        // After disconnect the connection job finishes with no reason and the active flag drops.
        assertNull(RdpConnection.awaitResult());
        assertFalse(RdpConnection.active);
    }

    private static byte[] md5(byte[]... parts) throws Exception {
        MessageDigest d = MessageDigest.getInstance("MD5");
        for (byte[] p : parts) {
            d.update(p);
        }
        return d.digest();
    }

    private static byte[] sha1(byte[]... parts) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-1");
        for (byte[] p : parts) {
            d.update(p);
        }
        return d.digest();
    }

    private static byte[] bytes(int from, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // Values step by 7 and wrap to a byte: bytes(1, 3) gives 1, 8, 15, so the secret and
            // both randoms differ.
            b[i] = (byte) (from + i * 7);
        }
        return b;
    }

    private static byte[] fill(int value, int length) {
        byte[] b = new byte[length];
        java.util.Arrays.fill(b, (byte) value);
        return b;
    }

    @Test
    public void sessionKeyDerivationAndMac() throws Exception {
        PacketChannel channel = new PacketChannel(new Slots());
        byte[] secret = bytes(1, 48);
        byte[] clientRandom = bytes(2, 32);
        byte[] serverRandom = bytes(3, 32);
        // The 'X' salt yields 48 bytes as three 16-byte blocks, block i using the letter repeated
        // i+1 times: X, YY, ZZZ.
        byte[] derived = channel.deriveKey(secret, clientRandom, serverRandom, 'X');
        String[] salts = {"X", "YY", "ZZZ"};
        for (int i = 0; i < 3; i++) {
            byte[] expected = md5(secret, sha1(salts[i].getBytes(), secret, clientRandom, serverRandom));
            assertArrayEquals(expected, java.util.Arrays.copyOfRange(derived, 16 * i, 16 * i + 16));
        }
        // With offset 16, hashKey takes derived bytes 16 to 31, the second block, and hashes them
        // with both randoms.
        assertArrayEquals(md5(java.util.Arrays.copyOfRange(derived, 16, 32), clientRandom, serverRandom),
                channel.hashKey(derived, clientRandom, serverRandom, 16));

        byte[] key = bytes(4, 16);
        byte[] data = "data to sign".getBytes();
        // The data length, 12, enters the inner hash as four little-endian bytes.
        byte[] length = {(byte) data.length, 0, 0, 0};
        byte[] mac = md5(key, fill(0x5c, 48), sha1(key, fill(0x36, 40), length, data));
        // The MAC is MD5 over the key, 48 bytes of 0x5c and an inner SHA-1 over the key, 40 bytes
        // of 0x36, the length and the data; only its first 8 bytes are compared.
        assertArrayEquals(java.util.Arrays.copyOf(mac, 8), channel.deriveKey(key, 16, 8, data, data.length));
    }

    @Test
    public void rsaOnASmallKey() {
        // n = 61 * 53 = 3233, e = 17: 65 encrypts to 2790; numbers are little-endian
        byte[] c = PacketChannel.rsa(new byte[] {65, 0}, new byte[] {17, 0, 0, 0}, new byte[] {(byte) 0xa1, 0x0c});
        // 3233 is 0x0CA1, passed as a1 0c; 2790 is 0x0AE6, hence e6 0a.
        assertArrayEquals(new byte[] {(byte) 0xe6, 0x0a}, c);
    }

    /** A server that answers the connection request and sends securityData as its MCS response. */
    private static String connectTo(final byte[] securityData) throws Exception {
        final ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread() {
            public void run() {
                try {
                    Socket socket = server.accept();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    // The stub reads the 19-byte connection request and confirms it with an
                    // 11-byte reply whose header length field matches that size.
                    in.readFully(new byte[19]);
                    out.write(new byte[] {3, 0, 0, 11, 6, (byte) 0xd0, 0, 0, 0, 0, 0});
                    byte[] header = new byte[4];
                    in.readFully(header);
                    // The next packet's length sits big-endian in header bytes 2 and 3 and
                    // includes the 4 header bytes, so the rest is that length minus 4.
                    in.readFully(new byte[((header[2] & 0xff) << 8 | header[3] & 0xff) - 4]);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    body.write(new byte[] {0x0a, 1, 0, 2, 1, 0, 0x30, 0, 4, (byte) 0x82, 0, 0});
                    body.write(new byte[21]);
                    // This length is written as one byte, the data plus its 4-byte header, so each
                    // caller's data must stay under 252 bytes.
                    body.write(securityData.length + 4);
                    body.write(new byte[] {2, 0x0c, (byte) (securityData.length + 4), 0});
                    body.write(securityData);
                    byte[] b = body.toByteArray();
                    ByteArrayOutputStream packet = new ByteArrayOutputStream();
                    int length = 7 + 4 + b.length;
                    packet.write(new byte[] {3, 0, (byte) (length >> 8), (byte) length, 2, (byte) 0xf0, (byte) 0x80, 0x7f, 0x66, (byte) 0x81, (byte) b.length});
                    packet.write(b);
                    out.write(packet.toByteArray());
                    out.flush();
                    // The pause lets the client read the response before the close; exceptions are
                    // ignored so only connect's answer decides the test.
                    Thread.sleep(500);
                    socket.close();
                } catch (Exception e) {
                }
            }
        };
        thread.start();
        String reason = RdpConnection.connect("127.0.0.1:" + server.getLocalPort(), "", "", "", "640x480");
        server.close();
        return reason;
    }

    private static byte[] securityData(int randomLength, int version, int magic) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(100).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Fields are written little-endian in sequence, with the given random length, 32 zero
        // bytes, then the version and magic the cases vary; copying to the position trims the
        // 100-byte buffer to the 72 bytes written.
        b.putInt(2).putInt(2).putInt(randomLength).putInt(36).put(new byte[32]);
        b.putInt(version).putInt(1).putInt(1).putShort((short) 6).putShort((short) 20).putInt(magic).putInt(0);
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    @Test
    public void certificateParseErrors() throws Exception {
        // A random length of 16, a version of 2 and an unexpected magic each stop parsing; the
        // first two reasons end with the offending value appended.
        assertEquals(ErrorMessages.getErrorText(73) + 16, connectTo(securityData(16, 1, 0x31415352)));
        assertEquals(ErrorMessages.getErrorText(72) + 2, connectTo(securityData(32, 2, 0x31415352)));
        assertEquals(ErrorMessages.getErrorText(76), connectTo(securityData(32, 1, 0x12345678)));
    }
}
