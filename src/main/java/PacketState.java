/**
 * Packet State class.
 */

public final class PacketState
{
    // PUBLIC

    /**
     * Constructor creates a new packet state.
     */
    public PacketState()
    {
        m_type = 0;
        m_length = 0;
        m_count = 0;
        m_data = new byte[8];
        valid = false;
    }

    /**
     * Gets the type of the packet.
     * 
     * @return int The packet type.
     */
    public final int getType()
    {
        return m_type;
    }

    /**
     * Gets the length of the packet.
     * 
     * @return int The packet length.
     */
    public final int getLength()
    {
        return m_length;
    }

    /**
     * Gets the packet data.
     * 
     * @return byte[] The packet data.
     */
    public final byte[] getData()
    {
        return m_data;
    }

    /**
     * Sets the type for the packet.
     * 
     * @param p_type
     *            int The packet type.
     */
    public final void setType(int p_type)
    {
        m_type = p_type;
    }

    /**
     * Sets the length for the packet.
     * 
     * @param p_length
     *            int The packet length.
     */
    public final void setLength(int p_length)
    {
        m_length = p_length;
    }

    /**
     * Sets the packet data. Marks the state valid when the first eight bytes
     * are all equal.
     * 
     * @param p_data
     *            byte[] The packet data.
     */
    public final void setData(byte[] p_data)
    {
        m_data = p_data;

        int l_i = 0;

        for (l_i = 0; l_i < 7; l_i++)
        {
            if (p_data[l_i] != p_data[l_i + 1])
            {
                break;
            }

        }
        if (l_i == 7)
        {
            valid = true;
        }
        else
        {
            valid = false;
        }
    }

    /**
     * Resets the packet state.
     */
    public final void reset()
    {
        m_type = 0;
        m_count = 0;
        m_length = 0;
        m_data = new byte[8];
        valid = false;
    }

    /** The packet type. */
    private int m_type;

    /** Counter, cleared on reset. */
    private int m_count;

    /** Set when the first eight data bytes are all equal. */
    public boolean valid;

    /** The packet length. */
    private int m_length;

    // PRIVATE

    /** Eight byte array for the packet data. */
    private byte[] m_data = null;
}
