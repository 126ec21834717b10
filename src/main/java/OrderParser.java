/**
 *  Line order state: start x, y, end x (width), end y (height), the raster
 *  operation (count) and the pen colour (palette).
 */
public final class OrderParser
{
    /** Holder of the pen colour. */
    public static final class Palette
    {
        private int value = 0;

        public final int getValue()
        {
            return value;
        }

        public final void setValue(int i)
        {
            value = i;
        }
    }

    public final Palette palette = new Palette();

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

    public final int getCount()
    {
        return count;
    }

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

    public final void setCount(int i)
    {
        count = i;
    }

    public final void reset()
    {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        count = 0;
        palette.setValue(0);
    }

    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;
    private int count = 0;
}
