/**
 *  Screen blit order state: x, y, width, height, rop and the source x
 *  and y.
 */
public class ScrBltOrder extends DstBltOrder
{
    public final int getSourceX()
    {
        return sourceX;
    }

    public final int getSourceY()
    {
        return sourceY;
    }

    public final void setSourceX(int i)
    {
        sourceX = i;
    }

    public final void setSourceY(int i)
    {
        sourceY = i;
    }

    /**
     * Clears the inherited destination fields first, then the source corner.
     */
    public void reset()
    {
        super.reset();
        sourceX = 0;
        sourceY = 0;
    }

    private int sourceX = 0;
    private int sourceY = 0;
}
