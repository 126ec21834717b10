/**
 * Node holding an integer factor.
 */

final class Factor extends Node
{
    // PUBLIC

    /**
     * Creates a default factor.
     * 
     */
    Factor()
    {
        // The default factor is 1.
        factor = 1;
    }

    /**
     * Creates a factor with the specified value.
     * 
     */
    Factor(int p_factor)
    {
        // The value is passed on to Node as well.
        super(p_factor);
        factor = p_factor;
    }

    /**
     * Multiplies this factor by the specified factor.
     * 
     * @param p_Factor
     *            The factor to multiply by.
     */
    final void multiplyBy(Factor p_Factor)
    {

        // Equal factors go to Node's multiplyBy. Otherwise this factor is scaled by factorOf of
        // the argument.
        if (factor == p_Factor.factor) super.multiplyBy(p_Factor);

        else factor *= factorOf(p_Factor);
    }

    /**
     * Returns the Factor class as a formatted String.
     * 
     * @return String The String representation of the factor.
     */
    public final String toString()
    {
        FactorFormatter formatted = new FactorFormatter(this, factor);

        return formatted.toString();
    }

    // PRIVATE

    /** The factor. */
    int factor = 0;
}
