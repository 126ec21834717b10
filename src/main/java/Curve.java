/**
 *  Screen blit order state: x, y, width, height, rop and the source x (sixth)
 *  and y (seventh).
 */
public class Curve extends CounterSet
{
    public final int getSixth()
    {
        return sixth;
    }

    public final int getSeventh()
    {
        return seventh;
    }

    public final void setSixth(int i)
    {
        sixth = i;
    }

    public final void setSeventh(int i)
    {
        seventh = i;
    }

    public void reset()
    {
        super.reset();
        sixth = 0;
        seventh = 0;
    }

    private int sixth = 0;
    private int seventh = 0;
}
