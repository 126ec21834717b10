/**
 * Memory blit order with a brush: the pattern blit fields plus the bitmap
 * cache id and index and the source x and y.
 */

public final class Mem3BltOrder extends PatBltOrder
{
    // PUBLIC

    /**
     * Constructs an empty order state.
     * 
     */
    public Mem3BltOrder()
    {
        // The fields are already zero from their declarations; this repeats that state.
        m_cacheId = 0;
        m_cacheIndex = 0;
        m_sourceX = 0;
        m_sourceY = 0;
    }

    /**
     * Gets the bitmap cache id.
     * 
     * @return int The bitmap cache id.
     */
    public final int getCacheId()
    {
        return m_cacheId;
    }

    /**
     * Gets the bitmap cache index.
     * 
     * @return int The bitmap cache index.
     */
    public final int getCacheIndex()
    {
        return m_cacheIndex;
    }

    /**
     * Gets the source x.
     * 
     * @return int The source x.
     */
    public final int getSourceX()
    {
        return m_sourceX;
    }

    /**
     * Gets the source y.
     * 
     * @return int The source y.
     */
    public final int getSourceY()
    {
        return m_sourceY;
    }

    /**
     * Sets the bitmap cache id.
     * 
     * @param p_cacheId
     *            int The bitmap cache id.
     */
    public final void setCacheId(int p_cacheId)
    {
        m_cacheId = p_cacheId;
    }

    /**
     * Sets the bitmap cache index.
     * 
     * @param p_cacheIndex
     *            int The bitmap cache index.
     */
    public final void setCacheIndex(int p_cacheIndex)
    {
        m_cacheIndex = p_cacheIndex;
    }

    /**
     * Sets the source x.
     * 
     * @param p_sourceX
     *            int The source x.
     */
    public final void setSourceX(int p_sourceX)
    {
        m_sourceX = p_sourceX;
    }

    /**
     * Sets the source y.
     * 
     * @param p_sourceY
     *            int The source y.
     */
    public final void setSourceY(int p_sourceY)
    {
        m_sourceY = p_sourceY;
    }

    /**
     * Resets the order state.
     */
    public final void reset()
    {
        // super.reset clears the inherited pattern-blit fields first, then this clears its own
        // four, matching a newly made order.
        super.reset();
        m_cacheId = 0;
        m_cacheIndex = 0;
        m_sourceX = 0;
        m_sourceY = 0;
    }

    // PRIVATE

    /** Bitmap cache id. */
    private int m_cacheId = 0;

    /** Bitmap cache index. */
    private int m_cacheIndex = 0;

    /** Source x. */
    private int m_sourceX = 0;

    /** Source y. */
    private int m_sourceY = 0;
}
