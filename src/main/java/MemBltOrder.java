/**
 *  Memory blit order state: the screen blit fields plus the bitmap cache id
 *  and the cache index.
 */
public final class MemBltOrder extends ScrBltOrder
{
    public final int getCacheId()
    {
        return cacheId;
    }

    public final int getCacheIndex()
    {
        return cacheIndex;
    }

    public final void setCacheId(int i)
    {
        cacheId = i;
    }

    public final void setCacheIndex(int i)
    {
        cacheIndex = i;
    }

    /**
     * Clears the screen blit fields first, then both cache fields, so a reused order carries
     * nothing over.
     */
    public final void reset()
    {
        super.reset();
        cacheId = 0;
        cacheIndex = 0;
    }

    private int cacheId = 0;
    private int cacheIndex = 0;
}
