/**
 * Statistics Class
 */

public final class Statistics extends PageState
{
    // PUBLIC

    /**
     * Constructs an empty statistics object.
     * 
     */
    public Statistics()
    {
        m_cacheEvicts = 0;
        m_cacheHits = 0;
        m_cacheMisses = 0;
        m_bitmapCacheErrors = 0;
    }

    /**
     * Gets the cache eviction count.
     * 
     * @return int The cache eviction count.
     */
    public final int getCount()
    {
        return m_cacheEvicts;
    }

    /**
     * Gets the cache hits.
     * 
     * @return int The bitmap cache hits.
     */
    public final int getHits()
    {
        return m_cacheHits;
    }

    /**
     * Gets the cache misses.
     * 
     * @return int The bitmap cache misses.
     */
    public final int getMisses()
    {
        return m_cacheMisses;
    }

    /**
     * Gets the cache errors.
     * 
     * @return int The bitmap cache errors.
     */
    public final int getErrors()
    {
        return m_bitmapCacheErrors;
    }

    /**
     * Sets the cache eviction count.
     * 
     * @param p_count
     *            int The number of cache evictions.
     */
    public final void setCount(int p_count)
    {
        m_cacheEvicts = p_count;
    }

    /**
     * Sets the bitmap cache hit count.
     * 
     * @param p_hits
     *            int The count of bitmap cache hits.
     */
    public final void setHits(int p_hits)
    {
        m_cacheHits = p_hits;
    }

    /**
     * Sets the bitmap cache miss count.
     * 
     * @param p_misses
     *            int The count of bitmap cache misses.
     */
    public final void setMisses(int p_misses)
    {
        m_cacheMisses = p_misses;
    }

    /**
     * Sets the bitmap cache errors.
     * 
     * @param p_errors
     *            int The count of bitmap cache errors.
     */
    public final void setErrors(int p_errors)
    {
        m_bitmapCacheErrors = p_errors;
    }

    /**
     * Resets the statistics.
     */
    public final void reset()
    {
        super.reset();
        m_cacheEvicts = 0;
        m_cacheHits = 0;
        m_cacheMisses = 0;
        m_bitmapCacheErrors = 0;
    }

    // PRIVATE

    /** Cache eviction count. */
    private int m_cacheEvicts = 0;

    /** Cache hits count. */
    private int m_cacheHits = 0;

    /** Cache misses count. */
    private int m_cacheMisses = 0;

    /** Cache errors count. */
    private int m_bitmapCacheErrors = 0;
}
