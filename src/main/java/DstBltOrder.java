/**
 *  Destination blit order state: x, y, width, height and rop. The other blit
 *  orders add their fields to these.
 */
public class DstBltOrder
{
    /**
     * Zeroes the same five fields that reset clears, so a new order and a reset one look alike.
     */
    public DstBltOrder()
    {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        rop = 0;
    }

    public final int getX()
    {
        return x;
    }

    public final int getY()
    {
        return y;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getRop()
    {
        return rop;
    }

    /**
     * Setters store any value; nothing checks sizes or the range of rop.
     */
    public final void setX(int i)
    {
        x = i;
    }

    public final void setY(int i)
    {
        y = i;
    }

    public final void setWidth(int i)
    {
        width = i;
    }

    public final void setHeight(int i)
    {
        height = i;
    }

    public final void setRop(int i)
    {
        rop = i;
    }

    /**
     * Not final, unlike the accessors, so an order that adds fields can override it, call
     * super.reset() and then clear its own.
     */
    public void reset()
    {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        rop = 0;
    }

    private int x;
    private int y;
    private int width;
    private int height;
    private int rop;
}
