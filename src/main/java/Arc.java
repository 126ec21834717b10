/**
 *  Memory blit order state: the screen blit fields plus the bitmap cache id
 *  (flags) and the cache index (count).
 */
public final class Arc extends Curve
{
    public final int getFlags()
    {
        return flags;
    }

    public final int getCount()
    {
        return count;
    }

    public final void setFlags(int i)
    {
        flags = i;
    }

    public final void setCount(int i)
    {
        count = i;
    }

    public final void reset()
    {
        super.reset();
        flags = 0;
        count = 0;
    }

    private int flags = 0;
    private int count = 0;
}
