/**
 *  Line order state: start startX, startY, end startX, end startY, the raster operation and the
 *  pen colour.
 */
public final class LineToOrder
{
    /** Holder of the pen colour. */
    public static final class Pen
    {
        private int color = 0;

        public final int getColor()
        {
            return color;
        }

        public final void setColor(int i)
        {
            color = i;
        }
    }

    /**
     * Final, so the same Pen object lives as long as the order and a reference taken to it stays
     * valid across reset.
     */
    public final Pen pen = new Pen();

    public final int getStartX()
    {
        return startX;
    }

    public final int getStartY()
    {
        return startY;
    }

    public final int getEndX()
    {
        return endX;
    }

    public final int getEndY()
    {
        return endY;
    }

    public final int getRop()
    {
        return rop;
    }

    public final void setStartX(int i)
    {
        startX = i;
    }

    public final void setStartY(int i)
    {
        startY = i;
    }

    public final void setEndX(int i)
    {
        endX = i;
    }

    public final void setEndY(int i)
    {
        endY = i;
    }

    public final void setRop(int i)
    {
        rop = i;
    }

    /**
     * The pen is reset by setting its colour to 0 instead of replacing it, so afterwards every
     * field, the pen's colour included, is back at its initial value.
     */
    public final void reset()
    {
        startX = 0;
        startY = 0;
        endX = 0;
        endY = 0;
        rop = 0;
        pen.setColor(0);
    }

    /**
     * Coordinates and rop are stored as given, with no range checks.
     */
    private int startX = 0;
    private int startY = 0;
    private int endX = 0;
    private int endY = 0;
    private int rop = 0;
}
