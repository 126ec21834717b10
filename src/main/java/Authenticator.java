/*
 * Runs the client side of an authentication exchange over a PacketChannel. setKeys derives the MAC
 * key m_key and the cipher key m_chain from a secret, instance token and nonce, and it must run
 * before authenticate or readReply, which otherwise use the arrays allocated in the constructor.
 * sendRequest writes the opening client message. authenticate parses the incoming request (a
 * 10-byte token and a 16-byte nonce), encrypts the token and a 20-byte client block, computes a
 * 16-byte MAC and sends the reply. readReply passes the reply payload through the cipher in place
 * and then sets batchState on the connection.
 */
import java.io.IOException;

/**
 * Authenticator class for Poster.
 */

public final class Authenticator
{
    // PUBLIC

    /**
     * Creates a new authenticator.
     * 
     * @param p_connection
     *            The connection to authenticate
     */
    Authenticator(PacketChannel p_connection)
    {
        super();
        m_connection = null;
        m_chain = null;
        m_key = null;
        m_token = null;
        m_nonce = null;

        m_connection = p_connection;

        // Both keys start as 16-byte arrays, so copies can be taken before setKeys runs; setKeys
        // later replaces m_chain with whatever hashKey returns and overwrites only the first 16
        // bytes of m_key.
        m_chain = new byte[16];
        m_key = new byte[16];
    }

    /**
     * Process authentication message.
     * 
     * @param p_binarystream
     *            ByteArrayStream authentication message.
     */
    public final void authenticate(ByteArrayStream p_binarystream) throws ConnectionException, ProtocolException, IOException
    {
        int l_tokenlength = 0;

        byte[] l_random20 = new byte[20];

        byte[] l_mrbuf1 = new byte[30];
        byte[] l_mrbuffer = new byte[10];
        byte[] l_encryptedtoken = new byte[10];
        int l_limit = 0;
        ByteArrayStream l_binarystream = p_binarystream;
        Rc4Cipher l_rc4 = new Rc4Cipher();

        int l_slot = 0;

        byte[] l_mrroutbuf = null;
        byte[] l_mrmac = null;

        // The 6 bytes before the token length field (4 + 1 + 1) are not inspected.
        l_binarystream.skip(4 + 1 + 1);

        l_tokenlength = l_binarystream.readShort();
        // Only a 10-byte token is accepted, because every later copy and encryption step assumes
        // exactly 10 bytes.
        if (l_tokenlength != 10)
        {
            throw new ProtocolException("Wrong Tokenlength!");
        }
        m_token = new byte[l_tokenlength];

        // readBytes is given the current position and is paired with an explicit skip, so together
        // they consume the token; the nonce below uses the same pattern.
        l_binarystream.readBytes(m_token, 0, l_binarystream.getPosition(), l_tokenlength);
        l_binarystream.skip(l_tokenlength);

        m_nonce = new byte[16];
        l_binarystream.readBytes(m_nonce, 0, l_binarystream.getPosition(), 16);
        l_binarystream.skip(16);

        // The request must end exactly after the nonce: 6 + 2 + 10 + 16 = 34 bytes past the
        // starting position, and any trailing or missing bytes are rejected.
        if (l_binarystream.getPosition() != l_binarystream.getLimit())
        {
            throw new ProtocolException("Authentication Request was corrupt!");
        }

        // The plaintext token is kept here, and it is this copy, not the encrypted one, that is
        // written into the outgoing message.
        System.arraycopy(m_token, 0, l_mrbuffer, 0, 10);

        // The cipher is keyed with a copy of m_chain, and the same copy is refreshed from m_chain
        // before the second keying below.
        byte[] l_key = new byte[m_chain.length];
        System.arraycopy(m_chain, 0, l_key, 0, m_chain.length);
        l_rc4.reinitKey(l_key);
        l_rc4.encryptInto(m_token, 0, 10, l_encryptedtoken, 0);

        l_mrroutbuf = new byte[20];
        // The 20-byte block holds the header written by writeHeader, followed by the client id at
        // offset 4; ids longer than 16 bytes are cut to 16, so 4 + 16 fills the block exactly.
        PosterConnection.writeHeader(l_mrroutbuf, 2);

        byte[] l_ini = Config.clientId.getBytes();
        if (l_ini.length > 16)
        {
            System.arraycopy(l_ini, 0, l_mrroutbuf, 4, 16);
        }
        else
        {
            System.arraycopy(l_ini, 0, l_mrroutbuf, 4, l_ini.length);
        }

        // The MAC input is 30 bytes: the 10 encrypted token bytes followed by the 20-byte block,
        // which is still in plaintext at this point.
        System.arraycopy(l_encryptedtoken, 0, l_mrbuf1, 0, 10);

        System.arraycopy(l_mrroutbuf, 0, l_mrbuf1, 10, 20);

        l_slot = 16;

        l_mrmac = m_connection.deriveKey(m_key, 16, l_slot, l_mrbuf1, l_mrbuf1.length);

        // The second keying uses setKey instead of reinitKey. After the block is encrypted into
        // l_random20, l_mrroutbuf points to that ciphertext.
        System.arraycopy(m_chain, 0, l_key, 0, m_chain.length);
        l_rc4.setKey(l_key);
        l_rc4.encryptInto(l_mrroutbuf, 0, 20, l_random20, 0);
        l_mrroutbuf = l_random20;

        // The length field carries l_limit - 2 = 58, which matches the bytes written below: 4
        // header bytes, 2 + 2 + 10 for the token field, 2 + 2 + 20 for the block field and 16 for
        // the MAC.
        l_limit = 60;

        ByteArrayStream outstream = m_connection.allocate(0x80, l_limit);
        outstream.writeByte(21);
        outstream.writeByte(2);
        outstream.writeShort(l_limit - 2);
        outstream.writeShort(1);
        outstream.writeShort(10);
        outstream.writeBytes(l_mrbuffer, 0, outstream.getPosition(), 10);
        outstream.skip(10);

        outstream.writeShort(1);
        outstream.writeShort(20);
        outstream.writeBytes(l_mrroutbuf, 0, outstream.getPosition(), 20);
        outstream.skip(20);

        outstream.writeBytes(l_mrmac, 0, outstream.getPosition(), 16);
        outstream.skip(16);
        // As in sendRequest, the position is marked after the last field and before the stream is
        // handed to send.
        outstream.markPosition();
        m_connection.send(outstream, 0x80);
    }

