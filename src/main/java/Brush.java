/**
 * Brush of a pattern order: its origin, style and eight pattern bytes.
 */

public final class Brush
{
    // PUBLIC

    /**
     * Constructor creates a new brush.
     */
    public Brush()
    {
        m_origin = 0;
        m_style = 0;
        m_count = 0;
        m_data = new byte[8];
        uniform = false;
    }

    /**
     * Gets the origin of the brush.
     * 
     * @return int The brush origin.
     */
    public final int getOrigin()
    {
        return m_origin;
    }

    /**
     * Gets the style of the brush.
     * 
     * @return int The brush style.
     */
    public final int getStyle()
    {
        return m_style;
    }

    /**
     * Gets the pattern bytes.
     * 
     * @return byte[] The pattern bytes.
     */
    public final byte[] getData()
    {
        return m_data;
    }

    /**
     * Sets the origin of the brush.
     * 
     * @param p_origin
     *            int The brush origin.
     */
    public final void setOrigin(int p_origin)
    {
        m_origin = p_origin;
    }

    /**
     * Sets the style of the brush.
     * 
     * @param p_style
     *            int The brush style.
     */
    public final void setStyle(int p_style)
    {
        m_style = p_style;
    }

    /**
     * Sets the pattern bytes. Marks the brush uniform when the first eight bytes
     * are all equal.
     * 
     * @param p_data
     *            byte[] The pattern bytes.
     */
    public final void setData(byte[] p_data)
    {
        // Keeps the caller's array itself. It must hold at least eight bytes, and only the first
        // eight are compared.
        m_data = p_data;

        int l_i = 0;

        // The loop stops at the first unequal pair, so l_i reaches 7 only when all eight bytes
        // match.
        for (l_i = 0; l_i < 7; l_i++)
        {
            if (p_data[l_i] != p_data[l_i + 1])
            {
                break;
            }

        }
        if (l_i == 7)
        {
            uniform = true;
        }
        else
        {
            uniform = false;
        }
    }

    /**
     * Resets the brush.
     */
    public final void reset()
    {
        m_origin = 0;
        m_count = 0;
        m_style = 0;
        // Allocates a new array rather than clearing the old one, so an array passed to setData is
        // left as it is.
        m_data = new byte[8];
        uniform = false;
    }

    /** The brush origin. */
    private int m_origin;

    /** Counter, cleared on reset. */
    private int m_count;

    /** Set when the first eight data bytes are all equal. */
    public boolean uniform;

    /** The brush style. */
    private int m_style;

    // PRIVATE

    /** The eight pattern bytes. */
    private byte[] m_data = null;
}
