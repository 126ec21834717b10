/*
 * Runs the client side of an RDP connection above a PosterConnection. connect sends the MCS
 * Connect Initial, reads the server's security data and RSA key, attaches a user and joins two
 * channels; when the server chose an encryption method it then sends an RSA-encrypted client
 * random and derives MAC and cipher keys from both randoms. Callers then take a packet from
 * allocate, write the payload, mark its end and pass it to send, which fills in the security and
 * MCS headers in front of it. receive strips those headers, decrypts in place and handles licence
 * PDUs itself. Each direction keeps its own cipher, key and packet count, and its key rolls over
 * every 4096 packets.
 */
import java.io.IOException;
import java.util.Random;

/**
 * MCS and the RDP standard security layer over a PosterConnection: the
 * connection sequence up to the channel joins, the security exchange with
 * the server's RSA key, the session keys, MAC and RC4 of every packet, and
 * the licence PDUs, which go to the Authenticator.
 */
public final class PacketChannel {
    /** MCS channel of all RDP PDUs. */
    private static final int IO_CHANNEL = 1003;
    /** MCS user ids count from here. */
    private static final int USER_CHANNEL_BASE = 1001;

    /** Pointer mode; with 256 a system pointer message shows the default cursor. */
    public int mode = 256;
    /** Set when the licence has been issued. */
    public boolean batchState = false;

    private PosterConnection connection = null;
    private Authenticator authenticator = null;
    /**
     * MCS user id from the attach confirm; every Send Data Request carries it, and the user
     * channel joined is userId + 1001.
     */
    private int userId = 0;
    /**
     * Chosen by the server: 0 turns off encryption and, unless flag 0x80 is given, the security
     * header; 2 gives 16-byte keys and any other non-zero value 8-byte keys.
     */
    private int encryptionMethod = 0;
    private int keyLength = 0;
    /**
     * The two 32-byte randoms every session key comes from; serverRandom is read from the connect
     * response, clientRandom made in sendClientRandom.
     */
    private byte[] clientRandom = null;
    private byte[] serverRandom = null;
    /**
     * Server RSA public key as little-endian bytes, set by readSecurityData; the modulus already
     * has its eight padding bytes cut off.
     */
    private byte[] modulus = null;
    private byte[] exponent = null;
    /**
     * Key of the 8-byte MAC on each encrypted packet sent; only keyLength bytes of it are used.
     */
    private byte[] macKey = null;
    /**
     * Current cipher keys; they start equal to the initial keys, and updateKey derives each new
     * one from the initial key and the current one.
     */
    private byte[] encryptKey = null;
    private byte[] decryptKey = null;
    private byte[] encryptKeyInitial = null;
    private byte[] decryptKeyInitial = null;
    private Rc4Cipher encryptCipher = null;
    private Rc4Cipher decryptCipher = null;
    /**
     * Packets handled under the current key in each direction; at 4096 the key is updated and the
     * count goes back to 0.
     */
    private int encryptCount = 0;
    private int decryptCount = 0;

    /**
     * Creates the transport and an Authenticator that holds this channel; nothing is sent until
     * connect.
     */
    public PacketChannel(Slots slots) {
        connection = new PosterConnection();
        authenticator = new Authenticator(this);
    }

    /** Connects to host:port up to the end of the security exchange. */
    public final void connect(String host) throws ConnectionException, ProtocolException, FormatException, IOException {
        connection.connect(host);
        // The connect response must be read first: it sets encryptionMethod, keyLength, the server
        // random and the RSA key that allocate, send and sendClientRandom rely on.
        sendConnectInitial();
        readConnectResponse();

        // Erect Domain Request, Attach User Request
        ByteArrayStream packet = PosterConnection.newPacket(5);
        // Erect Domain Request: opcode 1 in the top six bits of the first byte, then two
        // big-endian shorts of 1; no reply is read for it.
        packet.writeByte(1 << 2);
        packet.writeShortBE(1);
        packet.writeShortBE(1);
        sendMcs(packet);
        // Attach User Request, opcode 10 with no body.
        packet = PosterConnection.newPacket(1);
        packet.writeByte(10 << 2);
        sendMcs(packet);
        packet = connection.receive();
        // The reply must carry opcode 11; the byte after it is a result where 0 is success and any
        // other value selects error text 46 + result.
        int opcode = packet.readByte();
        if ((opcode >> 2) != 11) {
            throw new ProtocolException(ErrorMessages.getErrorText(64) + opcode);
        }
        int result = packet.readByte();
        if (result != 0) {
            throw new ConnectionException(ErrorMessages.getErrorText(45) + ErrorMessages.getErrorText(46 + result));
        }
        userId = packet.readShortBE();

        // Both joins need userId, so they follow the attach confirm; e.g. user id 6 joins channel
        // 1007, then 1003, which carries every PDU.
        joinChannel(userId + USER_CHANNEL_BASE);
        joinChannel(IO_CHANNEL);

        // With encryption off no keys are made, so send never encrypts and receive returns each
        // packet right after its MCS header.
        if (encryptionMethod != 0) {
            sendClientRandom();
        }
    }