    /**
     * Process the authentication reply.
     * 
     * @param p_binarystream
     *            ByteArrayStream authentication reply message.
     */
    public final void readReply(ByteArrayStream p_binarystream) throws ConnectionException
    {
        byte[] l_temp_buf;
        int l_len = 0;
        ByteArrayStream l_binarystream = p_binarystream;
        Rc4Cipher rc4 = new Rc4Cipher();
        byte[] l_key = new byte[m_chain.length];
        System.arraycopy(m_chain, 0, l_key, 0, m_chain.length);

        // After 2 skipped bytes, a 2-byte length gives the size of the payload that follows.
        l_binarystream.skip(2);
        l_len = l_binarystream.readShort();
        // A length that runs past the limit ends the call silently and leaves batchState
        // unchanged; for example, position 4 with length 100 against limit 50 gives 104 > 50, so
        // the method returns.
        if (l_binarystream.getPosition() + l_len > l_binarystream.getLimit())
        {
            return;
        }
        // Each reply gets a new cipher object keyed with a fresh copy of m_chain.
        rc4.reinitKey(l_key);
        l_temp_buf = new byte[l_len];

        // The payload is read, passed through the cipher in place and written back at the same
        // position, so later readers of the stream see the transformed bytes; readShort then
        // consumes the first 2 of them.
        l_binarystream.readBytes(l_temp_buf, 0, l_binarystream.getPosition(), l_len);
        rc4.encryptInto(l_temp_buf, 0, l_len, l_temp_buf, 0);
        l_binarystream.writeBytes(l_temp_buf, 0, l_binarystream.getPosition(), l_len);
        l_binarystream.readShort();

        // This point is reached only when the length check has passed.
        m_connection.batchState = true;

        m_connection.batchState = true;
    }

