/**
 *  Holder of five integer values with getters, setters, and reset.
 */
public class CounterSet
{
    public CounterSet()
    {
        first = 0;
        second = 0;
        third = 0;
        fourth = 0;
        fifth = 0;
    }

    public final int getFirst()
    {
        return first;
    }

    public final int getSecond()
    {
        return second;
    }

    public final int getThird()
    {
        return third;
    }

    public final int getFourth()
    {
        return fourth;
    }

    public final int getFifth()
    {
        return fifth;
    }

    public final void setFirst(int i)
    {
        first = i;
    }

    public final void setSecond(int i)
    {
        second = i;
    }

    public final void setThird(int i)
    {
        third = i;
    }

    public final void setFourth(int i)
    {
        fourth = i;
    }

    public final void setFifth(int i)
    {
        fifth = i;
    }

    public void reset()
    {
        first = 0;
        second = 0;
        third = 0;
        fourth = 0;
        fifth = 0;
    }

    private int first;
    private int second;
    private int third;
    private int fourth;
    private int fifth;
}