    /** The MCS user id. */
    public final int getChannelId() {
        return userId;
    }

    /**
     * A packet for length bytes of payload, positioned at the payload, with
     * room for the MCS and security headers: flag 8 encrypts it.
     */
    public final ByteArrayStream allocate(int flags, int length) throws ProtocolException {
        // Security header size: none when encryption is off unless flag 0x80 asks for one; 12
        // bytes (4 of flags, 8 of MAC) with flag 8, else 4 bytes of flags. Example: flag 8 with
        // 100 payload bytes asks newPacket for 8 + 12 + 100 = 120 bytes.
        int securityLength = encryptionMethod == 0 && (flags & 0x80) == 0 ? 0 : (flags & 8) != 0 ? 12 : 4;
        ByteArrayStream packet = PosterConnection.newPacket(8 + securityLength + length);
        // send later reads slot 1 as where the 8-byte MCS header goes, slot 2 as where the
        // security header goes and slot 4 as where the payload starts.
        packet.setSlotOffset(1, 8);
        packet.setSlotOffset(2, securityLength);
        packet.saveSlot(4);
        // The limit caps writes at the requested payload length.
        packet.setLimit(packet.getPosition() + length);
        return packet;
    }

    /** Sends a packet from allocate, its end marked, with the security flags. */
    public final synchronized void send(ByteArrayStream packet, int flags) throws ConnectionException, ProtocolException, IOException {
        // The caller must have marked the end of the payload; the payload is everything from slot
        // 4 up to the mark. The method is synchronized so the cipher state and encryptCount
        // advance one packet at a time.
        int end = packet.getMark();
        int payload = packet.getSlot(4);
        int security = packet.getSlot(2);
        // True only when allocate reserved a security header; packets without one go straight to
        // the MCS header.
        if (payload > security) {
            packet.setPosition(security);
            packet.writeInt(flags);
            if ((flags & 8) != 0) {
                byte[] data = new byte[end - payload];
                packet.readBytes(data, 0, payload, data.length);
                // The MAC is taken over the plaintext and written in the 8 bytes after the flags,
                // before the payload is encrypted in place.
                packet.writeBytes(sign(macKey, keyLength, 8, data, data.length), 0, packet.getPosition(), 8);
                // An empty payload is signed but not passed to the cipher.
                if (data.length > 0) {
                    packet.writeBytes(encryptCipher.encrypt(data), 0, payload, data.length);
                }
                // Only encrypted packets count; after the 4096th under a key, the cipher is
                // rekeyed so the next packet uses the new key.
                if (++encryptCount == 4096) {
                    encryptKey = updateKey(encryptKeyInitial, encryptKey);
                    encryptCipher.setKey(encryptKey);
                    encryptCount = 0;
                }
            }
        }
        // MCS Send Data Request: opcode 25, user id, channel 1003, the byte 0x70, then a two-byte
        // length with its top bit set.
        packet.setPosition(packet.getSlot(1));
        packet.writeByte(25 << 2);
        packet.writeShortBE(userId);
        packet.writeShortBE(IO_CHANNEL);
        packet.writeByte(0x70);
        // The length counts the bytes after this two-byte field up to the mark: with slot 1 at p
        // and the mark at p + 120, the value is 120 - 8 = 112.
        packet.writeShortBE(0x8000 | (end - packet.getPosition() - 2));
        packet.setPosition(end);
        connection.send(packet);
    }