    /**
     * Sends the client request message.
     * 
     * @param p_instancetoken
     *            The 32-byte instance token.
     * @param p_nonce
     *            The 64-byte nonce.
     * @param p_username
     *            The user name, may be empty.
     * @param p_password
     *            The password, may be empty.
     * @exception ConnectionException
     *                .
     * @exception ProtocolException
     *                .
     * @exception IOException
     *                .
     */
    public final void sendRequest(byte[] p_instancetoken, byte[] p_nonce, byte[] p_username, byte[] p_password) throws ConnectionException,
            ProtocolException, IOException
    {
        // A non-empty field takes its length plus one byte, and an empty one takes none; a 3-byte
        // user name gives 4.
        int l_length = p_username.length == 0 ? 0 : p_username.length + 1;
        int l_length1 = p_password.length == 0 ? 0 : p_password.length + 1;
        // The fixed part is 128 bytes: 4 header + 8 for the two ints + 32 token + 4 + 64 nonce + 8
        // skipped + 4 username tag and length + 4 password tag and length.
        int l_length2 = l_length + 0x80 + l_length1;

        ByteArrayStream outstream = m_connection.allocate(0x80, l_length2);
        outstream.writeByte(19);
        outstream.writeByte(2);
        outstream.writeShort(l_length2);
        outstream.writeInt(1);
        outstream.writeInt((50397184));
        // The token must hold at least 32 bytes and the nonce at least 64, because fixed counts
        // are copied.
        outstream.writeBytes(p_instancetoken, 0, outstream.getPosition(), 32);
        outstream.skip(32);

        outstream.writeShort(0);

        // 72 equals the 64 nonce bytes plus the 8 bytes skipped after them.
        outstream.writeShort(72);

        outstream.writeBytes(p_nonce, 0, outstream.getPosition(), 64);
        outstream.skip(64);

        // These 8 bytes are not written here, so they keep whatever the buffer from allocate
        // already held.
        outstream.skip(8);

        outstream.writeShort(15);

        outstream.writeShort(l_length);

        if (p_username.length != 0)
        {
            // Only length - 1 bytes are copied, and the skip that follows advances past the whole
            // field, including the extra byte.
            outstream.writeBytes(p_username, 0, outstream.getPosition(), l_length - 1);
        }
        outstream.skip(l_length);

        outstream.writeShort(16);

        outstream.writeShort(l_length1);

        if (p_password.length != 0)
        {
            outstream.writeBytes(p_password, 0, outstream.getPosition(), l_length1 - 1);
        }
        outstream.skip(l_length1);
        outstream.markPosition();
        m_connection.send(outstream, 0x80);

    }

    /**
     * Set the keys for authentication.
     * 
     * @param p_instancetoken
     *            Instance token used in the key derivation.
     * @param p_nonce
     *            Nonce used in the key derivation.
     * @param p_secret
     *            The secret the keys are derived from.
     * @exception ConnectionException
     *                .
     */
    public final void setKeys(byte[] p_instancetoken, byte[] p_nonce, byte[] p_secret) throws ConnectionException
    {
        byte[] l_masterkey = null;
        byte[] l_tempkey = null;
        // The second derivation swaps the order of the token and the nonce and feeds the first
        // result back in as the secret.
        l_tempkey = m_connection.deriveKey(p_secret, p_instancetoken, p_nonce, 65);

        l_masterkey = m_connection.deriveKey(l_tempkey, p_nonce, p_instancetoken, 65);

        // Only the first 16 bytes of the master key become the MAC key. m_chain takes the length
        // returned by hashKey, and authenticate and readReply size their key copies from
        // m_chain.length.
        System.arraycopy(l_masterkey, 0, m_key, 0, 16);

        m_chain = m_connection.hashKey(l_masterkey, p_instancetoken, p_nonce, 16);
    }

    // PRIVATE

    /** The PacketChannel to be authenticated. */
    private PacketChannel m_connection;

    /** RC4 key from key exchange. */
    private byte m_chain[];

    /** MAC key from key exchange. */
    private byte m_key[];

    /** Token received in the authentication request. */
    private byte[] m_token = null;

    /** Nonce received in the authentication request. */
    private byte[] m_nonce = null;
}