    /**
     * The next packet for the PDU layer, decrypted and positioned after the
     * security header; licence PDUs are handled here. Null when the server
     * ends the connection.
     */
    public final ByteArrayStream receive() throws ConnectionException, ProtocolException, FormatException, IOException {
        // Loops so that licence PDUs, handled here, never reach the caller; every other packet is
        // returned.
        while (true) {
            ByteArrayStream packet = connection.receive();
            if (packet == null) {
                return null;
            }
            // Opcode 8 ends the session with null, like a closed connection; anything other than
            // 26 is an error.
            int opcode = packet.readByte() >> 2;
            if (opcode == 8) {
                return null;
            }
            if (opcode != 26) {
                throw new ProtocolException(ErrorMessages.getErrorText(43) + opcode);
            }
            // Skips five header bytes; the length byte after them has its top bit set when the
            // length takes two bytes, and then one more byte is skipped.
            packet.skip(5);
            if ((packet.readByte() & 0x80) != 0) {
                packet.skip(1);
            }
            // Without encryption no security header is parsed, so the packet is returned at its
            // payload.
            if (encryptionMethod == 0) {
                return packet;
            }
            // Security header: 2 bytes of flags and 2 more; flag 8 means an 8-byte MAC follows and
            // the rest up to the limit is encrypted.
            int flags = packet.readShort();
            packet.skip(2);
            if ((flags & 8) != 0) {
                packet.skip(8);
                // The encrypted bytes are decrypted and written back at the same position, so the
                // caller reads plaintext from the current position.
                byte[] data = new byte[packet.getLimit() - packet.getPosition()];
                packet.readBytes(data, 0, packet.getPosition(), data.length);
                decrypt(data);
                packet.writeBytes(data, 0, packet.getPosition(), data.length);
            }
            // Flag 0x80 marks a licence PDU; after it is handled the loop reads the next packet.
            if ((flags & 0x80) == 0) {
                return packet;
            }
            readLicence(packet);
        }
    }

    /** Decrypts server data in place. */
    public final void decrypt(byte[] data) throws ConnectionException {
        // Decryption goes through the cipher's encrypt call. Each call counts as one packet toward
        // the 4096-packet key update, so calls must follow the order of the server's packets.
        System.arraycopy(decryptCipher.encrypt(data), 0, data, 0, data.length);
        if (++decryptCount == 4096) {
            decryptKey = updateKey(decryptKeyInitial, decryptKey);
            decryptCipher.setKey(decryptKey);
            decryptCount = 0;
        }
    }

    public final void close() {
        connection.close();
    }

    /**
     * Salted 48-byte hash of the RDP key derivation: three times
     * MD5(secret + SHA1(salt + secret + random1 + random2)), the salt being
     * the letter salt, then salt + 1 twice, then salt + 2 three times.
     */
    public final byte[] deriveKey(byte[] secret, byte[] random1, byte[] random2, int salt) throws ConnectionException {
        byte[] result = new byte[48];
        for (int i = 0; i < 3; i++) {
            // Example: salt 'A' hashes 'A', then 'BB', then 'CCC' with the secret and both
            // randoms, and i << 4 puts the three 16-byte MD5 results at offsets 0, 16 and 32.
            byte[] pad = new byte[i + 1];
            for (int j = 0; j <= i; j++) {
                pad[j] = (byte) (salt + i);
            }
            byte[] sha = digest(new Sha1(), new byte[][] {pad, secret, random1, random2});
            System.arraycopy(digest(new Md5(), new byte[][] {secret, sha}), 0, result, i << 4, 16);
        }
        return result;
    }

    /** The MAC signature (length bytes) of data under key. */
    public final byte[] deriveKey(byte[] key, int keyLength, int length, byte[] data, int dataLength) throws ConnectionException {
        // The same computation as sign, reached from other classes through this overload.
        return sign(key, keyLength, length, data, dataLength);
    }

    /** MD5 of the 16 bytes of key at offset, then random1 and random2. */
    public final byte[] hashKey(byte[] key, byte[] random1, byte[] random2, int offset) throws ConnectionException {
        // key must hold 16 bytes from offset; sendClientRandom uses offsets 16 and 32 of the
        // 48-byte blob.
        byte[] part = new byte[16];
        System.arraycopy(key, offset, part, 0, 16);
        return digest(new Md5(), new byte[][] {part, random1, random2});
    }

    private static byte[] sign(byte[] key, int keyLength, int length, byte[] data, int dataLength) throws ConnectionException {
        // Only the first keyLength bytes of key are used; keyLength, dataLength and length must
        // not exceed the arrays they cut, and length must be at most 16, the MD5 size, or
        // arraycopy throws.
        byte[] k = new byte[keyLength];
        System.arraycopy(key, 0, k, 0, keyLength);
        byte[] size = new byte[4];
        // Four bytes that PosterConnection.writeHeader makes from the data length go between the
        // inner pad and the data.
        PosterConnection.writeHeader(size, dataLength);
        byte[] body = new byte[dataLength];
        System.arraycopy(data, 0, body, 0, dataLength);
        // Inner SHA-1 over key, 40 bytes of 0x36, size and data; outer MD5 over key, 48 bytes of
        // 0x5c and that hash; the first length bytes form the signature.
        byte[] sha = digest(new Sha1(), new byte[][] {k, pad(0x36, 40), size, body});
        byte[] md5 = digest(new Md5(), new byte[][] {k, pad(0x5c, 48), sha});
        byte[] result = new byte[length];
        System.arraycopy(md5, 0, result, 0, length);
        return result;
    }

    private static byte[] pad(int value, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) value;
        }
        return result;
    }

    private static byte[] digest(DigestBase digest, byte[][] parts) throws ConnectionException {
        // Each part goes in whole and in the given order, so reordering parts changes the result.
        for (int i = 0; i < parts.length; i++) {
            digest.update(parts[i], 0, parts[i].length);
        }
        return digest.digest();
    }

    /** The next key after 4096 packets. */
    private byte[] updateKey(byte[] initial, byte[] current) throws ConnectionException {
        // Hashes the initial key with the current one, keeps keyLength bytes, encrypts them with a
        // fresh Rc4Cipher keyed with those same bytes, then salts the result; both directions use
        // this with their own pair of keys.
        byte[] sha = digest(new Sha1(), new byte[][] {initial, pad(0x36, 40), current});
        byte[] temp = digest(new Md5(), new byte[][] {initial, pad(0x5c, 48), sha});
        byte[] key = new byte[keyLength];
        System.arraycopy(temp, 0, key, 0, keyLength);
        Rc4Cipher rc4 = new Rc4Cipher();
        rc4.setKey(key);
        return salt(rc4.encrypt(key));
    }

    /** Cuts a 16-byte key to the key length and salts 40 and 56-bit keys. */
    private byte[] salt(byte[] key) {
        // Keeps the first keyLength bytes (8 or 16); method 1 overwrites the first three bytes and
        // method 8 the first byte with fixed values, and any other method keeps them all.
        byte[] result = new byte[keyLength];
        System.arraycopy(key, 0, result, 0, keyLength);
        if (encryptionMethod == 1) {
            result[0] = (byte) 0xd1;
            result[1] = (byte) 0x26;
            result[2] = (byte) 0x9e;
        } else if (encryptionMethod == 8) {
            result[0] = (byte) 0xd1;
        }
        return result;
    }

    /**
     * RSA: data (little-endian) to the power exponent modulo modulus, as many
     * little-endian bytes as the modulus has.
     */
    static byte[] rsa(byte[] data, byte[] exponent, byte[] modulus) {
        // Montgomery exponentiation on little-endian 32-bit words with R = 2^(32k) for a k-word
        // modulus; the modulus must be odd for the inverse below to exist.
        int[] n = toWords(modulus, modulus.length);
        int k = n.length;
        // Newton steps: an odd n0 is its own inverse modulo 8, and each x *= 2 - n0 * x doubles
        // the correct low bits (3, 6, 12, 24, 48), so five steps reach the full inverse modulo
        // 2^32.
        int nInverse = n[0];
        for (int i = 0; i < 5; i++) {
            nInverse *= 2 - n[0] * nInverse;
        }
        // Negated so that in montgomery adding m * n, with m = t0 * nInverse, clears the low word.
        nInverse = -nInverse;
        // R^2 mod n by doubling 1 (2 * 32 * k times)
        int[] r2 = new int[k];
        r2[0] = 1;
        // A value below n doubles to below 2n, so one subtraction brings it back under n; a carry
        // out of the top word means it passed 2^(32k), and the wrapping subtract still leaves the
        // right residue. A 64-byte modulus (k = 16) takes 1024 doublings.
        for (int i = 0; i < 64 * k; i++) {
            int carry = 0;
            for (int j = 0; j < k; j++) {
                int next = r2[j] >>> 31;
                r2[j] = r2[j] << 1 | carry;
                carry = next;
            }
            if (carry != 0 || compare(r2, n) >= 0) {
                subtract(r2, n);
            }
        }
        int[] one = new int[k];
        one[0] = 1;
        // Into Montgomery form: base becomes data * R mod n, and result starts at R mod n, the
        // form of 1.
        int[] base = montgomery(toWords(data, modulus.length), r2, n, nInverse);
        int[] result = montgomery(one, r2, n, nInverse);
        // Square-and-multiply from the top bit; bit i is bit i & 7 of byte i >> 3. Example:
        // exponent bytes 03 00 00 00 keep result at 1 through 30 zero bits, then give base at bit
        // 1 and base^3 at bit 0.
        for (int i = exponent.length * 8 - 1; i >= 0; i--) {
            result = montgomery(result, result, n, nInverse);
            if ((exponent[i >> 3] >> (i & 7) & 1) != 0) {
                result = montgomery(result, base, n, nInverse);
            }
        }
        // Multiplying by a plain 1 divides by R, leaving the ordinary result.
        result = montgomery(result, one, n, nInverse);
        byte[] out = new byte[modulus.length];
        // Byte i comes from word i >> 2 shifted by 8 * (i & 3), giving as many little-endian bytes
        // as the modulus.
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (result[i >> 2] >>> ((i & 3) << 3));
        }
        return out;
    }

    private static int[] toWords(byte[] bytes, int length) {
        // Packs little-endian bytes into (length + 3) / 4 words, e.g. 64 bytes into 16; shorter
        // input is zero-extended, and bytes beyond the words are ignored.
        int[] words = new int[(length + 3) >> 2];
        for (int i = 0; i < bytes.length && i < words.length * 4; i++) {
            words[i >> 2] |= (bytes[i] & 0xff) << ((i & 3) << 3);
        }
        return words;
    }

    private static int compare(int[] a, int[] b) {
        // Unsigned comparison from the most significant word; b needs at least a.length words.
        for (int i = a.length - 1; i >= 0; i--) {
            if (a[i] != b[i]) {
                return (a[i] & 0xffffffffL) < (b[i] & 0xffffffffL) ? -1 : 1;
            }
        }
        return 0;
    }

    private static void subtract(int[] a, int[] b) {
        // a -= b in place as unsigned words; a final borrow is dropped, so the result is modulo
        // 2^(32 * a.length).
        long borrow = 0;
        for (int i = 0; i < a.length; i++) {
            long d = (a[i] & 0xffffffffL) - (b[i] & 0xffffffffL) - borrow;
            a[i] = (int) d;
            borrow = d < 0 ? 1 : 0;
        }
    }

    /** a * b / 2^(32k) mod n. */
    private static int[] montgomery(int[] a, int[] b, int[] n, int nInverse) {
        int k = n.length;
        // Two spare words hold the carries of the running sum, which stays below 2n when a and b
        // are below n.
        int[] t = new int[k + 2];
        for (int i = 0; i < k; i++) {
            long ai = a[i] & 0xffffffffL;
            long carry = 0;
            for (int j = 0; j < k; j++) {
                long s = (t[j] & 0xffffffffL) + ai * (b[j] & 0xffffffffL) + carry;
                t[j] = (int) s;
                carry = s >>> 32;
            }
            long s = (t[k] & 0xffffffffL) + carry;
            t[k] = (int) s;
            t[k + 1] = (int) (s >>> 32);
            // m makes t + m * n end in a zero word; the j loop adds m * n and shifts t down a word
            // at once by storing at j - 1.
            long m = (t[0] * nInverse) & 0xffffffffL;
            s = (t[0] & 0xffffffffL) + m * (n[0] & 0xffffffffL);
            carry = s >>> 32;
            for (int j = 1; j < k; j++) {
                s = (t[j] & 0xffffffffL) + m * (n[j] & 0xffffffffL) + carry;
                t[j - 1] = (int) s;
                carry = s >>> 32;
            }
            s = (t[k] & 0xffffffffL) + carry;
            t[k - 1] = (int) s;
            t[k] = t[k + 1] + (int) (s >>> 32);
            t[k + 1] = 0;
        }
        int[] result = new int[k];
        System.arraycopy(t, 0, result, 0, k);
        // The sum is below 2n, so one subtraction is enough; a non-zero t[k] means it is already
        // above n.
        if (t[k] != 0 || compare(result, n) >= 0) {
            subtract(result, n);
        }
        return result;
    }

    private void sendMcs(ByteArrayStream packet) throws ProtocolException, IOException {
        // Marks the current position as the end of the data, which send otherwise reads through
        // getMark; used for the connection PDUs that have no security header.
        packet.markPosition();
        connection.send(packet);
    }

    private void joinChannel(int channel) throws ConnectionException, ProtocolException, FormatException, IOException {
        ByteArrayStream packet = PosterConnection.newPacket(5);
        // Channel Join Request: opcode 14, user id, channel; the reply must be opcode 15 with
        // result 0, checked like the attach confirm.
        packet.writeByte(14 << 2);
        packet.writeShortBE(userId);
        packet.writeShortBE(channel);
        sendMcs(packet);
        packet = connection.receive();
        int opcode = packet.readByte();
        if ((opcode >> 2) != 15) {
            throw new ProtocolException(ErrorMessages.getErrorText(62) + opcode);
        }
        int result = packet.readByte();
        if (result != 0) {
            throw new ConnectionException(ErrorMessages.getErrorText(45) + ErrorMessages.getErrorText(46 + result));
        }
    }

    /** Writes a BER length in the form of two bytes after 0x82. */
    private static void writeBerLength(ByteArrayStream packet, int length) {
        // Always the long form with two length bytes, so lengths up to 65535 fit and a placeholder
        // can be patched later, as sendConnectInitial does.
        packet.writeByte(0x82);
        packet.writeShortBE(length);
    }

    private static void writeBerInteger(ByteArrayStream packet, int value) {
        packet.writeByte(2);
        // INTEGER tag 2 with one content byte for values up to 0xff and two above; values must fit
        // in two bytes.
        if (value > 0xff) {
            packet.writeByte(2);
            packet.writeShortBE(value);
        } else {
            packet.writeByte(1);
            packet.writeByte(value);
        }
    }

    private static void writeDomainParameters(ByteArrayStream packet, int[] values) {
        // Content length is 3 bytes per integer up to 0xff and 4 above; the first set has seven
        // small values and 0xffff, so 7 * 3 + 4 = 25. It is written as one byte, so a set must
        // stay below 128 bytes.
        int length = 0;
        for (int i = 0; i < values.length; i++) {
            length += values[i] > 0xff ? 4 : 3;
        }
        packet.writeByte(0x30);
        packet.writeByte(length);
        for (int i = 0; i < values.length; i++) {
            writeBerInteger(packet, values[i]);
        }
    }

    /** MCS Connect Initial with the GCC conference request and the client data. */
    private void sendConnectInitial() throws ProtocolException, IOException {
        // Lengths are fixed ahead: 146 bytes of core data plus 12 of security and 8 of network
        // data give 166, and the GCC part adds 23 header bytes for 189.
        int coreLength = 146;
        int dataLength = coreLength + 12 + 8;
        int gccLength = 23 + dataLength;
        ByteArrayStream packet = PosterConnection.newPacket(512);
        // Connect-Initial tag, then a length written as 0 and patched at the end once the body
        // size is known.
        packet.writeShortBE(0x7f65);
        writeBerLength(packet, 0);
        int start = packet.getPosition();
        // Two one-byte octet strings of value 1 and a boolean of 0xff come before the three domain
        // parameter sets.
        packet.writeByte(4);
        packet.writeByte(1);
        packet.writeByte(1);
        packet.writeByte(4);
        packet.writeByte(1);
        packet.writeByte(1);
        packet.writeByte(1);
        packet.writeByte(1);
        packet.writeByte(0xff);
        writeDomainParameters(packet, new int[] {34, 2, 0, 1, 0, 1, 0xffff, 2});
        writeDomainParameters(packet, new int[] {1, 1, 1, 1, 0, 1, 0x420, 2});
        writeDomainParameters(packet, new int[] {0xffff, 0xfc17, 0xffff, 1, 0, 1, 0xffff, 2});
        // The user data octet string holds the GCC request; gccLength must equal the bytes written
        // below it.
        packet.writeByte(4);
        writeBerLength(packet, gccLength);
        // GCC Conference Create Request (T.124)
        packet.writeShortBE(5);
        packet.writeShortBE(0x14);
        packet.writeByte(0x7c);
        packet.writeShortBE(1);
        // This length counts the bytes after it: 189 - 9 = 180, the 9 being the five fields
        // written before it.
        packet.writeShortBE(0x8000 | (gccLength - 9));
        packet.writeShortBE(8);
        packet.writeShortBE(0x10);
        packet.writeShortBE(1);
        packet.writeShortBE(0xc000);
        packet.writeStringBytes("Duca", 0);
        packet.writeShortBE(0x8000 | dataLength);
        // client core data
        packet.writeShort(0xc001);
        packet.writeShort(coreLength);
        packet.writeInt(0x80004);
        packet.writeShort(Config.screenWidth);
        packet.writeShort(Config.screenHeight);
        packet.writeShort(0xca01);
        packet.writeShort(0xaa03);
        packet.writeInt(Config.lcid);
        packet.writeInt(2600);
        // The client name gets 32 bytes: writeString is given two bytes per character and the
        // position then jumps to name + 32, so clientId must fit in 16 characters.
        int name = packet.getPosition();
        packet.writeString(Config.clientId, 2 * Config.clientId.length());
        packet.setPosition(name + 32);
        packet.writeInt(4);
        packet.writeInt(0);
        packet.writeInt(12);
        // These 64 bytes are skipped, not written.
        packet.skip(64);
        packet.writeShort(0xca01);
        packet.writeShort(1);
        packet.writeInt(0);
        // Colour depth from Config, 8 unless setColorDepth changed it.
        packet.writeShort(Config.colorDepth);
        packet.writeShort(0);
        packet.writeShort(1);
        // client security data: 40, 56 and 128-bit encryption
        packet.writeShort(0xc002);
        packet.writeShort(12);
        packet.writeInt(0x0b);
        packet.writeInt(0);
        // client network data: no virtual channels
        packet.writeShort(0xc003);
        packet.writeShort(8);
        packet.writeInt(0);
        // end - start is the body size after the patched length; it goes at start - 2, the two
        // bytes after 0x82.
        int end = packet.getPosition();
        packet.setPosition(start - 2);
        packet.writeShortBE(end - start);
        packet.setPosition(end);
        sendMcs(packet);
    }

    private static int readBerLength(ByteArrayStream packet) {
        // Short form: the byte is the length. Long form: the low seven bits count the big-endian
        // length bytes that follow, e.g. 82 01 2C gives 300.
        int length = packet.readByte();
        if ((length & 0x80) != 0) {
            int count = length & 0x7f;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | packet.readByte();
            }
        }
        return length;
    }

    /** MCS Connect Response: the server's security data and certificate. */
    private void readConnectResponse() throws ConnectionException, ProtocolException, FormatException, IOException {
        ByteArrayStream packet = connection.receive();
        // The reply must start with the Connect-Response tag 0x7f66.
        if (packet.readShortBE() != 0x7f66) {
            throw new ProtocolException(ErrorMessages.getErrorText(71));
        }
        readBerLength(packet);
        // Two bytes before the result byte are skipped; a non-zero result fails like the attach
        // and join confirms.
        packet.skip(2);
        int result = packet.readByte();
        if (result != 0) {
            throw new ConnectionException(ErrorMessages.getErrorText(45) + ErrorMessages.getErrorText(46 + result));
        }
        // Skips two tagged fields by their BER lengths, reads the user data length, then steps
        // over 21 bytes of GCC header and a length byte with a second byte when its top bit is
        // set.
        packet.skip(1);
        packet.skip(readBerLength(packet));
        packet.skip(1);
        packet.skip(readBerLength(packet));
        packet.skip(1);
        readBerLength(packet);
        // GCC Conference Create Response header
        packet.skip(21);
        if ((packet.readByte() & 0x80) != 0) {
            packet.skip(1);
        }
        // Each server data block has a type and a total length; position is reset to start +
        // length afterwards, so readSecurityData may stop anywhere in its block. A length under 4
        // ends the walk, since it could not move forward.
        while (packet.getPosition() + 4 <= packet.getLimit()) {
            int start = packet.getPosition();
            int tag = packet.readShort();
            int length = packet.readShort();
            if (length < 4) {
                break;
            }
            if (tag == 0x0c02) {
                readSecurityData(packet);
            }
            packet.setPosition(start + length);
        }
    }

    private void readSecurityData(ByteArrayStream packet) throws ProtocolException {
        // Method 0 means no encryption; the remaining fields are not read and the keys stay null.
        encryptionMethod = packet.readInt();
        packet.skip(4);
        if (encryptionMethod == 0) {
            return;
        }
        keyLength = encryptionMethod == 2 ? 16 : 8;
        int randomLength = packet.readInt();
        int certificateLength = packet.readInt();
        // Only a 32-byte server random is accepted.
        if (randomLength != 32) {
            throw new ProtocolException(ErrorMessages.getErrorText(73) + randomLength);
        }
        serverRandom = new byte[32];
        // The random is copied from the current position, and the skip then moves past it.
        packet.readBytes(serverRandom, 0, packet.getPosition(), 32);
        packet.skip(32);
        // end bounds the certificate, so bytes past it are never read as blobs.
        int end = packet.getPosition() + certificateLength;
        // Only the low 31 bits of the version count, and they must be 1.
        int version = packet.readInt() & 0x7fffffff;
        if (version != 1) {
            throw new ProtocolException(ErrorMessages.getErrorText(72) + version);
        }
        packet.skip(8);
        // Walks the certificate blobs by type and length; only type 6 is read, and next steps over
        // every blob.
        while (packet.getPosition() < end) {
            int type = packet.readShort();
            int length = packet.readShort();
            int next = packet.getPosition() + length;
            if (type == 6) {
                // The blob must open with a fixed four-byte value or the key is rejected.
                if (packet.readInt() != 0x31415352) {
                    throw new ProtocolException(ErrorMessages.getErrorText(76));
                }
                int modulusLength = packet.readInt();
                packet.skip(8);
                // Room is needed for the 20 bytes before the modulus (three ints, eight skipped
                // bytes and the exponent); e.g. modulusLength 72 needs a blob of at least 92 bytes
                // and yields a 64-byte modulus.
                if (modulusLength < 16 || modulusLength > length - 20) {
                    throw new ProtocolException(ErrorMessages.getErrorText(77));
                }
                exponent = new byte[4];
                packet.readBytes(exponent, 0, packet.getPosition(), 4);
                packet.skip(4);
                // the modulus ends in eight bytes of zero padding
                modulus = new byte[modulusLength - 8];
                packet.readBytes(modulus, 0, packet.getPosition(), modulus.length);
            }
            packet.setPosition(next);
        }
        // A certificate without a type 6 blob leaves no key and fails here.
        if (modulus == null) {
            throw new ProtocolException(ErrorMessages.getErrorText(75));
        }
    }

    /** Sends the RSA-encrypted client random and makes the session keys. */
    private void sendClientRandom() throws ConnectionException, ProtocolException, IOException {
        // The client random goes out RSA-encrypted with flag 1, so it gets only the 4-byte
        // security header and no MAC, since no keys exist yet.
        clientRandom = randomBytes(32);
        byte[] encrypted = rsa(clientRandom, exponent, modulus);
        // Payload: a 4-byte length, the encrypted random and 8 more bytes; e.g. a 64-byte modulus
        // gives a length of 72 and a 76-byte payload.
        ByteArrayStream packet = allocate(1, 4 + encrypted.length + 8);
        packet.writeInt(encrypted.length + 8);
        packet.writeBytes(encrypted, 0, packet.getPosition(), encrypted.length);
        packet.skip(encrypted.length + 8);
        // send takes this mark as the end of the packet.
        packet.markPosition();
        send(packet, 1);

        // Pre-master secret: the first 24 bytes of each random.
        byte[] preMaster = new byte[48];
        System.arraycopy(clientRandom, 0, preMaster, 0, 24);
        System.arraycopy(serverRandom, 0, preMaster, 24, 24);
        // Master secret with salt 'A', then a 48-byte key blob with salt 'X'; the blob's first 16
        // bytes give the MAC key, bytes 16 to 31 hashed with the randoms the decrypt key and bytes
        // 32 to 47 the encrypt key, each cut and salted to keyLength.
        byte[] master = deriveKey(preMaster, clientRandom, serverRandom, 'A');
        byte[] blob = deriveKey(master, clientRandom, serverRandom, 'X');
        macKey = salt(blob);
        decryptKeyInitial = salt(hashKey(blob, clientRandom, serverRandom, 16));
        encryptKeyInitial = salt(hashKey(blob, clientRandom, serverRandom, 32));
        // The current keys start as the initial ones, since updateKey needs both.
        decryptKey = decryptKeyInitial;
        encryptKey = encryptKeyInitial;
        encryptCipher = new Rc4Cipher();
        encryptCipher.setKey(encryptKey);
        decryptCipher = new Rc4Cipher();
        decryptCipher.setKey(decryptKey);
    }

    private static byte[] randomBytes(int length) {
        // Each byte is the low eight bits of successive nextInt values from a new Random.
        byte[] bytes = new byte[length];
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) random.nextInt();
        }
        return bytes;
    }

    /** A licence PDU, after its security header. */
    private void readLicence(ByteArrayStream packet) throws ConnectionException, ProtocolException, IOException {
        // The first byte selects the PDU type and the next three are skipped; types other than 1
        // to 4 are ignored.
        int type = packet.readByte();
        packet.skip(3);
        if (type == 1) {
            // Type 1: the server's 32-byte random, a fresh licence random and a zero pre-master
            // secret go to setKeys before sendRequest is called.
            byte[] random = new byte[32];
            packet.readBytes(random, 0, packet.getPosition(), 32);
            byte[] licenceRandom = randomBytes(32);
            // a pre-master secret of zeros, which RSA leaves zero
            authenticator.setKeys(licenceRandom, random, new byte[48]);
            // sendRequest gets the licence random, 64 zero bytes and the UTF-8 bytes of clientId
            // twice.
            authenticator.sendRequest(licenceRandom, new byte[64], ByteUtil.toBytes(Config.clientId), ByteUtil.toBytes(Config.clientId));
        } else if (type == 2) {
            // Types 2, 3 and 4 go to the Authenticator with the packet positioned after the
            // four-byte header.
            authenticator.authenticate(packet);
        } else if (type == 3 || type == 4) {
            authenticator.readReply(packet);
        }
    }
}
